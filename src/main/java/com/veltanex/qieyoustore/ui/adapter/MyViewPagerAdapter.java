/*
 * Pager adapter over a list of page views in which each page's key object is the view itself. A
 * view is added to the pager when its page is instantiated and removed when the page is destroyed.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 适配器：每页是列表中的一个 View
 */
public class MyViewPagerAdapter extends PagerAdapter {
    private List<View> listView;

    public MyViewPagerAdapter(List<View> listView) {
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return listView == null ? 0 : listView.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the page's
        // key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = listView.get(position);
        // A page view can only have one parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the list, so the same instance is added back when the page is
        // instantiated again.
        container.removeView((View) object);
    }
}
