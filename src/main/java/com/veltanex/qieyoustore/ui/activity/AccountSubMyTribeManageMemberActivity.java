/*
 * Shows a group's members in two swipeable tabs, confirmed members and members awaiting approval,
 * and lets the viewer remove a member or accept or ignore a request. onCreate builds one
 * pull-to-refresh list per tab, each with its own backing list and adapter, and places both in a
 * ViewPager. Pulls call getMembers, whose reply replaces or extends the matching list, stores its
 * page number and updates the tab label count. Row buttons reach modifyMember, deletion through
 * showAffirmDialog first; modifyMember posts the action, then either drops the row locally or
 * refreshes both tabs.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import org.json.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSubMyTribeManageMemberActivity extends BaseActivity {

	/**
	 * List view, backing list and adapter for the confirmed-member tab, page 0 of the pager; the
	 * adapter holds this same list instance, so edits to it show after notifyDataSetChanged.
	 */
	private PullToRefreshListView mPullToRefreshListVerified;
	private MyTribeListAdapter mAdapterVerified;
	private List<MemberListBean.Msg> listMemberVerified;
	/**
	 * Last page of confirmed members merged into the list; it starts at 0, so a pull-up before any
	 * load asks for page 1. It is set only when a reply with a msg array arrives.
	 */
	public int currentPageVerified;
	/**
	 * Same trio for the waiting tab, page 1 of the pager.
	 */
	private PullToRefreshListView mPullToRefreshListWaiting;
	private MyTribeListAdapter mAdapterWaiting;
	private List<MemberListBean.Msg> listMemberWaiting;
	/**
	 * Last page of waiting members loaded, advanced the same way as currentPageVerified.
	 */
	public int currentPageWaiting;
	
	private TextView textTabVerified;
	private TextView textTabWaiting;
	private ViewPager mViewPager;
	
	/**
	 * Group id from the launching intent; requests send an empty string when the extra is absent.
	 */
	private String groupId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_3_sub_mycollect_activity);

		initActionBarTitle("成员管理");
		initActionBarBackBtn();
		
		groupId = getIntent().getStringExtra("groupId");

		textTabVerified = (TextView) findViewById(R.id.text_tab_0);
		textTabVerified.setText("部落成员(0)");
		// The tab click handlers read mViewPager only when tapped, so assigning it further down is
		// enough.
		textTabVerified.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
		textTabWaiting = (TextView) findViewById(R.id.text_tab_1);
		textTabWaiting.setText("待确认成员(0)");
		textTabWaiting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.view_pager);

		// Pager pages in index order, confirmed list first and waiting list second; the tab
		// handlers and the page listener rely on this order.
		List<View> listFragment = new ArrayList<View>();

		// 下拉刷新
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Mode.BOTH enables both pull-down and pull-up on the list.
		mPullToRefreshListVerified = new PullToRefreshListView(this, PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListVerified.setLayoutParams(mLayoutParams);
		listMemberVerified = new ArrayList<MemberListBean.Msg>();
		// tribeType 0 makes the adapter draw confirmed-member rows with a delete action.
		mAdapterVerified = new MyTribeListAdapter(0, listMemberVerified);
		mPullToRefreshListVerified.setAdapter(mAdapterVerified);
		mPullToRefreshListVerified.setBackgroundColor(Color.WHITE);
		// Pull-down reloads page 1 and pull-up asks for the page after currentPageVerified.
		// A page-1 reply makes the handler clear that tab's list first.
		mPullToRefreshListVerified.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullDownToRefresh");
				isRefresh = true;
				getMembers(1, "verified");
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				getMembers(currentPageVerified + 1, "verified");
			}

		});
		listFragment.add(mPullToRefreshListVerified);

		// 下拉刷新待确认成员
		mPullToRefreshListWaiting = new PullToRefreshListView(this, PullToRefreshBase.Mode.BOTH);
		mPullToRefreshListWaiting.setLayoutParams(mLayoutParams);

		listMemberWaiting = new ArrayList<MemberListBean.Msg>();
		// tribeType 1 makes the adapter draw accept and ignore actions instead.
		mAdapterWaiting = new MyTribeListAdapter(1, listMemberWaiting);
		mPullToRefreshListWaiting.setAdapter(mAdapterWaiting);
		mPullToRefreshListWaiting.setBackgroundColor(Color.WHITE);

		// Mirrors the confirmed tab's listener, using type "waiting" and currentPageWaiting.
		mPullToRefreshListWaiting
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						DebugLog.systemOut("onPullDownToRefresh");
						isRefresh = true;
						getMembers(1, "waiting");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						DebugLog.systemOut("onPullUpToRefresh");
						isRefresh = false;
						getMembers(currentPageWaiting + 1, "waiting");
					}

				});

		listFragment.add(mPullToRefreshListWaiting);

		// Nothing else in onCreate requests members, so each tab's first load rests on these calls
		// reaching the refresh listeners above; both requests then run side by side.
		mPullToRefreshListVerified.setRefreshing();
		mPullToRefreshListWaiting.setRefreshing();
		
		mViewPager.setAdapter(new MyViewPagerAdapter(listFragment));
		
		// Colors the selected tab label with the first color and the other with the second; only
		// index 0 counts as the confirmed tab, any other index as the waiting tab.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (position == 0) {
					textTabVerified.setTextColor(Color.parseColor("#58be21"));
					textTabWaiting.setTextColor(Color.parseColor("#7e7e7e"));
				} else {
					textTabVerified.setTextColor(Color.parseColor("#7e7e7e"));
					textTabWaiting.setTextColor(Color.parseColor("#58be21"));
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Row adapter shared by both tabs: position 0 is a header row and position n shows member n-1,
	 * so 3 members give 4 rows. tribeType picks which action buttons a row shows.
	 */
	class MyTribeListAdapter extends BaseAdapter {
		
		private List<MemberListBean.Msg> listMember;
		private int tribeType;

		public MyTribeListAdapter(int tribeType, List<MemberListBean.Msg> listMember) {
			this.tribeType = tribeType;
			this.listMember = listMember;
		}

		@Override
		public int getCount() {
			// one extra row for the header at position 0
			return listMember == null ? 0 : listMember.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return listMember.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// A new row is inflated on every call and convertView is never reused. Fields left unset,
			// such as an empty age, keep the layout defaults.
			if (position == 0) {
				view = View.inflate(AccountSubMyTribeManageMemberActivity.this,
						R.layout.simple_group_list_item_tag, null);
			} else {
				view = View
						.inflate(AccountSubMyTribeManageMemberActivity.this,
								R.layout.account_sub_my_tribe_member_list_item,
								null);
				// Position minus one skips the header; position 3 shows the third member, at index
				// 2.
				MemberListBean.Msg msg = listMember.get(position - 1);
				
				CircleImageView imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
				ImageUtils.loadImg(imgIcon, msg.headimg, R.drawable.tab_3_head_icon);
				
				TextView textTitle = (TextView) view.findViewById(R.id.text_title);
				textTitle
						.setText(msg.nick_name);
				
				TextView textAge = (TextView) view.findViewById(R.id.text_age);
				// A null or empty age leaves the age field unset; otherwise the years suffix is
				// appended.
				if (msg.age != null && !"".equals(msg.age)) {
					textAge.setText(msg.age + "岁");
				}
				TextView textJionTime = (TextView) view.findViewById(R.id.text_subtitle);
				// Shows create_time converted by StringUtils.timestamp2Date, then topics exactly
				// as received.
				textJionTime
						.setText(String.format("%s加入    %s贴",
								StringUtils.timestamp2Date(msg.create_time), msg.topics));
				
				// Confirmed tab: the accept/ignore block is hidden, and delete shows for every
				// member whose is_admin is not "1", so administrators cannot be removed here.
				if (tribeType == 0) {
					view.findViewById(R.id.linear_action).setVisibility(View.GONE);
					if ("1".equals(msg.is_admin)) {
						view.findViewById(R.id.text_action_delete).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.text_action_delete).setVisibility(View.VISIBLE);
					}
					TextView textActionDelete = (TextView) view.findViewById(R.id.text_action_delete);
					// The row position is kept in the tag and read back at click time; minus one
					// gives the index into listMemberVerified, the same list object this adapter
					// holds.
					textActionDelete.setTag(position);
					textActionDelete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Deletion goes through a confirmation dialog first, unlike accept and
							// ignore.
							showAffirmDialog("delmember", listMemberVerified.get((Integer) v.getTag() - 1));
						}
					});
				} else {
					// Waiting tab: accept and ignore show, delete is hidden, and each button tags
					// its row position the same way.
					view.findViewById(R.id.linear_action).setVisibility(View.VISIBLE);
					view.findViewById(R.id.text_action_delete).setVisibility(View.GONE);
					TextView textActionAccept = (TextView) view.findViewById(R.id.text_action_accept);
					textActionAccept.setTag(position);
					textActionAccept.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Accept and ignore post at once, with no confirmation.
							modifyMember("allow", listMemberWaiting.get((Integer) v.getTag() - 1));
						}
					});
					TextView textActionIgnore = (TextView) view.findViewById(R.id.text_action_ignore);
					textActionIgnore.setTag(position);
					textActionIgnore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							modifyMember("ignore", listMemberWaiting.get((Integer) v.getTag() - 1));
						}
					});
				}
			}
			return view;
		}

	}
	
	/**
	 * 获取成员
	 */
	private void getMembers(final int pageNum, final String type) {
		// Requests one page of 10 members of the given type, "verified" or "waiting"; the reply
		// handler treats any type other than "verified" as waiting.
		Map<String, String> params = new HashMap<String, String>();
		params.put("group", groupId == null ? "" : groupId);
		params.put("type", type);
		params.put("page", String.valueOf(pageNum));
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(
				RequestURL.getInstance().URL_GROUP_GET_MEMBER,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						// One handler serves both tabs, so any reply stops the refresh indicator
						// on both lists.
						mPullToRefreshListVerified.onRefreshComplete();
						mPullToRefreshListWaiting.onRefreshComplete();
						JSONObject returnObj = JsonParser
								.asJSONObject(returnStr);
						String code = getReturnCode(returnObj);
						if ("1".equals(code)) {
							try {
								// Parses the raw reply a second time, with Gson in lenient mode,
								// into MemberListBean; field names must match the JSON keys. Any
								// exception lands in the catch below and shows a parse-error
								// toast.
								JsonReader reader = new JsonReader(new StringReader(returnStr));
						        reader.setLenient(true);
								MemberListBean memberListBean = new Gson().fromJson(reader, MemberListBean.class);
								// A reply without a msg array changes nothing, not even the stored
								// page number.
								if (memberListBean.msg != null) {
									// Page 1 replaces the tab's list and later pages append: page
									// 1 with 10 members, then page 2 with 4, leaves 14 rows.
									if (pageNum == 1) {
										if ("verified".equals(type)) {
											listMemberVerified.clear();
										} else {
											listMemberWaiting.clear();
										}
									}
									
									if ("verified".equals(type)) {
										currentPageVerified = pageNum;
										listMemberVerified.addAll(memberListBean.msg);
										// The label counts members loaded so far, so the example
										// above shows 部落成员(14), whatever the group's real size.
										textTabVerified.setText(String.format("部落成员(%d)", listMemberVerified.size()));
										mAdapterVerified.notifyDataSetChanged();
									} else {
										currentPageWaiting = pageNum;
										listMemberWaiting.addAll(memberListBean.msg);
										textTabWaiting.setText(String.format("待确认成员(%d)", listMemberWaiting.size()));
										mAdapterWaiting.notifyDataSetChanged();
									}
								}
							} catch (Exception e) {
								// JSON解析异常
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
										"数据解析错误");

							}
						} else {
							// 请求失败
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(returnObj));
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// 请求失败
						mPullToRefreshListVerified.onRefreshComplete();
						mPullToRefreshListWaiting.onRefreshComplete();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
								getVolleyErrorMsg(error));
					}
				}, params);
	}
	
	/**
	 * Gson target for the member list reply: a code and a msg array of member records, every field
	 * kept as a string.
	 */
	class MemberListBean {
		class Msg {
			String	age;
			/**
			 * An is_admin of "1" hides the delete button for that member.
			 */
			String	is_admin;
			String	last_visited;
			String	local;
			String	headimg;
			String	user_id;
			String	group_id;
			String	create_time;
			String	sex;
			String	nick_name;
			/**
			 * member_id is the id modifyMember sends for this member.
			 */
			String	member_id;
			String	topics;
		}
		String code;
		List<Msg> msg;
	}
	
	/**
	 * Asks before calling modifyMember; only the button labelled 确定 proceeds, and the one labelled
	 * 取消 just closes the dialog.
	 */
	private void showAffirmDialog(final String act, final MemberListBean.Msg msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除该成员吗？");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						modifyMember(act, msg);
					}
				});
		builder.create().show();
	}
	
	private void modifyMember(final String act, final MemberListBean.Msg msg) {
		// The waiting dialog is cancelled on both the response and the error path.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("group", groupId == null ? "" : groupId);
		// Names the member by member_id within the group; act is "delmember", "allow" or "ignore"
		// from the row buttons.
		params.put("member", msg.member_id);
		params.put("act", act);
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_GROUP_MEMBER_MANAGER,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						JSONObject returnObj = JsonParser
								.asJSONObject(returnStr);
						String code = getReturnCode(returnObj);
						if ("1".equals(code)) {
							try {
								// Deletion is applied locally: remove finds the row because msg is
								// the same object held in listMemberVerified, and the label count
								// drops by one.
								if ("delmember".equals(act)) {
									MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
											getReturnMsg(JsonParser.asJSONObject(returnStr)));
									listMemberVerified.remove(msg);
									textTabVerified.setText(String.format("部落成员(%d)", listMemberVerified.size()));
									mAdapterVerified.notifyDataSetChanged();
								} else {
									// Accept and ignore instead put both tabs back into
									// refreshing, so each list and count reloads through its
									// refresh listener.
									mPullToRefreshListVerified.setRefreshing();
									mPullToRefreshListWaiting.setRefreshing();
								}
							} catch (Exception e) {
								// JSON解析异常
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
										"数据解析错误");

							}
						} else {
							// 请求失败
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(returnObj));
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// 请求失败
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
								getVolleyErrorMsg(error));
					}
				}, params);
	}
}
