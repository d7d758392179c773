// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): a no-op.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	/**
	 * Baidu's SDKInitializer must run before a map view is built and starts the map engine; this
	 * one sets nothing up.
	 */
	public static void initialize(Context context) {
	}
}
