/*
 * Checks the home tab of MainTabActivity and how the main screen routes to the community tab and
 * passes on results. Tabs are fragments held by the support fragment manager and found by tag, and
 * their views are searched for the controls to tap. The helpers main, row, started and text come
 * from CommunityTest. The publish test stores a nickname locally, feeds a RESULT_OK back to the
 * main screen by hand, and checks that the "mine" tab reloaded.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.CommunityTest.main;
import static com.veltanex.qieyoustore.CommunityTest.row;
import static com.veltanex.qieyoustore.CommunityTest.started;
import static com.veltanex.qieyoustore.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home page (tab 0), and MainTabActivity handing on to the community sub-tabs and the tabs' results. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends BackendTest {

	/**
	 * Fragments are tagged with the string form of their tab button id, so this finds a tab's
	 * fragment whether or not it is showing. A tab never added gives null.
	 */
	static Fragment tab(MainTabActivity main, int id) {
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
	}

	@Test
	public void theHomePageListsCompanionsTribesAndSpecialsAndOpensEach() throws Exception {
		View home = tab(main(), R.id.tab_item_0).getView();
		LinearLayout companions = (LinearLayout) home.findViewById(R.id.linear_jr);
		assertEquals(2, companions.getChildCount());
		assertEquals("33岁", text(companions.getChildAt(1), R.id.text_age));
		// The second companion card opens the forum detail for forum 1.
		companions.getChildAt(1).performClick();
		assertEquals("1", started(Tab1SubForumDetailActivity.class).getStringExtra("forumId"));
		((ViewPager) home.findViewById(R.id.view_pager_1)).getChildAt(0).findViewById(R.id.img_icon_1).performClick();
		// The first icon on the first page of the tribes pager opens group 2.
		assertEquals("2", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));
		((LinearLayout) home.findViewById(R.id.linear_tm)).getChildAt(0).performClick();
		// The first specials entry opens the detail of product 1.
		assertEquals("1", started(Tab2SubGoodsDetailsActivity.class).getStringExtra("productId"));
		home.findViewById(R.id.img_search).performClick();
		// The home search opens SearchActivity set to search products through its searchType
		// extra.
		assertEquals("searchProduct", started(SearchActivity.class).getStringExtra("searchType"));
	}

	@Test
	public void theShortcutsOpenTheMatchingCommunitySubTab() throws Exception {
		MainTabActivity main = main();
		// Parallel arrays: shortcut i must land on community page pages[i], so text_all_buluo
		// leads to page 4. They must keep the same length and order.
		int[] shortcuts = { R.id.text_yj, R.id.text_all_buluo, R.id.text_wd };
		int[] pages = { 2, 4, 3 };
		for (int i = 0; i < shortcuts.length; i++) {
			// Tab 0 is reselected each round because the previous shortcut left tab 1 showing, and
			// the shortcuts live in tab 0's view.
			main.findViewById(R.id.tab_item_0).performClick();
			tab(main, R.id.tab_item_0).getView().findViewById(shortcuts[i]).performClick();
			AppTestSupport.settle();
			assertTrue(tab(main, R.id.tab_item_1).isVisible());
			// The shortcut not only switches tabs but also moves the community pager to the chosen
			// page.
			assertEquals(pages[i],
					((ViewPager) tab(main, R.id.tab_item_1).getView().findViewById(R.id.view_pager)).getCurrentItem());
		}
	}

	@Test
	public void aPublishResultIsHandedToEveryTabIncludingMine() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = main();
		main.findViewById(R.id.tab_item_3).performClick();
		AppTestSupport.settle();
		// The list reference is kept, so the later check proves the same list was refreshed in
		// place rather than replaced.
		ListView mine = (ListView) tab(main, R.id.tab_item_3).getView().findViewById(R.id.list_more);
		assertFalse(text(row(mine, 0), R.id.text_name).endsWith("云游客"));
		// Stored by the profile screen meanwhile; "mine" reloads it on a RESULT_OK.
		UserData.saveString(RuntimeEnvironment.getApplication(), UserData.KEY_USER_NICK_NAME, "云游客");
		// The add button opens a popup window, and its first item starts a screen for a result.
		main.findViewById(R.id.tab_item_add).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.upwindow_item_0).performClick();
		// Robolectric does not return results between activities, so the started intent is
		// answered with RESULT_OK by hand. The main screen then shows the community tab and lets
		// the other tabs react.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		AppTestSupport.settle();
		assertTrue(tab(main, R.id.tab_item_1).isVisible());
		assertTrue(text(row(mine, 0), R.id.text_name).endsWith("云游客"));
	}
}
