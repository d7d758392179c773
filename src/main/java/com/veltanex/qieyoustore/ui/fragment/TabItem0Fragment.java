/*
 * Shows the home tab: it loads the home-page data once with a GET request, parses it with Gson
 * into the nested HomePageBean and builds three sections from it. These are a paged grid of groups
 * (three per page), a list of nearby posts with their distance, and a list of sale products.
 * initView must run first, because the section builders write into the views it looks up. A Timer
 * ticks every 10 seconds and posts to mHandler, which moves the pagers forward and wraps back to
 * the start. onResume restarts the timer if needed, fetches data if none has been parsed and
 * switches between the avatar and the login link.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.ui.adapter.PopMenuAdapter;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.CustomIndicator;
import com.veltanex.qieyoustore.ui.widget.MyImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DateUtils;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.DisplayUtil;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabItem0Fragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Each pager has a page count and a current index. The index is changed both by swipes
	 * (through the page listeners) and by the timer ticks, so auto-scroll carries on from whatever
	 * page the user left.
	 */
	private int countAD,currentADIndex;
	private int countBL,currentBLIndex;
	/**
	 * Stays null until a successful response is parsed. Every section builder returns early while
	 * it or its msg is null.
	 */
	private HomePageBean mHomePageBean;
	
	private ScrollView mScrollView;//整个页面
	private ViewPager mViewPager0;//轮播图广告
	private CustomIndicator mCustomIndicator0;//控制滑动位置
	
	private ViewPager mViewPager1;//全部部落
	private CustomIndicator mCustomIndicator1;//控制滑动位置
	
	private LinearLayout linearBtnJR;//简人按钮布局
	private MyImageView imgBtnJR;//我要找人
	private TextView textJR,textYJ,textWD;//简人，预警，问道
	private RelativeLayout linearColse;//关闭找人按钮（箭头）
	
	private LinearLayout linearJR;//附近简人
	private LinearLayout linearTM;//今日特卖
	private TextView textCity;//城市
/************轮播图广告顶部 开始********************/
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The ticks arrive here on the Handler's looper thread rather than the Timer thread,
			// so the pager views are only changed from that thread.
			scrollViewAD();
			scrollViewBuluo();
		}
    };
	/**
	 * Set once in startTimeTask. onResume only starts the timer when this is null, and nothing
	 * clears it, so one timer runs per fragment instance.
	 */
	private Timer mTimer;
/************轮播图广告顶部 结束********************/	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The layout returned by onCreateView is kept here. initView and the builders look up
		// every child view through it.
		mFragmentView = getView();
		initView();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_item_0_fragment, container, false);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mTimer == null)
		{
			startTimeTask();//启动定时器 广告自动轮播
		}
		
		// A refetch happens only while there is no parsed data, so coming back to the tab after a
		// success does not reload.
		if(mHomePageBean == null || mHomePageBean.msg == null)
		{
			getHomePageInfo();
		}
		CircleImageView imageIcon				= (CircleImageView)mFragmentView.findViewById(R.id.img_head);
		TextView textLogin 						= (TextView)mFragmentView.findViewById(R.id.text_action);
		
		// The login state is checked on every resume, so returning from the login screen swaps the
		// login link for the avatar.
		if(MyApplication.getInstance().getUserInfo().isLogin)
		{
			imageIcon.setVisibility(View.VISIBLE);
			textLogin.setVisibility(View.GONE);
			imageIcon.setOnClickListener(this);
			// The stored head-image URL defaults to an empty string. The drawable is the
			// placeholder passed to the loader.
			ImageUtils.loadImg(imageIcon, UserData.getString(getActivity(), UserData.KEY_USER_HEAD_IMG_URL,""),R.drawable.tab_3_head_icon);//用户头像
		}
		else
		{
			imageIcon.setVisibility(View.GONE);
			textLogin.setVisibility(View.VISIBLE);
			textLogin.setOnClickListener(this);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	private void initView()
	{
		mScrollView = (ScrollView) mFragmentView.findViewById(R.id.scroll_view);
		
		LinearLayout imgSearch			= (LinearLayout)mFragmentView.findViewById(R.id.img_search);
		imgSearch.setOnClickListener(this);
		textCity 						= (TextView)	mFragmentView.findViewById(R.id.text_city);
		textCity.setOnClickListener(this);
		
		mCustomIndicator0				= (CustomIndicator)mFragmentView.findViewById(R.id.indicator_0);
		mCustomIndicator1				= (CustomIndicator)mFragmentView.findViewById(R.id.indicator_1);
		
		linearBtnJR						= (LinearLayout)mFragmentView.findViewById(R.id.linea_btn_jr);//简人功能
		imgBtnJR 						= (MyImageView) mFragmentView.findViewById(R.id.img_jr);//我要找人
		imgBtnJR.setOnClickListener(this);
		textJR							= (TextView)mFragmentView.findViewById(R.id.text_jr);//简人
		textJR.setOnClickListener(this);
		textYJ							= (TextView)mFragmentView.findViewById(R.id.text_yj);//预警
		textYJ.setOnClickListener(this);
		textWD							= (TextView)mFragmentView.findViewById(R.id.text_wd);//问道
		textWD.setOnClickListener(this);
		
		linearColse						= (RelativeLayout)mFragmentView.findViewById(R.id.linea_close);//关闭找人按钮（箭头）
		linearColse.setOnClickListener(this);
				
		linearJR 						= (LinearLayout)mFragmentView.findViewById(R.id.linear_jr);
		mFragmentView.findViewById(R.id.text_all_jianren).setOnClickListener(this);//全部简人
		mFragmentView.findViewById(R.id.text_all_buluo).setOnClickListener(this);//全部部落
		mFragmentView.findViewById(R.id.text_all_temai).setOnClickListener(this);//全部特卖
		linearTM 						= (LinearLayout)mFragmentView.findViewById(R.id.linear_tm);
		
		mViewPager0						= (ViewPager)mFragmentView.findViewById(R.id.view_pager_0);
		mViewPager1						= (ViewPager)mFragmentView.findViewById(R.id.view_pager_1);
		
		// On first creation mHomePageBean is still null, so these three return at once. They are
		// called again from the response listener when data arrives.
		initBuluoViewPager();
		initJRView();
		initTMView();
	}
	
	@Override
	public void onClick(View v)
	{
		ImageView view = (ImageView)mFragmentView.findViewById(R.id.img_line);
		// Navigation entries hand off to the host's tabs. The cast requires the host activity to
		// be a MainTabActivity, and the numbers are sub-tab indices passed straight through.
		if(v == imgBtnJR || v == textJR || v.getId() == R.id.text_all_jianren)//简人
		{
			((MainTabActivity)getActivity()).setSelectedTab2SubTeb(1);
		}
		else if(v.getId() == R.id.text_all_temai)//今日特卖
		{
			((MainTabActivity)getActivity()).setTabChecked(R.id.tab_item_2);
		}
		else if(v.getId() == R.id.text_all_buluo)//所有部落
		{
			((MainTabActivity)getActivity()).setSelectedTab2SubTeb(4);
		}
		else if(v == textYJ)//预警
		{
			((MainTabActivity)getActivity()).setSelectedTab2SubTeb(2);
		}
		else if(v == textWD)//问道
		{
			((MainTabActivity)getActivity()).setSelectedTab2SubTeb(3);
		}
		else if(v == linearColse)//关闭找人按钮（箭头）
		{
			// Toggles between the expanded button row and the collapsed icon. When collapsing, the
			// arrow moves below navigation_items with an 8dp top margin; when expanding, it is
			// centred. Fresh LayoutParams are built each time so the old rules do not carry over.
			if(linearBtnJR.getVisibility() == View.VISIBLE)
			{
				linearBtnJR.setVisibility(View.GONE);
				mFragmentView.findViewById(R.id.linear_icon_jr).setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, R.id.navigation_items);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.setMargins(0, DisplayUtil.dip2px(getActivity(),8), 0, 0);
				linearColse.setLayoutParams(params);
			}
			else
			{
				linearBtnJR.setVisibility(View.VISIBLE);
				mFragmentView.findViewById(R.id.linear_icon_jr).setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				linearColse.setLayoutParams(params);
			}
		}
		else if(v.getId() == R.id.img_search)//搜索
		{
			Intent mIntent = new Intent(getActivity(),SearchActivity.class);
			// The search screen gets the mode "searchProduct" through this extra.
			mIntent.putExtra("searchType", "searchProduct");
			startActivity(mIntent);
		}
		else if(v.getId() == R.id.img_head)//用户头像
		{
			((MainTabActivity)getActivity()).setTabChecked(R.id.tab_item_3);
		}
		else if(v == textCity)//城市：点击不做处理
		{
		}
		else if(v.getId() == R.id.text_action)//登录
		{
			Intent mIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
			// The result is not read (onActivityResult only calls super). The new login state is
			// shown by onResume when this fragment comes back.
			startActivityForResult(mIntent, 30);
		}
	}
	
/************轮播图广告顶部 开始********************/
	synchronized private void startTimeTask()
	{
		// Any earlier timer is cancelled before the new one starts, so two timers never post ticks
		// together.
		stopTimeTask();
		mTimer = new Timer();
		// Delay 0 and period 10000 ms: the first tick fires at once, then one every 10 seconds.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's own thread, so it only sends a message and leaves the
				// views to mHandler.
				mHandler.sendEmptyMessage(0);
			}
		}, 0, 10000);
	}

	private synchronized void stopTimeTask()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
		}
	}
/************轮播图广告部分 结束********************/	
	
	/**
	 * 轮播广告
	 */
	private void initADViewPage()
	{
		List<View> listImageView	= new ArrayList<View>();
		countAD						= 5;
		
		mCustomIndicator0.setCount(countAD);
        for (int i = 0; i < countAD; i++)
        {
        	ImageView imageView = new ImageView(getActivity());
        	imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	       	imageView.setScaleType(ImageView.ScaleType.CENTER);
	       	ImageUtils.loadImg(imageView,"");
        	listImageView.add(imageView);
        }
        mViewPager0.setAdapter(new MyViewPagerAdapter(listImageView));
        mViewPager0.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
			public void onPageSelected(int position)
			{
				currentADIndex	= position;
				mCustomIndicator0.setCurrentPosition(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			@Override
			public void onPageScrollStateChanged(int state){}
		});
	}
	
	/**
	 * 全部部落
	 */
	private void initBuluoViewPager()
	{
		// The page count is size divided by 3, rounded up. For example, 7 groups give 7/3 = 2 with
		// remainder 1, so 3 pages; 6 groups give exactly 2.
		if(mHomePageBean == null || mHomePageBean.msg == null || mHomePageBean.msg.groups == null)return;
		List<View> listImageView	= new ArrayList<View>();
		if(mHomePageBean.msg.groups.size()%3 == 0)
		{
			countBL					= mHomePageBean.msg.groups.size()/3;
		}
		else
		{
			countBL					= mHomePageBean.msg.groups.size()/3+1;
		}
		
		mCustomIndicator1.setCount(countBL);
		
		
		// One listener is shared by every slot. It reads the group's list index from the clicked
		// view's tag when the click happens.
		View.OnClickListener buluoItemListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				Intent mIntent = new Intent(getActivity(),Tab1SubGroupIndexPageActivity.class);
				mIntent.putExtra("groupId", mHomePageBean.msg.groups.get(index).group_id);
				startActivity(mIntent);
			}
		};
		
		
        for (int i = 0; i < countBL; i++)
        {
        	// Each page inflates one layout with three fixed slots, numbered 0 to 2.
        	View viewBL 						= View.inflate(getActivity(), R.layout.tab_0_bl_list_item_view, null);
        	for(int j = 0; j < 3; j ++)
        	{
        		// The slot's position in the flat group list. For example, page 2, slot 1 gives
        		// 2*3+1 = 7.
        		int index = i*3+j;
        		if(j == 0)
        		{
        			CircleImageView img = (CircleImageView)viewBL.findViewById(R.id.img_icon_0);
        			TextView textTitle 	= (TextView) viewBL.findViewById(R.id.text_title_0);
        			img.setTag(index);
        			textTitle.setTag(index);
        			img.setOnClickListener(buluoItemListener);
        			textTitle.setOnClickListener(buluoItemListener);
    				// Slots past the end of the list are made INVISIBLE rather than GONE. They
    				// keep their space, so the filled slots on the last page stay where they are
    				// on full pages.
    				if(index < mHomePageBean.msg.groups.size())
    				{
    					HomePageBean.Msg.Group mGroup = mHomePageBean.msg.groups.get(index);
    					textTitle.setText(mGroup.group_name);
    					ImageUtils.loadImg(img, mGroup.group_img,R.drawable.tab_3_head_icon);
    				}
    				else
    				{
    					img.setVisibility(View.INVISIBLE);
    					textTitle.setVisibility(View.INVISIBLE);
    				}
        		}
        		if(j == 1)
        		{
        			CircleImageView img = (CircleImageView)viewBL.findViewById(R.id.img_icon_1);
        			TextView textTitle 	= (TextView) viewBL.findViewById(R.id.text_title_1);
        			img.setTag(index);
        			textTitle.setTag(index);
        			img.setOnClickListener(buluoItemListener);
        			textTitle.setOnClickListener(buluoItemListener);
    				if(index < mHomePageBean.msg.groups.size())
    				{
    					HomePageBean.Msg.Group mGroup = mHomePageBean.msg.groups.get(index);
    					textTitle.setText(mGroup.group_name);
    					ImageUtils.loadImg(img, mGroup.group_img,R.drawable.tab_3_head_icon);
    				}
    				else
    				{
    					img.setVisibility(View.INVISIBLE);
    					textTitle.setVisibility(View.INVISIBLE);
    				}
        		}
        		if(j == 2)
        		{
        			CircleImageView img = (CircleImageView)viewBL.findViewById(R.id.img_icon_2);
        			TextView textTitle 	= (TextView) viewBL.findViewById(R.id.text_title_2);
        			img.setTag(index);
        			textTitle.setTag(index);
        			img.setOnClickListener(buluoItemListener);
        			textTitle.setOnClickListener(buluoItemListener);
    				if(index < mHomePageBean.msg.groups.size())
    				{
    					HomePageBean.Msg.Group mGroup = mHomePageBean.msg.groups.get(index);
    					textTitle.setText(mGroup.group_name);
    					ImageUtils.loadImg(img, mGroup.group_img,R.drawable.tab_3_head_icon);
    				}
    				else
    				{
    					img.setVisibility(View.INVISIBLE);
    					textTitle.setVisibility(View.INVISIBLE);
    				}
        		}
        	}
        	listImageView.add(viewBL);
        }
        // A new adapter replaces the old one each time the data is rebuilt.
        mViewPager1.setAdapter(new MyViewPagerAdapter(listImageView));
        mViewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
			public void onPageSelected(int position)
			{
				// Keeps the timer's index in step with manual swipes, and the indicator with the
				// visible page.
				currentBLIndex	= position;
				mCustomIndicator1.setCurrentPosition(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			@Override
			public void onPageScrollStateChanged(int state){}
		});
	}
	
	/**
	 * 轮播广告 > 滚动
	 */
	private void scrollViewAD()
	{
		// Steps forward one page and wraps to 0 once the index reaches countAD. With countAD 5,
		// index 4 becomes 5, which wraps to 0.
		currentADIndex ++;
		if(currentADIndex >= countAD) currentADIndex = 0;
		mViewPager0.setCurrentItem(currentADIndex, true);
	}
	
	
	/**
	 * 全部部落（单个页面）> 滚动
	 */
	private void scrollViewBuluo()
	{
		// Same wrap for the group pager. With countBL 3, index 2 becomes 3, which wraps to 0, and
		// the pager animates back to the first page.
		currentBLIndex ++;
		if(currentBLIndex >= countBL) currentBLIndex = 0;
		mViewPager1.setCurrentItem(currentBLIndex, true);
	}
	
	/**
	 * 附近简人
	 */
	private void initJRView()
	{
		// The container is cleared before the null check, so a second call never leaves duplicate
		// rows.
		linearJR.removeAllViews();
		if(mHomePageBean == null || mHomePageBean.msg == null || mHomePageBean.msg.jianren == null)return;
		int count 							= mHomePageBean.msg.jianren.size();
        for (int i = 0; i < count; i++)
        {
        	final HomePageBean.Msg.Jianren mJianren = mHomePageBean.msg.jianren.get(i);
        	View viewJR 						= View.inflate(getActivity(), R.layout.tab_0_jr_list_item_view, null);
        	CircleImageView imageView			= (CircleImageView)viewJR.findViewById(R.id.img_icon);
            ImageUtils.loadImg(imageView,mJianren.headimg,R.drawable.tab_3_head_icon);
        	
        	TextView textName 					= (TextView)viewJR.findViewById(R.id.text_name);
        	textName.setText(mJianren.nick_name);
        	
        	TextView textAge 					= (TextView)viewJR.findViewById(R.id.text_age);
        	// An age of null or "" shows nothing; otherwise the age is followed by the 岁 suffix,
        	// for example "25岁".
        	textAge.setText((mJianren.age == null || "".equals(mJianren.age))?"":mJianren.age+"岁");
        	
        	TextView textDistance 					= (TextView)viewJR.findViewById(R.id.text_distance);
        	// The distance stays 0 if lat or lon is null or not a number. Double.valueOf throws in
        	// that case, the exception is caught, and the row shows "0.0m".
        	double distance=0;
        	 try {
        		 DebugLog.systemOut("getUserInfo " + MyApplication.getInstance().getUserInfo().longitude);
    			 DebugLog.systemOut("getUserInfo " +  MyApplication.getInstance().getUserInfo().latitude);
    			 DebugLog.systemOut("getUserInfo mJianren" + mJianren.lat);
    			 DebugLog.systemOut("getUserInfo mJianren" + mJianren.lon);
    			// The arguments are passed as the user's latitude and longitude, then the post's
    			// latitude and longitude. The result is formatted as metres below.
    			distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude,
    					MyApplication.getInstance().getUserInfo().longitude,Double.valueOf(mJianren.lat), Double.valueOf(mJianren.lon));
    			 DebugLog.systemOut("getUserInfo distance " + distance);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	// Only distances above 1000 switch to whole kilometres, truncated. 2500 shows "2km",
        	// exactly 1000 shows "1000.0m" and 350.5 shows "350.5m".
        	if(distance > 1000)
        	{
        		textDistance.setText((int)(distance/1000)+"km");
        	}else
        	{
        		textDistance.setText(distance+"m");
        	}
        	
        	TextView textLocation 					= (TextView)viewJR.findViewById(R.id.text_location);
        	textLocation.setText(mJianren.city);
        	
        	TextView textTime 					= (TextView)viewJR.findViewById(R.id.text_time);
        	textTime.setText(mJianren.create_time);
        	
        	// The divider is hidden on the last row only.
        	if(i >= count-1) viewJR.findViewById(R.id.text_line).setVisibility(View.GONE);
        	viewJR.setTag(i);
        	viewJR.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent mIntent = new Intent(getActivity(),Tab1SubForumDetailActivity.class);
					// The row's own post is captured here, so each click opens the forum_id of the
					// row that was tapped.
					mIntent.putExtra("forumId", mJianren.forum_id);
					startActivity(mIntent);
				}
			});
        	linearJR.addView(viewJR);
        }
	}
	
	/**
	 * 今日特卖
	 */
	private void initTMView()
	{
		// Cleared first for the same reason as the nearby list: rebuilding must not append to old
		// rows.
		linearTM.removeAllViews();
		if(mHomePageBean == null || mHomePageBean.msg == null || mHomePageBean.msg.products == null)return;
		int count 							= mHomePageBean.msg.products.size();
        for (int i = 0; i < count; i++)
        {
        	final HomePageBean.Msg.Product mProduct = mHomePageBean.msg.products.get(i);
        	View viewTM 						= View.inflate(getActivity(), R.layout.tab_0_tm_list_item_view, null);
        	TextView textTitle 					= (TextView)viewTM.findViewById(R.id.text_title);
        	textTitle.setText(mProduct.product_name);
        	TextView textTime 					= (TextView)viewTM.findViewById(R.id.text_time);
        	// If the converted end time has no space (no time part), midnight is appended, so
        	// DateUtils always gets a "date time" string.
        	String endTime 						= StringUtils.timestamp2Date(mProduct.tuan_end_time);
        	if(endTime.indexOf(" ") < 0)endTime += " 00:00:00";
        	String leftTime 					= DateUtils.getDistanceTime(endTime, DateUtils.getSystemTime(null));
        	// Keeps the text up to and including "天". For example, "3天5小时" shows "剩余3天". If there
        	// is no "天", indexOf gives -1, the substring is empty and only "剩余" is shown.
        	textTime.setText("剩余" +leftTime.substring(0, leftTime.indexOf("天")+1));

        	TextView textRemind0 				= (TextView)viewTM.findViewById(R.id.text_remind_0);
        	textRemind0.setText("  特卖  ");
        	
        	TextView textRemind1 				= (TextView)viewTM.findViewById(R.id.text_remind_1);
        	textRemind1.setText(mProduct.price+"元");
        	
        	TextView textRemind2 				= (TextView)viewTM.findViewById(R.id.text_remind_2);
        	textRemind2.setText(mProduct.old_price+"元");
        	// setFlags replaces all paint flags with strike-through only, which is why
        	// anti-aliasing is turned back on on the next line.
        	textRemind2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
        	textRemind2.getPaint().setAntiAlias(true);
        	
        	// The gallery is a comma-separated URL string. The first three entries fill the three
        	// image slots in order, extra entries are ignored, and missing ones leave their slots
        	// untouched.
        	String[] path						= StringUtils.getStr(mProduct.gallery).split(",");
        	
        	if(path != null && path.length >=1)
        	{
        		ImageView imgTM0 				= (ImageView)viewTM.findViewById(R.id.img_tm_0);
        		ImageUtils.loadImg(imgTM0,path[0]);
        	}
        	if(path != null && path.length >=2)
        	{
        		ImageView imgTM1 				= (ImageView)viewTM.findViewById(R.id.img_tm_1);
        		ImageUtils.loadImg(imgTM1,path[1]);
        	}
        	if(path != null && path.length >=3)
        	{
        		ImageView imgTM2 				= (ImageView)viewTM.findViewById(R.id.img_tm_2);
        		ImageUtils.loadImg(imgTM2,path[2]);
        	}
        	
        	if(i >= count-1) viewTM.findViewById(R.id.text_line).setVisibility(View.GONE);
        	viewTM.setTag(i);
        	viewTM.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					Intent mIntent = new Intent(getActivity(),Tab2SubGoodsDetailsActivity.class);
					// The product is looked up by the row's tag at click time, so the current
					// bean's list supplies the id.
					mIntent.putExtra("productId", mHomePageBean.msg.products.get((Integer)v.getTag()).product_id);
					startActivity(mIntent);
				}
			});
        	linearTM.addView(viewTM);
        }
	}
	
	
	/**
	 * The field names match the JSON keys Gson maps into them. msg holds the four lists the
	 * sections and the city popup read, and code is the reply's status field.
	 */
	class HomePageBean
	{
		String code;
		class Msg
		{
			class City
			{
				String city;
				String name;
			}
			class Jianren
			{
				String age;
				String city;
				String create_time;
				String create_user;
				String forum_id;
				String headimg;
				String lat;
				String lon;
				String nick_name;
				String sex;
			}
			class Group
			{
				String group_id;
				String group_img;
				String group_name;
			}
			class Product
			{
				String gallery;
				String old_price;
				String price;
				String product_id;
				String product_name;
				String tuan_end_time;
			}
			/**
			 * Read only by the city popup, to fill its menu.
			 */
			List<City> citys;
			List<Jianren> jianren;
			List<Group> groups;
			List<Product> products;
		}
		Msg  msg;
	}
	
	private void getHomePageInfo()
	{
		// Every path out of the request, whether success, error code, parse failure or network
		// error, cancels this dialog.
		showWaitingDialog(null);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_HOME_PAGE, 
				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String returnStr)
					{
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						// Only a return code of "1" is parsed. Any other code shows the server's
						// message and leaves the current data as it is.
						if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr))))
						{
							try
							{
								JsonReader reader = new JsonReader(new StringReader(returnStr));
								// A lenient reader accepts JSON that a strict Gson parse would
								// reject.
								reader.setLenient(true);
								mHomePageBean = new Gson().fromJson(reader, HomePageBean.class);
								// The three sections are rebuilt from the new bean. Any exception
								// here or in the parsing is caught and shown as a data-parse error
								// toast.
								initBuluoViewPager();
								initJRView();
								initTMView();
							}
							catch(Exception e)
							{
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						}
						else
						{
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
				}, 
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						cancelWaitingDialog();
						// Network or server failures show Volley's error message, and the current
						// data stays as it was.
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, null);
	}
	
	/**
	 * The popup is built lazily and set back to null when it is dismissed by a choice or a tap, so
	 * the next open rebuilds it from the current city list.
	 */
	private PopupWindow	popupwindow;
	private String[] cityItems;
	public void initPopupWindowView()
	{
		if(popupwindow == null)
		{
			View customView = View.inflate(getActivity(), R.layout.tab_2_list_upwindow, null);
			popupwindow 	= new PopupWindow(customView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			popupwindow.setAnimationStyle(R.style.UpWindowAnimationFade);
			popupwindow.setOutsideTouchable(true);
			popupwindow.setFocusable(true);
			ListView listMenu0 		= (ListView)customView.findViewById(R.id.list_menu_0);
			// Uses the server's city names when there are any; otherwise the menu falls back to
			// the single built-in entry.
			if(mHomePageBean != null && mHomePageBean.msg != null && mHomePageBean.msg.citys != null && mHomePageBean.msg.citys.size()>0)
			{
				cityItems = new String[mHomePageBean.msg.citys.size()];
				for(int i = 0 ; i< cityItems.length;i++)
				{
					cityItems[i] = mHomePageBean.msg.citys.get(i).name;
				}
			}
			else
			{
				cityItems = new String[]{
						"丽江"
				};
			}
			listMenu0.setAdapter(new PopMenuAdapter(cityItems,getActivity(),Gravity.CENTER));
			listMenu0.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id)
				{
					if(popupwindow != null && popupwindow.isShowing())
					{
						popupwindow.dismiss();
						popupwindow = null;
					}
					// The chosen city name is written into the header label. The popup is already
					// dismissed above.
					textCity.setText(cityItems[(int)id]);
				}
			});
			customView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(popupwindow != null && popupwindow.isShowing())
					{
						popupwindow.dismiss();
						popupwindow = null;
					}
				}
			});
		}
		// A background drawable is set before each show so the outside-touch setting can dismiss
		// the popup.
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup opens directly under the city label, with no offset.
		popupwindow.showAsDropDown(textCity,0,0);
	}
	
	 @Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer when the fragment is destroyed, so no more ticks are posted to
		// mHandler after that.
		stopTimeTask();
	}
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
