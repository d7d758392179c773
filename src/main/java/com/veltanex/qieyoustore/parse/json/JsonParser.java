/*
 * Lenient JSON helpers built on org.json. The parse methods return null instead of throwing, and
 * the getters return "", 0 or false when the object, key or value is missing or cannot be
 * converted. Every typed getter goes through getString and then parses the text, so numbers stored
 * as quoted strings are read the same as raw numbers.
 */
package com.veltanex.qieyoustore.parse.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * json数据解析的基类
 * 
 * 
 */
public class JsonParser {
	/**
	 * 解析成json數组
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static JSONArray asJSONArray(String jsonStr) {
		JSONArray jsonArray = null;
		try {
			JSONTokener jsonParser = new JSONTokener(jsonStr);
			// Any JSONException leaves the result null, so callers must check for null.
			jsonArray = new JSONArray(jsonParser);

		} catch (JSONException e) {

		}
		return jsonArray;
	}

	/**
	 * 解析成json格式
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static JSONObject asJSONObject(String jsonStr) {
		JSONObject jsonObject = null;
		// Text containing "Undefined index" is not parsed and yields null; jsonStr must not be
		// null, since indexOf is called on it.
		if (jsonStr.indexOf("Undefined index") == -1) {
			JSONTokener jsonParser = new JSONTokener(jsonStr);
			try {
				jsonObject = new JSONObject(jsonParser);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}

	/**
	 * 取得一个string，如果没有，则返回空值
	 * 
	 * @param name
	 * @param json
	 * @return
	 */
	public static String getString(String name, JSONObject json) {
		String result = "";
		if (json != null && name != null && !"".equals(name)) {
			// isNull is true both for a missing key and for an explicit JSON null, so both give
			// "".
			boolean isEmpty = json.isNull(name); // 判空的标准，非对象的空值判断标准
			if (!isEmpty) { // 针对有值的参数进行获取
				try {
					result = json.getString(name);
				} catch (JSONException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 取得一个int数值，如果没有，或不能转化，则返回0
	 * 
	 * @param name
	 * @param jsonObj
	 * @return
	 */
	public static int getInt(String name, JSONObject jsonObj) {
		String temp = getString(name, jsonObj);
		int result = 0;
		try {
			// e.g. "42" gives 42, while "", "4.2" or a value above Integer.MAX_VALUE all fall back
			// to 0.
			result = Integer.parseInt(temp);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 取得一个int数值，如果没有，或不能转化，则返回指定的返回值
	 * 
	 * @param name
	 * @param jsonObj
	 * @return
	 */
	public static int getInt(String name, JSONObject jsonObj, int nullReturn) {
		String temp = getString(name, jsonObj);
		int result = nullReturn;
		try {
			// Same parsing as getInt above, but falls back to nullReturn instead of 0.
			result = Integer.parseInt(temp);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 取得一个bool，如果没有，或不能转化，则返回默认值
	 * 
	 * @param name
	 * @param jsonObj
	 * @return
	 */
	public static boolean getBoolean(String name, JSONObject jsonObj) {
		String temp = getString(name, jsonObj);
		boolean result = false;
		try {
			// parseBoolean never throws; only "true" in any letter case gives true, and everything
			// else, including "1", gives false.
			result = Boolean.parseBoolean(temp);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 取得一个long数值，如果没有，或不能转化，则返回0
	 * 
	 * @param name
	 * @param jsonObj
	 * @return
	 */
	public static Long getLong(String name, JSONObject jsonObj) {
		String temp = getString(name, jsonObj);
		Long result = 0L;
		try {
			// The result is boxed, and the fallback 0L means it is never null.
			result = Long.parseLong(temp);
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * 取得一个double，如果没有，或不能转化，则返回0
	 * 
	 * @param name
	 * @param jsonObj
	 * @return
	 */
	public static double getDouble(String name, JSONObject jsonObj) {
		String temp = getString(name, jsonObj);
		double result = 0;
		try {
			// e.g. "55.00" gives 55.0; an empty string throws NumberFormatException and leaves 0.
			result = Double.parseDouble(temp);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 取得一个float，如果没有，或不能转化，则返回0
	 * 
	 * @param name
	 * @param jsonObj
	 * @return
	 */
	public static float getFloat(String name, JSONObject jsonObj) {
		String temp = getString(name, jsonObj);
		float result = 0;
		try {
			result = Float.parseFloat(temp);
		} catch (Exception e) {
		}
		return result;
	}
}
