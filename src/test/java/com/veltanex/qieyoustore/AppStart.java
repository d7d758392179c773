/*
 * Runs the app from LaunchActivity through the guide to each of the four main tabs, under
 * Robolectric with native graphics on a fixed xhdpi screen. Every screen's visible texts are
 * printed and the screen is saved as a PNG. The backend starts first and is stopped in finally, so
 * it stops even if a step fails.
 */
package com.veltanex.qieyoustore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.veltanex.qieyoustore.ui.activity.GuideActivity;
import com.veltanex.qieyoustore.ui.activity.LaunchActivity;
import com.veltanex.qieyoustore.ui.activity.MainTabActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.Backend;

/**
 * The start, not a test: starts the stand-in backend, then runs the app as a launcher would, from
 * LaunchActivity through the guide to the four main tabs, printing each screen's texts and
 * writing it as a PNG to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Backend backend = AppTestSupport.startBackend();
		AppTestSupport.trustBackend();
		try {
			ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
			show(launch.get(), "LaunchActivity");
			// The system destroys an activity once it has finished.
			launch.pause().stop().destroy();
			// LaunchActivity must have started the guide; startNext fails if it started anything
			// else.
			GuideActivity guide = AppTestSupport.startNext(GuideActivity.class);
			((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(3);
			show(guide, "GuideActivity");
			guide.findViewById(R.id.linear_start).performClick();
			MainTabActivity main = AppTestSupport.startNext(MainTabActivity.class);
			// The main screen starts LoginService. Running it here lets any auto-login with a
			// saved account finish before the tabs are drawn.
			AppTestSupport.startNextService(LoginService.class);
			int[] tabs = { R.id.tab_item_0, R.id.tab_item_1, R.id.tab_item_2, R.id.tab_item_3 };
			for (int i = 0; i < tabs.length; i++) {
				main.findViewById(tabs[i]).performClick();
				// Settles so that each tab's requests are answered before its snapshot is taken.
				AppTestSupport.settle();
				show(main, "MainTabActivity-tab" + i);
			}
		} finally {
			backend.stop();
		}
	}

	/**
	 * Draws the decor view into an ARGB bitmap of its laid-out size and writes it at full quality
	 * to target/screens/<name>.png, relative to the working directory. An older file with the same
	 * name is replaced.
	 */
	private static void show(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + AppTestSupport.texts(decor));
		// createBitmap throws when the width or height is zero, so the decor view must already be
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
