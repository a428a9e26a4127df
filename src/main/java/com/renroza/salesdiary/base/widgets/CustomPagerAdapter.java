/*
 * Feeds a pager the fragments of a held list, one page per entry in list order.
 */
package com.renroza.salesdiary.base.widgets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages the given fragments in list order.
 */
public class CustomPagerAdapter extends FragmentPagerAdapter {

    ArrayList<Object> fragments;

    public CustomPagerAdapter(FragmentManager fm, ArrayList<Object> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Every entry must be a Fragment or this cast throws.
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
