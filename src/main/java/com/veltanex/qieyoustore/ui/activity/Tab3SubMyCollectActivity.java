/*
 * Shows two swipeable collection pages, goods first and shops second, in a ViewPager, with two
 * header labels that jump to a page and change colour when a page is selected. An action-bar
 * button switches edit mode on both fragments together, and it keeps the current mode in its own
 * label text rather than in a field. findViews must run after setContentView because it looks up
 * views in that layout.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocationListener;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.fragment.MyCollectSubGoodsFragment;
import com.veltanex.qieyoustore.ui.fragment.MyCollectSubShopFragment;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyLocation;

import java.util.ArrayList;
import java.util.List;

public class Tab3SubMyCollectActivity extends BaseActivity {

	private TextView textTab0;
	private TextView textTab1;
	private ViewPager mViewPager;
	
	private MyCollectSubGoodsFragment myCollectSubGoodsFragment;
	private MyCollectSubShopFragment myCollectSubShopFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_3_sub_mycollect_activity);
		findViews();
	}

	@Override
	public void findViews() {
		// The button's label doubles as the edit state: "编辑" means not editing. Each tap flips the
		// label and gives both fragments the same new mode, so they stay in step.
		final TextView rightView = (TextView) getActionBarRightTextView("编辑");
		rightView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ("编辑".equals(rightView.getText().toString())) {
					rightView.setText("取消");
					myCollectSubGoodsFragment.setIsShowEdit(true);
					myCollectSubShopFragment.setIsShowEdit(true);
				}else {
					rightView.setText("编辑");
					myCollectSubGoodsFragment.setIsShowEdit(false);
					myCollectSubShopFragment.setIsShowEdit(false);
				}
			}
		});
		initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("我的收藏"), rightView);
		
		textTab0 = (TextView) findViewById(R.id.text_tab_0);
		// These listeners use mViewPager and the fragment fields before they are assigned further
		// down. This works only because clicks arrive after findViews has finished.
		textTab0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		
		textTab1 = (TextView) findViewById(R.id.text_tab_1);
		textTab1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		
		// The list order fixes the page indexes: goods is page 0 and shops is page 1, matching
		// textTab0, textTab1 and the position check in onPageSelected.
		List<Fragment> listFragment = new ArrayList<Fragment>();
		myCollectSubGoodsFragment = new MyCollectSubGoodsFragment();
		myCollectSubShopFragment = new MyCollectSubShopFragment();
		listFragment.add(myCollectSubGoodsFragment);
		listFragment.add(myCollectSubShopFragment);
		
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), listFragment));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				
				// Page 0 highlights the first label and greys the second, and any other position
				// does the reverse. Nothing sets these colours before the first page change, so
				// the starting look comes from the layout.
				if(position==0){
					textTab0.setTextColor(Color.parseColor("#58be21"));
					textTab1.setTextColor(Color.parseColor("#7e7e7e"));
				}else{
					textTab0.setTextColor(Color.parseColor("#7e7e7e"));
					textTab1.setTextColor(Color.parseColor("#58be21"));
				}

			}
		});
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		DebugLog.systemOut("onDestroy  fragment ");

		// The check is made on the runtime object, so the listener is unregistered from the shared
		// MyLocation only when the instance really implements BDLocationListener, and the cast
		// cannot fail.
		if(this instanceof BDLocationListener){
			DebugLog.systemOut("onDestroy  fragment BDLocationListener++++++++++++++++++++++++++++++++++++++++++ ");
			MyLocation.getInstance().unRegisterLocationListener((BDLocationListener) this);
		}
		
		
	}
}
