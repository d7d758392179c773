/*
 * Static helpers over Android SharedPreferences for strings, booleans and ints. Each type has two
 * overloads: one takes the preferences file name explicitly, and the other stores under a file
 * named after the current account. getAccount reads that account from the KEY_USER_NAME entry of
 * the KEY_ACCOUNT_LIST file. Whatever is saved there therefore decides which per-account file the
 * short overloads read and write.
 */
package com.veltanex.qieyoustore.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 使用share存储用户信息
 * 
 * 
 */
public class UserData {

	/**
	 * getAccount uses this as a preferences file name, not as a key.
	 */
	public static String KEY_ACCOUNT_LIST = "key_account_list";
	public static String KEY_USER_NAME = "key_user_name";

	/**
	 * RequestBusinessHelper.doLogin reads this through the account-scoped getString.
	 */
	public static String KEY_USER_PASSWORD = "key_user_password";
	public static String KEY_USER_TOKEN = "key_user_token";

	public static String KEY_USER_NICK_NAME = "key_user_nick_name";
	public static String KEY_USER_HEAD_IMG_URL = "key_user_head_img_url";
	public static String KEY_USER_SEX = "key_user_sex";
	public static String KEY_USER_ROLE = "key_user_role";
	public static String KEY_USER_AGE = "key_user_age";
	public static String KEY_USER_LOGIN_ERR_TIME = "key_user_login_err_time";
	
	/**
	 * 存储数据到share里面
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveString(Context context, String key, String value) {
		// Looks up the account on every call, so changing the saved account redirects later writes
		// to another file.
		saveString(context, getAccount(context), key, value);
	}
	
	/**
	 * 存储数据到share里面
	 * @param context
	 * @param name
	 * @param key
	 * @param value
	 */
	public static void saveString(Context context, String name, String key,
			String value) {
		SharedPreferences preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and returns once the value is stored, so a read right after
		// sees it.
		editor.commit();
	}
	
	/**
	 * Always reads from the fixed KEY_ACCOUNT_LIST file rather than an account file, since the
	 * account file name is what this method produces.
	 */
	public static String getAccount(Context context){
		return getString(context, KEY_ACCOUNT_LIST,
				KEY_USER_NAME, "");
	}
	
	/**
	 * 获取share里面的数据
	 * @param context
	 * @param name
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static String getString(Context context, String name, String key, String defValue) {
		SharedPreferences preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// Returns defValue when the key is absent.
		return preferences.getString(key, defValue);
	}
	
	/**
	 * 获取share里面的数据
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static String getString(Context context, String key, String defValue) {
		// e.g. with account "u1" saved, getString(ctx, KEY_USER_TOKEN, "") reads key_user_token
		// from the file named u1.
		return getString(context, getAccount(context), key, defValue);
	}
	
	/**
	 * 存储boolean数据到share里面
	 * @param context
	 * @param name
	 * @param key
	 * @param value
	 */
	public static void saveBoolean(Context context, String name, String key, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * 存储boolean数据到share里面
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveBoolean(Context context,String key, boolean value) {
		saveBoolean(context, getAccount(context), key, value);
	}
	
	/**
	 * 获取share里面存储的boolean数据
	 * @param context
	 * @param name
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getBoolean(Context context,String name, String key, boolean defValue) {
		SharedPreferences preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// Returns defValue when the key is absent.
		return preferences.getBoolean(key, defValue);
	}
	
	/**
	 * 获取share里面存储的boolean数据
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean getBoolean(Context context,String key, boolean defValue) {
		// Resolves the file through getAccount, like the other short overloads.
		return getBoolean(context, getAccount(context), key, defValue);
	}
	
	/**
	 * 存储int数据到share里面
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveInt(Context context, String key, int value) {
		saveInt(context, getAccount(context), key, value);
	}
	
	/**
	 * 存储int数据到share里面
	 * @param context
	 * @param name
	 * @param key
	 * @param value
	 */
	public static void saveInt(Context context, String name, String key, int value) {
		SharedPreferences preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * 获取share里面存储的int数据
	 * @param context
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static int getInt(Context context, String key, int defValue) {
		return getInt(context, getAccount(context), key, defValue);
	}
	
	/**
	 * 获取share里面存储的int数据
	 * @param context
	 * @param name
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static int getInt(Context context, String name, String key, int defValue) {
		SharedPreferences preferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// Returns defValue when the key is absent; a value stored under the same key with another
		// type makes getInt throw ClassCastException.
		return preferences.getInt(key, defValue);
	}
	
}
