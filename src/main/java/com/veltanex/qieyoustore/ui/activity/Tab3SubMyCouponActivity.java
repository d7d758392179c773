/*
 * Lists the user's coupons on two swipeable pages, valid ones first and all coupons second, and
 * fills both from one GET request. The automatic refresh at start and each pull-down on either
 * list call getMyCouponList. That method parses the reply with Gson into MyCouponBean, updates the
 * counts in the tab labels, stores the server time and gives each list a new MyCouponListAdapter.
 * The adapter greys out coupons whose end time is not after the server time. Tapping a usable
 * coupon either returns it to the caller as a result or switches to a main tab, depending on the
 * fromActivity extra.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.ui.widget.MyLinearLayout;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class Tab3SubMyCouponActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

	private TextView textTab0;
	private TextView textTab1;
	private ViewPager mViewPager;
	
	PullToRefreshListView mListViewAble;
	PullToRefreshListView mListViewAll;
	
	/**
	 * Name of the launching screen, read from the intent. Only the value
	 * "Tab2SubAffirmOrderActivity" makes a coupon tap return a result.
	 */
	private String fromActivity;
	/**
	 * Server time from the last successful reply. Each row compares a coupon's end_time against it
	 * to decide whether the coupon has expired.
	 */
	private String stime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the collection screen's two-tab layout. Both labels show a count of 0 until the
		// first reply arrives.
		setContentView(R.layout.tab_3_sub_mycollect_activity);
		initActionBarTitle("我的抵用券");
		initActionBarBackBtn();
		
		fromActivity = getIntent().getStringExtra("fromActivity");
		
		textTab0 = (TextView) findViewById(R.id.text_tab_0);
		textTab0.setText("有效抵用券(0)");
		textTab0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		
		textTab1 = (TextView) findViewById(R.id.text_tab_1);
		textTab1.setText("全部抵用券(0)");
		textTab1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		
		// The pages are plain list views built in code, not fragments. Index 0 is the valid list
		// and index 1 the full list, matching the two labels.
		List<View> listFragment = new ArrayList<View>();
		
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		mListViewAble = new PullToRefreshListView(this);
		mListViewAble.setLayoutParams(mLayoutParams);
		// Both lists report to this activity, so a pull on either one reloads the data for both.
		mListViewAble.setOnRefreshListener(this);
		mListViewAble.setBackgroundColor(Color.WHITE);
		listFragment.add(mListViewAble);
		
		mListViewAll = new PullToRefreshListView(this);
		mListViewAll.setLayoutParams(mLayoutParams);
		mListViewAll.setOnRefreshListener(this);
		mListViewAll.setBackgroundColor(Color.WHITE);
		listFragment.add(mListViewAll);
		
		mViewPager.setAdapter(new MyViewPagerAdapter(listFragment));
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
				
				if(position==0){
					textTab0.setTextColor(Color.parseColor("#58be21"));
					textTab1.setTextColor(Color.parseColor("#7e7e7e"));
				}else{
					textTab0.setTextColor(Color.parseColor("#7e7e7e"));
					textTab1.setTextColor(Color.parseColor("#58be21"));
				}

			}
		});
		
		// Starts a refresh on the first list at launch. The library reports it through
		// onPullDownToRefresh, which sends the first request.
		mListViewAble.setRefreshing();
	}
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {

		DebugLog.systemOut("onPullDownToRefresh");
		getMyCouponList();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

		// A pull-up only logs; no data is requested.
		DebugLog.systemOut("onPullUpToRefresh");
	}
	
	private void getMyCouponList() {

		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_COUPON,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String returnStr) {
						
						// Both lists leave their refresh state first, whichever one was pulled,
						// because one reply feeds both.
						mListViewAble.onRefreshComplete();
						mListViewAll.onRefreshComplete();
						
						DebugLog.systemOut("returnStr=" + returnStr);
						
						if(isRefresh){
							
						}
						
						// A return code of "1" is the success case. Any other code shows the
						// server's message instead and leaves the lists as they were.
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {

							try {
								
								JsonReader reader = new JsonReader(new StringReader(returnStr));
								// Lenient mode lets Gson accept JSON that is slightly outside
								// strict syntax instead of failing.
								reader.setLenient(true);
								MyCouponBean mMyCouponBean = new Gson().fromJson(reader, MyCouponBean.class);
								
								// A reply without msg changes nothing on screen. If msg is present
								// but able or quan is missing, size() throws and the catch below
								// shows the parse error toast.
								if (mMyCouponBean.msg != null) {
									
									stime = mMyCouponBean.msg.stime;
									
									// Example: a reply with 2 entries in able and 5 in quan sets
									// the labels to counts of 2 and 5.
									textTab0.setText(String.format("有效抵用券(%d)", mMyCouponBean.msg.able.size()));
									textTab1.setText(String.format("全部抵用券(%d)", mMyCouponBean.msg.quan.size()));
									
									// Every reply creates new adapters rather than updating the
									// old ones. Both adapters read stime when their rows are
									// drawn.
									mListViewAble.setAdapter(new MyCouponListAdapter(0, mMyCouponBean.msg.able, getBaseContext()));
									mListViewAll.setAdapter(new MyCouponListAdapter(1, mMyCouponBean.msg.quan, getBaseContext()));
									
								}

							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}

						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// On a network or server error both lists leave refresh mode and keep
						// their old contents.
						mListViewAble.onRefreshComplete();
						mListViewAll.onRefreshComplete();

						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, null);

	}
	
	
	
	/**
	 * Field names mirror the keys of the JSON reply so Gson can fill them by name. quan holds all
	 * coupons and able the valid ones.
	 */
	public class MyCouponBean{
	    public String code;
	    public Msg msg;
	    public class Msg{
	    	String stime;
	        List<Quan> quan;
	        List<Quan> able;
	        /**
	         * Serializable so that one coupon can be put into an Intent extra when it is returned
	         * to the caller.
	         */
	        public class Quan implements Serializable{

	                private static final long serialVersionUID = 1L;
	            public String amount;
	            public String coupon_id;
	            public String create_time;
	            public String quan_name;
	            public String quan_id;
	            public String start_time;
	            public String type;
	            public String use_time;
	            public String overdue;
	            public String end_time;
	           
	        }
	    }
	
	
	

	}
	
	
	/**
	 * Shows one coupon per row and handles taps on each row's action button. It reads stime and
	 * fromActivity from the enclosing activity.
	 */
	class MyCouponListAdapter extends BaseAdapter implements View.OnClickListener{
		
		private LayoutInflater mLayoutInflater;
		private List<MyCouponBean.Msg.Quan> listQuan;
		private int couponType;
		
		public MyCouponListAdapter(int couponType, List<MyCouponBean.Msg.Quan> listQuan, Context mContext) {

			this.couponType = couponType;
			this.listQuan = listQuan;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// A null list gives an empty list view rather than an error.
			return listQuan == null ? 0 : listQuan.size();
		}

		@Override
		public Object getItem(int position) {
			return listQuan.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			
			// Rows themselves never take clicks or selection; only the action button inside each
			// row reacts.
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			MyCouponBean.Msg.Quan quan = listQuan.get(position);
			
			if (convertView == null) {

				convertView = View.inflate(Tab3SubMyCouponActivity.this, R.layout.tab_3_sub_my_tntegral_list_item, null);
				// 创建一个ViewHolder
				holder = new ViewHolder();
				// 得到各个控件的对象
				holder.linearLeftBg = (LinearLayout) convertView.findViewById(R.id.linear_left_bg);
				holder.linearAction = (MyLinearLayout) convertView.findViewById(R.id.linear_action);
				holder.textAction = (TextView) convertView.findViewById(R.id.text_action);
				holder.textAount = (TextView) convertView.findViewById(R.id.text_aount);
				holder.textTime = (TextView) convertView.findViewById(R.id.text_time);

				convertView.setTag(holder); // 绑定ViewHolder对象
			} else {
				holder = (ViewHolder) convertView.getTag(); // 取出ViewHolder对象
			}
			
			// A coupon counts as expired when the server time is at or after its end time. With
			// stime 1500 and end_time 1500 or 1400 the row is greyed and its button disabled; with
			// end_time 1600 it is usable.
			if (StringUtils.str2Long(stime) >= StringUtils.str2Long(quan.end_time)) {
				// 已过期
				holder.linearLeftBg.setBackgroundResource(R.drawable.my_tntegral_list_item_left_bg_gray);
				holder.linearAction.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
				holder.textTime.setTextColor(Color.parseColor("#7e7e7e"));
				holder.textAction.setTextColor(Color.parseColor("#7e7e7e"));
				holder.linearAction.setEnabled(false);				
			}else {
				// 可以立即使用; a recycled row of an expired coupon gets the layout's colours back.
				holder.linearLeftBg.setBackgroundResource(R.drawable.my_tntegral_list_item_left_bg_orange);
				holder.linearAction.setBackgroundResource(R.drawable.corners_bg_green_solid_12);
				holder.textTime.setTextColor(Color.parseColor("#333333"));
				holder.textAction.setTextColor(Color.WHITE);
				holder.linearAction.setEnabled(true);
				// The row position is stored on the button so that onClick can find the coupon in
				// listQuan.
				holder.linearAction.setTag(position);
				holder.linearAction.setOnClickListener(this);
			}
			// 赋值
			holder.textAount.setText(quan.amount);
			// Both timestamps are converted to readable dates and shown as a range.
			holder.textTime.setText(String.format("有效期:%s至%s", StringUtils.timestamp2DateTime(quan.start_time), StringUtils.timestamp2DateTime(quan.end_time)));
			// Every row gets the same button text. Expired rows differ only in colour and in the
			// button's enabled state.
			holder.textAction.setText("立即使用");

			return convertView;

		}

		class ViewHolder {

			LinearLayout linearLeftBg;
			MyLinearLayout linearAction;
			TextView textAction;
			TextView textAount;
			TextView textTime;
		}

		@Override
		public void onClick(View v) {
			// All action buttons share this adapter as their listener, so the view id tells which
			// control was tapped. Only the action button is handled.
			switch (v.getId()) {
			case R.id.linear_action:

				if ("Tab2SubAffirmOrderActivity".equals(fromActivity)) {
					// 立即使用
					Intent mIntent = getIntent();
					// The picked coupon goes back under the key "value" in the same intent that
					// started this screen, and the screen closes with RESULT_OK.
					mIntent.putExtra("value", listQuan.get((Integer) v.getTag()));
					setResult(RESULT_OK, mIntent);
					finish();
				}else {
					// From any other screen, a tap calls backToMainTabActivity with index 2
					// instead of returning a result.
					MyApplication.getInstance().backToMainTabActivity(2);
				}

				break;

			default:
				break;
			}
		}
	}

}
