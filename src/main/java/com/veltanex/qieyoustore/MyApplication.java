/*
 * Application subclass that sets up app-wide services at startup and keeps a registry of open
 * activities for navigation and exit. onCreate stores the instance in a static field, then
 * initializes the Volley queue, the image loader and the Baidu map SDK. Activities register
 * through addActivity and removeActivity. backToActivity, backToMainTabActivity and exitApp pop
 * activities from that list and finish them. The lazily created UserInfo is the shared in-memory
 * session that the request classes read the token from.
 */
package com.veltanex.qieyoustore;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.veltanex.qieyoustore.bean.UserInfo;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Activities in registration order, so the back methods treat the last element as the topmost.
	 */
	private  List<Activity> listActivity;
	private UserInfo mUserInfo;
	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static MyApplication myApplication;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first, because the request and listener code reach the app and its UserInfo
		// through getInstance.
		myApplication = this;
		listActivity = new LinkedList<Activity>();
		// The queue must exist before any RequestManager doGet or doPost call, because those add
		// to it directly.
		RequestManager.getInstance().init(getApplicationContext());
		initImageLoader(getApplicationContext());
		initBaiduSDK();
	}

	public static MyApplication getInstance() {
		return myApplication;
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Synchronized so concurrent first calls share one UserInfo instead of each creating its own.
	 */
	public synchronized UserInfo getUserInfo() {
		if (mUserInfo == null) {
			mUserInfo = new UserInfo();
		}
		return mUserInfo;
	}

	public int getDefaultLruCacheSize() {
		// maxMemory is in bytes, and dividing by 1024 gives kilobytes; one eighth of that is
		// returned, e.g. 256 MB gives 262144 KB and a result of 32768.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

	/*
	 * 初始化图片异步加载类
	 */
	public static void initImageLoader(Context context) {
		// The cache directory is given relative to the storage root that StorageUtils picks for
		// this context.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,
				"Veltanex/Cache");
		Log.d("cacheDir", cacheDir.getPath());
		// Uses three loader threads at priority NORM_PRIORITY - 2 (that is, 3) and runs the newest
		// tasks first (LIFO). Disc files are named by the MD5 of the URL, and the disc cache has
		// no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(3)
				// 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCache(new UnlimitedDiscCache(cacheDir))
				.writeDebugLogs()
				// 打印log信息
				.build();// 开始构建
		ImageLoader.getInstance().init(config);
	}

	public void addActivity(Activity activity) {
		listActivity.add(activity);
	}

	public void removeActivity(Activity activity) {
		listActivity.remove(activity);
	}

	public void removeActivity(String activity_name) {
		Activity remove_activity = null;
		// Matches by substring of the fully qualified class name, so a short name can match
		// several activities.
		for (Activity mactivity : listActivity) {
			if(mactivity.getClass().getName().contains(activity_name)){
				mactivity.finish();
				remove_activity = mactivity;
			}
		}
		// The last match is removed after the loop rather than inside it, because removing during
		// the for-each would throw ConcurrentModificationException.
		if(remove_activity != null){
			listActivity.remove(remove_activity);
		}
		
	}

	/**
	 * 退出到activityClass
	 */
	public synchronized void backToActivity(Class<?> activityClass) {
		// Pops from the top, finishing each activity until one has the same simple name as
		// activityClass; if none matches, every tracked activity is finished and the list ends
		// empty.
		while (listActivity.size() > 0) {
			Activity mActivity = listActivity.get(listActivity.size() - 1);
			if (mActivity.getClass().getSimpleName()
					.equals(activityClass.getSimpleName())) {
				break;
			} else {
				listActivity.remove(mActivity);
				mActivity.finish();
			}
		}
	}
	
	public synchronized void backToMainTabActivity(int selectTabIndex) {
		while (listActivity.size() > 0) {
			Activity mActivity = listActivity.get(listActivity.size() - 1);
			if (!mActivity.getClass().getSimpleName()
					.equals(MainTabActivity.class.getSimpleName())) {
				listActivity.remove(mActivity);
				mActivity.finish();
			} else {
				// Indexes 0 to 3 select the matching tab; any other value leaves the current tab
				// as it is.
				if(selectTabIndex == 0){
					((MainTabActivity)mActivity).setTabChecked(R.id.tab_item_0);
				}else if(selectTabIndex == 1){
					((MainTabActivity)mActivity).setTabChecked(R.id.tab_item_1);
				}else if(selectTabIndex == 2){
					((MainTabActivity)mActivity).setTabChecked(R.id.tab_item_2);
				}else if(selectTabIndex == 3){
					((MainTabActivity)mActivity).setTabChecked(R.id.tab_item_3);
				}
				break;
			}
		}
	}

	public  boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// getRunningAppProcesses may return null, which is treated as not being in the foreground.
		if (appProcesses == null)
			return false;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess != null) {
				// True only when a process named like the package reports IMPORTANCE_FOREGROUND.
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 退出应用程序
	 */
	public  void exitApp() {
		// Finishes activities starting from the oldest entry, then ends the process with
		// System.exit(0).
		while (!listActivity.isEmpty()) {
			Activity mActivity = listActivity.remove(0);
			mActivity.finish();
		}
		System.exit(0);
	}
	
	private void initBaiduSDK() {
        // 初始化百度地图SDK
        SDKInitializer.initialize(this);
	}

}
