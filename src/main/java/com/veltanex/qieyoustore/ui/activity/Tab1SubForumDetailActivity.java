/*
 * Shows one forum post and its replies, and lets a logged-in user like, favourite, share, reply to
 * and give points to the post or to single replies. onCreate reads forumId from the intent and
 * binds the views. It then starts two independent requests. The detail request fills
 * mForumDetailBean, which updateView draws. The reply request fills listMsg page by page, and the
 * inner adapter draws it. Like and favourite responses change the counts and flags in
 * mForumDetailBean and the bottom-bar text in place instead of fetching again. Reply rows send
 * their clicks through the adapter to onDetailReplyItemFavClick, using the row position stored as
 * each view's tag.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPost;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.ui.widget.TagsLinearLayout;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.MyShareUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 论坛
 * 
 */
public class Tab1SubForumDetailActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Passed as the result code, not a request code, to setResult after a successful like,
	 * together with the new likes count and forumId.
	 */
	public final int REQUEST_CODE_FORUM_DETAIL = 21;
	/**
	 * Stays null until the detail response parses; the share, like and favourite handlers return
	 * early while it is null.
	 */
	private ForumDetailBean mForumDetailBean;

	private NoScrollListView mListView;
	private ForumReplyListAdapter mAdapter;

	/**
	 * Bottom action bar, indexed by what onClick routes to them: 0 like, 1 share, 2 comment, 3
	 * give points, 4 favourite. Each text view and its enclosing layout are both clickable and
	 * handled the same way.
	 */
	private TextView textReply0, textReply1, textReply2, textReply3,
			textReply4;
	private LinearLayout linearReply0, linearReply1, linearReply2,
			linearReply3, linearReply4;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private int pointedPostIndex;
	/**
	 * Action last chosen by forumFav; the response callback reads it again to decide which counts
	 * and icons to update.
	 */
	String act = "";
	private String forumId;

	private LinearLayout linearEdit, linearDetailActionFav;
	private EditText editReply;
	/**
	 * Replies gathered across all loaded pages; the adapter reads this one list instance directly,
	 * so responses add to it or clear it but never replace it.
	 */
	private List<ForumReplyBean.Msg> listMsg;
	/**
	 * 1 when the bottom comment button opened the reply screen, 2 when an inline reply to a row is
	 * being typed; the submit button listener branches on it.
	 */
	private int replyType;
	private TextView textCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_1_sub_forum_detail_activity);
		initActionBar(getActionBarBackBtnView(),
				getActionBarRightTextView("帖子详情"), null);

		// May be null; the two GET requests then send an empty string, while forumFav and
		// submitReply put the value as it is.
		forumId = getIntent().getStringExtra("forumId");

		// Views and the adapter must be bound before the requests start, because their callbacks
		// write to textCount, the reply buttons, mAdapter and the pull-to-refresh view.
		initView();

		initListView();

		// 网络请求数据
		getForumDetail();
		// Page 1 clears listMsg in the callback whatever isRefresh holds, so the first load starts
		// from an empty list.
		getForumReply(1);
		DebugLog.logV("detail forum", "oncreate");
	}

	// 网络请求
	private void getForumDetail() {
		// 显示加载框
		showWaitingDialog(null);
		// A server refusal toasts its message and closes the screen, while a network error only
		// toasts and leaves the header unfilled.
		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", forumId == null ? "" : forumId);
		RequestManager.getInstance().doGet(
				RequestURL.getInstance().URL_FORUM_DETAIL,
				new Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						// A return code of "1" means success in every handler here; any other code
						// shows the server's message.
						if ("1"
								.equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
							try {
								// 解析json数据
								JsonReader reader = new JsonReader(
										new StringReader(returnStr));
								// Lenient mode lets Gson accept JSON that a strict reader would
								// reject, such as unquoted names.
								reader.setLenient(true);
								mForumDetailBean = new Gson()
										.fromJson(reader, ForumDetailBean.class);
								// When msg is absent the header keeps its layout defaults.
								if (mForumDetailBean.msg != null) {
									updateView();
								}
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance()
										.showFaceViewInCenter(
												MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	// 初始化控件
	private void initView() {

		textCount = (TextView) findViewById(R.id.text_count);

		textReply0 = (TextView) findViewById(R.id.detail_text_reply_0);
		textReply0.setOnClickListener(this);
		textReply1 = (TextView) findViewById(R.id.detail_text_reply_1);
		textReply1.setOnClickListener(this);
		textReply2 = (TextView) findViewById(R.id.detail_text_reply_2);
		textReply2.setOnClickListener(this);
		textReply3 = (TextView) findViewById(R.id.detail_text_reply_3);
		textReply3.setOnClickListener(this);
		textReply4 = (TextView) findViewById(R.id.detail_text_reply_4);
		textReply4.setOnClickListener(this);

		linearReply0 = (LinearLayout) findViewById(R.id.detail_linear_reply_0);
		linearReply0.setOnClickListener(this);
		linearReply1 = (LinearLayout) findViewById(R.id.detail_linear_reply_1);
		linearReply1.setOnClickListener(this);
		linearReply2 = (LinearLayout) findViewById(R.id.detail_linear_reply_2);
		linearReply2.setOnClickListener(this);
		linearReply3 = (LinearLayout) findViewById(R.id.detail_linear_reply_3);
		linearReply3.setOnClickListener(this);
		linearReply4 = (LinearLayout) findViewById(R.id.detail_linear_reply_4);
		linearReply4.setOnClickListener(this);

		// The list-level action bar stays hidden; the detail bar linearDetailActionFav is the one
		// swapped with the inline editor linearEdit.
		findViewById(R.id.linear_action_fav).setVisibility(View.GONE);

		linearDetailActionFav = ((LinearLayout) findViewById(R.id.detail_linear_action_fav));

		linearEdit = (LinearLayout) findViewById(R.id.linear_edit);
		editReply = (EditText) findViewById(R.id.edit_reply);
		// setTextSize(float) takes scaled pixels, so this is 14sp.
		editReply.setTextSize(14);
	}

	/**
	 * Called only after a successful detail parse with msg non-null, and every field read below
	 * comes from mForumDetailBean.msg.
	 */
	private void updateView() {
		// 头像
		CircleImageView imgIcon = ((CircleImageView) findViewById(R.id.img_icon));
		ImageUtils.loadImg(imgIcon, mForumDetailBean.msg.headimg,
				R.drawable.tab_3_head_icon);
		imgIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent;
				// Login is checked when the avatar is tapped, not when it is drawn, so logging in
				// later takes effect without a reload.
				if (MyApplication.getInstance().getUserInfo().isLogin) {
					mIntent = new Intent(getBaseContext(),
							Tab1SubOtherPeopleInfoActivity.class);
					mIntent.putExtra("userId", mForumDetailBean.msg.user_id);
				} else {
					mIntent = new Intent(getBaseContext(),
							AccountSubLoginActivity.class);
				}

				startActivity(mIntent);
			}
		});

		LinearLayout linearAction = ((LinearLayout) findViewById(R.id.linear_action));
		linearAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent mIntent = new Intent(Tab1SubForumDetailActivity.this,
						Tab1SubGroupIndexPageActivity.class);
				mIntent.putExtra("groupId", mForumDetailBean.msg.group_id);
				startActivity(mIntent);
			}
		});

		TextView textFromGroup = ((TextView) findViewById(R.id.text_from_group));
		// A group name needs at least two characters; a one-character name such as "A" counts as
		// absent and hides the whole group row.
		if (mForumDetailBean.msg.group_name != null
				&& mForumDetailBean.msg.group_name.length() > 1) {
			textFromGroup.setText(String.format("来自%s部落",
					mForumDetailBean.msg.group_name));
		} else {
			findViewById(R.id.linear_action).setVisibility(View.GONE);
		}
		TextView textName = ((TextView) findViewById(R.id.text_name));
		TextView textAge = ((TextView) findViewById(R.id.text_age));
		TextView textType = ((TextView) findViewById(R.id.text_type));
		TextView textTime = ((TextView) findViewById(R.id.text_time));
		TextView textFrom = ((TextView) findViewById(R.id.text_from));
		TextView textTitle = ((TextView) findViewById(R.id.text_title));
		TextView textLocation = ((TextView) findViewById(R.id.text_location));
		TextView textContent = ((TextView) findViewById(R.id.text_content));
		TextView textSubContent = ((TextView) findViewById(R.id.text_sub_content));
		TagsLinearLayout linearTags = ((TagsLinearLayout) findViewById(R.id.linear_tag));
		NoScrollGridView gridView = (NoScrollGridView) findViewById(R.id.grid_view);

		textName.setText(mForumDetailBean.msg.nick_name);
		// 我的来自
		textFrom.setText(mForumDetailBean.msg.city);
		// An age of "25" shows as "25岁"; a null or empty age shows nothing.
		textAge.setText(mForumDetailBean.msg.age != null
				&& !"".equals(mForumDetailBean.msg.age) ? "" + mForumDetailBean.msg.age + "岁"
				: "");
		textTime.setText(mForumDetailBean.msg.create_time);
		textCount.setText(String.format("共%s条回复",
				StringUtils.getStr(mForumDetailBean.msg.comments)));
		textTitle.setText(mForumDetailBean.msg.forum_name);
		// update type
		if ("tour".equals(mForumDetailBean.msg.type)) {
			textType.setText("游记贴");
			textContent.setVisibility(View.GONE);
			findViewById(R.id.detail_linear_reply_3).setVisibility(View.VISIBLE);
		} else if ("wenda".equals(mForumDetailBean.msg.type)) {
			textType.setText("问答贴");
			textContent.setVisibility(View.GONE);

		} else if ("jianren".equals(mForumDetailBean.msg.type)) {
			textType.setText("捡人贴");
			// Pick-up posts show the route and the time span instead of the content text.
			StringBuilder sb = new StringBuilder();
			sb.append("[路线]");
			sb.append(StringUtils.getStr(mForumDetailBean.msg.line));
			sb.append("\n");
			sb.append("[时间]");
			sb.append(StringUtils
					.timestamp2Date(mForumDetailBean.msg.start_time));
			sb.append("至");
			// The end time is the start timestamp plus day whole days in seconds: a start of
			// 1000000 with day "2" gives 1000000 + 2*86400 = 1172800. The sum is done in int.
			sb.append(StringUtils.timestamp2Date(String.valueOf(StringUtils
					.str2Int(mForumDetailBean.msg.start_time)
					+ (StringUtils.str2Int(mForumDetailBean.msg.day) * 24 * 60 * 60))));
			textContent.setText(sb.toString());
		} else {
			textType.setText("游记贴");
			textContent.setVisibility(View.GONE);
		}

		if (mForumDetailBean.msg.note != null
				&& mForumDetailBean.msg.note.length() > 0) {
			textSubContent.setText(mForumDetailBean.msg.note);
		} else {
			textSubContent.setVisibility(View.GONE);
		}

		// Tags arrive comma-separated, so "a,b" shows two tags; with no tags the view keeps its
		// layout visibility.
		if (mForumDetailBean.msg.tags != null
				&& mForumDetailBean.msg.tags.length() > 0) {
			linearTags.setTags(mForumDetailBean.msg.tags.split(","));
			linearTags.setVisibility(View.VISIBLE);
		}

		// Stays 0 when the post's lat or lon is null or not a number, because Double.valueOf
		// throws and the catch swallows it, so "0.0m" is shown.
		double distance = 0;
		try {
			distance = StringUtils.gps2m(MyApplication
					.getInstance().getUserInfo().latitude,
					MyApplication.getInstance().getUserInfo().longitude,
					Double.valueOf(mForumDetailBean.msg.lat), Double
							.valueOf(mForumDetailBean.msg.lon));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Over 1000 the value is cut to whole kilometres, for example 2500 shows "2km"; otherwise
		// the raw double is shown, for example 350.5 shows "350.5m".
		if (distance > 1000) {
			textLocation.setText((int) (distance / 1000) + "km");
		} else {
			textLocation.setText(distance + "m");
		}

		// Pictures are comma-separated paths; a tap opens the viewer with the full list and the
		// tapped item's id as selectImg.
		if (mForumDetailBean.msg.pictures != null
				&& mForumDetailBean.msg.pictures.length() > 1) {
			final String[] picPath = mForumDetailBean.msg.pictures.split(",");
			if (picPath != null && picPath.length > 0) {
				gridView.setAdapter(new PhotoGridAdapterForPost(this, picPath));
				gridView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent mIntent = new Intent(
								Tab1SubForumDetailActivity.this,
								ShowPhotosActivity.class);
						mIntent.putExtra("imgs",
								mForumDetailBean.msg.pictures.split(","));
						mIntent.putExtra("selectImg", id);
						startActivity(mIntent);
					}
				});
			}
		}
		// 回复点赞打赏
		if ("0".equals(mForumDetailBean.msg.likes) && "1".equals(mForumDetailBean.msg.is_like)) {
			textReply0.setText("1");
		}else{
			textReply0.setText(mForumDetailBean.msg.likes);
		}
		textReply1.setText(mForumDetailBean.msg.shares);
		textReply2.setText(mForumDetailBean.msg.comments);
		textReply4.setText(mForumDetailBean.msg.favorites);

		// A favourited post gets the filled icon, and a reported count of "0" is shown as "1" for
		// the same reason as likes.
		if ("1".equals(mForumDetailBean.msg.is_fav)) {
			textReply4.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.forum_detail_icon_4_1, 0, 0);
			if ("0".equals(mForumDetailBean.msg.favorites)) {
				textReply4.setText("1");
			}
		} else {
			textReply4.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.forum_detail_icon_4, 0, 0);
		}
	}

	@Override
	public void onClick(View view) {
		// Every bottom-bar action needs a login; a user who is not logged in is sent to the login
		// screen and the tap does nothing else.
		if (!MyApplication.getInstance().getUserInfo().isLogin) {
			startActivity(new Intent(this, AccountSubLoginActivity.class));
			return;
		}
		// Like and favourite share one request method, which tells them apart by view id.
		if (view == textReply0 || view == textReply4 || view == linearReply0
				|| view == linearReply4) {
			forumFav(view);
		} else if (view == textReply1 || view == linearReply1) {
			// Sharing reads the loaded post, so it does nothing until the detail has loaded.
			if (mForumDetailBean == null) {
				return;
			}
			MyShareUtils shareUtils = new MyShareUtils(this);
			String imgUrl = "";
			// The first listed picture, prefixed with IMG_ROOT_URL, becomes the share image; with
			// no pictures the image is an empty string.
			if (mForumDetailBean.msg.pictures != null
					&& mForumDetailBean.msg.pictures.split(",") != null
					&& mForumDetailBean.msg.pictures.split(",").length > 0) {
				imgUrl = RequestURL.getInstance().IMG_ROOT_URL
						+ mForumDetailBean.msg.pictures.split(",")[0];
			}
			// The share uses the post name as title, the note as text, and a page address ending
			// in forum_id.
			shareUtils.setShareContent(mForumDetailBean.msg.forum_name,
					mForumDetailBean.msg.note, "http://m.sharesite.example/forum/"
							+ mForumDetailBean.msg.forum_id, imgUrl, "", "",
					mForumDetailBean.msg.forum_id);

			shareUtils.addCustomPlatforms();
		} else if (view == textReply2 || view == linearReply2) {
			// replyType is set before the reply screen opens; request code 20 is the one
			// onActivityResult checks to reload.
			replyType = 1;
			Intent mIntent = new Intent(this,
					Tab1SubForumReplyActivity.class);
			mIntent.putExtra("forumId", forumId);
			startActivityForResult(mIntent, 20);
		} else if (view == textReply3 || view == linearReply3) {
			// Giving points to the whole post sends type "forum" with the post's forumId.
			givePoint("forum", forumId);
		}
	}

	private void forumFav(View view) {
		// Like and favourite read the loaded post's flags, so they do nothing until the detail has
		// loaded (it is still pending, or it failed).
		if (mForumDetailBean == null) {
			return;
		}
		// like favorites
		if (view.getId() == R.id.detail_text_reply_0
				|| view.getId() == R.id.detail_linear_reply_0) {
			// Liking goes one way only: an already liked post gets a toast and no request.
			act = "like";
			if ("1".equals(mForumDetailBean.msg.is_like)) {
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
						"已经赞过啦");
				return;
			}

		} else {
			// Favourite toggles: a favourited post sends "unfav", any other sends "fav".
			if (view.getId() == R.id.detail_text_reply_4
					|| view.getId() == R.id.detail_linear_reply_4) {
				if ("1".equals(mForumDetailBean.msg.is_fav)) {
					act = "unfav";
				} else {
					act = "fav";
				}
			}
		}
		showWaitingDialog(null);

		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", forumId);
		params.put("act", act);
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_FORUM_FAV,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						cancelWaitingDialog();
						DebugLog.systemOut("returnStr=" + returnStr);
						if ("1"
								.equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
							try {
								// Counts are changed here rather than fetched again, so a likes
								// value of "7" becomes "8" on screen and in the bean.
								if ("like".equals(act)) {
									int likes = StringUtils.str2Int(mForumDetailBean.msg.likes);
									
									mForumDetailBean.msg.likes=""+ (likes+1);
									textReply0.setText(mForumDetailBean.msg.likes);
									
									// Marking the like locally makes the next tap stop at the
									// "already liked" check.
									mForumDetailBean.msg.is_like = "1";// （我）是否赞
									
									MyToast.getInstance().showFaceViewInCenter(
											MyToast.TOAST_SUCCESS_VIEW, "点赞成功");

									// The launching intent is reused as the result data; setResult
									// only reaches the caller when this activity finishes.
									Intent mIntent = getIntent();
									mIntent.putExtra("likes",mForumDetailBean.msg.likes);
									mIntent.putExtra("forumId", forumId);
									
									setResult(REQUEST_CODE_FORUM_DETAIL, mIntent);
								} else if ("unfav".equals(act)) {
									int favorite = StringUtils
											.str2Int(mForumDetailBean.msg.favorites);
									// Unfavouriting lowers the count but never below zero: "3"
									// becomes "2", and "0" stays "0".
									if (favorite > 0) {
										mForumDetailBean.msg.favorites = String
												.valueOf((favorite - 1) > 0 ? (favorite - 1)
														: 0);
									}
									textReply4
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													R.drawable.forum_detail_icon_4,
													0, 0);
									textReply4
											.setText(mForumDetailBean.msg.favorites);
									MyToast.getInstance().showFaceViewInCenter(
											MyToast.TOAST_SUCCESS_VIEW, "取消收藏成功");
									// Flipping is_fav after success makes the next tap send the
									// opposite action.
									mForumDetailBean.msg.is_fav = "0";
								} else if ("fav".equals(act)) {
									int fav = StringUtils
											.str2Int(mForumDetailBean.msg.favorites);
									// Favouriting adds one: "0" becomes "1".
									mForumDetailBean.msg.favorites = String
											.valueOf(fav + 1);
									textReply4
											.setText(mForumDetailBean.msg.favorites);
									textReply4
											.setCompoundDrawablesWithIntrinsicBounds(0,
													R.drawable.forum_detail_icon_4_1,
													0, 0);
									mForumDetailBean.msg.is_fav = "1";
									MyToast.getInstance().showFaceViewInCenter(
											MyToast.TOAST_SUCCESS_VIEW, "收藏成功");
								}

							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance()
										.showFaceViewInCenter(
												MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/** 初始化listView */
	private void initListView() {
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		// Only pulling at the end is enabled, which loads currentPage + 1; the pull-down handler,
		// which reloads page 1, runs only if that mode is enabled.
		mPullToRefreshScrollView.setMode(Mode.PULL_FROM_END);
		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						isRefresh = true;
						getForumReply(1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						isRefresh = false;
						getForumReply(currentPage + 1);
					}
				});

		mListView = (NoScrollListView) findViewById(R.id.list_view);
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The action bar is GONE only while the inline editor is open, so tapping a row
				// closes the editor, brings the bar back and hides the keyboard.
				if (linearDetailActionFav.getVisibility() == View.GONE) {
					linearDetailActionFav.setVisibility(View.VISIBLE);
					linearEdit.setVisibility(View.GONE);

					// peekDecorView returns null before the window decor exists, and the keyboard
					// is left alone in that case.
					View view = getWindow().peekDecorView();
					if (view != null) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(view.getWindowToken(),
								0);
					}
				}

			}
		});

		// The list is created before the adapter is attached, so getCount never sees it
		// uninitialised once the list view asks.
		listMsg = new ArrayList<ForumReplyBean.Msg>();
		mAdapter = new ForumReplyListAdapter();
		mListView.setAdapter(mAdapter);
	}

	/** 网络请求数据 */
	private void getForumReply(final int page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", forumId == null ? "" : forumId);
		// Pages are fixed at ten replies.
		params.put("page", String.valueOf(page));
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(
				RequestURL.getInstance().URL_FORUM_GET_REPLY,
				new Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						mPullToRefreshScrollView.onRefreshComplete();
						// The list is cleared before the return code is checked, so a first page
						// or refresh that fails still empties the loaded replies; the adapter is told.
						if (isRefresh || page == 1) {
							listMsg.clear();
							mAdapter.notifyDataSetChanged();
						}
						if ("1"
								.equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
							try {
								JsonReader reader = new JsonReader(
										new StringReader(returnStr));
								reader.setLenient(true);
								ForumReplyBean mBean = new Gson().fromJson(
										reader, ForumReplyBean.class);
								// currentPage moves forward only when the page has replies. If
								// currentPage is 3 and page 4 comes back empty, it stays 3 and the
								// next pull asks for page 4 again.
								if (mBean.msg != null && mBean.msg.size() > 0) {
									currentPage = page;

									listMsg.addAll(mBean.msg);
									DebugLog.systemOut("getForumReply-->listMsg.size()="
											+ listMsg.size());
								}
								// The adapter is notified even for an empty page, so a cleared
								// list is redrawn.
								mAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance()
										.showFaceViewInCenter(
												MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error stops the refresh spinner and keeps whatever replies are
						// already loaded.
						mPullToRefreshScrollView.onRefreshComplete();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * Gson maps JSON keys onto these field names, so renaming a field breaks parsing of that key.
	 * Every value is kept as a string, and counts are parsed with StringUtils.str2Int where they
	 * are used.
	 */
	class ForumDetailBean {
		String code;
		Msg msg;

		class Msg {
			String forum_id;
			String nick_name;
			String headimg;
			String city;
			String age;
			String sex;
			String comments;
			String create_time;
			String delete_user;
			String favorites;
			String look;
			String forum_name;
			String note;

			String likes;
			String shares;
			String create_user;
			String update_time;
			String is_delete;
			String is_top;
			// 空 tour游记 ,wenda问答,jianren捡人
			String type;
			String group_id;
			String group_name;
			String user_id;
			String tags;
			String is_fav;
			String pictures;
			String lon;
			String lat;
			String is_like;
			// jianren
			String line;
			String start_time;
			String day;

			/**
			 * Mapped from the "points" key and not read in this class.
			 */
			String points;// 积分
		}
	}

	/**
	 * A reply page; Msg is Serializable because a whole Msg is put into an intent extra for the
	 * sub-reply list screen.
	 */
	public class ForumReplyBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public String code;
		public List<Msg> msg;

		public class Msg implements Serializable {
			private static final long serialVersionUID = 1L;
			public String post_id;
			public String user_id;
			public String nick_name;
			public String headimg;
			public String city;
			public String age;
			public String sex;
			public String lon;
			public String lat;

			public String create_time;
			public String reply_user;
			public String reply_pid;
			public String create_user;
			public String forum_id;
			public String is_delete;
			public String post_detail;
			public String pictures;
			public String replys;
			public String post_likes;
			public String post_comments;
			public String post_point;

			/**
			 * Filled by Gson when the key is present, and set to true here after a successful row
			 * like so the row stops sending like requests.
			 */
			public boolean is_liked;// 这个赞是不是我赞的
			/**
			 * Nested sub-replies shown under the row; post_comments holds the total, from which
			 * the adapter works out how many more exist.
			 */
			public List<Reply> reply;

			public class Reply implements Serializable {
				private static final long serialVersionUID = 1L;
				public String post_id;
				public String reply_name;
				public String create_user;
				public String create_name;
				public String reply_user;
				public String reply_pid;
				public String post_detail;
			}
		}
	}

	/** 点击帖子详情下的评论 的响应事件 */
	private void onDetailReplyItemFavClick(View clickedView) {
		// The tag is the adapter row position set in getView. Ids ending in 0 like the reply, 1
		// give it points, and 2 open the inline reply editor.
		int position = (Integer) clickedView.getTag();
		if (clickedView.getId() == R.id.detail_item_text_reply_0
				|| clickedView.getId() == R.id.linear_reply_0) {
			doFaver((TextView) clickedView, position);
		} else if (clickedView.getId() == R.id.detail_item_text_reply_1
				|| clickedView.getId() == R.id.linear_reply_1) {
			DebugLog.systemOut("点击了打赏");
			givePoint("post", listMsg.get((Integer) clickedView.getTag()).post_id);
		} else if (clickedView.getId() == R.id.detail_item_text_reply_2
				|| clickedView.getId() == R.id.linear_reply_2) {

			if (listMsg == null || listMsg.get(position) == null)
				return;
			DebugLog.systemOut("replyType ++  " + replyType + "  "
					+ listMsg.get(position).user_id);
			// The logged-in user's id is compared with the row author's, so a user cannot reply to
			// their own reply.
			if (MyApplication.getInstance().getUserInfo().user_id
					.equals(listMsg.get(position).user_id)) {
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
						"不能回复自己的评论");
			} else {
				// 回复的是编辑框的内容,然后回复的内容请求数据，如果成功：刷新板面...
				// 切换到输入框

				linearDetailActionFav.setVisibility(View.GONE);
				linearEdit.setVisibility(View.VISIBLE);
				// Switches the submit button to a reply to this row's post_id, which the listener
				// captures from position.
				replyType = 2;
				editReply.setHint("回复: " + listMsg.get(position).nick_name);
				editReply.requestFocus();

				InputMethodManager imm = (InputMethodManager) editReply
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard so it opens for the focused editor.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

				// The submit listener is replaced on every reply tap, so it always uses the
				// position of the most recently tapped row; empty input only shows a toast.
				findViewById(R.id.btn_submit).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View view) {
								String content = editReply.getText().toString();
								if (content.length() > 0) {
									// submit data
									if (replyType == 1) {
										submitReply(content);
									} else if (replyType == 2) {
										// 回复回复,则不需要forum id
										submitReReply(content,
												listMsg.get(position).post_id);
									}
								} else {
									MyToast.getInstance()
											.showFaceViewInCenter(
													MyToast.TOAST_FAILED_VIEW,
													"请输入评论内容");
								}
							}
						});
			}

		}

	}

	/** 回复帖子 */
	private void submitReply(String content) {

		// 显示加载框
		showWaitingDialog(null);
		// Location, city and images are sent empty. On success only the server message is shown,
		// and neither the editor nor the reply list is touched.
		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", forumId);
		params.put("note", content);

		params.put("lon", "");
		params.put("lat", "");
		params.put("city", "");
		params.put("images", "");
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_FORUM_REPLY,
				new Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						if ("1"
								.equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
							MyToast.getInstance()
									.showFaceViewInCenter(
											MyToast.TOAST_SUCCESS_VIEW,
											getReturnMsg(JsonParser
													.asJSONObject(returnStr)));
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/** 回复回复 */
	private void submitReReply(String content, String postId) {

		// 显示加载框
		showWaitingDialog(null);
		// A reply to a reply is keyed by the parent post_id alone. On success the editor is
		// cleared and page 1 is reloaded with isRefresh set.
		Map<String, String> params = new HashMap<String, String>();
		params.put("replypost", postId);
		params.put("note", content);
		params.put("lon", "");
		params.put("lat", "");
		params.put("city", "");
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_FORUM_RE_REPLAY,
				new Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						if ("1"
								.equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
							MyToast.getInstance()
									.showFaceViewInCenter(
											MyToast.TOAST_SUCCESS_VIEW,
											getReturnMsg(JsonParser
													.asJSONObject(returnStr)));
							editReply.setText("");
							isRefresh = true;
							// 重新更新下面板
							getForumReply(1);
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * 打赏
	 * 
	 * @param type
	 *            post：帖子回复 forum：帖子
	 * @param type_id
	 *            和type对应的主键id
	 */
	private void givePoint(String type, String type_id) {
		// Only empty strings stop the request here; a null id is put into the params as it is.
		if ("".equals(type) || "".equals(type_id)) {
			return;
		}
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("typeid", type_id);
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_FORUM_GIVEN_POINT,
				new Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("givePoint returnStr=" + returnStr);
						cancelWaitingDialog();
						if ("1"
								.equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
							try {
								// On success the toast states a fixed 10 points rather than a
								// server value.
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_SUCCESS_VIEW, "成功打赏10积分");
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance()
										.showFaceViewInCenter(
												MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * Builds each row from a fresh inflate without reusing convertView, and tags every clickable
	 * row view with its position for onDetailReplyItemFavClick.
	 */
	class ForumReplyListAdapter extends BaseAdapter implements OnClickListener {
		private LinearLayout.LayoutParams lp;

		public ForumReplyListAdapter() {
			lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels and apply to each sub-reply line added in getView.
			lp.setMargins(10, 8, 10, 8);
		}

		@Override
		public int getCount() {
			return listMsg == null ? 0 : listMsg.size();
		}

		@Override
		public Object getItem(int position) {
			return listMsg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View itemView = View.inflate(Tab1SubForumDetailActivity.this,
					R.layout.tab_1_sub_forum_detail_reply_list_item, null);
			final ForumReplyBean.Msg msg = listMsg.get(position);
			if (msg == null) {
				itemView = null;
			} else {

				// 头像
				CircleImageView imgIcon = ((CircleImageView) itemView
						.findViewById(R.id.img_icon));
				ImageUtils.loadImg(imgIcon, msg.headimg,
						R.drawable.tab_3_head_icon);

				TextView textName = ((TextView) itemView
						.findViewById(R.id.text_name));
				TextView textAge = ((TextView) itemView
						.findViewById(R.id.text_age));
				TextView textTime = ((TextView) itemView
						.findViewById(R.id.text_time));
				TextView textFrom = ((TextView) itemView
						.findViewById(R.id.text_from));
				TextView textLocation = (TextView) itemView
						.findViewById(R.id.text_location);
				TextView textReply0 = ((TextView) itemView
						.findViewById(R.id.detail_item_text_reply_0));
				textReply0.setTag(position);

				// A blank like count shows as "0", so doFaver always finds a number to parse and
				// increase.
				if ((msg.post_likes != null)
						&& !("".equals(msg.post_likes))) {
					textReply0.setText(msg.post_likes);
				}else{
					textReply0.setText("0");
				}

				textReply0.setOnClickListener(this);
				TextView textReply1 = ((TextView) itemView
						.findViewById(R.id.detail_item_text_reply_1));
				textReply1.setTag(position);
				textReply1.setOnClickListener(this);

				TextView textReply2 = ((TextView) itemView
						.findViewById(R.id.detail_item_text_reply_2));
				textReply2.setTag(position);
				// The comment count is the number of nested replies sent with the row, not
				// post_comments.
				textReply2.setText(msg.reply == null ? "0" : msg.reply.size()
						+ "");
				textReply2.setOnClickListener(this);

				// The row's give-points button appears only for question posts, so rows drawn
				// before the detail loads lack it until the adapter redraws.
				if (mForumDetailBean != null
						&& mForumDetailBean.msg != null
						&& "wenda".equals(mForumDetailBean.msg.type)) {
					itemView.findViewById(R.id.linear_reply_1).setVisibility(
							View.VISIBLE);
				}

				textName.setText(msg.nick_name);
				textFrom.setText(msg.post_detail);
				textAge.setText(msg.age);
				textTime.setText(msg.create_time);
				textLocation.setText(msg.city);

				if (msg.pictures != null && msg.pictures.length() > 1) {
					final String[] picPath = msg.pictures.split(",");
					if (picPath != null && picPath.length > 0) {
						NoScrollGridView gridView = (NoScrollGridView) itemView
								.findViewById(R.id.grid_view_replay);
						gridView.setAdapter(new PhotoGridAdapterForPost(
								getBaseContext(), picPath));
						gridView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent mIntent = new Intent(
										Tab1SubForumDetailActivity.this,
										ShowPhotosActivity.class);
								mIntent.putExtra("imgs", picPath);
								mIntent.putExtra("selectImg", id);
								startActivity(mIntent);
							}
						});
					}
				}

				// reply
				if (msg.reply != null && msg.reply.size() > 0) {
					LinearLayout linearReply = (LinearLayout) itemView
							.findViewById(R.id.linear_reply);
					linearReply.removeAllViews();
					linearReply.setVisibility(View.VISIBLE);

					// Extra rows beyond the nested replies are counted from post_comments. With 3
					// nested replies and post_comments "5", moreCount is 2 and count becomes 4:
					// rows 0 to 2 show replies and row 3 shows "更多2条评论...".
					int count = msg.reply.size();
					int moreCount = StringUtils.str2Int(msg.post_comments)
							- count;
					if (moreCount > 0) {
						count += 1;
					}
					for (int i = 0; i < count; i++) {
						TextView textSubReply = new TextView(
								Tab1SubForumDetailActivity.this);
						textSubReply.setLayoutParams(lp);
						textSubReply.setTag(position);
						// The final row, present only when moreCount is positive, opens the full
						// sub-reply list instead of showing a reply.
						if (moreCount > 0 && i == (count - 1)) {
							textSubReply.setText(String.format("更多%d条评论...",
									moreCount));
							textSubReply.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View view) {
									Intent mIntent = new Intent(
											Tab1SubForumDetailActivity.this,
											Tab1SubForumReReplyListActivity.class);
									// The row position comes from the view tag, and the whole Msg
									// is passed so the next screen can show it without a request.
									mIntent.putExtra(
											"msg",
											listMsg.get((Integer) view
													.getTag()));
									startActivity(mIntent);
								}
							});
							linearReply.addView(textSubReply);
						} else {
							ForumReplyBean.Msg.Reply reply = msg.reply.get(i);
							// Html.fromHtml renders the author name in a coloured font, followed
							// by the reply text.
							textSubReply
									.setText(Html
											.fromHtml(String
													.format("<font color='#ff8d8d'>%s: </font>%s",
															reply.create_name,
															reply.post_detail)));
							linearReply.addView(textSubReply);
						}
					}
				}
			}
			return itemView;
		}

		@Override
		public void onClick(View view) {
			// Every reply-row action needs a login; a user who is not logged in goes to the login
			// screen and the tap does nothing else.
			if (!MyApplication.getInstance().getUserInfo().isLogin) {
				startActivity(new Intent(Tab1SubForumDetailActivity.this,
						AccountSubLoginActivity.class));
				return;
			}

			onDetailReplyItemFavClick(view);
		}
	}

	/** 点赞 */
	private void doFaver(final TextView target, final int position) {
		// A row already marked liked only gets the liked icon and sends no request.
		if (listMsg.get(position).is_liked) {
			target.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.tab_1_list_item_icon_reply_5, 0, 0, 0);
		} else {
			String postId = listMsg.get(position).post_id;
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<String, String>();
			params.put("post", postId);
			params.put("act", "like");

			DebugLog.systemOut("doFaver  " + postId);

			RequestManager.getInstance().doPost(
					RequestURL.getInstance().URL_POST_FAV,
					new Listener<String>() {
						@Override
						public void onResponse(String returnStr) {
							DebugLog.systemOut("returnStr=" + returnStr);
							cancelWaitingDialog();
							if ("1"
									.equals(getReturnCode(JsonParser
											.asJSONObject(returnStr)))) {

								// The flag makes later taps on this row take the no-request
								// branch.
								listMsg.get(position).is_liked = true;
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_SUCCESS_VIEW,
										getReturnMsg(JsonParser
												.asJSONObject(returnStr)));

								// The new count is parsed from the view's current text, so "4"
								// becomes "5"; post_likes in the Msg keeps its old value.
								target.setText(String.valueOf(Integer
										.valueOf(target.getText().toString()) + 1));
								target.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.tab_1_list_item_icon_reply_5,
										0, 0, 0);
							} else {
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_FAILED_VIEW,
										getReturnMsg(JsonParser
												.asJSONObject(returnStr)));
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							cancelWaitingDialog();
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
						}
					}, params);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 20, the comment screen, with RESULT_OK triggers a reload; other
		// results are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 20) {
				// The reply count is the server's total, which updateView shows.
				getForumDetail();
				// Page 1 clears listMsg in its callback, so the reloaded replies replace the old
				// ones instead of adding to them.
				getForumReply(1);
			}
		}
	}
}
