/*
 * Tests the My Tribes screens: joined and managed lists, quitting, creating a tribe, its settings,
 * members and posts. The static helpers are shared with the other account tests. They navigate by
 * tapping real screens (logIn, openFromMyInfo, tapOnCommunityTab, tapMenuRow). They find views by
 * shown text (lists, row, shows, text). They act for the user in dialogs, the photo picker, the
 * action bar and the pull gesture. They send requests straight through RequestManager (publish,
 * favouredByAnother, send). Helpers that trigger requests end with AppTestSupport.settle, and the
 * private openers chain: openTopics calls openManage, which calls openMyTribes, which calls
 * openFromMyInfo. Server data persists across actions, so some counts are derived from what is
 * shown.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubInputInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyInfoActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeCreateActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeManageActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeManageMemberActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeManageTopicActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyTribeSettingsActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.ShowPhotosActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumReplyActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My tribes: the lists and quitting, creating a tribe, and its settings, members and posts. */
@RunWith(RobolectricTestRunner.class)
// a tall screen lays out every row of these short lists
@Config(qualifiers = "h1600dp")
public class MyTribeTest extends BackendTest {

	/** Logs in again a user whose role the login screen stored on an earlier login. */
	static void logIn(String mobile, String role) throws Exception {
		// The role is written after the login, so this value is the one left in UserData whatever
		// the login stored. Screens that branch on the role read it from there.
		AppTestSupport.logIn(mobile, "123456");
		UserData.saveString(RuntimeEnvironment.getApplication(), UserData.KEY_USER_ROLE, role);
	}

	/** Opens the account page and taps the row of that title. */
	static void openFromMyInfo(String title) throws Exception {
		// The account page is built directly, and its menu rows are available as soon as setup
		// returns, so no settle is needed before tapping one.
		AccountSubMyInfoActivity info = Robolectric.buildActivity(AccountSubMyInfoActivity.class).setup().get();
		tapMenuRow((ListView) info.findViewById(R.id.list_more), title);
	}

	/** Opens the community tab of the main tabs and taps one of its top icons (我的 or 消息). */
	static void tapOnCommunityTab(int icon) throws Exception {
		// The settle after switching to tab 1 lets the community fragment build its views before
		// the icon is looked up. No settle follows the icon tap; callers take the started screen
		// with startNext.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_1).performClick();
		AppTestSupport.settle();
		main.findViewById(icon).performClick();
	}

	/** Taps the row of a menu list (maps with a "title") whose title is given. */
	static void tapMenuRow(ListView list, String title) {
		// Only map items whose "title" equals the text match. Other items are skipped, and the
		// first match wins.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Map && title.equals(((Map<?, ?>) item).get("title"))) {
				// No row view is passed; the position and the adapter's id identify the item, so
				// the row need not be laid out.
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		// Reaching here means no item matched, and the failure names the missing title.
		throw new AssertionError("no row " + title);
	}

	/** The list views under a view, in layout order (for a pull-to-refresh list, its inner list). */
	static List<ListView> lists(View view) {
		// Depth first over the children, in child order. The search stops at a ListView without
		// descending into it, and it finds the inner list of a pull-to-refresh view because that
		// view is a ViewGroup but not a ListView.
		List<ListView> out = new ArrayList<ListView>();
		if (view instanceof ListView) {
			out.add((ListView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(lists(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** The shown row of a list that shows this text. */
	static View row(ListView list, String text) {
		// Only laid-out children are searched, which is why these tests ask for a tall screen. The
		// failure lists every shown text to show what was there instead.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppTestSupport.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + AppTestSupport.texts(list));
	}

	/** Whether the view shows the text. */
	static boolean shows(View view, String text) {
		return AppTestSupport.texts(view).contains(text);
	}

	/** The text of a view of the activity. */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Checks the question of the last alert dialog, taps one of its buttons and waits for what it sends. */
	static void answer(String question, int button) throws Exception {
		// The message must equal the question exactly, so a different dialog fails here before any
		// button is pressed. The settle lets the request sent by the button answer.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		AppTestSupport.settle();
	}

	/** The intent of the activity the app started last. */
	static Intent next() {
		// getNextStartedActivity removes the intent it returns. A second call gives the following
		// intent, or null when nothing else was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Picks a photo from the gallery for the avatar (tapped, then the sheet's 从相册选择) and waits for the upload. */
	static void pickPhoto(Activity activity) throws Exception {
		// btn_1 is the sheet's gallery choice, and next() takes the gallery intent it started.
		activity.findViewById(R.id.linear_action_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		Intent gallery = next();
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content URI is given a stream of a few bytes, so the app can read the picked image
		// as it would from the media provider.
		shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] { 5, 6, 7 }));
		// The gallery result is delivered by hand with the URI as data. The settle then lets the
		// upload and the request that follows it finish.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		AppTestSupport.settle();
	}

	/** A field of the tribe the manage screen hands to the settings screen. */
	static String field(Object msg, String name) throws Exception {
		// getField reaches only public fields, including inherited ones. The value is cast to
		// String, and a missing name throws NoSuchFieldException.
		return (String) msg.getClass().getField(name).get(msg);
	}

	/** Taps the right button of the action bar. */
	static void tapRightOfActionBar(Activity activity) {
		((ViewGroup) activity.findViewById(R.id.action_bar_right_view)).getChildAt(0).performClick();
	}

	/** A pull up at the end of the list: scrolled to its last row, dragged up past the pull distance. */
	static void pullUp(PullToRefreshListView view) throws Exception {
		ListView list = view.getRefreshableView();
		// Up to five rounds of scrolling to the last row, stopping as soon as atEnd holds, so a
		// list that never settles still lets the pull go ahead.
		for (int i = 0; i < 5 && !atEnd(list); i++) {
			// rows bind their data after they are laid out, so the end moves until they settle
			list.setSelection(list.getCount() - 1);
			AppTestSupport.settle();
		}
		// The gesture starts 10 px above the view's bottom edge. For a view 1000 px tall, the
		// touches run at y 990, 960, 690 and 690.
		float y = view.getHeight() - 10f;
		float[] ys = { y, y - 30f, y - 300f, y - 300f };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			// Events are 20 ms apart at the horizontal centre. The 300 px drag upwards is what
			// must pass the pull distance for the load to start.
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], view.getWidth() / 2f, ys[i], 0));
		}
		AppTestSupport.settle();
	}

	private static boolean atEnd(ListView list) {
		int n = list.getChildCount();
		// An empty list counts as at the end. Otherwise, because && binds tighter than ||, the
		// last adapter position must be visible and its row's bottom must lie inside the padded
		// height.
		return n == 0 || list.getLastVisiblePosition() == list.getCount() - 1
				&& list.getChildAt(n - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/** Publishes a post through the app's request layer, as the publish screens send it. */
	static void publish(String type, String title, String group) throws Exception {
		// The fixed coordinates travel with every post, so published posts differ only in type,
		// title and group.
		send(RequestURL.getInstance().URL_FORUM_PUBLISH, "type", type, "title", title, "group", group, "lat", "26.87",
				"lon", "100.23");
	}

	/** The second seed user favours 雪山徒步找队友 (post 5), so its count is 1 but not the viewer's. */
	static void favouredByAnother() throws Exception {
		// This leaves 13800000002 logged in, so callers must log in again as the user they mean to
		// test.
		AppTestSupport.logIn("13800000002", "123456");
		send(RequestURL.getInstance().URL_FORUM_FAV, "forum", "5", "act", "fav");
	}

	/** Sends a POST through the app's request layer and checks that it succeeds. */
	static void send(String url, String... keysAndValues) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Keys and values are read in pairs. A trailing key without a value is dropped, because
		// the loop needs i+1 within the array.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		// A one-element array is used because the lambda may capture only effectively final
		// locals. The listener fills it while settle runs.
		final String[] reply = new String[1];
		RequestManager.getInstance().doPost(url, s -> reply[0] = s, null, params);
		AppTestSupport.settle();
		// Success is a "code" of "1" in the reply JSON, and the reply is the failure message. If
		// no reply arrived, contains throws on the null.
		assertTrue(reply[0], reply[0].contains("\"code\":\"1\""));
	}

	private static AccountSubMyTribeActivity openMyTribes() throws Exception {
		openFromMyInfo("我的部落");
		return AppTestSupport.startNext(AccountSubMyTribeActivity.class);
	}

	@Test
	public void myTribesListTheJoinedAndTheManagedOnesAndQuitOne() throws Exception {
		logIn("13800000002", "member");
		// This path reaches the account page through the community tab's own icon rather than
		// building it directly.
		tapOnCommunityTab(R.id.img_my_info);
		AccountSubMyInfoActivity info = AppTestSupport.startNext(AccountSubMyInfoActivity.class);
		tapMenuRow((ListView) info.findViewById(R.id.list_more), "我的部落");
		AccountSubMyTribeActivity tribes = AppTestSupport.startNext(AccountSubMyTribeActivity.class);
		ListView joined = lists(tribes.findViewById(R.id.view_pager)).get(0);
		ListView managed = lists(tribes.findViewById(R.id.view_pager)).get(1);
		assertEquals("管理的部落(2)", text(tribes, R.id.text_tab_1));
		// The managed page lists only tribes this user runs, not ones merely joined.
		assertTrue(shows(managed, "大理洱海骑行") && shows(managed, "玉龙雪山摄影") && !shows(managed, "丽江古城客栈联盟"));
		// 泸沽湖徒步 (waiting) is listed too, unless the members test has removed this user from it
		int count = joined.getAdapter().getCount() - 1;
		assertEquals("加入的部落(" + count + ")", text(tribes, R.id.text_tab_0));

		row(joined, "丽江古城客栈联盟").findViewById(R.id.text_action).performClick();
		// The quit is confirmed with the negative button, which runs the action in this dialog.
		answer("您确定要退出该部落吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("退出成功", toast());
		assertEquals("加入的部落(" + (count - 1) + ")", text(tribes, R.id.text_tab_0));
		assertFalse(shows(joined, "丽江古城客栈联盟"));
	}

	@Test
	public void anInnholderCreatesATribeWithAnAvatarAndManagesIt() throws Exception {
		logIn("13800000001", "innholder");
		openFromMyInfo("创建部落");
		AccountSubMyTribeCreateActivity create = AppTestSupport.startNext(AccountSubMyTribeCreateActivity.class);
		pickPhoto(create);
		assertEquals("上传图片成功", toast());

		((MyEditText) create.findViewById(R.id.text_title)).setText("束河民谣");
		((MyEditText) create.findViewById(R.id.text_sub_title)).setText("听歌喝茶");
		// Join setting 1 leads to the join method "verify", which the settings check below reads
		// back.
		create.findViewById(R.id.check_box_join_setting_1).performClick();
		tapRightOfActionBar(create);
		AppTestSupport.settle();
		assertEquals("创建成功", toast());
		// The create screen finishes after a successful create and starts the tribe list, which
		// startNext takes next.
		assertTrue(create.isFinishing());

		AccountSubMyTribeActivity tribes = AppTestSupport.startNext(AccountSubMyTribeActivity.class);
		row(lists(tribes.findViewById(R.id.view_pager)).get(1), "束河民谣").findViewById(R.id.text_action).performClick();
		AccountSubMyTribeManageActivity manage = AppTestSupport.startNext(AccountSubMyTribeManageActivity.class);
		tapMenuRow((ListView) manage.findViewById(R.id.list_view), "部落设置");
		// The manage screen hands the tribe to its settings screen as the serializable "msg"
		// extra, so its fields show what the server stored.
		Object msg = next().getSerializableExtra("msg");
		assertEquals("听歌喝茶verify", field(msg, "note") + field(msg, "join_method"));
		// The picked avatar was uploaded, and the tribe now stores the upload path.
		assertTrue(field(msg, "group_img").startsWith("upload/"));
	}

	@Test
	public void aNewTribeNeedsANameThatIsNotTaken() throws Exception {
		logIn("13800000001", "innholder");
		AccountSubMyTribeCreateActivity create = Robolectric.buildActivity(AccountSubMyTribeCreateActivity.class).setup().get();
		// An empty name gives its toast without a settle, before any create request answers.
		tapRightOfActionBar(create);
		assertEquals("部落名称输入有误", toast());
		((MyEditText) create.findViewById(R.id.text_title)).setText("丽江古城客栈联盟");
		tapRightOfActionBar(create);
		AppTestSupport.settle();
		// A taken name is refused after the request answers, and the screen stays open.
		assertEquals("部落名称已存在", toast());
		assertFalse(create.isFinishing());
	}

	private static AccountSubMyTribeManageActivity openManage(String tribe) throws Exception {
		AccountSubMyTribeActivity tribes = openMyTribes();
		ListView managed = lists(tribes.findViewById(R.id.view_pager)).get(1);
		// The row's action control on the managed page opens that tribe's manage menu.
		row(managed, tribe).findViewById(R.id.text_action).performClick();
		return AppTestSupport.startNext(AccountSubMyTribeManageActivity.class);
	}

	@Test
	public void settingsChangeTheNoteTheJoinMethodAndTheAvatar() throws Exception {
		logIn("13800000001", "innholder");
		AccountSubMyTribeManageActivity manage = openManage("泸沽湖徒步");
		tapMenuRow((ListView) manage.findViewById(R.id.list_view), "部落设置");
		// The intent is peeked so startNext can still use it, and it is kept to send the settings
		// result back to the manage screen later.
		Intent toSettings = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		AccountSubMyTribeSettingsActivity settings = AppTestSupport.startNext(AccountSubMyTribeSettingsActivity.class);
		// Join setting 1 is checked because this tribe joins by verification.
		assertTrue(((CheckBox) settings.findViewById(R.id.check_box_join_setting_1)).isChecked());

		settings.findViewById(R.id.linear_action_note).performClick();
		Intent toInput = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		AccountSubInputInfoActivity input = AppTestSupport.startNext(AccountSubInputInfoActivity.class);
		MyEditText edit = (MyEditText) input.findViewById(R.id.edit_content);
		assertEquals("环湖徒步、结伴出行，加入需审核。", edit.getText().toString());
		edit.setText("环湖徒步，每周六出发。");
		tapRightOfActionBar(input);
		// The input screen's result code and intent are passed back to settings by hand, because
		// Robolectric does not route results between activities.
		shadowOf(settings).receiveResult(toInput, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		AppTestSupport.settle();
		assertEquals("设置成功", toast());
		assertEquals("环湖徒步，每周六出发。", text(settings, R.id.text_sub_title));

		// Join setting 0 switches the method to "able", which the final check reads back.
		settings.findViewById(R.id.check_box_join_setting_0).performClick();
		AppTestSupport.settle();
		assertEquals("设置成功", toast());

		pickPhoto(settings);
		assertEquals("设置成功", toast());

		settings.finish();
		// Passing the settings screen's result code to the manage screen makes it reload the
		// tribe, so the next settings intent carries the new values.
		shadowOf(manage).receiveResult(toSettings, shadowOf(settings).getResultCode(), null);
		AppTestSupport.settle();
		tapMenuRow((ListView) manage.findViewById(R.id.list_view), "部落设置");
		Object msg = next().getSerializableExtra("msg");
		assertEquals("环湖徒步，每周六出发。able", field(msg, "note") + field(msg, "join_method"));
		assertTrue(field(msg, "group_img").startsWith("upload/"));
	}

	@Test
	public void onlyAnAdminReachesTheManageMenu() throws Exception {
		logIn("13800000002", "member");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountSubMyTribeManageActivity.class)
				.putExtra("groupId", "1");
		AccountSubMyTribeManageActivity manage = Robolectric.buildActivity(AccountSubMyTribeManageActivity.class, intent).setup().get();
		AppTestSupport.settle();
		// A member opening the manage screen for group 1 gets the server's refusal, but the screen
		// still opens.
		assertEquals("您不是该部落的管理员", toast());
		tapMenuRow((ListView) manage.findViewById(R.id.list_view), "成员管理");
		// The refused screen starts nothing from its menu, so the queue of started screens is
		// empty.
		assertEquals(null, next());
	}

	@Test
	public void membersAcceptTheWaitingOneThenRemoveIt() throws Exception {
		logIn("13800000001", "innholder");
		AccountSubMyTribeManageActivity manage = openManage("泸沽湖徒步");
		tapMenuRow((ListView) manage.findViewById(R.id.list_view), "成员管理");
		AccountSubMyTribeManageMemberActivity members = AppTestSupport.startNext(AccountSubMyTribeManageMemberActivity.class);
		assertEquals("部落成员(1)", text(members, R.id.text_tab_0));
		assertEquals("待确认成员(1)", text(members, R.id.text_tab_1));
		ListView verified = lists(members.findViewById(R.id.view_pager)).get(0);
		ListView waiting = lists(members.findViewById(R.id.view_pager)).get(1);

		row(waiting, "背包小鹿").findViewById(R.id.text_action_accept).performClick();
		AppTestSupport.settle();
		assertEquals("部落成员(2)", text(members, R.id.text_tab_0));
		assertEquals("待确认成员(0)", text(members, R.id.text_tab_1));
		// The delete action is hidden on this row but shown on the newly accepted member's row,
		// which is tapped next.
		assertEquals(View.GONE, row(verified, "云中客").findViewById(R.id.text_action_delete).getVisibility());

		row(verified, "背包小鹿").findViewById(R.id.text_action_delete).performClick();
		answer("您确定要删除该成员吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("删除成功", toast());
		assertEquals("部落成员(1)", text(members, R.id.text_tab_0));
		assertFalse(shows(verified, "背包小鹿"));
	}

	private static AccountSubMyTribeManageTopicActivity openTopics(String tribe) throws Exception {
		AccountSubMyTribeManageActivity manage = openManage(tribe);
		tapMenuRow((ListView) manage.findViewById(R.id.list_view), "帖子管理");
		return AppTestSupport.startNext(AccountSubMyTribeManageTopicActivity.class);
	}

	@Test
	public void postsArePinnedHiddenOpenedAndTheirPhotosShown() throws Exception {
		logIn("13800000001", "innholder");
		AccountSubMyTribeManageTopicActivity topics = openTopics("丽江古城客栈联盟");
		ListView list = lists(topics.findViewById(R.id.list_view)).get(0);
		// The adapter holds six entries before any post is pinned or hidden.
		assertEquals(6, list.getAdapter().getCount());
		// a pinned post has the short row: its title and the menu only
		assertTrue(row(list, "古城哪家客栈性价比高？").findViewById(R.id.text_name) == null);

		View trip = row(list, "五一结伴泸沽湖，还差两人");
		((GridView) trip.findViewById(R.id.grid_view)).performItemClick(null, 1, 1);
		// Tapping the second photo cell opens the photo viewer with both of the post's photos.
		Intent photos = AppTestSupport.startNext(ShowPhotosActivity.class).getIntent();
		assertArrayEquals(new String[] { "upload/seed/lugu1.jpg", "upload/seed/lugu2.jpg" }, photos.getStringArrayExtra("imgs"));

		int position = list.getPositionForView(trip);
		list.performItemClick(trip, position, list.getItemIdAtPosition(position));
		// Opening the row itself starts the forum detail for forum 1.
		assertEquals("1", next().getStringExtra("forumId"));

		View notes = row(list, "丽江古城三日游记");
		// img_action opens the row's menu. text_agreement in that menu pins the post, and
		// text_ignore hides it.
		notes.findViewById(R.id.img_action).performClick();
		notes.findViewById(R.id.text_agreement).performClick();
		AppTestSupport.settle();
		assertEquals("置顶成功", toast());
		assertTrue(row(list, "丽江古城三日游记").findViewById(R.id.text_name) == null);

		// The row is looked up again because pinning rebinds the list's rows.
		trip = row(list, "五一结伴泸沽湖，还差两人");
		trip.findViewById(R.id.img_action).performClick();
		trip.findViewById(R.id.text_ignore).performClick();
		answer("您确定要屏蔽该帖子吗？", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("屏蔽成功", toast());
		// After the hide, the adapter count drops from six to four.
		assertEquals(4, list.getAdapter().getCount());
		assertFalse(shows(list, "五一结伴泸沽湖，还差两人"));
	}

	@Test
	public void theCountersOfANormalRowLikeFavouriteAndComment() throws Exception {
		// Another user's favourite comes first, so the owner's favourite below makes the count 2.
		// The innholder login follows because favouredByAnother leaves the other user logged in.
		favouredByAnother();
		logIn("13800000001", "innholder");
		AccountSubMyTribeManageTopicActivity topics = openTopics("泸沽湖徒步");
		ListView list = lists(topics.findViewById(R.id.list_view)).get(0);
		row(list, "雪山徒步找队友").findViewById(R.id.text_reply_0).performClick();
		AppTestSupport.settle();
		assertEquals("点赞成功", toast());
		assertEquals("1", ((TextView) row(list, "雪山徒步找队友").findViewById(R.id.text_reply_0)).getText().toString());

		row(list, "雪山徒步找队友").findViewById(R.id.text_reply_4).performClick();
		AppTestSupport.settle();
		assertEquals("收藏成功", toast());
		assertEquals("2", ((TextView) row(list, "雪山徒步找队友").findViewById(R.id.text_reply_4)).getText().toString());

		row(list, "雪山徒步找队友").findViewById(R.id.text_reply_2).performClick();
		Intent reply = next();
		// The comment counter opens the reply screen for post 5 directly, without a settle, since
		// only a screen starts.
		assertEquals(Tab1SubForumReplyActivity.class.getName() + "5", reply.getComponent().getClassName() + reply.getStringExtra("forumId"));
	}

	@Test
	public void aPullUpLoadsThePostsAfterTheFirstTenUntilTheEnd() throws Exception {
		logIn("13800000002", "member");
		for (int i = 1; i <= 11; i++) {
			// Eleven posts published in group 4 by this member give one more than the first page
			// holds.
			publish("tour", "雪山摄影第" + i + "组", "4");
		}
		AccountSubMyTribeManageTopicActivity topics = openTopics("玉龙雪山摄影");
		PullToRefreshListView view = (PullToRefreshListView) topics.findViewById(R.id.list_view);
		assertEquals(20, view.getRefreshableView().getAdapter().getCount());
		pullUp(view);
		// The counts are adapter entries: 20 after the first page, 22 once the pull loads the
		// rest. A further pull finds nothing, so the count stays at 22.
		assertEquals(22, view.getRefreshableView().getAdapter().getCount());
		pullUp(view);
		assertEquals(22, view.getRefreshableView().getAdapter().getCount());
	}
}
