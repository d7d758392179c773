/*
 * Shows a flat list of string maps in which some entries act as section headers. An entry counts
 * as a header when listTitle contains an equal map; it then gets the tag layout and is disabled
 * for clicks. Every other entry shows an optional icon resource id, a title and an optional
 * subtitle, read from the fixed keys "imgResId", "title" and "subTitle".
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class SimpleGroupAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map<String, String>> listData;
    private List<Map<String, String>> listTitle;
    /**
     * Subtitle colour as an int; 0, the value the three-argument constructor leaves, means keep
     * the layout's colour.
     */
    private int subTitleTextColor;

    public SimpleGroupAdapter(Context context, List<Map<String, String>> listData, List<Map<String, String>> listTitle) {
        this.mInflater = LayoutInflater.from(context);
        this.listData = listData;
        this.listTitle = listTitle;
    }

    public SimpleGroupAdapter(Context context, List<Map<String, String>> listData, List<Map<String, String>> listTitle, int subTitleTextColor) {
        this.mInflater = LayoutInflater.from(context);
        this.listData = listData;
        this.listTitle = listTitle;
        this.subTitleTextColor = subTitleTextColor;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // contains uses map equality, so a data entry with the same keys and values as a title
        // entry is also treated as a header, not only the same object.
        if (listTitle.contains(listData.get(position))) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Must stay in step with isEnabled so header rows both look like tags and stay
        // unclickable.
        if (listTitle.contains(listData.get(position))) {
            view = mInflater.inflate(R.layout.simple_group_list_item_tag, null);
        } else {
            view = mInflater.inflate(R.layout.simple_group_list_item, null);

            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            // The icon id is stored as a string and parsed; a value of zero or below hides the
            // icon instead of leaving an empty slot.
            int imgResID = StringUtils.str2Int(listData.get(position).get("imgResId"));
            if (imgResID > 0) {
                imgIcon.setBackgroundResource(imgResID);
            } else {
                imgIcon.setVisibility(View.GONE);
            }

            TextView textTitle = (TextView) view.findViewById(R.id.text_title);
            textTitle.setText(listData.get(position).get("title"));
            // Without a "subTitle" key the subtitle view keeps its layout text and colour.
            if (listData.get(position).get("subTitle") != null) {
                TextView textSubTitle = (TextView) view.findViewById(R.id.text_sub_title);
                textSubTitle.setText(listData.get(position).get("subTitle"));
                // A colour of 0 cannot be applied here, since 0 is the "not set" marker.
                if (subTitleTextColor != 0) {
                    textSubTitle.setTextColor(subTitleTextColor);
                }
            }
        }

        return view;
    }

}
