/*
 * Shows four full-screen guide images in a pager with a page indicator and reveals the start
 * button only on the last page. Tapping the start button saves the running app's version name
 * under the key LaunchActivity compares against, so the guide is skipped on later launches of this
 * version. It then opens the main tab screen and closes itself.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.ui.widget.CustomIndicator;
import com.veltanex.qieyoustore.utils.DevicesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 依据版本信息显示新特性和引导页面
 */
public class GuideActivity extends BaseActivity {

	private LinearLayout linearStart;
	private ViewPager mViewPager;
	private CustomIndicator mCustomIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.guide_activity);
		linearStart = (LinearLayout) findViewById(R.id.linear_start);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		List<View> listView = new ArrayList<View>();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Builds one cropped, full-size ImageView per guide image; the count 4 must match the
		// indicator count set below and the last-page index checked in the listener.
		for (int i = 0; i < 4; i++) {
			ImageView imgView = new ImageView(this);
			imgView.setLayoutParams(layoutParams);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			switch (i) {
			case 0:
				imgView.setImageResource(R.drawable.guide_img_0);
				break;
			case 1:
				imgView.setImageResource(R.drawable.guide_img_1);
				break;
			case 2:
				imgView.setImageResource(R.drawable.guide_img_2);
				break;
			case 3:
				imgView.setImageResource(R.drawable.guide_img_3);
				break;

			default:
				break;
			}
			listView.add(imgView);
		}
		mViewPager.setAdapter(new MyViewPagerAdapter(listView));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Moves the indicator to the selected page so its dots follow swipes.
				mCustomIndicator.setCurrentPosition(position);
				// 最后一页才显示开始按钮
				if (position == 3) {
					linearStart.setVisibility(View.VISIBLE);
				} else {
					linearStart.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mCustomIndicator = (CustomIndicator) findViewById(R.id.indicator_0);
		mCustomIndicator.setCount(4);
	}

	/**
	 * The version name is written before navigating, so the next launch finds a match and goes
	 * straight to MainTabActivity; finish() removes the guide from the back stack.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.linear_start:
			UserData.saveString(getBaseContext(), "isShowGuideActivity", DevicesUtils.getAppVersionName(getBaseContext()));
			startActivity(new Intent(this, MainTabActivity.class));
			finish();
			break;

		default:
			break;
		}
	}
}
