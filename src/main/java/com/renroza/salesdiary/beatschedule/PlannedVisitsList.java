/*
 * Builds the Visits tab's view. It reads the schedule, plan and territory ids, binds the static
 * views and attaches an empty VisitsListAdapter built from only the activity and an empty list.
 * Visit rows are put in later through the static visitsListAdapter field, not by this fragment.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.visits.VisitsListAdapter;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Visits tab of the beat retailer list: today's planned visits (module_visits) whose partner is not
 * already in the Not Visited tab.
 */
public class PlannedVisitsList extends BaseFragment {
    View viewmain;
    /**
     * Static, so NewBeatScheduleRetailersList fills the views of the most recently created instance.
     */
    static LinearLayout layoutNoRetialer, layoutLoader;
    /**
     * This tab uses a VisitsListAdapter, unlike the other tabs' RetailerAdapter, because it lists
     * visits rather than beat outlets.
     */
    static VisitsListAdapter visitsListAdapter;
    static TextView tvNoRetailer;
    static RecyclerView rvRetailer;
    Bundle bundle;
    int beatplanid = 0, territory_id = 0, beatscheduleid = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        viewmain = inflater.inflate(R.layout.fragment_retailerlist, container, false);
        bundle = getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 for an absent key, so with no arguments all three ids stay
            // 0.
            beatscheduleid = bundle.getInt("beat_schedule_id");
            beatplanid = bundle.getInt("beat_plan_id");
            territory_id = bundle.getInt("territory_id");
        }

        rvRetailer = (RecyclerView) viewmain.findViewById(R.id.rvRetailer);
        layoutNoRetialer = (LinearLayout) viewmain.findViewById(R.id.layoutNoRetialer);
        layoutLoader = (LinearLayout) viewmain.findViewById(R.id.layoutLoader);
        tvNoRetailer = (TextView) viewmain.findViewById(R.id.tvNoRetailer);
        // This is the empty-state message for this tab, on the layout it shares with the retailer
        // tabs.
        tvNoRetailer.setText("No planned visits");

        // Starts empty; LoadBeatRetailersOnUiThread fills it through the static adapter.
        visitsListAdapter = new VisitsListAdapter(getActivity(), new ArrayList<OEDataRow>());
        // The adapter takes no ids, only the activity and the empty starting list.
        rvRetailer.setAdapter(visitsListAdapter);
        // A fixed size skips the relayout of the RecyclerView itself when rows change.
        rvRetailer.setHasFixedSize(true);
        rvRetailer.setNestedScrollingEnabled(true);
        rvRetailer.setLayoutManager(new LinearLayoutManager(getActivity()));
        return viewmain;
    }

    @Override
    protected String setFragmentTitle() {
        return "";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
