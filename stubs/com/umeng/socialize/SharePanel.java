// Stand-in for the Umeng social-share SDK: holds the share content and shows a plain platform list; picking one "shares" locally, nothing is sent anywhere.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class SharePanel {

	/** Called after a platform was picked and the (local) share is done. */
	public interface OnShareListener {
		void onShareSuccess(String platform);
	}

	public static final String[] PLATFORMS = {"微信", "朋友圈", "QQ", "微博"};

	private final Activity activity;
	private String title;
	private String text;
	private String targetUrl;
	private String imageUrl;
	private int imageResId;

	public SharePanel(Activity activity) {
		this.activity = activity;
	}

	public void setContent(String title, String text, String targetUrl) {
		this.title = title;
		this.text = text;
		this.targetUrl = targetUrl;
	}

	public void setImage(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setImage(int imageResId) {
		this.imageResId = imageResId;
	}

	/**
	 * Shows the platform list; the listener (may be null) hears of the picked platform.
	 */
	public void show(final OnShareListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle("分享到")
				.setItems(PLATFORMS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// Success is reported for the picked platform without using the title,
							// text, link or image set above. Umeng's share opens that platform
							// with the content.
							listener.onShareSuccess(PLATFORMS[which]);
						}
					}
				})
				.show();
	}
}
