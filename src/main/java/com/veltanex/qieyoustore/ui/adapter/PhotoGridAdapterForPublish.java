/*
 * Drives a photo-picker grid. The caller sets local file paths with setImgPath and, optionally, a
 * parallel upload list with setData. Each path gets a cell with its image and a delete button.
 * While fewer than count paths are set, an extra trailing cell shows the add icon. Deleting a cell
 * removes the same index from both lists and refreshes the grid.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.util.List;

/**
 * 用于图片选择
 */
public class PhotoGridAdapterForPublish extends BaseAdapter {

    private Context context;
    private LayoutInflater mLayoutInflater;
    private int count; // 显示图片的最大个数，默认是6
    private List<String> listImgPath;
    /**
     * Kept index-aligned with listImgPath by deleteBmpAtIndex.
     */
    private List<String> uploadImgPath; // 仅用于删除时同步删除，不做其他用途

    public PhotoGridAdapterForPublish(Context context) {
        this.context = context;
        mLayoutInflater = LayoutInflater.from(context);
        count = 6;
    }

    /**
     * 设置图片路径
     */
    public void setImgPath(List<String> listImgPath) {
        this.listImgPath = listImgPath;
        notifyDataSetChanged(); // 通知刷新图片
    }

    /**
     * 设置待上传的图片路径
     */
    public void setData(List<String> data) {
        this.uploadImgPath = data;
    }

    /**
     * No refresh is triggered, so a new limit shows at the next notifyDataSetChanged.
     */
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getCount() {
        // 图片未达到最大个数时, 最后一个永远是"添加图片", 需要+1
        return listImgPath != null ? listImgPath.size() >= count ? listImgPath.size() : listImgPath.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        return listImgPath != null && listImgPath.size() > position ? listImgPath.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A fresh view is inflated on each call, so the tag and listener always match this
        // position.
        view = mLayoutInflater.inflate(R.layout.image_grid_item, viewGroup, false);

        ImageView imgView = (ImageView) view.findViewById(R.id.img_view);
        final ImageView btnDelete = (ImageView) view.findViewById(R.id.btn_delete);
        // The click handler reads the position back from this tag.
        btnDelete.setTag(position);
        // 有图片时显示图片和删除按钮，否则显示加号
        if (listImgPath != null && listImgPath.size() > position) {
            ImageUtils.loadImg(imgView, "file:///" + listImgPath.get(position));
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteBmpAtIndex((Integer) btnDelete.getTag());
                }
            });
        } else {
            imgView.setImageResource(R.drawable.img_add);
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            btnDelete.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * 刪除GridView中的图片
     */
    public void deleteBmpAtIndex(int position) {
        // Needs a prior setImgPath with a non-null list and an index in range, or List.remove
        // throws. The upload list is trimmed only if it is long enough: with 5 paths and 3
        // uploads, deleting index 4 changes only listImgPath.
        listImgPath.remove(position);
        if (uploadImgPath != null && position < uploadImgPath.size()) {
            uploadImgPath.remove(position);
        }
        notifyDataSetChanged();
    }
}
