package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.deliveryplan.DeliveryPlanList;
import com.renroza.salesdiary.deliveryplan.DeliveryplanDB;
import com.renroza.salesdiary.homedashboard.adapters.DeliveryPlanAdapter;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard tab that lists the current user's delivery plans for today, each with totals for order
 * amount, outstanding balance, order count and delivered count.
 */
public class ScheduleFragment extends BaseFragment {

    private RecyclerView rvDeliveryPlan;
    private DeliveryPlanAdapter mDelivaryPlanAdapter;
    private LinearLayoutManager mDeliveryLayoutManager;
    List<OEDataRow> mTotalRecordsList = new ArrayList<>();
    List<OEDataRow> mDeliveredRecordsList = new ArrayList<>();
    List<OEDataRow> mPendingRecordsList = new ArrayList<>();
    private LinearLayout layoutNoDP, layoutTodayLoader, layoutDelivery;
    private Context context;


    /*
     * Loads today's delivery plans of the current user in the background and
     * shows them, or an empty state when there are none.
     */
    public class LoadDeliveryPlan extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;

        public LoadDeliveryPlan(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected List<OEDataRow> doInBackground(String... strings) {
            List<OEDataRow> oeDataRows = new ArrayList<>();
            try {

                // Only active plans of the logged-in executive whose date falls on today's date
                // are loaded. Any failure is caught and yields an empty list, which leads to the
                // empty state.
                oeDataRows = new DeliveryplanDB(context)
                        .selectRaw("executive_id = " + OEUser.current(context).getUserId() + " and active = 'true' and strftime('%Y-%m-%d',date) = date('" + OEDate.getDate() + "')");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return oeDataRows;

        }

        @Override
        protected void onPostExecute(List<OEDataRow> deliveryplan) {
            super.onPostExecute(deliveryplan);
            try {
                // Reset on every run so results from an earlier load are not carried over.
                mDeliveredRecordsList = new ArrayList<>();
                mTotalRecordsList = new ArrayList<>();
                mPendingRecordsList = new ArrayList<>();

                List<OEDataRow> deliverlist = new ArrayList<>();
                // The loader is hidden before any query runs, so it disappears even if a later
                // step throws.
                layoutTodayLoader.setVisibility(View.GONE);


                // Orders not assigned to any delivery plan are summed up in one extra row
                if (ModulesConfig.IsInstalled("feature_unscheduled_delivery_plan",context)) {

                    List<OEColumn> oeColumns = new ArrayList<>();
                    oeColumns.add(new OEColumn("date", "Delivery Date", BaseFields.datetime()));
                    oeColumns.add(new OEColumn("order_ids", "Order ids", BaseFields.oneToMany(new OrdersDB(mContext), "dp_id")));


                    // Unscheduled orders are every non-cancelled order without a plan, with no
                    // filter on executive or date.
                    List<OEDataRow> orders = new OrdersDB(mContext).selectRaw("dp_id IS NULL and state != 'cancel'");

                    if (orders.size() > 0) {
                        List<OEDataRow> unSheduleList = new ArrayList<>();

                        List<OEDataRow> delivered = new ArrayList<>();

                        List<Integer> order_ids = new ArrayList<Integer>();
                        OEDataRow oeDataRow = new OEDataRow();

                        Double amount = 0.00;
                        Double outstanding = 0.00;
                        // The amount adds up amount_total of every unscheduled order, delivered or
                        // not. An order counts as delivered when d_status equals "delivered",
                        // ignoring case.
                        for (OEDataRow order : orders) {
                            order_ids.add(order.getInt("id"));

                            if (order.getString("d_status").equalsIgnoreCase("delivered")) {
                                delivered.add(order);
                            }

                            Double order_amount = order.getDouble("amount_total");
                            amount = amount + order_amount;

                        }
                        String table = "sale_order s inner join res_retailer as p on p.id = s.partner_id ";
                        // Outstanding is summed once per distinct partner, so a retailer's balance
                        // is not repeated for each of its orders. For example, two orders for a
                        // retailer with balance 500 and one for a retailer with 200 give 700, not
                        // 1200. A missing balance counts as 0, and orders whose partner has no
                        // res_retailer row are dropped by the inner join.
                        String rawQuery = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding "
                                + "from " + table + " where " +
                                "s.state != 'cancel' " +
                                "and s.id in (" + order_ids.toString().replace("[", "").replace("]", "") + ") " +
                                "group by s.partner_id order by s.partner_id asc";
                        OrdersDB mSale = new OrdersDB(mContext);
                        Cursor cursor = mSale.RawQuery(rawQuery);
                        if (cursor.moveToFirst()) {
                            do {
                                outstanding = outstanding + cursor.getDouble(1);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                        oeDataRow.put("amount", amount);
                        oeDataRow.put("outstanding", outstanding);
                        // This is the number of orders, so an outlet with two orders counts twice.
                        oeDataRow.put("total_outlet", orders.size());
                        oeDataRow.put("delivered", delivered.size());
                        deliverlist.add(oeDataRow);


                    } else {
                        // A zero row is still added, so with the feature installed the list is
                        // never empty and the empty state never appears.
                        OEDataRow oeDataRow = new OEDataRow();

                        Double amount = 0.00;
                        Double outstanding = 0.00;
                        oeDataRow.put("amount", amount);
                        oeDataRow.put("outstanding", outstanding);
                        oeDataRow.put("total_outlet", 0);
                        oeDataRow.put("delivered", 0);
                        deliverlist.add(oeDataRow);

                    }


                }
                if (deliveryplan.size() > 0) {
                    for (OEDataRow deliveryplans : deliveryplan) {
                        List<OEDataRow> unSheduleList = new ArrayList<>();
                        List<OEDataRow> delivered = new ArrayList<>();
                        List<Integer> order_ids = new ArrayList<Integer>();


                        Double amount = 0.00;
                        Double outstanding = 0.00;

                        // The plan's orders come from its one-to-many order_ids relation.
                        List<OEDataRow> ordersArrayList = deliveryplans.getO2MRecord("order_ids").browseEach();

                        for (OEDataRow orderList : ordersArrayList) {
                            order_ids.add(orderList.getInt("id"));
                            if (orderList.getString("d_status").equalsIgnoreCase("delivered")) {
                                delivered.add(orderList);
                            }
                        }

                        String table = "sale_order s inner join res_retailer as p on p.id = s.partner_id ";
                        // Amount is read again from sale_order and skips cancelled orders.
                        // total_outlet and delivered, set below, count every linked order,
                        // including cancelled ones.
                        String rawQuery = "select coalesce(s.amount_total,0) as amount "
                                + "from " + table + " where " +
                                "s.state != 'cancel' " +
                                "and s.id in (" + order_ids.toString().replace("[", "").replace("]", "") + ") ";
                        OrdersDB mSale = new OrdersDB(mContext);
                        Cursor cursor = mSale.RawQuery(rawQuery);
                        if (cursor.moveToFirst()) {
                            do {
                                Double orderCursor = cursor.getDouble(0);
                                amount = amount + orderCursor;
                            } while (cursor.moveToNext());
                        }
                        cursor.close();

                        // Same per-partner outstanding rule as for the unscheduled row.
                        String queryforoutstand = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding "
                                + "from " + table + " where " +
                                "s.state != 'cancel' " +
                                "and s.id in (" + order_ids.toString().replace("[", "").replace("]", "") + ") " +
                                "group by s.partner_id order by s.partner_id asc";
                        OrdersDB mSale2 = new OrdersDB(mContext);
                        Cursor cursor2 = mSale2.RawQuery(queryforoutstand);
                        if (cursor2.moveToFirst()) {
                            do {
                                outstanding = outstanding + cursor2.getDouble(1);
                            } while (cursor2.moveToNext());
                        }
                        cursor2.close();
                        deliveryplans.put("amount", amount);
                        deliveryplans.put("outstanding", outstanding);
                        deliveryplans.put("total_outlet", ordersArrayList.size());
                        deliveryplans.put("delivered", delivered.size());

                        deliverlist.add(deliveryplans);

                    }
                }

                // If present, the unscheduled row comes first, followed by the plans in query
                // order.
                if (deliverlist.size() > 0) {
                    layoutNoDP.setVisibility(View.GONE);
                    layoutDelivery.setVisibility(View.VISIBLE);
                    // The delivered count passed here is the size of a list reset at the start of
                    // this method and not filled in it, so it is 0.
                    mDelivaryPlanAdapter = new DeliveryPlanAdapter(getActivity(), deliverlist, mDeliveredRecordsList.size(),"my_plan");
                    rvDeliveryPlan.setAdapter(mDelivaryPlanAdapter);
                    rvDeliveryPlan.setHasFixedSize(true);
                    rvDeliveryPlan.setNestedScrollingEnabled(false);
                    mDeliveryLayoutManager = new LinearLayoutManager(getActivity());
                    rvDeliveryPlan.setLayoutManager(mDeliveryLayoutManager);

                } else {
                    layoutNoDP.setVisibility(View.VISIBLE);
                    layoutDelivery.setVisibility(View.GONE);
                    // Tapping the empty state opens the delivery plan list.
                    layoutNoDP.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            new AppScope(LoadDeliveryPlan.this.context).main()
                                    .startChildFragment(new DeliveryPlanList(), null, false);
                        }
                    });

                }

            } catch (Exception e) {
                // After a failure the loader stays hidden, and neither the list nor the empty
                // state is switched on.
                e.printStackTrace();
                Log.e("ScheduleFragment->DP", e.getMessage());
            }


        }
    }
}
