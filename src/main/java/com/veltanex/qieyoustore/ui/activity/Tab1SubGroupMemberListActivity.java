/*
 * Shows a group's members as a paged pull-to-refresh list, ten per page, fetched with a GET
 * carrying group, page and perpage. Pull-down asks for page 1 and pull-up asks for currentPage +
 * 1. The initial load relies on setRefreshing firing the refresh listener. getMembers adds each
 * parsed page to listMember, clearing it first for page 1, and notifies the adapter. Tapping a row
 * opens that member's profile using their user_id.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 部落成员列表
 */
public class Tab1SubGroupMemberListActivity extends BaseActivity {
	// 成员列表
	class GroupMemberListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The null check covers calls made before onCreate creates the list.
			return listMember != null ? listMember.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return listMember.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing convertView.
			View view = View.inflate(Tab1SubGroupMemberListActivity.this,
					R.layout.tab_1_sub_group_member_list_item, null);
			MemberListBean.Msg member = listMember.get(position);
			CircleImageView imgIcon = (CircleImageView) view
					.findViewById(R.id.img_icon);
			ImageUtils.loadImg(imgIcon, member.headimg,
					R.drawable.tab_3_head_icon);
			TextView textTitle = (TextView) view.findViewById(R.id.text_title);
			// 昵称
			textTitle.setText(member.nick_name);
			// 年龄
			TextView textAge = (TextView) view.findViewById(R.id.text_age);
			// An empty age shows as "0岁"; for example "23" becomes "23岁".
			textAge.setText(("".equals(member.age) ? "0" : member.age) + "岁");
			// 部落管理权限
			TextView textAction = (TextView) view.findViewById(R.id.text_action);
			// Admin takes priority: a member with both is_admin and local set to "1" shows only
			// 管理员.
			if ("1".equals(member.is_admin)) {
				textAction.setText("管理员");
			} else if ("1".equals(member.local)) {
				textAction.setText("当地人");
			} else {
				textAction.setText("");
			}
			return view;
		}
	}

	// 刷新列表
	private PullToRefreshListView mListView;
	// 列表适配器
	private GroupMemberListAdapter mGroupMemberListAdapter;
	// 所有成员
	private List<MemberListBean.Msg> listMember;

	private String groupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_1_sub_other_people_forum);
		// 标题
		initActionBar(getActionBarBackBtnView(),
				getActionBarTitleTextView("部落成员"), null);

		// 部落成员
		groupId = getIntent().getStringExtra("groupId");
		mListView = (PullToRefreshListView) findViewById(R.id.list_view);
		// Created before the adapter is attached, so getCount and getView always have a list to
		// read.
		listMember = new ArrayList<MemberListBean.Msg>();
		// 上拉下拉均可刷新
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mGroupMemberListAdapter = new GroupMemberListAdapter();
		mListView.setAdapter(mGroupMemberListAdapter);
		// 分隔线
		mListView.setDividerDrawable(new ColorDrawable(Color
				.parseColor("#e5e5e5")));
		// 刷新事件
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for page 1. currentPage becomes 1 only when that page comes back with code
				// "1", so after a network error the next pull-up still follows the rows shown.
				getMembers(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// After page 2 has loaded, a pull-up requests page 3. If that request fails,
				// currentPage stays at 2 and the next pull-up asks for page 3 again.
				getMembers(currentPage + 1);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent(Tab1SubGroupMemberListActivity.this,
						Tab1SubOtherPeopleInfoActivity.class);
				// id comes from getItemId, which equals the adapter position, so it indexes
				// listMember directly.
				mIntent.putExtra("userId", listMember.get((int) id).user_id);
				startActivity(mIntent);
			}
		});
		// 自动刷新
		mListView.setRefreshing();
	}

	/**
	 * 获取部落成员列表
	 * 
	 * 参数 page 第几页
	 */
	private void getMembers(final int page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("group", groupId == null ? "" : groupId);
		params.put("page", String.valueOf(page));
		// The page size is fixed at 10, and nothing checks for a last page. If msg is missing from
		// a page, addAll throws and the catch shows the parse-error toast.
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(
				RequestURL.getInstance().URL_GROUP_GET_MEMBER,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						// Stops the refresh indicator first, as the error listener also does, so
						// the list never stays stuck in refreshing.
						mListView.onRefreshComplete();
						// Page 1 clears the list before the return code is checked, so a failed
						// refresh leaves the list empty; the adapter is told at once.
						if (page == 1) {
							listMember.clear();
							mGroupMemberListAdapter.notifyDataSetChanged();
						}
						if ("1".equals(getReturnCode(JsonParser
								.asJSONObject(returnStr)))) {
							// Recorded before parsing, so a page that reports code "1" but fails
							// to parse still advances currentPage.
							currentPage = page;
							try {
								JsonReader reader = new JsonReader(
										new StringReader(returnStr));
								reader.setLenient(true);
								MemberListBean mMemberListBean = new Gson()
										.fromJson(reader, MemberListBean.class);
								// Appends, so each pull-up adds its page after the rows already
								// shown.
								listMember.addAll(mMemberListBean.msg);
								mGroupMemberListAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The list is left as it was, so after a network error the rows on screen
						// still match currentPage.
						mListView.onRefreshComplete();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * 部落成员列表
	 */
	class MemberListBean {
		/**
		 * Gson sets these package-private fields by reflection. The adapter reads only headimg,
		 * nick_name, age, is_admin and local, and the click handler reads user_id.
		 */
		String code;
		List<Msg> msg;

		class Msg {
			String nick_name;
			String headimg;
			String age;
			String group_id;
			String create_time;
			String member_id;
			String topics;
			String sex;
			String local;
			String last_visited;
			String is_admin;
			String user_id;
		}
	}
}
