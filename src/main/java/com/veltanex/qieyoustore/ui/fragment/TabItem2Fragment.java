/*
 * Shows two sale lists in a pager switched by a two-segment control, with a city picker above them
 * that sets the city for both lists. On start it fetches the city list and auto-selects the first
 * city. setCity then requests that city's filter options and passes the city id to each
 * Tab2SubItem0Fragment; the options are passed on when they arrive. Tapping the city label opens a
 * cached popup listing the fetched cities, or a single fixed fallback name. CityBiean and
 * OptionBeanBean are the Gson shapes of the two responses.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.adapter.PopMenuAdapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.SegmentView;
import com.veltanex.qieyoustore.ui.widget.SegmentView.onSegmentViewClickListener;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class TabItem2Fragment extends BaseFragment{
	/**
	 * Cached between openings. It is set to null after an item tap or a tap on its background, so
	 * the next opening rebuilds the list, but it is kept when closed by an outside touch.
	 */
	private PopupWindow popupwindow;
	private TextView textCity;
	private SegmentView mSegmentView;
	private ViewPager mViewPager;
	private List<Fragment> listFragment;
	/**
	 * Popup labels, in the same order as mCityBiean.msg, so one index picks both the name and the
	 * matching city id.
	 */
	private String[] cityItems = null;
	/**
	 * Null until getCityList succeeds.
	 */
	private CityBiean mCityBiean;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFragmentView = getView();
		initView();
		// Called after initView because the response handler calls setCity, which iterates
		// listFragment.
		getCityList();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_item_2_fragment, container,false);
	}

	private void initView(){
		mSegmentView = (SegmentView) mFragmentView.findViewById(R.id.mSegmentView);
		mViewPager = (ViewPager) mFragmentView.findViewById(R.id.view_pager);
		mFragmentView.findViewById(R.id.img_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(getActivity(), SearchActivity.class);
				mIntent.putExtra("searchType", "searchProduct");
				startActivity(mIntent);
			}
		});
		
		textCity = (TextView) mFragmentView.findViewById(R.id.text_city);
		textCity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initPopupWindowView();
			}
		});
		mSegmentView.setSegmentText("今日上新", 0);
		mSegmentView.setSegmentText("全部特卖", 1);
		mSegmentView.setOnSegmentViewClickListener(new onSegmentViewClickListener() {
			@Override
			public void onSegmentViewClick(View v, int position) {
				// Segment positions equal pager indexes, so the position is passed through
				// unchanged.
				mViewPager.setCurrentItem(position, true);
			}
		});
		
		listFragment = new ArrayList<Fragment>();
		// Both pages are the same class; isToday "1" for page 0 and "0" for page 1 tells each page
		// which list to load, matching segments 0 and 1.
		Bundle data =  new Bundle();
		data.putString("isToday", "1");
		Tab2SubItem0Fragment mTab2SubItem0Fragment = new Tab2SubItem0Fragment();
		mTab2SubItem0Fragment.setArguments(data);
		listFragment.add(mTab2SubItem0Fragment);
		
		data =  new Bundle();
		data.putString("isToday", "0");
		Tab2SubItem0Fragment mTab2SubItem0Fragment1 = new Tab2SubItem0Fragment();
		mTab2SubItem0Fragment1.setArguments(data);
		listFragment.add(mTab2SubItem0Fragment1);
		
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getChildFragmentManager(), listFragment));
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the segment in step with swipes, and calls setDefOption on both pages, not
				// only the selected one.
				mSegmentView.setSelected(position);
				for(Fragment mFragment:listFragment){
					((Tab2SubItem0Fragment)mFragment).setDefOption();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
	}
	
	public void initPopupWindowView() {
		// The city names are read only when the popup is built. A popup built before the city list
		// arrived keeps the fallback until it is nulled and rebuilt.
		if(popupwindow == null){
			View customView = View.inflate(getActivity(), R.layout.tab_2_list_upwindow, null);
			popupwindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			popupwindow.setAnimationStyle(R.style.UpWindowAnimationFade);
			// With outside touch and focus enabled, an outside tap closes the popup; that path
			// does not null popupwindow.
			popupwindow.setOutsideTouchable(true);
			popupwindow.setFocusable(true);
			ListView listMenu0 = (ListView) customView.findViewById(R.id.list_menu_0);
			if(mCityBiean != null && mCityBiean.msg != null && mCityBiean.msg.size() > 0){
				cityItems = new String[mCityBiean.msg.size()];
				for(int i=0;i<cityItems.length;i++){
					cityItems[i] = mCityBiean.msg.get(i).name;
				}
			}else{
				// Fallback when the city list has not arrived or came back empty: one fixed name
				// with no city id.
				cityItems = new String[]{"丽江"};
			}
			listMenu0.setAdapter(new PopMenuAdapter(cityItems,getActivity(),Gravity.CENTER));
			listMenu0.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					if(popupwindow != null && popupwindow.isShowing()){
						popupwindow.dismiss();
						popupwindow = null;
					}
					
					// The adapter's item id is used as the index into both cityItems and
					// mCityBiean.msg. With the fallback list and a null mCityBiean, only the label
					// changes and no request is sent.
					textCity.setText(cityItems[(int) id]);
					if(mCityBiean == null || mCityBiean.msg == null) return;
					setCity(mCityBiean.msg.get((int) id).city);
				}
			});
			customView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popupwindow != null && popupwindow.isShowing()){
						popupwindow.dismiss();
						popupwindow = null;
					}
				}
			});
		}
		// Anchored directly below the city label.
		popupwindow.showAsDropDown(textCity, 0, 0);
	}
	
	/** 城市的筛选项和两个列表都换成该城市 */
	private void setCity(String cityId){
		// The options request goes out first, but each page receives the city id right away,
		// without waiting for the response.
		getOptionListWithCity(cityId);
		for(Fragment mFragment:listFragment){
			((Tab2SubItem0Fragment)mFragment).setCityId(cityId);
		}
	}
	
	private void getCityList(){
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_SPECIAL_CITY, new Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr="+returnStr);
				if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						// The lenient reader lets Gson accept loosely formed JSON. Gson fills
						// fields by name, so the CityBiean fields must match the response keys.
						mCityBiean = new Gson().fromJson(reader, CityBiean.class);
						if(mCityBiean.msg != null && mCityBiean.msg.size() > 0){ 
							// The first city becomes the default: it loads that city's options and
							// sets the city for both lists, but the label text is not changed
							// here.
							setCity(mCityBiean.msg.get(0).city);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				}else{
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, null);
	}
	
	private void getOptionListWithCity(String cityId){
		// The city id is appended as-is as the city query parameter.
		String url = RequestURL.getInstance().URL_SPECIAL_OPTION + "?city=" + cityId;
		RequestManager.getInstance().doGet(url, new Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr="+returnStr);
				if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						OptionBeanBean mOptionBeanBean = new Gson().fromJson(reader, OptionBeanBean.class);
						// The same options object goes to both pages; if msg is missing, nothing
						// is passed.
						if(mOptionBeanBean.msg != null){
							for(Fragment mFragment:listFragment){
								((Tab2SubItem0Fragment)mFragment).setOptionData(mOptionBeanBean);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				}else{
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, null);
	}
	
	
	
	/**
	 * City-list response: a code plus msg, a list whose entries each hold a display name and the
	 * city id passed to setCity.
	 */
	public class CityBiean{
		public String code;
		public List<City> msg;
		public class City{
			public String name;
			public String city;
		}
	}
	/**
	 * Options response: msg holds a category group and a local group, each with a title list and
	 * an item list. In the local group, items and titles share the dest_id field.
	 */
	public class OptionBeanBean {
		public String code;
		public Msg msg;
		public class Msg {
			public Category category;
			public Local local;
			public class Local{
				public List<Item> list;
				public List<Title> title;
				
				public class Item{
					public String local_id;
					public String local_name;
					public String dest_id;
				}
				public class Title {
					public String dest_id;
					public String dest_name;
				}
			}
			public class Category {
				public List<Item> list;
				public List<Title> title;
				
				public class Item{
					public String category_id;
					public String name;
					public String category;
				}
				public class Title {
					public String id;
					public String name;
				}
			}
		}
	}
}
