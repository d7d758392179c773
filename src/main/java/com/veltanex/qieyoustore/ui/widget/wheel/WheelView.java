/*
 * Vertical wheel that draws adapter item views around a centred highlight band, with the current
 * item inside the band. Dragging changes only a pixel offset. When a snap animation ends,
 * commitOffset turns the offset into whole items and calls setCurrentItem, which resets the offset
 * to 0 and notifies listeners. Touch handling drags the offset, flings it with the Scroller, or
 * snaps to a tapped item, and computeScroll feeds Scroller positions back into the offset. The row
 * height comes from measuring item 0 once per adapter.
 */
package com.veltanex.qieyoustore.ui.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 纵向滚轮：以当前项为中心显示 visibleItems 项，可拖动、甩动或点击某项来改变当前项；
 * 当前项改变时（包括 setCurrentItem）通知 OnWheelChangedListener
 */
public class WheelView extends View {
	private static final int SNAP_DURATION = 250;
	/**
	 * Called in insertion order whenever currentItem actually changes, including through
	 * setCurrentItem.
	 */
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	/** Item views of the current adapter, by index. */
	private final SparseArray<View> itemViews = new SparseArray<View>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final float density;
	private WheelViewAdapter viewAdapter;
	/**
	 * Kept by setViewAdapter, so a new adapter starts at the old index until setCurrentItem clamps
	 * it.
	 */
	private int currentItem;
	private int visibleItems = 5;
	private int itemHeight;
	/** Drag offset in pixels; positive moves the items down, towards lower indexes. */
	private float offset;
	/**
	 * True while the Scroller runs a snap and false during a fling; computeScroll uses it to
	 * choose between committing and snapping when the animation ends.
	 */
	private boolean snapping;
	private boolean dragging;
	private float downY;
	private float lastY;
	private VelocityTracker velocityTracker;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		itemViews.clear();
		itemHeight = 0;
		// Stops any motion and zeroes the offset so nothing left from the old items carries over;
		// itemHeight = 0 makes the next use re-measure.
		scroller.forceFinished(true);
		snapping = false;
		offset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项（超出范围时取最近的一项），改变时通知监听器
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		// With no items the call is ignored and currentItem stays as it was.
		if (count == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, count - 1));
		scroller.forceFinished(true);
		snapping = false;
		offset = 0;
		// Listeners fire only on a real change; setting the same index only clears the offset and
		// any animation.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Iterates over a copy, so a listener can add listeners during the callback.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	private int getItemHeight() {
		if (itemHeight == 0 && viewAdapter != null) {
			// Item 0, or the empty item when there are no items, is measured unconstrained, and
			// every row uses that height.
			View view = getItemsCount() > 0 ? viewAdapter.getItem(0, null, null) : viewAdapter.getEmptyItem(null, null);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = view.getMeasuredHeight();
			}
		}
		// Falls back to 40dp when nothing can be measured, for example before an adapter is set.
		return itemHeight > 0 ? itemHeight : (int) (40 * density);
	}

	private View getItemView(int index) {
		View view = itemViews.get(index);
		if (view == null) {
			view = viewAdapter.getItem(index, null, null);
			if (view == null) {
				return null;
			}
			itemViews.put(index, view);
		}
		// Re-measures when the wheel width differs from the view's width, as on first use or after
		// a resize. Views are laid out at 0,0 and moved into place by canvas translation.
		if (view.getWidth() != getWidth()) {
			view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, getWidth(), view.getMeasuredHeight());
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (80 * density) + getPaddingLeft() + getPaddingRight();
		// For example, 48 px items with 5 visible give a height of 240 plus vertical padding.
		int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = getItemHeight();
		int width = getWidth();
		float centerY = getHeight() / 2f;
		float bandTop = centerY - h / 2f;
		float bandBottom = centerY + h / 2f;
		// The band behind the current item.
		paint.setShader(null);
		// The shader is cleared first because the fade gradients from the previous draw are still
		// set on the shared paint.
		paint.setColor(0xFFF0F0F0);
		canvas.drawRect(0, bandTop, width, bandBottom, paint);
		paint.setColor(0xFFCCCCCC);
		canvas.drawRect(0, bandTop, width, bandTop + density, paint);
		canvas.drawRect(0, bandBottom - density, width, bandBottom, paint);

		int count = getItemsCount();
		if (count > 0) {
			// The range of indexes that can be on screen, with one row of margin on each side.
			// With height 240, h = 48, offset 0 and current 10: first = 10 + floor(-168/48) = 6
			// and last = 10 + ceil(168/48) = 14.
			int first = currentItem + (int) Math.floor((-centerY - h - offset) / h);
			int last = currentItem + (int) Math.ceil((centerY + h - offset) / h);
			for (int i = Math.max(0, first); i <= Math.min(count - 1, last); i++) {
				View view = getItemView(i);
				if (view == null) {
					continue;
				}
				// Each item is placed its row distance from the current item away from the centre,
				// plus the drag offset.
				float itemCenter = centerY + (i - currentItem) * h + offset;
				canvas.save();
				canvas.translate(0, itemCenter - view.getHeight() / 2f);
				view.draw(canvas);
				canvas.restore();
			}
		}

		// Items away from the centre fade out.
		paint.setShader(new LinearGradient(0, 0, 0, bandTop, 0xDDFFFFFF, 0x55FFFFFF, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, width, bandTop, paint);
		// The lower overlay mirrors the upper one: the white is weakest next to the band and
		// strongest at the bottom edge, while the band itself stays uncovered.
		paint.setShader(new LinearGradient(0, bandBottom, 0, getHeight(), 0x55FFFFFF, 0xDDFFFFFF, Shader.TileMode.CLAMP));
		canvas.drawRect(0, bandBottom, width, getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed even when disabled or empty, so they do not fall through to views
		// behind.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scroller.forceFinished(true);
			snapping = false;
			dragging = false;
			downY = lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A gesture counts as a drag only after the finger passes the touch slop; a gesture
			// that never does is treated as a tap on release.
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// lastY is updated on every move, even before dragging starts, so the slop
				// distance itself is never added to the offset.
				setOffset(offset + event.getY() - lastY);
			}
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int h = getItemHeight();
			// Velocity is in pixels per second, capped at the system maximum fling velocity.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			if (dragging && Math.abs(velocity) > minFlingVelocity) {
				// The fling is bounded by the min and max offsets, so it cannot run past the first
				// or last item.
				scroller.fling(0, (int) offset, 0, velocity, 0, 0, getMinOffset(), getMaxOffset());
				invalidate();
			} else if (!dragging && event.getAction() == MotionEvent.ACTION_UP) {
				// A tap brings the tapped item to the centre.
				int tapped = Math.round((event.getY() - getHeight() / 2f - offset) / h);
				// tapped is the number of rows from the centre. With height 240, h 48 and offset
				// 0, a tap at y = 200 gives round(80/48) = 2, a target of -96, and the item two
				// rows below becomes current.
				snapTo(offset - tapped * h);
			} else {
				// A slow drag or a cancel snaps to the nearest whole row; for example, offset 70
				// with h 48 snaps to 48, one item back.
				snapTo(Math.round(offset / h) * h);
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	private int getMinOffset() {
		// The offset at which the last item is centred. With 20 items, current 5 and h 48 it is
		// -14 × 48 = -672.
		return -(getItemsCount() - 1 - currentItem) * getItemHeight();
	}

	private int getMaxOffset() {
		// The offset at which item 0 is centred.
		return currentItem * getItemHeight();
	}

	private void setOffset(float value) {
		offset = Math.max(getMinOffset(), Math.min(getMaxOffset(), value));
		invalidate();
	}

	/**
	 * Scrolls to the given offset (a whole number of items), then makes the centred item current.
	 */
	private void snapTo(float target) {
		target = Math.max(getMinOffset(), Math.min(getMaxOffset(), target));
		// When the target is already reached, the offset is committed at once without starting an
		// animation.
		if (Math.round(target) == Math.round(offset)) {
			commitOffset();
			return;
		}
		snapping = true;
		// The Scroller works in integers, so the start and distance are rounded.
		scroller.startScroll(0, Math.round(offset), 0, Math.round(target - offset), SNAP_DURATION);
		invalidate();
	}

	private void commitOffset() {
		// A positive offset moves towards lower indexes; for example, offset -96 with h 48 gives
		// delta -2, so the current item advances by 2.
		int delta = Math.round(offset / getItemHeight());
		setCurrentItem(currentItem - delta);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			// The offset follows the Scroller's current y, whether it is running a fling or a
			// snap.
			offset = scroller.getCurrY();
			invalidate();
			// Runs once, on the frame where the Scroller reports that it has finished.
			if (scroller.isFinished()) {
				if (snapping) {
					commitOffset();
				} else {
					// A fling ended: settle on the nearest item.
					snapTo(Math.round(offset / getItemHeight()) * getItemHeight());
				}
			}
		}
	}
}
