/*
 * Exercises the settings screen's rows and the screens or dialogs they lead to, and the
 * auto-flipping ScrollPageViewActivity. openSetting logs in, goes from the main tabs' "mine" tab
 * to Tab3SubSettingsActivity and clicks a list row by position. It returns the next activity when
 * one is expected. The tests then drive the feedback form with a faked gallery pick, the about-us
 * share dialog and store link, and the hotline dialog. flipAfter advances the main looper's clock
 * and draws the window, so timed page flips can be read from getScrollX.
 */
package com.veltanex.qieyoustore;

import static com.veltanex.qieyoustore.AppTestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.veltanex.qieyoustore.ui.activity.MainTabActivity;
import com.veltanex.qieyoustore.ui.activity.ScrollPageViewActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubAboutUsActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubFeedbackActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubSettingsActivity;
import com.veltanex.qieyoustore.ui.widget.MyScrollLayout;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings and what it leads to (feedback, about us, customer service), and the page-flip screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends BackendTest {

	/** Logs in, opens settings from the "mine" tab and taps its row. */
	static <T extends Activity> T openSetting(int row, Class<T> next) throws Exception {
		AppTestSupport.logIn("13800000001", "123456");
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_item_3).performClick();
		AppTestSupport.settle();
		main.findViewById(R.id.linear_settings).performClick();
		Tab3SubSettingsActivity settings = AppTestSupport.startNext(Tab3SubSettingsActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.list_view);
		// The row position decides the target: the tests use 1 for feedback, 2 for about us and 3
		// for customer service. The view argument may be null because only the position and id are
		// used.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		// Pass null when the row opens a dialog rather than a screen; nothing is then awaited.
		return next == null ? null : AppTestSupport.startNext(next);
	}

	@Test
	public void feedbackSendsTheTextWithAnUploadedPhoto() throws Exception {
		Tab3SubFeedbackActivity feedback = openSetting(1, Tab3SubFeedbackActivity.class);
		feedback.findViewById(R.id.btn_register).performClick();
		// Submitting with empty content is refused with a toast before anything is sent.
		assertEquals("反馈内容输入有误", toast());

		GridView grid = (GridView) feedback.findViewById(R.id.grid_view);
		// Clicking the grid's only cell at first opens a chooser dialog, and its btn_1 starts the
		// gallery for a result.
		grid.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_1).performClick();
		// The intent is captured so that receiveResult can deliver the picked image to the same
		// request.
		Intent gallery = shadowOf(feedback).getNextStartedActivityForResult().intent;
		Uri photo = Uri.parse("content://media/external/images/media/3");
		// The URI's content has to be registered with the shadow resolver, or the activity could
		// not read the picked image.
		shadowOf(feedback.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		shadowOf(feedback).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
		AppTestSupport.settle();
		assertEquals("上传图片成功", toast());
		// The grid grows from one cell to two once the upload succeeds.
		assertEquals(2, grid.getAdapter().getCount());

		((EditText) feedback.findViewById(R.id.edit_content)).setText("订单页面加载有点慢");
		feedback.findViewById(R.id.btn_register).performClick();
		AppTestSupport.settle();
		assertEquals("感谢您的反馈，我们会尽快处理", toast());
		// A successful send finishes the feedback screen.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void aboutUsSharesAndOpensTheStoreToRate() throws Exception {
		Tab3SubAboutUsActivity about = openSetting(2, Tab3SubAboutUsActivity.class);
		about.findViewById(R.id.linear_btn_share).performClick();
		assertEquals("分享到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		about.findViewById(R.id.linear_btn_comment).performClick();
		Intent market = shadowOf(about).getNextStartedActivity();
		// The rating link is a market URI carrying the app's own package name.
		assertEquals("market://details?id=com.veltanex.qieyoustore", market.getDataString());
	}

	@Test
	public void customerServiceOffersToCallTheHotline() throws Exception {
		openSetting(3, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the button click posted before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The call is started through the application context, so it is read from the
		// application's shadow rather than the settings activity's.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	/** Lets the time pass, then draws a frame as the display would (a scroll moves on while drawn). */
	static void flipAfter(Activity activity, long millis) {
		// idleFor moves the looper's clock forward and runs every message due within that span,
		// including the flip timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws on a zero size, so the decor must already be laid out; setup() has
		// done that here.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theScrollPageFlipsBetweenItsTwoPagesEveryThreeSeconds() throws Exception {
		ActivityController<ScrollPageViewActivity> controller = Robolectric.buildActivity(ScrollPageViewActivity.class).setup();
		ScrollPageViewActivity activity = controller.get();
		MyScrollLayout layout = (MyScrollLayout) activity.findViewById(R.id.my_scroll_layout);
		int width = layout.getWidth();
		// A zero width would make a flip look the same as no flip.
		assertTrue(width > 0);
		assertEquals(0, layout.getScrollX());
		// 2900 ms is just short of the first flip, so the scroll is still at 0.
		flipAfter(activity, 2900);
		assertEquals(0, layout.getScrollX());
		// The total of 4000 ms passes the first flip, and the extra time lets the scroll reach one
		// full page width.
		flipAfter(activity, 1100);
		assertEquals(width, layout.getScrollX());
		// Each further 3000 ms flips once more, toggling between the two pages: 0, then width
		// again.
		flipAfter(activity, 3000);
		assertEquals(0, layout.getScrollX());
		flipAfter(activity, 3000);
		assertEquals(width, layout.getScrollX());

		// Leaving the screen ends the flipping.
		controller.pause().stop().destroy();
		// Once the activity is destroyed, another 3000 ms leaves the scroll where it was, so the
		// timer stopped.
		flipAfter(activity, 3000);
		assertEquals(width, layout.getScrollX());
	}
}
