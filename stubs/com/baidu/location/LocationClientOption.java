// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location), written from the app's callers.
package com.baidu.location;

/** Options of a {@link LocationClient}; only the scan span and the address flag change what it does. */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	private int mScanSpan;
	private boolean mIsNeedAddress;

	/** Accepted; the fix comes from the settings whatever the mode. */
	public void setLocationMode(LocationMode mode) {
	}

	/** Accepted; the set coordinates are handed on as they are. */
	public void setCoorType(String coorType) {
	}

	/** Milliseconds between fixes; under 1000 means one fix only. */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	public boolean isNeedAddress() {
		return mIsNeedAddress;
	}
}
