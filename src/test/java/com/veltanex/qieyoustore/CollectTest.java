/*
 * Drives the favourites screen and the shop detail through real views against the backend, logging
 * in as the first or second user. favourites walks the mine tab's menu to the favourites row and
 * returns the activity it starts. list, edit, click and title are small lookups that the tests
 * reuse. Unliking changes server state, so each test reopens favourites to check that the backend
 * kept the change, and not only the list on screen.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyCollectActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubShopDetailActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourites (goods and shops) from the "mine" tab, and the shop detail. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest extends BackendTest {

	/** Logs in the first user and opens 我的收藏 from the "mine" tab. */
	static Tab3SubMyCollectActivity favourites() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_3).performClick();
		AppTestSupport.settle();
		// Rows of the mine menu are matched by the map's title entry, not by position, so the
		// lookup survives a reordered menu.
		ListView mine = (ListView) main.findViewById(R.id.list_more);
		for (int i = 0; i < mine.getAdapter().getCount(); i++) {
			Object row = mine.getAdapter().getItem(i);
			if (row instanceof Map && "我的收藏".equals(((Map<?, ?>) row).get("title"))) {
				mine.performItemClick(null, i, mine.getAdapter().getItemId(i));
				return AppTestSupport.startNext(Tab3SubMyCollectActivity.class);
			}
		}
		// fail always throws, so the null return below is never reached; it only ends the method.
		fail("no 我的收藏");
		return null;
	}

	/** The list of page 0 (goods) or 1 (shops). */
	static ListView list(Tab3SubMyCollectActivity collect, int page) {
		return ShopTest.list(ShopTest.page(collect.getWindow().getDecorView(), page));
	}

	/** The action bar's 编辑 button. */
	static View edit(Tab3SubMyCollectActivity collect) {
		// The 编辑 button is taken as the first child of the action bar's right container, so a view
		// inserted before it would change what gets clicked.
		return ((ViewGroup) collect.findViewById(R.id.action_bar_right_view)).getChildAt(0);
	}

	/**
	 * Every click is followed by settle, so the caller can assert on the toast and the list that
	 * the click's request produced.
	 */
	static void click(View view) throws Exception {
		view.performClick();
		AppTestSupport.settle();
	}

	static String title(Activity activity) {
		return GoodsDetailTest.text(activity, R.id.text_title);
	}

	@Test
	public void favouriteGoodsOpenFromARowAndUnlike() throws Exception {
		Tab3SubMyCollectActivity collect = favourites();
		ListView goods = list(collect, 0);
		assertEquals(Arrays.asList("花间客栈庭院大床房", "丽江鲜花饼礼盒"), ShopTest.titles(goods, 1, 2));
		// Position 3 is passed as both position and id, and it must open the second listed goods.
		goods.performItemClick(null, 3, 3);
		assertEquals("丽江鲜花饼礼盒", title(AppTestSupport.startNext(Tab2SubGoodsDetailsActivity.class)));

		click(edit(collect));
		// Child 3 is the same on-screen row that was clicked above; its delete icon is checked as
		// shown only after edit mode has been switched on.
		View delete = goods.getChildAt(3).findViewById(R.id.img_delete);
		assertTrue(delete.isShown());
		click(delete);
		assertEquals("取消收藏成功", toast());
		// Checked twice: the open list drops the row at once, and a freshly opened favourites
		// screen confirms that the server removed it as well.
		assertEquals(Arrays.asList("花间客栈庭院大床房"), ShopTest.titles(goods, 1, 2));
		assertEquals(Arrays.asList("花间客栈庭院大床房"), ShopTest.titles(list(favourites(), 0), 1, 2));

		// The last one unliked on its own page: a pull-down brings an empty page and shows no rows.
		click(GoodsDetailTest.detail("1").findViewById(R.id.linear_collect));
		// One row was left before the pull, so zero children afterwards shows that an empty
		// response clears the old rows instead of keeping them.
		ShopTest.pull((PullToRefreshListView) goods.getParent(), true);
		assertEquals(0, goods.getChildCount());
	}

	@Test
	public void favouriteShopsOpenFromARowAndUnlike() throws Exception {
		Tab3SubMyCollectActivity collect = favourites();
		ListView shops = list(collect, 1);
		// This list is read from position 0 and row 0 is clicked, so there is no row before the
		// first shop.
		assertEquals(Arrays.asList("洱海听风客栈"), ShopTest.titles(shops, 0, 1));
		shops.performItemClick(null, 0, 0);
		assertEquals("洱海听风客栈", title(AppTestSupport.startNext(Tab3SubShopDetailActivity.class)));

		click(edit(collect));
		View delete = shops.getChildAt(0).findViewById(R.id.img_delete);
		assertTrue(delete.isShown());
		click(delete);
		assertEquals("取消收藏成功", toast());
		// A count of 0 on the same ListView shows the local removal, and the reopened screen shows
		// the server side.
		assertEquals(0, shops.getCount());
		assertEquals(0, list(favourites(), 1).getCount());
	}

	@Test
	public void theShopDetailShowsTheInnAndItsGoodsAndIsLikedAndShared() throws Exception {
		// The shop detail is reached through the shop link of goods 1's detail. No one is logged
		// in yet, which the collect tap below relies on.
		click(GoodsDetailTest.detail("1").findViewById(R.id.linear_shop));
		Tab3SubShopDetailActivity inn = AppTestSupport.startNext(Tab3SubShopDetailActivity.class);
		assertEquals("花间客栈", title(inn));
		assertEquals("丽江市古城区七一街88号", GoodsDetailTest.text(inn, R.id.text_location));
		ListView goods = (ListView) inn.findViewById(R.id.list_view);
		assertEquals(Arrays.asList("花间客栈庭院大床房", "丽江鲜花饼礼盒"), ShopTest.titles(goods, 1, 2));
		goods.performItemClick(null, 3, 3);
		assertEquals("丽江鲜花饼礼盒", title(AppTestSupport.startNext(Tab2SubGoodsDetailsActivity.class)));

		click(inn.findViewById(R.id.linear_btn_share));
		// Share only has to bring up the dialog; no share target is chosen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		click(inn.findViewById(R.id.linear_btn_collect));
		// Collecting while logged out opens the login screen instead of collecting.
		AppTestSupport.startNext(AccountSubLoginActivity.class);

		// The second user then reopens the detail, because the earlier screen was opened logged
		// out. The two collect taps toggle the favourite on and then off again.
		AppTestSupport.logIn("13800000002", "123456");
		click(GoodsDetailTest.detail("1").findViewById(R.id.linear_shop));
		inn = AppTestSupport.startNext(Tab3SubShopDetailActivity.class);
		click(inn.findViewById(R.id.linear_btn_collect));
		assertEquals("收藏成功", toast());
		click(inn.findViewById(R.id.linear_btn_collect));
		assertEquals("取消收藏成功", toast());
	}
}
