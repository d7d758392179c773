package com.veltanex.qieyoustore.ui.widget.wheel;

/**
 * 滚轮点击监听器
 */
public interface OnWheelClickedListener {
	/**
	 * A callback which is invoked when an item is clicked.
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
