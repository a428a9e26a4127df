/*
 * Detail screen for one beat plan retailer record, built on the shared detail fragment and backed
 * by BeatPlanRetailerDB.
 */
package com.renroza.salesdiary.beatplan;

import android.content.Context;

import com.renroza.salesdiary.base.BaseDetailFragment;

/**
 * Beat Plan Retailer Details
 */
public class BeatPlanRetailerDetails extends BaseDetailFragment {

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatPlanRetailerDB(context);
    }

    @Override
    public String setFragmentTitle() {
        return "Beat Plan Retailer";
    }
}
