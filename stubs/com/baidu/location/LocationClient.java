// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), written from the app's callers.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands its listeners the fix given by the JVM system properties {@code location.latitude},
 * {@code location.longitude}, {@code location.address} and {@code location.city}. If the first two
 * are set when {@link #start()} is called, a fix is posted to the main looper, and again every scan
 * span while started (a span of 1000 ms or more). With no setting there is no fix.
 */
public class LocationClient {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mFixTask = new Runnable() {
		@Override
		public void run() {
			deliverFix();
			if (mStarted && mOption.getScanSpan() >= 1000) {
				mHandler.postDelayed(this, mOption.getScanSpan());
			}
		}
	};

	/**
	 * The context is ignored here, unlike the SDK's client, which uses it to reach its location
	 * service.
	 */
	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		if (System.getProperty("location.latitude") != null && System.getProperty("location.longitude") != null) {
			mHandler.post(mFixTask);
		}
	}

	/** Stops the client; fixes not yet delivered are dropped. */
	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mFixTask);
	}

	private void deliverFix() {
		String latitude = System.getProperty("location.latitude");
		String longitude = System.getProperty("location.longitude");
		if (latitude == null || longitude == null) {
			return;
		}
		boolean needAddress = mOption.isNeedAddress();
		BDLocation location = new BDLocation(Double.parseDouble(latitude), Double.parseDouble(longitude),
				needAddress ? System.getProperty("location.address") : null,
				needAddress ? System.getProperty("location.city") : null);
		// A copy: listeners may unregister themselves or stop the client while receiving.
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
