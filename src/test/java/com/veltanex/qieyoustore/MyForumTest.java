/*
 * Tests the My Posts screen, whose pager holds my posts on page 0 and my favourites on page 1,
 * with counts in the tab titles. Each test logs in through MyTribeTest, opens the screen from the
 * account menu by row title, and finds lists and rows through MyTribeTest's lookup helpers.
 * Actions change server data: a publish adds a post, and delete, unfavourite, like and favourite
 * change it. So each test checks both a toast and the title count or row that should follow. The
 * tall-screen qualifier keeps every row laid out, because row lookups search only laid-out
 * children.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.MyTribeTest.answer;
import static com.veltanex.qieyoustore.MyTribeTest.lists;
import static com.veltanex.qieyoustore.MyTribeTest.next;
import static com.veltanex.qieyoustore.MyTribeTest.row;
import static com.veltanex.qieyoustore.MyTribeTest.shows;
import static com.veltanex.qieyoustore.MyTribeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.ui.activity.AccountSubMyForumActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My posts: my Q&A, companion and travel posts and my favourites. */
@RunWith(RobolectricTestRunner.class)
// a tall screen lays out every row of these short lists
@Config(qualifiers = "h1600dp")
public class MyForumTest extends BackendTest {

	/**
	 * The menu title chooses which kind of post the screen lists: a question, companion or travel
	 * post. The mobile chooses whose posts they are.
	 */
	private static AccountSubMyForumActivity openMyPosts(String mobile, String title) throws Exception {
		MyTribeTest.logIn(mobile, "member");
		MyTribeTest.openFromMyInfo(title);
		return AppTestSupport.startNext(AccountSubMyForumActivity.class);
	}

	/** The list of a page: 0 my posts, 1 my favourites. */
	private static ListView page(AccountSubMyForumActivity forum, int page) {
		// lists returns the pager's list views in child order. Index 0 is my posts and index 1 my
		// favourites.
		return lists(forum.findViewById(R.id.view_pager)).get(page);
	}

	@Test
	public void myPostsShowTheirCountAndOpenTheTappedThread() throws Exception {
		MyTribeTest.logIn("13800000002", "member");
		// The extra travel post raises the count to 2 alongside the seeded one, so the tab title
		// reads "(2)".
		MyTribeTest.publish("tour", "洱海边的民宿", "3");
		AccountSubMyForumActivity forum = openMyPosts("13800000002", "我的游记");
		assertEquals("我发表的(2)", text(forum, R.id.text_tab_0));
		ListView mine = page(forum, 0);
		View older = row(mine, "双廊的日落");
		assertEquals("游记贴", ((TextView) older.findViewById(R.id.text_type)).getText().toString());
		// performItemClick needs the adapter position, taken from the row view, and the matching
		// item id, just as a real tap would give them.
		int position = mine.getPositionForView(older);
		mine.performItemClick(older, position, mine.getItemIdAtPosition(position));
		Intent detail = next();
		// Joining the class name and the forumId extra checks both in one assertion: the row opens
		// forum 4's detail screen.
		assertEquals(Tab1SubForumDetailActivity.class.getName() + "4", detail.getComponent().getClassName() + detail.getStringExtra("forumId"));
	}

	@Test
	public void deletingMyPostLeavesTheEmptyList() throws Exception {
		AccountSubMyForumActivity forum = openMyPosts("13800000001", "我的问答");
		assertEquals("我发表的(1)", text(forum, R.id.text_tab_0));
		ListView mine = page(forum, 0);
		row(mine, "古城哪家客栈性价比高？").findViewById(R.id.linear_action).performClick();
		// In this dialog the delete runs from the negative button, which is why BUTTON_NEGATIVE is
		// passed.
		answer("您确定要删除该帖子吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("删除成功", toast());
		assertEquals("我发表的(0)", text(forum, R.id.text_tab_0));
		// The adapter itself is empty afterwards, not only the count in the title.
		assertEquals(0, mine.getAdapter().getCount());
	}

	@Test
	public void myFavouritesListTheFavouredPostAndUnfavourIt() throws Exception {
		AccountSubMyForumActivity forum = openMyPosts("13800000002", "我的游记");
		assertEquals("我收藏的(1)", text(forum, R.id.text_tab_1));
		ListView favourites = page(forum, 1);
		View notes = row(favourites, "丽江古城三日游记");
		assertEquals("取消收藏", ((TextView) notes.findViewById(R.id.text_action)).getText().toString());
		notes.findViewById(R.id.linear_action).performClick();
		answer("您确定要取消收藏该帖子吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("取消收藏成功", toast());
		assertEquals("我收藏的(0)", text(forum, R.id.text_tab_1));
		assertFalse(shows(favourites, "丽江古城三日游记"));
	}

	@Test
	public void aRowIsLikedAndFavouredFromItsCounters() throws Exception {
		// Another user favours post 5 first, so its favourite counter starts at 1. openMyPosts
		// then logs in as the post's owner.
		MyTribeTest.favouredByAnother();
		AccountSubMyForumActivity forum = openMyPosts("13800000001", "我的捡人");
		ListView mine = page(forum, 0);
		row(mine, "雪山徒步找队友").findViewById(R.id.text_reply_0).performClick();
		AppTestSupport.settle();
		assertEquals("点赞成功", toast());
		assertEquals("我发表的(1)", text(forum, R.id.text_tab_0));
		// Each action re-finds the row by title, because the list may rebind its rows after a
		// refresh.
		row(mine, "雪山徒步找队友").findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		// The owner's favourite adds to the other user's, so the counter reads 2.
		assertEquals("2", ((TextView) row(mine, "雪山徒步找队友").findViewById(R.id.text_reply_4)).getText().toString());
	}
}
