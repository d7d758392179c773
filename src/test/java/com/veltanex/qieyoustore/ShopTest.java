/*
 * Tests the shop tab of MainTabActivity and the product search results against seeded goods and
 * inns. shopTab opens the tab and returns its fragment's view, and page and list reach into the
 * pager's fragments and their pull-to-refresh lists. titles and names read row titles through the
 * adapter; menu and pick drive the pop-up shown last; pull fakes a finger drag to refresh or load
 * more. A listener on the shared Volley queue records finished request URLs, so the paging test
 * can see which page was asked for.
 */
package com.veltanex.qieyoustore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.bean.SpecialListBean;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.activity.SearchResultForProductActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubShopDetailActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shop tab: city, filters, the two product lists; and the product search. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends BackendTest {

	/** The shop tab's view, from the main tabs. */
	static View shopTab() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_2).performClick();
		AppTestSupport.settle();
		// Each tab's fragment is tagged with its tab button's id written as a string.
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_2)).getView();
	}

	/** Page i of the pager under root: in the shop tab 0 is today and 1 all; in the search 0 goods, 1 inns. */
	static View page(View root, int i) {
		ViewPager pager = (ViewPager) root.findViewById(R.id.view_pager);
		// The fragment's view is read directly, so the pager must already have created that page.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
	}

	static ListView list(View page) {
		return ((PullToRefreshListView) page.findViewById(R.id.list_view)).getRefreshableView();
	}

	/** The product names a list shows (each product has a separator row before it). */
	static List<String> names(View page) {
		// Starting at 1 with step 2 skips the separators. For example, 6 rows give positions 1, 3
		// and 5, which are three names.
		return titles(list(page), 1, 2);
	}

	/** The titles of the rows first, first + step, ... of a list, as its adapter draws them. */
	static List<String> titles(ListView list, int first, int step) {
		ListAdapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		for (int i = first; i < adapter.getCount(); i += step) {
			// Rows are built from the adapter instead of read from the list's children, so
			// off-screen rows count too.
			rows.add(adapter.getView(i, null, list));
		}
		// The looper is idled after all rows are built, so any work the adapter posted has run
		// before the titles are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (View row : rows) {
			names.add(((TextView) row.findViewById(R.id.text_title)).getText().toString());
		}
		return names;
	}

	static ListView menuList() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The test fails here if the last pop-up is not showing, rather than later on a stale
		// menu.
		assertTrue(popup.isShowing());
		return (ListView) popup.getContentView().findViewById(R.id.list_menu_0);
	}

	/** The rows of the pop-up menu shown last. */
	static List<Object> menu() {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < menuList().getAdapter().getCount(); i++) {
			items.add(menuList().getAdapter().getItem(i));
		}
		return items;
	}

	/** Picks the row with this text in the pop-up menu shown last. */
	static void pick(String text) throws Exception {
		// indexOf compares with equals, so the menu's items must be plain strings equal to the
		// shown text.
		int i = menu().indexOf(text);
		assertTrue(menu() + " has no " + text, i >= 0);
		// The position doubles as the item id.
		menuList().performItemClick(null, i, i);
		AppTestSupport.settle();
	}

	/** A finger drag down (or up) across a pull-to-refresh view; then the requests it sends. */
	static void pull(PullToRefreshBase<?> view, boolean down) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The drag is 300 px from the middle of the view, downwards for refresh and upwards for
		// load-more. The midpoint move makes it arrive in two steps.
		float x = view.getWidth() / 2f, y0 = view.getHeight() / 2f, y1 = y0 + (down ? 300 : -300);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y1, 0));
		AppTestSupport.settle();
	}

	@Test
	public void theTwoListsShowTodayAndAllAndTheCityPopupFiltersBoth() throws Exception {
		View shop = shopTab();
		// Page 1 holds every product and page 0 holds today's.
		List<String> all = names(page(shop, 1)), today = names(page(shop, 0));
		// the shown city's goods only
		assertEquals(Arrays.asList("花间客栈庭院大床房", "玉龙雪山大索道门票", "丽江鲜花饼礼盒"), all);
		// Today's list is always a subset of the full list for the same city.
		assertTrue(all.containsAll(today));
		// on sale for five days, so never in today's list
		assertFalse(today.contains("丽江鲜花饼礼盒"));

		TextView city = (TextView) shop.findViewById(R.id.text_city);
		assertEquals("丽江", city.getText().toString());
		city.performClick();
		// The city pop-up lists exactly the seeded cities.
		assertEquals(Arrays.asList("丽江", "大理"), menu());
		pick("大理");
		assertEquals("大理", city.getText().toString());
		assertEquals(Arrays.asList("洱海海景房一晚", "双廊酒吧双人套餐"), names(page(shop, 1)));
		// After the switch, today's list can hold only the one Dali product that is on sale today.
		assertTrue(Arrays.asList("洱海海景房一晚").containsAll(names(page(shop, 0))));
	}

	@Test
	public void theFiltersAreTheCitysAndTurningThePageClearsThem() throws Exception {
		View shop = shopTab();
		shop.findViewById(R.id.text_city).performClick();
		pick("大理");
		View all = page(shop, 1);
		all.findViewById(R.id.text_category).performClick();
		pick("酒吧");
		// The category filter narrows the Dali list to its single bar product.
		assertEquals(Arrays.asList("双廊酒吧双人套餐"), names(all));
		all.findViewById(R.id.text_local).performClick();
		assertEquals(Arrays.asList("全部区域", "人民路", "双廊"), menu());
		pick("人民路");
		// Adding an area with no bar product leaves nothing, and the no-data view must show.
		assertEquals(0, names(all).size());
		assertTrue(all.findViewById(R.id.no_data_view).isShown());

		((ViewPager) shop.findViewById(R.id.view_pager)).setCurrentItem(1);
		AppTestSupport.settle();
		assertEquals("全部分类", ((TextView) all.findViewById(R.id.text_category)).getText().toString());
		assertEquals(Arrays.asList("洱海海景房一晚", "双廊酒吧双人套餐"), names(all));

		// another city starts from all areas
		all.findViewById(R.id.text_local).performClick();
		// The area is set first, so that the city change below has something to reset.
		pick("双廊");
		shop.findViewById(R.id.text_city).performClick();
		pick("丽江");
		assertEquals("全部区域", ((TextView) all.findViewById(R.id.text_local)).getText().toString());
		// Switching to Lijiang resets the area to all areas, which gives back its three products.
		assertEquals(3, names(all).size());
	}

	@Test
	public void aRowOpensItsProduct() throws Exception {
		View all = page(shopTab(), 1);
		String second = names(all).get(1);
		// the second product's row, and what the list says is there
		assertEquals(second, ((SpecialListBean.ItemBean) list(all).getItemAtPosition(3)).product_name);
		list(all).performItemClick(null, 3, 3);
		assertEquals(second, GoodsDetailTest.text(AppTestSupport.startNext(Tab2SubGoodsDetailsActivity.class), R.id.text_title));
	}

	@Test
	public void pullingUpPastTheEndAddsNothingAndPullingDownReloads() throws Exception {
		View shop = shopTab();
		((ViewPager) shop.findViewById(R.id.view_pager)).setCurrentItem(1);
		AppTestSupport.settle();
		View all = page(shop, 1);
		List<String> names = names(all);
		final List<String> urls = new ArrayList<String>();
		// Every request that finishes on the shared queue adds its URL, so the asserts below can
		// count the requests sent.
		RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			@Override
			public void onRequestFinished(Request<Object> request) {
				urls.add(request.getUrl());
			}
		});
		// Scrolling to the last row makes the upward pull a load-more rather than a refresh.
		list(all).setSelection(list(all).getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		pull((PullToRefreshBase<?>) all.findViewById(R.id.list_view), false);
		// Exactly one request is sent, and it is for page 2; the unchanged names show that page 2
		// added nothing.
		assertTrue(urls.toString(), urls.size() == 1 && urls.get(0).contains("page=2"));
		assertEquals(names, names(all));
		list(all).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Back at the top, the downward pull reloads page 1. The names stay the same, so a reload
		// replaces the rows rather than appending them.
		pull((PullToRefreshBase<?>) all.findViewById(R.id.list_view), true);
		assertTrue(urls.toString(), urls.size() == 2 && urls.get(1).contains("page=1"));
		assertEquals(names, names(all));
	}

	/** Searches from the shop tab's search icon, as a user types and taps 搜索. */
	static SearchResultForProductActivity search(String keyword) throws Exception {
		// From the shop tab, submitting the search opens the product result screen rather than
		// listing in place.
		shopTab().findViewById(R.id.img_search).performClick();
		SearchActivity search = AppTestSupport.startNext(SearchActivity.class);
		((MyEditText) search.findViewById(R.id.edit_search)).setText(keyword);
		search.findViewById(R.id.text_cancel).performClick();
		return AppTestSupport.startNext(SearchResultForProductActivity.class);
	}

	@Test
	public void productSearchShowsGoodsAndInnsAndOpensThem() throws Exception {
		View result = search("客栈").getWindow().getDecorView();
		assertEquals("当前搜索：客栈", GoodsDetailTest.text(result, R.id.text_search_current));
		// The goods page has a separator before each product, while the inns page below has one
		// row per inn from position 0.
		assertEquals(Arrays.asList("洱海海景房一晚", "花间客栈庭院大床房", "双廊酒吧双人套餐", "丽江鲜花饼礼盒"), names(page(result, 0)));
		assertEquals(Arrays.asList("花间客栈", "洱海听风客栈"), titles(list(page(result, 1)), 0, 1));

		// Position 1 on the inns page is the second inn.
		list(page(result, 1)).performItemClick(null, 1, 1);
		assertEquals("洱海听风客栈", GoodsDetailTest.text(AppTestSupport.startNext(Tab3SubShopDetailActivity.class), R.id.text_title));
		// Position 3 on the goods page is the second product.
		list(page(result, 0)).performItemClick(null, 3, 3);
		assertEquals("花间客栈庭院大床房", GoodsDetailTest.text(AppTestSupport.startNext(Tab2SubGoodsDetailsActivity.class), R.id.text_title));
	}

	@Test
	public void aSearchWithoutMatchesShowsNoData() throws Exception {
		View result = search("没有这个").getWindow().getDecorView();
		// Both pages must show their own no-data view when nothing matches.
		assertTrue(page(result, 0).findViewById(R.id.no_data_view).isShown());
		assertTrue(page(result, 1).findViewById(R.id.no_data_view).isShown());
	}
}
