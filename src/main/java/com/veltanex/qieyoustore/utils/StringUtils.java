/*
 * Converts strings to numbers and dates while tolerating null, and also provides an MD5 hex
 * digest, a great-circle distance in meters and an asset file read as text. Failures become 0 or
 * an empty string instead of being thrown.
 */
package com.veltanex.qieyoustore.utils;

import com.veltanex.qieyoustore.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringUtils {

	/** 地球半径（米） */
	private static final double EARTH_RADIUS = 6378137.0;

	/**
	 * null, "" or a non-numeric string gives 0.
	 */
	public static int str2Int(String str) {
		try {
			// A null str throws inside the try and falls through to return 0. " 42 " parses to 42,
			// while "12.5" or a value beyond int range gives 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * null, "" or a non-numeric string gives 0.
	 */
	public static float str2Float(String str) {
		try {
			return Float.parseFloat(str.trim());
		} catch (Exception e) {
			return 0f;
		}
	}

	/**
	 * null, "" or a non-numeric string gives 0.
	 */
	public static long str2Long(String str) {
		try {
			return Long.parseLong(str.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * null gives "".
	 */
	public static String getStr(String str) {
		return str == null ? "" : str;
	}

	/**
	 * 32 lower-case hex digits of the UTF-8 bytes' MD5.
	 */
	public static String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// The 0xff mask stops negative bytes from sign-extending, so -1 prints as "ff",
				// and %02x pads 10 to "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			DebugLog.exceptionOut(e);
			return "";
		}
	}

	/**
	 * 两点间的球面距离（米，保留一位小数）
	 */
	public static double gps2m(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// becomes the central angle before it is scaled by the radius.
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lon1) - Math.toRadians(lon2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to one decimal place: 1234.56 m becomes round(12345.6) = 12346, which is 1234.6.
		return Math.round(s * 10) / 10.0;
	}

	/**
	 * Unix seconds to "yyyy-MM-dd"; null or "" gives "".
	 */
	public static String timestamp2Date(String timestamp) {
		return formatTimestamp(timestamp, "yyyy-MM-dd");
	}

	/**
	 * Unix seconds to "yyyy-MM-dd HH:mm:ss"; null or "" gives "".
	 */
	public static String timestamp2DateTime(String timestamp) {
		return formatTimestamp(timestamp, "yyyy-MM-dd HH:mm:ss");
	}

	private static String formatTimestamp(String timestamp, String pattern) {
		if (timestamp == null || "".equals(timestamp.trim())) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		// Seconds are converted to milliseconds. A non-numeric timestamp becomes 0 through
		// str2Long and formats as the epoch rather than "".
		return format.format(new Date(str2Long(timestamp) * 1000));
	}

	/**
	 * 读取assets下的文件内容；读取失败返回""
	 */
	public static String getAssestFile2Str(String fileName) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					MyApplication.getInstance().getAssets().open(fileName), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops "\r\n" or "\n", and each line gets a single "\n" appended, so a
				// non-empty file always comes back ending with a newline.
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			DebugLog.exceptionOut(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					DebugLog.exceptionOut(e);
				}
			}
		}
		// After a read error, any lines read before the error are still returned.
		return sb.toString();
	}
}
