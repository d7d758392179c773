/*
 * Draws a floating group header over the top of the list. The listener supplies the header view
 * once and fills it with the first visible group's data. The header is never added as a child, so
 * refreshHeader measures and lays it out by hand, and shifts it up by a negative top offset when
 * the next group's row overlaps it. refreshHeader runs on every scroll and layout, and
 * dispatchDraw paints the header after the rows so it covers them.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * 分组标题悬停的 ExpandableListView：监听器提供的标题 View 固定画在列表顶部，
 * 显示第一个可见分组，下一个分组到达时被顶上去
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
	private View mHeaderView;
	private OnHeaderUpdateListener mHeaderUpdateListener;
	private int mHeaderTop;
	private boolean mHeaderVisible;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// AbsListView holds a single scroll listener, so a later setOnScrollListener call from
		// outside would replace this one and stop header updates.
		setOnScrollListener(this);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		mHeaderUpdateListener = listener;
		mHeaderView = listener == null ? null : listener.getPinnedHeader();
		refreshHeader();
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		refreshHeader();
	}

	/**
	 * Fills the header for the first visible group and positions it, pushing it up when the next
	 * group's row reaches it.
	 */
	private void refreshHeader() {
		mHeaderVisible = false;
		// The header is measured against the list width, so nothing is shown until the list has
		// been laid out.
		if (mHeaderView == null || getWidth() == 0) {
			return;
		}
		int firstVisiblePos = getFirstVisiblePosition();
		int group = getPackedPositionGroup(getExpandableListPosition(firstVisiblePos));
		// A group below 0 means the first visible position does not belong to any group.
		if (getChildCount() == 0 || group < 0) {
			return;
		}
		mHeaderUpdateListener.updatePinnedHeader(mHeaderView, group);
		// Width is fixed to the list's width and height is left unspecified, so the header takes
		// its natural height.
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int headerHeight = mHeaderView.getMeasuredHeight();
		mHeaderView.layout(0, 0, getWidth(), headerHeight);
		mHeaderTop = 0;
		// The row under the header's bottom edge decides whether the header is being pushed.
		int pos = pointToPosition(0, headerHeight);
		if (pos != INVALID_POSITION && getPackedPositionGroup(getExpandableListPosition(pos)) == group + 1) {
			View next = getChildAt(pos - firstVisiblePos);
			if (next != null && next.getTop() < headerHeight) {
				// For example, with a 60 px header and the next group's row at top 40, the header
				// is drawn at -20, so its bottom meets that row.
				mHeaderTop = next.getTop() - headerHeight;
			}
		}
		mHeaderVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			canvas.save();
			// The translation is what slides the header up while the next group pushes it.
			canvas.translate(0, mHeaderTop);
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		refreshHeader();
	}

	public interface OnHeaderUpdateListener {
		/** 返回悬停的标题 View（只取一次） */
		View getPinnedHeader();

		/** 用第一个可见分组的数据更新标题 View */
		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}
}
