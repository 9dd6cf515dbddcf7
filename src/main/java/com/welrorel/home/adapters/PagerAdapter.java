package com.welrorel.home.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pages over a fixed list of fragments (detail screens, chat bottom panels), as HomeAdapter does.
 */
public class PagerAdapter extends HomeAdapter {
    /**
     * Adds no behaviour of its own; paging is entirely HomeAdapter's.
     */
    public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments);
    }
}
