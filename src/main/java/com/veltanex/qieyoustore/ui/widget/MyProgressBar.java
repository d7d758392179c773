/*
 * Draws a rounded horizontal bar: a grey track with a coloured fill proportional to progress over
 * max, optionally followed by a text label right-aligned at the end. The setters only store values
 * and request a redraw, except setTextSize, which also requests layout because the text height
 * feeds the measured height. onMeasure makes the view as tall as the taller of bar and text. When
 * text is shown, onDraw shortens the bar by the text width plus a gap.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 横向进度条，可在右侧显示一段文字（如 "剩30%"）
 */
public class MyProgressBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private final float mBarHeight;
	private final float mGap;
	private int mMax = 100;
	private int mProgress;
	private int mProgressColor = Color.parseColor("#FF2DB37C");
	private boolean mTextIsDisplayable;
	private String mText;

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Bar thickness and the gap before the text are both 6dp, converted to pixels with the
		// screen density.
		float density = context.getResources().getDisplayMetrics().density;
		mBarHeight = 6 * density;
		mGap = 6 * density;
		mTextPaint.setColor(Color.parseColor("#FF888888"));
		setTextSize(12);
	}

	public void setMax(int max) {
		mMax = max;
		invalidate();
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setTextIsDisplayable(boolean displayable) {
		mTextIsDisplayable = displayable;
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressColor = color;
		invalidate();
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	/**
	 * @param size 字号，单位 sp（同 TextView.setTextSize(float)）
	 */
	public void setTextSize(float size) {
		// Converts sp to pixels so the label follows the user's font scale; for example 12 sp with
		// a scaled density of 2 becomes 24 px.
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Height is the taller of the bar and the text line (descent minus ascent), rounded up,
		// plus vertical padding. Width is only the minimum plus padding, so the bar relies on the
		// parent for its width.
		int h = (int) Math.ceil(Math.max(mBarHeight, fm.descent - fm.ascent)) + getPaddingTop() + getPaddingBottom();
		int w = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean showText = mTextIsDisplayable && mText != null;
		float left = getPaddingLeft();
		// With text shown, the bar stops before the text width plus the gap. For example, a 300 px
		// view with no padding, 40 px of text and a 12 px gap ends the bar at 248.
		float right = getWidth() - getPaddingRight() - (showText ? mTextPaint.measureText(mText) + mGap : 0);
		float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
		float radius = mBarHeight / 2f;
		// If the text leaves no room, the bar is skipped and only the text is drawn.
		if (right > left) {
			mRect.set(left, centerY - radius, right, centerY + radius);
			mPaint.setColor(Color.parseColor("#FFE6E6E6"));
			canvas.drawRoundRect(mRect, radius, radius, mPaint);
			// The ratio is clamped to 0..1, so progress 30 of max 100 fills 30% of the track; a
			// zero or negative max gives an empty fill instead of a division by zero.
			float ratio = mMax > 0 ? Math.max(0f, Math.min(1f, (float) mProgress / mMax)) : 0f;
			// Only the right edge of the reused rect moves, so the fill keeps the track's top,
			// bottom and corner rounding.
			mRect.right = left + (right - left) * ratio;
			mPaint.setColor(mProgressColor);
			canvas.drawRoundRect(mRect, radius, radius, mPaint);
		}
		if (showText) {
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// The baseline sits half of (ascent + descent) below centerY, which puts the middle of
			// the text on the bar's centre line.
			canvas.drawText(mText, getWidth() - getPaddingRight() - mTextPaint.measureText(mText), centerY - (fm.ascent + fm.descent) / 2f, mTextPaint);
		}
	}
}
