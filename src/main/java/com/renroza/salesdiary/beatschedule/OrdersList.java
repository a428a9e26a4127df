/*
 * Builds the Ordered tab's view from the shared retailer-list layout. Ids come from the arguments,
 * the views go into static fields, and an empty RetailerAdapter in beat_retailer_list mode is
 * attached. The list is filled afterwards through those static fields, not by this fragment.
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

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered tab of the beat retailer list: outlets with an order in this schedule (in no-sales
 * mode the outlets checked in today).
 */
public class OrdersList extends BaseFragment {
    View viewmain;
    /**
     * Static, so NewBeatScheduleRetailersList fills the views of the most recently created instance.
     */
    static LinearLayout layoutNoRetialer, layoutLoader;
    static RetailerAdapter mRetailerAdapter;
    static TextView tvNoRetailer;
    static RecyclerView rvRetailer;
    Bundle bundle;
    int beatplanid = 0, territory_id = 0, beatscheduleid = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        viewmain = inflater.inflate(R.layout.fragment_retailerlist, container, false);
        bundle = getArguments();
        if (bundle != null) {
            // Missing arguments or keys leave each id at 0, and the adapter then receives that 0.
            beatscheduleid = bundle.getInt("beat_schedule_id");
            beatplanid = bundle.getInt("beat_plan_id");
            territory_id = bundle.getInt("territory_id");
        }

        rvRetailer = (RecyclerView) viewmain.findViewById(R.id.rvRetailer);
        layoutNoRetialer = (LinearLayout) viewmain.findViewById(R.id.layoutNoRetialer);
        layoutLoader = (LinearLayout) viewmain.findViewById(R.id.layoutLoader);
        tvNoRetailer = (TextView) viewmain.findViewById(R.id.tvNoRetailer);
        // This is the empty-state message for the Ordered tab; the rest of the setup matches the
        // Not Visited tab.
        tvNoRetailer.setText("No orders yet");

        // Starts empty; LoadBeatRetailersOnUiThread fills it through the static adapter.
        mRetailerAdapter = new RetailerAdapter(getActivity(), new ArrayList<OEDataRow>(), beatplanid, beatscheduleid, territory_id, "beat_retailer_list");
        // The adapter gets the same ids and mode as the Not Visited tab.
        rvRetailer.setAdapter(mRetailerAdapter);
        rvRetailer.setHasFixedSize(true);
        // Nested scrolling lets the list scroll together with an enclosing scrolling parent.
        rvRetailer.setNestedScrollingEnabled(true);
        // A LinearLayoutManager stacks the rows vertically.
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
