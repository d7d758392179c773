/*
 * Saves a string as a private file in the app's files directory through the application singleton,
 * and logs any I/O failure instead of throwing it.
 */
package com.veltanex.qieyoustore.utils;

import android.content.Context;

import com.veltanex.qieyoustore.MyApplication;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 缓存工具
 */
public class CacheUtils {

	/**
	 * Writes content (UTF-8) to fileName in the app's files dir, replacing what was there.
	 */
	public static void saveStr(String fileName, String content) {
		// The stream is declared outside the try so that the finally block can close it even when
		// the write fails after the open succeeded.
		FileOutputStream out = null;
		try {
			out = MyApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			DebugLog.exceptionOut(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					DebugLog.exceptionOut(e);
				}
			}
		}
	}
}
