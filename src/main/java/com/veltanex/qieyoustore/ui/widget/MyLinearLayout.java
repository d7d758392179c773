/*
 * Darkens the background while the layout is pressed by applying a light-grey multiply filter in
 * drawableStateChanged, and removes the filter on release; nothing happens when no background is
 * set.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 按下时背景变暗的 LinearLayout（与 MyTextView、MyImageView 相同的按下效果）
 */
public class MyLinearLayout extends LinearLayout {
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable background = getBackground();
		if (background != null) {
			if (isPressed()) {
				// MULTIPLY scales each colour channel by light grey, so white turns light grey and
				// darker colours get proportionally darker.
				background.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
			} else {
				background.clearColorFilter();
			}
		}
	}
}
