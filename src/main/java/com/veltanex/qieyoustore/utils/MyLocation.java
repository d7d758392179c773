/*
 * Holds one Baidu LocationClient set up for high-accuracy, repeating location requests with
 * addresses, reached through a lazily created shared instance. Callers register listeners, then
 * call start and stop, and results arrive in the registered BDLocationListener objects.
 */
package com.veltanex.qieyoustore.utils;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.veltanex.qieyoustore.MyApplication;

/**
 * 百度地图帮助
 */
public class MyLocation {
	private static MyLocation myLocation;
	/**
	 * Created at field initialization, before the constructor runs initLocation, so its null check
	 * does not fire on construction.
	 */
	private LocationClient mLocationClient = new LocationClient(MyApplication.getInstance());

	/**
	 * Creates the shared instance on first call and returns the same one afterwards.
	 */
	public static MyLocation getInstance() {
		if (myLocation == null) {
			myLocation = new MyLocation();
		}
		return myLocation;
	}

	/**
	 * Public, so direct construction yields a separate client beside the shared instance.
	 */
	public MyLocation() {
		initLocation();
	}

	/**
	 * Despite its name, this only registers the listener; the constructor sets the options.
	 */
	public void initLocation(BDLocationListener mBDLocationListener) {
		setLocationListener(mBDLocationListener);
	}

	private void initLocation() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(MyApplication.getInstance());
		}
		// Uses both GPS and network, returns bd09ll coordinates, requests every 5000 ms and
		// includes address details, all applied through setLocOption.
		LocationClientOption mOption = new LocationClientOption();
		// 设置定位模式
		// 高精度模式：在这种模式下，将会同时使用GPS定位和网络定位，优先返回最高精度的定位结果
		// 低功耗模式：在这种模式下，将只会使用网络定位（WiFi和基站定位），耗电量相比于高精度模式较低
		// 仅用设备：在这种模式下，将只会使用GPS定位，结果最为准确，但是GPS需要搜索卫星，因此比较耗电，也支持单次定位，单次定位会返回最近的定位结果，等待时间则由setScanSpan()函数中定义；
		mOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 返回的定位结果是百度经纬度，默认值gcj02 , gcj02 ： 返回国测局经纬度坐标系
		// ；bd09 ： 返回百度摩卡托经纬度坐标系 ； bd09ll ： 返回百度经纬度坐标系
		mOption.setCoorType("bd09ll");
		// 可选，设置发起定位请求的时间间隔，单位毫秒 ,当设置为0时，只定位一次。
		// 且发现一次设置为1的时候，只定位一次。也可以理解为自动停止
		mOption.setScanSpan(5000);
		// 可选，设置是否需要地址信息，默认不需要
		mOption.setIsNeedAddress(true);
		// 设置百度地图的配置
		mLocationClient.setLocOption(mOption);
	}

	/**
	 * 设置百度地图定位监听
	 * @param mBDLocationListener
	 */
	public void setLocationListener(BDLocationListener mBDLocationListener) {
		mLocationClient.registerLocationListener(mBDLocationListener);
	}

	/**
	 * 开始定位
	 */
	public void start() {
		if (mLocationClient != null) {
			DebugLog.systemOut("MyLocation  start " + mLocationClient.hashCode());
			mLocationClient.start();
		}
	}

	/**
	 * 停止定位
	 */
	public void stop() {
		DebugLog.systemOut("MyLocation  stop " + mLocationClient);
		if (mLocationClient != null) {
			DebugLog.systemOut("MyLocation  stop " + mLocationClient.hashCode());
			mLocationClient.stop();
		}
	}



	/**
	 * 注销百度地图定位监听
	 * @param mBDLocationListener
	 */
	public void unRegisterLocationListener(BDLocationListener mBDLocationListener) {
		mLocationClient.unRegisterLocationListener(mBDLocationListener);
	}
}
