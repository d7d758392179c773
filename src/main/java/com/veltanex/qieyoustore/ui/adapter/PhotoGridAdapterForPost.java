/*
 * Feeds an array of image paths to a GridView as image cells with the delete button hidden.
 * getView reuses the given cell or inflates image_grid_item, then loads the path for that
 * position. getCount treats a null array as empty.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.ImageUtils;

/**
 * 游记上的照片，用于GridView上显示图片
 */
public class PhotoGridAdapterForPost extends BaseAdapter {

    private Context context;
    private String[] listImgPath;

    public PhotoGridAdapterForPost(Context context, String[] listImgPath) {
        this.context = context;
        this.listImgPath = listImgPath;
    }

    @Override
    public int getCount() {
        return listImgPath != null ? listImgPath.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return listImgPath != null && listImgPath.length > position ? listImgPath[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(context, R.layout.image_grid_item, null);
        }
        ImageView imgView = (ImageView) view.findViewById(R.id.img_view);

        view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        // This indexes the array without the guard used in getItem, so the position must be below
        // getCount.
        ImageUtils.loadImg(imgView, listImgPath[position]);

        // These three calls run on new and reused cells alike.
        view.setClickable(false);
        view.setPressed(false);
        view.setEnabled(false);

        return view;
    }
}
