/*
 * Shows a two-page message screen: a ViewPager holding a tribe-message fragment and a
 * system-message fragment, with two tab labels above it. Tapping a label jumps to its page, and
 * each page change recolours the labels so the current one stands out. Both labels start with a
 * count of zero. initGroupInfoNumbers and initSystemInfoNumbers are public so the counts can be
 * updated from outside.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.fragment.MyGroupMsgFragment;
import com.veltanex.qieyoustore.ui.fragment.MySysMsgFragment;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSubMyMsgActivity extends BaseActivity {
	private ViewPager mViewPager;

	private TextView textTab0;
	private TextView textTab1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_3_sub_mycollect_activity);
		initActionBarTitle("我的消息");
		initActionBarBackBtn();

		textTab0 = (TextView) findViewById(R.id.text_tab_0);
		textTab0.setText("部落消息(0)");
		textTab0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// mViewPager is assigned further down in onCreate; this listener reads it only
				// when a click happens, by which time it is set.
				mViewPager.setCurrentItem(0, true);
			}
		});
		textTab1 = (TextView) findViewById(R.id.text_tab_1);
		textTab1.setText("系统消息(0)");
		textTab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		List<Fragment> listFragment = new ArrayList<>();

		// The order in which fragments are added fixes the page indexes: 0 is the tribe fragment
		// and 1 is the system fragment, matching the tab click handlers and onPageSelected.
		MyGroupMsgFragment mgroupFragment = new MyGroupMsgFragment();
		Bundle bundle = new Bundle();
		// Each fragment receives its kind of message through the "type" argument.
		bundle.putString("type", "forum");
		mgroupFragment.setArguments(bundle);
		listFragment.add(mgroupFragment);

		MySysMsgFragment msysFragment = new MySysMsgFragment();
		Bundle bundle1 = new Bundle();
		bundle1.putString("type", "system");
		msysFragment.setArguments(bundle1);
		listFragment.add(msysFragment);

		mViewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), listFragment));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				// This callback does not run for the initial page, so the starting colours come
				// from the layout. Index 0 highlights the first label, and any other index
				// highlights the second.
				if (index == 0) {
					textTab0.setTextColor(Color.parseColor("#58be21"));
					textTab1.setTextColor(Color.parseColor("#7e7e7e"));
				} else {
					textTab0.setTextColor(Color.parseColor("#7e7e7e"));
					textTab1.setTextColor(Color.parseColor("#58be21"));
				}
			}
		});
	}

	/**
	 * Rewrites the tribe tab label with the given count, for example 3 gives "部落消息(3)". It needs
	 * onCreate to have run, because textTab0 is assigned there.
	 */
	public void initGroupInfoNumbers(int numbers) {
		textTab0.setText("部落消息(" + numbers + ")");
	}

	/**
	 * Same as the tribe counter, for the system tab: 0 gives "系统消息(0)". It relies on textTab1
	 * having been set in onCreate.
	 */
	public void initSystemInfoNumbers(int numbers) {
		textTab1.setText("系统消息(" + numbers + ")");
	}

	private void hasMyMsg(int page) {
		showWaitingDialog(null);

		Map<String, String> params = new HashMap<>();
		params.put("lastId", "");
		params.put("type", "forum");
		params.put("page", String.valueOf(page));
		params.put("perpage", "10");

		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_MSG,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);

						cancelWaitingDialog();
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							try {
								JsonReader reader = new JsonReader(new StringReader(
										returnStr));
								reader.setLenient(true);
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
										"数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
								getVolleyErrorMsg(error));
					}
				}, params);
	}

}
