/*
 * Robolectric tests of the ID card and shipping address screens, reached from the "mine" tab
 * through WalletTest.openMine or from the order screen. The list screens start their edit screens
 * for a result. A test takes each started screen with startForResult, fills it with type() and the
 * region wheels, and submits. It then hands the result back with giveBack, after which the list
 * shows the change. Lists are read through fresh row views from their adapters, and row 0 of each
 * list is the add row.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderSubmitActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIdCardAddActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyIdCardInfoActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyShippingAddressActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyShippingAddressAddActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ID cards and shipping addresses, from the "mine" tab and from the order screen. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest extends BackendTest {

	/** The texts of the list's rows, one line a row. */
	static String rows(ListView list) {
		// Each row is built afresh through WalletTest.row and read by WalletTest.text, so a row
		// becomes all its TextViews joined by spaces, with a newline after each row. Assertions
		// use the result both to search and as the failure message.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(WalletTest.text(WalletTest.row(list.getAdapter(), i))).append('\n');
		}
		return sb.toString();
	}

	/** Taps a row of the list as the user would. */
	static void tap(ListView list, int position) {
		// The clicked view passed is null and the id comes from the adapter, so this works only
		// with an item-click listener that ignores its view argument.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** Starts the screen the list opened for a result, and hands its result back once it finishes. */
	static <T extends Activity> T startForResult(Activity from, Class<T> cls) throws Exception {
		// The intent is taken from the queue of intents the from activity started for a result,
		// and this call removes it. The target is built with that very intent so its extras
		// arrive. If nothing was started, this gives null and a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		AppTestSupport.settle();
		return activity;
	}

	static void giveBack(Activity from, Activity done) throws Exception {
		// The screen must have finished, having set its result, before the result is delivered.
		assertTrue(done.isFinishing());
		// receiveResult finds the request code by matching the started intent, so
		// done.getIntent(), the intent startForResult built it with, has to be passed.
		// onActivityResult then runs on from with the code and data that done set.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		AppTestSupport.settle();
	}

	/**
	 * MyEditText wraps an EditText (getEditText is used below), so text is set through the
	 * wrapper.
	 */
	static void type(Activity activity, int id, String text) {
		((MyEditText) activity.findViewById(id)).setText(text);
	}

	static void confirmDelete(ListView list, int position) throws Exception {
		// The delete view of a freshly made row is tapped, which shows a confirmation dialog; the
		// positive button of the latest dialog confirms it.
		WalletTest.row(list.getAdapter(), position).findViewById(R.id.text_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
	}

	static boolean isDefault(ListView list, int position) {
		// A freshly made row's checkbox reflects the item's default flag.
		return ((CheckBox) WalletTest.row(list.getAdapter(), position).findViewById(R.id.check_box_set_defalut)).isChecked();
	}

	/** Opens the region wheels, the first city's districts loaded. */
	static View openRegion(Activity add) throws Exception {
		// Tapping the location field opens the wheels in a PopupWindow, taken as the latest one
		// the application showed. The field already changes while the wheels move, as the address
		// test shows.
		add.findViewById(R.id.edit_location).performClick();
		AppTestSupport.settle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Picks a region on the wheels: province, city and district index, and closes the picker. */
	static void pickRegion(Activity add, int province, int city, int district) throws Exception {
		// The city wheel is set and settled before the district, since the district wheel's items
		// follow the city. Cancel then closes the picker and keeps the region shown.
		View picker = openRegion(add);
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(province);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(city);
		AppTestSupport.settle();
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(district);
		picker.findViewById(R.id.cancel).performClick();
	}

	@Test
	public void idCardsAreAddedEditedAndDeleted() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		WalletTest.openMine("常用证件信息");
		Tab3SubMyIdCardInfoActivity info = AppTestSupport.startNext(Tab3SubMyIdCardInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.list_view);
		// Account 1 starts with cards, among them the default one named 张云, which the last step
		// deletes.
		assertTrue(rows(list), rows(list).contains("张云") && rows(list).contains("530702198805200012"));

		tap(list, 0);
		Tab3SubMyIdCardAddActivity add = startForResult(info, Tab3SubMyIdCardAddActivity.class);
		type(add, R.id.edit_name, "李想");
		// Seventeen characters keep submit disabled, and eighteen enable it. The format is then
		// checked on submit: two trailing letters are refused and the screen stays open, while a
		// final X is accepted.
		type(add, R.id.edit_id_card, "53070219900101002");
		assertFalse(add.findViewById(R.id.btn_submit).isEnabled());
		type(add, R.id.edit_id_card, "5307021990010100AB");
		add.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		assertEquals("证件号码输入有误", toast());
		assertFalse(add.isFinishing());
		type(add, R.id.edit_id_card, "53070219900101002X");
		add.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		assertEquals("添加成功", toast());
		giveBack(info, add);
		// The added card comes back as the last row; the 5 rows include the add row.
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(rows(list), rows(list).contains("53070219900101002X"));

		// Row 4, the card just added, reopens the add screen filled with its values, such as the
		// name.
		tap(list, 4);
		add = startForResult(info, Tab3SubMyIdCardAddActivity.class);
		assertEquals("李想", ((MyEditText) add.findViewById(R.id.edit_name)).getText().toString());
		type(add, R.id.edit_name, "李梦想");
		add.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		giveBack(info, add);
		// The trailing space matters because text() puts one after each TextView. So "李想 " matches
		// only a name that is exactly 李想, and "李梦想 " does not contain it.
		assertTrue(rows(list), rows(list).contains("李梦想") && !rows(list).contains("李想 "));

		// Deleting the default card makes the one left the default.
		confirmDelete(list, 2);
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(isDefault(list, 2));
		assertFalse(rows(list), rows(list).contains("张云"));
	}

	@Test
	public void aUserWithoutCardsSeesOnlyTheAddRow() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		WalletTest.openMine("常用证件信息");
		Tab3SubMyIdCardInfoActivity info = AppTestSupport.startNext(Tab3SubMyIdCardInfoActivity.class);
		// With no cards the list holds only the add row, and the empty-state view shows.
		assertEquals(1, ((ListView) info.findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals(View.VISIBLE, info.findViewById(R.id.no_data_view).getVisibility());
	}

	@Test
	public void theOrderScreenTakesTheCardChosenFromTheList() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// Product 3's action button starts the order screen, which in turn starts the card list
		// for a result. Tapping the last card picks it and closes the list.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Tab2SubGoodsDetailsActivity.class)
				.putExtra("productId", "3");
		Tab2SubGoodsDetailsActivity goods = Robolectric.buildActivity(Tab2SubGoodsDetailsActivity.class, intent).setup().get();
		AppTestSupport.settle();
		goods.findViewById(R.id.text_action).performClick();
		Tab2SubOrderSubmitActivity order = AppTestSupport.startNext(Tab2SubOrderSubmitActivity.class);
		order.findViewById(R.id.linear_id_card).performClick();
		Tab3SubMyIdCardInfoActivity info = startForResult(order, Tab3SubMyIdCardInfoActivity.class);
		ListView list = (ListView) info.findViewById(R.id.list_view);
		int last = list.getAdapter().getCount() - 1;
		tap(list, last);
		giveBack(order, info);
		// The finished list's adapter can still be read. The order screen's name field must be the
		// start of the chosen row's text.
		assertTrue(WalletTest.text(WalletTest.row(list.getAdapter(), last)).startsWith(WalletTest.text(order, R.id.text_name_id)));
	}

	@Test
	public void addressesAreAddedWithTheRegionWheelsEditedMadeDefaultAndDeleted() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		WalletTest.openMine("常用收货地址");
		Tab3SubMyShippingAddressActivity addresses = AppTestSupport.startNext(Tab3SubMyShippingAddressActivity.class);
		ListView list = (ListView) addresses.findViewById(R.id.list_view);
		assertTrue(rows(list), rows(list).contains("云南省丽江市古城区七一街88号"));

		tap(list, 0);
		Tab3SubMyShippingAddressAddActivity add = startForResult(addresses, Tab3SubMyShippingAddressAddActivity.class);
		type(add, R.id.edit_name, "王五");
		type(add, R.id.edit_phone, "1390000000");
		type(add, R.id.edit_address, "人民路9号");
		// Wheels left as they open give the first city's first district; another city drops it.
		openRegion(add).findViewById(R.id.cancel).performClick();
		// The field text starts with a space before the province name.
		assertEquals(" 云南省丽江市古城区", WalletTest.text(add, R.id.edit_location));
		View picker = openRegion(add);
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(1);
		AppTestSupport.settle();
		assertEquals(" 云南省大理白族自治州", WalletTest.text(add, R.id.edit_location));
		picker.findViewById(R.id.cancel).performClick();
		// Province 0, city 1 and district 1 give the second city's second district.
		pickRegion(add, 0, 1, 1);
		assertEquals(" 云南省大理白族自治州宾川县", WalletTest.text(add, R.id.edit_location));
		add.findViewById(R.id.btn_submit).performClick();
		// A ten-digit phone is refused on submit, and the toast is asserted straight after the
		// click.
		assertEquals("号码输入有误", toast());
		type(add, R.id.edit_phone, "13900000000");
		add.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		giveBack(addresses, add);
		// The new address lists as the region followed by the street.
		assertTrue(rows(list), rows(list).contains("云南省大理白族自治州宾川县人民路9号"));

		// An edit keeps the newly picked region; another province brings its own first city.
		tap(list, 2);
		add = startForResult(addresses, Tab3SubMyShippingAddressAddActivity.class);
		// Row 2 is the address first listed, 七一街88号. Province 1 with city 0 and district 0 gives
		// that province's first city and district.
		pickRegion(add, 1, 0, 0);
		assertEquals(" 四川省成都市锦江区", WalletTest.text(add, R.id.edit_location));
		add.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		giveBack(addresses, add);
		assertTrue(rows(list), rows(list).contains("四川省成都市锦江区七一街88号"));

		// Wheels opened and left for another field choose nothing: the region stays.
		tap(list, 2);
		add = startForResult(addresses, Tab3SubMyShippingAddressAddActivity.class);
		// Focusing another field closes the wheels without a pick, so the saved region stays the
		// Sichuan one.
		add.findViewById(R.id.edit_location).performClick();
		((MyEditText) add.findViewById(R.id.edit_address)).getEditText().requestFocus();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		add.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		giveBack(addresses, add);
		assertTrue(rows(list), rows(list).contains("四川省成都市锦江区七一街88号"));

		((CheckBox) list.getAdapter().getView(4, null, list).findViewById(R.id.check_box_set_defalut)).setChecked(true);
		AppTestSupport.settle();
		assertFalse(isDefault(list, 2));
		assertTrue(isDefault(list, 4));

		// A second screen still lists the address once the first has deleted it: only the failure shows.
		WalletTest.openMine("常用收货地址");
		// This second screen is built before the deletion, so its rows still hold the deleted
		// address.
		ListView stale = (ListView) AppTestSupport.startNext(Tab3SubMyShippingAddressActivity.class).findViewById(R.id.list_view);
		confirmDelete(list, 2);
		assertEquals("删除成功", toast());
		assertEquals(3, list.getAdapter().getCount());
		// Counting toasts proves the stale delete shows only the failure, with no success toast
		// before or after it.
		int shown = ShadowToast.shownToastCount();
		confirmDelete(stale, 2);
		assertEquals("记录不存在", toast());
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		// There the default goes too, and the one left, gone already, can't be made default: the
		// list shows what it holds.
		confirmDelete(stale, 4);
		assertEquals("记录不存在", toast());
		assertFalse(AppTestSupport.texts(stale).toString().contains("人民路9号"));
	}
}
