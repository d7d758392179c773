/*
 * Robolectric tests that open another user's card, the tribes they follow and their posts of one
 * type, all against the backend that BackendTest provides. Each test logs in first and starts its
 * screen through open, so every screen is built the same way. The card test reads rows by position
 * and checks each tap only by the intent and extra of the activity it starts, without opening that
 * activity. The list tests act on a single row, then check the toast and that row's new text. The
 * row, tap and started helpers are shared from CommunityTest.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.CommunityTest.list;
import static com.veltanex.qieyoustore.CommunityTest.row;
import static com.veltanex.qieyoustore.CommunityTest.started;
import static com.veltanex.qieyoustore.CommunityTest.tap;
import static com.veltanex.qieyoustore.CommunityTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleForumActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleGroupListActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another user's pages: the card, the tribes they follow and their posts of one kind. */
@RunWith(RobolectricTestRunner.class)
public class OtherPeopleTest extends BackendTest {

	/**
	 * Puts userId and type as extras, where a null type is put as a null extra. setup runs the
	 * activity through create, start and resume, and settle runs before returning so the screen's
	 * requests have answered. The decor view is returned so callers can find any id on the screen.
	 */
	static View open(Class<? extends BaseActivity> cls, String userId, String type) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		intent.putExtra("userId", userId);
		intent.putExtra("type", type);
		View screen = Robolectric.buildActivity(cls, intent).setup().get().getWindow().getDecorView();
		AppTestSupport.settle();
		return screen;
	}

	@Test
	public void theCardShowsTheUsersTribesAndCountsAndOpensEach() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// The card's rows come from list_more by fixed position, so these checks rely on the
		// seeded order: row 0 holds the name, row 2 a count and row 5 a join state.
		ListView rows = (ListView) open(Tab1SubOtherPeopleInfoActivity.class, "2", null).findViewById(R.id.list_more);
		assertEquals("背包小鹿", text(row(rows, 0), R.id.text_name));
		assertEquals("3", text(row(rows, 2), R.id.text_sub_title));
		assertEquals("已加入", text(row(rows, 5), R.id.text_action));
		// Row 3 leads to a tribe page, row 2 to this user's tribe list and row 9 to their posts of
		// type tour.
		tap(rows, 3);
		assertEquals("3", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));
		tap(rows, 2);
		assertEquals("2", started(Tab1SubOtherPeopleGroupListActivity.class).getStringExtra("userId"));
		tap(rows, 9);
		assertEquals("tour", started(Tab1SubOtherPeopleForumActivity.class).getStringExtra("type"));

		// An unknown userId only shows a toast, so the returned view is ignored.
		open(Tab1SubOtherPeopleInfoActivity.class, "99", null);
		assertEquals("用户不存在", toast());
	}

	@Test
	public void theirTribesOpenTheTappedTribeAndJoinFromTheRow() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		ListView tribes = list(open(Tab1SubOtherPeopleGroupListActivity.class, "2", "group"));
		// Row 1 hides its join control, yet tapping the row itself still opens that tribe.
		assertEquals(View.GONE, row(tribes, 1).findViewById(R.id.linear_action).getVisibility());
		tap(tribes, 1);
		assertEquals("4", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));
		// The click goes to row 0's join control, not to the row, so the join is sent. After
		// settle, the same row's text_action reads as joined.
		row(tribes, 0).findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("加入成功", toast());
		assertEquals("已加入", text(row(tribes, 0), R.id.text_action));
	}

	@Test
	public void theirPostsOpenTheTappedPostAndFavouriteFollowsTheViewersFlag() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// publish adds a tour post for user 1 before the screen opens, so after the pull up loads
		// more, the list must hold exactly two posts.
		CommunityTest.publish(1, "tour", "");
		View screen = open(Tab1SubOtherPeopleForumActivity.class, "1", "tour");
		ListView posts = list(screen);
		CommunityTest.pullUp((PullToRefreshListView) screen.findViewById(R.id.list_view));
		assertEquals(2, posts.getCount());
		tap(posts, 1);
		assertEquals("2", started(Tab1SubForumDetailActivity.class).getStringExtra("forumId"));
		// text_reply_4 is the favourite control: clicking it on row 1 favourites that post, and
		// its text then reads "2".
		row(posts, 1).findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		assertEquals("2", text(row(posts, 1), R.id.text_reply_4));
	}
}
