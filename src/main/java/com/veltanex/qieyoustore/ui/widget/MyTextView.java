/*
 * Gives a text view press feedback. On press it tints its background, or its first compound
 * drawable when there is no background, and it clears the tint on release, on cancel and on any
 * other action except move.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class MyTextView extends TextView {
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyTextView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					changeLight(1);
					break;
				// Moves keep the current tint, so the view stays dark for as long as the finger
				// stays down.
				case MotionEvent.ACTION_MOVE:

					break;
				case MotionEvent.ACTION_UP:
					changeLight(0);
					break;
				case MotionEvent.ACTION_CANCEL:
	                changeLight(0);
					break;
				default:
					changeLight(0);
					break;
				}
				// Returning false lets normal touch and click handling go on.
				return false;
			}
		});
	}

	/**
	 * 更改亮度
	 *
	 * @param brightness 0 恢复原色，其他值变暗
	 */
	private void changeLight(int brightness) {

		if(this.getBackground() == null){
			Drawable[] mDrawables = this.getCompoundDrawables();
			// Only the first non-null drawable, in left, top, right, bottom order, is tinted;
			// break stops after it.
			for(Drawable mDrawable : mDrawables){
				if(mDrawable != null){
					if (brightness == 0){
						mDrawable.clearColorFilter();
					}else{
						mDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
					}
					break;
				}
			}
		}else{
			if (brightness == 0){
				getBackground().clearColorFilter();
			}else{
				getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
			}
		}

	}
}
