/*
 * Shows, hides or toggles the soft keyboard through InputMethodManager.
 */
package com.veltanex.qieyoustore.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 输入工具
 */
public class InputUtil {
	/**
	 * Toggles the keyboard, showing it if hidden and hiding it if shown.
	 */
	public static void chengeInputKeyboardState(Context context) {
		InputMethodManager imManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imManager.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void hideInputKeyboard(Context context) {
		InputMethodManager imManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The context must be an Activity, and the keyboard is hidden from the focused view's
		// window.
		View focusView = ((Activity) context).getCurrentFocus();
		// 没有获得焦点的视图时无需隐藏键盘
		if (focusView == null) {
			return;
		}
		// HIDE_NOT_ALWAYS skips hiding a keyboard that was shown with SHOW_FORCED.
		imManager.hideSoftInputFromWindow(focusView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
