/*
 * Robolectric tests of the coupon, balance and points screens, plus static helpers the other test
 * classes share. openMine builds the main tab screen, opens the "mine" tab and taps a row found by
 * its title. find walks a view tree, and text(View) flattens a row into its TextViews' texts, each
 * followed by a space; assertions across the tests match against that form. row() draws a new view
 * for an adapter position, so tests read what the adapter's data gives rather than what the list
 * has on screen.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyCouponActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyFinanceActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIntegralActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIntegralDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIntegralRuleActivity;
import com.veltanex.qieyoustore.ui.activity.WebActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Coupons, balance and points, from the "mine" tab; and the points rule screen that nothing starts. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest extends BackendTest {

	/** Opens the "mine" tab and taps the row with this title. */
	static MainTabActivity openMine(String title) throws Exception {
		// A new main screen is built on each call and returned, so a test can check where later
		// taps take it.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_3).performClick();
		AppTestSupport.settle();
		tapRow(main, title);
		return main;
	}

	static void tapRow(MainTabActivity main, String title) {
		// The rows of list_more are Map items keyed by title, and other items are skipped. A
		// missing title fails the test, so a row shown only to some users, like the balance, must
		// be present first.
		ListView list = (ListView) main.findViewById(R.id.list_more);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Map && title.equals(((Map<?, ?>) item).get("title"))) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		fail("no row " + title);
	}

	/** The views of this class under root. */
	static <T> List<T> find(View root, Class<T> cls) {
		// The walk is depth-first: the root, then each child in index order. The coupon test
		// relies on this order to take the valid list before the all list.
		List<T> out = new ArrayList<T>();
		if (cls.isInstance(root)) {
			out.add(cls.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) root).getChildAt(i), cls));
			}
		}
		return out;
	}

	/** The texts of a row, shown or not. */
	static String text(View row) {
		// Every TextView, including EditText, hidden views and the root itself if it is one, adds
		// its text and a space. A row showing 10 and a date gives "10 <date> ", which is why
		// assertions match prefixes like "10 ".
		StringBuilder sb = new StringBuilder();
		for (TextView text : find(row, TextView.class)) {
			sb.append(text.getText()).append(' ');
		}
		return sb.toString();
	}

	static View row(ListAdapter adapter, int i) {
		// With no convertView passed, the adapter cannot reuse a view. The throwaway ListView
		// serves only as the parent, and listeners set on the row still act on the adapter's
		// items.
		return adapter.getView(i, null, new ListView(RuntimeEnvironment.getApplication()));
	}

	static String text(View parent, int id) {
		// This throws a ClassCastException if the id is not a TextView, and a NullPointerException
		// if no such view exists.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void couponsShowTheValidAndAllTabsAndUseLeadsToTheShop() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = openMine("我的抵用卷");
		Tab3SubMyCouponActivity coupons = AppTestSupport.startNext(Tab3SubMyCouponActivity.class);
		assertEquals("有效抵用券(1)", text(coupons, R.id.text_tab_0));
		assertEquals("全部抵用券(2)", text(coupons, R.id.text_tab_1));
		List<PullToRefreshListView> lists = find(coupons.getWindow().getDecorView(), PullToRefreshListView.class);
		ListAdapter able = lists.get(0).getRefreshableView().getAdapter();
		ListAdapter all = lists.get(1).getRefreshableView().getAdapter();
		assertEquals(1, able.getCount());
		// Row text starts with the value and then the space text() adds: 10 in the valid tab, and
		// 5 for the second coupon in the all tab.
		assertTrue(text(row(able, 0)).startsWith("10 "));
		assertTrue(text(row(all, 1)).startsWith("5 "));
		// The valid coupon drawn into a row that showed the expired one can be used.
		assertTrue(all.getView(0, row(all, 1), lists.get(1)).findViewById(R.id.linear_action).isEnabled());

		// Using the valid coupon closes the coupon screen. After settle, the main screen shows the
		// fragment tagged with tab_item_2's id as a string.
		row(able, 0).findViewById(R.id.linear_action).performClick();
		assertTrue(coupons.isFinishing());
		AppTestSupport.settle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_2)).isVisible());
	}

	@Test
	public void balanceListsTheRecordsByMonthWithTheirDayAndWeekday() throws Exception {
		// Only an innholder, as the login screen learns from home/userinfo, sees the balance row.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_3).performClick();
		AppTestSupport.settle();
		main.findViewById(R.id.btn_login).performClick();
		AccountSubLoginActivity login = AppTestSupport.startNext(AccountSubLoginActivity.class);
		((MyEditText) login.findViewById(R.id.edit_account)).setText("13800000001");
		((MyEditText) login.findViewById(R.id.edit_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		AppTestSupport.settle();
		tapRow(main, "账户余额");
		Tab3SubMyFinanceActivity finance = AppTestSupport.startNext(Tab3SubMyFinanceActivity.class);
		assertEquals("￥1480.00", text(finance, R.id.text_assets_total));
		assertEquals("￥1280.00", text(finance, R.id.text_assets_available));

		ExpandableListView list = (ExpandableListView) finance.findViewById(R.id.expandablelist);
		// The first month group is expanded without a tap.
		assertTrue(list.isGroupExpanded(0));
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Each child row's weekday must equal the Chinese-locale "E" format of its date, parsed as
		// yyyy-MM-dd. Characters 5 and 6 of that date, the month digits, must match the group
		// header.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		int rows = 0;
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++, rows++) {
				View row = adapter.getChildView(g, c, false, null, list);
				String date = text(row, R.id.text_date);
				assertEquals(new SimpleDateFormat("E", Locale.CHINA).format(day.parse(date)), text(row, R.id.text_week));
				// each group's header shows the month of its records
				assertEquals(date.substring(5, 7), text(adapter.getGroupView(g, false, null, list), R.id.text_month));
			}
		}
		// Four records in all, across every group.
		assertEquals(4, rows);
	}

	@Test
	public void claimingACouponWithPointsShowsItInMyCoupons() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		openMine("我的积分(查看积分规则)");
		Tab3SubMyIntegralActivity points = AppTestSupport.startNext(Tab3SubMyIntegralActivity.class);
		assertEquals("120", text(points, R.id.text_count));
		ViewGroup rows = (ViewGroup) points.findViewById(R.id.linear_tntegral_list);
		assertEquals(3, rows.getChildCount());

		// Claiming the first offer takes account 2's 120 points down to 20 and marks its row as
		// claimed.
		rows.getChildAt(0).findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("领取成功", toast());
		assertEquals("20", text(points, R.id.text_count));
		assertEquals("已领取", text(rows.getChildAt(0), R.id.text_action));

		// Too few points left for the second.
		rows.getChildAt(1).findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("积分不足", toast());
		assertEquals("20", text(points, R.id.text_count));
		// A refused claim leaves both the point count and its row's claim label as they were.
		assertEquals("立即领取", text(rows.getChildAt(1), R.id.text_action));

		openMine("我的抵用卷");
		Tab3SubMyCouponActivity coupons = AppTestSupport.startNext(Tab3SubMyCouponActivity.class);
		// The claimed coupon now counts among account 2's valid coupons.
		assertEquals("有效抵用券(1)", text(coupons, R.id.text_tab_0));
	}

	@Test
	public void pointsDetailListsTheHistoryByDateAndTheHelpPageOpens() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// The detail row opens before the point total has arrived too.
		Robolectric.buildActivity(Tab3SubMyIntegralActivity.class).setup().get().findViewById(R.id.linear_tntegral_detail).performClick();
		AppTestSupport.startNext(Tab3SubMyIntegralDetailActivity.class);
		openMine("我的积分(查看积分规则)");
		Tab3SubMyIntegralActivity points = AppTestSupport.startNext(Tab3SubMyIntegralActivity.class);
		points.findViewById(R.id.linear_tntegral_detail).performClick();
		Tab3SubMyIntegralDetailActivity detail = AppTestSupport.startNext(Tab3SubMyIntegralDetailActivity.class);
		ListView list = (ListView) detail.findViewById(R.id.list_view);
		// Each row's text is joined with | so that a failed match prints the whole list.
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			all.append(text(row(list.getAdapter(), i))).append('|');
		}
		// Entries show their reason and a signed point change: plus for gains, minus for spends.
		assertTrue(all.toString(), all.toString().contains("注册奖励 +200积分"));
		assertTrue(all.toString(), all.toString().contains("兑换抵用券满100减10 -100积分"));

		// The rule row opens the web screen. Its WebView is the first in the tree, and the loaded
		// URL carries a refer=android query.
		points.findViewById(R.id.linear_tntegral_rule).performClick();
		WebActivity web = AppTestSupport.startNext(WebActivity.class);
		WebView view = find(web.getWindow().getDecorView(), WebView.class).get(0);
		assertEquals("https://m.store-demo.example/help/jifen?refer=android", shadowOf(view).getLastLoadedUrl());
		// A file the page offers opens in the browser.
		shadowOf(view).getDownloadListener().onDownloadStart("https://m.store-demo.example/help/jifen.pdf", "", "", "application/pdf", 1);
		assertEquals("https://m.store-demo.example/help/jifen.pdf", shadowOf(web).getNextStartedActivity().getDataString());
	}

	@Test
	public void theRuleScreenShowsItsRuleRowsOnTwoTabs() throws Exception {
		Tab3SubMyIntegralRuleActivity rule = Robolectric.buildActivity(Tab3SubMyIntegralRuleActivity.class).setup().get();
		assertEquals("部落积分", text(rule, R.id.text_tab_0));
		// There are two ListViews, one per tab, found in tree order.
		List<ListView> pages = find(rule.getWindow().getDecorView(), ListView.class);
		assertEquals(2, pages.size());
		assertEquals(10, pages.get(1).getAdapter().getCount());
		// Row 1 of the second tab holds a label followed by fifteen cells cycling 积分0, 积分1, 积分2.
		assertEquals("一次性鼓励 积分0 积分1 积分2 积分0 积分1 积分2 积分0 积分1 积分2 积分0 积分1 积分2 积分0 积分1 积分2 ",
				text(row(pages.get(1).getAdapter(), 1)));
	}
}
