/*
 * View that draws a row of count dots, centred, with the dot at the current position in the
 * highlight colour. The size comes from the dot radius and the gap, both scaled by screen density.
 * setCount remeasures and redraws, while setCurrentPosition only redraws.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页面指示器：画 count 个圆点，当前页的圆点高亮
 */
public class CustomIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mGap;
	private int mCount;
	private int mCurrent;

	public CustomIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = 3.5f * density;
		mGap = 8 * density;
	}

	public void setCount(int count) {
		mCount = count;
		requestLayout();
		invalidate();
	}

	public void setCurrentPosition(int position) {
		mCurrent = position;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is count diameters plus the gaps between them: three dots at density 2 give 3 × 14
		// + 2 × 16 = 74 px, plus padding, and zero dots give only the padding.
		int w = (int) Math.ceil(mCount * 2 * mRadius + Math.max(0, mCount - 1) * mGap) + getPaddingLeft() + getPaddingRight();
		int h = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = mCount * 2 * mRadius + Math.max(0, mCount - 1) * mGap;
		// Starts at the first dot's centre so that the row is centred in the full width; padding
		// affects the measured size but not where the dots are drawn.
		float x = (getWidth() - total) / 2f + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			// A position outside 0 to count - 1 leaves every dot unhighlighted.
			mPaint.setColor(i == mCurrent ? Color.parseColor("#FF2DB37C") : Color.parseColor("#99CCCCCC"));
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += 2 * mRadius + mGap;
		}
	}
}
