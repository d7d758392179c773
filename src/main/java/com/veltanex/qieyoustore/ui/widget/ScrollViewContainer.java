package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 上下两页的容器：XML 中第一个子 View 是上页，第二个是下页，各占满容器；
 * setCurrentItem 平滑滚动到其中一页
 */
public class ScrollViewContainer extends ViewGroup {
	private final Scroller mScroller;
	private int mCurrentItem;

	public ScrollViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, i * height, r - l, (i + 1) * height);
		}
		if (mScroller.isFinished()) {
			scrollTo(0, mCurrentItem * height);
		}
	}

	/**
	 * @param item 0 显示上页，1 显示下页
	 */
	public void setCurrentItem(int item) {
		mCurrentItem = Math.max(0, Math.min(item, getChildCount() - 1));
		mScroller.forceFinished(true);
		int dy = mCurrentItem * getHeight() - getScrollY();
		mScroller.startScroll(0, getScrollY(), 0, dy, 500);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * 停止正在进行的滚动（在 onDestroy 中调用）
	 */
	public void release() {
		mScroller.forceFinished(true);
	}
}
