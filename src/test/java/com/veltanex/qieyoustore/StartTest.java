/*
 * Covers start-up and the main tabs. LaunchActivity sends a first run through GuideActivity and
 * later runs straight to MainTabActivity. A splash left early starts nothing afterwards, each tab
 * button shows its own fragment, back must be pressed twice to leave, and publishing while logged
 * out asks for a login. Activities are driven with setup and lifecycle calls, and started intents
 * are read from Robolectric shadows.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.GuideActivity;
import com.veltanex.qieyoustore.ui.activity.LaunchActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.fragment.TabItem0Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem1Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem2Fragment;
import com.veltanex.qieyoustore.ui.fragment.TabItem3Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class StartTest extends BackendTest {

	@Test
	public void firstRunShowsTheGuideAndLaterRunsGoStraightToTheTabs() throws Exception {
		// The system destroys an activity once it has finished.
		Robolectric.buildActivity(LaunchActivity.class).setup().pause().stop().destroy();
		GuideActivity guide = AppTestSupport.startNext(GuideActivity.class);
		((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(3);
		guide.findViewById(R.id.linear_start).performClick();
		AppTestSupport.startNext(MainTabActivity.class);

		// The first run's guide visit is remembered, so the second launch goes straight to the
		// tabs.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		AppTestSupport.startNext(MainTabActivity.class);
	}

	@Test
	public void leavingTheSplashBeforeAFixStartsNoScreenLater() throws Exception {
		String latitude = System.getProperty("location.latitude");
		// Clearing the latitude leaves the splash without a location fix. setProperty rejects
		// null, so the property has to be set before this test runs.
		System.clearProperty("location.latitude");
		try {
			Robolectric.buildActivity(LaunchActivity.class).setup().pause().stop().destroy();
			// Thread.sleep passes real time, so timed work on another thread has a chance to fire;
			// settle then runs whatever it posted.
			Thread.sleep(4500);
			AppTestSupport.settle();
			// Null means that nothing was started after the splash was destroyed.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			System.setProperty("location.latitude", latitude);
		}
	}

	@Test
	public void eachTabShowsItsFragmentAndTheHomeFeedListsTheSeededData() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		assertTrue(AppTestSupport.texts(main.getWindow().getDecorView()).toString(),
				AppTestSupport.texts(main.getWindow().getDecorView()).contains("背包小鹿"));
		int[] tabs = { R.id.tab_item_0, R.id.tab_item_1, R.id.tab_item_2, R.id.tab_item_3 };
		Class<?>[] fragments = { TabItem0Fragment.class, TabItem1Fragment.class, TabItem2Fragment.class,
				TabItem3Fragment.class };
		// The tabs are visited from last to first so that every click changes the shown tab, tab 0
		// included, which is already showing at start.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			AppTestSupport.settle();
			Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tabs[i]));
			assertTrue(fragments[i].isInstance(fragment) && fragment.isVisible());
		}
	}

	@Test
	public void backTwiceLeavesForTheHomeScreen() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first press only shows a toast and starts nothing.
		assertEquals("再按一次退出程序", toast());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second press starts a home-category intent instead of finishing the activity.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());
	}

	@Test
	public void thePublishPopupOpensTheLoginScreenWhenNobodyIsLoggedIn() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_add).performClick();
		// The publish pop-up opens from tab_item_add. With nobody logged in, its first item leads
		// to the login screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.upwindow_item_1).performClick();
		AppTestSupport.startNext(AccountSubLoginActivity.class);
	}
}
