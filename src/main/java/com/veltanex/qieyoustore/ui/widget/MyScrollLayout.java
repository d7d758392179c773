/*
 * Gives each child the layout's full size and places the children side by side, or stacked when
 * vertical, then shows one at a time by scrolling the layout's own content. snapToScreen clamps
 * the index and starts a Scroller animation; computeScroll then calls scrollTo every frame until
 * the Scroller finishes. onLayout re-aligns to the current screen only when no animation is
 * running, so a relayout does not cut a snap short.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 分屏布局：XML 中的每个子 View 占满一屏（默认横向排列），snapToScreen 平滑滚动到指定屏
 */
public class MyScrollLayout extends ViewGroup {
	private final Scroller mScroller;
	/**
	 * Set only through the package-level constructor; XML inflation always gets false.
	 */
	private final boolean vertical;
	private int mCurScreen;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, false);
	}

	MyScrollLayout(Context context, AttributeSet attrs, boolean vertical) {
		super(context, attrs);
		mScroller = new Scroller(context);
		this.vertical = vertical;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly the layout's own size, so each one fills one screen.
		int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only one of width and height is non-zero, so child i is offset by i screens along a
		// single axis.
		int width = vertical ? 0 : r - l;
		int height = vertical ? b - t : 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, i * height, i * width + r - l, i * height + b - t);
		}
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, mCurScreen * height);
		}
	}

	/**
	 * 滚动到第 whichScreen 屏（从 0 开始）
	 */
	public void snapToScreen(int whichScreen) {
		// Clamps to an existing child; with no children, min gives -1 and max turns it into 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Ending any running animation first makes getScrollX/getScrollY the actual start point of
		// the new scroll.
		mScroller.forceFinished(true);
		int dx = vertical ? 0 : mCurScreen * getWidth() - getScrollX();
		int dy = vertical ? mCurScreen * getHeight() - getScrollY() : 0;
		// The scroll covers the remaining distance to the target screen in 500 ms.
		mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, 500);
		invalidate();
	}

	/**
	 * 停止正在进行的滚动
	 */
	void stopScroll() {
		mScroller.forceFinished(true);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps requesting frames until computeScrollOffset reports that the animation has
			// finished.
			postInvalidate();
		}
	}
}
