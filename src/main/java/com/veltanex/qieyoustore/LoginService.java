/*
 * Started service that tries one automatic login when it is created, using the account and
 * password stored through UserData. When the response has code "1", it fills the shared UserInfo
 * from MyApplication, saves the token and broadcasts "user.login.change"; failures are only
 * logged. A static reference exposes the running instance: it is set in onCreate and cleared in
 * onDestroy, and doLogin can be called again through it.
 */
package com.veltanex.qieyoustore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.bean.UserInfo;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestBusinessHelper;
import com.veltanex.qieyoustore.utils.DebugLog;

import org.json.JSONObject;

/**
 * 自动登录：启动时用保存的帐号和密码登录，由MainTabActivity启动和停止
 */
public class LoginService extends Service {

	private static LoginService loginService;

	/**
	 * 服务未运行时为null
	 */
	public static LoginService getInstance() {
		return loginService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before doLogin runs, so getInstance already returns this service while the
		// first request is in flight.
		loginService = this;
		doLogin();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns null; the service is only ever used as a started service.
		return null;
	}

	@Override
	public void onDestroy() {
		loginService = null;
		super.onDestroy();
	}

	/**
	 * 用保存的帐号和密码登录，成功后保存token并通知登录状态改变；没有保存帐号时什么都不做
	 */
	public void doLogin() {
		final String account = UserData.getString(this, UserData.KEY_USER_NAME, "");
		// Both saved values must be non-empty. The password's presence is checked here, but
		// neither value is passed to the request by this method.
		if (account.length() == 0 || UserData.getString(this, UserData.KEY_USER_PASSWORD, "").length() == 0) {
			return;
		}
		RequestBusinessHelper.doLogin(new Response.Listener<String>() {

			@Override
			public void onResponse(String returnStr) {
				JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
				if ("1".equals(JsonParser.getString("code", jsonObj))) {
					// msg holds a nested JSON object that carries token and user_id.
					JSONObject msgObj = JsonParser.asJSONObject(JsonParser.getString("msg", jsonObj));
					UserInfo userInfo = MyApplication.getInstance().getUserInfo();
					userInfo.isLogin = true;
					// account was read before the request was sent, so an account saved while the
					// request was in flight is not used.
					userInfo.userAccount = account;
					userInfo.token = JsonParser.getString("token", msgObj);
					userInfo.user_id = JsonParser.getString("user_id", msgObj);
					// The token is persisted after the in-memory UserInfo is updated, so receivers
					// of the broadcast see both.
					UserData.saveString(LoginService.this, UserData.KEY_USER_TOKEN, userInfo.token);
					sendBroadcast(new Intent("user.login.change"));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				DebugLog.systemOut("auto login failed");
			}
		});
	}
}
