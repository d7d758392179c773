package com.veltanex.qieyoustore.ui.widget.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 轮适配器接口
 */
public interface WheelViewAdapter {
    /**
     * 获取每一个滚轮项的视图
     * @param index 项目索引
     * @param cachedView 可以重复使用的缓存视图
     * @param parent 父视图
     * @return 滚轮项目视图
     */
    View getItem(int index, View cachedView, ViewGroup parent);
    
    /**
     * 返回滚轮item总数.
     */
    int getItemsCount();
    
    /**
     * 获取空滚轮项目视图
     * @param cachedView 以前用可以重复使用的缓存视图
     * @param parent 父视图
     * @return 空项目视图
     */
    View getEmptyItem(View cachedView, ViewGroup parent);
    
    /**
     * 注册数据集观察滚轮适配
     * @param observer 数据集观察者注册
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * 取消注册Wheel Adapter数据设置观察者.
     * @param observer
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
