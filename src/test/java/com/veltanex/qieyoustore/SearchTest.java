/*
 * Drives the tribe-and-post search screen and the group result screen against the seeded backend
 * the base class provides. searchScreen builds a SearchActivity with a searchType extra. search
 * types a keyword, clicks text_cancel and settles, so the responses are in before the lists are
 * read. results and resultTab fetch the lists the tests check, while tap, row, text and started
 * come from CommunityTest. Tests that favourite or join log in first, and the favourite tests
 * click twice so the seed ends as it began.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.CommunityTest.row;
import static com.veltanex.qieyoustore.CommunityTest.started;
import static com.veltanex.qieyoustore.CommunityTest.tap;
import static com.veltanex.qieyoustore.CommunityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.SearchActivity;
import com.veltanex.qieyoustore.ui.activity.SearchResultForGroupActivity;
import com.veltanex.qieyoustore.ui.activity.SearchResultForProductActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.widget.MyEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Search: SearchActivity for tribes and posts, and SearchResultForGroupActivity (no caller) started directly. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends BackendTest {

	/**
	 * searchType picks the mode. With searchGroup the posts and tribes are listed in this screen;
	 * with searchProduct the keyword is handed on to SearchResultForProductActivity. setup() runs
	 * create through resume, so the views can be found at once.
	 */
	static SearchActivity searchScreen(String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra("searchType", type);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	static void search(SearchActivity screen, String keyword) throws Exception {
		((MyEditText) screen.findViewById(R.id.edit_search)).setText(keyword);
		// The same text_cancel view submits the keyword when the box has text. With an empty box
		// it finishes the screen instead, as the empty-box test checks.
		screen.findViewById(R.id.text_cancel).performClick();
		// Without settling, the lists would still hold the previous search's rows when callers
		// count them.
		AppTestSupport.settle();
	}

	/** The posts (a header, then a post row and a tag row per post) or the tribes (a header, a row each). */
	static ListView results(SearchActivity screen, int id) {
		// Callers pass list_view_forum for posts or list_view_group for tribes, and positions
		// include the header row.
		return (ListView) screen.findViewById(id);
	}

	/** The post (0) or tribe (1) tab of a result screen for keyword. */
	static ListView resultTab(String keyword, int tab) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultForGroupActivity.class);
		intent.putExtra("keyword", keyword);
		// The pager's direct children are one PullToRefreshListView per tab, so getChildAt(tab)
		// selects a tab by index. The settle after setup lets both tabs load before either is
		// read.
		ViewPager pager = (ViewPager) Robolectric.buildActivity(SearchResultForGroupActivity.class, intent).setup().get()
				.findViewById(R.id.view_pager);
		AppTestSupport.settle();
		// getRefreshableView unwraps the pull-to-refresh container to the ListView that holds the
		// rows.
		return ((PullToRefreshListView) pager.getChildAt(tab)).getRefreshableView();
	}

	@Test
	public void aTribeSearchListsPostsAndTribesAndOpensEither() throws Exception {
		SearchActivity screen = searchScreen("searchGroup");
		search(screen, "环");
		ListView posts = results(screen, R.id.list_view_forum);
		// The header plus two rows per post makes 5 mean two posts: 0 is the header, 1 and 2
		// belong to the first post, and 3 and 4 to the second. Position 3 is therefore the second
		// post's title row.
		assertEquals(5, posts.getCount());
		assertEquals("五一结伴泸沽湖，还差两人", text(row(posts, 3), R.id.text_title));
		// The bean behind position 3 has the same title, so the adapter's data and the drawn rows
		// line up past the header.
		assertEquals("五一结伴泸沽湖，还差两人", ((Tab1SubItem0Fragment.ForumBean.Msg) posts.getItemAtPosition(3)).forum_name);
		tap(posts, 3);
		assertEquals("1", started(Tab1SubForumDetailActivity.class).getStringExtra("forumId"));
		// The tribe list has a header and then one row per tribe, so position 2 is the second
		// tribe.
		tap(results(screen, R.id.list_view_group), 2);
		assertEquals("3", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));
	}

	@Test
	public void aNewSearchReplacesTheResultsAndTheNotFoundFooters() throws Exception {
		SearchActivity screen = searchScreen("searchGroup");
		search(screen, "无此内容");
		assertTrue(AppTestSupport.texts(screen.getWindow().getDecorView()).contains("未搜到相关帖子"));
		// A search with no match adds exactly one not-found footer to the tribe list.
		assertEquals(1, results(screen, R.id.list_view_group).getFooterViewsCount());
		search(screen, "洱海");
		// A later search with matches must remove the footers an earlier search added, in both
		// lists, or they would pile up.
		assertEquals(0, results(screen, R.id.list_view_forum).getFooterViewsCount());
		assertEquals(0, results(screen, R.id.list_view_group).getFooterViewsCount());
		search(screen, "丽江");
		// 7 rows are one header plus three posts at two rows each.
		assertEquals(7, results(screen, R.id.list_view_forum).getCount());
		// Row 1 is the first tribe, straight after the header.
		assertEquals("丽江古城客栈联盟", text(row(results(screen, R.id.list_view_group), 1), R.id.text_title));
	}

	@Test
	public void aFoundPostIsFavouredByTheViewersFlagAndAFoundTribeJoined() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		SearchActivity screen = searchScreen("searchGroup");
		search(screen, "丽江");
		// Post 2 has one favourite, by user 2; the favourite is taken back to leave the seed as it was.
		ListView posts = results(screen, R.id.list_view_forum);
		assertEquals("丽江古城三日游记", text(row(posts, 3), R.id.text_title));
		// linear_reply_4 toggles the viewer's favourite, so the second click undoes the first.
		row(posts, 3).findViewById(R.id.linear_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		// The count goes from the one seeded favourite to 2 once this viewer's is added.
		assertEquals("2", text(row(posts, 3), R.id.text_reply_4));
		row(posts, 3).findViewById(R.id.linear_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("取消收藏成功", toast());

		search(screen, "洱海");
		row(results(screen, R.id.list_view_group), 1).findViewById(R.id.linear_action).performClick();
		AppTestSupport.settle();
		assertEquals("加入成功", toast());
		assertEquals("已加入", text(row(results(screen, R.id.list_view_group), 1), R.id.text_action));
	}

	@Test
	public void anEmptyBoxClosesTheScreenAndAProductSearchOpensItsResults() throws Exception {
		SearchActivity screen = searchScreen("searchGroup");
		screen.findViewById(R.id.text_cancel).performClick();
		assertTrue(screen.isFinishing());
		// A product search lists nothing in this screen. It only starts the product result screen
		// with the keyword.
		search(searchScreen("searchProduct"), "客栈");
		assertEquals("客栈", started(SearchResultForProductActivity.class).getStringExtra("keyword"));
	}

	@Test
	public void theResultScreenOpensTheTappedRowsOfBothTabsAndFavouritesByTheFlag() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		ListView posts = resultTab("环", 0);
		assertEquals(2, posts.getCount());
		CommunityTest.pullUp((PullToRefreshListView) posts.getParent());
		// Pulling up past the end leaves the count at 2, so asking for the next page adds no rows.
		assertEquals(2, posts.getCount());
		tap(posts, 1);
		assertEquals("1", started(Tab1SubForumDetailActivity.class).getStringExtra("forumId"));
		tap(resultTab("环", 1), 1);
		assertEquals("3", started(Tab1SubGroupIndexPageActivity.class).getStringExtra("groupId"));

		posts = resultTab("古城三日", 0);
		// Here the click goes to text_reply_4 itself, not to the linear_reply_4 wrapper that
		// SearchActivity's rows use.
		row(posts, 0).findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		row(posts, 0).findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("取消收藏成功", toast());
	}
}
