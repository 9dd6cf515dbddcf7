/*
 * Feeds a ViewPager's fragments from a list the caller passes in and keeps by reference, so
 * clear() also empties the caller's list.
 */
package com.welrorel.chat.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class EmotionPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> _fragments;

    public EmotionPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        _fragments = fragments;
    }

    public void clear() {
        _fragments.clear();
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged rebuilds all pages from
        // the current list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return _fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return _fragments.get(position);
    }



}
