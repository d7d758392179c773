/*
 * Measures the list with a very large AT_MOST height, so it reports the height of all its rows and
 * never scrolls by itself.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的 ListView：测量为全部内容的高度，用于 ScrollView 之内
 */
public class NoScrollListView extends ListView {
	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits in the size bits of a MeasureSpec.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
