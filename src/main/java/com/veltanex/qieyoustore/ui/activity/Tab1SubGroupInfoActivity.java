/*
 * Shows one group's profile as a fixed five-row list and lets a member quit the group. onCreate
 * reads the "groupId" extra, attaches the adapter, hides the quit button and calls getGroupInfo.
 * The adapter reads mGroupInfoBean on every getView call, so the rows stay blank until the GET
 * response arrives. A successful response is parsed with Gson into mGroupInfoBean, which refreshes
 * the rows and shows the quit button for members. Tapping the member-count row opens the member
 * list with the parsed msg and groupId. quit2Group posts act=quit and closes the screen on
 * success.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 部落资料
 */
public class Tab1SubGroupInfoActivity extends BaseActivity {
	/**
	 * Has no list of its own: every getView call reads the outer mGroupInfoBean, so
	 * notifyDataSetChanged after a successful load is enough to fill the rows.
	 */
	class GroupInfoListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public GroupInfoListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * 列表固定行数
		 */
		@Override
		public int getCount() {
			// Rows by position: 0 tag header, 1 name, 2 description, 3 member count, 4 member
			// avatars.
			return 5;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, and the click listener in onCreate depends on this by
			// testing id == 3.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Cases 0–2 fall through to case 4, so rows 0, 1, 2 and 4 are disabled; only row 3
			// reaches super, which BaseAdapter answers with true.
			switch (position) {
			case 0:
			case 1:
			case 2:
				// 标签、名称和简介不可以点击
			case 4:// 成员头像不可点击
				return false;
			default:
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and every call inflates a fresh layout, so the different row
			// layouts are never mixed up by recycling.
			View view;
			switch (position) {
			case 0:
				view = mInflater.inflate(
						R.layout.simple_group_list_item_tag, null);
				break;
			case 4:
				view = mInflater.inflate(
						R.layout.account_sub_group_info_list_item, null);
				// Only indexes 0–4 have a matching ImageView; with 8 members, icons 0–4 are filled
				// and indexes 5–7 match no case and do nothing.
				if (mGroupInfoBean != null && mGroupInfoBean.msg != null
						&& mGroupInfoBean.msg.group_member != null) {
					for (int i = 0; i < mGroupInfoBean.msg.group_member.size(); i++) {
						switch (i) {
						case 0:
							CircleImageView imgIcon0 = (CircleImageView) view
									.findViewById(R.id.img_icon_0);
							setImgWithUrl(imgIcon0,
									mGroupInfoBean.msg.group_member.get(i).headimg);
							break;
						case 1:
							CircleImageView imgIcon1 = (CircleImageView) view
									.findViewById(R.id.img_icon_1);
							setImgWithUrl(imgIcon1,
									mGroupInfoBean.msg.group_member.get(i).headimg);
							break;
						case 2:
							CircleImageView imgIcon2 = (CircleImageView) view
									.findViewById(R.id.img_icon_2);
							setImgWithUrl(imgIcon2,
									mGroupInfoBean.msg.group_member.get(i).headimg);
							break;
						case 3:
							CircleImageView imgIcon3 = (CircleImageView) view
									.findViewById(R.id.img_icon_3);
							setImgWithUrl(imgIcon3,
									mGroupInfoBean.msg.group_member.get(i).headimg);
							break;
						case 4:
							CircleImageView imgIcon4 = (CircleImageView) view
									.findViewById(R.id.img_icon_4);
							setImgWithUrl(imgIcon4,
									mGroupInfoBean.msg.group_member.get(i).headimg);
							break;
						}
					}
				}
				break;
			default:
				view = mInflater.inflate(
						R.layout.account_sub_change_my_info_list_item_1, null);
				TextView textTitle = (TextView) view
						.findViewById(R.id.text_title);
				TextView textSubTitle = (TextView) view
						.findViewById(R.id.text_sub_title);
				TextView textSubTitle1 = (TextView) view
						.findViewById(R.id.text_sub_title_1);
				// The value goes in text_sub_title_1 while text_sub_title is cleared, and both are
				// cleared when no group data has loaded yet.
				switch (position) {
				case 1:
					textTitle.setText("部落名称");
					if (mGroupInfoBean != null && mGroupInfoBean.msg != null
							&& mGroupInfoBean.msg.group != null) {
						textSubTitle.setText("");
						textSubTitle1.setText(mGroupInfoBean.msg.group.group_name);
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText("");
					}
					// The arrow is hidden on the name and description rows and shown only on row
					// 3, the one row that isEnabled lets users tap.
					view.findViewById(R.id.img_arrow).setVisibility(View.GONE);
					break;
				case 2:
					textTitle.setText("部落简介");
					if (mGroupInfoBean != null && mGroupInfoBean.msg != null
							&& mGroupInfoBean.msg.group != null) {
						textSubTitle.setText("");
						textSubTitle1.setText(mGroupInfoBean.msg.group.note);
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText("");
					}
					view.findViewById(R.id.img_arrow).setVisibility(View.GONE);
					break;
				case 3:
					textTitle.setText("部落成员");
					if (mGroupInfoBean != null && mGroupInfoBean.msg != null
							&& mGroupInfoBean.msg.group != null) {
						textSubTitle.setText("");
						// members is a server string shown as sent, with no counting or formatting
						// here.
						textSubTitle1.setText(mGroupInfoBean.msg.group.members);
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText("");
					}
					view.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
					break;
				}
				break;
			}
			return view;
		}

		/**
		 * Turns the slot visible before loading; avatar slots for members that are not present
		 * keep the visibility set in the layout. tab_3_head_icon is passed to ImageUtils.loadImg
		 * as its drawable argument.
		 */
		private void setImgWithUrl(ImageView imgView, String url) {
			imgView.setVisibility(View.VISIBLE);
			ImageUtils.loadImg(imgView, url, R.drawable.tab_3_head_icon);
		}
	}

	private ListView mListView;
	private GroupInfoListAdapter mAdapter;
	// 退出部落按钮
	private MyTextView btnLogout;

	private String groupId;
	/**
	 * Stays null until the first response with code "1" has been parsed; the adapter and the click
	 * listener both check for null.
	 */
	private GroupInfoBean mGroupInfoBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_change_my_info_activity);

		// 标题
		initActionBar(getActionBarBackBtnView(),
				getActionBarTitleTextView("部落资料"), null);

		// 部落资料
		groupId = getIntent().getStringExtra("groupId");
		mListView = (ListView) findViewById(R.id.list_view);
		mAdapter = new GroupInfoListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 成员列表
				if (id == 3) {
					Intent mIntent = new Intent(Tab1SubGroupInfoActivity.this,
							Tab1SubGroupMemberListActivity.class);
					mIntent.putExtra("msg", mGroupInfoBean == null ? null
							: mGroupInfoBean.msg);
					mIntent.putExtra("groupId", groupId);
					startActivity(mIntent);
				}
			}
		});
		// 已加入部落才显示退出按钮
		btnLogout = (MyTextView) findViewById(R.id.btn_logout);
		btnLogout.setText("退出部落");
		// Stays hidden unless getGroupInfo finds is_join equal to "1".
		btnLogout.setVisibility(View.GONE);
		// 获取信息
		getGroupInfo();
	}

	private void getGroupInfo() {
		// The dialog is dismissed in both the success and the error listener.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("group", groupId);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_INFO,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						// The return code is read from a quick JSONObject parse. Only when it is
						// "1" is the whole body parsed again with a lenient Gson reader.
						if ("1".equals(getReturnCode(JsonParser
								.asJSONObject(returnStr)))) {
							try {
								JsonReader reader = new JsonReader(
										new StringReader(returnStr));
								reader.setLenient(true);
								mGroupInfoBean = new Gson().fromJson(
										reader, GroupInfoBean.class);
								// Returns before notifyDataSetChanged, so the rows stay blank and
								// the quit button stays hidden, and no toast is shown.
								if (mGroupInfoBean.msg == null
										|| mGroupInfoBean.msg.group == null) {
									return;
								}
								mAdapter.notifyDataSetChanged();
								// is_join "1" means the user already belongs to the group, and
								// only then can they quit.
								if ("1".equals(mGroupInfoBean.msg.group.is_join)) {// 已是成员
									btnLogout.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
								// Any exception from Gson or the field access lands here and shows
								// a generic parse-error toast.
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(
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
	 * Dispatches taps by view id; only btn_logout has a case, and it starts the quit request.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		// 退出部落
		case R.id.btn_logout:
			quit2Group();
			break;
		}
	}

	/**
	 * 退出部落
	 */
	private void quit2Group() {
		showWaitingDialog("退出中...");
		Map<String, String> params = new HashMap<String, String>();
		// A missing groupId is sent as an empty string rather than being left out.
		params.put("group", groupId == null ? "" : groupId);
		params.put("act", "quit");
		// Quitting reuses the group-join endpoint; the "act" value "quit" selects the action.
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						// The dialog is closed before the result is handled, so it never stays
						// open when finish() runs.
						cancelWaitingDialog();
						DebugLog.systemOut("returnStr=" + returnStr);
						if ("1".equals(getReturnCode(JsonParser
								.asJSONObject(returnStr)))) {
							try {
								if ("1".equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
									MyToast.getInstance().showFaceViewInCenter(
											MyToast.TOAST_SUCCESS_VIEW,
											getReturnMsg(JsonParser
													.asJSONObject(returnStr)));
									// 退出部落成功后关闭页面
									finish();
								} else {
									MyToast.getInstance().showFaceViewInCenter(
											MyToast.TOAST_FAILED_VIEW,
											getReturnMsg(JsonParser
													.asJSONObject(returnStr)));
								}
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(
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
	 * 部落信息
	 */
	public class GroupInfoBean {
		public String code;
		public Msg msg;

		/**
		 * Msg and its nested types implement Serializable so that msg can be passed as an Intent
		 * extra to the member-list screen.
		 */
		public class Msg implements Serializable {
			private static final long serialVersionUID = 1L;

			public Group group;

			public class Group implements Serializable {
				private static final long serialVersionUID = 1L;

				/**
				 * Every field is a String as in the JSON. This screen reads only group_name, note,
				 * members and is_join.
				 */
				public String group_id;
				public String join_method;
				public String create_time;
				public String waiting_verify;
				public String group_name;
				public String note;
				public String admins;
				public String group_img;
				public String is_del;
				public String group_topics;
				public String is_join;
				public String create_by;
				public String members;
				public String today_topics;
			}

			/**
			 * Gson fills this from the JSON array. Only headimg of the first five entries is shown
			 * here.
			 */
			public List<GroupMember> group_member;

			public class GroupMember implements Serializable {
				private static final long serialVersionUID = 1L;

				public String nick_name;
				public String group_id;
				public String age;
				public String topics;
				public String headimg;
				public String is_admin;
				public String last_visited;
				public String member_id;
				public String sex;
				public String local;
				public String create_time;
				public String user_id;
			}
		}
	}
}
