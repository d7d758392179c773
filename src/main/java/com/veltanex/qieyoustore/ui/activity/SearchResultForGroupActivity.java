/*
 * Shows the results of one keyword search on two swipeable pages: forum posts on the first and
 * groups on the second. A single GET to the group-search endpoint fills both lists at once. A
 * pull-down on either page reruns the search for page 1, and a pull-up asks for the page after
 * currentPage. Taps on a post row open its detail, photos, reply screen or author. Like and
 * favourite taps POST first and then patch the row in place, and a group row's action button POSTs
 * a join request. The two lists, their adapters, isRefresh, currentPage and act are shared by all
 * of these callbacks.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.veltanex.qieyoustore.ui.adapter.AccountSubMyYJListAdapter;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.ui.adapter.RecommendTribalListAdapter;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem4Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem2Fragment;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.SegmentView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultForGroupActivity extends BaseActivity {

	private String[] cityItems = null;
	private PopupWindow popupwindow;
	private TabItem2Fragment.CityBiean mCityBiean;

	private SegmentView mSegmentView;
	private ViewPager mViewPager;

	/**
	 * Search text from the "keyword" Intent extra. It is shown in the header and sent URL-encoded
	 * with every search request.
	 */
	private String keyword;

	/**
	 * Page views for the ViewPager, in segment order: index 0 is the post list and index 1 the
	 * group list, so a SegmentView position maps straight to a page.
	 */
	private List<View> listFragment;
	private PullToRefreshListView mPullToRefreshListView0;
	private PullToRefreshListView mPullToRefreshListView1;

	/**
	 * Backing list for the post adapter. The view tags and row ids used by the click handlers are
	 * indexes into this list, so any change to it needs a matching notifyDataSetChanged on
	 * mAdapterForum.
	 */
	private List<Tab1SubItem0Fragment.ForumBean.Msg> listForum;
	private AccountSubMyYJListAdapter mAdapterForum;
	/**
	 * Backing list for the group adapter. The same rule holds here: its row ids and Msg objects
	 * are used by the click and join handlers.
	 */
	private List<Tab1SubItem4Fragment.TribalBean.Msg> listGroup;
	private RecommendTribalListAdapter mAdapterGroup;
	/**
	 * Action chosen by the latest forumFav call: "like", "fav" or "unfav". The response callback
	 * reads this field, not a local copy, so it always holds whatever the most recent forumFav
	 * call set.
	 */
	private String act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result_for_product_activity);

		// If the extra is absent, keyword is null. The header then shows "null", and
		// URLEncoder.encode throws a NullPointerException in searchInfo.
		keyword = getIntent().getStringExtra("keyword");
		initView();
		searchInfo(1);

	}

	private void initView() {
		((TextView) findViewById(R.id.text_search_current)).setText("当前搜索：" + keyword);
		mSegmentView = (SegmentView) findViewById(R.id.mSegmentView);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		// The search icon opens SearchActivity in group-search mode and keeps this screen on the
		// back stack.
		findViewById(R.id.img_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(SearchResultForGroupActivity.this, SearchActivity.class);
				mIntent.putExtra("searchType", "searchGroup");
				startActivity(mIntent);
			}
		});
		findViewById(R.id.action_bar_left_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mSegmentView.setSegmentText("圈子", 0);
		mSegmentView.setSegmentText("部落", 1);

		// Segment taps drive the pager, and onPageSelected below drives the segment back. This
		// keeps the two in step whether the user taps or swipes.
		mSegmentView.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {

			@Override
			public void onSegmentViewClick(View v, int position) {
				mViewPager.setCurrentItem(position, true);
			}
		});

		listFragment = new ArrayList<View>();

		// One LayoutParams instance is shared by both list views so that each one fills its pager
		// page.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);
		mPullToRefreshListView0 = new PullToRefreshListView(SearchResultForGroupActivity.this, PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView0.setLayoutParams(lp);
		mPullToRefreshListView0.setMode(PullToRefreshBase.Mode.BOTH);
		// A pull-down sets isRefresh, so the response replaces both lists. A pull-up clears it, so
		// the response appends, and it asks for the page after currentPage.
		mPullToRefreshListView0.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullDownToRefresh");
				isRefresh = true;
				searchInfo(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				searchInfo(currentPage + 1);
			}
		});

		listForum = new ArrayList<Tab1SubItem0Fragment.ForumBean.Msg>();
		mAdapterForum = new AccountSubMyYJListAdapter(SearchResultForGroupActivity.this, listForum,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The tag on the picture grid is the row's listForum index. That post's
						// comma-separated pictures string is split into the image array, and the
						// tapped picture's id goes along as selectImg.
						int tag = (Integer) parent.getTag();
						Intent mIntent = new Intent(SearchResultForGroupActivity.this, ShowPhotosActivity.class);
						mIntent.putExtra("imgs", listForum.get(tag).pictures.split(","));
						mIntent.putExtra("selectImg", id);
						startActivity(mIntent);
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Like and favourite taps share one handler, and forumFav tells them apart
						// by view id.
						if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.text_reply_4) {
							forumFav(view);
						} else if (view.getId() == R.id.text_reply_1 || view.getId() == R.id.linear_reply_1) {
						} else if (view.getId() == R.id.text_reply_2 || view.getId() == R.id.linear_reply_2) {
							// The reply screen is started with request code 20. The view tag is
							// the post's listForum index.
							Intent mIntent = new Intent(SearchResultForGroupActivity.this,
									Tab1SubForumReplyActivity.class);
							mIntent.putExtra("forumId", listForum.get((Integer) view.getTag()).forum_id);
							startActivityForResult(mIntent, 20);
						} else if (view.getId() == R.id.img_icon || view.getId() == R.id.text_name
								|| view.getId() == R.id.text_from) {
							gotoOtherPepleInfoActivity(view);
						}
					}
				});
		mPullToRefreshListView0.setAdapter(mAdapterForum);
		mPullToRefreshListView0.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.systemOut("onItemClick-->" + id / 2);
				Intent mIntent = new Intent(SearchResultForGroupActivity.this, Tab1SubForumDetailActivity.class);
				// The row id is the listForum index.
				mIntent.putExtra("forumId", listForum.get((int) id).forum_id);
				startActivity(mIntent);
			}
		});

		// The group page is wired the same way as the post page. A pull on either page runs the
		// same combined search, so it reloads both lists.
		mPullToRefreshListView1 = new PullToRefreshListView(SearchResultForGroupActivity.this, PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView1.setLayoutParams(lp);
		mPullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullDownToRefresh");
				isRefresh = true;
				searchInfo(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				searchInfo(currentPage + 1);
			}
		});

		listGroup = new ArrayList<Tab1SubItem4Fragment.TribalBean.Msg>();
		// The row's action button hands that row's Msg to add2Group.
		mAdapterGroup = new RecommendTribalListAdapter(SearchResultForGroupActivity.this, listGroup,
				new RecommendTribalListAdapter.OnItemActionClickListener() {

					@Override
					public void onItemActionClick(Tab1SubItem4Fragment.TribalBean.Msg msg) {
						add2Group(msg);
					}
				});
		mPullToRefreshListView1.setAdapter(mAdapterGroup);
		mPullToRefreshListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.systemOut("onItemClick-->" + id / 2);
				Intent mIntent = new Intent(SearchResultForGroupActivity.this, Tab1SubGroupIndexPageActivity.class);
				// The row id is the listGroup index, as in the forum list.
				mIntent.putExtra("groupId", listGroup.get((int) id).group_id);
				startActivity(mIntent);
			}
		});

		// Insertion order sets page order and has to match the segment texts set above.
		listFragment.add(mPullToRefreshListView0);
		listFragment.add(mPullToRefreshListView1);

		mViewPager.setAdapter(new MyViewPagerAdapter(listFragment));

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mSegmentView.setSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Starts the pull indicator on the post page so the first load shows progress.
		mPullToRefreshListView0.setRefreshing();
	}

	/** 搜索 */
	private void searchInfo(final int page) {
		// Builds the query from the keyword, the page and a fixed page size of 10. If UTF-8 were
		// reported unsupported, the raw keyword would be sent instead.
		Map<String, String> params = new HashMap<String, String>();
		String encodedKeyword = keyword;
		try {
			encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("keyword", encodedKeyword);
		params.put("page", String.valueOf(page));
		params.put("perpage", "10");

		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_SEARCH, new Response.Listener<String>() {

			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				// Both indicators are stopped on every response, because one request serves both
				// pages.
				mPullToRefreshListView0.onRefreshComplete();
				mPullToRefreshListView1.onRefreshComplete();

				// Both lists are cleared before the return code is checked, so a rejected refresh
				// also leaves them empty, and both adapters are told so at once.
				if (isRefresh) {
					listForum.clear();
					listGroup.clear();
					mAdapterForum.notifyDataSetChanged();
					mAdapterGroup.notifyDataSetChanged();
				}
				// Only return code "1" counts as success. Any other code shows the server's
				// message in a failure toast, and the lists stay as the clearing step left them.
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						// The lenient reader lets Gson accept loosely formed JSON. Any parse or
						// mapping exception lands in the catch below and shows a parse-error
						// toast.
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						SearchBean mSearchBean = new Gson().fromJson(reader, SearchBean.class);

						if (mSearchBean.msg != null) {
							// currentPage moves to the requested page only when at least one list
							// received items. For example, at currentPage 2 a pull-up requests
							// page 3. If forum and group both come back empty, currentPage stays
							// 2, and the next pull-up asks for page 3 again.
							if ((mSearchBean.msg.forum != null && mSearchBean.msg.forum.size() > 0)
									|| (mSearchBean.msg.group != null && mSearchBean.msg.group.size() > 0)) {
								currentPage = page;
							}
							// Items are appended after the rows already kept. On a pull-up, page
							// 3's ten posts follow the twenty already shown.
							if (mSearchBean.msg.forum != null) {
								listForum.addAll(mSearchBean.msg.forum);
								mAdapterForum.notifyDataSetChanged();
							}
							if (mSearchBean.msg.group != null) {
								listGroup.addAll(mSearchBean.msg.group);
								mAdapterGroup.notifyDataSetChanged();
							}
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
				// A network failure keeps the existing rows. It only stops both indicators and
				// shows Volley's error message.
				mPullToRefreshListView0.onRefreshComplete();
				mPullToRefreshListView1.onRefreshComplete();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/** 帖子点赞、收藏操作 */
	private void forumFav(final View view) {
		// The waiting dialog is cancelled on every response path. The view tag is the post's index
		// in listForum, and it is captured as final so the callback updates the same row.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		final int tag = (Integer) view.getTag();
		if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.linear_reply_0) {
			act = "like";
		} else if (view.getId() == R.id.text_reply_4 || view.getId() == R.id.linear_reply_4) {
			// A post the viewer has already favoured is removed by the tap; any other is added.
			if (listForum.get(tag).is_fav) {
				act = "unfav";
			} else {
				act = "fav";
			}
		}
		// The server gets the post id and the chosen action. The local counts are changed only
		// after it reports success.
		params.put("forum", listForum.get(tag).forum_id);
		params.put("act", act);

		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV, new Response.Listener<String>() {

			@Override
			public void onResponse(String returnStr) {
				cancelWaitingDialog();
				DebugLog.systemOut("returnStr=" + returnStr);
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
								getReturnMsg(JsonParser.asJSONObject(returnStr)));
						// Counts are stored as strings, so each branch parses the value, adjusts
						// it and writes it back. For example, favorites "5" becomes "6" on fav and
						// "4" on unfav. A count of "0" is not decremented.
						if ("like".equals(act)) {
							int likes = StringUtils.str2Int(listForum.get(tag).likes);
							listForum.get(tag).likes = String.valueOf(likes + 1);
							listForum.get(tag).is_like = true;
						} else if ("unfav".equals(act)) {
							int fav = StringUtils.str2Int(listForum.get(tag).favorites);
							if (fav > 0) {
								listForum.get(tag).favorites = String.valueOf(fav - 1);
							}
							listForum.get(tag).is_fav = false;
						} else if ("fav".equals(act)) {
							int fav = StringUtils.str2Int(listForum.get(tag).favorites);
							listForum.get(tag).favorites = String.valueOf(fav + 1);
							listForum.get(tag).is_fav = true;
						}
						// Redraws the list so the row shows the new count and the new like or
						// favourite state.
						mAdapterForum.notifyDataSetChanged();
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

	/** 跳到其他人中心 */
	private void gotoOtherPepleInfoActivity(View view) {
		Intent mIntent = null;
		// A signed-out user is sent to the login screen instead. Otherwise the post's create_user
		// is passed as userId, using the view tag as the listForum index.
		if (MyApplication.getInstance().getUserInfo().isLogin) {
			mIntent = new Intent(this, Tab1SubOtherPeopleInfoActivity.class);
			mIntent.putExtra("userId", listForum.get((Integer) view.getTag()).create_user);
		} else {
			mIntent = new Intent(this, AccountSubLoginActivity.class);
		}
		startActivity(mIntent);
	}

	/** 加入部落 */
	private void add2Group(final Tab1SubItem4Fragment.TribalBean.Msg msg) {
		// Sends a join request for msg's group_id. msg is the same object held in listGroup, so
		// setting its fields below changes the row in place.
		showWaitingDialog("加入中...");
		Map<String, String> params = new HashMap<String, String>();
		params.put("group", msg.group_id);
		params.put("act", "join");

		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN, new Response.Listener<String>() {

			@Override
			public void onResponse(String returnStr) {
				cancelWaitingDialog();
				DebugLog.systemOut("returnStr=" + returnStr);
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
							// On success, join_time is set to the current millis. For groups whose
							// join_method is "verify", waiting is also set to "1". The adapter
							// redraw then shows the new join state.
							msg.join_time = String.valueOf(System.currentTimeMillis());
							if ("verify".equals(msg.join_method)) {
								msg.waiting = "1";
							}
							mAdapterGroup.notifyDataSetChanged();
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

	/**
	 * Gson target for the search response. msg carries both result lists, and searchInfo treats a
	 * null list as no rows for that page.
	 */
	class SearchBean {
		String code;
		Msg msg;

		class Msg {
			List<Tab1SubItem0Fragment.ForumBean.Msg> forum;
			List<Tab1SubItem4Fragment.TribalBean.Msg> group;
		}
	}
}
