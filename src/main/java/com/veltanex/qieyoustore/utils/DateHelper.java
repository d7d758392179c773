/*
 * Formats a Date to minute precision using a formatter built for the device's default locale.
 */
package com.veltanex.qieyoustore.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateHelper {

	/**
	 * "yyyy-MM-dd HH:mm"
	 */
	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
	}
}
