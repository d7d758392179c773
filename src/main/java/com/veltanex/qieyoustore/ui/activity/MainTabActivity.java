/*
 * Hosts four tab fragments in one container, each tagged with the string form of its tab
 * RadioButton's view id. Tabs switch by showing the chosen fragment and hiding the previous one
 * instead of replacing it, so each tab keeps its state. setTabChecked drives a switch: it skips
 * repeats, calls initAction for the fragment transaction, then sets the four buttons' checked
 * state. A lazily built popup offers three publish actions that need a logged-in user; their
 * results return through onActivityResult, which jumps to the second tab, refreshes its lists and
 * forwards every result to each existing tab fragment. Back must be pressed twice within two
 * seconds to go home.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.fragment.TabItem0Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem1Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem2Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem3Fragment;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.umeng.update.UmengUpdateAgent;

/**
 * 主界面：底部四个选项卡切换对应的fragment
 */
public class MainTabActivity extends BaseActivity {

	private FragmentManager mFragmentManager;
	/**
	 * Tag of the fragment currently shown; it is null before the first initAction, so that call
	 * finds nothing to hide.
	 */
	private String lastTag;
	/**
	 * View id last passed to setTabChecked; it starts at 0 because onCreate opens the first tab
	 * through initAction directly.
	 */
	private int lastViewId;
	/**
	 * Sub-tab index that initAction hands to TabItem1Fragment; a direct tap on tab 1 resets it to
	 * 0, and setSelectedTab2SubTeb sets it for callers.
	 */
	private int subTabSelectIndex;

	private PopupWindow upWindow;

	private String BLURRED_IMG_PATH = "blurred_image.png";

	/**
	 * Time of the last Back press that showed the exit toast; starting at 0 means the first press
	 * always shows it.
	 */
	private long exitTime = 0;

	/**
	 * Kept so onDestroy stops the same service that onCreate started.
	 */
	private Intent loginService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_activity);
		mFragmentManager = getSupportFragmentManager();
		initTabItem();
		// Shows the first tab's fragment without going through setTabChecked, so lastViewId stays
		// 0.
		initAction(R.id.tab_item_0);
		loginService = new Intent("com.veltanex.qieyoustore.LoginService");
		startService(loginService);

		UmengUpdateAgent.update(this);
	}

	@Override
	public void findViews() {

	}

	@Override
	public void initActionBar(View llLeft, View llCenter, View llright) {
		super.initActionBar(llLeft, llCenter, llright);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_item_add:
			this.showPopUpwindow();
			break;

		default:
			break;
		}
	}

	/**
	 * Screen position of the navigation bar, filled once when the popup is first built and reused
	 * on every later show.
	 */
	private int[] location = new int[2];

	/**
	 * The popup is built on first use only; later calls just show the same window again at the
	 * stored position.
	 */
	private void showPopUpwindow() {
		if (upWindow == null) {
			View upWindowView = View.inflate(this, R.layout.main_tab_upwindow, null);
			upWindow = new PopupWindow(upWindowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			MyTextView upWindowItem0 = (MyTextView) upWindowView.findViewById(R.id.upwindow_item_0);
			upWindowItem0.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each publish item opens its screen for a result with request code 0, 1 or 2,
					// which onActivityResult maps to a sub-list; without a login it opens the
					// login screen and leaves the popup open.
					if (MyApplication.getInstance().getUserInfo().isLogin) {
						startActivityForResult(new Intent(MainTabActivity.this, MainTabSubPublishJRActivity.class), 0);
						upWindow.dismiss();
					} else {
						startActivity(new Intent(MainTabActivity.this, AccountSubLoginActivity.class));
					}
				}
			});

			MyTextView upWindowItem1 = (MyTextView) upWindowView.findViewById(R.id.upwindow_item_1);
			upWindowItem1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MyApplication.getInstance().getUserInfo().isLogin) {
						startActivityForResult(new Intent(MainTabActivity.this, MainTabSubPublishYJActivity.class), 1);
						upWindow.dismiss();
					} else {
						startActivity(new Intent(MainTabActivity.this, AccountSubLoginActivity.class));
					}
				}
			});

			MyTextView upWindowItem2 = (MyTextView) upWindowView.findViewById(R.id.upwindow_item_2);
			upWindowItem2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (MyApplication.getInstance().getUserInfo().isLogin) {
						startActivityForResult(new Intent(MainTabActivity.this, MainTabSubPublishWDActivity.class), 2);
						upWindow.dismiss();
					} else {
						startActivity(new Intent(MainTabActivity.this, AccountSubLoginActivity.class));
					}
				}
			});

			LinearLayout upWindowCancel = (LinearLayout) upWindowView.findViewById(R.id.upwindow_cancel);
			upWindowCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					upWindow.dismiss();
				}
			});
			// Focusable and outside-touchable together with a background drawable let an outside
			// touch or Back dismiss the popup.
			upWindow.setFocusable(true);
			upWindow.setOutsideTouchable(true);
			findViewById(R.id.navigation_bar).getLocationOnScreen(location);
			upWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		upWindow.showAtLocation((View) findViewById(R.id.navigation_bar), Gravity.BOTTOM, location[0], location[1]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.systemOut("onActivityResult...MainTabActivity");
		super.onActivityResult(requestCode, resultCode, data);
		Fragment mFragment;
		// Only RESULT_OK or result code 21 trigger the tab switch and refresh; other codes go
		// straight to the forwarding loop.
		if (resultCode == Activity.RESULT_OK || resultCode == 21) {
			// The lookup happens before the tab switch, so when tab 1's fragment did not exist
			// yet, mFragment is null and no refresh runs here.
			mFragment = mFragmentManager.findFragmentByTag(String.valueOf(R.id.tab_item_1));
			// Each request code refreshes list 0 plus one more: code 0 also refreshes 1, code 1
			// refreshes 2, and code 2 refreshes 3.
			if (requestCode == 0) {
				setTabChecked(R.id.tab_item_1);
				if (mFragment != null) {
					((TabItem1Fragment) mFragment).refreshData(0);
					((TabItem1Fragment) mFragment).refreshData(1);
				}
			} else if (requestCode == 1) {
				setTabChecked(R.id.tab_item_1);

				if (mFragment != null) {
					((TabItem1Fragment) mFragment).refreshData(0);
					((TabItem1Fragment) mFragment).refreshData(2);
				}
			} else if (requestCode == 2) {
				setTabChecked(R.id.tab_item_1);
				if (mFragment != null) {
					((TabItem1Fragment) mFragment).refreshData(0);
					((TabItem1Fragment) mFragment).refreshData(3);
				}
			}
		}

		// 为了将结果传递给fragment 中的 子fragment
		mFragment = null;
		// Every tab fragment created so far gets the result, shown or hidden, including tab 1
		// after the refresh above.
		for (int i = 0; i < 4; i++) {
			switch (i) {
			case 0:
				mFragment = mFragmentManager.findFragmentByTag(String.valueOf(R.id.tab_item_0));
				break;
			case 1:
				mFragment = mFragmentManager.findFragmentByTag(String.valueOf(R.id.tab_item_1));
				break;
			case 2:
				mFragment = mFragmentManager.findFragmentByTag(String.valueOf(R.id.tab_item_2));
				break;
			case 3:
				mFragment = mFragmentManager.findFragmentByTag(String.valueOf(R.id.tab_item_3));
				break;

			default:
				break;
			}
			if (mFragment != null) {
				mFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 选项卡控件
	 */
	private void initTabItem() {
		// Every tab's click goes through setTabChecked, which keeps the shown fragment and the
		// buttons' checked state in step.
		RadioButton tabItem0 = (RadioButton) findViewById(R.id.tab_item_0);
		tabItem0.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabChecked(R.id.tab_item_0);
			}
		});

		RadioButton tabItem1 = (RadioButton) findViewById(R.id.tab_item_1);
		tabItem1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A direct tap on tab 1 always opens its first sub-tab.
				subTabSelectIndex = 0;
				setTabChecked(R.id.tab_item_1);
			}
		});

		RadioButton tabItem2 = (RadioButton) findViewById(R.id.tab_item_2);
		tabItem2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabChecked(R.id.tab_item_2);
			}
		});

		RadioButton tabItem3 = (RadioButton) findViewById(R.id.tab_item_3);
		tabItem3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTabChecked(R.id.tab_item_3);
			}
		});
	}

	/**
	 * The index is stored before setTabChecked, so initAction passes it to the fragment when it
	 * shows tab 1.
	 */
	public void setSelectedTab2SubTeb(int subTabIndex) {
		DebugLog.systemOut("setSelectedTab2SubTeb-->" + subTabIndex);
		this.subTabSelectIndex = subTabIndex;
		setTabChecked(R.id.tab_item_1);
	}

	/**
	 * 显示选中选项卡对应的fragment，没有则新建，并隐藏上一个fragment
	 * 
	 * @param checkedViewId
	 */
	private void initAction(int checkedViewId) {
		String currTag = String.valueOf(checkedViewId);
		Fragment mFragment = mFragmentManager.findFragmentByTag(currTag);
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if (checkedViewId == R.id.tab_item_0) {
			if (mFragment == null) {
				mFragment = new TabItem0Fragment();
				transaction.add(R.id.id_content, mFragment, currTag);
			}
		} else if (checkedViewId == R.id.tab_item_1) {
			if (mFragment == null) {
				DebugLog.systemOut("checkedViewId == R.id.tab_item_1");
				mFragment = new TabItem1Fragment();
				transaction.add(R.id.id_content, mFragment, currTag);
			}
			((TabItem1Fragment) mFragment).setSelectTabIndex(subTabSelectIndex);
		} else if (checkedViewId == R.id.tab_item_2) {
			if (mFragment == null) {
				mFragment = new TabItem2Fragment();
				transaction.add(R.id.id_content, mFragment, currTag);
			}
		} else if (checkedViewId == R.id.tab_item_3) {
			if (mFragment == null) {
				mFragment = new TabItem3Fragment();
				transaction.add(R.id.id_content, mFragment, currTag);
			}
		}
		transaction.show(mFragment);// 显示当前fragment
		// When the current tab is shown again, nothing is hidden, so the fragment is never hidden
		// right after being shown.
		if (!currTag.equals(lastTag)) {// 切换了选项卡，隐藏上一个
			mFragment = mFragmentManager.findFragmentByTag(lastTag);
			if (mFragment != null) {
				transaction.hide(mFragment);
			}
		}
		lastTag = currTag;
		// commitAllowingStateLoss lets the switch happen even after state has been saved, as when
		// onActivityResult triggers it; the change may then be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	// 设置tab选中项
	public void setTabChecked(int viewId) {
		// A call with the already selected id returns with no transaction and no button change.
		if (viewId != lastViewId) {
			lastViewId = viewId;
			initAction(viewId);
			switch (viewId) {
			case R.id.tab_item_0:
				((RadioButton) findViewById(R.id.tab_item_0)).setChecked(true);
				((RadioButton) findViewById(R.id.tab_item_1)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_2)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_3)).setChecked(false);
				break;
			case R.id.tab_item_1:
				((RadioButton) findViewById(R.id.tab_item_0)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_1)).setChecked(true);
				((RadioButton) findViewById(R.id.tab_item_2)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_3)).setChecked(false);
				break;
			case R.id.tab_item_2:
				((RadioButton) findViewById(R.id.tab_item_0)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_1)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_2)).setChecked(true);
				((RadioButton) findViewById(R.id.tab_item_3)).setChecked(false);
				break;
			case R.id.tab_item_3:
				((RadioButton) findViewById(R.id.tab_item_0)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_1)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_2)).setChecked(false);
				((RadioButton) findViewById(R.id.tab_item_3)).setChecked(true);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ret stays true for every Back event, so both the press and the release are consumed and
		// never reach the default handler that would close the activity.
		boolean ret = true;
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() != KeyEvent.ACTION_UP) {
			// 两秒内连按两次返回键回到桌面
			if (System.currentTimeMillis() - exitTime > 2000) {
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "再按一次退出程序");
				// Example: a first press at 10,000 ms sets exitTime; a press at 11,500 ms is 1,500
				// ms later, not over 2,000, so it goes home; one at 12,500 ms would show the toast
				// again.
				exitTime = System.currentTimeMillis();
			} else {
				// The home intent sends the task to the background without finishing this
				// activity.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The service is stopped with the same intent used to start it, before the app-wide exit.
		stopService(loginService);
		MyApplication.getInstance().exitApp();
	}

}
