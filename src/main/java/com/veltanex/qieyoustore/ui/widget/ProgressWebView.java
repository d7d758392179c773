/*
 * Adds a 3dp horizontal ProgressBar as a child of the WebView, placed with absolute layout params,
 * and installs a WebChromeClient that shows and advances the bar while a page loads and hides it
 * at 100. onScrollChanged moves the bar to the scroll offset so it stays at the top of the visible
 * area.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 顶部带细进度条的 WebView，进度由 WebChromeClient 驱动，加载完成后隐藏
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {
	private final ProgressBar mProgressBar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		// Placed at 0,0 in content coordinates and as wide as the WebView.
		addView(mProgressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
		// A later setWebChromeClient call from outside would replace this client, and the bar
		// would no longer be updated.
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 100) {
					mProgressBar.setVisibility(GONE);
				} else {
					mProgressBar.setVisibility(VISIBLE);
					mProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Keeps the bar at the top of the visible area while the page scrolls.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mProgressBar.getLayoutParams();
		// The params use content coordinates, so after scrolling 500 px down the bar sits at y =
		// 500, which is the top of what is visible.
		lp.x = l;
		lp.y = t;
		mProgressBar.setLayoutParams(lp);
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
