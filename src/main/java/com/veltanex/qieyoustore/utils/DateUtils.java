/*
 * Formats the current time with a pattern and turns the gap between two timestamp strings into
 * countdown text, using a new SimpleDateFormat in the default locale on every call.
 */
package com.veltanex.qieyoustore.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtils {

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前时间；pattern为null时用"yyyy-MM-dd HH:mm:ss"
	 */
	public static String getSystemTime(String pattern) {
		if (pattern == null) {
			pattern = DEFAULT_PATTERN;
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	/**
	 * 当前日期按pattern格式化，如"yyyy"
	 */
	public static String getDateStr(String pattern) {
		return getSystemTime(pattern);
	}

	/**
	 * Time left from now to end, both "yyyy-MM-dd HH:mm:ss", as "X天X小时X分X秒" (days always
	 * present; a past end gives "0天0小时0分0秒"). Unparsable input gives "".
	 */
	public static String getDistanceTime(String end, String now) {
		SimpleDateFormat format = new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault());
		long diff;
		try {
			// If either string is null or cannot be parsed, the exception goes to the catch block
			// and the method returns "".
			diff = format.parse(end).getTime() - format.parse(now).getTime();
		} catch (Exception e) {
			DebugLog.exceptionOut(e);
			return "";
		}
		if (diff < 0) {
			diff = 0;
		}
		// Example: a gap of 90061000 ms is 90061 s. That gives 90061/86400 = 1 day, 90061/3600 =
		// 25, and 25 % 24 = 1 hour, 90061/60 = 1501, and 1501 % 60 = 1 minute, and 90061 % 60 = 1
		// second, so "1天1小时1分1秒".
		long seconds = diff / 1000;
		long day = seconds / (24 * 60 * 60);
		long hour = seconds / (60 * 60) % 24;
		long min = seconds / 60 % 60;
		long sec = seconds % 60;
		return day + "天" + hour + "小时" + min + "分" + sec + "秒";
	}
}
