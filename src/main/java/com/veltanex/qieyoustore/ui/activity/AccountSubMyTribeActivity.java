/*
 * Shows the signed-in user's tribes on two swipeable pages: one lists every tribe the user belongs
 * to, and the other lists those the user administers. From here the user can leave a tribe or open
 * its management or detail page. onCreate builds both pages as ListViews over two lists held by
 * this activity, then getMyJoinedTribal fetches one response that fills both lists. Leaving a
 * tribe goes through showAffirmDialog to quit2Group, which posts the quit and removes the entry
 * from both lists. The two tab labels carry the list sizes and are rewritten wherever a list
 * changes.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.Msg;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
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
 * 我的部落
 */
public class AccountSubMyTribeActivity extends BaseActivity {

	private ViewPager mViewPager;

	/**
	 * Tab labels whose text holds the current list sizes and whose colour marks the selected page.
	 */
	private TextView textTab0;
	private TextView textTab1;

	/**
	 * The joined adapter is built with type 0 and renders a quit button; the managed adapter is
	 * built with type 1 and renders a manage button.
	 */
	private MyTribeListAdapter mAdapterJoin;
	private MyTribeListAdapter mAdapterManage;

	// 部落列表相关
	private ListView mListView0;
	private ListView mListView1;
	/**
	 * Every tribe in the list response goes here; the managed list holds a subset of these same
	 * objects, those whose is_admin is "1".
	 */
	private List<MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.Msg> listTribalJoin;
	private List<MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.Msg> listTribalManage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_3_sub_mycollect_activity);

		initActionBarTitle("我的部落");
		initActionBarBackBtn();
		// Only a user whose stored role is "innholder" gets the create button; any other role, or
		// no stored role, gets a bar with no right view.
		if ("innholder".equals(UserData.getString(getBaseContext(), UserData.KEY_USER_ROLE, ""))) {
			TextView rightView = (TextView) getActionBarRightTextView("  创建  ");
			rightView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent mIntent = new Intent(AccountSubMyTribeActivity.this, AccountSubMyTribeCreateActivity.class);
					mIntent.putExtra("fromActivity", "AccountSubMyTribeActivity");
					startActivity(mIntent);
				}
			});
			initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("我的部落"), rightView);
		} else {
			initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("我的部落"), null);
		}

		textTab0 = (TextView) findViewById(R.id.text_tab_0);
		// Counts start at zero and are replaced only once the list request succeeds with at least
		// one tribe.
		textTab0.setText("加入的部落(0)");
		textTab0.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});

		textTab1 = (TextView) findViewById(R.id.text_tab_1);
		textTab1.setText("管理的部落(0)");
		textTab1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mViewPager.setCurrentItem(1, true);
			}
		});

		// The pager holds plain ListViews: page 0 is the joined list and page 1 the managed list,
		// matching the tab click handlers above.
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		List<View> listFragment = new ArrayList<View>();
		// 加入的部落
		mListView0 = new ListView(this);
		listTribalJoin = new ArrayList<MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.Msg>();
		mAdapterJoin = new MyTribeListAdapter(0, listTribalJoin);
		mListView0.setAdapter(mAdapterJoin);
		mListView0.setDividerHeight(0);
		listFragment.add(mListView0);
		// 管理的部落
		mListView1 = new ListView(this);
		listTribalManage = new ArrayList<MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.Msg>();
		mAdapterManage = new MyTribeListAdapter(1, listTribalManage);
		mListView1.setAdapter(mAdapterManage);
		mListView1.setDividerHeight(0);
		listFragment.add(mListView1);

		mViewPager.setAdapter(new MyViewPagerAdapter(listFragment));
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			// Only two pages exist, so any position other than 0 is the managed page; the selected
			// tab turns green and the other grey.
			public void onPageSelected(int position) {
				if (position == 0) {
					textTab0.setTextColor(Color.parseColor("#58be21"));
					textTab1.setTextColor(Color.parseColor("#7e7e7e"));
				} else {
					textTab0.setTextColor(Color.parseColor("#7e7e7e"));
					textTab1.setTextColor(Color.parseColor("#58be21"));
				}
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

		// One request fills both pages.
		getMyJoinedTribal(1);
	}

	/** 我加入的部落 */
	private void getMyJoinedTribal(final int page) {
		// The page argument does not go into the request; it only reaches currentPage, and only
		// when the response carries at least one tribe.
		showWaitingDialog(null);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_GROUP, new Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();
				// Both lists are cleared on every response, before the return code is checked, and
				// their adapters are told at once.
				listTribalJoin.clear();
				listTribalManage.clear();
				mAdapterJoin.notifyDataSetChanged();
				mAdapterManage.notifyDataSetChanged();
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						// 使用宽松模式解析
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						// Lenient mode lets Gson accept input that strict parsing would reject;
						// any exception thrown while parsing falls to the catch below, which shows
						// a parse-error toast.
						reader.setLenient(true);
						MyJoninedTribalBean mTribalBean = new Gson().fromJson(reader, MyJoninedTribalBean.class);
						// With no tribes, the lists stay empty from the clear above and the tab
						// labels keep whatever text they had.
						if (mTribalBean.msg != null && mTribalBean.msg.size() > 0) {
							currentPage = page;
							for (Msg msg : mTribalBean.msg) {
								// Example: three tribes where one has is_admin "1" give a joined
								// list of 3 and a managed list of 1, labelled 加入的部落(3) and
								// 管理的部落(1).
								if ("1".equals(msg.is_admin)) {
									listTribalManage.add(msg);
								}
								// 所有的都属于“我加入的”
								listTribalJoin.add(msg);
							}
							mAdapterJoin.notifyDataSetChanged();
							mAdapterManage.notifyDataSetChanged();
							textTab0.setText(String.format("加入的部落(%d)", listTribalJoin.size()));
							textTab1.setText(String.format("管理的部落(%d)", listTribalManage.size()));
						}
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
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, null);
	}

	/** 退出部落时的提示 */
	private void showAffirmDialog(final Msg msg) {
		AlertDialog.Builder builder = new Builder(AccountSubMyTribeActivity.this);
		builder.setTitle("提示");
		builder.setMessage("您确定要退出该部落吗？");
		// The positive button is labelled 取消 and only closes the dialog; the negative button,
		// labelled 确定, is the one that leaves the tribe.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 退出部落
				quit2Group(msg);
			}
		});
		builder.create().show();
	}

	/** 退出部落 */
	private void quit2Group(final Msg msg) {
		showWaitingDialog("退出中...");
		Map<String, String> params = new HashMap<String, String>();
		// The tribe is named by its group_id, and act set to quit marks the request on
		// URL_GROUP_JOIN as a leave.
		params.put("group", msg.group_id);
		params.put("act", "quit");
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN, new Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				cancelWaitingDialog();
				DebugLog.systemOut("returnStr=" + returnStr);
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "退出成功");
							// This removes the entry by equals() from the joined list, and from the
							// managed list where a tribe the user administers sits too.
							listTribalJoin.remove(msg);
							textTab0.setText(String.format("加入的部落(%d)", listTribalJoin.size()));
							mAdapterJoin.notifyDataSetChanged();
							// ArrayList.remove leaves the list unchanged when the object is
							// absent, so a tribe the user does not administer needs no check here.
							listTribalManage.remove(msg);
							textTab1.setText(String.format("管理的部落(%d)", listTribalManage.size()));
							mAdapterManage.notifyDataSetChanged();
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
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
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * Renders one page: row 0 is a header, each later row is a tribe, and tribeType picks the
	 * action button (0 quit, 1 manage).
	 */
	class MyTribeListAdapter extends BaseAdapter {
		private int tribeType;
		private List<Msg> listTribal;// 部落列表

		public MyTribeListAdapter(int tribeType, List<Msg> listTribal) {
			this.tribeType = tribeType;
			this.listTribal = listTribal;
		}

		@Override
		public int getCount() {
			// Adds one row for the header: three tribes give a count of 4, while a null list gives
			// 0 and shows no header.
			return listTribal == null ? 0 : listTribal.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the tribe; code that needs the tribe must index the list
			// with position minus one.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			// convertView is never reused, so every call inflates a fresh row.
			View view;
			if (location == 0) {
				// 列表头
				view = View.inflate(AccountSubMyTribeActivity.this, R.layout.simple_group_list_item_tag, null);
			} else {
				view = View.inflate(AccountSubMyTribeActivity.this, R.layout.account_sub_my_tribe_list_item, null);
				view.setBackgroundResource(R.drawable.bg_white_selector);
				// 按钮
				TextView textAction = (TextView) view.findViewById(R.id.text_action);
				// The tag is the list index shifted past the header: location 2 tags index 1.
				textAction.setTag(location - 1);
				if (tribeType == 0) {
					textAction.setText("退出部落");
					textAction.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int tag = (Integer) v.getTag();
							DebugLog.systemOut("取消关注-->tag--->" + tag);
							// Reads listTribalJoin directly, which for the type-0 adapter is the
							// same list this adapter renders.
							showAffirmDialog(listTribalJoin.get(tag));
						}
					});
				} else {
					textAction.setText("管理");
					textAction.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent mIntent = new Intent(AccountSubMyTribeActivity.this, AccountSubMyTribeManageActivity.class);
							// The tag set above maps the clicked button back to its tribe in this
							// adapter's own list.
							mIntent.putExtra("groupId", listTribal.get((Integer) v.getTag()).group_id);
							startActivity(mIntent);
						}
					});
				}
				// 其他的初始化
				Msg msg = listTribal.get(location - 1);
				TextView textTitle = (TextView) view.findViewById(R.id.text_title);
				textTitle.setText(msg.group_name);
				TextView textSubTitle = (TextView) view.findViewById(R.id.text_subtitle);
				// Shows the tribe's topic and member counts as the server's strings.
				textSubTitle.setText(String.format("帖子%s     关注%s", msg.group_topics, msg.members));
				// 部落头像
				CircleImageView imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
				ImageUtils.loadImg(imgIcon, msg.group_img, R.drawable.tab_3_head_icon);
				// 点击进入部落详情页
				imgIcon.setTag(msg.group_id);
				imgIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mIntent = new Intent(AccountSubMyTribeActivity.this, Tab1SubGroupIndexPageActivity.class);
						mIntent.putExtra("groupId", String.valueOf(v.getTag()));
						startActivity(mIntent);
					}
				});

			}
			return view;
		}
	}
}
