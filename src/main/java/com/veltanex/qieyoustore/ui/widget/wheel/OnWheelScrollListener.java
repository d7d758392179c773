package com.veltanex.qieyoustore.ui.widget.wheel;

/**
 * 滚动停止监听器
 */
public interface OnWheelScrollListener {
	/**
	 * 滚动开始时回叫
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * 滚动完成回调
	 */
	void onScrollingFinished(WheelView wheel);
}
