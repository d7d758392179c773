/*
 * Pager adapter that returns fragments from a list given by the caller. The list is kept by
 * reference, so items added to it change the page count the next time the pager asks.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 适配器：每页是列表中的一个 Fragment
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> listFragment;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> listFragment) {
        super(fm);
        this.listFragment = listFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragment.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so getItem is never asked for a position.
        return listFragment == null ? 0 : listFragment.size();
    }
}
