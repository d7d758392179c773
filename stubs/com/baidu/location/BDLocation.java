// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), written from the app's callers.
package com.baidu.location;

/** One location fix. */
public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;
	private final String mAddrStr;
	private final String mCity;

	BDLocation(double latitude, double longitude, String addrStr, String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAddrStr = addrStr;
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	/** The address, or null when none was set or the option did not ask for one. */
	public String getAddrStr() {
		return mAddrStr;
	}

	/** The city, or null when none was set or the option did not ask for an address. */
	public String getCity() {
		return mCity;
	}
}
