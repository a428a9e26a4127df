/*
 * Feeds a fragment pager with one banner page per scheme row. The page count is the size of the
 * list, and each page is a new SchemeBannerFragment built from the stored context and the row at
 * that position.
 */
package com.renroza.salesdiary.homedashboard.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import in.renroza.base.orm.OEDataRow;

import java.util.List;

public class SchemeBannerAdapter extends FragmentPagerAdapter {

    List<OEDataRow> schemes_list;
    Context mContext;
    public SchemeBannerAdapter(FragmentManager fanager, Context context, List<OEDataRow> schemes){
        super(fanager);
        this.schemes_list=schemes;
        this.mContext=context;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Fragment getItem(int position) {
        // The pager calls this only when it has no fragment for the position yet, so later swipes
        // reuse existing pages.
        return new SchemeBannerFragment(mContext,schemes_list.get(position));
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        return  schemes_list.size();
      }
}
