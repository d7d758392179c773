/*
 * Shows an array of strings as popup menu rows. Each row is inflated from pop_menu_list_item, and
 * its text uses the gravity given at construction.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;

/**
 * PopupWindow 列表元素对应数据适配器
 */
public class PopMenuAdapter extends BaseAdapter {
    private String[] items;
    private Context mContext;
    private int gravity;

    public PopMenuAdapter(String[] items, Context mContext, int gravity) {
        this.items = items;
        this.mContext = mContext;
        this.gravity = gravity;
    }

    @Override
    public int getCount() {
        // A null array gives no rows; getItem and getView index the array without this check.
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated each time, and the recycled convertView is not reused.
        convertView = View.inflate(mContext, R.layout.pop_menu_list_item, null);
        TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
        textTitle.setText(items[position]);
        textTitle.setGravity(gravity);
        return convertView;
    }
}
