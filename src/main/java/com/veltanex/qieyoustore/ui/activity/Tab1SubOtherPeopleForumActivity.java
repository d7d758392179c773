/*
 * Shows one user's forum posts of a single kind, chosen by the "type" extra, in a pull-to-refresh
 * list, and lets the viewer like, favour or share a post, open its detail, view its photos or open
 * the poster's profile. Pulling down reloads page 1 and pulling up asks for the page after
 * currentPage; both go through getGroupInfo, which fills listGroup, the list the adapter draws.
 * The isRefresh flag set by each pull tells the response handler whether to clear or append. Row
 * buttons carry their row index as the view tag, which forumFav and the profile jump use to find
 * the post in listGroup.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.AccountSubMyYJListAdapter;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyShareUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 论坛 - 他的帖子
 */
public class Tab1SubOtherPeopleForumActivity extends BaseActivity {
	private PullToRefreshListView mListView;
	private AccountSubMyYJListAdapter mAdapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place and only assigned
	 * once, so the adapter keeps seeing the same object.
	 */
	private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;

	/**
	 * Whose posts are listed; sent as the user parameter, with an empty string when the extra is
	 * missing.
	 */
	private String userId;
	private String type;// wenda：问答 jianren：捡人 tour：游记

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_1_sub_other_people_forum);
		userId = getIntent().getStringExtra("userId");
		type = getIntent().getStringExtra("type");

		// An unknown or missing type leaves the title empty.
		String title = "";
		if ("wenda".equals(type)) {
			title = "Ta的问答";
		} else if ("jianren".equals(type)) {
			title = "Ta的捡人";
		} else if ("tour".equals(type)) {
			title = "Ta的游记";
		}
		initActionBar(getActionBarBackBtnView(), getActionBarRightTextView(title), null);
		mListView = (PullToRefreshListView) findViewById(R.id.list_view);

		// BOTH enables pull-down (reload from page 1) and pull-up (next page).
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullDownToRefresh");
				isRefresh = true;
				getGroupInfo(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				// Example: after pages 1 and 2 have loaded currentPage is 2, so this asks for page
				// 3; if page 3 comes back empty, currentPage stays 2 and the next pull-up asks for
				// page 3 again.
				getGroupInfo(currentPage + 1);
			}
		});

		listGroup = new ArrayList<>();
		mAdapter = new AccountSubMyYJListAdapter(Tab1SubOtherPeopleForumActivity.this, listGroup,
				new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The grid's tag holds the row index; the comma-separated picture list
						// becomes the image array, and the tapped photo's id is passed as the
						// image to show first.
						int index = (int) parent.getTag();
						Intent mIntent = new Intent(Tab1SubOtherPeopleForumActivity.this, ShowPhotosActivity.class);
						mIntent.putExtra("imgs", listGroup.get(index).pictures.split(","));
						mIntent.putExtra("selectImg", id);
						startActivity(mIntent);
					}
				}, new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each button's tag holds its row index, which forumFav and
				// gotoOtherPepleInfoActivity read to find the post; share clicks also go to
				// forumFav, which handles them without a request.
				if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.text_reply_4) { // 喜欢、收藏
					forumFav(view);
				} else if (view.getId() == R.id.text_reply_1 || view.getId() == R.id.linear_reply_1) { // 分享
					forumFav(view);
				} else if (view.getId() == R.id.text_reply_2 || view.getId() == R.id.linear_reply_2) { // 评论：不处理
				} else if (view.getId() == R.id.img_icon || view.getId() == R.id.text_name
						|| view.getId() == R.id.text_from) { // 头像
					gotoOtherPepleInfoActivity(view);
				}
			}
		});
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DebugLog.systemOut("onItemClick-->" + id / 2);
				Intent mIntent = new Intent(Tab1SubOtherPeopleForumActivity.this,
						Tab1SubForumDetailActivity.class);
				// The row id is the index into listGroup.
				mIntent.putExtra("forumId", listGroup.get((int) id).forum_id);
				startActivity(mIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.systemOut("Tab1SubItem0Fragment-->onResume");
		// An empty list, as on first show, starts a refresh that the library reports to
		// onPullDownToRefresh, which loads page 1; a filled list is kept when coming back from
		// another screen.
		if (listGroup == null || listGroup.size() == 0) {
			mListView.setRefreshing();
		}
	}

	private void getGroupInfo(final int page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", userId == null ? "" : userId);
		params.put("type", type);
		params.put("page", String.valueOf(page));
		// Pages hold up to 10 posts; page numbers start at 1.
		params.put("limit", "10");

		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_OTHER_PEPLE_FORUM,
				new Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						// The pull indicator is stopped first, so it ends whether the response is
						// a success, an error code or unparsable.
						mListView.onRefreshComplete();
						DebugLog.systemOut("returnStr=" + returnStr);
						// Pull-down clears the list before parsing, so page 1 replaces the
						// contents; pull-up keeps them and appends. The adapter is told of the
						// clear at once, as a failed response notifies nothing after it.
						if (isRefresh) {
							listGroup.clear();
							mAdapter.notifyDataSetChanged();
						}
						// Only return code "1" counts as success; any other code shows the
						// server's message.
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							try {
								JsonReader reader = new JsonReader(new StringReader(returnStr));
								reader.setLenient(true);
								// Lenient reading lets Gson accept loosely formed JSON. The msg
								// object holds one list per kind and only the one matching type is
								// read; a missing list or bad JSON throws into the catch below and
								// shows a parse-error toast.
								OtherPeopleForumBean.Msg mGroupBean = ((OtherPeopleForumBean) new Gson().fromJson(reader,
										OtherPeopleForumBean.class)).msg;
								if ("wenda".equals(type)) {
									if (mGroupBean != null && mGroupBean.wenda.size() > 0) {
										// currentPage advances only when the page has rows, so an
										// empty page leaves the next pull-up asking for the same
										// page.
										currentPage = page;
										listGroup.addAll(mGroupBean.wenda);
									}
								} else if ("jianren".equals(type)) {
									if (mGroupBean != null && mGroupBean.jianren.size() > 0) {
										currentPage = page;
										listGroup.addAll(mGroupBean.jianren);
									}
								} else if ("tour".equals(type)) {
									if (mGroupBean != null && mGroupBean.tour.size() > 0) {
										currentPage = page;
										listGroup.addAll(mGroupBean.tour);
									}
								}
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mListView.onRefreshComplete();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * 喜欢、分享、收藏
	 */
	private void forumFav(final View view) {
		// The tag holds the row index in listGroup.
		final int index = (int) view.getTag();
		final Tab1SubItem0Fragment.ForumBean.Msg mData = listGroup.get(index);

		// 操作类型单独保存，不覆盖列表类型
		String act = type;
		if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.linear_reply_0) {
			act = "like";
		}
		// Sharing sends no request: it fills the share content from the post, using the first
		// picture as the image when there is one, and returns before the waiting dialog is shown.
		if (view.getId() == R.id.text_reply_1 || view.getId() == R.id.linear_reply_1) { // 分享
			MyShareUtils shareUtils = new MyShareUtils(this);
			String imgUrl = "";
			if (mData.pictures != null && mData.pictures.split(",") != null && mData.pictures.split(",").length > 0) {
				imgUrl = RequestURL.getInstance().IMG_ROOT_URL + mData.pictures.split(",")[0];
			}
			shareUtils.setShareContent(mData.forum_name, mData.note, "http://m.travel-forum.example/forum/" + mData.forum_id,
					imgUrl, "", "", mData.forum_id);
			shareUtils.addCustomPlatforms();
			return;
		} else if (view.getId() == R.id.text_reply_4 || view.getId() == R.id.linear_reply_4) { // 收藏
			// A post the viewer has favoured is toggled off.
			if (listGroup.get(index).is_fav) {// 是否已收藏，
				act = "unfav";
			} else {
				act = "fav";
			}
		}
		// Copied to a final local so the response listener can read it.
		final String favAct = act;
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", mData.forum_id);
		params.put("act", favAct); // like：喜欢 fav：收藏 unfav：取消收藏

		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV, new Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				cancelWaitingDialog();
				DebugLog.systemOut("returnStr=" + returnStr);
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
								getReturnMsg(JsonParser.asJSONObject(returnStr)));

						if ("like".equals(favAct)) {
							// The post is updated locally instead of reloading: like adds 1 to
							// likes, fav adds 1 to favorites, and unfav subtracts 1 but not below
							// 0, so favorites "3" becomes "2" while "0" stays "0".
							int likes = StringUtils.str2Int(listGroup.get(index).likes);
							listGroup.get(index).likes = String.valueOf(likes + 1);
							listGroup.get(index).is_like = true;
						} else if ("unfav".equals(favAct)) {
							int fav = StringUtils.str2Int(listGroup.get(index).favorites);
							if (fav > 0) {
								listGroup.get(index).favorites = String.valueOf(fav - 1);
							}
							listGroup.get(index).is_fav = false;
						} else if ("fav".equals(favAct)) {
							int fav = StringUtils.str2Int(listGroup.get(index).favorites);
							listGroup.get(index).favorites = String.valueOf(fav + 1);
							listGroup.get(index).is_fav = true;
						}
						// Redraws the row with the new counts and flags.
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
							getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The waiting dialog is closed on failure as well as on success, so it never stays
				// open.
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	private void gotoOtherPepleInfoActivity(View view) {
		Intent mIntent;
		// Only logged-in viewers reach the profile; others are sent to the login screen. The row
		// index in the tag picks the post, and its creator id is passed as userId.
		if (MyApplication.getInstance().getUserInfo().isLogin) {
			mIntent = new Intent(this, Tab1SubOtherPeopleInfoActivity.class);
			mIntent.putExtra("userId", listGroup.get((int) view.getTag()).create_user);
		} else {
			mIntent = new Intent(this, AccountSubLoginActivity.class);
		}
		startActivity(mIntent);
	}

	/**
	 * Gson target for the list response: code is the return code and msg carries the posts split
	 * by kind; each list reuses the forum fragment's post type, so its rows go into listGroup as
	 * they are.
	 */
	class OtherPeopleForumBean {
		public String code;
		public Msg msg;

		class Msg {
			List<Tab1SubItem0Fragment.ForumBean.Msg> wenda;
			List<Tab1SubItem0Fragment.ForumBean.Msg> jianren;
			List<Tab1SubItem0Fragment.ForumBean.Msg> tour;
		}
	}
}
