/*
 * Singleton wrapper around one Volley RequestQueue that builds GET and POST string requests
 * carrying the session token; init must run first, which MyApplication.onCreate does. doGet and
 * doPost wrap the caller's listener in BaseListener, so a "4004" reply triggers re-login and a
 * resend. The NoBusiness variants hand the listener to Volley directly; BaseListener and the login
 * call use them, so they never re-enter that logic. All requests use a 10-second timeout with no
 * retries.
 */
package com.veltanex.qieyoustore.request;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.util.Map;

public class RequestManager {

	private static RequestManager mRequestManager;
	private RequestQueue mRequestQueue;

	public static RequestManager getInstance()
	{
		// Created lazily on the first call.
		if (mRequestManager == null)
			mRequestManager = new RequestManager();
		return mRequestManager;
	}

	public void init(Context mContext)
	{
		// Must be called before any request method, which otherwise dereferences a null queue.
		mRequestQueue = Volley.newRequestQueue(mContext);
	}

	public RequestQueue getRequestQueue()
	{
		return mRequestQueue;
	}

	public void doGet(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final Map<String, String> params) {
		BaseListener<String> baseListener = new BaseListener<String>(Request.Method.GET, url, listener, errorListener, params);
		StringBuilder sb = new StringBuilder(url);
		sb.append("?");
		sb.append("token");
		sb.append("=");
		sb.append(MyApplication.getInstance().getUserInfo().token);
		sb.append("&");

		if (params != null) {
			for (String key : params.keySet()) {
				sb.append(key);
				sb.append("=");
				sb.append(params.get(key));
				sb.append("&");
			}
		}
		// Drops the trailing '&' after the last pair, or after the token pair when params is null
		// or empty.
		sb.delete(sb.length() - 1, sb.length());
		String requestUrl = sb.toString();
		// Logs the URL with the token replaced by ***.
		DebugLog.systemOut("GetRequestURL-->" + requestUrl.replace("token=" + MyApplication.getInstance().getUserInfo().token, "token=***"));
		StringRequest request = new StringRequest(Request.Method.GET, requestUrl, baseListener, errorListener);
		// 10000 ms timeout, 0 retries and backoff multiplier 1.0, so a timeout reaches
		// errorListener after a single attempt.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mRequestQueue.add(request);
	}

	public void doPost(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final Map<String, String> params) {
		BaseListener baseListener = new BaseListener<String>(Request.Method.POST, url, listener, errorListener, params);
		// The token goes into the query string only when set; a null token leaves the URL
		// unchanged.
		if(MyApplication.getInstance().getUserInfo().token != null){
			url += "?token=" + MyApplication.getInstance().getUserInfo().token;
		}
		DebugLog.systemOut("PostRequestURL-->" + url.replace("token=" + MyApplication.getInstance().getUserInfo().token, "token=***"));
		StringRequest request = new StringRequest(Request.Method.POST, url, baseListener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Params are sent as the form body, not in the URL.
				return params;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mRequestQueue.add(request);
	}

	public void doGetNoBusiness(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final Map<String, String> params) {
		DebugLog.systemOut("GetRequestURL-->" + url);

		StringBuilder sb = new StringBuilder(url);
		sb.append("?");
		sb.append("token");
		sb.append("=");
		sb.append(MyApplication.getInstance().getUserInfo().token);
		sb.append("&");

		if (params != null) {
			for (String key : params.keySet()) {
				sb.append(key);
				sb.append("=");
				sb.append(params.get(key));
				sb.append("&");
			}
		}
		sb.delete(sb.length() - 1, sb.length());
		String requestUrl = sb.toString();
		DebugLog.systemOut("GetRequestURL-->" + requestUrl.replace("token=" + MyApplication.getInstance().getUserInfo().token, "token=***"));
		// Unlike doGet, the caller's listener gets the response directly, with no 4004 handling.
		StringRequest request = new StringRequest(Request.Method.GET, requestUrl, listener, errorListener);
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mRequestQueue.add(request);
	}

	public void doPostNoBusiness(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, final Map<String, String> params) {
		DebugLog.systemOut("PostRequestURL-->" + url);
		if(MyApplication.getInstance().getUserInfo().token != null){
			url += "?token=" + MyApplication.getInstance().getUserInfo().token;
		}
		DebugLog.systemOut("PostRequestURL-->" + url.replace("token=" + MyApplication.getInstance().getUserInfo().token, "token=***"));
		// Same request as doPost, but without the BaseListener wrapper.
		StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
		mRequestQueue.add(request);
	}

}
