/*
 * Supplies a wheel with item strings, their count and maximum length.
 */
package com.veltanex.qieyoustore.ui.widget.wheel;

/**
 * 可枚举的滚轮适配接口
 * 
 */
public interface WheelAdapter {
	String getItem(int index);
	int getItemsCount();
	int getMaximumLength();
}
