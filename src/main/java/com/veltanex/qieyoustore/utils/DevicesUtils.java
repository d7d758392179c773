/*
 * Reads this app's own versionName from the package manager; a missing name or any lookup error
 * gives an empty string.
 */
package com.veltanex.qieyoustore.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 设备信息
 */
public class DevicesUtils {

	/**
	 * versionName of this app; "" when it cannot be read (never null).
	 */
	public static String getAppVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (Exception e) {
			DebugLog.exceptionOut(e);
		}
		return "";
	}
}
