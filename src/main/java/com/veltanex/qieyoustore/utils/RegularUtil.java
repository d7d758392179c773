/*
 * Small input checks for a mobile number and a minimum length, plus moving an EditText's cursor.
 */
package com.veltanex.qieyoustore.utils;

import android.widget.EditText;

/**
 * 输入校验
 */
public class RegularUtil {

	/**
	 * 11位大陆手机号，以1开头
	 */
	public static boolean isMobileNum(String mobile) {
		// matches() requires the whole string to fit the pattern, so "13800000001" passes while
		// numbers of 10 or 12 digits fail.
		return mobile != null && mobile.matches("^1\\d{10}$");
	}

	public static boolean isLengthEnough(String value, int minLength) {
		return value != null && value.length() >= minLength;
	}

	/**
	 * 把光标移到index处
	 */
	public static void setFocusIndex(EditText editText, int index) {
		editText.setSelection(index);
	}
}
