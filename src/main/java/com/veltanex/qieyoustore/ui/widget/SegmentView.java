/*
 * Builds two equal-width TextView segments in a horizontal row and styles them through
 * setSelected, which gives each segment a new rounded, outlined background and a text colour. A
 * click first highlights the clicked segment and then reports its index to the listener, if one is
 * set. The first segment starts selected.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 两段式选择器：两个文字分段，选中的一段高亮，点击时回报分段序号
 */
public class SegmentView extends LinearLayout {
	private static final int COLOR_SELECTED = Color.parseColor("#FF2DB37C");
	/**
	 * Fixed at two segments; setSegmentText indexes this array directly, so its index must be 0 or
	 * 1.
	 */
	private final TextView[] mSegments = new TextView[2];
	private onSegmentViewClickListener mListener;

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		for (int i = 0; i < mSegments.length; i++) {
			// Copied into a final local so each click listener keeps its own segment index.
			final int index = i;
			TextView segment = new TextView(context);
			segment.setGravity(Gravity.CENTER);
			segment.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			segment.setPadding(padding * 2, padding, padding * 2, padding);
			segment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelected(index);
					if (mListener != null) {
						mListener.onSegmentViewClick(v, index);
					}
				}
			});
			// Width 0 with weight 1 splits the row equally between the segments.
			addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			mSegments[i] = segment;
		}
		setSelected(0);
	}

	public void setSegmentText(String text, int index) {
		mSegments[index].setText(text);
	}

	/**
	 * 高亮第 index 段（0 或 1）
	 */
	public void setSelected(int index) {
		// The 4dp corner radius is converted to pixels on each call.
		float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		for (int i = 0; i < mSegments.length; i++) {
			boolean selected = i == index;
			// A new drawable for every segment on every call, so the segments never share drawable
			// state.
			GradientDrawable background = new GradientDrawable();
			background.setColor(selected ? COLOR_SELECTED : Color.WHITE);
			// The stroke width is 2 raw pixels, not dp.
			background.setStroke(2, COLOR_SELECTED);
			// Only the outer corners are rounded: left corners on the first segment, right on the last.
			float l = i == 0 ? radius : 0;
			float r = i == mSegments.length - 1 ? radius : 0;
			// GradientDrawable takes x,y radius pairs for the top-left, top-right, bottom-right
			// and bottom-left corners. The first segment therefore rounds only its left corners
			// and the last only its right corners.
			background.setCornerRadii(new float[] { l, l, r, r, r, r, l, l });
			mSegments[i].setBackgroundDrawable(background);
			mSegments[i].setTextColor(selected ? Color.WHITE : Color.parseColor("#FF333333"));
		}
	}

	public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
		mListener = listener;
	}

	public interface onSegmentViewClickListener {
		void onSegmentViewClick(View v, int position);
	}
}
