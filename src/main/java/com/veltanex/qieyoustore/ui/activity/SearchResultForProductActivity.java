/*
 * Shows search results for a keyword taken from the launching intent, split into two swipeable
 * pages, goods and shops, with a segment control above them. Both fragments get the same keyword
 * through one shared arguments Bundle. The segment control and the ViewPager keep each other in
 * step: a segment click moves the pager, and a page change selects the segment. The search icon
 * opens SearchActivity for a new product search, and the back view closes this screen. searchInfo
 * sends a paged GET with the keyword and parses a successful reply into SearchBean.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.fragment.MyCollectSubGoodsFragment;
import com.veltanex.qieyoustore.ui.fragment.MyCollectSubShopFragment;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem4Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem2Fragment;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.SegmentView;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索结果商品页面
 * 
 */
public class SearchResultForProductActivity extends BaseActivity {
	/**
	 * Comes from the intent extra "keyword". It is shown in the header and handed to both result
	 * fragments.
	 */
	private String keyword;
	private SegmentView mSegmentView;
	private ViewPager mViewPager;
	/**
	 * Page order is fixed by the add calls: position 0 is goods and position 1 is shops, matching
	 * the segment indices set below.
	 */
	private List<Fragment> listFragment;
	private MyCollectSubGoodsFragment myCollectSubGoodsFragment;
	private MyCollectSubShopFragment myCollectSubShopFragment;
	private TabItem2Fragment.CityBiean mCityBiean;
	private PopupWindow popupwindow;
	private String[] cityItems = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_for_product_activity);
		// If the extra is absent this is null, and string concatenation then makes the header read
		// "当前搜索：null".
		keyword = getIntent().getStringExtra("keyword");

		// Must run after keyword is read, because initView writes keyword into the header and into
		// the fragment arguments.
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.text_search_current)).setText("当前搜索："
				+ keyword);

		mSegmentView = (SegmentView) findViewById(R.id.mSegmentView);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SearchResultForProductActivity.this,
						SearchActivity.class);
				// The "searchType" value tells SearchActivity what kind of search to start.
				mIntent.putExtra("searchType", "searchProduct");
				startActivity(mIntent);
			}
		});
		findViewById(R.id.action_bar_left_view).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		// Segment indices 0 and 1 must line up with the fragment positions added to listFragment.
		mSegmentView.setSegmentText("商品", 0);
		mSegmentView.setSegmentText("商家", 1);
		mSegmentView
				.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {

					@Override
					public void onSegmentViewClick(View v, int position) {
						// The true flag animates the move. The pager then calls onPageSelected,
						// which sets the segment to the same position it already shows.
						mViewPager.setCurrentItem(position, true);
					}
				});

		listFragment = new ArrayList<Fragment>();
		myCollectSubGoodsFragment = new MyCollectSubGoodsFragment();
		// A single Bundle is set as the arguments of both fragments, so both read the same
		// "keyword" value.
		Bundle mBundle = new Bundle();
		mBundle.putString("keyword", keyword);
		myCollectSubGoodsFragment.setArguments(mBundle);
		myCollectSubShopFragment = new MyCollectSubShopFragment();
		myCollectSubShopFragment.setArguments(mBundle);
		listFragment.add(myCollectSubGoodsFragment);
		listFragment.add(myCollectSubShopFragment);
		// The adapter takes its page count and order from listFragment, so with two entries there
		// are exactly two pages.
		mViewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), listFragment));

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the segment highlight in step when the user swipes instead of tapping a
				// segment.
				mSegmentView.setSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * 搜索
	 */
	private void searchInfo(int page) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The request sends the keyword in UTF-8 percent-encoded form.
		params.put("keyword", keyword);
		params.put("page", String.valueOf(page));
		// Page size is fixed at 10; only the page number comes from the caller.
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_SPECIAL_LIST,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						String returnCode = getReturnCode(JsonParser
								.asJSONObject(returnStr));
						// Only a return code of "1" counts as success. Any other code shows the
						// server's own message in a failure toast.
						if ("1".equals(returnCode)) {
							try {
								JsonReader reader = new JsonReader(
										new StringReader(returnStr));
								// Lenient mode lets Gson accept slightly malformed JSON instead of
								// throwing.
								reader.setLenient(true);
								SearchBean mSearchBean = new Gson().fromJson(
										reader, SearchBean.class);
								SearchBean.Msg msg = mSearchBean.msg;
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}

						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * Gson fills this by field name: "code" and a "msg" object holding the "group" and "forum"
	 * arrays. The element types come from the tribal and forum beans of the Tab1 fragments.
	 */
	class SearchBean {
		String code;
		Msg msg;

		class Msg {
			List<Tab1SubItem4Fragment.TribalBean.Msg> group;// 群组
			List<Tab1SubItem0Fragment.ForumBean.Msg> forum;// 问答
		}
	}

}
