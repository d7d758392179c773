/*
 * Drives the product detail screen under Robolectric against the backend that BackendTest sets up,
 * and checks what it shows and which screens it starts. Every helper that acts (detail, reviews,
 * click) calls AppTestSupport.settle afterwards, so assertions read the screen after the requests
 * started by that action have answered. Taps that only start another screen or show a dialog (buy,
 * share) skip the settle and check the result at once. The tests rely on seeded server data, such
 * as product 1 with two reviews, and the favourite and like tests change that data.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.ShowPhotosActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsCommentReplyActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderSubmitActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Product detail: the product, its countdown, favourite, share, buy, reviews and their replies. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest extends BackendTest {

	/**
	 * Casts whatever view has the id to TextView, so a missing id or a view of another type fails
	 * the test with an exception rather than an assertion.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches from the decor view, so any view in the activity's window can be read, not only the
	 * content layout.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * setup() runs the activity through create, start and resume with the productId extra. The
	 * settle lets the detail request answer before the fields are read. The activity is returned
	 * even when the server rejects the id; the server's message then shows as a toast.
	 */
	static Tab2SubGoodsDetailsActivity detail(String productId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab2SubGoodsDetailsActivity.class);
		intent.putExtra("productId", productId);
		Tab2SubGoodsDetailsActivity detail = Robolectric.buildActivity(Tab2SubGoodsDetailsActivity.class, intent).setup()
				.get();
		AppTestSupport.settle();
		return detail;
	}

	/** Taps the rating row, which opens the reviews. */
	static ListView reviews(Activity detail) throws Exception {
		// The lookup is scoped to tab_item_2. findViewById on the whole activity returns the first
		// list_view in the window, which need not be the reviews list.
		detail.findViewById(R.id.linear_star_root).performClick();
		AppTestSupport.settle();
		return (ListView) detail.findViewById(R.id.tab_item_2).findViewById(R.id.list_view);
	}

	/** The shown row of review i (each review has a separator row before it). */
	static View review(ListView list, int i) {
		// A review's adapter position is 2i+1, because a separator row comes first. getChildAt
		// counts only laid-out rows, so the first visible position is subtracted. For example,
		// review 1 with the list at the top is child 3. A review scrolled out of view gives null.
		return list.getChildAt(2 * i + 1 - list.getFirstVisiblePosition());
	}

	/**
	 * Settling after the tap lets any request the tap sends answer before the caller asserts.
	 */
	static void click(View view) throws Exception {
		view.performClick();
		AppTestSupport.settle();
	}

	@Test
	public void theDetailShowsTheProductAndItsCountdownAndBuyOpensTheOrder() throws Exception {
		Tab2SubGoodsDetailsActivity detail = detail("1");
		assertEquals("花间客栈庭院大床房", text(detail, R.id.text_title));
		assertEquals("268.00", text(detail, R.id.text_price));
		assertEquals("6.7折", text(detail, R.id.text_discount).trim());
		assertEquals("已售：35", text(detail, R.id.text_sale_count));
		// ends in six days
		assertTrue(text(detail, R.id.text_time), text(detail, R.id.text_time).matches("5天23小时59分\\d+秒"));
		assertEquals("花间客栈", text(detail, R.id.text_title_0));

		detail.findViewById(R.id.text_action).performClick();
		// getNextStartedActivity takes the intent off the application's queue, so a later call
		// sees only screens started after this one.
		Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Tab2SubOrderSubmitActivity.class.getName(), buy.getComponent().getClassName());
		// The whole product bean travels as a Serializable extra, so the order screen has
		// product_id without fetching the product again.
		assertEquals("1", ((Tab2SubGoodsDetailsActivity.GoodDetailBean.Msg.Product) buy.getSerializableExtra("product")).product_id);
	}

	@Test
	public void anUnknownProductShowsTheServersMessage() throws Exception {
		detail("99");
		// Product 99 has no seed entry, and the toast carries the server's own message.
		assertEquals("商品不存在", toast());
	}

	@Test
	public void anotherGroupBuyOfTheShopOpensItsDetail() throws Exception {
		GridView others = (GridView) detail("1").findViewById(R.id.grid_view);
		assertEquals("丽江鲜花饼礼盒", text(others.getChildAt(0), R.id.text_title));
		// Tapping the first cell of the shop's other offers starts a new detail screen; its title
		// proves it loaded that offer, not product 1.
		others.performItemClick(others.getChildAt(0), 0, 0);
		assertEquals("丽江鲜花饼礼盒", text(AppTestSupport.startNext(Tab2SubGoodsDetailsActivity.class), R.id.text_title));
	}

	@Test
	public void shareShowsTheSharePanel() throws Exception {
		detail("1").findViewById(R.id.linear_share).performClick();
		// The share panel is an alert dialog shown at once on the tap, so no settle is needed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void favouriteNeedsALoginThenLikesAndUnlikes() throws Exception {
		// Logged out, the favourite tap goes to the login screen instead of sending a request.
		detail("3").findViewById(R.id.linear_collect).performClick();
		AppTestSupport.startNext(AccountSubLoginActivity.class);

		AppTestSupport.logIn("13800000002", "123456");
		// Each tap uses a freshly built detail screen, so whether the product is a favourite comes
		// from the server on load, not from state held by an earlier screen.
		click(detail("3").findViewById(R.id.linear_collect));
		assertEquals("收藏成功", toast());
		// shown again, it is a favourite: the tap unlikes it
		click(detail("3").findViewById(R.id.linear_collect));
		assertEquals("取消收藏成功", toast());
	}

	@Test
	public void reviewsListWithFiltersAndPhotosAndEnd() throws Exception {
		Tab2SubGoodsDetailsActivity detail = detail("1");
		ListView list = reviews(detail);
		assertEquals("位置方便，晚上很安静。", text(review(list, 0), R.id.text_content));
		assertEquals("房间干净，老板很热情，早餐好吃！", text(review(list, 1), R.id.text_content));
		// a list row and the item the list says it holds agree
		assertSame(list.getItemAtPosition(3), list.getItemAtPosition(2));
		assertNotSame(list.getItemAtPosition(3), list.getItemAtPosition(1));

		GridView photos = (GridView) review(list, 1).findViewById(R.id.grid_view_replay);
		// Tapping the second photo (position 1) passes all the review's photos plus the tapped
		// index. The viewer shows "2 /2": the index plus one, over the number of photos.
		photos.performItemClick(photos.getChildAt(1), 1, 1);
		// peek leaves the intent queued, so startNext below can still start the photo screen from
		// it.
		Intent show = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(Arrays.asList("upload/seed/c1.jpg", "upload/seed/c2.jpg"), Arrays.asList(show.getStringArrayExtra("imgs")));
		assertEquals("2 /2", text(AppTestSupport.startNext(ShowPhotosActivity.class), R.id.img_num));

		// the end: a further page adds nothing
		TextView more = (TextView) list.getChildAt(list.getChildCount() - 1);
		assertEquals("加载更多...", more.getText().toString());
		click(more);
		// Two reviews as four rows plus the footer is five, unchanged after the tap, so the
		// further page added nothing.
		assertEquals(4 + 1, list.getCount());

		click(detail.findViewById(R.id.linear_item_comment_bad));
		// The same footer view is kept across filter changes, so `more` now shows the empty-list
		// text when no review matches.
		assertEquals("暂无评论", more.getText().toString());
		click(detail.findViewById(R.id.linear_item_comment_pic));
		assertEquals("房间干净，老板很热情，早餐好吃！", text(review(list, 0), R.id.text_content));
		// Only the second review has photos, so the photo filter leaves one review as two rows
		// plus the footer: 3.
		assertEquals(2 + 1, list.getCount());
	}

	@Test
	public void aLoggedInUserLikesAReviewOnce() throws Exception {
		// Child 1 is the first review's row. Without a login, its like control leads to the login
		// screen.
		reviews(detail("1")).getChildAt(1).findViewById(R.id.detail_item_text_reply_0).performClick();
		AppTestSupport.startNext(AccountSubLoginActivity.class);

		AppTestSupport.logIn("13800000002", "123456");
		ListView list = reviews(detail("1"));
		click(review(list, 0).findViewById(R.id.detail_item_text_reply_0));
		assertEquals("点赞成功", toast());
		// The like control shows the like count, which rises from the seeded value to 1.
		assertEquals("1", text(review(list, 0), R.id.detail_item_text_reply_0));
		click(review(list, 0).findViewById(R.id.detail_item_text_reply_0));
		assertEquals("您已经赞过了", toast());
		// A detail screen reloaded from the server still reads 1, so the refused second like added
		// nothing there either.
		assertEquals("1", text(review(reviews(detail("1")), 0), R.id.detail_item_text_reply_0));
	}

	@Test
	public void aReplyToAReplyGoesToItsAuthorAndShowsInTheList() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// The reply control on the second review opens its reply thread, which repeats the review
		// text at the top.
		click(review(reviews(detail("1")), 1).findViewById(R.id.detail_item_text_reply_2));
		Tab2SubGoodsCommentReplyActivity replies = AppTestSupport.startNext(Tab2SubGoodsCommentReplyActivity.class);
		assertEquals("房间干净，老板很热情，早餐好吃！", text(replies, R.id.text_content));
		ListView list = (ListView) replies.findViewById(R.id.list_view);
		assertEquals(2, list.getCount());
		assertEquals("云中客 回复 背包小鹿", text(list.getChildAt(0), R.id.text_name));

		// Replying to an existing reply sets the hint to that reply's author, and the submit then
		// addresses that author.
		list.getChildAt(0).findViewById(R.id.text_action_reply).performClick();
		EditText edit = (EditText) replies.findViewById(R.id.edit_reply);
		assertEquals("回复: 云中客", edit.getHint().toString());
		click(replies.findViewById(R.id.btn_submit));
		// An empty reply is rejected with a toast, and nothing is added to the list.
		assertEquals("请输入评论内容", toast());

		edit.setText("谢谢老板");
		click(replies.findViewById(R.id.btn_submit));
		assertEquals("回复成功", toast());
		assertEquals(3, list.getCount());
		// The new reply is appended as the third row and names the logged-in user as replying to
		// the earlier author.
		assertEquals("背包小鹿 回复 云中客", text(list.getChildAt(2), R.id.text_name));
		assertEquals("谢谢老板", text(list.getChildAt(2), R.id.text_content));
	}
}
