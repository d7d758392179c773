/*
 * Volley response listener that wraps a caller's listener and retries once after re-login when the
 * server answers with code "4004". It keeps the original method, URL, params and listeners. After
 * doLogin succeeds and a new token is saved, doHttpRequest uses them to resend the request. The
 * resend uses the NoBusiness variants, which pass the caller's listener directly, so a second
 * "4004" reaches the caller instead of starting another login.
 */
package com.veltanex.qieyoustore.request;

import com.android.volley.Request;
import com.android.volley.Response;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Only used with String responses; onResponse casts T to String.
 */
public class BaseListener<T> implements Response.Listener<T> {

	private Response.Listener listener;
	private Response.ErrorListener errorListener;
	private Map<String, String> params;
	private String url;
	private int method;

	public BaseListener(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> params) {
		this.listener = listener;
		this.url = url;
		this.errorListener = errorListener;
		this.method = method;
		this.params = params;
	}

	@Override
	public void onResponse(T response) {
		// The code is read from the top-level "code" field; unparseable text gives "" and is
		// forwarded like any other reply that is not 4004.
		String code = getReturnCode((String) response);
		if (!"4004".equals(code)) {
			if (listener != null) {
				listener.onResponse(response);
			}
		} else {
			responseErrorCode(code);
		}
	}

	/**
	 * 返回码4004时重新登录，成功后保存新token并重发原请求；失败时把登录的回复交给原监听
	 */
	public void responseErrorCode(String code) {
		if ("4004".equals(code)) {
			DebugLog.systemOut("4004 begin");
			RequestBusinessHelper.doLogin(new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("4004 login response received");
					JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
					String code = JsonParser.getString("code", jsonObj);
					// Code "1" is treated as a successful login, and "msg" is parsed as the JSON
					// object carrying the new token.
					if ("1".equals(code)) {
						JSONObject msgObj = JsonParser.asJSONObject(JsonParser.getString("msg", jsonObj));
						// The token goes into the in-memory UserInfo first, because doHttpRequest
						// builds the resend URL from it, and into preferences so it survives a
						// restart.
						MyApplication.getInstance().getUserInfo().token = JsonParser.getString("token", msgObj);
						UserData.saveString(MyApplication.getInstance(), UserData.KEY_USER_TOKEN, MyApplication.getInstance().getUserInfo().token);
						doHttpRequest();
					} else if (listener != null) {
						listener.onResponse(returnStr);
					}
				}
			}, errorListener);
		}
	}

	private void doHttpRequest() {
		// Any method other than GET is resent as a POST.
		if (method == Request.Method.GET) {
			RequestManager.getInstance().doGetNoBusiness(url, listener, errorListener, params);
		} else {
			RequestManager.getInstance().doPostNoBusiness(url, listener, errorListener, params);
		}
	}

	/**
	 * 返回返回码
	 * 
	 * @param strResult
	 * @return
	 */
	public String getReturnCode(String strResult) {
		JSONObject jsonObj = JsonParser.asJSONObject(strResult);
		return JsonParser.getString("code", jsonObj);
	}

}
