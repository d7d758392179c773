/*
 * Supplies WheelView with one single-line, centred TextView per array element, reusing the view
 * passed in when it is a TextView. Indexes outside the array give null, and WheelView skips null
 * items. A null array counts as empty, and observer registration does nothing.
 */
package com.veltanex.qieyoustore.ui.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数组滚轮适配器：每项显示 item.toString() 的 TextView
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
	private final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			// WheelView skips an item for which it gets null.
			return null;
		}
		TextView view = getTextView(cachedView);
		// A null element is shown as empty text.
		view.setText(items[index] == null ? "" : items[index].toString());
		return view;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		TextView view = getTextView(cachedView);
		view.setText("");
		return view;
	}

	private TextView getTextView(View cachedView) {
		// A reused TextView keeps its own styling; only newly created views get the padding, size
		// and colour below.
		if (cachedView instanceof TextView) {
			return (TextView) cachedView;
		}
		TextView view = new TextView(context);
		// 8dp vertically and 4dp horizontally. WheelView measures item 0 to get the row height, so
		// every row includes 16dp of vertical padding.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		view.setPadding(padding / 2, padding, padding / 2, padding);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		view.setTextColor(Color.parseColor("#FF333333"));
		view.setSingleLine();
		view.setEllipsize(TextUtils.TruncateAt.END);
		return view;
	}

	// The array never changes, so there is nothing to observe.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
