/*
 * Sends the login POST with the username and password saved in UserData, reading both through the
 * account-scoped getters. It bypasses BaseListener, so the login reply goes straight to the given
 * listener and a "4004" there cannot trigger another login.
 */
package com.veltanex.qieyoustore.request;

import com.android.volley.Response;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.db.UserData;

import java.util.HashMap;
import java.util.Map;

public class RequestBusinessHelper {

	public static void doLogin(Response.Listener listener, Response.ErrorListener errorListener) {
		String strAccount = UserData.getString(MyApplication.getInstance(), UserData.KEY_USER_NAME, "");
		String strPassword = UserData.getString(MyApplication.getInstance(), UserData.KEY_USER_PASSWORD, "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", strAccount);
		params.put("password", strPassword);
		RequestManager.getInstance().doPostNoBusiness(RequestURL.getInstance().URL_LOGIN, listener, errorListener, params);
	}

}
