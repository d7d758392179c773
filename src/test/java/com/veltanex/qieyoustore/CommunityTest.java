/*
 * Exercises the community tab's feeds through real views and touch events against the backend. The
 * helpers open the main activity, switch to the tab, tap a menu item and fetch the pager's page
 * fragment by its switcher tag. Rows are then read by asking the adapter for fresh views. Posts
 * made by publish or MyTribeTest.send stay on the backend for the whole class, so each test
 * chooses its feed and its posts so that other tests' counts stay intact. Each call to started
 * consumes one recorded launch.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyMsgActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleInfoActivity;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment.ForumBean;
import com.veltanex.qieyoustore.ui.fragment.TabItem1Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The community tab (TabItem1Fragment): the post feeds, the recommended tribes and the message badge. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest extends BackendTest {

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static ListView list(View root) {
		// Returns the inner ListView of the pull-to-refresh wrapper; positions on it include any
		// header rows.
		return ((PullToRefreshListView) root.findViewById(R.id.list_view)).getRefreshableView();
	}

	static View row(ListView list, int pos) {
		// The row is built with no convertView, so it reflects the adapter's current data rather
		// than a view already on screen.
		return list.getAdapter().getView(pos, null, list);
	}

	static ForumBean.Msg item(ListView list, int pos) {
		// Casts the adapter item to ForumBean.Msg, so this only suits feeds backed by those beans.
		return (ForumBean.Msg) list.getAdapter().getItem(pos);
	}

	/** Taps row pos (headers included) with the id the list reports for it. */
	static void tap(ListView list, int pos) {
		// The adapter's own id is passed instead of the position, so a handler that reads the id
		// gets what a real tap would give.
		list.performItemClick(row(list, pos), pos, list.getAdapter().getItemId(pos));
	}

	static Intent started(Class<?> cls) {
		// Reads the application-wide queue, which records launches from fragments and adapters as
		// well as from activities. If nothing was started, intent is null and the next line
		// throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Scrolls the list to its end and drags it up, as a user asks for the next page. */
	static void pullUp(PullToRefreshListView ptr) throws Exception {
		ListView list = ptr.getRefreshableView();
		// setSelection brings the last row into view, and idling the main looper lets the layout
		// pass run before children are measured.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolls by the gap between the last child's bottom and the list's height, so the list
		// rests exactly at its end, the state that a pull from the bottom needs.
		list.scrollListBy(list.getChildAt(list.getChildCount() - 1).getBottom() - list.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		// The finger moves up from y 300 to 250 and then to 50, a 250 pixel drag with events 10 ms
		// apart. The up event is sent where the drag stopped, at 50.
		int[] ys = { 300, 250, 50, 50 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			// All events share the down time t, and x stays at 100 throughout.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, ys[i], 0));
		}
		AppTestSupport.settle();
	}

	/** A finger tap on the bar at the middle of one of its views, as the view on top there gets it. */
	static void tapAt(View bar, View target) {
		// Coordinates are relative to the bar: the target's window position minus the bar's, plus
		// half the target's size. A target at x 500 and 40 wide, in a bar at x 0, is tapped at x
		// 520.
		int[] b = new int[2], t = new int[2];
		bar.getLocationInWindow(b);
		target.getLocationInWindow(t);
		float x = t[0] - b[0] + target.getWidth() / 2f, y = t[1] - b[1] + target.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// The events go to the bar, not to the target, so the bar's own hit testing decides which
		// child gets the tap. This is how the badge test shows that the dot leaves each button
		// reachable.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Publishes n posts as the logged-in user through the app's transport (test set-up). */
	static void publish(int n, String type, String group) throws Exception {
		// Each post gets the title 第i帖 plus the given type and group. settle runs once, after all
		// n requests have been sent.
		for (int i = 0; i < n; i++) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", type);
			params.put("group", group);
			params.put("title", "第" + i + "帖");
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_PUBLISH, null, null, params);
		}
		AppTestSupport.settle();
	}

	static MainTabActivity main() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		return main;
	}

	/** Page `page` of the community tab, opened through its menu item. */
	static View subPage(MainTabActivity main, int menuItem, int page) throws Exception {
		main.findViewById(R.id.tab_item_1).performClick();
		AppTestSupport.settle();
		// The tab fragment is found by its tab item's id written as a string.
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_1));
		tab.getView().findViewById(menuItem).performClick();
		AppTestSupport.settle();
		// FragmentPagerAdapter tags pages android:switcher:<pager id>:<position>, so page is a
		// pager position and not the menu item.
		return tab.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page)
				.getView();
	}

	@Test
	public void aLiveRowOpensItsOwnPostAndItsAvatarOpensTheAuthor() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		ListView live = list(subPage(main(), R.id.linear_menu_item_0, 0));
		tap(live, 1);
		// The detail must open with row 1's own forum_id, so a shift between the tapped row and
		// its item would show here.
		assertEquals(item(live, 1).forum_id, started(Tab1SubForumDetailActivity.class).getStringExtra("forumId"));
		int pos = 0;
		// Finds the first post whose create_user is 2, so the avatar click below can be checked
		// against a known author.
		while (!"2".equals(item(live, pos).create_user)) {
			pos++;
		}
		row(live, pos).findViewById(R.id.img_icon).performClick();
		assertEquals("2", started(Tab1SubOtherPeopleInfoActivity.class).getStringExtra("userId"));
	}

	@Test
	public void theWendaTabPagesByLastIdUntilTheEndOfTheList() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// Ten wenda posts by the second user make the first page full at 10, and the pull-up then
		// fetches what lies past the last id.
		publish(10, "wenda", "");
		View page = subPage(main(), R.id.linear_menu_item_1, 3);
		ListView wenda = list(page);
		assertEquals(10, wenda.getCount());
		pullUp((PullToRefreshListView) page.findViewById(R.id.list_view));
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < wenda.getCount(); i++) {
			// A set of forum_id values counts distinct posts, so a repeated page would show up as
			// fewer than 12: 10 from the first page and 2 more.
			ids.add(item(wenda, i).forum_id);
		}
		assertEquals(12, ids.size());
		pullUp((PullToRefreshListView) page.findViewById(R.id.list_view));
		// A second pull-up at the end must add and repeat nothing, so the count stays at 12.
		assertEquals(12, wenda.getCount());
	}

	@Test
	public void favouriteFollowsTheViewersOwnFlagNotTheCount() throws Exception {
		// Post 2 has one favourite, by user 2.
		AppTestSupport.logIn("13800000001", "123456");
		ListView tour = list(subPage(main(), R.id.linear_menu_item_3, 2));
		assertEquals("2", item(tour, 1).forum_id);
		// The first user has not favourited post 2, so the tap adds a favourite and the count goes
		// from 1 to 2, then the next tap brings it back to 1. Deciding by the count, which is
		// already 1, would have cancelled instead.
		row(tour, 1).findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		assertEquals("2", text(row(tour, 1), R.id.text_reply_4));
		row(tour, 1).findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("取消收藏成功", toast());
		assertEquals("1", text(row(tour, 1), R.id.text_reply_4));
	}

	@Test
	public void aLikeNeedsALoginWhileAShareIsReportedToTheServer() throws Exception {
		// No login in this test: the like tap opens the login screen, while the share still goes
		// through.
		MainTabActivity main = main();
		ListView jianren = list(subPage(main, R.id.linear_menu_item_2, 1));
		row(jianren, 0).findViewById(R.id.text_reply_0).performClick();
		started(AccountSubLoginActivity.class);
		String shares = text(row(jianren, 0), R.id.text_reply_1);
		row(jianren, 0).findViewById(R.id.text_reply_1).performClick();
		// Picks the first share target from the dialog's list.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		AppTestSupport.settle();
		((TabItem1Fragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_1)))
				.refreshData(1);
		AppTestSupport.settle();
		// The feed is reloaded from the server before reading, so the count must be exactly one
		// higher than before: 4 before gives 5.
		assertEquals(Integer.parseInt(shares) + 1, Integer.parseInt(text(row(jianren, 0), R.id.text_reply_1)));
	}

	@Test
	public void aRecommendedTribeRowOpensThatTribeAndItsButtonJoinsIt() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		ListView tribes = list(subPage(main(), R.id.linear_menu_item_4, 4));
		// Row 0 is a tribe the first user already joined, and row 3 shows no action area at all.
		assertEquals("已加入", text(row(tribes, 0), R.id.text_action));
		assertEquals(View.GONE, row(tribes, 3).findViewById(R.id.linear_action).getVisibility());
		// Rows 0 and 2 start the group page for groups 1 and 3, so the extra follows the tapped
		// row.
		tap(tribes, 0);
		assertEquals("1", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));
		tap(tribes, 2);
		assertEquals("3", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));

		// Joining row 2 relabels it 已加入 and disables its button, so it cannot be pressed a second
		// time.
		row(tribes, 2).findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("加入成功", toast());
		assertEquals("已加入", text(row(tribes, 2), R.id.text_action));
		assertFalse(row(tribes, 2).findViewById(R.id.linear_action).isEnabled());
	}

	/**
	 * The tall h1600dp screen lays out enough rows that children 0 to 2 exist after the refresh.
	 */
	@Test
	@Config(qualifiers = "h1600dp")
	public void aRefreshedFeedRowShowsItsOwnPostNotThatOfTheRowItReuses() throws Exception {
		// Companion posts only, so the other feeds of this class keep their counts.
		AppTestSupport.logIn("13800000001", "123456");
		String publish = RequestURL.getInstance().URL_FORUM_PUBLISH;
		MyTribeTest.send(publish, "type", "jianren", "title", "古城约饭", "group", "1", "start_time", "2026-05-01");
		MyTribeTest.send(publish, "type", "jianren", "title", "明早看日出", "start_time", "2026-05-02");
		MainTabActivity main = main();
		ListView live = list(subPage(main, R.id.linear_menu_item_0, 0));
		// The top row is liked before the third post is sent, so after the refresh the liked view
		// is handed to a different, unliked post.
		live.getChildAt(0).findViewById(R.id.text_reply_0).performClick();
		AppTestSupport.settle();
		assertEquals("点赞成功", toast());
		// This post has a note and a line, unlike the post whose view it takes over.
		MyTribeTest.send(publish, "type", "jianren", "title", "周末去拉市海", "note", "骑马划船，还差一人。",
				"start_time", "2026-05-03", "line", "丽江,拉市海");
		// refreshed as after a publish: each row reuses the view of the post now below it
		((TabItem1Fragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_1)))
				.refreshData(0);
		AppTestSupport.settle();
		// in the view of the liked post without a note
		View top = live.getChildAt(0);
		assertEquals("周末去拉市海", text(top, R.id.text_title));
		// The note view must be shown again and the like icon cleared, because the viewer has not
		// liked this post.
		assertEquals(View.VISIBLE, top.findViewById(R.id.text_sub_content).getVisibility());
		assertNull(((TextView) top.findViewById(R.id.text_reply_0)).getCompoundDrawables()[0]);
		// in the view of the tribe's post, then of a question
		assertEquals("", text(live.getChildAt(1), R.id.text_from));
		assertEquals(View.VISIBLE, live.getChildAt(2).findViewById(R.id.text_content).getVisibility());
	}

	@Test
	public void theMessageBadgeShowsUnreadMessagesUntilTheyAreOpened() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = main();
		main.findViewById(R.id.tab_item_1).performClick();
		AppTestSupport.settle();
		View tab = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_1)).getView();
		// The first user has unread messages, so the dot is visible when the tab opens.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.my_msy_notify_tag).getVisibility());
		// With the dot showing, each part of the bar still takes its own taps.
		tapAt(tab.findViewById(R.id.action_bar), tab.findViewById(R.id.img_search));
		started(SearchActivity.class);
		tapAt(tab.findViewById(R.id.action_bar), tab.findViewById(R.id.img_my_info));
		started(AccountSubMyInfoActivity.class);
		tapAt(tab.findViewById(R.id.action_bar), tab.findViewById(R.id.img_msg));
		started(AccountSubMyMsgActivity.class);
		// Opening the messages screen hides the dot.
		assertEquals(View.GONE, tab.findViewById(R.id.my_msy_notify_tag).getVisibility());
	}
}
