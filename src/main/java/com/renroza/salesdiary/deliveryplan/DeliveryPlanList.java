/*
 * Lists delivery plans as summary cards. loadData may first build one "unscheduled" row from
 * orders with no delivery plan id and attach a DeliveryPlanAdapter over the list. It then reads
 * the current executive's plans in date order, computes totals for each plan and appends each plan
 * to that same list. For each plan, the figures are the value of undelivered orders, the summed
 * outstanding balances of distinct retailers, the order count and the delivered count. A menu
 * button syncs delivery plans, pick lists and orders through PerformAsyncTask and then calls
 * loadData again.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.adapters.DeliveryPlanAdapter;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class DeliveryPlanList extends BaseFragment {

    public static final String TAG = "DeliveryPlanList";
    RecyclerView rvDeliveryPlan;
    DeliveryPlanAdapter mDelivaryPlanAdapter;
    LinearLayoutManager mDeliveryLayoutManager;
    private ListView lvDelivery;
    OEUser userdata;
    List<OEDataRow> mRecordList = new ArrayList<>();
    HashMap<String, Object> _Context;
    boolean feature_payment = false;
    private OEGroup lastopenedgroup = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope must be set here because onCreateView calls scope.main() to set the title.
        scope = new AppScope(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_plan, container, false);
        lvDelivery = view.findViewById(R.id.lvDelivery);
        rvDeliveryPlan = view.findViewById(R.id.rvDeliveryPlan);
        scope.main().setTitle(this.setFragmentTitle());
        userdata = OEUser.current(getActivity());

        // Records whether the payments module is installed.
        if (ModulesConfig.IsInstalled("module_payments", getActivity())) {
            feature_payment = true;
        }

        // A load failure is printed and shown as a toast, and the view is still returned.
        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Load Data", Toast.LENGTH_SHORT).show();
        }
        lastopenedgroup = null;
        setHasOptionsMenu(true);
        setupMenuButton();
        return view;
    }

    /**
     * The first callable syncs delivery plans, then pick lists, then orders (the true flag is
     * passed through to OrdersService). The second callable reloads the list and shows the same
     * failure toast as onCreateView.
     */
    public void DownloadAllDeliveryData(final Context mContext) {
        PerformAsyncTask(mContext, "Downloading Delivery Plan . . .",
                new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        DeliveryplanDB.performSyncData(mContext);
                        PickListService.performSyncData(mContext);
                        OrdersService.performSyncData(mContext, true);
                        return null;
                    }

                }, new Callable<String>() {

                    @Override
                    public String call() {
                        try {
                            loadData();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Failed to Load Data", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }

                });
    }

    /**
     * A new list is built on every call. The adapter is created once the optional unscheduled row
     * is in place, and the plan rows are appended afterwards.
     */
    private void loadData() throws Exception {

        List<OEColumn> colDeliveryDate = new ArrayList<>();
        colDeliveryDate.add(new OEColumn("date", "Delivery Date", BaseFields.datetime()));
        colDeliveryDate.add(new OEColumn("order_ids", "Order ids", BaseFields.oneToMany(new OrdersDB(
                mContext), "dp_id")));

        List<OEDataRow> arrayList = new ArrayList<>();
        // With this feature on, row 0 summarises every order that has no delivery plan, even when
        // there are none.
        if (ModulesConfig.IsInstalled("feature_unscheduled_delivery_plan", getActivity())) {
            // orders not assigned to any delivery plan are summarised in one row
            List<OEDataRow> mList_without_plan_id = new OrdersDB(mContext).selectRaw("dp_id IS NULL");
            if (mList_without_plan_id.size() > 0) {
                List<OEDataRow> pendingSalesList = new ArrayList<>();
                List<OEDataRow> deliveredSalesList = new ArrayList<>();
                List<Integer> retailerid_array1 = new ArrayList<>();

                OEDataRow dp_record = new OEDataRow();
                Double totalOrderValue = 0.0d, totalOutstanding = 0.0d;
                for (OEDataRow mrecord : mList_without_plan_id) {
                    // This list holds order ids, not retailer ids. They feed the IN clause below.
                    retailerid_array1.add(mrecord.getInt("id"));
                    if (mrecord.getString("d_status").equalsIgnoreCase("delivered")) {
                        deliveredSalesList.add(mrecord);
                    }
                    // Here amount_total is summed over all unscheduled orders, delivered ones
                    // included, whereas plan rows below count only undelivered orders.
                    totalOrderValue += mrecord.getDouble("amount_total");


                }




                // The query returns one row per retailer, so a balance is counted once however
                // many orders a retailer has. Orders 5 and 7 for retailer 3 (balance 200) plus
                // order 9 for retailer 4 (balance 50) give an outstanding of 250.
                String dp_query = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding from sale_order s inner join res_retailer as p on p.id = s.partner_id " +
                        " where s.state != 'cancel' and s.id in ({ids}) group by s.partner_id order by s.partner_id asc";

                // The ids are inlined as text, so the list [5, 7, 9] becomes "5, 7, 9" inside the
                // IN clause.
                String productQuery = dp_query.replace("{ids}", retailerid_array1.toString().replace("[", "").replace("]", ""));
                Cursor mCursor = new OrdersDB(mContext).RawQuery(productQuery);
                if (mCursor.moveToFirst()) {
                    Double outstanding = 0.0d;
                    do {

                        outstanding += mCursor.getDouble(1);


                    } while (mCursor.moveToNext());

                totalOutstanding += outstanding;
                }
                mCursor.close();

                dp_record.put("amount", totalOrderValue);
                dp_record.put("outstanding", totalOutstanding);
                // total_outlet is the number of orders, not the number of distinct retailers.
                dp_record.put("total_outlet", mList_without_plan_id.size());
                dp_record.put("delivered", deliveredSalesList.size());

                arrayList.add(dp_record);

            } else {
                // When no order lacks a plan, a zero-filled row is still added so the unscheduled
                // card keeps its place.
                OEDataRow dp_record = new OEDataRow();
                Double totalOrderValue = 0.0d, totalOutstanding = 0.0d;
                dp_record.put("amount", totalOrderValue);
                dp_record.put("outstanding", totalOutstanding);
                dp_record.put("total_outlet", 0);
                dp_record.put("delivered", 0);

                arrayList.add(dp_record);
            }
            // the summary card shows today's date, as each plan card shows its own
            arrayList.get(0).put("date", OEDate.getLocalDay());
        }

            int DPsize = 0;
            try {

                // At this point DPsize is 1 when the unscheduled row exists and 0 otherwise.
                DPsize = arrayList.size();
                // At most the summary row is in arrayList at this point; the plans follow below.
                mDelivaryPlanAdapter = new DeliveryPlanAdapter(mContext, arrayList, DPsize, "delivery_plan");
                rvDeliveryPlan.setAdapter(mDelivaryPlanAdapter);
                rvDeliveryPlan.setHasFixedSize(true);
                rvDeliveryPlan.setNestedScrollingEnabled(false);
                rvDeliveryPlan.setDrawingCacheEnabled(true);
                rvDeliveryPlan.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

                mDelivaryPlanAdapter.notifyDataSetChanged();
                mDeliveryLayoutManager = new LinearLayoutManager(mContext);
                rvDeliveryPlan.setLayoutManager(mDeliveryLayoutManager);

            } catch (Exception e) {

                e.printStackTrace();
            }


        // Only plans whose executive_id matches the logged-in user are read, in ascending order of
        // the date part of date.
        List<OEDataRow> mList = db(mContext).selectRaw("executive_id = " + OEUser.current(mContext).getUserId(),
                "order by date(date) asc");
        if (mList.size() > 0) {

            for (OEDataRow mRecord : mList) {

                List<OEDataRow> pendingSalesList = new ArrayList<>();
                List<OEDataRow> deliveredSalesList = new ArrayList<>();

                List<Integer> retailerid_array1 = new ArrayList<>();
                // Every order linked to the plan through order_ids is loaded, whatever its state.
                List<OEDataRow> orders = mRecord.getO2MRecord("order_ids")
                        .browseEach();

                Double totalOrderValue = 0.0d, totalOutstanding = 0.0d;

                for (OEDataRow orderRecord : orders) {
                    retailerid_array1.add(orderRecord.getInt("id"));
                    if (orderRecord.getString("d_status").equalsIgnoreCase("delivered")) {
                        deliveredSalesList.add(orderRecord);
                    }


                }

                // Only orders that are neither cancelled nor delivered are summed, grouped per
                // retailer. Two open orders of 100 and 40 for one retailer plus a delivered order
                // of 60 give an amount of 140.
                String dp_query = "select distinct s.partner_id, sum(coalesce(s.amount_total,0)) as amount from sale_order s inner join res_retailer as p on p.id = s.partner_id " +
                        " where s.state != 'cancel' and s.d_status != 'delivered' and s.id in ({ids}) group by s.partner_id order by s.partner_id asc";

                String productQuery = dp_query.replace("{ids}", retailerid_array1.toString().replace("[", "").replace("]", ""));
                Cursor mCursor = new OrdersDB(mContext).RawQuery(productQuery);
                if (mCursor.moveToFirst()) {
                    Double Smount = 0.0d;
                    do {

                        Smount += mCursor.getDouble(1);


                    } while (mCursor.moveToNext());

                    totalOrderValue += Smount;
                }
                mCursor.close();

                // This is the same distinct-retailer outstanding query used for the unscheduled
                // row, applied to this plan's orders.
                String dp_query1 = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding from sale_order s inner join res_retailer as p on p.id = s.partner_id " +
                        " where s.state != 'cancel' and s.id in ({ids}) group by s.partner_id order by s.partner_id asc";

                String productQuery1 = dp_query1.replace("{ids}", retailerid_array1.toString().replace("[", "").replace("]", ""));
                Cursor mCursor1 = new OrdersDB(mContext).RawQuery(productQuery1);
                if (mCursor1.moveToFirst()) {
                    Double outstanding = 0.0d;
                    do {

                        outstanding += mCursor1.getDouble(1);


                    } while (mCursor1.moveToNext());

                    totalOutstanding += outstanding;
                }
                mCursor1.close();



                mRecord.put("amount", totalOrderValue);
                mRecord.put("outstanding", totalOutstanding);
                // The plan row itself is extended with the computed figures before it is appended
                // after any unscheduled row.
                mRecord.put("total_outlet", orders.size());
                mRecord.put("delivered", deliveredSalesList.size());

                arrayList.add(mRecord);
            }
        }
    }

    @Override
    public Object databaseHelper(Context context)
            throws Exception {
        // Delivery plan records come from DeliveryplanDB.
        return new DeliveryplanDB(context);
    }

    private void setupMenuButton() {
        initMenuFragment();
        // The menu is initialised before the button is added. The menu closes only after the
        // download has been started without an exception.
        AddMenuButton("Download Delivery Plan", R.drawable.ic_download_white,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            DownloadAllDeliveryData(getActivity());
                            closeMenuFragment();
                        } catch (Exception e) {
                            // A failure to start the download is logged, not shown to the user.
                            MainActivity.aLog.error("Delivery Plan Download Error", e);
                        }
                    }
                });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        // This title is what onCreateView sets on the main scope.
        return "Delivery Plan List";
    }
}
