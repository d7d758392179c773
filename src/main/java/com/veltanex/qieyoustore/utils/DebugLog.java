/*
 * Wraps console and Android logging behind one switch, and every method writes only when IS_OPEN
 * is true.
 */
package com.veltanex.qieyoustore.utils;

import android.util.Log;

public class DebugLog {

	/**
	 * A compile-time false constant, so each call here does nothing; set it to true to get output.
	 */
	public static final boolean IS_OPEN = false;

	/**
	 * Prefixes the text so console lines can be told apart.
	 */
	public static void systemOut(String content) {
		if (IS_OPEN) {
			System.out.println("[system utils] " + content);
		}
	}

	public static void exceptionOut(Exception e) {
		if (IS_OPEN) {
			e.printStackTrace();
		}
	}

	public static void logV(String TAG, String content) {
		if (IS_OPEN) {
			Log.v(TAG, content);
		}
	}

	public static void logD(String TAG, String content) {
		if (IS_OPEN) {
			Log.d(TAG, content);
		}
	}

	public static void logI(String TAG, String content) {
		if (IS_OPEN) {
			Log.i(TAG, content);
		}
	}

	public static void logW(String TAG, String content) {
		if (IS_OPEN) {
			Log.w(TAG, content);
		}
	}

	public static void logE(String TAG, String content) {
		if (IS_OPEN) {
			Log.e(TAG, content);
		}
	}

}
