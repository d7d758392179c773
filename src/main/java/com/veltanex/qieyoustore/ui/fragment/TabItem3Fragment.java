/*
 * Builds the account tab: a list whose header shows either login and register buttons or the
 * signed-in user's avatar, age, nickname and gender icon, followed by grouped menu rows.
 * onActivityCreated calls initListView, which rebuilds the row data and reattaches the header
 * produced by initHeadView, then registers a receiver for "user.login.change". Clicks on header
 * buttons, order-state buttons and menu rows open the matching screens, while a logged-out user is
 * mostly sent to the login screen with REQUEST_CODE_CHANGE_INFO. A RESULT_OK from any started
 * screen, or a login-change broadcast, rebuilds the list and header so they follow the current
 * login state and role.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.ui.activity.AccountSubChangeMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubRegisterActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyCollectActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyCouponActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyFinanceActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIdCardInfoActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIntegralActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyOrdersActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyShippingAddressActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubSettingsActivity;
import com.veltanex.qieyoustore.ui.adapter.SimpleGroupAdapter;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabItem3Fragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Inflated once and reused across rebuilds, so initListView must detach it from the ListView
	 * before attaching it again.
	 */
	private View headView;
	/**
	 * Shared by the login, register and profile screens; onActivityResult never checks it, only
	 * the result code.
	 */
	private int REQUEST_CODE_CHANGE_INFO = 30;
	/**
	 * Flat list mixing group header maps, which hold only a "title" with the group index, and item
	 * maps with "imgResId" and "title"; row clicks index into it by item id.
	 */
	private List<Map<String, String>> listData;
	/**
	 * Holds the same header map objects that are in listData, so the adapter can tell group
	 * headers apart from items.
	 */
	private List<Map<String, String>> listTitle;
	private LoginBroadcastReceiver mLoginBroadcastReceiver;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be set before initListView, which looks up list_more through it.
		mFragmentView = getView();

		initListView();
		// initListView already called this; the second call only reapplies the login-state branch
		// to the same header.
		initHeadView();

        // The receiver is registered on the host activity here, each time the view is created, and
        // removed in onDestroyView.
        mLoginBroadcastReceiver = new LoginBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts sent with exactly this action string trigger a rebuild.
        filter.addAction("user.login.change");
        getActivity().registerReceiver (mLoginBroadcastReceiver,filter);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugLog.systemOut("TabItem3Fragment->mFragmentView=" + mFragmentView);
		return inflater.inflate(R.layout.tab_item_3_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.systemOut("TabItem3Fragment->onResume=");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DebugLog.systemOut("TabItem3Fragment->onDestroyView=");

        // The null check and reset keep a second call from unregistering twice, which would
        // throw.
        if (mLoginBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mLoginBroadcastReceiver);
            mLoginBroadcastReceiver = null;
        }
	}

	/**
	 * Inflates the header and wires the four order-state buttons only on the first call; the
	 * visibility and the login-dependent listeners are reapplied on every call, and the same
	 * instance is returned each time.
	 */
	private View initHeadView() {
		if (headView == null) {
			headView = View.inflate(getActivity(),
					R.layout.tab_item_3_head_view, null);
			headView.findViewById(R.id.linear_state_waiting_payment)
					.setOnClickListener(this);
			headView.findViewById(R.id.linear_state_peyment).setOnClickListener(
					this);
			headView.findViewById(R.id.linear_state_waiting_refund)
					.setOnClickListener(this);
			headView.findViewById(R.id.linear_state_all_orders)
					.setOnClickListener(this);
		}
		// Logged out: show the login and register buttons and hide the profile block.
		if (!MyApplication.getInstance().getUserInfo().isLogin) {
			headView.findViewById(R.id.head_view_not_login).setVisibility(
					View.VISIBLE);
			headView.findViewById(R.id.head_view_has_login).setVisibility(
					View.GONE);
			TextView btnLogin = (TextView) headView.findViewById(R.id.btn_login);
			btnLogin.setOnClickListener(this);
			TextView btnRegister = (TextView) headView.findViewById(R.id.btn_register);
			btnRegister.setOnClickListener(this);
		} else {
            LinearLayout linearSettings = (LinearLayout) headView.findViewById(R.id.linear_settings);
            linearSettings.setOnClickListener(this);
			headView.findViewById(R.id.head_view_not_login).setVisibility(
					View.GONE);
			headView.findViewById(R.id.head_view_has_login).setVisibility(
					View.VISIBLE);
			CircleImageView imageIcon = (CircleImageView) headView.findViewById(R.id.img_head);
			imageIcon.setOnClickListener(this);
            // Avatar URL comes from stored user data, with tab_3_head_icon passed as the image
            // resource for the load.
            ImageUtils.loadImg(imageIcon, UserData.getString(getActivity(), UserData.KEY_USER_HEAD_IMG_URL, ""), R.drawable.tab_3_head_icon);
			TextView textName = (TextView) headView.findViewById(R.id.text_name);
			// Defaults of "0" and "" mean a user with no stored profile sees "0岁    " with nothing
			// after it.
			String age = UserData.getString(getActivity(), UserData.KEY_USER_AGE, "0");
            String nickName = UserData.getString(getActivity(), UserData.KEY_USER_NICK_NAME, "");
			textName.setText(age + "岁    " + nickName);

			// Only "F" or "f" picks the girl icon; any other value, including the empty default,
			// gets the boy icon.
			if ("F".equalsIgnoreCase(UserData.getString(getActivity(), UserData.KEY_USER_SEX, ""))) {
				Drawable leftDrawable = getResources().getDrawable(R.drawable.tab_3_icon_sex_gril);
				// setCompoundDrawables draws using the drawable's own bounds, so without this the
				// icon would have zero size.
				leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(),
											 leftDrawable.getIntrinsicHeight());
				textName.setCompoundDrawables(leftDrawable, null, null, null);
				textName.setCompoundDrawablePadding(5);
			} else {
				Drawable leftDrawable = getResources().getDrawable(R.drawable.tab_3_icon_sex_boy);
				leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(),
											 leftDrawable.getIntrinsicHeight());
				textName.setCompoundDrawables(leftDrawable, null, null, null);
				textName.setCompoundDrawablePadding(5);
			}
		}
		return headView;
	}

	@Override
	public void onClick(View v) {

		// mIntent is declared in the first case but stays in scope for the later cases, since the
		// whole switch body is one block.
		switch (v.getId()) {
		case R.id.btn_login:
			Intent mIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
		    startActivityForResult(mIntent, REQUEST_CODE_CHANGE_INFO);
			break;
		case R.id.btn_register:
			mIntent = new Intent(getActivity(), AccountSubRegisterActivity.class);
		    startActivityForResult(mIntent, REQUEST_CODE_CHANGE_INFO);
			break;
		case R.id.img_head:
			mIntent = new Intent(getActivity(), AccountSubChangeMyInfoActivity.class);
			startActivityForResult(mIntent, REQUEST_CODE_CHANGE_INFO);
			break;
		// Settings is started without a result, so returning from it does not rebuild the header.
		case R.id.linear_settings:
			mIntent = new Intent(getActivity(), Tab3SubSettingsActivity.class);
			startActivity(mIntent);
			break;
		// Each order-state button opens the orders screen on its own tab: waiting payment 1,
		// payment 2, waiting refund 3, all orders 0; the extra key is read under this exact
		// spelling.
		case R.id.linear_state_waiting_payment:
			if (!MyApplication.getInstance().getUserInfo().isLogin) {
				mIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
			    startActivityForResult(mIntent,REQUEST_CODE_CHANGE_INFO);
			} else {
				mIntent = new Intent(getActivity(), Tab3SubMyOrdersActivity.class);
				mIntent.putExtra("setlectTabIndex", 1);
				startActivity(mIntent);
			}
			break;
		case R.id.linear_state_peyment:
			if (!MyApplication.getInstance().getUserInfo().isLogin) {
				mIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
			    startActivityForResult(mIntent,REQUEST_CODE_CHANGE_INFO);
			} else {
				mIntent = new Intent(getActivity(), Tab3SubMyOrdersActivity.class);
				mIntent.putExtra("setlectTabIndex", 2);
				startActivity(mIntent);
			}
			break;
		case R.id.linear_state_waiting_refund:
			if (!MyApplication.getInstance().getUserInfo().isLogin) {
				mIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
			    startActivityForResult(mIntent,REQUEST_CODE_CHANGE_INFO);
			} else {
				mIntent = new Intent(getActivity(), Tab3SubMyOrdersActivity.class);
				mIntent.putExtra("setlectTabIndex", 3);
				startActivity(mIntent);
			}
			break;

		case R.id.linear_state_all_orders:
			if (!MyApplication.getInstance().getUserInfo().isLogin) {
				mIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
			    startActivityForResult(mIntent,REQUEST_CODE_CHANGE_INFO);
			} else {
				mIntent = new Intent(getActivity(), Tab3SubMyOrdersActivity.class);
				mIntent.putExtra("setlectTabIndex", 0);
				startActivity(mIntent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Creates fresh lists on every call; the click listener reads the listData field at click
	 * time, so it always sees the latest build.
	 */
	private void initListView() {
		listData = new ArrayList<Map<String, String>>();
		listTitle = new ArrayList<Map<String, String>>();

		// Group header rows carry only a "title" holding the group index
        String role = UserData.getString(getActivity(), UserData.KEY_USER_ROLE, "");
        // Only the "innholder" role gets group 0 with the balance row; for example, such a user
        // gets 9 entries (header 0, balance, header 1, three items, header 2, two items), others
        // get 7.
        if ("innholder".equals(role)) {

        Map<String, String> mapTitle = new HashMap<String, String>();
        listTitle.add(mapTitle);
		mapTitle.put("title", "0");
		listData.add(mapTitle);
			Map<String, String> mapData;
			mapData = new HashMap<String, String>();
			mapData.put("imgResId", String.valueOf(R.drawable.tab_3_list_item_0));
			mapData.put("title", "账户余额");
			listData.add(mapData);
		}

        Map<String, String> mapTitle = new HashMap<String, String>();
		listTitle.add(mapTitle);
		mapTitle.put("title", "1");
		listData.add(mapTitle);

		Map<String, String> mapData;

		mapData = new HashMap<String, String>();
		mapData.put("imgResId", String.valueOf(R.drawable.tab_3_list_item_1));
		mapData.put("title", "我的收藏");
		listData.add(mapData);

		mapData = new HashMap<String, String>();
		mapData.put("imgResId", String.valueOf(R.drawable.tab_3_list_item_2));
		mapData.put("title", "我的积分(查看积分规则)");
		listData.add(mapData);

		mapData = new HashMap<String, String>();
		mapData.put("imgResId", String.valueOf(R.drawable.tab_3_list_item_3));
		mapData.put("title", "我的抵用卷");
		listData.add(mapData);

		mapTitle = new HashMap<String, String>();
		listTitle.add(mapTitle);
		mapTitle.put("title", "2");
		listData.add(mapTitle);

		mapData = new HashMap<String, String>();
		mapData.put("imgResId", String.valueOf(R.drawable.tab_3_list_item_4));
		mapData.put("title", "常用证件信息");
		listData.add(mapData);

		mapData = new HashMap<String, String>();
		mapData.put("imgResId", String.valueOf(R.drawable.tab_3_list_item_5));
		mapData.put("title", "常用收货地址");
		listData.add(mapData);

		ListView mListView = (ListView) mFragmentView.findViewById(R.id.list_more);
		// Removing first keeps repeated rebuilds from stacking copies of the header.
		if (headView != null)
			mListView.removeHeaderView(headView);
		mListView.addHeaderView(initHeadView());
		// A new adapter is set each time, so the rows follow the rebuilt listData and listTitle.
		mListView.setAdapter(new SimpleGroupAdapter(getActivity(), listData, listTitle));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header views added with addHeaderView report id -1, so this skips the header;
				// other ids are used as listData indexes, which relies on the adapter's item ids
				// being positions in listData.
				if (id >= 0) {
					Intent mIntent = null;
					if (MyApplication.getInstance().getUserInfo().isLogin) {
                        // Group header maps hold "0", "1" or "2" here, which match no branch, so a
                        // logged-in tap on a group header leaves mIntent null and does nothing.
                        String title = listData.get((int)id).get("title");
						if ("账户余额".equals(title)){
                            mIntent = new Intent(getActivity(), Tab3SubMyFinanceActivity.class);
                        } else if ("我的收藏".equals(title)) {
                            mIntent = new Intent(getActivity(), Tab3SubMyCollectActivity.class);
						} else if ("我的积分(查看积分规则)".equals(title)) {
							mIntent = new Intent(getActivity(),Tab3SubMyIntegralActivity.class);
						} else if ("我的抵用卷".equals(title)) {
							mIntent = new Intent(getActivity(),Tab3SubMyCouponActivity.class);
						} else if ("常用证件信息".equals(title)) {
                            mIntent = new Intent(getActivity(), Tab3SubMyIdCardInfoActivity.class);
						} else if ("常用收货地址".equals(title)) {
							mIntent = new Intent(getActivity(),Tab3SubMyShippingAddressActivity.class);
						}

						if (mIntent != null) {
                            startActivity(mIntent);
                        }
					} else {
						// When logged out, any non-negative id, group headers included, opens the
						// login screen.
						Intent loginIntent = new Intent(getActivity(),AccountSubLoginActivity.class);
					    startActivityForResult(loginIntent,REQUEST_CODE_CHANGE_INFO);
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    DebugLog.systemOut("logined onActivityResult"+"  requestCode "+requestCode+" resultCode "+resultCode);
	    // Any screen returning RESULT_OK triggers a full rebuild, whatever the request code.
	    if (resultCode == Activity.RESULT_OK) {
                    initListView();
                    initHeadView();
	    }
	}
	/**
	 * Inner non-static class so it can call the fragment's rebuild methods directly.
	 */
	class LoginBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A non-null intent is the only condition; the action has already been filtered at
			// registration.
			if (intent != null) {
                initListView();
                initHeadView();
			}
		}
	}
}
