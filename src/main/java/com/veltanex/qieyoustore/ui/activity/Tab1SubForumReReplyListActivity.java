/*
 * Shows one forum comment, passed as the Serializable extra "msg", at the top, with a paged list
 * of replies to it loaded by its post id below. Pulling down reloads page 1 and replaces the list.
 * Pulling up asks for currentPage + 1 and appends. The reply list lives in listMsg, which the
 * adapter reads directly. Tapping a row's action area opens an input panel addressed to that row's
 * author. Submitting posts the reply against that row's post_id and, on success, reloads page 1.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyLinearLayout;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论回复(回复评论)
 * 
 */
public class Tab1SubForumReReplyListActivity extends BaseActivity {
	/**
	 * The parent comment whose details fill the header. Its post_id keys the reply-list request.
	 */
	private Tab1SubForumDetailActivity.ForumReplyBean.Msg msg;
	/**
	 * Shared with ReReplyListAdapter, which reads it for count and rows. Only the list-request
	 * handler clears it or adds to it.
	 */
	private List<ReplyListBean.Reply> listMsg;
	private PullToRefreshScrollView mScrollView;
	private NoScrollListView mListView;
	private ReReplyListAdapter mAdapter;
	/**
	 * Looked up only when a row's action is tapped; a successful submit hides it again.
	 */
	private LinearLayout linearEdit;// 评论输入框
	private EditText editReply;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_1_sub_forum_reply_detail_activity);

		initActionBar(getActionBarBackBtnView(),
				getActionBarRightTextView("回复详情"), null);
		// The extra must be present, because msg is dereferenced on the very next lines.
		msg = (com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity.ForumReplyBean.Msg) getIntent()
				.getSerializableExtra("msg");

		// 评论列表 item
		CircleImageView imgIcon = (CircleImageView) findViewById(R.id.img_icon);
		// Falls back to the default head icon drawable.
		ImageUtils.loadImg(imgIcon, msg.headimg, R.drawable.tab_3_head_icon);
		TextView textName = (TextView) findViewById(R.id.text_name);
		TextView textAge = (TextView) findViewById(R.id.text_age);
		TextView textTime = (TextView) findViewById(R.id.text_time);
		TextView textFrom = (TextView) findViewById(R.id.text_from);
		TextView textLocation = (TextView) findViewById(R.id.text_location);
		TextView textReply0 = (TextView) findViewById(R.id.detail_item_text_reply_0);
		// The second reply line of the shared layout is hidden on this screen.
		findViewById(R.id.detail_item_text_reply_1).setVisibility(View.GONE);
		TextView textReply2 = (TextView) findViewById(R.id.detail_item_text_reply_2);

		textName.setText(msg.nick_name);
		textFrom.setText(msg.post_detail);// 评论内容
		textAge.setText(msg.age);
		textTime.setText(msg.create_time);
		textLocation.setText(msg.city);

		mListView = (NoScrollListView) findViewById(R.id.list_view);
		listMsg = new ArrayList<ReplyListBean.Reply>();
		mAdapter = new ReReplyListAdapter(this);
		mListView.setAdapter(mAdapter);
		// The first load is sent before mScrollView is assigned. Volley delivers responses on the
		// main thread after onCreate returns, so onRefreshComplete in the handler finds the view
		// set.
		getForumReReplyList(1);

		mScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		// BOTH turns on pull-down refresh and pull-up load-more.
		mScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		mScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						DebugLog.systemOut("onPullDownToRefresh");
						// Set before the request so the response handler knows to clear the old
						// rows.
						isRefresh = true;
						getForumReReplyList(1);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						DebugLog.systemOut("onPullUpToRefresh");
						isRefresh = false;
						// currentPage advances only when a page comes back non-empty. With
						// currentPage 2, a pull-up asks for page 3; if page 3 is empty,
						// currentPage stays 2 and the next pull-up asks for 3 again.
						getForumReReplyList(currentPage + 1);
					}
				});

	}

	/**
	 * 回复评论的回复列表
	 */
	private void getForumReReplyList(int page) {
		Map<String, String> params = new HashMap<String, String>();
		// Replies are fetched for the parent comment's post id, 10 per page.
		params.put("post", msg.post_id);
		params.put("page", String.valueOf(page));
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(RequestURL
				.getInstance().URL_FORUM_RE_REPLY_LIST, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				// Stops the pull indicator first, whatever the outcome.
				mScrollView.onRefreshComplete();
				// Clearing happens before the code check, so on a refresh the old rows are dropped
				// whatever the server returns, and the adapter is told at once.
				if (isRefresh) {
					listMsg.clear();
					mAdapter.notifyDataSetChanged();
				}
				String returnCode = getReturnCode(JsonParser.asJSONObject(returnStr));
				if ("1".equals(returnCode)) {
					try {
						JsonReader reader = new JsonReader(new StringReader(
								returnStr));
						reader.setLenient(true);
						ReplyListBean mBean = new Gson().fromJson(reader,
								ReplyListBean.class);
						// A null or empty page adds nothing and leaves currentPage unchanged.
						if (mBean.msg != null && mBean.msg.size() > 0) {
							currentPage = page;
							listMsg.addAll(mBean.msg);
							DebugLog.systemOut("getForumReply-->listMsg.size()="
									+ listMsg.size());
						}
						// Runs even when nothing was added, so a refresh that cleared the list and
						// got nothing back shows an empty list.
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
					// Any code other than "1" shows the server message and closes the activity,
					// including on a later pull-up.
					finish();
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the current rows are kept and only the pull indicator is
				// stopped.
				mScrollView.onRefreshComplete();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * Binds rows from the activity's listMsg and acts as the click listener for every row's action
	 * area.
	 */
	class ReReplyListAdapter extends BaseAdapter implements View.OnClickListener {
		private LayoutInflater mLayoutInflater;

		public ReReplyListAdapter(Context mContext) {
			mLayoutInflater = LayoutInflater.from(mContext);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Inflates and caches the child views only for a new row. Recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.tab_1_sub_forum_re_reply_list_item, parent,
						false);
				mViewHolder = new ViewHolder();
				mViewHolder.imgIcon = (CircleImageView) convertView
						.findViewById(R.id.img_icon);
				mViewHolder.textName = (TextView) convertView
						.findViewById(R.id.text_name);
				mViewHolder.textTime = (TextView) convertView
						.findViewById(R.id.text_time);
				mViewHolder.textContent = (TextView) convertView
						.findViewById(R.id.text_content);
				mViewHolder.linearAction = (MyLinearLayout) convertView
						.findViewById(R.id.linear_action);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			ReplyListBean.Reply msg = listMsg.get(position);
			ImageUtils.loadImg(mViewHolder.imgIcon, msg.headimg);
			// Renders "author 回复 target" with both names in one colour and the joining word in a
			// grey tone.
			mViewHolder.textName.setText(Html
					.fromHtml("<font color='#ff7373'>" + msg.create_name
							+ "</font><font color='#686868'> 回复 </font>"
							+ "<font color='#ff7373'>" + msg.reply_name
							+ "</font>"));
			// create_time arrives as a timestamp and is shown as a date-time string.
			mViewHolder.textTime.setText(StringUtils.timestamp2DateTime(msg.create_time));
			mViewHolder.textContent.setText(msg.post_detail);
			// Stores the row position as the tag, rebound each time because the view may be
			// recycled for another row.
			mViewHolder.linearAction.setTag(position);
			mViewHolder.linearAction.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// The row position set in getView; it picks the reply being answered.
			final int tag = (Integer) v.getTag();

			linearEdit = (LinearLayout) findViewById(R.id.linear_edit);
			linearEdit.setVisibility(View.VISIBLE);
			editReply = (EditText) findViewById(R.id.edit_reply);
			editReply.setTextSize(14);
			// The hint names the author of the tapped reply.
			editReply.setHint("回复: " + listMsg.get(tag).create_name);
			editReply.requestFocus();
			InputMethodManager inputMethodManager = (InputMethodManager) editReply
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// Toggling the soft input here brings up the keyboard for the focused field.
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			// The submit listener is replaced on each tap, so it always targets the most recently
			// tapped row.
			findViewById(R.id.btn_submit).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							String content = editReply.getText().toString();
							if (content.length() > 0) {
								// The new reply is attached to the tapped row's post_id, not to
								// the parent comment.
								submitReReply(content,
										listMsg.get(tag).post_id);
							} else {
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_FAILED_VIEW,"请输入评论内容");
							}
						}
					});

		}

		class ViewHolder {
			CircleImageView imgIcon;
			TextView textName;
			TextView textTime;
			TextView textContent;
			MyLinearLayout linearAction;
		}
	}

	/**
	 * 回复评论的回复列表 ReReplyList
	 */
	public class ReplyListBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public String code;
		/**
		 * Gson fills this from the response's "msg" array; code holds the return code.
		 */
		public List<Reply> msg;

		public class Reply implements Serializable {
			private static final long serialVersionUID = 1L;
			/**
			 * Used as the "replypost" target when the user answers this reply.
			 */
			public String post_id;
			public String headimg;
			public String create_name;
			public String create_user;
			public String create_time;
			public String post_detail;
			public String reply_name;// 回复人
			public String reply_user;// 被回复人ID
			public String reply_pid;
		}
	}

	/**
	 * 回复评论的回复(提交回复)
	 * 
	 * @param content
	 *            回复内容
	 */
	private void submitReReply(String content, String postId) {
		// The waiting dialog is shown here and closed in both the success and the error handler.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("replypost", postId);
		params.put("note", content);
		// Location fields are sent empty.
		params.put("lon", "");
		params.put("lat", "");
		params.put("city", "");
		RequestManager.getInstance().doPost(RequestURL
				.getInstance().URL_FORUM_RE_REPLAY, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();
				String returnCode = getReturnCode(JsonParser.asJSONObject(returnStr));
				if ("1".equals(returnCode)) {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
							getReturnMsg(JsonParser.asJSONObject(returnStr)));
					// After a successful reply, the input is cleared and hidden, and page 1 is
					// reloaded with isRefresh set, so the list is rebuilt and includes the new
					// reply.
					editReply.setText("");
					linearEdit.setVisibility(View.GONE);
					isRefresh = true;
					getForumReReplyList(1);
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
							getReturnMsg(JsonParser.asJSONObject(returnStr)));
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
