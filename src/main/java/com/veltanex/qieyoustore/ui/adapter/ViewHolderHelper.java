/*
 * Row holder for list adapters. get either inflates a new row tagged with a fresh holder or
 * returns the holder already stored in a recycled row's tag. The holder finds child views by id on
 * first use and caches them, and each setter fetches its view through that cache, changes it and
 * returns the holder so that calls chain. Setters that take a position store it as the view's tag,
 * so one shared listener can tell which row was clicked.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.veltanex.qieyoustore.utils.ImageUtils;

/**
 * 通用列表行 ViewHolder：缓存行内的子 View，setter 均返回自身以便链式调用
 */
public class ViewHolderHelper {
    /**
     * Cache keyed by view id; an id that is not found is stored as null and is searched for again
     * on the next request.
     */
    private final SparseArray<View> mViews = new SparseArray<View>();
    /** 行视图，作为 getView 的返回值 */
    public View mConvertView;

    private ViewHolderHelper(Context context, ViewGroup parent, int layoutId) {
        // Inflated against parent without attaching, so the row gets the parent's layout params
        // and the adapter view still does the attaching.
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /**
     * 取得行的 ViewHolderHelper：convertView 为空时新建一行，否则复用它的 holder
     */
    public static ViewHolderHelper get(Context context, int position, View convertView, ViewGroup parent, int layoutId) {
        // A convertView whose tag is not a holder is not reused; a new row is inflated instead.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolderHelper)) {
            return new ViewHolderHelper(context, parent, layoutId);
        }
        return (ViewHolderHelper) convertView.getTag();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolderHelper setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * 设置文字，并把 position 存为该 View 的 tag
     */
    public ViewHolderHelper setText(int viewId, String text, int position) {
        setText(viewId, text);
        // Overwrites any earlier tag on that child, so the click handler reads the position of the
        // row now bound to it.
        getView(viewId).setTag(position);
        return this;
    }

    /**
     * 设置点击监听，并把 position 存为该 View 的 tag
     */
    public ViewHolderHelper setClickListener(int viewId, View.OnClickListener listener, Object position) {
        View view = getView(viewId);
        // The tag is refreshed on every bind, so after recycling the same listener reads the new
        // row's position.
        view.setTag(position);
        view.setOnClickListener(listener);
        return this;
    }

    public ViewHolderHelper setImageFromUrl(int viewId, String url, int defaultResId) {
        ImageView view = getView(viewId);
        // Loading and the fallback to defaultResId are left to ImageUtils.loadImg.
        ImageUtils.loadImg(view, url, defaultResId);
        return this;
    }

    /**
     * 设置条目点击监听，并把 position 存为该 AdapterView 的 tag
     */
    public ViewHolderHelper setOnItemClickListener(int viewId, AdapterView.OnItemClickListener listener, Object position) {
        AdapterView<?> view = getView(viewId);
        view.setTag(position);
        view.setOnItemClickListener(listener);
        return this;
    }

    public ViewHolderHelper setAdapter(int viewId, ListAdapter adapter) {
        // viewId must name an AdapterView; otherwise the unchecked cast fails here.
        AdapterView<ListAdapter> view = getView(viewId);
        view.setAdapter(adapter);
        return this;
    }

    public ViewHolderHelper setCompoundDrawablesWithIntrinsicBounds(int viewId, int left, int top, int right, int bottom) {
        TextView view = getView(viewId);
        // Takes drawable resource ids, and 0 leaves that side without a drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        return this;
    }

    public ViewHolderHelper setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public ViewHolderHelper setMaxLines(int viewId, int maxLines) {
        TextView view = getView(viewId);
        view.setMaxLines(maxLines);
        return this;
    }

    public ViewHolderHelper setEllipsize(int viewId, TextUtils.TruncateAt where) {
        TextView view = getView(viewId);
        view.setEllipsize(where);
        return this;
    }
}
