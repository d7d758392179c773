/*
 * Covers replying in a thread: the reply screen with camera and gallery photos, inline replies to
 * a reply in the thread, and the list of a reply's own replies. Screens are built from the intents
 * the thread starts, and their results are fed back with receiveResult, since Robolectric does not
 * deliver activity results by itself. The thread helpers come from ForumThreadTest. Replies
 * written here stay on the backend for later tests in the class.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static com.veltanex.qieyoustore.ForumThreadTest.replyRow;
import static com.veltanex.qieyoustore.ForumThreadTest.text;
import static com.veltanex.qieyoustore.ForumThreadTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumReReplyListActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumReplyActivity;
import com.veltanex.qieyoustore.ui.widget.MyEditText;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Replying to a post (with photos) and to a reply, in the thread and in the replies' own list. */
@RunWith(RobolectricTestRunner.class)
public class ForumReplyTest extends BackendTest {

	/** Taps the add cell of the photo grid and then the action sheet's button. */
	private static Intent pickPhoto(Activity reply, int button) {
		AdapterView<?> grid = (AdapterView<?>) reply.findViewById(R.id.grid_view);
		// The add cell is the grid's last item, so the index is the count minus one.
		int last = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, 0);
		// The action sheet is the latest dialog; button picks the camera or the gallery entry.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Returns the intent started for a result, which the caller answers later.
		return shadowOf(reply).getNextStartedActivityForResult().intent;
	}

	private static void send(Activity activity) {
		((ViewGroup) activity.findViewById(R.id.action_bar_right_view)).getChildAt(0).performClick();
	}

	@Test
	public void aReplyWithTwoPhotosIsPostedAndThenShowsInTheThread() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("3");
		detail.findViewById(R.id.detail_linear_reply_2).performClick();
		// This intent builds the reply screen and later carries its result back to the thread.
		Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
		Tab1SubForumReplyActivity reply = Robolectric.buildActivity(Tab1SubForumReplyActivity.class, open).setup().get();

		// A provider is registered under MediaStore's authority before the camera path is taken.
		Robolectric.setupContentProvider(AppTestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
		Intent camera = pickPhoto(reply, R.id.btn_0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Three bytes are written to cameraFile, so the camera result has a file to upload.
		FileOutputStream out = new FileOutputStream(reply.cameraFile);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		// RESULT_OK is given with no data intent; the toast shows that the upload still succeeds.
		shadowOf(reply).receiveResult(camera, Activity.RESULT_OK, null);
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());

		Intent gallery = pickPhoto(reply, R.id.btn_1);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The picked content uri has a stream registered on the shadow resolver, so reading it
		// yields the two bytes.
		shadowOf(reply.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] { 4, 5 }));
		shadowOf(reply).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());
		// Two photos plus the add cell make three grid items.
		assertEquals(3, ((AdapterView<?>) reply.findViewById(R.id.grid_view)).getAdapter().getCount());

		((MyEditText) reply.findViewById(R.id.edit_content)).setText("逆时针骑风景更好");
		send(reply);
		AppTestSupport.settle();
		assertEquals("回复成功", toast());
		assertTrue(reply.isFinishing());
		// The reply's result is handed to the thread, which then shows 共2条回复, with the new reply
		// as row 1 carrying both photos.
		shadowOf(detail).receiveResult(open, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		AppTestSupport.settle();
		assertEquals("共2条回复", text(detail, R.id.text_count));
		View row = replyRow(detail, 1);
		assertEquals("逆时针骑风景更好", text(row, R.id.text_from));
		assertEquals("背包小鹿", text(row, R.id.text_name));
		assertEquals(2, ((AdapterView<?>) row.findViewById(R.id.grid_view_replay)).getAdapter().getCount());
	}

	@Test
	public void anEmptyReplyIsNotSent() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Intent intent = new Intent().putExtra("forumId", "3");
		Tab1SubForumReplyActivity reply = Robolectric.buildActivity(Tab1SubForumReplyActivity.class, intent).setup()
				.get();
		send(reply);
		// Sending with no text only gives a toast, and the screen stays open.
		assertEquals("评论内容输入有误", toast());
		assertEquals(false, reply.isFinishing());
	}

	@Test
	public void aReplyToAReplyInTheThreadShowsUnderItWithItsAuthor() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("1");
		// Row 0's reply button opens the inline box, hinted with that reply's author; submitting
		// empty text only gives a toast.
		replyRow(detail, 0).findViewById(R.id.detail_item_text_reply_2).performClick();
		EditText box = (EditText) detail.findViewById(R.id.edit_reply);
		assertTrue(box.isShown());
		assertEquals("回复: 云中客", box.getHint().toString());
		detail.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入评论内容", toast());
		box.setText("还有两个位置");
		detail.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		assertEquals("回复成功", toast());
		ViewGroup embedded = (ViewGroup) replyRow(detail, 0).findViewById(R.id.linear_reply);
		// The new reply appears as the first embedded line, prefixed by the replier's nickname.
		assertEquals("背包小鹿: 还有两个位置", ((TextView) embedded.getChildAt(0)).getText().toString());
	}

	@Test
	public void ownRepliesCannotBeAnswered() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("2");
		replyRow(detail, 0).findViewById(R.id.detail_item_text_reply_2).performClick();
		// Row 0 of thread 2 is the second user's own reply, so the box stays hidden.
		assertEquals("不能回复自己的评论", toast());
		assertEquals(View.GONE, detail.findViewById(R.id.linear_edit).getVisibility());
	}

	@Test
	public void aReplyToThePostFromTheThreadsOwnBoxKeepsTheReplyWithoutPlace() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("2");
		// The box opens on a reply; the post's reply button then makes it answer the post.
		replyRow(detail, 1).findViewById(R.id.detail_item_text_reply_2).performClick();
		detail.findViewById(R.id.detail_text_reply_2).performClick();
		Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
		// The reply screen that the post's button started is cancelled, and the inline box then
		// sends the text as a reply to the post.
		shadowOf(detail).receiveResult(open, Activity.RESULT_CANCELED, null);
		((EditText) detail.findViewById(R.id.edit_reply)).setText("推荐花间客栈");
		detail.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		assertEquals("回复成功", toast());

		detail = thread("2");
		View row = replyRow(detail, 2);
		assertEquals("推荐花间客栈", text(row, R.id.text_from));
		// After a reload the new reply is row 2, and its location text is empty.
		assertEquals("", text(row, R.id.text_location));
	}

	@Test
	public void theRepliesOfAReplyAreListedAndANewOneShowsThere() throws Exception {
		AppTestSupport.logIn("13800000002", "123456");
		Tab1SubForumDetailActivity detail = thread("2");
		ViewGroup embedded = (ViewGroup) replyRow(detail, 0).findViewById(R.id.linear_reply);
		// The last embedded child, the more-replies line, opens that reply's own reply list.
		embedded.getChildAt(embedded.getChildCount() - 1).performClick();
		Tab1SubForumReReplyListActivity list = AppTestSupport.startNext(Tab1SubForumReReplyListActivity.class);
		assertEquals("写得真好，收藏了！", text(list, R.id.text_from));
		ListView rows = (ListView) list.findViewById(R.id.list_view);
		// Four replies are listed, and the first names both its author and the user it answers.
		assertEquals(4, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(0, null, rows);
		assertEquals("云中客 回复 背包小鹿", text(first, R.id.text_name));

		// linear_action on a row aims the list's own inline box at that row's author.
		first.findViewById(R.id.linear_action).performClick();
		EditText box = (EditText) list.findViewById(R.id.edit_reply);
		assertEquals("回复: 云中客", box.getHint().toString());
		list.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入评论内容", toast());
		box.setText("五一见");
		list.findViewById(R.id.btn_submit).performClick();
		AppTestSupport.settle();
		assertEquals("回复成功", toast());
		assertEquals(View.GONE, list.findViewById(R.id.linear_edit).getVisibility());
		// The new reply is appended as row 4, taking the count from 4 to 5, and the box closes.
		assertEquals(5, rows.getAdapter().getCount());
		View last = rows.getAdapter().getView(4, null, rows);
		assertEquals("背包小鹿 回复 云中客", text(last, R.id.text_name));
		assertEquals("五一见", text(last, R.id.text_content));
	}

	@Test
	public void theRepliesOfAReplyThatIsGoneShowTheServerMessageAndClose() throws Exception {
		// A Msg parsed from JSON carries a post_id the backend has no reply for, so the list shows
		// the server's message and finishes.
		Tab1SubForumDetailActivity.ForumReplyBean.Msg gone = new com.google.gson.Gson().fromJson(
				"{\"post_id\":\"999\",\"nick_name\":\"云中客\"}", Tab1SubForumDetailActivity.ForumReplyBean.Msg.class);
		Intent intent = new Intent().putExtra("msg", gone);
		Tab1SubForumReReplyListActivity list = Robolectric.buildActivity(Tab1SubForumReReplyListActivity.class, intent)
				.setup().get();
		AppTestSupport.settle();
		assertEquals("回复不存在", toast());
		assertTrue(list.isFinishing());
	}
}
