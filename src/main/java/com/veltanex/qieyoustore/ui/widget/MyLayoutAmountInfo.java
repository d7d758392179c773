/*
 * Shows an amount split into an integer label and a decimal label, next to a title label and a
 * unit label. setAmountText splits the string it is given, and getTextString joins the two shown
 * parts back together.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.DebugLog;

public class MyLayoutAmountInfo extends LinearLayout {
	private TextView textTitle;
	private TextView textAmountInteger;
	private TextView textAmountDecimal;
	private TextView textUnit;

	public MyLayoutAmountInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context){
		View.inflate(context, R.layout.my_layout_amount_info, this);
		textTitle = (TextView)findViewById(R.id.text_title);
		textAmountInteger = (TextView)findViewById(R.id.text_amount_integer);
		textAmountDecimal = (TextView)findViewById(R.id.text_amount_decimal);
		textUnit = (TextView)findViewById(R.id.text_unit);
	}
	
	/**
	 * 设置标题文字
	 */
	public void setTitleText(String text){
		textTitle.setText(text);
	}

	/**
	 * 设置金额，整数和小数部分分开显示
	 */
	public void setAmountText(String text){
		// "12.5" gives "12" and ".50", "12.34" keeps ".34", and "12" gives ".00". A dot at index 0
		// fails this check, so ".5" goes whole into the integer label.
		if(text.indexOf(".")>0){
			// split drops a trailing empty part, so text ending in a dot, such as "12.", yields
			// one element and reading strArr[1] throws. Callers need at least one digit after the
			// dot.
			String[]strArr = text.split("\\.");
			textAmountInteger.setText(strArr[0]);
			if(strArr[1].length() == 1){
				textAmountDecimal.setText("."+strArr[1]+"0");
			}else{
				textAmountDecimal.setText("."+strArr[1]);
			}
		}else{
			textAmountInteger.setText(text);
			textAmountDecimal.setText(".00");
		}
	}

	public String getTextString() {
		DebugLog.systemOut("getText  "+textAmountInteger.getText().toString()+textAmountDecimal.getText().toString());
		// Returns the displayed form, so an amount set as "12" reads back as "12.00".
		return textAmountInteger.getText().toString()+textAmountDecimal.getText().toString();
	}
	
	/**
	 * 设置货币单位
	 */
	public void setUnitText(String text){
		textUnit.setText(text);
	}


}
