/*
 * Fragment that lists the current user's invoice delivery plans, each enriched with invoice
 * totals, and offers a menu button to download fresh plans. onCreateView inflates the layout,
 * records the payment module flag and calls loadData. loadData reads plan rows for the user,
 * aggregates their account_invoices with one raw SQL query per plan, and hands the enriched rows
 * to DeliveryPlanAdapter. The download button runs InvoiceDeliveryPlanDB.performSyncData through
 * PerformAsyncTask and then calls loadData again to rebuild the list.
 */
package com.renroza.salesdiary.deliveryplan;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.homedashboard.adapters.DeliveryPlanAdapter;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrdersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class InvoiceDeliveryPlanList extends BaseFragment{

    @Override
    public String setFragmentTitle() {
        return "Invoice Delivery Plan";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Contributes no drawer menu entries.
        return null;
    }

    public static final String TAG = "InvoiceDeliveryPlanList";
    RecyclerView rvDeliveryPlan;
    LinearLayoutManager mDeliveryLayoutManager;
    DeliveryPlanAdapter mDelivaryPlanAdapter;
    OEUser userdata;
    boolean feature_payment = false;

    /**
     * Passes two callables to PerformAsyncTask: the first runs the invoice delivery plan sync, and
     * the second rebuilds the list, showing a "Failed to Load Data" toast if that fails.
     */
    public void DownloadAllDeliveryData(final Context context){
        PerformAsyncTask(context, "Downloading Delivery Plan . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                InvoiceDeliveryPlanDB.performSyncData(context);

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


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope must exist before onCreateView, which calls scope.main() to set the title.
        scope = new AppScope(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_delivery_plan, container, false);
        rvDeliveryPlan = v.findViewById(R.id.rvDeliveryPlan);
        scope.main().setTitle(setFragmentTitle());
        userdata = OEUser.current(getActivity());

        if (ModulesConfig.IsInstalled("module_payments", getActivity()))
            feature_payment = true;

        // A load failure is reported with a toast so the view is still returned and shown.
        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Load Data", Toast.LENGTH_SHORT).show();
        }
        setHasOptionsMenu(true);
        setupMenuButton();
        return v;
    }

    /**
     * Builds one enriched row per plan and replaces the adapter with a new one on each call, so
     * reloading after a sync shows fresh totals.
     */
    private void loadData() throws Exception{
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("date", "Delivery Date",BaseFields.datetime()));
        cols.add(new OEColumn("order_ids", "Order ids", BaseFields.oneToMany(new OrdersDB(mContext),"dp_id")));

        List<OEDataRow> deliveryList = new ArrayList<>();
        // Only plans whose del_user_id equals the current user's id are read, newest date first.
        List<OEDataRow> dd_rows = db(mContext).selectRaw("del_user_id = " + OEUser.current(mContext).getUserId(), "order by date(date) DESC");

        // With no plans, the adapter below is still created with an empty list.
        if(dd_rows.size() > 0){
            AccountInvoicesDB sdb = new AccountInvoicesDB(mContext);

            for(OEDataRow single_dd_row : dd_rows){
                try {
                    int delivered = 0;
                    Double amount = 0.0;
                    Double payment = 0.0;
                    int outlets = 0;
                    // Per plan: invoice count, delivered count, total amount and paid amount
                    Cursor c = sdb.RawQuery("select count( distinct s.id) as total_outlet, " +
                            " sum( case when (s.d_status == 'delivered') then 1 else 0 end ) as d_count, " +
                            " sum( coalesce(s.amount_total,0)) as amount, " +
                            " sum( case when (s.p_status == 'paid') then (coalesce(s.amount_total,0)) else 0 end ) as collection from account_invoices s " +
                            " inner join res_retailer as p on p.id = s.partner_id " +
                            " where s.state != 'cancel' and s.inv_dp_id= " + single_dd_row.getInt("id") );
                    // The aggregate query returns a single row; the loop copies its four columns
                    // into the locals.
                    if(c.moveToFirst()) {
                        do {
                            outlets = c.getInt(0);
                            delivered = c.getInt(1);
                            amount = c.getDouble(2);
                            payment = c.getDouble(3);

                        } while (c.moveToNext());
                    }
                    c.close();

                    single_dd_row.put("amount", amount);
                    // The "outstanding" key receives the paid collection sum (column 3), not an
                    // unpaid balance.
                    single_dd_row.put("outstanding", payment);
                    single_dd_row.put("total_outlet", outlets);
                    single_dd_row.put("delivered", delivered);

                    deliveryList.add(single_dd_row);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        try {
            // The adapter gets the list, its size and the "delivery_plan" tag.
            mDelivaryPlanAdapter = new DeliveryPlanAdapter(mContext, deliveryList, deliveryList.size(), "delivery_plan");
            rvDeliveryPlan.setAdapter(mDelivaryPlanAdapter);
            rvDeliveryPlan.setHasFixedSize(true);
            rvDeliveryPlan.setNestedScrollingEnabled(false);
            rvDeliveryPlan.setDrawingCacheEnabled(true);
            rvDeliveryPlan.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            mDelivaryPlanAdapter.notifyDataSetChanged();

            mDeliveryLayoutManager = new LinearLayoutManager(mContext);
            rvDeliveryPlan.setLayoutManager(mDeliveryLayoutManager);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new InvoiceDeliveryPlanDB(context);
    }

    /**
     * The single menu action starts the download and closes the menu; any exception is logged
     * rather than shown.
     */
    private void setupMenuButton() {
        initMenuFragment();
        AddMenuButton("Download Delivery Plan", R.drawable.ic_download_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    DownloadAllDeliveryData(getActivity());
                    closeMenuFragment();
                }catch(Exception ex){

                    MainActivity.aLog.error("Delivery Plan Download Error", ex);
                }
            }
        });
    }

}
