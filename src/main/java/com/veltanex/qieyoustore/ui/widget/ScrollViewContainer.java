/*
 * Vertical MyScrollLayout in which each child fills the container; setCurrentItem and release
 * forward to snapToScreen and stopScroll.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 上下两页的容器：XML 中第一个子 View 是上页，第二个是下页，各占满容器；
 * setCurrentItem 平滑滚动到其中一页
 */
public class ScrollViewContainer extends MyScrollLayout {

	public ScrollViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs, true);
	}

	/**
	 * @param item 0 显示上页，1 显示下页
	 */
	public void setCurrentItem(int item) {
		// Out-of-range values are clamped by snapToScreen.
		snapToScreen(item);
	}

	/**
	 * 停止正在进行的滚动（在 onDestroy 中调用）
	 */
	public void release() {
		stopScroll();
	}
}
