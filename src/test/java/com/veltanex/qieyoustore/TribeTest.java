/*
 * Robolectric tests that drive a tribe's screens against BackendTest's data, each logged in as one
 * of two test accounts. tribe() starts the group page for an id and returns its decor view.
 * posts() reaches one pager page from that view, and info() taps the icon and takes the profile
 * screen it starts. Tests chain these, tap views and compare texts, list counts and toasts with
 * the seeded data. The helpers are static, so other test classes can call them too.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.CommunityTest.item;
import static com.veltanex.qieyoustore.CommunityTest.list;
import static com.veltanex.qieyoustore.CommunityTest.row;
import static com.veltanex.qieyoustore.CommunityTest.started;
import static com.veltanex.qieyoustore.CommunityTest.tap;
import static com.veltanex.qieyoustore.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeManageActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupInfoActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupMemberListActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tribe: its page with the hot, near and live post lists, its profile, members, join and quit. */
@RunWith(RobolectricTestRunner.class)
public class TribeTest extends BackendTest {

	/**
	 * Each call builds a new activity with the id as its groupId extra and runs the whole setup
	 * lifecycle. Calling it again therefore shows whatever the server now holds. The decor view is
	 * returned so callers can find any view by id.
	 */
	static View tribe(String groupId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab1SubGroupIndexPageActivity.class);
		intent.putExtra("groupId", groupId);
		View page = Robolectric.buildActivity(Tab1SubGroupIndexPageActivity.class, intent).setup().get().getWindow()
				.getDecorView();
		AppTestSupport.settle();
		return page;
	}

	/** The post list of page i (0 hot, 1 near, 2 live). */
	static View posts(View page, int i) {
		// Only a view is passed in, so the activity is reached through the pager's context. The
		// tag has the form FragmentPagerAdapter gives its fragments, android:switcher:<pager
		// id>:<position>. A page whose fragment has not been made yet gives null here, and getView
		// then throws a NullPointerException.
		Tab1SubGroupIndexPageActivity activity = (Tab1SubGroupIndexPageActivity) page.findViewById(R.id.view_pager)
				.getContext();
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + i)
				.getView();
	}

	/**
	 * The profile screen is the one the icon click starts; startNext takes it with the expected
	 * class.
	 */
	static Tab1SubGroupInfoActivity info(View page) throws Exception {
		page.findViewById(R.id.img_icon).performClick();
		return AppTestSupport.startNext(Tab1SubGroupInfoActivity.class);
	}

	@Test
	public void theTribePageShowsTheTribeAndItsButtonJoinsIt() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		View page = tribe("3");
		assertEquals("管理员:背包小鹿", text(page, R.id.text_sub_title));
		assertEquals("帖子2    关注1", text(page, R.id.text_like));
		// Account 1 did not create tribe 3, so the edit row stays hidden; the creator test shows
		// img_edit working for account 2.
		assertEquals(View.GONE, page.findViewById(R.id.linear_edit).getVisibility());
		assertEquals(2, list(posts(page, 0)).getCount());
		assertEquals(2, list(posts(page, 1)).getCount());
		// Joining is checked twice. First come this page's label, toast and disabled button. Then
		// a freshly built page shows the follower count gone from 1 to 2, which only a reload from
		// the server can show.
		page.findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("加入成功", toast());
		assertEquals("已加入", text(page, R.id.text_action));
		assertFalse(page.findViewById(R.id.linear_action).isEnabled());
		page = tribe("3");
		assertEquals("已加入", text(page, R.id.text_action));
		assertEquals("帖子2    关注2", text(page, R.id.text_like));

		page.findViewById(R.id.linear_menu_item_1).performClick();
		// After switching to page 1, each of the three menu items must keep a left drawable (index
		// 0 of getCompoundDrawables) with non-empty bounds, since empty bounds draw nothing. A
		// missing drawable fails here with a NullPointerException.
		for (int id : new int[] { R.id.linear_menu_item_0, R.id.linear_menu_item_1, R.id.linear_menu_item_2 }) {
			assertFalse(((TextView) page.findViewById(id)).getCompoundDrawables()[0].getBounds().isEmpty());
		}
	}

	@Test
	public void aMemberQuitsFromTheProfileAndJoinsAgainFromThePage() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// Account 2's request to tribe 2 is still pending, so its label differs from both join and
		// joined.
		assertEquals("审核中", text(tribe("2"), R.id.text_action));
		Tab1SubGroupInfoActivity info = info(tribe("1"));
		ListView rows = (ListView) info.findViewById(R.id.list_view);
		assertEquals("丽江古城客栈联盟", text(row(rows, 1), R.id.text_sub_title_1));
		// Row 3 of the profile list holds the member count, 2 here; the member-list test taps that
		// same row.
		assertEquals("2", text(row(rows, 3), R.id.text_sub_title_1));
		info.findViewById(R.id.btn_logout).performClick();
		AppTestSupport.settle();
		assertEquals("退出成功", toast());
		// A successful quit closes the profile screen, while the creator's refused quit leaves it
		// open.
		assertTrue(info.isFinishing());
		// The page is rebuilt, so its label and follower count come from the server after the
		// quit.
		View page = tribe("1");
		assertEquals("加入", text(page, R.id.text_action));
		assertTrue(text(page, R.id.text_like).endsWith("关注1"));
		page.findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("已加入", text(page, R.id.text_action));
	}

	@Test
	public void theCreatorManagesButCannotQuitItsTribe() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		View page = tribe("3");
		page.findViewById(R.id.img_edit).performClick();
		// The edit icon starts the manage screen with the same groupId, 3, as this page.
		assertEquals("3", started(AccountSubMyTribeManageActivity.class).getStringExtra("groupId"));
		Tab1SubGroupInfoActivity info = info(page);
		info.findViewById(R.id.btn_logout).performClick();
		AppTestSupport.settle();
		assertEquals("部落创建者不能退出部落", toast());
		assertFalse(info.isFinishing());
	}

	@Test
	public void theMemberListShowsRolesAndOpensTheTappedMember() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// Row 3 of the profile list, the member count, opens the member list.
		tap((ListView) info(tribe("1")).findViewById(R.id.list_view), 3);
		Tab1SubGroupMemberListActivity members = AppTestSupport.startNext(Tab1SubGroupMemberListActivity.class);
		ListView list = list(members.getWindow().getDecorView());
		// Row 0 is a role heading rather than a member, so the first member sits at row 1.
		assertEquals("管理员", text(row(list, 0), R.id.text_action));
		assertEquals("背包小鹿", text(row(list, 1), R.id.text_title));
		assertEquals("33岁", text(row(list, 1), R.id.text_age));
		// Pulling up asks for more members. The count staying at 2 shows that the further page
		// adds no rows and repeats none.
		CommunityTest.pullUp((PullToRefreshListView) members.findViewById(R.id.list_view));
		assertEquals(2, list.getCount());
		tap(list, 1);
		assertEquals("2", started(Tab1SubOtherPeopleInfoActivity.class).getStringExtra("userId"));
	}

	@Test
	public void theLatestPostsPageByLastIdAndARowOpensAndFavouritesItsOwnPost() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// Ten posts are published into tribe 1 first, so the live page has more than one page to
		// load.
		CommunityTest.publish(10, "tour", "1");
		View page = tribe("1");
		// The live page, position 2, is selected before its list is read.
		page.findViewById(R.id.linear_menu_item_2).performClick();
		AppTestSupport.settle();
		ListView live = list(posts(page, 2));
		assertEquals(10, live.getCount());
		CommunityTest.pullUp((PullToRefreshListView) posts(page, 2).findViewById(R.id.list_view));
		// The first load gives 10 rows, and pulling up appends 3 more, 13 in all, paged from the
		// last id shown. Row 12, the last one, is a post of forum 1.
		assertEquals(13, live.getCount());
		assertEquals("1", item(live, 12).forum_id);

		tap(live, 11);
		// Row 11 belongs to forum 2, so tapping it starts the forum detail with that forumId.
		assertEquals("2", started(Tab1SubForumDetailActivity.class).getStringExtra("forumId"));
		// The favourite count sits in text_reply_4. After the favourite, a new row view built from
		// the adapter shows 2, so the count is stored in the item and not only in the tapped view.
		row(live, 11).findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		assertEquals("2", text(row(live, 11), R.id.text_reply_4));
	}
}
