/*
 * Shows the not-yet-visited outlets that lie within the allowed distance of the current location,
 * nearest first. The outlet pool is set statically through setNotVisitedOutlets. The list is
 * filled only when a LOCATION_UPDATED broadcast with a location_updated status arrives, so it
 * stays empty until the first update after the view is created. Each refresh also writes the count
 * into the Near By tab label of NewBeatScheduleRetailersList.
 */
package com.renroza.salesdiary.beatschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.main.MainActivity;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class NearbyRetailerList extends BaseFragment {
    View viewmain;
    /**
     * These views and the adapter are static and shared across instances. onDestroyView clears
     * them only when they still belong to the view being destroyed.
     */
    static LinearLayout  layoutNoRetialer, layoutLoader;
    static RetailerAdapter mRetailerAdapter;
    static TextView tvNoRetailer;
    LinearLayoutManager mRetailerLayoutManager;
    static RecyclerView rvRetailer;
    Context context;
    Bundle bundle;
    /**
     * Each stays 0 when the arguments lack its key.
     */
    int beatplanid = 0, territory_id = 0, beatscheduleid = 0;
    String retailer_ids = "";
    String beatscheduledate ="";

    BroadcastReceiver receiver;

    Context static_context;

    /**
     * Pool searched on every location update. The setter copies the row references into a new
     * list, so later changes to the caller's list don't alter the pool, but the rows themselves
     * are shared and get distanceFromME written into them.
     */
    static List<OEDataRow> notVisited_list = new ArrayList<>();
    public static void setNotVisitedOutlets(List<OEDataRow> visitedlist) {
        notVisited_list = new ArrayList<>();
        notVisited_list.addAll(visitedlist);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        viewmain = inflater.inflate(R.layout.fragment_retailerlist, container, false);
        context = getActivity();
        static_context = getActivity();
        bundle = getArguments();

        // A missing schedule id only shows a toast; setup continues with id 0.
        if (bundle.containsKey("beat_schedule_id")) {
            beatscheduleid = bundle.getInt("beat_schedule_id");
        } else {
            Toast.makeText(getActivity(), "Error loading beat schedule.", Toast.LENGTH_LONG).show();
        }
        // beat_date is read only when a beat plan id is present.
        if (bundle.containsKey("beat_plan_id")) {
            beatplanid = bundle.getInt("beat_plan_id");
            beatscheduledate = bundle.getString("beat_date");
        }
        if (bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }

        if (bundle.containsKey("retailer_ids")) {
            retailer_ids = bundle.getString("retailer_ids");
        }

        rvRetailer = (RecyclerView) viewmain.findViewById(R.id.rvRetailer);
        layoutNoRetialer = (LinearLayout) viewmain.findViewById(R.id.layoutNoRetialer);
        layoutLoader = (LinearLayout) viewmain.findViewById(R.id.layoutLoader);
        tvNoRetailer = (TextView) viewmain.findViewById(R.id.tvNoRetailer);
        tvNoRetailer.setText("No outlets nearby");


        // The adapter starts empty and is filled by updateNearByRetailers.
        List<OEDataRow> retailerList = new ArrayList<>();
        //Set Data

        mRetailerAdapter = new RetailerAdapter(static_context, retailerList, beatplanid, beatscheduleid, territory_id, "");
        rvRetailer.setAdapter(mRetailerAdapter);
        rvRetailer.setHasFixedSize(true);
        rvRetailer.setNestedScrollingEnabled(true);
        mRetailerLayoutManager = new LinearLayoutManager(static_context);
        rvRetailer.setLayoutManager(mRetailerLayoutManager);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renroza.salesdiary.LOCATION_UPDATED");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("status")) {
                        String status = extras.getString("status");
                        // Other status values on this action are ignored.
                        if (status != null && status.contains("location_updated")) {
                            updateNearByRetailers();
                        }
                    }
                }
            }
        };

        // From API 26 the export flag is passed; RECEIVER_NOT_EXPORTED accepts this broadcast
        // only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 26 the receiver is registered without an export flag.
            mContext.registerReceiver(receiver, filter);
        }

        return viewmain;
    }

    @Override
    protected String setFragmentTitle() {
        return "";
    }

    @Override
    public void onDestroyView() {
        if (receiver != null) {
            // Unregisters on the same mContext used in onCreateView and nulls the field, so a
            // second call does nothing.
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
        // If rvRetailer no longer matches this view, a newer instance has taken over the static
        // fields and they are left alone.
        if (viewmain != null && rvRetailer == viewmain.findViewById(R.id.rvRetailer)) {
            layoutNoRetialer = null;
            layoutLoader = null;
            mRetailerAdapter = null;
            tvNoRetailer = null;
            rvRetailer = null;
        }
        super.onDestroyView();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Computes each pooled outlet's distance from the tracker and keeps those from 0 up to
     * LocationTracker._AllowedDistance inclusive. The kept outlets are sorted nearest first,
     * pushed into the adapter, and the tab count and empty view are updated.
     */
    public void updateNearByRetailers() {
        List<OEDataRow> retailerListNearBy = new ArrayList<>();

        for (int i = 0; i < notVisited_list.size(); i++) {
            // Outlets are skipped when there is no tracker or the row lacks either coordinate.
            // Longitude is passed before latitude.
            if (MainActivity.getLocationTracker() != null && notVisited_list.get(i).hasField("partner_longitude") && notVisited_list.get(i).hasField("partner_latitude")) {
                int mDistance = MainActivity.getLocationTracker().getDistanceTo(notVisited_list.get(i).getDouble("partner_longitude"), notVisited_list.get(i).getDouble("partner_latitude"));
                notVisited_list.get(i).put("distanceFromME",mDistance);
                // A negative distance is excluded.
                if(mDistance >= 0 && mDistance <= LocationTracker._AllowedDistance) {
                    retailerListNearBy.add(notVisited_list.get(i));
                }
            }
        }

        // Sort nearby outlets by ascending distance
        for (int i = 0; i < retailerListNearBy.size(); i++) {
            for (int j = i + 1; j < retailerListNearBy.size(); j++) {
                OEDataRow dr = new OEDataRow();
                // Swaps whenever a later row is nearer. For example [300, 120, 50] becomes [50,
                // 300, 120] after i=0 and [50, 120, 300] after i=1.
                if (retailerListNearBy.get(i).getInt("distanceFromME") > retailerListNearBy.get(j).getInt("distanceFromME")) {
                    dr = retailerListNearBy.get(i);
                    retailerListNearBy.set(i, retailerListNearBy.get(j));
                    retailerListNearBy.set(j, dr);
                }
            }
        }


        mRetailerAdapter.setData(context, retailerListNearBy, beatplanid, beatscheduleid, territory_id, "");
        // On Android the label reads "Near By", a newline, then the count, for example a final
        // line of 3.
        NewBeatScheduleRetailersList.retailer_tabs.getTabAt(NewBeatScheduleRetailersList.Near_By_tab_index).setText("Near By" + System.getProperty("line.separator") + retailerListNearBy.size());

        // The empty-state layout replaces the list when no outlet qualifies.
        if (retailerListNearBy.size() > 0) {
            rvRetailer.setVisibility(View.VISIBLE);
            layoutNoRetialer.setVisibility(View.GONE);
        } else {
            rvRetailer.setVisibility(View.GONE);
            layoutNoRetialer.setVisibility(View.VISIBLE);
        }
        mRetailerAdapter.notifyDataSetChanged();
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
