/*
 * Fades views in and out with animations loaded from resource ids, switching visibility around
 * each run so a view ends VISIBLE or GONE. Two static flags, shared by every view, block a new
 * fade in the same direction while one is running, and clearAnimation resets them.
 */
package com.veltanex.qieyoustore.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public class AnimationUtil {

	/**
	 * Set when a fade-out actually starts and cleared when it ends, not when it is requested.
	 */
	private static boolean outStarting = false;

	private static boolean inStarting = false;

	public static void clearAnimation() {
		outStarting = false;
		inStarting = false;
	}

	/**
	 * Acts only on a GONE view, and the context must be an Activity because the start is posted
	 * through runOnUiThread.
	 */
	public static void startFadeInAnimation(final View view, final int xml) {
		if (view != null && View.GONE == view.getVisibility() && !inStarting) {
			DebugLog.systemOut("startFadeInAnimation ");
			// INVISIBLE keeps the view hidden until onAnimationStart makes it VISIBLE.
			view.setVisibility(View.INVISIBLE);
			final Animation animation = AnimationUtils.loadAnimation(view.getContext(), xml);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					DebugLog.systemOut("onAnimationStart ");
					inStarting = true;
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					inStarting = false;
				}
			});
			((Activity) view.getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					view.clearAnimation();
					view.startAnimation(animation);
				}
			});
		}

	}

	public static void startFadeOutAnimation(final View view, final int xml) {
		if (view != null && View.VISIBLE == view.getVisibility() && !outStarting) {
			DebugLog.systemOut("startFadeOutAnimation ");
			final Animation animation = AnimationUtils.loadAnimation(view.getContext(), xml);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					outStarting = true;
					view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					outStarting = false;
					// The view becomes GONE only after the animation ends, so the fade stays on
					// screen.
					view.setVisibility(View.GONE);
				}
			});
			((Activity) view.getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					view.clearAnimation();
					view.startAnimation(animation);
				}
			});
		}
	}

}
