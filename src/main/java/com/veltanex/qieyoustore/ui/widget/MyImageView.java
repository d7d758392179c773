/*
 * Gives an image view press feedback: a touch listener darkens the view on press and restores it
 * on release or cancel.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyImageView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					changeLight(0);
					break;
				case MotionEvent.ACTION_DOWN:
					changeLight(1);
					break;
				case MotionEvent.ACTION_CANCEL:
	                changeLight(0);
					break;
				}
				// Returning false leaves the event to the view's normal handling, so click
				// listeners still fire.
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
		// Tints the background when there is one, otherwise the image itself. The light gray
		// multiply darkens the colors.
		if(getBackground() != null){
			if(brightness == 0){
				getBackground().clearColorFilter();
			}else{
				getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
			}
		}else{
			if(brightness == 0){
				this.clearColorFilter();
			}else{
				this.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
			}
		}
	}

}
