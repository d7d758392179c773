/*
 * Shows a paged, pull-to-refresh list of forum posts of one type, loaded from the server ten at a
 * time. A pull-down reloads page 1 and replaces the list, and a pull-up asks for the next page,
 * passing the last shown post's id, and appends it. listGroup is shared by the adapter, the click
 * handlers and the request callbacks, and row views find their entry through an Integer view tag
 * that indexes listGroup. Row buttons either open other screens or post a like or favourite action
 * and then update the counters locally. Results from the detail screen feed updated like counts
 * back into the list.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.ShowPhotosActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumReplyActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleInfoActivity;
import com.veltanex.qieyoustore.ui.adapter.AccountSubMyYJListAdapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyShareUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab1SubItem0Fragment extends BaseFragment {
	private PullToRefreshListView mListView;
	/**
	 * Entries shown by the adapter; callbacks change this list in place and then call
	 * notifyDataSetChanged so the rows follow.
	 */
	private List<ForumBean.Msg> listGroup;
	private AccountSubMyYJListAdapter mAdapter;
	/**
	 * Action chosen by the last forumFav call; the response callback reads it again when the reply
	 * arrives to decide which counter to change.
	 */
	private String act;
	/**
	 * Sent as the "type" request parameter on every page load.
	 */
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle mBundle = this.getArguments();
		// "live" is used only when there is no arguments bundle; a bundle without a "type" key
		// gives null.
		type = mBundle != null ? mBundle.getString("type") : "live";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view inflated in onCreateView is stored here because initView and the callbacks look
		// up child views through mFragmentView.
		mFragmentView = this.getView();
		initView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_1_sub_item_0_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.systemOut("Tab1SubItem0Fragment-->onResume");
		// A load is started only while nothing is shown, so returning from another screen keeps
		// the pages already loaded.
		if (listGroup == null || listGroup.size() == 0) {
			mListView.setRefreshing();
		}
	}

	public void refreshData(){
		// Guarded because mListView exists only after initView has run in onActivityCreated.
		if (mListView != null){
			mListView.setRefreshing();
		}
	}

	private void initView() {
		mListView = (PullToRefreshListView) mFragmentView.findViewById(R.id.list_view);
		// BOTH enables pull-down for reloading and pull-up for the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullDownToRefresh");
				// isRefresh tells the response callback whether to clear listGroup before adding
				// the new page.
				isRefresh = true;
				getGroupInfo(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				// After pages 1 and 2 are loaded, currentPage is 2 and this asks for page 3;
				// because currentPage moves only when a page returns posts, an empty page is asked
				// for again on the next pull.
				getGroupInfo(currentPage + 1);
			}

		});
		listGroup = new ArrayList<ForumBean.Msg>();
		mAdapter = new AccountSubMyYJListAdapter(getActivity(), listGroup, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag on the inner adapter view holds the row's index into listGroup, and the
				// tapped item's id goes out as selectImg alongside the comma-split picture list.
				int tag = (Integer) parent.getTag();
				Intent mIntent = new Intent(getActivity(), ShowPhotosActivity.class);
				mIntent.putExtra("imgs", listGroup.get(tag).pictures.split(","));
				mIntent.putExtra("selectImg", id);
				startActivity(mIntent);
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Like (reply_0) and favourite (reply_4) need a login, share (reply_1) does not,
				// and reply (reply_2) needs a login and opens the reply screen with request code
				// 20.
				if (view.getId() == R.id.text_reply_0
						|| view.getId() == R.id.text_reply_4
						|| view.getId() == R.id.linear_reply_0
						|| view.getId() == R.id.linear_reply_4) {
					if (MyApplication.getInstance().getUserInfo().isLogin) {
						forumFav(view);
					} else {
						startActivity(new Intent(getActivity(), AccountSubLoginActivity.class));
					}
				} else if (view.getId() == R.id.text_reply_1 || view.getId() == R.id.linear_reply_1) {
					forumFav(view);
				} else if (view.getId() == R.id.text_reply_2 || view.getId() == R.id.linear_reply_2) {
					if (MyApplication.getInstance().getUserInfo().isLogin) {
						Intent mIntent = new Intent(getActivity(), Tab1SubForumReplyActivity.class);
						mIntent.putExtra("forumId", listGroup.get((Integer) view.getTag()).forum_id);
						startActivityForResult(mIntent, 20);
					} else {
						startActivity(new Intent(getActivity(), AccountSubLoginActivity.class));
					}
				}else if (view.getId() == R.id.img_icon || view.getId() == R.id.text_name
						|| view.getId() == R.id.text_from) {
					gotoOtherPepleInfoActivity(view);
				}
			}
		});
		mListView.setAdapter(mAdapter);
		// Opening the detail screen with request code 21 lets onActivityResult copy a changed like
		// count back into the list.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is mapped to listGroup by id, not by position: the adapter's item id
				// is the entry index, also when the list counts header rows.
				DebugLog.systemOut("onItemClick-->" + id / 2);
				Intent mIntent = new Intent(getActivity(), Tab1SubForumDetailActivity.class);
				mIntent.putExtra("forumId", listGroup.get((int) id).forum_id);
				startActivityForResult(mIntent,21);
			}
		});
	}

	/**
	 * Builds the page query (type, page, limit of 10, lastid) and fetches it; page 1 sends an
	 * empty lastid, later pages send the forum_id of the last entry, and lastid is left out when
	 * the list is empty.
	 */
	private void getGroupInfo(final int page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("page", String.valueOf(page));
		params.put("limit", "10");
		if (page == 1) {
			params.put("lastid", "");
		} else if (listGroup != null && listGroup.size() > 0) {
			params.put("lastid", listGroup.get(listGroup.size() - 1).forum_id);
		}
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				// Stopped first so the refresh indicator ends on every outcome, including parse
				// failures below.
				mListView.onRefreshComplete();
				DebugLog.systemOut("returnStr=" + returnStr);
				// A pull-down response replaces the list: it is cleared before the return code is
				// checked, and the list and the empty view show so at once.
				if (isRefresh) {
					listGroup.clear();
					mAdapter.notifyDataSetChanged();
					mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
				}
				// Only return code "1" counts as success; any other code shows the server's
				// message, and after a pull-down the list stays cleared.
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					ForumBean mGroupBean = null;
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						// Lenient mode lets Gson read a body that is not strictly valid JSON.
						reader.setLenient(true);
						mGroupBean = new Gson().fromJson(reader, ForumBean.class);

						if (mGroupBean.msg != null && mGroupBean.msg.size() > 0) {
							// currentPage records the last page that actually returned posts.
							currentPage = page;
							listGroup.addAll(mGroupBean.msg);
						}
						// The empty view is hidden only when the merged list has entries; an empty
						// page after a pull-down leaves it visible.
						if (listGroup.size() > 0) {

							mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.GONE);
						} else {
							mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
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
				mListView.onRefreshComplete();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * Gson target for the page response: field names match the JSON keys, and msg holds the posts
	 * of one page.
	 */
	public class ForumBean {
		public String code;
		public List<Msg> msg;

		public class Msg {
			public String forum_id;// 话题ID
			public String create_user;// 用户ID
			public String delete_user;
			public String forum_name;
			public String note;// 内容
			public String age = "0";
			public String day;
			public String tags;
			public String group_id;// 俱乐部ID
			public String group_name;// 俱乐部名称
			public String sex;// 性别
			public String type;
			public String start_time;// 开始日期
			public String line;
			public String points;
			public String is_top;// 置顶状态
			public String is_delete;// 删除状态
			public String favorites;// 收藏数
			public String create_time;// 创建时间
			public String headimg;// 头像图片地址
			public String nick_name;// 昵称
			public String likes;// 点赞数
			public String comments;// 评论数
			public String shares;// 分享数
			public String pictures;// 照片信息
			public String lat;
			public String lon;
			public String local;
			public String city;
			public String look;

			/**
			 * is_fav decides whether the favourite button sends "fav" or "unfav"; both flags are
			 * also changed locally after a successful action.
			 */
			public boolean is_fav;// 是否已收藏
			public boolean is_like;// 是否已赞
			public boolean showTopicMenu;

		}

	}

	/**
	 * Handles the like, share and favourite buttons of the row whose index is the view's tag;
	 * share opens the share panel and returns without a request, the others post the action and
	 * update that row on success.
	 */
	private void forumFav(View view) {
		final int tag = (Integer) view.getTag();
		final ForumBean.Msg mMsg = listGroup.get(tag);
		if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.linear_reply_0) {
			act = "like";
		} else if (view.getId() == R.id.text_reply_1 || view.getId() == R.id.linear_reply_1) {
			MyShareUtils shareUtils = new MyShareUtils(getActivity());
			String imgUrl = "";
			// The first picture becomes the share image: pictures "a.jpg,b.jpg" gives IMG_ROOT_URL
			// + "a.jpg", and null pictures leave an empty image URL.
			if (mMsg.pictures != null && mMsg.pictures.split(",") != null && mMsg.pictures.split(",").length > 0) {
				imgUrl = RequestURL.getInstance().IMG_ROOT_URL + mMsg.pictures.split(",")[0];
			}
			shareUtils.setShareContent(mMsg.forum_name, mMsg.note
					, "http://m.share-site.example/forum/" + mMsg.forum_id, imgUrl, "", "", mMsg.forum_id);
			shareUtils.addCustomPlatforms();
			return;
		} else if (view.getId() == R.id.text_reply_4 || view.getId() == R.id.linear_reply_4) {
			// The action becomes "unfav" only when the viewer has already favoured the post.
			if (listGroup.get(tag).is_fav) {
				act = "unfav";
			} else {
				act = "fav";
			}
		}
		// The waiting dialog is closed in both the success and the error callback.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", mMsg.forum_id);
		params.put("act", act);
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				cancelWaitingDialog();
				DebugLog.systemOut("returnStr=" + returnStr);
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						// Counters change locally instead of by reloading: likes "4" becomes "5",
						// "fav" adds one favourite, and "unfav" removes one but never goes below
						// 0.
						if("like".equals(act)){
							int likes = StringUtils.str2Int(listGroup.get(tag).likes);
							listGroup.get(tag).likes = String.valueOf(likes + 1);
							listGroup.get(tag).is_like = true;
						}else if("unfav".equals(act)){
							int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
							if(fav>0){
								listGroup.get(tag).favorites = String.valueOf(fav - 1);
							}
							listGroup.get(tag).is_fav = false;
						}else if("fav".equals(act)){
							int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
							listGroup.get(tag).favorites = String.valueOf(fav + 1);
							listGroup.get(tag).is_fav = true;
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

	/**
	 * When logged in, the poster's own posts open the user's own info screen and other posts open
	 * the other-user screen with the poster's id; when logged out, the login screen opens.
	 */
	private void gotoOtherPepleInfoActivity(View view) {
		Intent mIntent = null;
		if (MyApplication.getInstance().getUserInfo().isLogin) {
			if (listGroup.get((Integer) view.getTag()).create_user.equals(MyApplication.getInstance().getUserInfo().user_id)){
				mIntent = new Intent(getActivity(), AccountSubMyInfoActivity.class);
			}else {
				mIntent = new Intent(getActivity(), Tab1SubOtherPeopleInfoActivity.class);
				mIntent.putExtra("userId", listGroup.get((Integer) view.getTag()).create_user);
			}
		} else {
			mIntent = new Intent(getActivity(), AccountSubLoginActivity.class);
		}
		startActivity(mIntent);
	}
	/**
	 * Matches on resultCode 21 whatever the request code, finds the first entry whose forum_id
	 * equals the returned forumId, copies the returned likes string into it and stops.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.systemOut("onActivityResult----123456"+"  requestCode " +requestCode+"  resultCode  "+resultCode);

			if(resultCode==21){
				if(data!=null){
					if(listGroup!=null){
						String forumId=data.getStringExtra("forumId");
						String likes=data.getStringExtra("likes");
						if(listGroup!=null){
							for (ForumBean.Msg mMsg : listGroup) {
								if (forumId.equals(mMsg.forum_id)){
									mMsg.likes=likes;
									mAdapter.notifyDataSetChanged();
									return;
								}
							}
						}
					}
				}
			}

	}
	/**
	 * Adds nothing to the base class teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
}
