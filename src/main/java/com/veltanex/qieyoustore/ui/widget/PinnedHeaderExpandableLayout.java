/*
 * Collapses and expands its first child by changing that child's layout height while the user
 * drags vertically. onInterceptTouchEvent takes over a vertical drag past the touch slop in two
 * cases: upward while the header is still open, or downward while it is partly closed and the
 * listener agrees. onTouchEvent then resizes the header by each move delta and, on release, snaps
 * it fully open or fully closed. The full height is recorded on the first intercepted event and
 * bounds every resize.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 可收起头部的纵向布局：第一个子 View 是头部，第二个是列表。上滑先收起头部；
 * 下滑时询问监听器（列表是否已到顶部）再展开头部
 */
public class PinnedHeaderExpandableLayout extends LinearLayout {
	private final int mTouchSlop;
	private OnGiveUpTouchEventListener mGiveUpTouchEventListener;
	/**
	 * Stays -1 until the first intercepted event, which records the header's height at that moment
	 * as the fully open height.
	 */
	private int mOriginalHeight = -1;
	private int mHeaderHeight;
	private float mDownX;
	private float mDownY;
	private float mLastY;

	public PinnedHeaderExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener listener) {
		mGiveUpTouchEventListener = listener;
	}

	private View getHeader() {
		// Needs at least two children; with fewer, both touch methods do nothing and return false.
		return getChildCount() > 1 ? getChildAt(0) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		View header = getHeader();
		if (header == null) {
			return false;
		}
		if (mOriginalHeight < 0) {
			mOriginalHeight = header.getHeight();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mLastY = mDownY;
			// The header height at touch start; the direction checks in ACTION_MOVE compare
			// against this value.
			mHeaderHeight = header.getHeight();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mDownY;
			// Ignores small moves and moves that are more horizontal than vertical, so children
			// still receive taps and sideways swipes.
			if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(event.getX() - mDownX)) {
				return false;
			}
			if (dy < 0 && mHeaderHeight > 0) {
				mLastY = event.getY();
				return true;
			}
			// Without a listener, a downward drag never re-expands the header.
			if (dy > 0 && mHeaderHeight < mOriginalHeight && mGiveUpTouchEventListener != null
					&& mGiveUpTouchEventListener.giveUpTouchEvent(event)) {
				mLastY = event.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View header = getHeader();
		if (header == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// mLastY was set when the drag was intercepted, so resizing starts from there. For
			// example, a 120 px header with the finger moving from 400 to 380 becomes 100 px.
			setHeaderHeight(header, mHeaderHeight + (int) (event.getY() - mLastY));
			mLastY = event.getY();
			break;
		// With an original height of 200, a release at 101 opens the header to 200, and a release
		// at 100 closes it to 0.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Settles fully open or fully closed, whichever is nearer.
			setHeaderHeight(header, mHeaderHeight * 2 > mOriginalHeight ? mOriginalHeight : 0);
			break;
		}
		return true;
	}

	private void setHeaderHeight(View header, int height) {
		// Clamped to 0..mOriginalHeight, so a drag can never grow the header past its first
		// recorded height.
		mHeaderHeight = Math.max(0, Math.min(height, mOriginalHeight));
		header.getLayoutParams().height = mHeaderHeight;
		header.requestLayout();
	}

	public interface OnGiveUpTouchEventListener {
		/** 返回 true 表示列表已滚到顶部，可以展开头部 */
		boolean giveUpTouchEvent(MotionEvent event);
	}
}
