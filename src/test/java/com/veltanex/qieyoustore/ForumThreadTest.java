/*
 * Checks the thread screen against the backend: loading a post with its replies and their embedded
 * replies, paging, like, favourite, reward, share and the photo viewer. thread builds the activity
 * for a forumId and settles, so the returned screen already shows the loaded post. replyRow and
 * text read freshly built rows and text views, and other test classes reuse them. liveList reaches
 * the community tab's first page through the main activity. Replies, favourites and shares made
 * here stay on the backend for the rest of the class.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.ShowPhotosActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.fragment.TabItem1Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The thread (Tab1SubForumDetailActivity): post, replies, like, favourite, reward, share and photos. */
@RunWith(RobolectricTestRunner.class)
public class ForumThreadTest extends BackendTest {

	static Tab1SubForumDetailActivity thread(String forumId) throws Exception {
		// The forumId extra is the only input; the test reads views only after settle.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab1SubForumDetailActivity.class);
		intent.putExtra("forumId", forumId);
		Tab1SubForumDetailActivity detail = Robolectric.buildActivity(Tab1SubForumDetailActivity.class, intent).setup()
				.get();
		AppTestSupport.settle();
		return detail;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searches the decor view, so any id in the window is found.
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Row i of the thread's replies, as its adapter draws it. */
	static View replyRow(Activity detail, int i) {
		ListView list = (ListView) detail.findViewById(R.id.list_view);
		// Built without a convertView, so the row reflects the adapter's data at call time.
		return list.getAdapter().getView(i, null, list);
	}

	/** The post list of the community tab's first sub-tab (live). */
	static ListView liveList(MainTabActivity main) throws Exception {
		main.findViewById(R.id.tab_item_1).performClick();
		AppTestSupport.settle();
		TabItem1Fragment tab = (TabItem1Fragment) main.getSupportFragmentManager().findFragmentByTag(
				String.valueOf(R.id.tab_item_1));
		ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.view_pager);
		// The pager's first child is taken as the live page.
		return ((PullToRefreshListView) pager.getChildAt(0).findViewById(R.id.list_view)).getRefreshableView();
	}

	@Test
	public void aPostOpenedFromTheCommunityTabShowsItsRepliesAndALikeUpdatesTheListRowOnBack() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = liveList(main);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("古城哪家客栈性价比高？", text(row, R.id.text_title));
		// Row 0 starts at 0 likes, and after the like in the detail and the back press it must
		// read 1.
		assertEquals("0", text(row, R.id.text_reply_0));
		list.performItemClick(row, 0, 0);
		// The row starts the detail for a result; the intent is replayed into a built activity,
		// whose result is later handed back to main.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		Tab1SubForumDetailActivity detail = Robolectric.buildActivity(Tab1SubForumDetailActivity.class, open).setup()
				.get();
		AppTestSupport.settle();
		assertEquals("古城哪家客栈性价比高？", text(detail, R.id.text_title));
		assertEquals("问答贴", text(detail, R.id.text_type));

		detail.findViewById(R.id.detail_linear_reply_0).performClick();
		AppTestSupport.settle();
		assertEquals("点赞成功", toast());
		assertEquals("1", text(detail, R.id.detail_text_reply_0));
		detail.findViewById(R.id.detail_text_reply_0).performClick();
		// A second tap does not like again; it only gives a toast.
		assertEquals("已经赞过啦", toast());

		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		// Back finishes the detail, and its result is passed to main by hand, after which row 0
		// shows the new like count.
		assertEquals(21, shadowOf(detail).getResultCode());
		assertEquals("1", text(list.getAdapter().getView(0, null, list), R.id.text_reply_0));
	}

	@Test
	public void theRepliesAreListedWithTheirEmbeddedRepliesAndAPullUpAtTheEndAddsNothing() throws Exception {
		Tab1SubForumDetailActivity detail = thread("2");
		assertEquals("丽江古城三日游记", text(detail, R.id.text_title));
		View first = replyRow(detail, 0);
		assertEquals("写得真好，收藏了！", text(first, R.id.text_from));
		ViewGroup embedded = (ViewGroup) first.findViewById(R.id.linear_reply);
		assertEquals(4, embedded.getChildCount());
		assertEquals("云中客: 谢谢支持，欢迎来古城玩", ((TextView) embedded.getChildAt(0)).getText().toString());
		assertEquals("背包小鹿: 一定去住你家客栈", ((TextView) embedded.getChildAt(1)).getText().toString());
		assertEquals("更多1条评论...", ((TextView) embedded.getChildAt(3)).getText().toString());

		PullToRefreshScrollView scroll = (PullToRefreshScrollView) detail.findViewById(R.id.scroll_view);
		// The pull-up starts a refresh that is still running until settle. All replies are already
		// shown, so it adds none and two rows remain.
		pullUp(scroll);
		assertTrue(scroll.isRefreshing());
		AppTestSupport.settle();
		assertFalse(scroll.isRefreshing());
		assertEquals(2, ((ListView) detail.findViewById(R.id.list_view)).getAdapter().getCount());
		// every reply counts, those to a reply too
		assertEquals("共6条回复", text(detail, R.id.text_count));

		// More replies than a page holds: the count is the server's total, also after a reload.
		AppTestSupport.logIn("13800000002", "123456");
		for (int i = 0; i < 10; i++) {
			// Ten new replies take post 2 from 6 to 16. After a pull-down reload the list holds
			// one page of 10, while both the header and the reply button show the total of 16.
			MyTribeTest.send(RequestURL.getInstance().URL_FORUM_REPLY, "forum", "2", "note", "第" + i + "条");
		}
		detail = thread("2");
		ShopTest.pull((PullToRefreshScrollView) detail.findViewById(R.id.scroll_view), true);
		assertEquals(10, ((ListView) detail.findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals("共16条回复", text(detail, R.id.text_count));
		assertEquals("16", text(detail, R.id.detail_text_reply_2));
	}

	/** Scrolls to the end, then drags up and lets go. */
	static void pullUp(PullToRefreshScrollView view) {
		// Scrolling to the content height puts the view at its bottom edge. The drag then goes up
		// 300 pixels, from y 400 to 100, over 30 ms and is released there.
		ScrollView scroll = view.getRefreshableView();
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	@Test
	public void favouriteTogglesOnThePostAndAReplyCanBeLikedOnce() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("2");
		// Post 2 starts favourited by the second user with a count of 1, so the first tap cancels
		// (1 to 0) and the tap on the container restores it (0 to 1).
		assertEquals("1", text(detail, R.id.detail_text_reply_4));
		detail.findViewById(R.id.detail_text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("取消收藏成功", toast());
		assertEquals("0", text(detail, R.id.detail_text_reply_4));
		detail.findViewById(R.id.detail_linear_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		assertEquals("1", text(detail, R.id.detail_text_reply_4));

		TextView like = (TextView) replyRow(detail, 1).findViewById(R.id.detail_item_text_reply_0);
		assertEquals("0", like.getText().toString());
		like.performClick();
		AppTestSupport.settle();
		assertEquals("点赞成功", toast());
		assertEquals("1", like.getText().toString());
		// The toast record is cleared, so the check below proves that the second like shows no
		// toast and leaves the count at 1.
		ShadowToast.reset();
		like.performClick();
		AppTestSupport.settle();
		assertEquals(null, ShadowToast.getLatestToast());
		assertEquals("1", like.getText().toString());
	}

	@Test
	public void theRewardAreaRewardsATravelNoteButNotOnesOwn() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("2");
		// Post 2 shows the reward area and is rewarded. Post 4 is refused with 不能打赏自己.
		assertTrue(detail.findViewById(R.id.detail_linear_reply_3).isShown());
		detail.findViewById(R.id.detail_linear_reply_3).performClick();
		AppTestSupport.settle();
		assertEquals("成功打赏10积分", toast());

		detail = thread("4");
		detail.findViewById(R.id.detail_text_reply_3).performClick();
		AppTestSupport.settle();
		assertEquals("不能打赏自己", toast());
	}

	@Test
	public void anActionWithoutLoginOpensTheLoginScreen() throws Exception {
		Tab1SubForumDetailActivity detail = thread("2");
		// Without a login the favourite tap opens the login screen and the count stays at 1.
		detail.findViewById(R.id.detail_text_reply_4).performClick();
		assertEquals(AccountSubLoginActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", text(detail, R.id.detail_text_reply_4));
	}

	@Test
	public void likeFavouriteAndShareDoNothingBeforeThePostHasLoaded() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab1SubForumDetailActivity.class);
		intent.putExtra("forumId", "3");
		// Created and resumed, with the post's request still pending (nothing has idled the looper).
		Tab1SubForumDetailActivity detail = Robolectric.buildActivity(Tab1SubForumDetailActivity.class, intent).create()
				.start().resume().get();
		// The title is still empty, so share, favourite and like are all tapped before the post
		// has loaded; once it has loaded, a like works.
		assertEquals("", text(detail, R.id.text_title));
		for (int id : new int[] { R.id.detail_text_reply_1, R.id.detail_linear_reply_4, R.id.detail_text_reply_0 }) {
			detail.findViewById(id).performClick();
		}
		AppTestSupport.settle();
		assertEquals("环洱海骑行需要准备什么？", text(detail, R.id.text_title));
		detail.findViewById(R.id.detail_text_reply_0).performClick();
		AppTestSupport.settle();
		assertEquals("点赞成功", toast());
	}

	@Test
	public void anUnknownPostShowsTheServerMessageAndCloses() throws Exception {
		// An id the backend has no post for gives the server's message as a toast and finishes the
		// screen.
		Tab1SubForumDetailActivity detail = thread("999");
		assertEquals("帖子不存在或已删除", toast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void sharingFromTheThreadAndFromAListRowCountsTheShare() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("5");
		assertEquals("0", text(detail, R.id.detail_text_reply_1));
		detail.findViewById(R.id.detail_text_reply_1).performClick();
		// The share panel lists 微信 first. Choosing it reports one share, which is seen by
		// reopening thread 5.
		AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("微信", panel.getListView().getAdapter().getItem(0));
		shadowOf(panel).clickOnItem(0);
		AppTestSupport.settle();
		assertEquals("1", text(thread("5"), R.id.detail_text_reply_1));

		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = liveList(main);
		// Row 1 of the live list is the post of thread 5. Sharing it through item 1 takes its
		// count from 1 to 2.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("雪山徒步找队友", text(row, R.id.text_title));
		row.findViewById(R.id.text_reply_1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppTestSupport.settle();
		assertEquals("2", text(thread("5"), R.id.detail_text_reply_1));
	}

	@Test
	public void aTappedPhotoOpensFullScreenAndPagesBetweenThePostsPhotos() throws Exception {
		Tab1SubForumDetailActivity detail = thread("2");
		AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.grid_view);
		assertEquals(3, grid.getAdapter().getCount());
		// Tapping photo 1 of 3 opens the full-screen viewer at that index.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent open = shadowOf(detail).getNextStartedActivity();
		// Held so the loads stay pending and each view still names its url.
		ImageLoader.getInstance().pause();
		ShowPhotosActivity photos = Robolectric.buildActivity(ShowPhotosActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) photos.findViewById(R.id.view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// A trailing size suffix is stripped before comparing, so a.jpg_200x200 becomes a.jpg.
			urls.add(ImageLoader.getInstance().getLoadingUriForView((ImageView) pager.getChildAt(i)).replaceAll("_\\d+x\\d+$", ""));
		}
		ImageLoader.getInstance().resume();
		assertTrue(urls.toString(), urls.contains("https://static.store-demo.example/upload/seed/lijiang2.jpg"));
		AppTestSupport.settle();
		// The viewer opens on item 1, shown as 2 /3.
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 /3", text(photos, R.id.img_num));
		ViewGroup dots = (ViewGroup) photos.findViewById(R.id.img_layout);
		// Four dot children serve three photos; the current page's dot sits one index above the
		// page, so page 1 disables child 2.
		assertEquals(4, dots.getChildCount());
		assertFalse(dots.getChildAt(2).isEnabled());

		pager.setCurrentItem(2);
		// Moving to page 2 updates the counter to 3 /3, re-enables child 2 and disables child 3.
		assertEquals("3 /3", text(photos, R.id.img_num));
		assertTrue(dots.getChildAt(2).isEnabled());
		assertFalse(dots.getChildAt(3).isEnabled());
	}
}
