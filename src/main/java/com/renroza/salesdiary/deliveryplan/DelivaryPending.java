/*
 * Shows the pending orders in DelivaryPlan.mOrdersPendingList through DelivaryAdapter, with a "no
 * pending order" message when the list is empty. Its view references are static and are cleared in
 * onDestroyView. The static sortRetailers method ranks the same pending orders by distance from
 * the tracker's position to each order's retailer. It then re-reads each ranked order from
 * OrdersDB and appends it to the static pendingOrders. ToSort pairs a distance with an order id so
 * Collections.sort can order them.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.location.Location;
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
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DelivaryPending extends BaseFragment {

    /**
     * sortRetailers appends to this list. Being static, it is shared by every instance and
     * survives view destruction.
     */
    static List<OEDataRow> pendingOrders = new ArrayList<>();
    Context context;
    static View viewmain;
    static RecyclerView rvPending;
    static LinearLayout layoutNoPending;
    static TextView tvNoPending;
    OEUser userdata = null;

    static DelivaryAdapter mDelivaryAdapter;
    static LinearLayoutManager mDelivaryLayoutManager;
    List<OEDataRow> mPendingRecordsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        viewmain = inflater.inflate(R.layout.fragment_delivary_pending, container, false);
        rvPending = (RecyclerView) viewmain.findViewById(R.id.rvPending);
        layoutNoPending = (LinearLayout) viewmain.findViewById(R.id.layoutNoPending);
        tvNoPending = (TextView) viewmain.findViewById(R.id.tvNoPending);


        // A failure while reading the user or building the list is printed, and the view is still
        // returned without a populated list.
        try {
            userdata = OEUser.current(context);
            loadView();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return viewmain;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewmain = null;
        rvPending = null;
        layoutNoPending = null;
        tvNoPending = null;
        mDelivaryAdapter = null;
        mDelivaryLayoutManager = null;
    }

    /**
     * Each order's retailer is looked up, the distance to its stored coordinates is measured, and
     * the orders are re-read in ascending distance. An order whose lookup or parsing throws is
     * left out of the result.
     */
    public static void sortRetailers(Context context){
        List<ToSort> res_list = new ArrayList<>();
        // May be null when the tracker has no fix yet.
        Location current_location = MainActivity.getLocationTracker().getBestLocation();
        for(OEDataRow mplace : DelivaryPlan.mOrdersPendingList) {
                    try {
                        // The retailer row is found through the order's partner_id many-to-one
                        // link.
                        OEDataRow record = new RetailerDB(context).select(mplace.getM2ORecord("partner_id").getID());
                        // A missing, null or empty coordinate becomes 0. A value Float.parseFloat
                        // cannot read throws, and that order is skipped.
                        Float t_lat = record.hasField("partner_latitude") && record.get("partner_latitude") != null && !record.get("partner_latitude").toString().isEmpty() ? Float.parseFloat(record.get("partner_latitude").toString()) : new Float(0.0f);
                        Float t_lng = record.hasField("partner_longitude") && record.get("partner_longitude") != null && !record.get("partner_longitude").toString().isEmpty() ? Float.parseFloat(record.get("partner_longitude").toString()) : new Float(0.0f);

                        // retailers without coordinates keep distance 0
                        int distance = 0;
                        // Only a position of exactly 0,0 counts as having no coordinates. The
                        // tracker takes longitude first, then latitude, and returns whole units.
                        if (!(t_lat == 0.0f && t_lng == 0.0f)) {
                            distance = MainActivity.getLocationTracker().getDistanceTo(t_lng, t_lat);
                        }
                        Location loc1 = new Location("locationA");
                        if (current_location != null) {
                            loc1.setLatitude(current_location.getLatitude());
                            loc1.setLongitude(current_location.getLongitude());
                        }

                        Location loc2 = new Location("locationA");
                        loc2.setLatitude(t_lat);
                        loc2.setLongitude(t_lng);

                        // The order id, not the retailer id, is stored, because the sorted ids are
                        // read back from OrdersDB.
                        res_list.add(new ToSort(new Float(distance), mplace.getInt("id")));

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


                // Sorting is ascending, so retailers without coordinates (distance 0) come first.
                // Distances 1200, 0 and 350 come out as 0, 350, 1200.
                java.util.Collections.sort(res_list);
                for(ToSort i_list : res_list){
                    System.out.println("sorted "+i_list.toString());
                    try {
                        // A new OrdersDB is created for each id, and an order that fails to load
                        // is skipped without stopping the rest.
                        OEDataRow record = new OrdersDB(context).select(i_list.id);
                        pendingOrders.add(record);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


    }
    private void loadView() {

        mPendingRecordsList = DelivaryPlan.mOrdersPendingList;
        // Clearing the adapter first detaches the previous one before a new adapter is built over
        // the shared pending list.
        rvPending.setAdapter(null);
        mDelivaryAdapter = new DelivaryAdapter(context, mPendingRecordsList);
        rvPending.setAdapter(mDelivaryAdapter);
        rvPending.setHasFixedSize(true);
        rvPending.setNestedScrollingEnabled(true);
        rvPending.setDrawingCacheEnabled(true);
        rvPending.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mDelivaryLayoutManager = new LinearLayoutManager(context);
        rvPending.setLayoutManager(mDelivaryLayoutManager);
        mDelivaryAdapter.notifyDataSetChanged();

        // The same empty-list handling as the delivered tab, but with the pending message.
        if(mPendingRecordsList.size() > 0){
            layoutNoPending.setVisibility(View.GONE);
            rvPending.setVisibility(View.VISIBLE);
        } else {
            layoutNoPending.setVisibility(View.VISIBLE);
            rvPending.setVisibility(View.GONE);
            tvNoPending.setText(context.getResources().getString(R.string.no_pending_order));
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new OrdersDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Delivery Plan";
    }

    /**
     * Orders by val alone, and id rides along unchanged. Collections.sort is stable, so orders at
     * equal distance keep the order of the pending list.
     */
    public static class ToSort implements Comparable<ToSort>{

        private Float val;
        private int id;
        public  ToSort(Float taskid, int ordid){
            val=taskid;
            id = ordid;
        }
        @Override
        public int compareTo(ToSort comparesomething) {
            // Both Float values are unboxed for the comparison, so neither may be null.
            if(this.val>comparesomething.val){
                return 1;
            }else if(this.val<comparesomething.val){
                return -1;
            }else{
                return 0;
            }
        }
        /**
         * Only the distance is printed, which is what the sort trace shows.
         */
        public String toString(){
            return String.valueOf(val);
        }

    }

}
