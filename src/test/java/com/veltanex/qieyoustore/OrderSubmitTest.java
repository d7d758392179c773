/*
 * Drives the buy flow end to end under Robolectric, against the backend field inherited from
 * BackendTest. buy opens a product page, taps its buy button, and builds the submit screen from
 * the intent that tap recorded. Sub-screens for the ID card, the address list and the add-address
 * form are started from recorded intents through startForResult and handed back through
 * returnResult, so the two must run in pairs with the caller's request first. Every tap goes
 * through click, so AppTestSupport.settle runs before any assertion reads the screen. OrderTest
 * reuses these helpers.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderAffirmActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderSubmitActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIdCardInfoActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyOrdersActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyShippingAddressActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyShippingAddressAddActivity;
import com.veltanex.qieyoustore.ui.activity.WebActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.wheel.WheelView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Submitting an order from a product's buy button: logged in, and as a guest with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class OrderSubmitTest extends BackendTest {

	/**
	 * Works for any view extending TextView, which is why the tests also read btn_submit's label
	 * through it.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly without key events; text watchers still run because setText fires
	 * them, which the amount recounts in OrderTest rely on.
	 */
	static void type(Activity activity, int id, String text) {
		((MyEditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Settling right after the click lets the work the tap starts finish before the caller looks
	 * at the screen.
	 */
	static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		AppTestSupport.settle();
	}

	/** Opens the product's page and taps its buy button. */
	static ActivityController<Tab2SubOrderSubmitActivity> buy(String productId) throws Exception {
		// The details screen takes the product id as the productId extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab2SubGoodsDetailsActivity.class);
		intent.putExtra("productId", productId);
		Tab2SubGoodsDetailsActivity goods = Robolectric.buildActivity(Tab2SubGoodsDetailsActivity.class, intent).setup().get();
		AppTestSupport.settle();
		click(goods, R.id.text_action);
		// The intent the buy tap recorded is replayed, so the submit screen gets whatever extras
		// the details screen put on it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<Tab2SubOrderSubmitActivity> submit = Robolectric.buildActivity(
				Tab2SubOrderSubmitActivity.class, next).setup();
		AppTestSupport.settle();
		// The controller is returned rather than the activity so a test can pause and resume the
		// screen, as the guest test does.
		return submit;
	}

	/** Starts the screen the caller started for a result, after checking its request code. */
	static <T extends Activity> T startForResult(Activity caller, Class<T> cls, int requestCode) throws Exception {
		// Consumes the caller's recorded for-result intent and checks its code: 0 for the address
		// list, 1 for the ID card list and the coupon list in these tests.
		assertEquals(requestCode, shadowOf(caller).getNextStartedActivityForResult().requestCode);
		return AppTestSupport.startNext(cls);
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	static void returnResult(Activity caller, Activity started) throws Exception {
		// A screen that has not finished has no final result, so handing one back is refused here.
		assertTrue(started.isFinishing());
		// The started screen's own intent is passed as the request so the shadow matches it to the
		// caller's request code; result code and data are what the started screen set.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
		AppTestSupport.settle();
	}

	static View rowWith(ListView list, String text) {
		// populateItems builds child views from the adapter; without it the list has no children
		// to search.
		shadowOf(list).populateItems();
		// Only children actually laid out are searched, and the first whose texts include the
		// string is returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists every text the list shows, so a missing row is easy to see.
		throw new AssertionError(text + " not in " + AppTestSupport.texts(list));
	}

	@Test
	public void loggedInOrderTakesTheQuantityAndTheChosenIdCardToTheConfirmScreen() throws Exception {
		// Logging in before buy makes the submit screen open in its logged-in form.
		AppTestSupport.logIn("13800000001", "123456");
		Tab2SubOrderSubmitActivity submit = buy("3").get();
		List<String> shown = AppTestSupport.texts(submit.getWindow().getDecorView());
		// The logged-in form prefills the product name, the masked account and a default ID card.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("玉龙雪山大索道门票", "138****0001", "张云",
				"530702198805200012", "提交订单")));
		// One tap on text_action_1 raises the quantity from one to two: the total reads 360.0, and
		// the confirm screen later reports two items.
		click(submit, R.id.text_action_1);
		assertEquals("360.0", text(submit, R.id.text_price_count));

		click(submit, R.id.linear_id_card);
		Tab3SubMyIdCardInfoActivity cards = startForResult(submit, Tab3SubMyIdCardInfoActivity.class, 1);
		ListView list = (ListView) cards.findViewById(R.id.list_view);
		// Picks the row at position 2, with 2 as its id too; the name asserted next is the one
		// that row carries.
		list.performItemClick(null, 2, 2);
		returnResult(submit, cards);
		assertEquals("张云", text(submit, R.id.text_name_id));

		click(submit, R.id.btn_submit);
		Tab2SubOrderAffirmActivity affirm = AppTestSupport.startNext(Tab2SubOrderAffirmActivity.class);
		assertTrue(AppTestSupport.texts(affirm.getWindow().getDecorView()).contains("共计2件商品"));
	}

	@Test
	public void anAddressAddedOnTheAddressScreenIsTheOneTheOrderShipsTo() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// This account has no address yet, so the address slot shows the prompt to add one and
		// submitting only toasts a request to choose an address.
		Tab2SubOrderSubmitActivity submit = buy("2").get();
		assertEquals("新增收货地址", text(submit, R.id.text_name));
		click(submit, R.id.btn_submit);
		assertEquals("请选择收货地址", toast());

		click(submit, R.id.linear_address);
		Tab3SubMyShippingAddressActivity addresses = startForResult(submit, Tab3SubMyShippingAddressActivity.class, 0);
		ListView list = (ListView) addresses.findViewById(R.id.list_view);
		// Position 0 of the address list opens the add form instead of choosing an address.
		list.performItemClick(null, 0, 0);
		Tab3SubMyShippingAddressAddActivity add = AppTestSupport.startNext(Tab3SubMyShippingAddressAddActivity.class);
		type(add, R.id.edit_name, "韩梅梅");
		type(add, R.id.edit_phone, "13800000002");
		type(add, R.id.edit_address, "新华街5号");
		click(add, R.id.btn_submit);
		// The add form's result goes to the address list, not the submit screen, so the list
		// refreshes with the new entry.
		returnResult(addresses, add);
		// The row joins name and phone with four spaces; ticking its check_box_set_defalut box
		// finishes the list, which returnResult then checks.
		rowWith(list, "韩梅梅    13800000002").findViewById(R.id.check_box_set_defalut).performClick();
		AppTestSupport.settle();
		returnResult(submit, addresses);
		assertEquals("韩梅梅", text(submit, R.id.text_name));

		// With an address chosen, the same button now opens the confirm screen.
		click(submit, R.id.btn_submit);
		AppTestSupport.startNext(Tab2SubOrderAffirmActivity.class);
	}

	@Test
	public void aGuestOrderCreatesTheAccountLogsInPaysAndShowsInMyOrders() throws Exception {
		// No login first, so the submit screen opens in its guest form with the quick-order label.
		ActivityController<Tab2SubOrderSubmitActivity> controller = buy("2");
		Tab2SubOrderSubmitActivity submit = controller.get();
		assertEquals("快捷下单", text(submit, R.id.btn_submit));
		type(submit, R.id.edit_account_0, "13900000009");
		click(submit, R.id.btn_get_auth_code);
		// The backend reports the code it issued for this number, so the typed code matches.
		type(submit, R.id.edit_auth_code, backend.smsCode("13900000009"));
		type(submit, R.id.edit_address_name, "李雷");
		type(submit, R.id.edit_address, "福慧路1号");
		// The region wheels: the province and cities from the app's list, the districts from the server.
		click(submit, R.id.edit_location);
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Left as they open, they give the first city's first district.
		picker.findViewById(R.id.cancel).performClick();
		// The field starts with a space and runs province, city and district together with no
		// separators.
		assertEquals(" 云南省丽江市古城区", text(submit, R.id.edit_location));
		click(submit, R.id.edit_location);
		picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Another province brings its own first city.
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(1);
		AppTestSupport.settle();
		// The field updates as the wheel turns, before any cancel, and has no district part yet.
		assertEquals(" 四川省成都市", text(submit, R.id.edit_location));
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(0);
		AppTestSupport.settle();
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(1);
		AppTestSupport.settle();
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(1);
		picker.findViewById(R.id.cancel).performClick();
		assertEquals(" 云南省大理白族自治州宾川县", text(submit, R.id.edit_location));

		click(submit, R.id.btn_submit);
		Tab2SubOrderAffirmActivity affirm = AppTestSupport.startNext(Tab2SubOrderAffirmActivity.class);
		// Submitting the guest order created the account and logged it in.
		assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
		// Back on the submit screen, the new account shows masked.
		controller.pause().resume();
		assertEquals("139****0009", ((MyEditText) submit.findViewById(R.id.edit_account_1)).getText().toString());

		// A new account has no balance: paying sends none.
		click(affirm, R.id.btn_submit);
		// With no balance, the pay button goes straight to the payment page.
		AppTestSupport.startNext(WebActivity.class);

		// Once the token expires, the app logs in again with the account the order stored.
		backend.dropTokens();
		// A fresh main screen opened after the tokens are dropped must log in again on its own to
		// load the orders.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		click(main, R.id.tab_item_3);
		click(main, R.id.linear_state_waiting_payment);
		Tab3SubMyOrdersActivity orders = AppTestSupport.startNext(Tab3SubMyOrdersActivity.class);
		// The tag follows FragmentPagerAdapter's android:switcher:<pager id>:<position> form;
		// position 1 is the waiting-payment list.
		ListView rows = ((PullToRefreshListView) orders.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").getView().findViewById(R.id.list_view))
				.getRefreshableView();
		assertTrue(AppTestSupport.texts(rowWith(rows, "丽江鲜花饼礼盒")).contains("待支付"));
	}

	@Test
	public void aGuestNeedsAValidMobileANewOneAndTheRightCode() throws Exception {
		Tab2SubOrderSubmitActivity submit = buy("3").get();
		// Seven digits fail the mobile format check, so no code is sent.
		type(submit, R.id.edit_account_0, "1390000");
		click(submit, R.id.btn_get_auth_code);
		assertEquals("手机号码输入有误", toast());

		type(submit, R.id.edit_account_0, "13800000002");
		click(submit, R.id.btn_get_auth_code);
		// An already registered number toasts and opens the login screen.
		assertEquals("该手机号已注册，请直接登录", toast());
		AppTestSupport.startNext(AccountSubLoginActivity.class);

		type(submit, R.id.edit_account_0, "13900000008");
		click(submit, R.id.btn_get_auth_code);
		// Types whichever code differs from the one issued: 111111 if it was 000000, else 000000,
		// so it never matches.
		type(submit, R.id.edit_auth_code, "000000".equals(backend.smsCode("13900000008")) ? "111111" : "000000");
		type(submit, R.id.edit_idcard_name, "韩梅梅");
		type(submit, R.id.edit_idcard_number, "530102199001011234");
		click(submit, R.id.btn_submit);
		assertEquals("验证码错误", toast());
		// No screen starts, so the order stopped at the code check.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
