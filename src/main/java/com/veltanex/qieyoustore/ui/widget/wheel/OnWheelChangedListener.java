package com.veltanex.qieyoustore.ui.widget.wheel;

/**
 * 滚动改变变化监听器
 */
public interface OnWheelChangedListener {
	/**
	 * 回叫参数的滚轮改变
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
