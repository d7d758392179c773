// Stand-in for the RubberIndicator library's com.liangfeizc.RubberIndicator, written from the app's callers.
package com.liangfeizc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A row of {@code count} dots, centred, with the focused one drawn larger and in green. */
public class RubberIndicator extends View {
	private static final float RADIUS_DP = 4;
	private static final float FOCUS_RADIUS_DP = 6;
	private static final float GAP_DP = 10;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private int mCount;
	private int mFocusPosition;

	public RubberIndicator(Context context) {
		this(context, null);
	}

	public RubberIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public void setCount(int count) {
		mCount = count;
		if (mFocusPosition >= count) {
			mFocusPosition = 0;
		}
		requestLayout();
		invalidate();
	}

	public void setFocusPosition(int position) {
		// The focus jumps at once; the library animates the large dot moving to its neighbour.
		mFocusPosition = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (Math.max(mCount, 1) * (2 * FOCUS_RADIUS_DP + GAP_DP) * mDensity) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * FOCUS_RADIUS_DP * mDensity) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = (2 * FOCUS_RADIUS_DP + GAP_DP) * mDensity;
		float x = (getWidth() - step * mCount) / 2 + step / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			boolean focused = i == mFocusPosition;
			// Colours are fixed here; the library takes the dot colours from layout attributes.
			mPaint.setColor(focused ? Color.parseColor("#58be21") : Color.parseColor("#cccccc"));
			canvas.drawCircle(x + i * step, y, (focused ? FOCUS_RADIUS_DP : RADIUS_DP) * mDensity, mPaint);
		}
	}
}
