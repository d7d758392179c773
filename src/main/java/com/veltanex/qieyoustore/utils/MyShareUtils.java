/*
 * Wraps a share panel for one activity. Callers set the title, text, link and image, then open the
 * panel. When a forum id has been set, each reported successful share posts that id to the forum
 * share endpoint.
 */
package com.veltanex.qieyoustore.utils;

import android.app.Activity;

import com.umeng.socialize.SharePanel;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享
 */
public class MyShareUtils {

	private final Activity mActivity;
	private final SharePanel mSharePanel;
	/** Set only by the forum overload; a finished share is then reported to the server. */
	private String forumId;

	/**
	 * activity may be null; addCustomPlatforms then does nothing.
	 */
	public MyShareUtils(Activity activity) {
		mActivity = activity;
		mSharePanel = new SharePanel(activity);
	}

	/**
	 * The last two strings are not used (every caller passes "").
	 */
	public void setShareContent(String title, String content, String url, String imgUrl, String reserve0,
			String reserve1) {
		mSharePanel.setContent(title, content, url);
		mSharePanel.setImage(imgUrl);
	}

	/**
	 * 帖子分享：分享完成后上报forumId
	 */
	public void setShareContent(String title, String content, String url, String imgUrl, String reserve0,
			String reserve1, String forumId) {
		setShareContent(title, content, url, imgUrl, reserve0, reserve1);
		// Nothing ever clears forumId. A later call to another overload on the same object keeps
		// this id, so later successful shares are still reported.
		this.forumId = forumId;
	}

	public void setShareContent(String title, String content, String url, int imgResId, String reserve0,
			String reserve1) {
		mSharePanel.setContent(title, content, url);
		mSharePanel.setImage(imgResId);
	}

	/**
	 * 打开分享面板
	 */
	public void addCustomPlatforms() {
		if (mActivity == null) {
			return;
		}
		// The listener reads forumId when a share succeeds, not when the panel opens. A
		// setShareContent call made in between therefore decides whether a report is sent.
		mSharePanel.show(new SharePanel.OnShareListener() {
			@Override
			public void onShareSuccess(String platform) {
				DebugLog.systemOut("shared to " + platform);
				if (forumId != null) {
					reportForumShared();
				}
			}
		});
	}

	/**
	 * POST forum/shareClick; the answer is ignored.
	 */
	private void reportForumShared() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("forum", forumId);
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_SHARED, null, null, params);
	}
}
