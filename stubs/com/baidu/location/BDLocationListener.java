// Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location), written from the app's callers.
package com.baidu.location;

/** Receives the fixes of a {@link LocationClient}, on the main thread. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
