/*
 * Hosts a five-page ViewPager of sub-lists under a five-item coloured menu bar, plus action-bar
 * buttons for search, profile and messages, and a badge showing whether there are new messages.
 * Setup runs in onActivityCreated: getView() goes into mFragmentView, then initView wires the
 * views, then hasMsg fetches the badge state. Menu taps and page swipes both go through onClick,
 * which recolours the menu and calls setSelectTabIndex. tabCurrentSelected remembers the chosen
 * page so onResume can restore it. Activity results are forwarded to every page.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyMsgActivity;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabItem1Fragment extends BaseFragment implements OnClickListener{
	private RelativeLayout imgMsg;
	private LinearLayout imgMyInfo,imgSearch;
	private ViewPager mViewPager;
	private List<Fragment> listFragment;
	private MyTextView linearMenuItem0,linearMenuItem1,linearMenuItem2,linearMenuItem3,linearMenuItem4;
	/**
	 * Badge inside the action bar; myMsgNotifing shows or hides it, and any tap on the message
	 * button hides it.
	 */
	private View my_msy_notify_tag;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() is only non-null after onCreateView has returned, so setup happens here.
		// initView and onClick find every view through mFragmentView.
		mFragmentView = getView();
		initView();
		// Runs after initView because the response handler writes to my_msy_notify_tag, which
		// initView looks up.
		hasMsg();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.tab_item_1_fragment, container,false);
	}

	private void initView(){
		actionBarView = mFragmentView.findViewById(R.id.action_bar);
		my_msy_notify_tag = actionBarView.findViewById(R.id.my_msy_notify_tag);
		
		imgSearch = (LinearLayout) mFragmentView.findViewById(R.id.img_search);
		imgSearch.setOnClickListener(this);
		imgMyInfo = (LinearLayout) mFragmentView.findViewById(R.id.img_my_info);
		imgMyInfo.setOnClickListener(this);
		imgMsg = (RelativeLayout) mFragmentView.findViewById(R.id.img_msg);
		imgMsg.setOnClickListener(this);

		linearMenuItem0 = (MyTextView) mFragmentView.findViewById(R.id.linear_menu_item_0);
		linearMenuItem0.setOnClickListener(this);
		linearMenuItem1 = (MyTextView) mFragmentView.findViewById(R.id.linear_menu_item_1);
		linearMenuItem1.setOnClickListener(this);
		linearMenuItem2 = (MyTextView) mFragmentView.findViewById(R.id.linear_menu_item_2);
		linearMenuItem2.setOnClickListener(this);
		linearMenuItem3 = (MyTextView) mFragmentView.findViewById(R.id.linear_menu_item_3);
		linearMenuItem3.setOnClickListener(this);
		linearMenuItem4 = (MyTextView) mFragmentView.findViewById(R.id.linear_menu_item_4);
		linearMenuItem4.setOnClickListener(this);

		mViewPager = (ViewPager) mFragmentView.findViewById(R.id.view_pager);
		listFragment = new ArrayList<Fragment>();
		
		// Four pages share Tab1SubItem0Fragment and differ only by the "type" argument; the fifth
		// is a Tab1SubItem4Fragment. The order of adding sets the pager index: 0 live, 1 jianren,
		// 2 tour, 3 wenda, 4 rank.
		Tab1SubItem0Fragment mTabItem0Fragment = new Tab1SubItem0Fragment();
		Bundle data =  new Bundle();
		data.putString("type", "live");
		mTabItem0Fragment.setArguments(data);
		listFragment.add(mTabItem0Fragment);
		
		Tab1SubItem0Fragment mTabItem1Fragment = new Tab1SubItem0Fragment();
		data =  new Bundle();
		data.putString("type", "jianren");
		mTabItem1Fragment.setArguments(data);
		listFragment.add(mTabItem1Fragment);
		
		Tab1SubItem0Fragment mTabItem2Fragment = new Tab1SubItem0Fragment();
		data =  new Bundle();
		data.putString("type", "tour");
		mTabItem2Fragment.setArguments(data);
		listFragment.add(mTabItem2Fragment);
		
		Tab1SubItem0Fragment mTabItem3Fragment = new Tab1SubItem0Fragment();
		data =  new Bundle();
		data.putString("type", "wenda");
		mTabItem3Fragment.setArguments(data);
		listFragment.add(mTabItem3Fragment);
		
		Tab1SubItem4Fragment mTabItem4Fragment = new Tab1SubItem4Fragment();
		data =  new Bundle();
		data.putString("type", "rank");
		mTabItem4Fragment.setArguments(data);
		listFragment.add(mTabItem4Fragment);
		
		// The child fragment manager makes the pages belong to this fragment rather than to the
		// activity.
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), listFragment));
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// page order differs from the order of the menu items
				switch (position) {
				// Each case picks the menu item whose onClick selects this same position. For
				// example, page 3 (wenda) maps to linearMenuItem1, which calls
				// setSelectTabIndex(3). The pager is already on that page, so setSelectTabIndex
				// does not move it again and the callbacks do not loop.
				case 0:
					onClick(linearMenuItem0);
					break;
				case 1:
					onClick(linearMenuItem2);
					break;
				case 2:
					onClick(linearMenuItem3);
					break;
				case 3:
					onClick(linearMenuItem1);
					break;
				case 4:
					onClick(linearMenuItem4);
					break;
				default:
					break;
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
	}
	
	/**
	 * Asks the page at index to reload. An index past the end, or a call before initView has built
	 * the list, is ignored. The page is cast to Tab1SubItem0Fragment before refreshData is called.
	 */
	public void refreshData(int index){
		if(listFragment != null&& listFragment.size() > index){
			Fragment mFragment = listFragment.get(index);
			if(mFragment != null)
				((Tab1SubItem0Fragment)mFragment).refreshData();
		}
	}
	
	/**
	 * Page index last requested through setSelectTabIndex; it starts at 0 and is kept while the
	 * fragment is paused so onResume can move the pager back to it.
	 */
	private int tabCurrentSelected;
	@Override
	public void onResume() {
		super.onResume();
		// Scrolls only when the pager differs from the remembered page, for example when
		// setSelectTabIndex was called while mViewPager was still null.
		if(mViewPager != null && mViewPager.getCurrentItem() != tabCurrentSelected)
			mViewPager.setCurrentItem(tabCurrentSelected,true);
	}
	
	/**
	 * Safe to call before the view exists: the index is stored, and the next onResume applies it.
	 */
	public void setSelectTabIndex(int subTabindex){
		tabCurrentSelected = subTabindex;
		if(mViewPager != null && mViewPager.getCurrentItem() != tabCurrentSelected)
			mViewPager.setCurrentItem(subTabindex,true);
	}
	
	@Override
	public void onClick(View v) {
		// Each menu branch paints its own background strip in that item's colour, turns the other
		// four white, and selects the page given by the onPageSelected mapping: item0 to 0, item1
		// to 3, item2 to 1, item3 to 2, item4 to 4.
		if(v == linearMenuItem0){
			mFragmentView.findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.parseColor("#b899ef"));
			mFragmentView.findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_4).setBackgroundColor(Color.WHITE);
			setSelectTabIndex(0);
		}else if(v == linearMenuItem1){
			mFragmentView.findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.parseColor("#feb040"));
			mFragmentView.findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_4).setBackgroundColor(Color.WHITE);
			setSelectTabIndex(3);
		}else if(v == linearMenuItem2){
			mFragmentView.findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.parseColor("#ff7373"));
			mFragmentView.findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_4).setBackgroundColor(Color.WHITE);
			setSelectTabIndex(1);
		}else if(v == linearMenuItem3){
			mFragmentView.findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.parseColor("#5faff2"));
			mFragmentView.findViewById(R.id.linear_menu_item_bg_4).setBackgroundColor(Color.WHITE);
			setSelectTabIndex(2);
		}else if(v == linearMenuItem4){
			mFragmentView.findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
			mFragmentView.findViewById(R.id.linear_menu_item_bg_4).setBackgroundColor(Color.parseColor("#5fd27c"));
			setSelectTabIndex(4);
		}else if(v == imgMyInfo){
			// Profile and message buttons open the login screen instead when the stored user info
			// is not logged in.
			if(MyApplication.getInstance().getUserInfo().isLogin){
				startActivity(new Intent(getActivity(), AccountSubMyInfoActivity.class));
			}else{
				startActivity(new Intent(getActivity(), AccountSubLoginActivity.class));
			}
		}else if(v == imgSearch){
			Intent mIntent = new Intent(getActivity(), SearchActivity.class);
			// searchType tells SearchActivity what to search; this tab passes searchGroup, while
			// TabItem2Fragment passes searchProduct.
			mIntent.putExtra("searchType", "searchGroup");
			startActivity(mIntent);
		}else if(v == imgMsg){
			if(MyApplication.getInstance().getUserInfo().isLogin){
				startActivity(new Intent(getActivity(), AccountSubMyMsgActivity.class));
			}else{
				startActivity(new Intent(getActivity(), AccountSubLoginActivity.class));
			}
			// The badge is hidden on every tap, including when the login screen opens instead of
			// the message list.
			my_msy_notify_tag.setVisibility(View.GONE);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every page receives every result, so each page must filter by requestCode itself.
		super.onActivityResult(requestCode, resultCode, data);
		if(listFragment != null){
			for(Fragment mFragment:listFragment){
				if(mFragment != null)
					mFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	public void hasMsg(){
		// An empty map is sent as the request parameters.
		Map<String, String> params = new HashMap<String, String>();
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_HAS_MSG, new Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				// The response is parsed once for the code and again for msg. Only code "1" counts
				// as success; then msg "1" shows the badge and any other value hides it.
				if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
					try {
						myMsgNotifing("1".equals(JsonParser.getString("msg", JsonParser.asJSONObject(returnStr))));
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				}else{
					// A non-success code shows the server's message in a failure toast.
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, params);
	}
	
	private void myMsgNotifing(boolean hasNewMsg){
		if(hasNewMsg){
			my_msy_notify_tag.setVisibility(View.VISIBLE);
		}else{
			my_msy_notify_tag.setVisibility(View.GONE);
		}
	}
}
