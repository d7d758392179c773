/*
 * Robolectric tests for the logged-in user's own profile: the my-info screen, the editor list it
 * leads to, and the password, mobile and input screens the editor starts. Editor rows are reached
 * by adapter position (1 avatar, 4 nickname, 6 age, 7 sex, 8 password, 10 bind mobile) and read as
 * "title:value". The test runner only records started activities, so each result is passed back by
 * hand with receiveResult. A fresh editor is opened after most changes to show the value was
 * stored and not only drawn.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.AccountTest.click;
import static com.veltanex.qieyoustore.AccountTest.inMineTab;
import static com.veltanex.qieyoustore.AccountTest.mineTab;
import static com.veltanex.qieyoustore.AccountTest.showsLoggedIn;
import static com.veltanex.qieyoustore.AccountTest.type;
import static com.veltanex.qieyoustore.AccountTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.ui.activity.AccountSubBindingMobileActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubChangeMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubChangePasswordActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubForgetPasswordSetActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubInputInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.widget.wheel.WheelView;
import com.veltanex.qieyoustore.utils.DateUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** My info, editing it (avatar, nickname, sex, age), change password, bind mobile, log out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends BackendTest {

	/**
	 * Built with no intent and settled, so the rows come from whatever the app has saved. Tests
	 * call it again after a change to check that the change survived the screen.
	 */
	private static AccountSubChangeMyInfoActivity editor() throws Exception {
		AccountSubChangeMyInfoActivity editor = Robolectric.buildActivity(AccountSubChangeMyInfoActivity.class).setup().get();
		AppTestSupport.settle();
		return editor;
	}

	/**
	 * Gets the row straight from the adapter with a null convertView. That works for positions
	 * that are not laid out and always matches the adapter's current data.
	 */
	private static View row(AccountSubChangeMyInfoActivity editor, int position) {
		ListView list = (ListView) editor.findViewById(R.id.list_view);
		return list.getAdapter().getView(position, null, list);
	}

	/** A row's title and value. */
	private static String shown(AccountSubChangeMyInfoActivity editor, int position) {
		// For row 4 this gives "昵称:云中客". A row with no value ends in the colon, as "修改密码:" does.
		View row = row(editor, position);
		return ((TextView) row.findViewById(R.id.text_title)).getText() + ":"
				+ ((TextView) row.findViewById(R.id.text_sub_title_1)).getText();
	}

	private static void tap(AccountSubChangeMyInfoActivity editor, int position) throws Exception {
		ListView list = (ListView) editor.findViewById(R.id.list_view);
		// performItemClick would still reach the listener for a missing or disabled position, so
		// the bounds and isEnabled are asserted first.
		assertTrue(position < list.getAdapter().getCount() && list.getAdapter().isEnabled(position));
		// A fresh row view is passed in, and the position also serves as the id.
		list.performItemClick(row(editor, position), position, position);
		AppTestSupport.settle();
	}

	/** Sets the first wheel of the picker the editor shows and taps its OK. */
	private static void pick(int index) throws Exception {
		// Reads the newest popup window, so pick must follow straight after the tap that opens the
		// picker. The index counts from the wheel's first entry: for sex, 1 is the second choice,
		// shown afterwards as 女; for age, 1990 - 1916 = 74 selects 1990 when the first year is
		// 1916.
		View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(index);
		picker.findViewById(R.id.ok).performClick();
		AppTestSupport.settle();
	}

	@Test
	public void myInfoShowsTheProfileAndTheNicknameIsEditedThroughTheInputScreen() throws Exception {
		// Logs in through the real login screen, not AppTestSupport.logIn, and then reaches
		// my-info from the mine tab's button.
		AccountSubLoginActivity login = Robolectric.buildActivity(AccountSubLoginActivity.class).setup().get();
		AccountTest.logInOn(login, "13800000001", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		click(main, R.id.tab_item_1);
		click(main, R.id.img_my_info);
		AccountSubMyInfoActivity myInfo = AppTestSupport.startNext(AccountSubMyInfoActivity.class);
		TextView name = (TextView) myInfo.findViewById(R.id.text_name);
		// The name line ends with the age, four spaces and the nickname. endsWith leaves out the
		// age, which changes with the year.
		assertTrue(name.getText().toString(), name.getText().toString().endsWith("岁    云中客"));

		myInfo.findViewById(R.id.img_head).performClick();
		// The head image starts the editor for a result. Its intent is kept so the editor's result
		// can later go back to myInfo.
		Intent toEditor = shadowOf(myInfo).getNextStartedActivityForResult().intent;
		AccountSubChangeMyInfoActivity editor = Robolectric.buildActivity(AccountSubChangeMyInfoActivity.class, toEditor).setup().get();
		AppTestSupport.settle();
		assertEquals("昵称:云中客", shown(editor, 4));
		tap(editor, 4);
		// The nickname row starts the input screen for a result, and the IntentForResult is kept
		// so the reply can be fed back.
		ShadowActivity.IntentForResult toInput = shadowOf(editor).getNextStartedActivityForResult();
		AccountSubInputInfoActivity input = Robolectric.buildActivity(AccountSubInputInfoActivity.class, toInput.intent).setup().get();
		ViewGroup bar = (ViewGroup) input.findViewById(R.id.action_bar);
		assertTrue(AppTestSupport.texts(bar).contains("输入昵称"));
		// After typing, the first child of the right action bar view confirms, which sets the
		// input screen's result.
		type(input, R.id.edit_content, "山野闲人");
		((ViewGroup) input.findViewById(R.id.action_bar_right_view)).getChildAt(0).performClick();
		// Only once this result reaches the editor does row 4 show the new nickname.
		shadowOf(editor).receiveResult(toInput.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		AppTestSupport.settle();
		assertEquals("昵称:山野闲人", shown(editor, 4));

		// myInfo receives the editor's result code with no data and redraws its name line itself.
		// The fresh editor opened next shows the nickname was saved.
		shadowOf(myInfo).receiveResult(toEditor, shadowOf(editor).getResultCode(), null);
		assertTrue(name.getText().toString().endsWith("岁    山野闲人"));
		assertEquals("昵称:山野闲人", shown(editor(), 4));
	}

	@Test
	public void sexAndAgeArePickedAndShownAfterAReload() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		AccountSubChangeMyInfoActivity editor = editor();
		assertEquals("性别:男", shown(editor, 7));
		// The sex row starts no activity. It opens a popup picker instead, which pick then drives.
		tap(editor, 7);
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
		pick(1);
		tap(editor, 6);
		pick(1990 - 1916);

		editor = editor();
		assertEquals("性别:女", shown(editor, 7));
		// Age is shown as the current year minus the birth year 1990, so the expected text is
		// computed rather than fixed.
		int age = Integer.parseInt(DateUtils.getDateStr("yyyy")) - 1990;
		assertEquals("年龄:" + age, shown(editor, 6));
	}

	@Test
	public void aPickedPhotoIsUploadedAsTheAvatar() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		AccountSubChangeMyInfoActivity editor = editor();
		tap(editor, 1);
		// btn_1 in the choice dialog takes the gallery path, and the editor must ask for it with
		// request code 19.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(19, gallery.requestCode);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Registers bytes for the content URI on the shadow resolver so the editor can read the
		// picked photo.
		shadowOf(editor.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("photo".getBytes()));
		// The reply carries the same intent, RESULT_OK and the photo URI as data, as a gallery
		// would send.
		shadowOf(editor).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(photo));
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());

		editor = editor();
		String headimg = UserData.getString(editor, UserData.KEY_USER_HEAD_IMG_URL, "");
		// The saved path must come from this upload, under upload/, and not be the seeded avatar.
		assertTrue(headimg, headimg.startsWith("upload/") && !headimg.contains("seed"));
		// With the memory cache cleared and the loader paused, building the row leaves a pending
		// load on the icon. That lets its URI be read back; resume then lets the loader go on.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().pause();
		String avatar = ImageLoader.getInstance().getLoadingUriForView((ImageView) row(editor, 1).findViewById(R.id.img_icon));
		ImageLoader.getInstance().resume();
		// The avatar URL is the fixed static host prefix followed by the stored relative path.
		// startsWith allows anything appended after it.
		assertTrue(avatar, avatar.startsWith("https://static.store-demo.example/" + headimg));
	}

	@Test
	public void changePasswordLogsInAgainWithTheNewOne() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// The token from the first login is kept to prove later that the change logged in again.
		String token = user().token;
		AccountSubChangeMyInfoActivity editor = editor();
		assertEquals("修改密码:", shown(editor, 8));
		tap(editor, 8);
		AccountSubChangePasswordActivity change = AppTestSupport.startNext(AccountSubChangePasswordActivity.class);
		type(change, R.id.edit_old_password, "123456");
		// A five-character new password is refused on the client with a toast, before the old
		// password is ever checked.
		type(change, R.id.edit_new_password, "12345");
		type(change, R.id.edit_affirm_password, "12345");
		click(change, R.id.btn_submit);
		assertEquals("新密码输入有误", toast());
		// Here the new password is valid but the old one is wrong, so the refusal comes from the
		// old-password check.
		type(change, R.id.edit_old_password, "000000");
		type(change, R.id.edit_new_password, "654321");
		type(change, R.id.edit_affirm_password, "654321");
		click(change, R.id.btn_submit);
		assertEquals("旧密码错误", toast());

		// Only the old field is corrected; the new and confirm fields still hold 654321.
		type(change, R.id.edit_old_password, "123456");
		click(change, R.id.btn_submit);
		assertEquals("密码修改成功", toast());
		assertTrue(change.isFinishing());
		// The stored password becomes the MD5 of the new one. A different token with isLogin still
		// true shows a fresh login took place.
		assertEquals(StringUtils.md5("654321"), UserData.getString(change, UserData.KEY_USER_PASSWORD, ""));
		assertNotEquals(token, user().token);
		assertTrue(user().isLogin);
	}

	@Test
	public void theBindMobileRowSetsAPasswordWithAnSmsCode() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		AccountSubChangeMyInfoActivity editor = editor();
		// Row 10 shows the logged-in mobile as its value.
		assertEquals("绑定手机:13800000001", shown(editor, 10));
		tap(editor, 10);
		Intent toBind = shadowOf(editor).getNextStartedActivityForResult().intent;
		AccountSubBindingMobileActivity bind = Robolectric.buildActivity(AccountSubBindingMobileActivity.class, toBind).setup().get();
		type(bind, R.id.edit_account, "13800000001");
		click(bind, R.id.btn_get_auth_code);
		assertEquals("验证码已发送，请注意查收", toast());
		// The code is read from the test backend's record for that number, and by then the submit
		// button must be enabled.
		type(bind, R.id.edit_auth_code, backend.smsCode("13800000001"));
		assertTrue(bind.findViewById(R.id.btn_submit).isEnabled());
		click(bind, R.id.btn_submit);

		// A valid code leads to the password-set screen, carrying the mobile as an extra.
		AccountSubForgetPasswordSetActivity set = AppTestSupport.startNext(AccountSubForgetPasswordSetActivity.class);
		assertEquals("13800000001", set.getIntent().getStringExtra("mobile"));
		type(set, R.id.edit_password, "123456");
		type(set, R.id.edit_affirm_password, "123456");
		click(set, R.id.btn_submit);
		assertEquals("密码重置成功，请登录", toast());
	}

	@Test
	public void logOutFromTheMineTabShowsNobodyLoggedIn() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		// mineTab gives a main screen on the mine tab, where the head image starts the editor for
		// a result.
		MainTabActivity main = mineTab();
		assertTrue(showsLoggedIn(main));
		inMineTab(main, R.id.img_head).performClick();
		Intent toEditor = shadowOf(main).getNextStartedActivityForResult().intent;
		AccountSubChangeMyInfoActivity editor = Robolectric.buildActivity(AccountSubChangeMyInfoActivity.class, toEditor).setup().get();
		AppTestSupport.settle();
		click(editor, R.id.btn_logout);
		// Logout clears the login flag and the stored password, and the editor reports RESULT_OK.
		// The main screen stops showing a logged-in user even though no result was handed back to
		// it.
		assertFalse(user().isLogin);
		assertEquals("", UserData.getString(editor, UserData.KEY_USER_PASSWORD, "x"));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertFalse(showsLoggedIn(main));
	}
}
