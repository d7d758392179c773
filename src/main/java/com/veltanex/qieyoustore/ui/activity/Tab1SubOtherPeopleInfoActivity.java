/*
 * Shows another user's profile card. onCreate reads the target user id from the launching intent
 * and builds a ListView whose header holds the name and avatar. It then sends one GET for the
 * card. A successful response is parsed with Gson into OtherPeopleBean, its groups are appended to
 * listTribal, and the header and SelectTribalListAdapter are rebound from that shared bean. The
 * adapter places six fixed rows around the groups, and the item click listener maps the same
 * positions to activities, so the two must change together.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab1SubOtherPeopleInfoActivity extends BaseActivity {

	/**
	 * Inflated once by initHeadView and reused; later calls only rebind the name and avatar.
	 */
	private View headView;

	/**
	 * Stays null until a response with code "1" parses; every reader checks it, then msg and user,
	 * before use.
	 */
	private OtherPeopleBean mOtherPeopleBean;

	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_item_3_fragment);

		// May be null; the request then sends an empty user parameter, while the click intents
		// pass the null on unchanged.
		userId = getIntent().getStringExtra("userId");
		// Must run before the request, because the response callback writes into listTribal and
		// mAdapter, which initListView creates.
		initListView();

		getOtherPepleInfo(1);
	}

	/**
	 * Inflates and wires the header on the first call and rebinds the user data on every call;
	 * with no bean yet the name is cleared and the avatar keeps its layout default.
	 */
	private View initHeadView() {
		if (headView == null) {
			headView = View
					.inflate(this, R.layout.account_sub_my_info_head_view,
							null);

			LinearLayout linearBtnBack = (LinearLayout) headView.findViewById(R.id.linea_btn_back);
			linearBtnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// The head layout is shared with an editable profile, so the edit icon and location
			// block are hidden for another user.
			headView.findViewById(R.id.img_edit).setVisibility(View.GONE);
			headView.findViewById(R.id.linear_local).setVisibility(View.GONE);
		}

		TextView textName = (TextView) headView
				.findViewById(R.id.text_name);
		if (mOtherPeopleBean != null && mOtherPeopleBean.msg != null
				&& mOtherPeopleBean.msg.user != null) {
			textName.setText(mOtherPeopleBean.msg.user.nick_name);

			CircleImageView imageIcon = (CircleImageView) headView
					.findViewById(R.id.img_head);
			ImageUtils.loadImg(imageIcon,
					mOtherPeopleBean.msg.user.headimg,
					R.drawable.tab_3_head_icon);
		} else {
			textName.setText("");
		}

		return headView;
	}

	private void initListView() {
		ListView mListView = (ListView) findViewById(R.id.list_more);
		// The header is added before setAdapter, so the header row reports id -1, which the id >=
		// 0 check below skips; other rows report their adapter position through getItemId.
		mListView.addHeaderView(initHeadView());
		listTribal = new ArrayList<OtherPeopleBean.Msg.Group>();
		mAdapter = new SelectTribalListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(1);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ids equal adapter positions. With 3 groups the count is 9: 0 tag, 1 tribe row,
				// 2-4 groups, 5 tag, 6 Q&A, 7 pick-up, 8 travel notes; ids 0 and 5 match no branch
				// and open nothing.
				if (id >= 0) {
					Intent mIntent = null;
					if (id == 1) {// 部落
						mIntent = new Intent(Tab1SubOtherPeopleInfoActivity.this,
								Tab1SubOtherPeopleGroupListActivity.class);
						mIntent.putExtra("type", "group");
						mIntent.putExtra("userId", userId);

					} else if (id == listTribal.size() + 6 - 1) {// 游记
						mIntent = new Intent(Tab1SubOtherPeopleInfoActivity.this,
								Tab1SubOtherPeopleForumActivity.class);
						mIntent.putExtra("type", "tour");
						mIntent.putExtra("userId", userId);

					} else if (id == listTribal.size() + 6 - 2) {// 捡人
						mIntent = new Intent(Tab1SubOtherPeopleInfoActivity.this,
								Tab1SubOtherPeopleForumActivity.class);
						mIntent.putExtra("type", "jianren");
						mIntent.putExtra("userId", userId);

					} else if (id == listTribal.size() + 6 - 3) {// 问答
						mIntent = new Intent(Tab1SubOtherPeopleInfoActivity.this,
								Tab1SubOtherPeopleForumActivity.class);
						mIntent.putExtra("type", "wenda");
						mIntent.putExtra("userId", userId);

					} else if (id >= 2 && id - 2 < listTribal.size()) {
						mIntent = new Intent(Tab1SubOtherPeopleInfoActivity.this,
								Tab1SubGroupIndexPageActivity.class);
						mIntent.putExtra("groupId",
								listTribal.get((int) id - 2).group_id);
					}
					if (mIntent != null) {
						startActivity(mIntent);
					}
				}
			}
		});
	}

	/***
	 * 获取其他人的个人卡片
	 * 
	 * @param page
	 */
	private void getOtherPepleInfo(final int page) {
		// page is stored in currentPage only when the response brings at least one group; onCreate
		// calls this once with 1.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", userId == null ? "" : userId);

		RequestManager.getInstance().doGet(RequestURL.getInstance()
				.URL_USER_OTHER_PEPLE_CARD, new Response.Listener<String>() {

			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();

				// Only code "1" counts as success; any other code shows the server's message from
				// getReturnMsg.
				if ("1".equals(getReturnCode(JsonParser
						.asJSONObject(returnStr)))) {
					try {
						JsonReader reader = new JsonReader(new StringReader(
								returnStr));
						// Lenient mode lets Gson accept JSON that strict parsing would reject; any
						// parse error, or a null before the checks below, lands in the catch and
						// shows a toast.
						reader.setLenient(true);
						Gson gson = new Gson();
						mOtherPeopleBean = gson.fromJson(reader,
								OtherPeopleBean.class);

						if (mOtherPeopleBean.msg != null
								&& mOtherPeopleBean.msg.group_list != null
								&& mOtherPeopleBean.msg.group_list.size() > 0) {
							currentPage = page;
							// Appends rather than replaces, so listTribal grows with each
							// successful response.
							listTribal.addAll(mOtherPeopleBean.msg.group_list);
						}

						// Rebinds the header now that the bean is filled; notifyDataSetChanged
						// makes the list recount as size + 6.
						initHeadView();
						mAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else {
					MyToast.getInstance().showFaceViewInCenter(
							MyToast.TOAST_FAILED_VIEW,
							getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The waiting dialog is dismissed on both the success and error paths.
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
						getVolleyErrorMsg(error));
			}
		}, params);
	}

	private List<OtherPeopleBean.Msg.Group> listTribal;

	class SelectTribalListAdapter extends BaseAdapter implements
			View.OnClickListener {

		@Override
		public int getCount() {
			// Six fixed rows: two section tags plus the tribe, Q&A, pick-up and travel-note rows.
			return listTribal == null ? 0 : listTribal.size() + 6;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// The click listener relies on the id being the position.
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Tag rows also report enabled, so taps on them reach the listener, which ignores
			// them.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Position 0 is the tag above the tribe row; count - 4 is the tag after the last
			// group. With no groups the count is 6, so that tag sits at position 2.
			if (position == 0 || position == (getCount()) - 4) {
				view = View.inflate(Tab1SubOtherPeopleInfoActivity.this,
						R.layout.simple_group_list_item_tag, null);

			} else if (position == 1 || position == (getCount()) - 3
					|| position == (getCount()) - 2
					|| position == (getCount()) - 1) {
				view = View.inflate(Tab1SubOtherPeopleInfoActivity.this,
						R.layout.simple_group_list_item, null);
				ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
				TextView textTitle = (TextView) view.findViewById(R.id.text_title);
				TextView textSubTitle = (TextView) view
						.findViewById(R.id.text_sub_title);

				if (position == 1) {
					textTitle.setText("部落");
					imgIcon.setBackgroundResource(R.drawable.account_sub_myinfo_list_icon_0);
					if (mOtherPeopleBean != null && mOtherPeopleBean.msg != null
							&& mOtherPeopleBean.msg.user != null) {
						// Counts arrive from the server as strings and are shown unchanged.
						textSubTitle.setText(mOtherPeopleBean.msg.user.group_count);
					} else {
						textSubTitle.setText("");
					}
				} else if (position == (getCount()) - 3) {
					textTitle.setText("问答");
					imgIcon.setBackgroundResource(R.drawable.account_sub_myinfo_list_icon_1);
					if (mOtherPeopleBean != null && mOtherPeopleBean.msg != null
							&& mOtherPeopleBean.msg.user != null) {
						textSubTitle.setText(mOtherPeopleBean.msg.user.wenda_count);
					} else {
						textSubTitle.setText("");
					}
				} else if (position == (getCount()) - 2) {
					textTitle.setText("捡人");
					imgIcon.setBackgroundResource(R.drawable.account_sub_myinfo_list_icon_2);
					if (mOtherPeopleBean != null && mOtherPeopleBean.msg != null
							&& mOtherPeopleBean.msg.user != null) {
						textSubTitle.setText(mOtherPeopleBean.msg.user.jianren_count);
					} else {
						textSubTitle.setText("");
					}
				} else if (position == (getCount()) - 1) {
					textTitle.setText("游记");
					imgIcon.setBackgroundResource(R.drawable.account_sub_myinfo_list_icon_3);
					if (mOtherPeopleBean != null && mOtherPeopleBean.msg != null
							&& mOtherPeopleBean.msg.user != null) {
						textSubTitle.setText(mOtherPeopleBean.msg.user.tour_count);
					} else {
						textSubTitle.setText("");
					}
				}

			} else {
				view = View.inflate(Tab1SubOtherPeopleInfoActivity.this,
						R.layout.main_tab_sub_publish_select_tribal_list_item,
						null);

				// Positions 2 to size + 1 reach this branch, mapping to indexes 0 to size - 1.
				OtherPeopleBean.Msg.Group msg = listTribal.get(position - 2);

				TextView textTitle = (TextView) view
						.findViewById(R.id.text_title);
				textTitle.setText(msg.group_name);

				view.findViewById(R.id.text_line).setVisibility(View.GONE);

				final TextView textSubTitle = (TextView) view
						.findViewById(R.id.text_subtitle);
				textSubTitle.setText(String.format("帖子%s     关注%s",
						msg.group_topics, msg.members));

				view.findViewById(R.id.check_box).setVisibility(View.GONE);
				view.findViewById(R.id.linear_action).setVisibility(
						View.VISIBLE);

				LinearLayout linearAction = (LinearLayout) view
						.findViewById(R.id.linear_action);
				// The tag carries the adapter position so a listener can tell which group's action
				// was tapped.
				linearAction.setTag(position);
				// "noable" hides the join action entirely; otherwise join_time and waiting choose
				// between joined, pending and enabled.
				if ("noable".equals(msg.join_method)) {
					linearAction.setVisibility(View.GONE);
				} else {
					linearAction.setVisibility(View.VISIBLE);
					TextView textAction = (TextView) view
							.findViewById(R.id.text_action);
					if (!"".equals(StringUtils.getStr(msg.join_time))
							&& !"0".equals(StringUtils.getStr(msg.join_time))) {
						// For example, join_time "12345" with waiting "1" shows 审核中. Join_time
						// "12" shows 已加入. Join_time "0" or empty leaves the action enabled with
						// the layout's default text.
						if (StringUtils.getStr(msg.join_time).length() < 5
								|| !"1".equals(msg.waiting)) {
							textAction.setText("已加入");
							linearAction.setEnabled(false);
						} else {
							textAction.setText("审核中");
							linearAction.setEnabled(false);
						}
					} else {
						linearAction.setEnabled(true);
					}
				}

				CircleImageView imgIcon = (CircleImageView) view
						.findViewById(R.id.img_icon);
				ImageUtils.loadImg(imgIcon, msg.group_img,
						R.drawable.tab_3_head_icon);
			}

			return view;
		}

		@Override
		public void onClick(View v) {
			// Assumes the clicked view is a CheckBox; when checked, it returns RESULT_OK with the
			// launching intent and closes the screen.
			CheckBox checkBox = (CheckBox) v;
			if (checkBox.isChecked()) {
				Intent mIntent = getIntent();
				setResult(RESULT_OK, mIntent);
				finish();
			}
		}

	}

	private SelectTribalListAdapter mAdapter;

	/**
	 * Gson target with no annotations, so field names must match the JSON keys exactly; every
	 * value is declared as a String.
	 */
	class OtherPeopleBean {
		String code;

		Msg msg;

		class Msg {
			User user;
			List<Group> group_list;

			/**
			 * One tribe entry; getView reads name, topic and member counts, join fields and image,
			 * and the click listener reads group_id.
			 */
			class Group {
				String admins;
				String create_by;
				String create_time;
				String group_id;
				String group_img;
				String group_name;
				String group_topics;
				String is_del;
				String join_method;
				String join_time;
				String members;
				String note;
				String today_topics;
				String waiting;
				String waiting_verify;
			}

			/**
			 * The header uses nick_name and headimg, and the four count rows use the *_count
			 * fields.
			 */
			class User {
				String age;
				String group_count;
				String headimg;
				String jianren_count;
				String local;
				String nick_name;
				String sex;
				String tour_count;
				String user_id;
				String wenda_count;
			}
		}
	}
}
