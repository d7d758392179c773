/*
 * Tests the My Messages screen, which pages between tribe (forum) messages and system messages and
 * shows each count in its tab title. The screen is reached from the community tab's message icon
 * or from the account menu. Deleting a system message must update the count and show the empty
 * view. The paging test creates eleven replies through the request layer, so the first page holds
 * ten and a pull up loads the eleventh.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.MyTribeTest.answer;
import static com.veltanex.qieyoustore.MyTribeTest.lists;
import static com.veltanex.qieyoustore.MyTribeTest.row;
import static com.veltanex.qieyoustore.MyTribeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My messages: the tribe (forum) and the system messages. */
@RunWith(RobolectricTestRunner.class)
// a tall screen lays out every row of these short lists
@Config(qualifiers = "h1600dp")
public class MyMessageTest extends BackendTest {

	/**
	 * Logs in with the member role and opens the screen from the account menu row with this title.
	 */
	private static AccountSubMyMsgActivity openMessages(String mobile) throws Exception {
		MyTribeTest.logIn(mobile, "member");
		MyTribeTest.openFromMyInfo("我的消息");
		return AppTestSupport.startNext(AccountSubMyMsgActivity.class);
	}

	@Test
	public void tribeAndSystemMessagesAreListed() throws Exception {
		MyTribeTest.logIn("13800000001", "innholder");
		// This path goes through the community tab's message icon instead of the account menu.
		MyTribeTest.tapOnCommunityTab(R.id.img_msg);
		AccountSubMyMsgActivity messages = AppTestSupport.startNext(AccountSubMyMsgActivity.class);
		assertEquals("部落消息(1)", text(messages, R.id.text_tab_0));
		assertEquals("系统消息(2)", text(messages, R.id.text_tab_1));
		View reply = row(lists(messages.findViewById(R.id.view_pager)).get(0), "写得真好，收藏了！");
		// texts gathers every string shown in the row, and containsAll ignores their order. The
		// reply is listed with its author, the kind of post and that post's title.
		assertTrue(AppTestSupport.texts(reply).containsAll(java.util.Arrays.asList("背包小鹿", "我发表的游记: ", "丽江古城三日游记")));
		// row throws when no laid-out row shows the text, so this call on its own is the check
		// that the system list holds a tribe notice.
		row(lists(messages.findViewById(R.id.view_pager)).get(1), "[部落通知]");
	}

	@Test
	public void aSystemMessageIsDeleted() throws Exception {
		AccountSubMyMsgActivity messages = openMessages("13800000002");
		ListView system = lists(messages.findViewById(R.id.view_pager)).get(1);
		assertEquals("系统消息(1)", text(messages, R.id.text_tab_1));
		row(system, "欢迎来到且游！").findViewById(R.id.img_delete).performClick();
		// Unlike the post dialogs, this delete confirms with the positive button.
		answer("确定删除吗？", DialogInterface.BUTTON_POSITIVE);
		assertEquals("系统消息(0)", text(messages, R.id.text_tab_1));
		// The inner list's parent is the pull-to-refresh view, and that view's parent holds
		// no_data_view, which shows once the list is empty.
		assertEquals(View.VISIBLE, ((View) system.getParent().getParent()).findViewById(R.id.no_data_view).getVisibility());
	}

	@Test
	public void aPullUpLoadsTheOlderMessagesUntilTheEnd() throws Exception {
		MyTribeTest.logIn("13800000001", "innholder");
		for (int i = 1; i <= 11; i++) {
			// Eleven replies to forum 1, sent as the other user, become tribe messages for
			// 13800000002: one more than the first page holds.
			MyTribeTest.send(RequestURL.getInstance().URL_FORUM_REPLY, "forum", "1", "note", "第" + i + "条回复");
		}
		AccountSubMyMsgActivity messages = openMessages("13800000002");
		PullToRefreshListView tribe = (PullToRefreshListView) lists(messages.findViewById(R.id.view_pager)).get(0).getParent();
		assertEquals("部落消息(10)", text(messages, R.id.text_tab_0));
		MyTribeTest.pullUp(tribe);
		// The pull up adds only the eleventh message, and a second pull at the end leaves the
		// count at 11.
		assertEquals("部落消息(11)", text(messages, R.id.text_tab_0));
		MyTribeTest.pullUp(tribe);
		assertEquals("部落消息(11)", text(messages, R.id.text_tab_0));
	}
}
