/*
 * Shows one product comment with its reply thread and lets the user answer a reply. On creation,
 * getComment fills the header (avatar, name, date, text, like and reply counts, stars, photo grid)
 * and getCommentReplyList loads page 1 of replies into listReply, which ProductCommentReplyAdapter
 * renders. Pulling at the bottom of the scroll view asks for the page after currentPage and
 * appends it. Tapping a row's reply action opens the edit bar and binds the submit button to that
 * row; a successful post hides the bar and reloads page 1. Both GET responses are parsed with Gson
 * into the nested bean classes at the end.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPost;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab2SubGoodsCommentReplyActivity extends BaseActivity {
	private PullToRefreshScrollView mScrollView;
	private NoScrollListView mListView;
	/**
	 * Shared by the adapter and the list loader; every list response on page 1 clears it, and each
	 * later page appends to it.
	 */
	private List<ProductCommentReplyBean.Msg> listReply;
	private ProductCommentReplyAdapter mAdapter;

	private String commentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_2_sub_goods_comment_reply_activity);
		initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("评价回复"), null);

		// May be null; every request then sends an empty comment_id instead.
		commentId = getIntent().getStringExtra("commentId");

		mScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_view);
		// Only pulling from the end is enabled, so the refresh gesture acts as "load more" rather
		// than a reload.
		mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				DebugLog.systemOut("onPullDownToRefresh");
				isRefresh = false;
				// Asks for the page after the last one that returned rows; currentPage is advanced
				// only inside the response handler.
				getCommentReplyList(currentPage + 1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				getCommentReplyList(currentPage + 1);
			}
		});

		mListView = (NoScrollListView) findViewById(R.id.list_view);
		listReply = new ArrayList<>();
		mAdapter = new ProductCommentReplyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a reply row hides the reply editor that a reply action opened.
				findViewById(R.id.linear_edit).setVisibility(View.GONE);
			}
		});

		// The header and the first page of replies are requested independently and may arrive in
		// either order.
		getComment();
		getCommentReplyList(1);
	}

	/**
	 * 获取评价
	 */
	private void getComment() {
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<>();
		params.put("comment_id", commentId == null ? "" : commentId);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_COMMENT, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();
				// A code of "1" means success; any other code shows the server's message.
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						// Lenient mode lets Gson accept JSON that is not strictly well-formed.
						reader.setLenient(true);
						// Any parse failure, or a missing msg or comment object that makes the
						// field reads below throw, falls through to the "数据解析错误" toast.
						ProductCommentBean mProductCommentBean = new Gson().fromJson(reader, ProductCommentBean.class);
						CircleImageView imgIcon = (CircleImageView) findViewById(R.id.img_icon);
						ImageUtils.loadImg(imgIcon, mProductCommentBean.msg.comment.headimg);
						TextView text_name = (TextView) findViewById(R.id.text_name);
						TextView text_time = (TextView) findViewById(R.id.text_time);
						TextView text_content = (TextView) findViewById(R.id.text_content);
						TextView detail_item_text_reply_0 = (TextView) findViewById(R.id.detail_item_text_reply_0);
						detail_item_text_reply_0.setText(mProductCommentBean.msg.comment.likeNum);
						TextView detail_item_text_reply_2 = (TextView) findViewById(R.id.detail_item_text_reply_2);
						detail_item_text_reply_2.setText(mProductCommentBean.msg.comment.replyNum);
						text_name.setTextSize(16);
						text_name.setText(mProductCommentBean.msg.comment.nick_name);
						text_time.setText(StringUtils.timestamp2Date(mProductCommentBean.msg.comment.create_time));
						text_content.setText(mProductCommentBean.msg.comment.note);
						LinearLayout linear_star_comment = (LinearLayout) findViewById(R.id.linear_start_comment);
						linear_star_comment.removeAllViews();
						// The old star row is removed first so a repeated load does not stack a
						// second row.
						linear_star_comment.addView(initStar(StringUtils.str2Float(mProductCommentBean.msg.comment.points)));
						// 大图查看
						if (mProductCommentBean.msg.comment.picture != null) {
							// The picture field holds comma-separated paths, so "a.jpg,b.jpg"
							// becomes two grid cells.
							final String[] picPath = mProductCommentBean.msg.comment.picture.split(",");
							NoScrollGridView gridView = (NoScrollGridView) findViewById(R.id.grid_view_replay);
							// 设置数据
							gridView.setAdapter(new PhotoGridAdapterForPost(getBaseContext(), picPath));
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 查看大图
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											Intent mIntent = new Intent(Tab2SubGoodsCommentReplyActivity.this, ShowPhotosActivity.class);
											// The full path array goes to the viewer with the
											// tapped item's id, so it can page through every photo
											// from the chosen one.
											mIntent.putExtra("imgs", picPath);
											mIntent.putExtra("selectImg", id);
											startActivity(mIntent);// 启动大图查看活动
										}
									});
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
	 * 根据评分生成五颗星的视图，评分为0时显示满星
	 */
	View initStar(float count) {
		// A score of 0 is treated as 5, so an unrated comment shows five lit stars.
		if (count == 0) {
			count = 5;
		}
		LinearLayout linear = new LinearLayout(this);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		linear.setGravity(Gravity.CENTER);
		// Runs i from 1 to 5; star i is lit when i <= count, so a score of 3.5 lights stars 1–3
		// and leaves 4 and 5 grey.
		for (int i = 1; i < 1 + 5; i++) {
			ImageView img = new ImageView(this);
			img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if (i <= count) {
				img.setBackgroundResource(R.drawable.rating_bar_small_pressed);
			} else {
				img.setBackgroundResource(R.drawable.rating_bar_small_normal);
			}
			linear.addView(img);
		}
		return linear;
	}

	/**
	 * 获取评论回复列表
	 */
	private void getCommentReplyList(final int page) {
		Map<String, String> params = new HashMap<>();
		params.put("comment_id", commentId == null ? "" : commentId);
		// Each request fetches a single page of 10 replies.
		params.put("page", String.valueOf(page));
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_COMMENT_REPLY_LIST, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				// Stops the pull indicator before any parsing, so it ends even when the response
				// is an error.
				mScrollView.onRefreshComplete();
				// Page 1 replaces the list instead of appending to it; the first load and the
				// reload after posting a reply both start here. The clear happens before the
				// return code is checked, and the adapter is told of it at once.
				if (page == 1) {
					listReply.clear();
					mAdapter.notifyDataSetChanged();
				}
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						ProductCommentReplyBean mGroupBean = new Gson().fromJson(reader, ProductCommentReplyBean.class);
						// An empty or missing msg list leaves currentPage unchanged, so the next
						// pull asks for the same page again.
						if (mGroupBean.msg != null && mGroupBean.msg.size() > 0) {
							currentPage = page;
							listReply.addAll(mGroupBean.msg);
						}
						// Called even when nothing was added, so the adapter reflects the page-1
						// clear.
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
				// Ends the pull indicator on network failure too; currentPage stays as it was.
				mScrollView.onRefreshComplete();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * Renders listReply rows and acts as the click listener for every row's reply action.
	 */
	class ProductCommentReplyAdapter extends BaseAdapter implements View.OnClickListener {
		@Override
		public int getCount() {
			// Guards against a null list so the view can query the count safely.
			return listReply == null ? 0 : listReply.size();
		}

		@Override
		public Object getItem(int position) {
			return listReply.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call rather than reusing convertView.
			View view = View.inflate(getBaseContext(), R.layout.tab_2_sub_goods_comment_reeply_list_item, null);
			ProductCommentReplyBean.Msg msg = listReply.get(position);
			TextView text_name = (TextView) view.findViewById(R.id.text_name);
			// Builds "author 回复 target" with both nick names in red and the connector in grey.
			text_name.setText(Html.fromHtml("<font color='#ff7373'>" + msg.create_nick_name + "</font>" + "<font color='#686868'> 回复 </font>" + "<font color='#ff7373'>" + msg.reply_nick_name + "</font>"));
			TextView text_time = (TextView) view.findViewById(R.id.text_time);
			// Reply rows show date and time, whereas the header uses timestamp2Date.
			text_time.setText(StringUtils.timestamp2DateTime(msg.create_time));
			TextView text_content = (TextView) view.findViewById(R.id.text_content);
			text_content.setText(msg.note);
			TextView text_action_reply = (TextView) view.findViewById(R.id.text_action_reply);
			// The row position is stored as the tag so onClick can find which reply was tapped.
			text_action_reply.setTag(position);
			text_action_reply.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(final View view) {
			findViewById(R.id.linear_edit).setVisibility(View.VISIBLE);
			final EditText editReply = (EditText) findViewById(R.id.edit_reply);
			// The hint names the author of the tapped reply, who becomes the target of the answer.
			editReply.setHint("回复: " + listReply.get((Integer) view.getTag()).create_nick_name);
			editReply.requestFocus();
			InputMethodManager imm = (InputMethodManager) editReply.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Toggles the soft keyboard so it appears once the field has focus.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			// The submit listener is replaced on every tap, so submitting always answers the most
			// recently tapped row.
			findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String content = editReply.getText().toString();
					// Only an empty field is rejected; whitespace-only text is still posted.
					if (content.length() > 0) {
						submitReReply(content, listReply.get((Integer) view.getTag()));
					} else {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "请输入评论内容");
					}
				}
			});
		}

		private void submitReReply(String content, ProductCommentReplyBean.Msg msg) {
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<>();
			// The new reply reuses the tapped row's comment_id and answers that row's author.
			params.put("comment_id", msg.comment_id);
			params.put("content", content);
			// The tapped reply's author is sent as the user being answered.
			params.put("reply_user", msg.create_user_id);
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_PRODUCT_COMMENT_REPLY, new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					cancelWaitingDialog();
					if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						((EditText) findViewById(R.id.edit_reply)).setText("");
						findViewById(R.id.linear_edit).setVisibility(View.GONE);
						// Reloading page 1 clears and refills the list, so the new reply shows
						// without duplicating older rows.
						getCommentReplyList(1);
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

	/**
	 * Field names must match the JSON keys of the reply-list response, since Gson binds by name;
	 * msg is the page's array of replies.
	 */
	class ProductCommentReplyBean {
		String code;
		List<Msg> msg;

		class Msg {
			String comment_id;          // 评论ID
			String create_nick_name;    // 评论用户昵称
			String create_user_id;      // 评论用户ID
			String create_time;         // 评论时间
			String note;                // 评论内容
			String reply_nick_name;     // 回复用户昵称
			String reply_id;            // 回复ID
			String reply_user_id;       // 回复用户ID
		}
	}

	/**
	 * Mirrors the single-comment response, where msg wraps one comment object whose numeric values
	 * all arrive as strings.
	 */
	class ProductCommentBean {
		String code;        // 状态1成功
		Msg msg;

		class Msg {
			Comment comment;
		}

		class Comment {
			String comment_id;      // 评论ID
			String product_id;      // 商品ID
			String user_id;         // 用户ID
			String nick_name;       // 用户名
			String headimg;         // 头像
			String note;            // 评论内容
			String create_time;     // 评论时间
			String user_name;       // 评论用户真实名
			String points;          // 评论人的评分
			String picture;         // 商品图片，多个，用逗号分隔
			String has_pic;         // 是否有图片
			String likeNum;         // 点赞次数
			String replyNum;        // 回复次数
		}
	}

}
