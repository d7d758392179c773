/*
 * Drives the account screens under Robolectric against the backend field inherited from
 * BackendTest. Each test types into fields, clicks, lets the Volley queue settle, then checks the
 * toast, the shared UserInfo, the values saved in UserData and what the mine tab shows. click
 * always settles after performClick, so every assertion sees the server's answer already applied.
 * Each activity the app starts is picked up in order through AppTestSupport.startNext, which fails
 * if the app started a different one.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltanex.qieyoustore.bean.UserInfo;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.ui.activity.AccountSubChangeMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubForgetPasswordActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubForgetPasswordSetActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubRegisterActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.WebActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, the login lock, 4004, auto-login, register and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends BackendTest {

	/**
	 * Fetched on every call instead of cached, so assertions see whatever object the application
	 * holds at that moment.
	 */
	static UserInfo user() {
		return MyApplication.getInstance().getUserInfo();
	}

	/**
	 * The cast fails with ClassCastException if the id names any view other than a MyEditText.
	 */
	static void type(Activity a, int id, String text) {
		((MyEditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		AppTestSupport.settle();
	}

	/**
	 * Both fields are filled before the click, because the first test shows that the button only
	 * becomes clickable for a valid pair.
	 */
	static void logInOn(AccountSubLoginActivity login, String mobile, String password) throws Exception {
		type(login, R.id.edit_account, mobile);
		type(login, R.id.edit_password, password);
		click(login, R.id.btn_login);
	}

	/** A new main screen showing its mine tab. */
	static MainTabActivity mineTab() throws Exception {
		// setup() runs through to a visible, resumed activity, and settle lets any requests sent
		// on start finish before the tab is switched.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		click(main, R.id.tab_item_3);
		return main;
	}

	static boolean showsLoggedIn(MainTabActivity main) {
		// Checks that exactly one of the two headers is shown, so the returned flag cannot pass
		// with both visible or neither.
		assertNotEquals(inMineTab(main, R.id.head_view_has_login).isShown(), inMineTab(main, R.id.head_view_not_login).isShown());
		return inMineTab(main, R.id.head_view_has_login).isShown();
	}

	static View inMineTab(MainTabActivity main, int id) {
		// Finds the fragment by a tag equal to the tab button's id as text; if no such fragment
		// exists, the chain throws NullPointerException.
		return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_item_3)).getView().findViewById(id);
	}

	@Test
	public void logInFromTheMineTabShowsTheNicknameAndAvatar() throws Exception {
		MainTabActivity main = mineTab();
		assertFalse(showsLoggedIn(main));
		inMineTab(main, R.id.btn_login).performClick();
		AccountSubLoginActivity login = AppTestSupport.startNext(AccountSubLoginActivity.class);
		View button = login.findViewById(R.id.btn_login);
		type(login, R.id.edit_account, "13800000001");
		type(login, R.id.edit_password, "12345");
		// A 5-character password keeps the button unclickable even with a valid mobile number.
		assertFalse(button.isClickable());
		type(login, R.id.edit_account, "1380000000");
		type(login, R.id.edit_password, "123456");
		// A 10-digit mobile does the same with a 6-character password, so both fields must be
		// valid.
		assertFalse(button.isClickable());
		// Held so the avatar's load stays pending and the view still names its url.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().pause();
		logInOn(login, "13800000001", "123456");
		assertTrue(button.isClickable());
		String avatar = ImageLoader.getInstance().getLoadingUriForView((ImageView) inMineTab(main, R.id.img_head));
		ImageLoader.getInstance().resume();

		assertTrue(user().isLogin && login.isFinishing());
		assertEquals("1", user().user_id);
		// The saved password is the MD5 hex of the typed text, the same form that
		// AppTestSupport.logIn writes.
		assertEquals(StringUtils.md5("123456"), UserData.getString(login, UserData.KEY_USER_PASSWORD, ""));
		assertTrue(showsLoggedIn(main));
		assertTrue(((TextView) inMineTab(main, R.id.text_name)).getText().toString().endsWith("云中客"));
		// startsWith lets trailing query text after the path pass, and the first argument is the
		// failure message.
		assertTrue(avatar, avatar.startsWith("https://static.store-demo.example/upload/seed/head1.png"));
	}

	@Test
	public void threeWrongPasswordsLockTheLoginForThreeMinutes() throws Exception {
		AccountSubLoginActivity login = Robolectric.buildActivity(AccountSubLoginActivity.class).setup().get();
		// Each of the three wrong passwords gets the same toast; the lock only appears on the next
		// attempt.
		for (int i = 0; i < 3; i++) {
			logInOn(login, "13800000001", "wrong1");
			assertEquals("用户名或密码错误", toast());
		}
		assertFalse(user().isLogin);
		// The correct password is now refused too, so the lock does not depend on which password
		// is entered.
		logInOn(login, "13800000001", "123456");
		assertEquals("错误次数过多，请三分钟后再试", toast());
		assertFalse(user().isLogin);

		// Three minutes later:
		String lockedAt = UserData.getString(login, UserData.KEY_USER_LOGIN_ERR_TIME, "");
		// Moves the saved lock time back by 181 seconds, one more than three minutes, instead of
		// waiting. The stored value is treated as whole seconds kept as text.
		UserData.saveString(login, UserData.KEY_USER_LOGIN_ERR_TIME, String.valueOf(Long.parseLong(lockedAt) - 181));
		logInOn(login, "13800000001", "123456");
		assertTrue(user().isLogin);
	}

	@Test
	public void anExpiredTokenLogsInAgainAndResendsTheRequest() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		String token = user().token;
		// Once dropTokens runs, the saved token no longer works; the assertions below see this as
		// a new token after the screen loads.
		backend.dropTokens();
		AccountSubChangeMyInfoActivity info = Robolectric.buildActivity(AccountSubChangeMyInfoActivity.class).setup().get();
		AppTestSupport.settle();
		// Loading the screen ran into the dead token, logged in again and resent the request, so
		// the new token is both in UserInfo and saved in UserData.
		assertNotEquals(token, user().token);
		assertEquals(user().token, UserData.getString(info, UserData.KEY_USER_TOKEN, ""));
		// The list shows data from the resent request, which proves the retry completed and not
		// just the login.
		assertTrue(AppTestSupport.texts(info.findViewById(R.id.list_view)).contains("云中客"));

		// The password changed elsewhere: the login again fails, and the screen ends its wait with why.
		UserData.saveString(info, UserData.KEY_USER_PASSWORD, StringUtils.md5("654321"));
		backend.dropTokens();
		Robolectric.buildActivity(AccountSubChangeMyInfoActivity.class).setup();
		AppTestSupport.settle();
		assertEquals("用户名或密码错误", toast());
		// The waiting dialog must be closed after the failed login, not left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theMainTabsLogAReturningUserInAtStart() throws Exception {
		// Saves an account exactly as a previous login would, with the password already
		// MD5-hashed, so only auto-login can log in.
		UserData.saveString(RuntimeEnvironment.getApplication(), UserData.KEY_USER_NAME, "13800000001");
		UserData.saveString(RuntimeEnvironment.getApplication(), UserData.KEY_USER_PASSWORD, StringUtils.md5("123456"));
		MainTabActivity main = mineTab();
		// Still logged out at this point, because the main screen only starts LoginService, which
		// the test runs itself on the next line.
		assertFalse(showsLoggedIn(main));
		AppTestSupport.startNextService(LoginService.class);
		assertTrue(user().isLogin);
		assertEquals("1", user().user_id);
		// The mine tab that is already open switches to its logged-in header without being
		// rebuilt.
		assertTrue(showsLoggedIn(main));
	}

	@Test
	public void registerWithAnSmsCodeThenLogIn() throws Exception {
		MainTabActivity main = mineTab();
		inMineTab(main, R.id.btn_register).performClick();
		AccountSubRegisterActivity register = AppTestSupport.startNext(AccountSubRegisterActivity.class);
		click(register, R.id.text_agreement);
		WebActivity web = AppTestSupport.startNext(WebActivity.class);
		assertTrue(web.getIntent().getStringExtra("url").endsWith("/login/agreement?refer=qymobile"));

		TextView getCode = (TextView) register.findViewById(R.id.btn_get_auth_code);
		type(register, R.id.edit_account, "13900000001");
		click(register, R.id.btn_get_auth_code);
		assertEquals("验证码已发送，请注意查收", toast());
		assertTrue(getCode.getText().toString().endsWith("秒") && !getCode.isClickable());
		// Moves the main looper's clock past 60 seconds so that the countdown finishes and the
		// button text resets.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", getCode.getText().toString());

		// The backend supplies the code it sent to this number, so the test types the correct one.
		type(register, R.id.edit_auth_code, backend.smsCode("13900000001"));
		type(register, R.id.edit_password, "abcdef");
		click(register, R.id.btn_register);
		assertEquals("注册成功", toast());
		assertTrue(user().isLogin && user().user_id != null);
		// Registration ends the register screen with RESULT_OK and starts the main screen, which
		// startNext checks.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		AppTestSupport.startNext(MainTabActivity.class);

		// Clears only the flag, not the saved account, so the login that follows proves the new
		// password reached the server.
		user().isLogin = false;
		AccountSubLoginActivity login = Robolectric.buildActivity(AccountSubLoginActivity.class).setup().get();
		logInOn(login, "13900000001", "abcdef");
		assertTrue(user().isLogin);
	}

	@Test
	public void registerRefusesABadMobileAWrongCodeAndNoAgreement() throws Exception {
		AccountSubRegisterActivity register = Robolectric.buildActivity(AccountSubRegisterActivity.class).setup().get();
		type(register, R.id.edit_account, "1390000000");
		click(register, R.id.btn_get_auth_code);
		assertEquals("手机号码输入有误", toast());
		type(register, R.id.edit_account, "13800000001");
		click(register, R.id.btn_get_auth_code);
		assertEquals("该手机号已注册，请直接登录", toast());

		type(register, R.id.edit_account, "13900000002");
		click(register, R.id.btn_get_auth_code);
		// A code was sent to this number, but "0000" is not that code, so registration gets the
		// wrong-code toast.
		type(register, R.id.edit_auth_code, "0000");
		type(register, R.id.edit_password, "abcdef");
		click(register, R.id.btn_register);
		assertEquals("验证码错误", toast());
		// The previous attempt got past the agreement check, so the box starts ticked and this
		// click unticks it.
		click(register, R.id.check_box_agreement);
		click(register, R.id.btn_register);
		assertEquals("请先同意协议", toast());
		assertFalse(user().isLogin);
	}

	@Test
	public void forgotPasswordSetsANewPasswordThatLogsIn() throws Exception {
		AccountSubLoginActivity login = Robolectric.buildActivity(AccountSubLoginActivity.class).setup().get();
		click(login, R.id.btn_forget_password);
		AccountSubForgetPasswordActivity forget = AppTestSupport.startNext(AccountSubForgetPasswordActivity.class);
		type(forget, R.id.edit_account, "13800000002");
		click(forget, R.id.btn_get_auth_code);
		assertEquals("验证码已发送，请注意查收", toast());
		assertFalse(forget.findViewById(R.id.btn_submit).isEnabled());
		type(forget, R.id.edit_auth_code, backend.smsCode("13800000002"));
		click(forget, R.id.btn_submit);

		// The code screen starts the set screen and passes the mobile number and code as intent
		// extras, which the next test builds by hand.
		AccountSubForgetPasswordSetActivity set = AppTestSupport.startNext(AccountSubForgetPasswordSetActivity.class);
		type(set, R.id.edit_password, "654321");
		type(set, R.id.edit_affirm_password, "654320");
		click(set, R.id.btn_submit);
		assertEquals("两次密码输入不一致", toast());
		type(set, R.id.edit_affirm_password, "654321");
		click(set, R.id.btn_submit);
		assertEquals("密码重置成功，请登录", toast());

		login = AppTestSupport.startNext(AccountSubLoginActivity.class);
		logInOn(login, "13800000002", "654321");
		assertTrue(user().isLogin);
	}

	@Test
	public void forgotPasswordRefusesAnUnknownMobileAWrongCodeAndAShortPassword() throws Exception {
		AccountSubForgetPasswordActivity forget = Robolectric.buildActivity(AccountSubForgetPasswordActivity.class).setup().get();
		type(forget, R.id.edit_account, "13900000009");
		click(forget, R.id.btn_get_auth_code);
		assertEquals("该手机号尚未注册", toast());

		// Opens the set screen directly with a code the backend never sent, skipping the code
		// step.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSubForgetPasswordSetActivity.class)
				.putExtra("mobile", "13800000001").putExtra("authCode", "0000");
		AccountSubForgetPasswordSetActivity set = Robolectric.buildActivity(AccountSubForgetPasswordSetActivity.class, intent).setup().get();
		// With five characters and an empty confirmation, the input error wins, so the length is
		// checked before the two entries are compared.
		type(set, R.id.edit_password, "65432");
		click(set, R.id.btn_submit);
		assertEquals("密码输入有误", toast());
		type(set, R.id.edit_password, "654321");
		type(set, R.id.edit_affirm_password, "654321");
		click(set, R.id.btn_submit);
		// Passwords in the right form reach the server, which rejects the made-up code.
		assertEquals("验证码错误", toast());
	}
}
