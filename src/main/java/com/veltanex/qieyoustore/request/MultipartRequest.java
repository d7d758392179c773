/*
 * Volley request that sends a prepared MultipartEntity as its body and maps the JSON reply onto an
 * instance of clazz with Gson. Volley calls getBodyContentType and getBody to build the request,
 * then parseNetworkResponse off the main thread, and hands the parsed bean to deliverResponse,
 * which passes it to the listener.
 */
package com.veltanex.qieyoustore.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * 上传文件的请求：请求体为MultipartEntity，返回的json解析为clazz
 */
public class MultipartRequest<T> extends Request<T> {

	private Class<T> clazz;
	private Response.Listener<T> listener;
	private MultipartEntity entity;

	public MultipartRequest(int method, String url, Class<T> clazz, Response.ErrorListener errorListener,
			Response.Listener<T> listener, MultipartEntity entity) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.listener = listener;
		this.entity = entity;
	}

	@Override
	public String getBodyContentType() {
		// Uses the entity's own content type, which carries the multipart boundary the server
		// needs to split the parts.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// The whole entity, files included, is buffered in memory before sending.
			entity.writeTo(bos);
		} catch (Exception e) {
			// Write failures are wrapped in AuthFailureError because that is the only checked
			// exception getBody may throw.
			throw new AuthFailureError(e.getMessage());
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes with the charset from the Content-Type header; Volley's parser falls back to
			// ISO-8859-1 when none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JsonReader reader = new JsonReader(new StringReader(json));
			// Lenient mode accepts loosely formed JSON such as unquoted names or single quotes.
			reader.setLenient(true);
			T bean = new Gson().fromJson(reader, clazz);
			return Response.success(bean, HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Any decode or mapping failure reaches the error listener as a ParseError instead of
			// throwing.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
