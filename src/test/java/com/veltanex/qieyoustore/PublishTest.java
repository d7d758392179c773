/*
 * Robolectric tests for the three publish forms (JR, YJ, WD) opened from the main tab's add popup.
 * A test fills the MyEditText fields and adds a photo by the camera or gallery path. Tribe and
 * location are picked on child screens, whose results go back through returnResult. It then
 * submits with the first child of the right action bar view and checks the toast and where the
 * post appears. Validation tests submit incomplete forms and read the toast naming the first field
 * that fails. One test steps the main looper by hand to check that a tribe reply arriving during
 * an upload leaves the upload's waiting dialog open.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubRegisterActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishJRActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishRecommendTribalActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishSelectTribalActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishShowMyLocation;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishWDActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabSubPublishYJActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Publishing a recommend-a-person post, a travel note and a question, with photos, a location and a tribe. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest extends BackendTest {

	/**
	 * These four bytes are the content of every test photo, whether written to the camera file or
	 * served as a gallery stream.
	 */
	private static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 };

	@Test
	public void aJrPostWithPhotoTribeAndLocationShowsInTheCommunityAndInItsTribe() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		AppTestSupport.settle();
		// upwindow_item_0 in the add popup opens the JR form.
		MainTabSubPublishJRActivity jr = openPublish(main, R.id.upwindow_item_0, MainTabSubPublishJRActivity.class);
		((MyEditText) jr.findViewById(R.id.edit_title_0)).setText("周末结伴去拉市海");
		((MyEditText) jr.findViewById(R.id.edit_path)).setText("丽江 拉市海");
		((MyEditText) jr.findViewById(R.id.edit_tag)).setText("骑马 湿地");
		// The date field is prefilled, and its text is kept to build the expected display later,
		// parsed as an ISO date.
		String date = ((TextView) jr.findViewById(R.id.edit_date)).getText().toString();
		addCameraPhoto(jr);
		assertEquals("上传图片成功", toast());

		// Clicking a tribe's check box finishes the select screen. returnResult asserts that
		// before handing its result to the form.
		jr.findViewById(R.id.linear_select).performClick();
		MainTabSubPublishSelectTribalActivity select = AppTestSupport.startNext(MainTabSubPublishSelectTribalActivity.class);
		rowWith((ListView) select.findViewById(R.id.list_view), "丽江古城客栈联盟").findViewById(R.id.check_box).performClick();
		returnResult(jr, select);

		jr.findViewById(R.id.linear_location).performClick();
		// The location screen is built from the intent the form just started; setup plus settle
		// loads the address it shows.
		ActivityController<MainTabSubPublishShowMyLocation> where = Robolectric.buildActivity(MainTabSubPublishShowMyLocation.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		AppTestSupport.settle();
		assertTrue(texts(where.get()).contains("云南省丽江市古城区"));
		// Done sets latitude, longitude and city as string extras, checked here joined as
		// "26.8721/100.2299/丽江".
		tapDone(where.get());
		Intent place = shadowOf(where.get()).getResultIntent();
		assertEquals("26.8721/100.2299/丽江", place.getStringExtra("latitude") + "/" + place.getStringExtra("longitude") + "/"
				+ place.getStringExtra("city"));
		returnResult(jr, where.get());
		where.pause().stop().destroy();
		// Once both results are in, the form shows the chosen tribe line and the address.
		assertTrue(texts(jr).containsAll(List.of("发布到丽江古城客栈联盟部落", "云南省丽江市古城区")));

		tapDone(jr);
		AppTestSupport.settle();
		assertEquals("发表成功", toast());
		// The form's result makes the main screen check tab_item_1, where the new post's route and
		// time line appear.
		returnResult(main, jr);
		AppTestSupport.settle();
		assertTrue(((RadioButton) main.findViewById(R.id.tab_item_1)).isChecked());
		// start_time went out as yyyy-MM-dd and comes back as unix seconds, shown with the 3 days
		String shown = "[路线]丽江,拉市海\n[时间]" + date + "至" + LocalDate.parse(date).plusDays(3);
		// With a date D, the expected line reads "[时间]D至" followed by D plus three days, built
		// with LocalDate.
		assertTrue(texts(main).toString(), texts(main).contains(shown));

		// Tribe page groupId 1 must list the new title, tying the chosen tribe name to that id in
		// the seeded data.
		Intent tribe = new Intent(RuntimeEnvironment.getApplication(), Tab1SubGroupIndexPageActivity.class).putExtra("groupId", "1");
		Activity page = Robolectric.buildActivity(Tab1SubGroupIndexPageActivity.class, tribe).setup().get();
		AppTestSupport.settle();
		assertTrue(texts(page).contains("周末结伴去拉市海"));
	}

	@Test
	public void aTravelNoteWithAGalleryPhotoGoesToTheVirtualTribeAndRefreshesTheCommunityTab() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The community tab is opened before publishing, so the refresh after the note's result
		// shows up there.
		main.findViewById(R.id.tab_item_1).performClick();
		AppTestSupport.settle();
		MainTabSubPublishYJActivity yj = openPublish(main, R.id.upwindow_item_1, MainTabSubPublishYJActivity.class);
		((MyEditText) yj.findViewById(R.id.edit_path)).setText("洱海边的清晨");
		((TextView) yj.findViewById(R.id.edit_content)).setText("骑车绕湖一圈。");

		GridView grid = (GridView) yj.findViewById(R.id.grid_view);
		// On an empty grid, position 0 is the add cell. After one upload the grid holds the photo
		// plus the add cell, hence the count of 2.
		grid.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		// The gallery intent comes from the application shadow and is handed back with a URI whose
		// stream is registered on the resolver.
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Uri photo = Uri.parse("content://media/external/images/media/42");
		shadowOf(yj.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(JPEG));
		shadowOf(yj).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());
		assertEquals(2, grid.getAdapter().getCount());

		tapDone(yj);
		AppTestSupport.settle();
		// No tribe is chosen, yet the note is accepted, and its title appears on the main screen
		// once the result is back.
		returnResult(main, yj);
		AppTestSupport.settle();
		assertTrue(texts(main).toString(), texts(main).contains("洱海边的清晨"));
	}

	@Test
	public void aQuestionFromANewUserWithNoTribeOffersTheRecommendedTribesAndTheirOneKeyJoin() throws Exception {
		// A freshly registered user has joined no tribe, which is what makes the form show the
		// dialog.
		registerNewUser("13900000007");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_add).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.upwindow_item_2).performClick();
		ActivityController<MainTabSubPublishWDActivity> controller = Robolectric.buildActivity(MainTabSubPublishWDActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		MainTabSubPublishWDActivity wd = controller.get();
		AppTestSupport.settle();
		wd.findViewById(R.id.linear_select).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有关注的部落，帖子将发到虚拟部落！", shadowOf(dialog).getMessage().toString());
		// The negative button leads to the recommended tribes screen. Idling runs that click, and
		// pausing the form matches the form being covered.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		MainTabSubPublishRecommendTribalActivity recommend = AppTestSupport.startNext(MainTabSubPublishRecommendTribalActivity.class);
		ListView list = ((PullToRefreshListView) recommend.findViewById(R.id.list_view)).getRefreshableView();
		// The count before the pull up is kept to check that the join reloads only the first page.
		int shown = list.getAdapter().getCount();
		// After a pull up, the join's reload of the first page replaces the list.
		CommunityTest.pullUp((PullToRefreshListView) recommend.findViewById(R.id.list_view));

		// One-key join goes through all listed tribes. Afterwards at least one row is pending
		// approval (审核中) and 已加入 appears at least twice.
		recommend.findViewById(R.id.btn_one_key_add).performClick();
		AppTestSupport.settle();
		assertEquals("加入成功", toast());
		shadowOf(list).populateItems();
		assertEquals(shown, list.getAdapter().getCount());
		List<String> rows = AppTestSupport.texts(list);
		assertTrue(rows.toString(), rows.contains("审核中") && rows.indexOf("已加入") != rows.lastIndexOf("已加入"));
		tapDone(recommend);

		// Resuming the form asks again for joined tribes, so the select screen now lists 大理洱海骑行.
		controller.resume();
		AppTestSupport.settle();
		wd.findViewById(R.id.linear_select).performClick();
		MainTabSubPublishSelectTribalActivity select = AppTestSupport.startNext(MainTabSubPublishSelectTribalActivity.class);
		rowWith((ListView) select.findViewById(R.id.list_view), "大理洱海骑行").findViewById(R.id.check_box).performClick();
		returnResult(wd, select);
		((MyEditText) wd.findViewById(R.id.edit_path)).setText("洱海骑行租车去哪里？");
		addCameraPhoto(wd);
		tapDone(wd);
		AppTestSupport.settle();
		assertEquals("发表成功", toast());
		assertTrue(wd.isFinishing());
	}

	@Test
	public void aTribeReplyArrivingDuringAnUploadLeavesItsWaitingDialogOpen() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// Built with no intent for a user who already has tribes, so each resume sends a tribe
		// request.
		ActivityController<MainTabSubPublishWDActivity> controller = Robolectric.buildActivity(MainTabSubPublishWDActivity.class).setup();
		MainTabSubPublishWDActivity wd = controller.get();
		AppTestSupport.settle();
		// Back from another screen, the joined tribes are asked for again; their reply waits on the
		// main looper while the user picks a photo, whose upload then starts.
		controller.pause().resume();
		// Busy-waits until a task lands on the main looper, that is, until the tribe reply from
		// the resume has arrived and is queued but not yet run.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(5);
		}
		((GridView) wd.findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Uri photo = Uri.parse("content://media/external/images/media/43");
		shadowOf(wd.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(JPEG));
		// The result arrives while paused and the form then resumes, as on return from the
		// gallery. The upload starts and shows its waiting dialog.
		controller.pause();
		shadowOf(wd).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		controller.resume();
		Dialog uploading = ShadowDialog.getLatestDialog();
		// runOneTask runs only the oldest queued task, the tribe reply, so the dialog must still
		// be open. settle then lets the upload finish and close it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(uploading.isShowing());
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());
		assertFalse(uploading.isShowing());
	}

	@Test
	public void theJrScreenChecksItsFieldsInOrderAndKeepsTheDaysAndTagsWithinBounds() throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		MainTabSubPublishJRActivity jr = openPublish(main, R.id.upwindow_item_0, MainTabSubPublishJRActivity.class);
		MyEditText title = (MyEditText) jr.findViewById(R.id.edit_title_0);
		MyEditText path = (MyEditText) jr.findViewById(R.id.edit_path);
		MyEditText days = (MyEditText) jr.findViewById(R.id.edit_count);
		MyEditText tags = (MyEditText) jr.findViewById(R.id.edit_tag);
		// Fields are checked in the order title, route, days, photo, and each step fixes one field
		// to reach the next message. A one-character title fails where two pass.
		title.setText("约");
		assertEquals("捡人标题输入有误", submitFor(jr));
		title.setText("约伴");
		// A route with one place fails, while two places split by a space pass.
		path.setText("丽江");
		assertEquals("旅行路线输入有误", submitFor(jr));
		path.setText("丽江 大理");
		days.setText("");
		assertEquals("旅游天数输入有误", submitFor(jr));
		// The days field clamps as the text is set, so 400 already reads 365 before any submit.
		days.setText("400");
		assertEquals("365", days.getText().toString());
		assertEquals("最低上传一张图片", submitFor(jr));

		// A fourth space-separated tag is cut with a toast, leaving three tags and the trailing
		// space. A seven-character tag is cut back to six characters.
		tags.setText("古城 雪山 湖 花");
		assertEquals("每个帖子只可以设置3个标签哦", toast());
		assertEquals("古城 雪山 湖 ", tags.getText().toString());
		tags.setText("一二三四五六七");
		assertEquals("每个标签只可以写6个字哦", toast());
		assertEquals("一二三四五六", tags.getText().toString());
		// None of the refused submits closes the form.
		assertFalse(jr.isFinishing());
	}

	@Test
	public void theNoteAndQuestionScreensNeedATitleAndAPhoto() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		MainTabSubPublishYJActivity yj = openPublish(main, R.id.upwindow_item_1, MainTabSubPublishYJActivity.class);
		// For YJ and WD a single character is enough for the title, so the photo check comes next.
		assertEquals("游记标题输入有误", submitFor(yj));
		((MyEditText) yj.findViewById(R.id.edit_path)).setText("游");
		assertEquals("最低上传一张图片", submitFor(yj));

		// The WD form is opened from the same main screen while the YJ form stays open.
		MainTabSubPublishWDActivity wd = openPublish(main, R.id.upwindow_item_2, MainTabSubPublishWDActivity.class);
		assertEquals("问答标题输入有误", submitFor(wd));
		((MyEditText) wd.findViewById(R.id.edit_path)).setText("问");
		assertEquals("最低上传一张图片", submitFor(wd));
	}

	@Test
	public void aPostToATribeStillAwaitingApprovalIsRefusedAndTheFormStays() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		MainTabSubPublishYJActivity yj = openPublish(main, R.id.upwindow_item_1, MainTabSubPublishYJActivity.class);
		yj.findViewById(R.id.linear_select).performClick();
		MainTabSubPublishSelectTribalActivity select = AppTestSupport.startNext(MainTabSubPublishSelectTribalActivity.class);
		// The user's membership of this tribe is still pending, so the server refuses the post and
		// the form stays open.
		rowWith((ListView) select.findViewById(R.id.list_view), "泸沽湖徒步").findViewById(R.id.check_box).performClick();
		returnResult(yj, select);
		((MyEditText) yj.findViewById(R.id.edit_path)).setText("泸沽湖环湖");
		addCameraPhoto(yj);
		tapDone(yj);
		AppTestSupport.settle();
		assertEquals("您还不是该部落的成员", toast());
		assertFalse(yj.isFinishing());
	}

	@Test
	public void aRecommendedTribeRowOpensThatTribe() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		// Seven new tribes make eleven recommended ones, enough to fill a second page.
		for (int i = 1; i <= 7; i++) {
			MyTribeTest.send(RequestURL.getInstance().URL_GROUP_CREATE_SUBIMT, "groupname", "新部落" + i);
		}
		MainTabSubPublishRecommendTribalActivity recommend = Robolectric.buildActivity(MainTabSubPublishRecommendTribalActivity.class).setup().get();
		AppTestSupport.settle();
		ListView list = ((PullToRefreshListView) recommend.findViewById(R.id.list_view)).getRefreshableView();
		// Eleven tribes: ten on the first page, the eleventh after a pull up.
		assertEquals(10, list.getAdapter().getCount());
		CommunityTest.pullUp((PullToRefreshListView) recommend.findViewById(R.id.list_view));
		assertEquals(11, list.getAdapter().getCount());
		// Scrolling back to the top before populateItems makes child 1 the item at position 1.
		list.setSelection(0);
		shadowOf(list).populateItems();
		String name = ((TextView) list.getChildAt(1).findViewById(R.id.text_title)).getText().toString();
		// The tapped row must open a tribe page that shows the same name read from that row.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Activity page = AppTestSupport.startNext(Tab1SubGroupIndexPageActivity.class);
		assertTrue(name + " " + texts(page), texts(page).contains(name));
	}

	/**
	 * Taps add, clicks the given item in the newest popup, and returns the activity that item
	 * started.
	 */
	private static <T extends Activity> T openPublish(MainTabActivity main, int item, Class<T> cls) throws Exception {
		main.findViewById(R.id.tab_item_add).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		return AppTestSupport.startNext(cls);
	}

	/** Registers through the register screen, which logs the new user in. */
	private static void registerNewUser(String mobile) throws Exception {
		Activity register = Robolectric.buildActivity(AccountSubRegisterActivity.class).setup().get();
		((MyEditText) register.findViewById(R.id.edit_account)).setText(mobile);
		// The code must be requested first, so that backend.smsCode has one to return.
		register.findViewById(R.id.btn_get_auth_code).performClick();
		AppTestSupport.settle();
		((MyEditText) register.findViewById(R.id.edit_auth_code)).setText(backend.smsCode(mobile));
		((MyEditText) register.findViewById(R.id.edit_password)).setText("123456");
		register.findViewById(R.id.btn_register).performClick();
		AppTestSupport.settle();
		assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
		// Clears the recorded starts so later startNext and getNextStartedActivity calls only see
		// screens started after registration.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** Taps the add cell, takes a photo and hands it back as the camera would. */
	private static void addCameraPhoto(BaseActivity activity) throws Exception {
		// Registers AppTestSupport's MediaStoreProvider under the media authority before the
		// camera path runs, so the form's media calls resolve.
		Robolectric.setupContentProvider(AppTestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
		GridView grid = (GridView) activity.findViewById(R.id.grid_view);
		// The add cell is always the last grid item, so count minus one reaches it with or without
		// photos already present.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_0).performClick();
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The bytes are written to the activity's cameraFile. The result carries no data, so the
		// form has to read that file.
		FileOutputStream out = new FileOutputStream(activity.cameraFile);
		out.write(JPEG);
		out.close();
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		AppTestSupport.settle();
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void returnResult(Activity caller, Activity started) {
		assertTrue(started.isFinishing());
		// The started screen's own intent serves as the request, together with its result code and
		// intent.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
	}

	/**
	 * populateItems lays out only the visible children, so the text must be in a row that fits on
	 * screen. Otherwise this fails and lists every text it found.
	 */
	private static View rowWith(ListView list, String text) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + AppTestSupport.texts(list));
	}

	private static void tapDone(Activity activity) {
		((ViewGroup) activity.findViewById(R.id.action_bar_right_view)).getChildAt(0).performClick();
	}

	/**
	 * Returns the latest toast, so each call must go with a submit that shows one.
	 */
	private static String submitFor(Activity activity) {
		tapDone(activity);
		return toast();
	}

	/**
	 * Collects the texts of the whole window's decor view.
	 */
	private static List<String> texts(Activity activity) {
		return AppTestSupport.texts(activity.getWindow().getDecorView());
	}
}
