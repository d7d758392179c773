/*
 * Inflates an information row with a title, a main value and a secondary value, looks each label
 * up once, and gives setters that pass text, width and gravity to those labels.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;

/**
 * 信息行view
 */
public class MyLayoutOrderInfo extends LinearLayout {
	private TextView textTitle;
	private TextView textValue;
	private TextView textSubValue;

	public MyLayoutOrderInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context){
		View.inflate(context, R.layout.my_layout_order_info, this);
		textTitle = (TextView)findViewById(R.id.text_title);
		textValue = (TextView)findViewById(R.id.text_value);
		textSubValue = (TextView)findViewById(R.id.text_sub_value);
	}

	/**
	 * 设置标题文字
	 */
	public void setTitleText(String text){
		textTitle.setText(text);
	}

	/**
	 * Minimum width in pixels. Giving several rows the same value lines up where their values
	 * start.
	 */
	public void setTitleMinWidth(int minWidth){
		textTitle.setMinWidth(minWidth);
	}

	/**
	 * 设置主要信息文字
	 */
	public void setValueText(String text){
		textValue.setText(text);
	}

	public void setValueGravity(int gravity){
		// Sets the alignment of the text inside the value label, not the label's position in the
		// row.
		textValue.setGravity(gravity);
	}

	/**
	 * 设置次要信息文字
	 */
	public void setSubValueText(String text){
		textSubValue.setText(text);
	}

}
