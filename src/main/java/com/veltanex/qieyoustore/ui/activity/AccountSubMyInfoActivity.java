/*
 * Shows the user's profile screen: a header with avatar, age, nickname and sex icon read from
 * UserData, above a grouped menu list. initListView builds listData, which holds group-title rows
 * and menu rows interleaved in display order, and listTitle, which holds only the group-title
 * rows. It then attaches the header from initHeadView and hands both lists to SimpleGroupAdapter.
 * Tapping the avatar opens the change-info screen for a result. onActivityResult then refreshes
 * the header, or closes the screen if the user is no longer logged in.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.ui.adapter.SimpleGroupAdapter;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSubMyInfoActivity extends BaseActivity {
	/**
	 * Request code checked in onActivityResult to recognise the return from the change-info
	 * screen.
	 */
	private int REQUEST_CODE_CHANGE_INFO = 30;
	private View headView;
	/**
	 * The row clicked in the list is looked up here by item id, so entries must stay in display
	 * order.
	 */
	private List<Map<String, String>> listData;
	/**
	 * Holds the same map objects as the group-title entries of listData, so the adapter can tell
	 * title rows from menu rows.
	 */
	private List<Map<String, String>> listTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_item_3_fragment);

		initListView();
	}

	private View initHeadView() {
		// Inflated only once and then reused, so a second call from onActivityResult rewrites the
		// header already attached to the list instead of building a new one.
		if (headView == null) {
			headView = View.inflate(this,
					R.layout.account_sub_my_info_head_view, null);
		}

		LinearLayout linearBtnBack = (LinearLayout) headView
				.findViewById(R.id.linea_btn_back);
		linearBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// 个人信息
		CircleImageView imgIcon = (CircleImageView) headView
				.findViewById(R.id.img_head);
		imgIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(AccountSubMyInfoActivity.this,
						AccountSubChangeMyInfoActivity.class);
				startActivityForResult(mIntent, REQUEST_CODE_CHANGE_INFO);
			}
		});
		ImageUtils.loadImg(imgIcon, UserData.getString(this,
				UserData.KEY_USER_HEAD_IMG_URL, ""), R.drawable.tab_3_head_icon);

		TextView textName = (TextView) headView.findViewById(R.id.text_name);
		// Missing values fall back to defaults: with no stored age or nickname the header reads
		// "0岁    " followed by an empty name.
		String age = UserData.getString(this, UserData.KEY_USER_AGE, "0");
		String nickName = UserData
				.getString(this, UserData.KEY_USER_NICK_NAME, "");
		textName.setText(age + "岁    " + nickName);
		String sex = UserData.getString(this, UserData.KEY_USER_SEX, "F");
		// Only the exact value "F" picks the girl icon and any other stored value shows the boy
		// icon; an absent value defaults to "F".
		textName.setCompoundDrawablesWithIntrinsicBounds("F".equals(sex)?R.drawable.tab_3_icon_sex_gril:R.drawable.tab_3_icon_sex_boy, 0, 0, 0);

		return headView;
	}

	private void initListView() {
		listData = new ArrayList<>();
		listTitle = new ArrayList<>();

		// Group-title rows carry only a "title" key holding a group number and have no imgResId.
		Map<String, String> mapTitle = new HashMap<>();
		mapTitle.put("title", "0");
		listTitle.add(mapTitle);
		listData.add(mapTitle);

		Map<String, String> mapData = new HashMap<>();
		mapData.put("imgResId",
				String.valueOf(R.drawable.account_sub_myinfo_list_icon_0));
		mapData.put("title", "我的部落");
		listData.add(mapData);

		// The create-tribe row is added only for users whose stored role is "innholder"; for other
		// users every later row moves up one place in listData.
		if ("innholder".equals(UserData.getString(getBaseContext(),
				UserData.KEY_USER_ROLE, ""))) {
			Map<String, String> mapData1 = new HashMap<>();
			mapData1.put("imgResId",
					String.valueOf(R.drawable.account_sub_myinfo_list_icon_6));
			mapData1.put("title", "创建部落");
			listData.add(mapData1);
		}

		Map<String, String> mapTitle1 = new HashMap<>();
		mapTitle1.put("title", "1");
		listTitle.add(mapTitle1);
		listData.add(mapTitle1);

		Map<String, String> mapData1 = new HashMap<>();
		mapData1.put("imgResId",
				String.valueOf(R.drawable.account_sub_myinfo_list_icon_1));
		mapData1.put("title", "我的问答");
		listData.add(mapData1);

		Map<String, String> mapData2 = new HashMap<>();
		mapData2.put("imgResId",
				String.valueOf(R.drawable.account_sub_myinfo_list_icon_2));
		mapData2.put("title", "我的捡人");
		listData.add(mapData2);

		Map<String, String> mapData3 = new HashMap<>();
		mapData3.put("imgResId",
				String.valueOf(R.drawable.account_sub_myinfo_list_icon_3));
		mapData3.put("title", "我的游记");
		listData.add(mapData3);

		Map<String, String> mapTitle2 = new HashMap<>();
		mapTitle2.put("title", "2");
		listTitle.add(mapTitle2);
		listData.add(mapTitle2);

		Map<String, String> mapData4 = new HashMap<>();
		mapData4.put("imgResId",
				String.valueOf(R.drawable.account_sub_myinfo_list_icon_4));
		mapData4.put("title", "我的消息");
		listData.add(mapData4);

		Map<String, String> mapTitle3 = new HashMap<>();
		mapTitle3.put("title", "2");
		listTitle.add(mapTitle3);
		listData.add(mapTitle3);

		Map<String, String> mapData5 = new HashMap<>();
		mapData5.put("imgResId",
				String.valueOf(R.drawable.account_sub_myinfo_list_icon_5));
		mapData5.put("title", "我的积分");
		mapData5.put("subTitle", "");
		listData.add(mapData5);

		ListView mListView = (ListView) findViewById(R.id.list_more);
		// The header is added before setAdapter, which older Android versions require for header
		// views.
		mListView.addHeaderView(initHeadView());
		mListView.setAdapter(new SimpleGroupAdapter(this, listData, listTitle,
				Color.parseColor("#fa6667")));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// ListView's header wrapper reports id -1 for the header row, so this check
				// ignores header clicks; any other id is used directly as an index into listData.
				if (id >= 0) {
					Intent mIntent = null;
					String title = listData.get((int) id).get("title");

					// Rows are matched by their title text. A group-title row such as
					// {"title":"1"} matches no branch, leaves mIntent null and opens nothing.
					if ("我的部落".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								AccountSubMyTribeActivity.class);
					} else if ("创建部落".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								AccountSubMyTribeCreateActivity.class);
						mIntent.putExtra("fromActivity",
								"AccountSubMyInfoActivity");
					} else if ("我的问答".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								AccountSubMyForumActivity.class);
						// The three forum entries open the same activity and differ only in the
						// "type" extra.
						mIntent.putExtra("type", "wenda");
					} else if ("我的捡人".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								AccountSubMyForumActivity.class);
						mIntent.putExtra("type", "jianren");
					} else if ("我的游记".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								AccountSubMyForumActivity.class);
						mIntent.putExtra("type", "tour");
					} else if ("我的消息".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								AccountSubMyMsgActivity.class);
					} else if ("我的积分".equals(title)) {
						mIntent = new Intent(AccountSubMyInfoActivity.this,
								Tab3SubMyIntegralActivity.class);
					}

					if (mIntent != null) {
						startActivity(mIntent);
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CHANGE_INFO
				&& resultCode == Activity.RESULT_OK) {// 修改个人头像及昵称

			// The user may have logged out on the change-info screen; in that case this screen
			// closes instead of refreshing the header.
			if (MyApplication.getInstance().getUserInfo().isLogin) { // 已登录
				initHeadView();
			} else// 未登录,退出去
			{
				finish();
			}
		}
	}

}
