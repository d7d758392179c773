/*
 * Shows one product's detail screen, built from a single GET request keyed by the "productId"
 * intent extra. The parsed response is kept in mGoodDetailBean, and the view setup, ordering,
 * sharing, favouriting and comment requests all read from it. A ScrollViewContainer stacks two
 * pages that the user moves between by pulling past the edges. The upper page holds price,
 * distance, a per-second countdown and a five-second image carousel, both driven through mHandler.
 * The lower page has three tabs, one of them a comment list fetched ten at a time per filter type.
 * initView must run only after the bean is set, and initBottomView must run before any comment
 * request because it creates listAllComments and mAdapter.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.liangfeizc.RubberIndicator;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPost;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyLinearLayout;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.ui.widget.ScrollViewContainer;
import com.veltanex.qieyoustore.utils.DateUtils;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.MyShareUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Doubles as the click listener for the order button and for the share, favourite, rating, shop
 * and phone ids handled in the switch of onClick.
 */
public class Tab2SubGoodsDetailsActivity extends BaseActivity implements OnClickListener {

	/**
	 * Image carousel on the upper page; its adapter is set in initTopView once the gallery paths
	 * are known.
	 */
	private ViewPager mViewPager0;
	/**
	 * Upper page; pulling past its end switches the container to the lower page.
	 */
	PullToRefreshScrollView mPullToRefreshScrollView0;
	/**
	 * Lower page; pulling past its start switches the container back to the upper page.
	 */
	PullToRefreshScrollView mPullToRefreshScrollView1;
	private ScrollViewContainer mScrollViewContainer;

	private TextView textTime;
	private TextView textSaleCount;
	private TextView textAction;
	private TextView textCollect;
	private Timer mTimer;
	/**
	 * Number of carousel pages. It stays 0 until initTopView splits the gallery, and onResume uses
	 * 0 to mean there is no carousel to restart.
	 */
	private int countAD;
	/**
	 * Page the carousel auto-advance counts from. The page listener overwrites it, so after a
	 * manual swipe the next tick moves on from the swiped page.
	 */
	private int currentADIndex;
	private String productId;
	/**
	 * Null until the first detail response parses successfully; the null checks in the click
	 * handlers guard against taps that arrive before then.
	 */
	private GoodDetailBean mGoodDetailBean;
	
	/**
	 * The handler is created with the activity on the main thread, so both messages update views
	 * there even though message 1 is posted from the Timer thread. Message 1 advances the
	 * carousel, and message 2 is a countdown tick that reposts itself.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Wraps to the first page, e.g. with countAD 3 the index goes 0, 1, 2, then back
				// to 0.
				currentADIndex++;
				if (currentADIndex >= countAD) {
					currentADIndex = 0;
				}
				mViewPager0.setCurrentItem(currentADIndex, true);
				break;

			case 2:
				// The end time is compared in seconds, so tuan_end_time is read as a Unix
				// timestamp in seconds.
				long currTime = System.currentTimeMillis() / 1000;
				// Once the end time has passed, no further message 2 is posted, so the countdown
				// loop stops here and the button stays disabled and grey.
				if (currTime > Long.valueOf(mGoodDetailBean.msg.product.tuan_end_time)) {
					textTime.setText("已结束");
					textAction.setOnClickListener(null);
					textAction.setText("售罄");
					textAction.setBackgroundColor(Color.parseColor("#939393"));
				} else {
					textTime.setText(DateUtils.getDistanceTime(
							StringUtils.timestamp2DateTime(mGoodDetailBean.msg.product.tuan_end_time),
							DateUtils.getSystemTime("yyyy-MM-dd HH:mm:ss")));
					// Schedules the next tick one second later. onDestroy removes pending message
					// 2 so the loop does not outlive the activity.
					Message message = mHandler.obtainMessage();
					message.what = 2;
					mHandler.sendMessageDelayed(message, 1000);
					// Ordering is enabled only on this path, and it is re-applied on each tick
					// while the deal is running.
					textAction.setOnClickListener(Tab2SubGoodsDetailsActivity.this);
					textAction.setBackgroundResource(R.drawable.bg_red_selector);
				}
				break;
			default:
				break;

			}
		}
	};
	
	private String commentType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_2_sub_goods_details_activity);
		// May be null when the extra is absent; it is sent as the pid request parameter as it is.
		productId = getIntent().getStringExtra("productId");
		findViewById(R.id.linea_btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mViewPager0 = (ViewPager) findViewById(R.id.view_pager_0);
		textTime = (TextView) findViewById(R.id.text_time);
		textSaleCount = (TextView) findViewById(R.id.text_sale_count);
		textAction = (TextView) findViewById(R.id.text_action);
		textCollect = (TextView) findViewById(R.id.text_collect);
		
		mScrollViewContainer = (ScrollViewContainer) findViewById(R.id.linear_vertical);
		mPullToRefreshScrollView0 = (PullToRefreshScrollView) findViewById(R.id.scroll_view_0);
		// PULL_FROM_END means the gesture is an upward pull at the bottom of the upper page.
		mPullToRefreshScrollView0.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshScrollView0.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// No data is refreshed. The indicator is closed at once, and the pull is used only
				// as a page switch.
				mPullToRefreshScrollView0.onRefreshComplete();
				mScrollViewContainer.setCurrentItem(1);
				// Comments are loaded on first arrival at the lower page only. listAllComments is
				// null until initBottomView has run, and nothing is requested before then because
				// the response fills that list. The product must be present because the request
				// reads its product_id.
				if ((listAllComments != null && listAllComments.size() == 0) && mGoodDetailBean != null
						&& mGoodDetailBean.msg != null && mGoodDetailBean.msg.product != null) {
					getProductComments(1);
				}
			}
		});
		
		mPullToRefreshScrollView1 = (PullToRefreshScrollView) findViewById(R.id.scroll_view_1);
		mPullToRefreshScrollView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullToRefreshScrollView1.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Closes the pull indicator straight away, as on the upper page, and then shows
				// the upper page.
				mPullToRefreshScrollView1.onRefreshComplete();
				mScrollViewContainer.setCurrentItem(0);
			}
		});

		// The detail request is queued before commentType is set. No comment request can run until
		// the response has built the lower page.
		getGoodsDetailInfo();
		// Initial filter. Each filter chip handler compares against this value and skips the
		// request when the clicked type is already current.
		commentType = "all";
	}

	/**
	 * Fetches product details, shows a waiting dialog until a response or an error arrives, and on
	 * return code "1" parses the body into mGoodDetailBean and builds the whole screen.
	 */
	private void getGoodsDetailInfo() {
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("pid", productId);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_DETAIL, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				// 展示结果
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();
				JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
				// Any code other than "1" shows the server's message, and the screen stays
				// unpopulated.
				if ("1".equals(getReturnCode(jsonObj))) {
					try {
						// Lenient mode lets Gson accept JSON that strict parsing would reject.
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						mGoodDetailBean = new Gson().fromJson(reader, GoodDetailBean.class);
						// initView runs inside the same try. Any exception while filling views,
						// such as a non-numeric score in Float.valueOf, is also reported as the
						// parse-error toast.
						initView();
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * Fills the upper page from mGoodDetailBean, then delegates the carousel and countdown to
	 * initTopView and the tabbed lower page to initBottomView.
	 */
	private void initView() {
		TextView textTitle = (TextView)findViewById(R.id.text_title);
		textTitle.setFocusable(true);
		textTitle.setFocusableInTouchMode(true);
		textTitle.requestFocus();
		TextView textPrice = (TextView)findViewById(R.id.text_price);
		TextView textDiscount = (TextView)findViewById(R.id.text_discount);
		TextView textOldPrice = (TextView)findViewById(R.id.text_old_price);
		ImageView imgView0 = (ImageView)findViewById(R.id.img_icon_0);
		TextView textTitle0 = (TextView)findViewById(R.id.text_title_0);
		TextView textSubTitle0 = (TextView)findViewById(R.id.text_subtitle_0);
		TextView textShare = (TextView)findViewById(R.id.text_share);
		// Looks up the same view that the textCollect field holds; the field is the one
		// collectProduct updates later.
		TextView textCollect = (TextView)findViewById(R.id.text_collect);
		LinearLayout linearStar = (LinearLayout)findViewById(R.id.linear_start);
		NoScrollGridView gridView = (NoScrollGridView)findViewById(R.id.grid_view);
		TextView textDistance = (TextView)findViewById(R.id.text_distance);
		
		// Only the bean itself is null-checked; msg and product are dereferenced without checks
		// below.
		if (mGoodDetailBean != null) {
			textTitle.setText(mGoodDetailBean.msg.product.product_name);
			textPrice.setText(mGoodDetailBean.msg.product.price);
			// Discount is price divided by old price, shown in tenths, e.g. 68 / 100 = 0.68, times
			// 10 gives "6.8折".
			float discount = StringUtils.str2Float(mGoodDetailBean.msg.product.price) / StringUtils.str2Float(mGoodDetailBean.msg.product.old_price);
			textDiscount.setText("  " + new DecimalFormat("0.0").format(discount * 10) + "折  ");
			textOldPrice.setText(mGoodDetailBean.msg.product.old_price);
			textOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textOldPrice.getPaint().setAntiAlias(true);
			textTitle0.setText(mGoodDetailBean.msg.product.inn_name);
			textSubTitle0.setText(mGoodDetailBean.msg.product.inn_address);
			ImageUtils.loadImg(imgView0,mGoodDetailBean.msg.product.inn_head);
			// Clears the star row first so that a rebuilt view never shows two star rows.
			linearStar.removeAllViews();
            // Float.valueOf needs a numeric score string; anything else throws into the catch in
            // getGoodsDetailInfo.
            linearStar.addView(initStar(Float.valueOf(mGoodDetailBean.msg.product.score)));
            
            TextView textCommentCount = (TextView)findViewById(R.id.text_comment_count);
			textCommentCount.setText(mGoodDetailBean.msg.product.comments + "人评价");
			
			// Stays 0 when the user's or the product's coordinates cannot be read, which then
			// shows as "0.0m".
			double distance = 0;
			try {
				distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude,
						MyApplication.getInstance().getUserInfo().longitude,
						Double.valueOf(mGoodDetailBean.msg.product.lat), Double.valueOf(mGoodDetailBean.msg.product.lon));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Shown as whole kilometres above 1000 metres, truncated rather than rounded, e.g.
			// 2500.0 gives "2km".
			if (distance > 1000) {
				textDistance.setText((int) (distance / 1000) + "km");
			} else {
				// The double is concatenated as is, e.g. 800.5 shows as "800.5m" and 0 as "0.0m".
				textDistance.setText(distance + "m");
			}
			
			// Sets the sold-out or countdown state and builds the carousel, which also starts the
			// carousel timer.
			initTopView();
			gridView.setAdapter(new OtherTuanAdapter());
			// Puts the upper page back at its top after the content has been filled in.
			mPullToRefreshScrollView0.scrollTo(0, 0);
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					Intent mIntent = new Intent(Tab2SubGoodsDetailsActivity.this, Tab2SubGoodsDetailsActivity.class);
					// BaseAdapter ids here are positions, because OtherTuanAdapter returns the
					// position as the id, so the id indexes the tuan list directly. It opens
					// another instance of this screen for that deal.
					mIntent.putExtra("productId", mGoodDetailBean.msg.product.tuan.get((int) id).product_id);
					startActivity(mIntent);
				}
			});
			
			// Must run before any comment request, because it creates listAllComments and
			// mAdapter, which getProductComments writes to.
			initBottomView();
			// 收藏
			if ("1".equals(mGoodDetailBean.msg.product.is_fav)) {
				Drawable drawable = getResources().getDrawable(R.drawable.tab_2_icon_collect_1); 
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				textCollect.setCompoundDrawables(null, drawable, null, null);
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.tab_2_icon_collect); 
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				textCollect.setCompoundDrawables(null, drawable, null, null);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// On the first resume the data has not arrived yet and countAD is 0. In that case
		// initTopView starts the timer itself.
		if (countAD != 0) {
			startTimeTask();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/** 启动定时任务 **/
	private synchronized void startTimeTask() {
		// Cancels any earlier timer first, so repeated calls never leave two timers posting
		// carousel ticks.
		stopTimeTask();
		mTimer = new Timer();
		// With an initial delay of 0, the first tick fires at once and moves the carousel from
		// page 0 to page 1. Later ticks follow every 5000 ms.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		}, 0, 5000);
	}

	/** 停止定时任务 **/
	private synchronized void stopTimeTask() {
		// Timer.cancel has no effect on a timer that is already cancelled, so this can be called
		// repeatedly; mTimer itself is kept.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void releaseScrollViewContainer() {
		if (mScrollViewContainer != null) {
			mScrollViewContainer.release();
		}
	}

	@Override
	public void onClick(View view) {
		// text_action has this listener only while the deal is running and in stock. The sold-out
		// paths set its listener to null.
		switch (view.getId()) {
		case R.id.text_action:
			// Passes the whole Product as a Serializable extra to the order screen.
			Intent mIntent = new Intent(this, Tab2SubOrderSubmitActivity.class);
			mIntent.putExtra("product", mGoodDetailBean.msg.product);
			startActivity(mIntent);
			break;
			
		case R.id.linear_share:
			if (mGoodDetailBean != null && mGoodDetailBean.msg != null
					&& mGoodDetailBean.msg.product != null) {
				// The shared link is built from product_id, and the image URL is the image root
				// plus the thumb path.
				MyShareUtils shareUtils = new MyShareUtils(this);
				String imgUrl = RequestURL.getInstance().IMG_ROOT_URL
						+ mGoodDetailBean.msg.product.thumb;
				shareUtils
						.setShareContent(mGoodDetailBean.msg.product.product_name, mGoodDetailBean.msg.product.note, "http://m.store.example/item/"
								+ mGoodDetailBean.msg.product.product_id, imgUrl,"","");
				shareUtils.addCustomPlatforms();
			}
			break;
			
		case R.id.linear_collect:
			// Signed-out users are sent to login; the favourite toggle is requested only when
			// signed in.
			if (!MyApplication.getInstance().getUserInfo().isLogin) {
				startActivity(new Intent(this, AccountSubLoginActivity.class));
			} else {
				collectProduct();
			}
			break;
			
		case R.id.linear_star_root:
			// This opens the lower page directly on the comments tab, which is tab_item_2, and
			// loads the first page if nothing is loaded yet and the comment list exists.
			mScrollViewContainer.setCurrentItem(1);
			if ((listAllComments != null && listAllComments.size() == 0) && mGoodDetailBean != null
					&& mGoodDetailBean.msg != null && mGoodDetailBean.msg.product != null) {
				getProductComments(1);
			}

			// Switches the lower page to its comment tab by hand, with the same visibility and
			// colour changes that the tab labels apply.
			TextView textTab0 = (TextView) findViewById(R.id.text_tab_0);
			TextView textTab1 = (TextView) findViewById(R.id.text_tab_1);
			TextView textTab2 = (TextView) findViewById(R.id.text_tab_2);
			findViewById(R.id.tab_item_0).setVisibility(View.GONE);
			textTab0.setTextColor(Color.parseColor("#7e7e7e"));
			findViewById(R.id.tab_item_1).setVisibility(View.GONE);
			textTab1.setTextColor(Color.parseColor("#7e7e7e"));
			findViewById(R.id.tab_item_2).setVisibility(View.VISIBLE);
			textTab2.setTextColor(Color.parseColor("#fbaf4c"));
			break;
			
		case R.id.linear_shop:
			// Opens the shop screen with inn_id only when a product is loaded.
			if (mGoodDetailBean != null
					&& mGoodDetailBean.msg != null
					&& mGoodDetailBean.msg.product != null) {
				
				Intent shopIntent = new Intent(this, Tab3SubShopDetailActivity.class);
				shopIntent.putExtra("innId", mGoodDetailBean.msg.product.inn_id);
				startActivity(shopIntent);
			}
			break;
			
		case R.id.linear_phone:
			if (mGoodDetailBean != null
					&& mGoodDetailBean.msg != null
					&& mGoodDetailBean.msg.product != null) {
				
				// The landline is tried first and the mobile number second. A number counts only
				// with more than two characters. When neither qualifies the tap does nothing.
				// ACTION_CALL dials directly and needs the CALL_PHONE permission.
				if (mGoodDetailBean.msg.product.inner_telephone != null
						&& mGoodDetailBean.msg.product.inner_telephone.length() > 2) {
					// 固定电话
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + mGoodDetailBean.msg.product.inner_telephone));
					startActivity(intent);
				} else if (mGoodDetailBean.msg.product.inner_moblie_number != null
						&& mGoodDetailBean.msg.product.inner_moblie_number.length() > 2) {
					// 移动电话
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + mGoodDetailBean.msg.product.inner_moblie_number));
					startActivity(intent);
				}
			}
			break;
			
		default:
			break;
		}
	}

	private void initTopView() {
		
		// An indicator for facilities is shown only when the facility string is non-empty.
		if (mGoodDetailBean.msg.product.facility != null
				&& !"".equals(mGoodDetailBean.msg.product.facility)) {
			findViewById(R.id.text_hook_3).setVisibility(View.VISIBLE);
		}
		textSaleCount.setText("已售：" + mGoodDetailBean.msg.product.bought_count);
		// A quantity of 0 or below greys out the button. str2Int decides what a non-numeric
		// quantity becomes.
		if (StringUtils.str2Int(mGoodDetailBean.msg.product.quantity) <= 0) {
			textAction.setOnClickListener(null);
			textAction.setText("售罄");
			textAction.setBackgroundColor(Color.parseColor("#939393"));
		} else {
			// Starts the countdown loop. Each message 2 re-checks the end time and reposts itself.
			mHandler.sendEmptyMessage(2);
		}
		
		// 广告栏
		final RubberIndicator mCustomIndicator0 = (RubberIndicator) findViewById(R.id.indicator_0);
		// String.split never returns null and returns at least one element, so the check always
		// passes. An empty gallery string gives one page with an empty path, and "a.jpg,b.jpg"
		// gives two pages.
		String[] path = mGoodDetailBean.msg.product.gallery.split(",");
		if (path != null && path.length > 0) {
			List<View> listImageView = new ArrayList<View>();
			// Recorded before the timer starts, because message 1 wraps the index against this
			// count.
			countAD = path.length;
			mCustomIndicator0.setCount(countAD);
			for (int i = 0; i < countAD; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ScaleType.CENTER_CROP);
				ImageUtils.loadImg(imageView, path[i]);
				listImageView.add(imageView);
			}

			mViewPager0.setAdapter(new MyViewPagerAdapter(listImageView));
			mViewPager0.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					DebugLog.systemOut("rubberindicator arg0 " + position);
					// Keeps the indicator and the auto-advance index in step with both swipes and
					// timer moves.
					mCustomIndicator0.setFocusPosition(position);
					currentADIndex = position;
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			// Started here because onResume ran while countAD was still 0.
			startTimeTask();
		}
		
		CircleImageView imgIcon = (CircleImageView)findViewById(R.id.img_icon_0);
		// Loads the shop avatar from inn_head into img_icon_0, which is read here as a
		// CircleImageView.
		ImageUtils.loadImg(imgIcon,mGoodDetailBean.msg.product.inn_head);
	}

	View initStar(float count) {
        // A score of 0 is drawn as five filled stars, not as five empty ones.
        if (count == 0) {
			count = 5;
		}
        LinearLayout linearStar = new LinearLayout(this);
        linearStar.setOrientation(LinearLayout.HORIZONTAL);
        linearStar.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 10, 0);
        // Always draws five stars. A star is filled while its 1-based index is at most count, e.g.
        // 3.5 gives three filled and two empty.
        for (int i = 1; i < 6; i++) {
            ImageView starView = new ImageView(this);
            starView.setLayoutParams(lp);
            if (i <= count) {
                starView.setBackgroundResource(R.drawable.shop_detail_icon_like);
            } else {
                starView.setBackgroundResource(R.drawable.shop_detail_icon_unlike);
            }
            linearStar.addView(starView);
        }
        return linearStar;
    }
	
	private NoScrollListView mListViewProductComment;
	/**
	 * Null until initBottomView runs. The comment-loading checks treat null as "lower page not
	 * built yet".
	 */
	private List<ProductCommentBean.Msg> listAllComments;
	private ProductCommentAdapter mAdapter;

	/**
	 * Builds the three lower-page tabs: note text with detail images, booking info, and comments.
	 * It also wires the filter chips that re-request page 1 with a new commentType.
	 */
	private void initBottomView() {
		
		final TextView textTab0 = (TextView) findViewById(R.id.text_tab_0);
		final TextView textTab1 = (TextView) findViewById(R.id.text_tab_1);
		final TextView textTab2 = (TextView) findViewById(R.id.text_tab_2);

		// Each tab label shows its own tab_item, colours itself and its underline bar, and hides
		// and greys the other two. The three handlers differ only in which index is active.
		textTab0.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.tab_item_0).setVisibility(View.VISIBLE);
				textTab0.setTextColor(Color.parseColor("#fbaf4c"));
				findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.parseColor("#fbaf4c"));

				findViewById(R.id.tab_item_1).setVisibility(View.GONE);
				textTab1.setTextColor(Color.parseColor("#7e7e7e"));
				findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.TRANSPARENT);

				findViewById(R.id.tab_item_2).setVisibility(View.GONE);
				textTab2.setTextColor(Color.parseColor("#7e7e7e"));
				findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.TRANSPARENT);
			}
		});
		textTab1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.tab_item_0).setVisibility(View.GONE);
				textTab0.setTextColor(Color.parseColor("#7e7e7e"));
				findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.TRANSPARENT);

				findViewById(R.id.tab_item_1).setVisibility(View.VISIBLE);
				textTab1.setTextColor(Color.parseColor("#fbaf4c"));
				findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.parseColor("#fbaf4c"));

				findViewById(R.id.tab_item_2).setVisibility(View.GONE);
				textTab2.setTextColor(Color.parseColor("#7e7e7e"));
				findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.TRANSPARENT);
			}
		});
		textTab2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.tab_item_0).setVisibility(View.GONE);
				textTab0.setTextColor(Color.parseColor("#7e7e7e"));
				findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.TRANSPARENT);

				findViewById(R.id.tab_item_1).setVisibility(View.GONE);
				textTab1.setTextColor(Color.parseColor("#7e7e7e"));
				findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.TRANSPARENT);

				findViewById(R.id.tab_item_2).setVisibility(View.VISIBLE);
				textTab2.setTextColor(Color.parseColor("#fbaf4c"));
				findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.parseColor("#fbaf4c"));
			}
		});

		View tab0View = findViewById(R.id.tab_item_0);
		TextView textTitle = (TextView) tab0View.findViewById(R.id.text_content);
		// tab_item_0 and tab_item_1 each hold their own text_content, so the lookup is scoped to
		// the tab view.
		textTitle.setText(mGoodDetailBean.msg.product.note);

		// Only detail_images is null-checked. Each comma-separated path becomes a full-width image
		// appended to linear_content.
		if (mGoodDetailBean.msg.product.detail_images != null) {
			LinearLayout linearContent = (LinearLayout)findViewById(R.id.linear_content);
			String[] paths = mGoodDetailBean.msg.product.detail_images.split(",");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                                     LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 5, 0, 5);
			for (String path : paths) {
				ImageView imgIcon = new ImageView(this);
				imgIcon.setLayoutParams(lp);
				imgIcon.setScaleType(ScaleType.FIT_XY);
				ImageUtils.loadImg(imgIcon, path);
				linearContent.addView(imgIcon);
			}
		}
		
		View tab1View = findViewById(R.id.tab_item_1);
		TextView textTitle1 = (TextView) tab1View.findViewById(R.id.text_content);
		textTitle1.setText(mGoodDetailBean.msg.product.booking_info);

		View tab2View = findViewById(R.id.tab_item_2);

		LinearLayout linearStar = (LinearLayout) tab2View.findViewById(R.id.linear_start_koubei);
        linearStar.removeAllViews();
        linearStar.addView(initStar(Float.valueOf(mGoodDetailBean.msg.product.score)));

        TextView textCommentCount = (TextView) tab2View.findViewById(R.id.text_comment_count_koubei);
        textCommentCount.setText(mGoodDetailBean.msg.product.comments + "人评价");
        
		mListViewProductComment = (NoScrollListView) tab2View.findViewById(R.id.list_view);
		// A fresh empty list means page-1 loads are allowed. While it is empty, the adapter
		// reports one row, a lone separator.
		listAllComments = new ArrayList<ProductCommentBean.Msg>();
		mAdapter = new ProductCommentAdapter();
		// The adapter reads listAllComments directly. Every change to the list below is followed
		// by notifyDataSetChanged.
		mListViewProductComment.setAdapter(mAdapter);
		mListViewProductComment.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Item ids are positions, and each comment spans two rows, so id / 2 is the
				// comment index.
				DebugLog.systemOut("onItemClick-->" + id / 2);
			}
		});
		
		((TextView) findViewById(R.id.tab_item_comment_all)).setText(String.format("全部(%s)", mGoodDetailBean.msg.product.comments));
		
		// Good counts five plus four stars and bad counts one plus two, e.g. five "12" and four
		// "3" give "好评(15)". Middle and picture counts are shown as the raw strings.
		if (mGoodDetailBean.msg.product.comment_score != null) {
			// 评价级别
			((TextView) findViewById(R.id.tab_item_comment_good)).setText(String.format("好评(%d)",
					StringUtils.str2Int(mGoodDetailBean.msg.product.comment_score.five)
							+ StringUtils.str2Int(mGoodDetailBean.msg.product.comment_score.four)));
			((TextView) findViewById(R.id.tab_item_comment_between)).setText(String.format("中评(%s)",
					mGoodDetailBean.msg.product.comment_score.three));
			((TextView) findViewById(R.id.tab_item_comment_bad)).setText(String.format("差评(%d)",
					StringUtils.str2Int(mGoodDetailBean.msg.product.comment_score.one)
							+ StringUtils.str2Int(mGoodDetailBean.msg.product.comment_score.two)));
			((TextView) findViewById(R.id.tab_item_comment_pic)).setText(String.format("有图(%s)",
					mGoodDetailBean.msg.product.comment_score.picture));
			
			
		}
		
		// Five filter chips share one pattern: the clicked chip turns green with white text, the
		// rest turn grey with black text, and commentType is set to all, good, between, bad or
		// pic.
		final MyLinearLayout linearItemCommentAll = (MyLinearLayout) tab2View.findViewById(R.id.linear_item_comment_all);
		final MyLinearLayout linearItemCommentGood = (MyLinearLayout) tab2View.findViewById(R.id.linear_item_comment_good);
		final MyLinearLayout linearItemCommentBetween = (MyLinearLayout) tab2View.findViewById(R.id.linear_item_comment_between);
		final MyLinearLayout linearItemCommentBad = (MyLinearLayout) tab2View.findViewById(R.id.linear_item_comment_bad);
		final MyLinearLayout linearItemCommentPic = (MyLinearLayout) tab2View.findViewById(R.id.linear_item_comment_pic);
		// The comment request starts at page 1, which clears the list, so switching filters
		// replaces the results rather than appending.
		linearItemCommentAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the chip that is already selected sends no request.
				if (!"all".equals(commentType)) {
					linearItemCommentAll.setBackgroundResource(R.drawable.corners_bg_green_solid_12);
					linearItemCommentGood.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBetween.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBad.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentPic.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					((TextView) findViewById(R.id.tab_item_comment_all)).setTextColor(Color.WHITE);
					((TextView) findViewById(R.id.tab_item_comment_good)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_between)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_bad)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_pic)).setTextColor(Color.BLACK);
					// Set before the request because getProductComments reads commentType when it
					// builds its parameters.
					commentType = "all";
					showWaitingDialog(null);
					getProductComments(1);
				}
			}
		});
		
		linearItemCommentGood.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"good".equals(commentType)) {
					linearItemCommentGood.setBackgroundResource(R.drawable.corners_bg_green_solid_12);
					linearItemCommentAll.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBetween.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBad.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentPic.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					((TextView) findViewById(R.id.tab_item_comment_good)).setTextColor(Color.WHITE);
					((TextView) findViewById(R.id.tab_item_comment_all)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_between)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_bad)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_pic)).setTextColor(Color.BLACK);
					commentType = "good";
					showWaitingDialog(null);
					getProductComments(1);
				}
			}
		});
		
		linearItemCommentBetween.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"between".equals(commentType)) {
					linearItemCommentBetween.setBackgroundResource(R.drawable.corners_bg_green_solid_12);
					linearItemCommentAll.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentGood.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBad.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentPic.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					((TextView) findViewById(R.id.tab_item_comment_between)).setTextColor(Color.WHITE);
					((TextView) findViewById(R.id.tab_item_comment_all)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_good)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_bad)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_pic)).setTextColor(Color.BLACK);
					commentType = "between";
					showWaitingDialog(null);
					getProductComments(1);
				}
			}
		});
		
		linearItemCommentBad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"bad".equals(commentType)) {
					linearItemCommentBad.setBackgroundResource(R.drawable.corners_bg_green_solid_12);
					linearItemCommentAll.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBetween.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentGood.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentPic.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					((TextView) findViewById(R.id.tab_item_comment_bad)).setTextColor(Color.WHITE);
					((TextView) findViewById(R.id.tab_item_comment_all)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_between)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_good)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_pic)).setTextColor(Color.BLACK);
					commentType = "bad";
					showWaitingDialog(null);
					getProductComments(1);
				}
			}
		});
		
		linearItemCommentPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!"pic".equals(commentType)) {
					linearItemCommentPic.setBackgroundResource(R.drawable.corners_bg_green_solid_12);
					linearItemCommentAll.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBetween.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentBad.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					linearItemCommentGood.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);
					((TextView) findViewById(R.id.tab_item_comment_pic)).setTextColor(Color.WHITE);
					((TextView) findViewById(R.id.tab_item_comment_all)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_between)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_bad)).setTextColor(Color.BLACK);
					((TextView) findViewById(R.id.tab_item_comment_good)).setTextColor(Color.BLACK);
					commentType = "pic";
					showWaitingDialog(null);
					getProductComments(1);
				}
			}
		});
	}

	/**
	 * Toggles the favourite state on the server, then flips is_fav and the icon locally only after
	 * return code "1".
	 */
	private void collectProduct() {
		if (mGoodDetailBean != null
				&& mGoodDetailBean.msg != null
				&& mGoodDetailBean.msg.product != null) {
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<String, String>();
			// The item id comes from the intent extra, not from the parsed product.
			params.put("item_id", productId);
			// The action is chosen from the current flag: "1" sends unlike, and any other value
			// sends like.
			if ("1".equals(mGoodDetailBean.msg.product.is_fav)) {
				params.put("act", "unlike");
			} else {
				params.put("act", "like");
			}
			
			RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_LIKE, new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					cancelWaitingDialog();
					JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
					if ("1".equals(getReturnCode(jsonObj))) {
						try {
							// Reads is_fav again at response time, so the local flip matches the
							// action that was sent unless the flag changed in between.
							if ("1".equals(mGoodDetailBean.msg.product.is_fav)) {
								mGoodDetailBean.msg.product.is_fav = "0";
								Drawable drawable = getResources().getDrawable(R.drawable.tab_2_icon_collect); 
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
								textCollect.setCompoundDrawables(null, drawable, null, null);
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "取消收藏成功");
							} else {
								mGoodDetailBean.msg.product.is_fav = "1";
								Drawable drawable = getResources().getDrawable(R.drawable.tab_2_icon_collect_1); 
								drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
								textCollect.setCompoundDrawables(null, drawable, null, null);
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "收藏成功");
							}
						} catch (Exception e) {
							e.printStackTrace();
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
						}
					} else {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					cancelWaitingDialog();
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
				}
			}, params);
		}
	}
	
	private void getProductComments(final int page) {
		Map<String, String> params = new HashMap<String, String>();
		// Dereferences the product without checks. Callers check it first, or run only after
		// initBottomView, which itself needs the product.
		params.put("item_id", mGoodDetailBean.msg.product.product_id);
		// Page size is fixed at 10. The page parameter counts from 1.
		params.put("perpage", "10");
		params.put("type", commentType);
		params.put("page", String.valueOf(page));
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_COMMENT_LIST, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();
				// Page 1 replaces the list, and the list is cleared before the return code is
				// checked. A failed first-page response therefore leaves the list empty, and the
				// adapter is told of the clear at once.
				if (page == 1) {
					listAllComments.clear();
					mAdapter.notifyDataSetChanged();
				}
				JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
				if ("1".equals(getReturnCode(jsonObj))) {
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						ProductCommentBean mProductCommentBean = new Gson().fromJson(reader, ProductCommentBean.class);
						// currentPage advances only when the page returned rows. After an empty
						// page 3 it stays 2, and the next "load more" asks for page 3 again.
						if (mProductCommentBean.msg != null && mProductCommentBean.msg.size() > 0) {
							currentPage = page;
							listAllComments.addAll(mProductCommentBean.msg);
						}
						
						// The footer depends on the whole list, not on the last page. Once any
						// comment is loaded, "load more" stays offered.
						if (listAllComments.size() == 0) {
							addLoadingMoreView(false);
						} else {
							addLoadingMoreView(true);
						}
						
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}
	
	private int currentPage;
	private TextView footViewMore;
	/**
	 * Adds the footer to the comment list once and then restyles it on every response, either as a
	 * clickable "load more" or a disabled "no comments" line.
	 */
	private void addLoadingMoreView(boolean isLoadingMore) {
		// The count check keeps repeated responses from adding a second footer.
		if (mListViewProductComment.getFooterViewsCount() < 1) {
			footViewMore = new TextView(this);
			// Fixed height of 120 pixels; AbsListView.LayoutParams is the type list rows require.
			footViewMore.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 120)); 
			footViewMore.setGravity(Gravity.CENTER);
			mListViewProductComment.addFooterView(footViewMore);
		}

		// The click listener is replaced on each call. It reads currentPage only when clicked, so
		// it always asks for the page after the last non-empty one.
		if (isLoadingMore) {
			footViewMore.setEnabled(true);
			footViewMore.setText("加载更多...");
			footViewMore.setBackgroundResource(R.drawable.bg_white_selector);
			footViewMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showWaitingDialog(null);
					getProductComments(currentPage + 1);
				}
			});
		} else {
			// A disabled view does not perform clicks, so an earlier load-more listener on the
			// footer no longer fires.
			footViewMore.setEnabled(false);
			footViewMore.setText("暂无评论");
			footViewMore.setBackgroundColor(Color.WHITE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending countdown tick, which would otherwise keep reposting itself after the
		// screen is gone.
		mHandler.removeMessages(2);
		// Stops the Timer thread so no further carousel messages are posted.
		stopTimeTask();
		releaseScrollViewContainer();
		// Returns early when no product was loaded.
		releaseUMSocial();
		DebugLog.systemOut("onDestroy stopTimeTask ");
	}
	
	/**
	 * Comments are laid out as row pairs: an even position is a separator tag, and the odd
	 * position after it is the comment. For example, 3 comments give 6 rows, and row 5 shows
	 * comment 5 / 2 = 2.
	 */
	class ProductCommentAdapter extends BaseAdapter implements android.view.View.OnClickListener {

		private LinearLayout.LayoutParams lp;
		public ProductCommentAdapter() {
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 8, 10, 8);
		}
		@Override
		public int getCount() {
			// An empty or null list still reports one row, and position 0 inflates only the
			// separator without touching the list.
			return (listAllComments == null || listAllComments.size() == 0) ? 1 : listAllComments.size() * 2;
		}

		@Override
		public Object getItem(int position) {
			// Integer division maps both rows of a pair to the same comment.
			return listAllComments.get(position / 2);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Views are not recycled. Every call inflates a new layout, chosen by the parity of
			// the position.
			if (position % 2 == 0) {
				view = View.inflate(Tab2SubGoodsDetailsActivity.this, R.layout.simple_group_list_item_tag, null);
			} else {
				view = View.inflate(Tab2SubGoodsDetailsActivity.this, R.layout.tab_2_sub_goods_details_comment_list_item, null);
				// The odd row at position 2k+1 shows comment k.
				ProductCommentBean.Msg msg = listAllComments.get(position / 2);

				CircleImageView imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
				ImageUtils.loadImg(imgIcon,msg.headimg, R.drawable.tab_3_head_icon);
				
				TextView textName = (TextView) view.findViewById(R.id.text_name);
				TextView textTime = (TextView) view.findViewById(R.id.text_time);
				TextView textContent = (TextView) view.findViewById(R.id.text_content);
				
				TextView textReply0 = (TextView) view.findViewById(R.id.detail_item_text_reply_0);
				// The tag holds the list position, not the comment index; onClick divides it by 2.
				textReply0.setTag(position);
				textReply0.setOnClickListener(this);
				// likeNum is shown as the raw string; likeComment increments it in place after a
				// successful like.
				textReply0.setText(msg.likeNum);
				
				TextView textReply2 = (TextView) view.findViewById(R.id.detail_item_text_reply_2);
				textReply2.setTag(position);
				textReply2.setOnClickListener(this);
				textReply2.setText(msg.replyNum);

				textName.setText(msg.user_name);
				// create_time is formatted through StringUtils.timestamp2Date before display.
				textTime.setText(StringUtils.timestamp2Date(msg.create_time));
				textContent.setText(msg.note);

				LinearLayout linearStar = (LinearLayout) view.findViewById(R.id.linear_start_comment);
				linearStar.removeAllViews();
				// Points are parsed with str2Float; a 0 result is drawn as five filled stars by
				// initStar.
				linearStar.addView(initStar(StringUtils.str2Float(msg.points)));

				// Comma-separated picture paths; the grid is set up only when the field is
				// present.
				if (msg.picture != null) {
					final String[] picPath = msg.picture.split(",");
					NoScrollGridView gridView = (NoScrollGridView) view.findViewById(R.id.grid_view_replay);

					// The adapter gets the base context, while the click intent below uses the
					// activity.
					PhotoGridAdapterForPost adapter = new PhotoGridAdapterForPost(getBaseContext(), picPath);
					gridView.setAdapter(adapter);

					gridView.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int photoPosition, long id) {
							Intent mIntent = new Intent(Tab2SubGoodsDetailsActivity.this, ShowPhotosActivity.class);
							mIntent.putExtra("imgs", picPath);
							// The id from the grid adapter is put as a long extra, so the receiver
							// must read selectImg as a long.
							mIntent.putExtra("selectImg", id);
							startActivity(mIntent);
						}
					});
				}
			}
			return view;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Liking a comment prompts for login when signed out. Otherwise the like is sent.
			case R.id.detail_item_text_reply_0:
				if (!MyApplication.getInstance().getUserInfo().isLogin) {
					startActivity(new Intent(Tab2SubGoodsDetailsActivity.this, AccountSubLoginActivity.class));
				} else {
					likeComment(listAllComments.get((Integer) v.getTag() / 2));
				}
				break;
			// Reply also needs a signed-in user; the tapped row's comment_id is passed to the
			// reply screen.
			case R.id.detail_item_text_reply_2:
				if (!MyApplication.getInstance().getUserInfo().isLogin) {
					startActivity(new Intent(Tab2SubGoodsDetailsActivity.this, AccountSubLoginActivity.class));
				} else {
					Intent mIntent = new Intent(Tab2SubGoodsDetailsActivity.this, Tab2SubGoodsCommentReplyActivity.class);
					// 标签保存的是列表位置，每条评论占两行
					mIntent.putExtra("commentId", listAllComments.get((Integer)v.getTag() / 2).comment_id);
					startActivity(mIntent);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 评论点赞，成功后点赞数加一
	 */
	private void likeComment(final ProductCommentBean.Msg comment) {
		// Sends one like for the given comment and updates only that object in memory on success.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("comment_id", comment.comment_id);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_COMMENT_LIKE, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();
				JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
				if ("1".equals(getReturnCode(jsonObj))) {
					// The comment object is the same one held in listAllComments, e.g. likeNum "7"
					// becomes "8", and the refresh below shows it.
					comment.likeNum = String.valueOf(StringUtils.str2Int(comment.likeNum) + 1);
					// Rebuilds every comment row, because getView does not recycle views.
					mAdapter.notifyDataSetChanged();
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(jsonObj));
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(jsonObj));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * Called from onDestroy. It sets share content once more with a null context and the site root
	 * link instead of the product link.
	 */
	private void releaseUMSocial() {
		if (mGoodDetailBean == null || mGoodDetailBean.msg == null || mGoodDetailBean.msg.product == null) {
			return;
		}
		// Constructed with null in place of a context.
		MyShareUtils shareUtils = new MyShareUtils(null);
		String imgUrl = RequestURL.getInstance().IMG_ROOT_URL
				+ mGoodDetailBean.msg.product.thumb;
		shareUtils
				.setShareContent(mGoodDetailBean.msg.product.product_name, mGoodDetailBean.msg.product.note, "http://m.store.example/", imgUrl,"","");
		shareUtils.addCustomPlatforms();
	}
	
	/**
	 * Grid of other deals from product.tuan. Positions double as item ids, which the grid click
	 * handler in initView relies on.
	 */
	class OtherTuanAdapter extends BaseAdapter {
		public OtherTuanAdapter() {
		}
		@Override
		public int getCount() {
			// Returns 0 rather than throwing while the bean or any level of it is missing.
			return (mGoodDetailBean == null || mGoodDetailBean.msg == null
					|| mGoodDetailBean.msg.product == null || mGoodDetailBean.msg.product.tuan == null) ? 0
					: mGoodDetailBean.msg.product.tuan.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; callers use the id instead of the item.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(Tab2SubGoodsDetailsActivity.this, R.layout.tab_2_sub_other_tuan_item, null);

			// Reads the deal straight from the bean; getCount keeps the position in range.
			GoodDetailBean.Msg.Tuan tuan = mGoodDetailBean.msg.product.tuan.get(position);

			ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			ImageUtils.loadImg(imgIcon,tuan.thumb);
			
			TextView textTitle = (TextView) view.findViewById(R.id.text_title);
			textTitle.setText(tuan.product_name);

			TextView textPrice = (TextView) view.findViewById(R.id.text_price);
			TextView textChange = (TextView) view.findViewById(R.id.text_change);
			// Splits the price into whole and fractional parts, e.g. "68.50" gives "68" and ".50",
			// while "68" gives "68" and ".00".
			if (tuan.price != null && tuan.price.indexOf(".") != -1) {
				// The dot is escaped because split takes a regex. Trailing empty strings are
				// dropped, so "68." yields one part and shows "68." with ".00".
				String[] prices = tuan.price.split("\\.");
				if (prices != null && prices.length == 2) {
					textPrice.setText(prices[0]);
					textChange.setText("." + prices[1]);
				} else {
					// Any other split count, such as "1.2.3", shows the whole string followed by
					// ".00".
					textPrice.setText(tuan.price);
					textChange.setText(".00");
				}
			} else {
				textPrice.setText(tuan.price);
				textChange.setText(".00");
			}

			TextView textOldPrice = (TextView) view.findViewById(R.id.text_old_price);
			textOldPrice.setText(tuan.old_price);
			textOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			textOldPrice.getPaint().setAntiAlias(true);

			return view;
		}
	}

	/**
	 * Gson model of the detail response. Field names match the JSON keys, and numbers arrive as
	 * strings that are parsed where they are used.
	 */
	public class GoodDetailBean {
		
		public String code;
		public Msg msg;

		public class Msg {
			public Product product;

			/**
			 * Comment counts by star level, kept as strings. initBottomView sums five and four,
			 * and one and two, for the good and bad chips.
			 */
			class CommentScore implements Serializable{
				private static final long serialVersionUID = 1L;

				public String five;

				public String four;

				public String one;

				public String picture;

				public String product_id;

				public String three;

				public String two;

			}

			/**
			 * One entry of the other-deals grid. product_id is what a tap passes on to open that
			 * deal.
			 */
			class Tuan implements Serializable{
				
				private static final long serialVersionUID = 1L;

				public String old_price;

				public String price;

				public String product_id;

				public String product_name;

				public String thumb;
				
			}

			/**
			 * Sent to the order screen as a Serializable extra. Flags such as is_fav use "1" for
			 * true.
			 */
			public class Product implements Serializable {
				private static final long serialVersionUID = 1L;

				public String agent;

				public String bdgps;

				public String booking_info;

				public String bought_count;

				public String category;

				public String category_id;

				public CommentScore comment_score;

				public String comments;

				public String content;

				public String create_time;

				public String dest_id;

				public String detail_images;

				public String facility;

				/**
				 * Comma-separated image paths for the carousel; each part becomes one page.
				 */
				public String gallery;

				public String hit;

				public String inn_address;

				public String inn_head;

				public String inn_id;

				public String inn_name;

				public String inn_summary;

				public String inner_moblie_number;

				public String inner_telephone;

				public String is_express;

				/**
				 * "1" marks the product as a favourite. collectProduct flips it between "1" and
				 * "0".
				 */
				public String is_fav;

				public String is_veltanex;

				public String is_tuan;

				public String lat;

				public String local;

				public String local_id;

				public String lon;

				public String note;

				public String old_price;

				public String price;

				public String product_fav;

				public String product_id;

				public String product_images;

				public String product_name;

				public String purchase_price;

				/**
				 * Stock count as a string; 0 or below is shown as sold out.
				 */
				public String quantity;

				public String sale_license;

				public String score;

				public String state;

				public String thumb;

				public List<Tuan> tuan;

				/**
				 * End of the deal in seconds since the epoch, compared against the clock on every
				 * countdown tick.
				 */
				public String tuan_end_time;

				public String update_time;
			}
		}
	}

	/**
	 * Gson model of one comment page. msg holds up to perpage comments and may be null or empty
	 * when the page has none.
	 */
	class ProductCommentBean {
		String code;
		List<Msg> msg;

		/**
		 * One comment as read by the row renderer and the like and reply actions.
		 */
		class Msg {
			String comment_id;
			String create_time;
			String has_pic;
			String headimg;
			/**
			 * Incremented locally after a successful like, without reloading the page.
			 */
			String likeNum;
			String nick_name;
			String note;
			/**
			 * Comma-separated picture paths, or null when the comment has no pictures.
			 */
			String picture;
			String points;
			String product_id;
			String replyNum;
			String user_id;
			String user_name;
		}
	}
}
