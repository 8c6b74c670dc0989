/*
 * Pager adapter that serves fragments from a list supplied by the caller and takes the page count
 * from that list's size.
 */
package com.huawei.perrier.ota.ui.utils;

import android.support.v4.app.Fragment;

import com.huawei.perrier.ota.base.ui.BaseFragment;

import java.util.List;

public class FragmentListPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private List<BaseFragment> fragments;

    public FragmentListPagerAdapter(android.support.v4.app.FragmentManager fm, List<BaseFragment> frags) {
        super(fm);
        this.fragments = frags;
    }

    @Override
    public Fragment getItem(int i) {
        return getFragment(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Gives typed access to the same list that getItem uses; an index outside 0..size-1 is
     * rejected by List.get.
     */
    public BaseFragment getFragment(int position) {
        return fragments.get(position);
    }
}
