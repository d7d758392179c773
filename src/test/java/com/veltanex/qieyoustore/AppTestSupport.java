/*
 * Connects the app to the backend and does what Android would otherwise do: it starts the
 * activities and services the app asked for, waits for network replies, and reads toasts and
 * on-screen text. HTTPS traffic reaches the backend through JVM proxy properties and a socket
 * factory that trusts its certificate. settle watches the Volley queue's private request set.
 */
package com.veltanex.qieyoustore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.Backend;

/**
 * Joins the app to the stand-in backend and plays the host's part: the launcher, the activity
 * manager that starts what the app asks for, and the network wait.
 */
public class AppTestSupport {

	/** Starts the backend and points the app's hosts and the location stand-in at this machine. */
	public static Backend startBackend() throws Exception {
		Backend backend = Backend.start(0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		// The proxy port is read back from the backend instead of fixed, so it matches whatever
		// port the backend reports.
		System.setProperty("https.proxyPort", String.valueOf(backend.getPort()));
		System.setProperty("location.latitude", "26.8721");
		System.setProperty("location.longitude", "100.2299");
		System.setProperty("location.address", "云南省丽江市古城区");
		System.setProperty("location.city", "丽江");
		return backend;
	}

	/**
	 * Trusts the stand-in's certificate. Called in a test, once the sandbox's own security
	 * provider is in place, so that TLS is the provider's.
	 */
	public static void trustBackend() {
		// Sets the default for every HttpsURLConnection opened afterwards, so it must run before
		// the app's first request.
		HttpsURLConnection.setDefaultSSLSocketFactory(Backend.tls().getSocketFactory());
	}

	/**
	 * Logs in as a returning user: stores the account as the login screen does, then lets the
	 * app's own auto-login (LoginService) log in with it.
	 */
	public static void logIn(String mobile, String password) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Mirrors a saved login: the account list entry, the current user name and the password's
		// MD5 hex.
		UserData.saveString(context, UserData.KEY_ACCOUNT_LIST, UserData.KEY_USER_NAME, mobile);
		UserData.saveString(context, UserData.KEY_USER_NAME, mobile);
		UserData.saveString(context, UserData.KEY_USER_PASSWORD, StringUtils.md5(password));
		// Only create() runs, with no start command, so the login must begin in onCreate; settle
		// waits for its request.
		Robolectric.buildService(LoginService.class).create();
		settle();
		assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
	}

	/** Runs the main looper until no request of the app's Volley queue is left. */
	public static void settle() throws Exception {
		// Reads Volley's private mCurrentRequests set by reflection; if the library renames that
		// field, this throws NoSuchFieldException.
		Field field = RequestManager.getInstance().getRequestQueue().getClass().getDeclaredField("mCurrentRequests");
		field.setAccessible(true);
		Set<?> current = (Set<?>) field.get(RequestManager.getInstance().getRequestQueue());
		// Gives up after 15 seconds without failing, leaving a request that never finished to the
		// caller's assertions.
		long deadline = System.currentTimeMillis() + 15000;
		int quiet = 0;
		// Needs three empty checks in a row, because a callback run by idle() can queue a
		// follow-up request; any non-empty check resets the count.
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (current) {
				quiet = current.isEmpty() ? quiet + 1 : 0;
			}
			Thread.sleep(5);
		}
	}

	/** Creates and shows the activity the app started last, as the system would. */
	public static <T extends Activity> T startNext(Class<T> cls) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each started activity is taken
		// once, in the order it was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Creates the service the app started last, found through the manifest as the system would. */
	public static <T extends Service> T startNextService(Class<T> cls) throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Resolves through the package manager, so the service must be declared in the manifest.
		assertEquals(cls.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveService(intent, 0).serviceInfo.name);
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		settle();
		return service;
	}

	/** The text of the latest MyToast. */
	public static String toast() {
		// Reads the app's custom toast layout; a toast without that text view throws
		// NullPointerException here.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_view_text)).getText().toString();
	}

	/** The system's media store, as far as a camera intent with a file output needs it. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Every call, whatever its method, answers with the same EXTRA_STREAM content uri
			// ending in /1.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build());
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The texts shown on screen under this view. */
	public static List<String> texts(View view) {
		// Walks the tree depth-first, parent before children, skipping empty texts; children of a
		// hidden group are visited but dropped, since isShown is false for them too.
		List<String> texts = new ArrayList<String>();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
