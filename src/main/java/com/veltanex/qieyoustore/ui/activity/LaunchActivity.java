/*
 * Splash screen that starts a location request and a 4-second timer, then leaves for the next
 * screen. The location callback cancels the timer and copies latitude and longitude into the
 * application's shared user info before moving on. launchTo chooses the guide when the stored
 * version name differs from the running app's version name, and otherwise the main tab screen. It
 * finishes the splash so Back does not return to it. Analytics debug mode and manual page tracking
 * are also configured here.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.DevicesUtils;
import com.veltanex.qieyoustore.utils.DisplayUtil;
import com.veltanex.qieyoustore.utils.MyLocation;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class LaunchActivity extends BaseActivity implements BDLocationListener {

	Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_activity);

		// The listener is registered before start() so the first fix reaches onReceiveLocation;
		// onDestroy undoes both.
		MyLocation.getInstance().setLocationListener(this);
		MyLocation.getInstance().start();

		// 定位超时后直接跳转
		timer = new Timer();
		// The TimerTask runs on the Timer's own background thread, not the UI thread, and calls
		// launchTo after 4000 ms unless it is cancelled first.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				launchTo();
			}
		}, 4000);
		
		MobclickAgent.setDebugMode(true);
		// 关闭自动采集
		MobclickAgent.openActivityDurationTrack(false);		
		MobclickAgent.updateOnlineConfig(this);
		
		// Prints the screen size and a set of px values converted to sp and scaled by 0.9 to
		// standard output; nothing here uses the results.
		System.out.println("当前设备W="+DisplayUtil.getScreenWidth(this));
		System.out.println("当前设备H="+DisplayUtil.getScreenHeight(this));

		System.out.println("28PX-->"+DisplayUtil.px2sp(LaunchActivity.this,28)*0.9);
		System.out.println("24PX-->"+DisplayUtil.px2sp(LaunchActivity.this,24)*0.9);
		System.out.println("22PX-->"+DisplayUtil.px2sp(LaunchActivity.this,22)*0.9);
		System.out.println("20PX-->"+DisplayUtil.px2sp(LaunchActivity.this,20)*0.9);
		System.out.println("36PX-->"+DisplayUtil.px2sp(LaunchActivity.this,36)*0.9);
		System.out.println("171PX-->"+DisplayUtil.px2sp(LaunchActivity.this,171)*0.9);
		System.out.println("158PX-->"+DisplayUtil.px2sp(LaunchActivity.this,158)*0.9);
		System.out.println("18PX-->"+DisplayUtil.px2sp(LaunchActivity.this,18)*0.9);
		System.out.println("70PX-->"+DisplayUtil.px2sp(LaunchActivity.this,70)*0.9);
		System.out.println("72PX-->"+DisplayUtil.px2sp(LaunchActivity.this,72)*0.9);
		System.out.println("30PX-->"+DisplayUtil.px2sp(LaunchActivity.this,30)*0.9);
		System.out.println("48PX-->"+DisplayUtil.px2sp(LaunchActivity.this,48)*0.9);
		System.out.println("76PX-->"+DisplayUtil.px2sp(LaunchActivity.this,76)*0.9);
		System.out.println("80PX-->"+DisplayUtil.px2sp(LaunchActivity.this,80)*0.9);
		System.out.println("32PX-->"+DisplayUtil.px2sp(LaunchActivity.this,32)*0.9);
		System.out.println("100PX-->"+DisplayUtil.px2sp(LaunchActivity.this,100)*0.9);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters and stops location, and cancels the timeout, so neither a late fix nor the
		// timer can call launchTo on a finished activity.
		MyLocation.getInstance().unRegisterLocationListener(this);
		MyLocation.getInstance().stop();
		timer.cancel();
	}

	private void launchTo() {
		// Until GuideActivity has saved a version, this returns the empty default.
		String isShowGuideActivity = UserData.getString(getBaseContext(), "isShowGuideActivity", "");
		Intent mIntent = null;
		// 当前版本未显示过引导页时先进入引导页
		if (!isShowGuideActivity.equals(DevicesUtils.getAppVersionName(getBaseContext()))) {
			mIntent = new Intent(this, GuideActivity.class);
		} else {
			mIntent = new Intent(this, MainTabActivity.class);
		}
		// finish() follows the start, so the splash is not left on the back stack.
		startActivity(mIntent);
		finish();
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		// The timeout is cancelled first so the timer task, if it has not run yet, cannot start a
		// second navigation.
		timer.cancel();
		MyApplication.getInstance().getUserInfo().latitude = bdLocation.getLatitude();
		MyApplication.getInstance().getUserInfo().longitude = bdLocation.getLongitude();
		launchTo();
		DebugLog.systemOut("LaunchActivity onReceiveLocation");
	}

}
