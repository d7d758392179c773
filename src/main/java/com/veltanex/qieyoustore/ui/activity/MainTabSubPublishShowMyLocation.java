/*
 * Screen that shows the current address from MyLocation and, when the done button is tapped,
 * returns the last received fix to its caller. It registers as the listener in onCreate, starts
 * updates in onResume, stops them in onPause and unregisters in onDestroy, so fixes arrive only
 * while the screen is visible. Each fix replaces mLocation and the shown address, and the result
 * carries latitude and longitude as strings plus the city and the address text.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.MyLocation;

/**
 * 显示当前位置，完成后返回经纬度、城市和位置名称
 */
public class MainTabSubPublishShowMyLocation extends BaseActivity implements BDLocationListener {

	private TextView textLocation;
	private BDLocation mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_sub_publish_show_my_location);
		// The cast holds because getActionBarRightTextView builds a TextView.
		TextView rightView = (TextView) getActionBarRightTextView("  完成  ");
		rightView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is returned until a location has arrived.
				if (mLocation != null) {
					Intent data = new Intent();
					// The coordinates are sent as strings, so the caller must read them with
					// getStringExtra.
					data.putExtra("latitude", String.valueOf(mLocation.getLatitude()));
					data.putExtra("longitude", String.valueOf(mLocation.getLongitude()));
					data.putExtra("city", mLocation.getCity());
					data.putExtra("name", mLocation.getAddrStr());
					setResult(RESULT_OK, data);
				}
				// Finishes in either case; without a fix no result is set, so the caller does not
				// receive RESULT_OK.
				finish();
			}
		});
		initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("我的位置"), rightView);
		textLocation = (TextView) findViewById(R.id.text_location);
		MyLocation.getInstance().setLocationListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLocation.getInstance().start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyLocation.getInstance().stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLocation.getInstance().unRegisterLocationListener(this);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Only the latest fix is kept, and it is what the done button returns.
		mLocation = location;
		textLocation.setText(location.getAddrStr());
	}
}
