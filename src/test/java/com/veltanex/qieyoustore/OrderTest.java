/*
 * Walks the mine tab's order screens against the same backend. myOrders logs in and opens the
 * order list on the tab a shortcut selects, orderList finds each tab's fragment by its pager tag,
 * and tapRow and useCoupon drive rows as a user would. Results flow back through OrderSubmitTest's
 * startForResult and returnResult pairs, and pull feeds raw touch events to the pull-to-refresh
 * list. The tests cover paying with coupons and balance, cancelling a paid order, paging and
 * reloading the list, and a review with stars, text and a photo.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.OrderSubmitTest.click;
import static com.veltanex.qieyoustore.OrderSubmitTest.returnResult;
import static com.veltanex.qieyoustore.OrderSubmitTest.rowWith;
import static com.veltanex.qieyoustore.OrderSubmitTest.startForResult;
import static com.veltanex.qieyoustore.OrderSubmitTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderAffirmActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderCommentActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyCouponActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIntegralActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyOrdersActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyOrdersDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.WebActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyLayoutAmountInfo;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My orders from the mine tab: confirm and pay, the detail and its cancel, and the review. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends BackendTest {

	/** Logs in the seed innholder and taps one of the mine tab's order shortcuts. */
	static Tab3SubMyOrdersActivity myOrders(int shortcut) throws Exception {
		// Same account as the logged-in submit test; its orders fill the lists asserted below.
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// tab_item_3 shows the mine tab, whose shortcuts open the orders screen.
		click(main, R.id.tab_item_3);
		click(main, shortcut);
		return AppTestSupport.startNext(Tab3SubMyOrdersActivity.class);
	}

	/**
	 * The tag uses FragmentPagerAdapter's android:switcher:<pager id>:<position> form, so page is
	 * the tab index: 0 all, 1 waiting payment, 2 paid. The fragment must already exist, or
	 * findFragmentByTag returns null.
	 */
	static PullToRefreshListView orderList(Tab3SubMyOrdersActivity orders, int page) {
		return (PullToRefreshListView) orders.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView()
				.findViewById(R.id.list_view);
	}

	static void tapRow(ListView list, String text) {
		View row = rowWith(list, text);
		// The real row, its position and its adapter id are passed so the item-click listener gets
		// what a real tap would give it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Taps "立即使用" on the usable coupon of this amount. */
	static void useCoupon(Tab2SubOrderAffirmActivity affirm, String amount) throws Exception {
		click(affirm, R.id.linear_coupon);
		// The first pager child of the coupon screen holds the usable coupons.
		Tab3SubMyCouponActivity coupons = startForResult(affirm, Tab3SubMyCouponActivity.class, 1);
		ListView able = ((PullToRefreshListView) ((ViewPager) coupons.findViewById(R.id.view_pager)).getChildAt(0))
				.getRefreshableView();
		rowWith(able, amount).findViewById(R.id.linear_action).performClick();
		returnResult(affirm, coupons);
		assertEquals("抵用券：您已使用" + amount + "元抵用券", text(affirm, R.id.text_coupon));
	}

	static String amount(Activity activity, int id) {
		// Reads the formatted amount, with two decimals as asserted, from the app's
		// MyLayoutAmountInfo widget.
		return ((MyLayoutAmountInfo) activity.findViewById(id)).getTextString();
	}

	@Test
	public void payingAnUnpaidOrderUsesTheChosenCouponAndTheTypedBalance() throws Exception {
		Tab3SubMyOrdersActivity orders = myOrders(R.id.linear_state_waiting_payment);
		// A second coupon, bought with points.
		Tab3SubMyIntegralActivity points = Robolectric.buildActivity(Tab3SubMyIntegralActivity.class).setup().get();
		AppTestSupport.settle();
		ViewGroup offers = (ViewGroup) points.findViewById(R.id.linear_tntegral_list);
		// Taps buy on every points offer whose texts include 30, giving the account a 30 coupon
		// beside its 10 one.
		for (int i = 0; i < offers.getChildCount(); i++) {
			if (AppTestSupport.texts(offers.getChildAt(i)).contains("30")) {
				offers.getChildAt(i).findViewById(R.id.linear_action).performClick();
			}
		}
		AppTestSupport.settle();

		// On a 58.00 item the 30 coupon chosen again leaves 28.00 to pay, and pay enabled.
		click(OrderSubmitTest.buy("2").get(), R.id.btn_submit);
		Tab2SubOrderAffirmActivity cheap = AppTestSupport.startNext(Tab2SubOrderAffirmActivity.class);
		useCoupon(cheap, "30");
		assertEquals("28.00", amount(cheap, R.id.linear_amount_info_1));
		assertTrue(cheap.findViewById(R.id.btn_submit).isEnabled());

		// The unpaid order sits on tab 1, the waiting-payment list this shortcut opened.
		tapRow(orderList(orders, 1).getRefreshableView(), "花间客栈庭院大床房");
		Tab3SubMyOrdersDetailsActivity detail = AppTestSupport.startNext(Tab3SubMyOrdersDetailsActivity.class);
		assertEquals("待支付", text(detail, R.id.text_state));
		click(detail, R.id.text_action_payment);
		Tab2SubOrderAffirmActivity affirm = AppTestSupport.startNext(Tab2SubOrderAffirmActivity.class);
		// The largest coupon is taken off at first.
		assertEquals("抵用券：您已使用30元抵用券", text(affirm, R.id.text_coupon));
		// 238.00 after the 30 coupon means the order totals 268.00 before discounts.
		assertEquals("238.00", amount(affirm, R.id.linear_amount_info_1));
		((MyEditText) affirm.findViewById(R.id.edit_use_account)).setText("8");
		// Typing 8 of balance gives 268 - 30 - 8 = 230.00; setText alone triggers the recount.
		assertEquals("230.00", amount(affirm, R.id.linear_amount_info_1));
		// Another coupon keeps the typed balance.
		useCoupon(affirm, "10");
		// With the 10 coupon: 268 - 10 - 8 = 250.00, so the 8 of balance stayed.
		assertEquals("250.00", amount(affirm, R.id.linear_amount_info_1));
		useCoupon(affirm, "30");
		// Back on the 30 coupon: 268 - 30 - 8 = 230.00 again.
		assertEquals("230.00", amount(affirm, R.id.linear_amount_info_1));

		click(affirm, R.id.btn_submit);
		WebActivity web = AppTestSupport.startNext(WebActivity.class);
		WebView page = (WebView) web.findViewById(R.id.web_view);
		// The web screen loads the payment page, whose URL contains order/pay.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("order/pay"));
		// The order id comes from the confirm screen's orderId extra; the backend marks it paid
		// before the page's link is followed.
		assertTrue(backend.markOrderPaid(affirm.getIntent().getStringExtra("orderId")));
		// Handing the objc link to the page's WebViewClient opens the order detail, now paid.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "objc://goto_orderDetail");
		assertEquals("已付款", text(AppTestSupport.startNext(Tab3SubMyOrdersDetailsActivity.class), R.id.text_state));

		// The payment took the chosen coupon: the other one is left.
		Tab3SubMyCouponActivity coupons = Robolectric.buildActivity(Tab3SubMyCouponActivity.class).setup().get();
		AppTestSupport.settle();
		// Exactly one valid coupon remains, and rowWith below fails unless it is the 10 one.
		assertEquals("有效抵用券(1)", text(coupons, R.id.text_tab_0));
		rowWith(((PullToRefreshListView) ((ViewPager) coupons.findViewById(R.id.view_pager)).getChildAt(0))
				.getRefreshableView(), "10");
	}

	@Test
	public void myOrdersOpensOnTheAskedTabAndACancelInTheDetailUpdatesTheRow() throws Exception {
		Tab3SubMyOrdersActivity orders = myOrders(R.id.linear_state_peyment);
		// The paid shortcut opens the pager on tab 2.
		assertEquals(2, ((ViewPager) orders.findViewById(R.id.view_pager)).getCurrentItem());
		ListView paid = orderList(orders, 2).getRefreshableView();
		tapRow(paid, "双廊酒吧双人套餐");
		Tab3SubMyOrdersDetailsActivity detail = AppTestSupport.startNext(Tab3SubMyOrdersDetailsActivity.class);
		assertEquals("已付款", text(detail, R.id.text_state));
		click(detail, R.id.text_action_cancel);
		// The dialog's negative button carries out the cancel here, as the success toast after it
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.settle();
		assertEquals("取消成功", toast());
		// The paid order turns to refund pending in place.
		assertEquals("待退款", text(detail, R.id.text_state));
		((ViewGroup) detail.findViewById(R.id.action_bar_left_view)).getChildAt(0).performClick();
		returnResult(orders, detail);
		assertTrue(AppTestSupport.texts(rowWith(paid, "双廊酒吧双人套餐")).contains("待退款"));

		// All orders fit one page: a pull up at its end adds nothing.
		click(orders, R.id.linear_menu_item_0);
		PullToRefreshListView all = orderList(orders, 0);
		// All six orders arrived on the first page.
		assertEquals(6, all.getRefreshableView().getAdapter().getCount());
		// Selecting position 5, the last of six, puts the list at its end before the pull up.
		all.getRefreshableView().setSelection(5);
		AppTestSupport.settle();
		pull(all, -300);
		assertEquals(6, all.getRefreshableView().getAdapter().getCount());
		// A pull down reloads: the refunding order has left the paid tab.
		pull(orderList(orders, 2), 300);
		// The message lists all shown texts if the row is still there.
		assertTrue(AppTestSupport.texts(paid).toString(), !AppTestSupport.texts(paid).contains("双廊酒吧双人套餐"));
	}

	@Test
	public void aReviewFromTheOrderListTakesTheStarsTheTextAndAPhoto() throws Exception {
		Tab3SubMyOrdersActivity orders = myOrders(R.id.linear_state_all_orders);
		// The comment action is tapped on the row itself, not through an item click.
		rowWith(orderList(orders, 0).getRefreshableView(), "洱海海景房一晚").findViewById(R.id.text_action_comment)
				.performClick();
		Tab2SubOrderCommentActivity review = AppTestSupport.startNext(Tab2SubOrderCommentActivity.class);
		View submit = ((ViewGroup) review.findViewById(R.id.action_bar_right_view)).getChildAt(0);
		// Submitting before any text is typed is refused with a toast.
		submit.performClick();
		assertEquals("评论内容输入有误", toast());

		// The first child of linear_start holds the stars; index 2 is the third.
		View third = ((ViewGroup) ((ViewGroup) review.findViewById(R.id.linear_start)).getChildAt(0)).getChildAt(2);
		long t = SystemClock.uptimeMillis();
		// A down and an up 10 ms apart at (5, 5) inside the star count as a tap, which sets the
		// rating label.
		third.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		third.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
		AppTestSupport.settle();
		assertEquals("一般", text(review, R.id.text_comment));
		((EditText) review.findViewById(R.id.edit_content)).setText("海景不错，隔音一般");

		GridView grid = (GridView) review.findViewById(R.id.grid_view);
		// The last grid cell adds a photo: tapping it opens a dialog whose btn_1 starts a picker.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		// The picker's intent is kept only to be handed back as the request in receiveResult.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content resolver returns these four bytes for the photo URI, so the upload has data
		// to send.
		shadowOf(review.getContentResolver()).registerInputStream(photo,
				new ByteArrayInputStream(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 }));
		// RESULT_OK with the photo URI as data makes the screen upload it and toast success.
		shadowOf(review).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());

		submit.performClick();
		AppTestSupport.settle();
		assertEquals("评论成功", toast());
		// A successful review finishes the screen.
		assertTrue(review.isFinishing());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab2SubGoodsDetailsActivity.class);
		intent.putExtra("productId", "4");
		Tab2SubGoodsDetailsActivity product = Robolectric.buildActivity(Tab2SubGoodsDetailsActivity.class, intent)
				.setup().get();
		AppTestSupport.settle();
		// Product 4's middle-rating and with-photo counts now include the three-star review with
		// its photo.
		assertEquals("中评(2)", text(product, R.id.tab_item_comment_between));
		assertEquals("有图(1)", text(product, R.id.tab_item_comment_pic));
	}

	/** A drag on the list, down (positive) or up (negative), released past the pull distance. */
	static void pull(View view, int dy) throws Exception {
		// Presses at (100, 400), moves a third of the way, then the full way, and releases there;
		// for dy = -300 that is y 400, 300, 100, 100. Integer division keeps dy / 3 whole.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 400 + dy / 3, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400 + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
		AppTestSupport.settle();
	}
}
