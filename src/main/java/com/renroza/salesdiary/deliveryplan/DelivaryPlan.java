/*
 * Shows one delivery plan: its sale orders, or the orders with no plan when the plan id is 0, are
 * read from the local database, split into pending and delivered lists, and pushed into the two
 * tab fragments along with totals, outstanding balance, progress donuts and route distance.
 * onCreate fixes the plan id and date, and onCreateView builds the pager and tabs and posts
 * RefreshPage, which may first pull beat plan retailers from the server and then calls LoadData.
 * The static plan id, the outstanding TextView and the order lists are shared with the static
 * popup and retailer-sync helpers, which run without a fragment instance. The picklist and
 * end-of-day popups compute stock and payment totals with raw SQL and dim the main frame while
 * they are open.
 */
package com.renroza.salesdiary.deliveryplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.retailer.RetailerService;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.material.tabs.TabLayout;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Fragment for the delivery plan screen; it also implements PopupWindow.OnDismissListener so that
 * a dismissal can refresh the page.
 */
public class DelivaryPlan extends BaseFragment implements PopupWindow.OnDismissListener {
    /**
     * Static so that setupViewPager and initTabs can reach the pager; it is reassigned every time
     * onCreateView inflates the layout.
     */
    static ViewPager viewPager;
    static OEUser userdata = null;
    /**
     * Public static lists, replaced with fresh empty lists at the start of every LoadData.
     */
    public static List<OEDataRow> mOrdersPendingList = new ArrayList<OEDataRow>();
    public static List<OEDataRow> mOrdersDeliveredList = new ArrayList<OEDataRow>();
    /**
     * The child fragment manager of the current instance, stored in onCreateView before
     * setupViewPager builds the pager adapter with it.
     */
    static FragmentManager mFragmentManager;
    private int userid;
    private TabLayout tabs;
    private Context context;
    private View viewmain;
    private LinearLayout layoutDistance, layoutOutStanding, layoutOutlet, layoutDelivered, layoutEOD, layoutPicklist;
    private DonutProgress outlet_progress, delivery_progress;
    /**
     * 0 selects orders whose dp_id is NULL; any other value selects the orders of that plan. It is
     * static, so DoRetailerSync and the static popup code read the value set by the most recent
     * instance.
     */
    public static int delivery_plan_id = 0;
    private Bundle bundle;
    String syncDate;
    /**
     * Pending order rows sorted by delivery_distance, nearest first; calculatedistance walks them
     * in this order to total the route.
     */
    private List<OEDataRow> mPendingRecordsList = new ArrayList<OEDataRow>();
    private Adapter adapter;
    private List<OEDataRow> mDeliveredRecordsList = new ArrayList<OEDataRow>();
    /**
     * Every order row of the current selection; its size is the outlet count, and its retailer ids
     * drive the outstanding-balance refresh.
     */
    private List<OEDataRow> mTotalRecordsList = new ArrayList<OEDataRow>();
    private TextView tvSummary, tvOutlets, tvValue, tvProgress, tvTravel, tvOutletsext, tvValueText, tvProgressText, tvOutstandingText, tvTravelText;
    /**
     * Static so that the static DoRetailerSync task can rewrite the screen's outstanding total
     * after syncing one retailer.
     */
    public static TextView tvOutstanding;
    private Button btnCalculate;
    PreferenceManager mPref;
    /**
     * Running sum of amount_total that selectRetailersInSequence adds to. LoadData resets it to 0
     * before querying, so tvValue shows the total of a single load.
     */
    private Double amount = 0.0;
    private ImageView ivEOD, ivPicklist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        userid = OEUser.current(getActivity()).getUserId();
        userdata = OEUser.current(getActivity());
        bundle = getArguments();

        // Uses the "sync_date" argument when present and falls back to today's day from OEDate.
        if (bundle != null && bundle.containsKey("sync_date")) {
            syncDate = bundle.getString("sync_date");
        } else {
            syncDate = OEDate.getDay();
        }

        // Overwritten only when an "id" argument exists; otherwise the static field keeps whatever
        // value an earlier instance left.
        if (bundle != null && bundle.containsKey("id")) {
            delivery_plan_id = bundle.getInt("id");
        }
    }

    /**
     * Starts a DoRetailerSync AsyncTask, which shows a progress dialog, syncs the retailer and its
     * outstanding balance in the background, then writes the new balance into thisoutstaning and
     * recomputes the screen total.
     */
    public static void requestRetailerSync(Context context, OEDataRow retailerrow, Fragment thisfragment, TextView thisoutstaning, String thisstate) {
        new DoRetailerSync(context, retailerrow, thisfragment, thisoutstaning, thisstate).execute();
    }

    /**
     * Fetches a retailer's outstanding balance from the server with "getOutBalanceNew" and stores
     * out_balance and tcb on the local retailer row. It returns "success" on success or when
     * feature_outstanding is not installed, "failed" when the response or its result is missing or
     * has neither error nor records, the server's error text when one is sent, or the exception
     * message when anything throws.
     */
    public static String syncOutBalance(OEDataRow retailer, Context context, String thisstate) {
        String Message = "";
        if (ModulesConfig.IsInstalled("feature_outstanding", context)) {
            try {

                {

                    // This step runs before the balance request: if the current user has any
                    // payment rows with an id below zero, orders are uploaded first, so that the
                    // server has them when it computes the balance.
                    int userid = OEUser.current(context).getUserId();

                    SaleOrderPaymentDB db = new SaleOrderPaymentDB(context);
                    List<OEDataRow> list = db.selectRaw("id < 0 and user_id = " + userid);
                    if (list.size() > 0) {

                        OrdersService.UploadOrders(context);
                    }
                }

                JSONObject request = new JSONObject();
                // With "total" the row is an order row and its retailer_id many-to-one holds the
                // retailer. With any other state the row is itself a retailer and its own id is
                // used. The same choice is repeated when the values are written back.
                if (thisstate.equals("total")) {
                    request.put("partnerid", retailer.getM2ORecord("retailer_id").getID());
                } else {
                    request.put("partnerid", retailer.getInt("id"));
                }

                request.put("type", "S");

                RetailerDB retailerDB = new RetailerDB(context);
                OdooSyncResponse response = retailerDB.callMethod("getOutBalanceNew", request, new OdooSyncResponse());
                // Each level of the response is checked for null; if any level is missing, the
                // method returns "failed" rather than throwing.
                if (response != null && response.get() != null && response.get().result != null) {
                    OdooResult result = response.get().result;


                    // An "error" key in the result takes priority over "records"; its text becomes
                    // the return value and nothing is written locally.
                    if (result != null && result.has("error")) {
                        Message = result.getString("error");
                    } else if (result != null && result.has("records")) {
                        Message = "";
                        // Only the first record is read. out_balance goes into
                        // calculated_out_balance and tcb into tcb, both stored as the strings
                        // received.
                        String out_balances = result.getSyncRecordsJSONArray().getJSONObject(0).getString("out_balance");
                        String tcb = result.getSyncRecordsJSONArray().getJSONObject(0).getString("tcb");
                        OEValues values = new OEValues();
                        values.put("calculated_out_balance", out_balances);
                        values.put("tcb", tcb);

                        if (thisstate.equals("total")) {
                            retailerDB.update(values, retailer.getM2ORecord("retailer_id").getID(), null);

                        } else {

                            retailerDB.update(values, retailer.getInt("id").intValue(), null);
                        }

                        Message = "success";
                    } else {
                        Message = "failed";
                    }

                } else {

                    Message = "failed";
                }


            } catch (Exception ex) {
                ex.printStackTrace();
                Message = ex.getMessage();
            }
        } else {

            // When the outstanding feature is not installed, no request is made and the caller
            // still gets "success".
            Message = "success";
        }
        return Message;

    }


    /**
     * Builds and shows the closing summary popup. For "delivery_plan" it filters orders by dp_id
     * and offers ending the plan; for "beat_schedule" it filters by schedule_id and adds ordered,
     * delivered and current stock columns. In both cases deliveryplanid is concatenated directly
     * into the SQL.
     */
    public static void showEODPopup(Context context, int deliveryplanid, String calling_from) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        try {
            List<OEColumn> columns;
            String query;
            List<OEDataRow> pending_itemlist = new ArrayList<OEDataRow>();

            View popupView = null;

            TextView tvPayment, tvCredit, tvStock, tvReturned, tvEodText, tvPaymentText, tvCreditText, tvStockText, tvPendingStock,
                    tvOrdered, tvReturnedText, tvPending, tvProductCode, tvPickedStock, tvDelivered;

            RecyclerView lvPendingList;
            Button btn_ok;
            LinearLayout layoutNoPending, layoutPendingList, layoutProduct, layoutOrdered, layoutDelivered, layoutPending, layoutProductName;
            CheckBox chk_update_stock;
            // Created before the branch so that each branch's button listener can capture it and
            // dismiss it; the content view is attached after the branch.
            final PopupWindow popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (calling_from.equals("delivery_plan")) {
                popupView = inflater.inflate(R.layout.delivery_plan_eod, null);
                tvPayment = (TextView) popupView.findViewById(R.id.tvPayment);
                tvCredit = (TextView) popupView.findViewById(R.id.tvCredit);
                tvStock = (TextView) popupView.findViewById(R.id.tvStock);
                tvReturned = (TextView) popupView.findViewById(R.id.tvReturned);
                tvEodText = (TextView) popupView.findViewById(R.id.tvEodText);
                tvPaymentText = (TextView) popupView.findViewById(R.id.tvPaymentText);
                tvCreditText = (TextView) popupView.findViewById(R.id.tvCreditText);
                tvStockText = (TextView) popupView.findViewById(R.id.tvStockText);
                tvReturnedText = (TextView) popupView.findViewById(R.id.tvReturnedText);
                lvPendingList = (RecyclerView) popupView.findViewById(R.id.lvPendingList);
                tvPending = (TextView) popupView.findViewById(R.id.tvPending);
                tvProductCode = (TextView) popupView.findViewById(R.id.tvProductCode);
                tvPendingStock = (TextView) popupView.findViewById(R.id.tvPendingStock);
                tvPickedStock = (TextView) popupView.findViewById(R.id.tvPickedStock);
                btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
                layoutNoPending = (LinearLayout) popupView.findViewById(R.id.layoutNoPending);
                chk_update_stock = (CheckBox) popupView.findViewById(R.id.chk_update_stock);
                layoutPendingList = (LinearLayout) popupView.findViewById(R.id.layoutPendingList);
                layoutProduct = (LinearLayout) popupView.findViewById(R.id.layoutProduct);
                final LinearLayoutManager linearLayout = new LinearLayoutManager(context);
                Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                Typeface regular = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
                Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

                tvPayment.setTypeface(semibold);
                tvCredit.setTypeface(semibold);
                tvStock.setTypeface(semibold);
                tvReturned.setTypeface(semibold);
                tvPaymentText.setTypeface(semibold);
                tvCreditText.setTypeface(semibold);
                tvStockText.setTypeface(semibold);
                tvReturnedText.setTypeface(semibold);
                tvEodText.setTypeface(bold);
                tvPending.setTypeface(bold);
                tvProductCode.setTypeface(semibold);
                tvPendingStock.setTypeface(semibold);
                tvPickedStock.setTypeface(semibold);
                btn_ok.setTypeface(semibold);


                tvEodText.setText("Closing Summary Stock");


                btn_ok.setText("End Delivery Plan");
                chk_update_stock.setVisibility(View.VISIBLE);

                // All three figures ignore cancelled orders and are limited to this plan's dp_id.
                // The first sums payments of orders that are both delivered and paid, the second
                // sums amount_total of delivered orders, and the third counts order lines typed
                // return or damaged.
                final String finalsubquery = "Select coalesce(sum(sop.amount),0) from sale_order_payments as sop inner join sale_order as so on so.id = sop.order_id where so.state != 'cancel' and so.dp_id = " + deliveryplanid + " and so.d_status = 'delivered' and so.p_status = 'paid'";
                final String finalquery = "Select coalesce(sum(amount_total),0) as total_amount from sale_order where state != 'cancel' and d_status = 'delivered' and dp_id = " + deliveryplanid;
                final String finaldamagedquery = "Select count(sol.id) as damaged from sale_order_line as sol inner join sale_order as so on so.id = sol.order_id where so.state != 'cancel' and (sol.type = 'return' or sol.type = 'damaged') and so.dp_id = " + deliveryplanid;


                // Returns one row per product code with the picked quantity from
                // delivery_plan_picklist and the delivered quantity from a subquery, each
                // multiplied by the unit's factor_inv; coalesce turns missing values into 0.
                query = "select distinct pp.default_code, pp.name as product_name, pp.id as product_id, pp.uom_id as unit_id, " +
                        "uom.name, coalesce(dpp.picked_qty * uom.factor_inv, 0) as picked_qty, (Select coalesce(sum(sl.product_uom_qty) * uom.factor_inv,0) " +
                        "from sale_order as s left join sale_order_line as sl on sl.order_id = s.id left join product_product as p on p.id = sl.product_id " +
                        "where s.state != 'cancel' and p.default_code = pp.default_code and s.d_status = 'delivered' and s.dp_id = " + deliveryplanid + " ) as product_uom_qty from sale_order as so " +
                        "left join sale_order_line as sol on sol.order_id = so.id left join product_product as pp on pp.id = sol.product_id left join product_uom as uom on uom.id = pp.uom_id left join delivery_plan_picklist as dpp on dpp.product_code = pp.default_code where so.state != 'cancel' and so.dp_id = " + deliveryplanid + " group by pp.default_code";
                // The column list decides which cursor columns become fields of each OEDataRow and
                // which type createRowData reads them as; a field missing here never reaches
                // PendingStockAdapter.
                columns = new ArrayList<OEColumn>();
                columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_uom_qty", "quantity", BaseFields.integer()));
                columns.add(new OEColumn("picked_qty", "picked quantity", BaseFields.integer()));
                columns.add(new OEColumn("name", "uom", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
                columns.add(new OEColumn("unit_id", "unit_id", BaseFields.integer()));


                final OrderItemDB db = new OrderItemDB(context);
                Cursor cr = db.RawQuery(query);

                // The list is made visible and the empty-state layout hidden before the query
                // result is known, so an empty result shows an empty list.
                lvPendingList.setVisibility(View.VISIBLE);
                layoutNoPending.setVisibility(View.GONE);
                // Copies each cursor row into an OEDataRow through createRowData; the cursor is
                // closed once the loop ends.
                if (cr.moveToFirst()) {

                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : columns) {
                            row.put(col.getName(), db.createRowData(col, cr));
                        }
                        pending_itemlist.add(row);
                    } while (cr.moveToNext());
                }
                cr.close();


                PendingStockAdapter adapter = new PendingStockAdapter(context, pending_itemlist, calling_from);
                lvPendingList.setAdapter(adapter);
                lvPendingList.setNestedScrollingEnabled(true);
                adapter.notifyDataSetChanged();
                lvPendingList.setLayoutManager(linearLayout);

                Double payment_amount = 0.0;
                Cursor cr1 = db.RawQuery(finalsubquery);
                if (cr1.moveToFirst()) {
                    payment_amount = cr1.getDouble(0);
                }
                cr1.close();
                // A value of zero or below is shown as "0.00"; a positive value is formatted
                // through MathHelper.roundConfig.
                tvPayment.setText(payment_amount > 0.0 ? "" + MathHelper.roundConfig(payment_amount + "") : "0.00");

                Double total_amount = 0.0;
                cr1 = db.RawQuery(finalquery);
                if (cr1.moveToFirst()) {
                    total_amount = cr1.getDouble(0);
                }
                cr1.close();
                tvStock.setText(total_amount > 0.0 ? "" + MathHelper.roundConfig(total_amount + "") : "0.00");

                // Credit is delivered value minus payments received. For example, 1500 delivered
                // and 1200 paid gives 300; if payments exceed the delivered total, the difference
                // is negative and "0.00" is shown.
                Double credit_amount = total_amount - payment_amount;
                tvCredit.setText(credit_amount > 0.0 ? "" + MathHelper.roundConfig(credit_amount + "") : "0.00");


                int damaged_product = 0;
                cr1 = db.RawQuery(finaldamagedquery);
                if (cr1.moveToFirst()) {
                    damaged_product = cr1.getInt(0);

                }
                cr1.close();
                // Shows the count of return or damaged lines, not a quantity or amount.
                tvReturned.setText(Integer.toString(damaged_product));

                final String finalCalling_from = calling_from;
                final int finalDeliveryplanid = deliveryplanid;
                final CheckBox finalChk_update_stock = chk_update_stock;
                final List<OEDataRow> itemlist = pending_itemlist;
                // On click, the first callable optionally refreshes territory stock, then stamps
                // closing_time with the current date on the plan and syncs both the plan and the
                // picklist. The second callable rechecks location tracking and reloads the
                // fragment in R.id.mainframe, which must be a DelivaryPlan for the cast to
                // succeed.
                btn_ok.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        BaseFragment.PerformAsyncTask(context, "Ending Delivery Plan", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                if (finalChk_update_stock.isChecked()) {
                                    updateStock(context, itemlist, finalCalling_from);
                                }
                                if (finalCalling_from.equals("delivery_plan")) {
                                    OEValues values = new OEValues();
                                    values.put("closing_time", OEDate.getDate());

                                    DeliveryplanDB dbplan = new DeliveryplanDB(context);
                                    // Setting closing_time is what makes LoadData switch the EOD
                                    // icon to the completed drawable.
                                    dbplan.update(values, finalDeliveryplanid);

                                    dbplan.performSyncData(context);
                                    PickListService.performSyncData(context);

                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                LocationTracker.getInstance().CheckLocationUpdateStatus();

                                if (finalCalling_from.equals("delivery_plan")) {

                                    DelivaryPlan fragobj = (DelivaryPlan) new AppScope(context).main().getSupportFragmentManager().findFragmentById(R.id.mainframe);
                                    fragobj.LoadData(context);

                                }


                                return null;
                            }
                        });


                        // The popup is dismissed right after the task is started, so it closes
                        // without waiting for the sync to finish.
                        popupWindow.dismiss();


                    }
                });

            } else if (calling_from.equals("beat_schedule")) {
                // Beat schedule variant: same summary figures, but filtered by schedule_id. The
                // pending stock column appears only when the stock module is installed.
                popupView = inflater.inflate(R.layout.beat_summary_header, null);
                tvPayment = (TextView) popupView.findViewById(R.id.tvPayment);
                tvCredit = (TextView) popupView.findViewById(R.id.tvCredit);
                tvStock = (TextView) popupView.findViewById(R.id.tvStock);
                tvReturned = (TextView) popupView.findViewById(R.id.tvReturned);
                tvEodText = (TextView) popupView.findViewById(R.id.tvEodText);
                tvPaymentText = (TextView) popupView.findViewById(R.id.tvPaymentText);
                tvCreditText = (TextView) popupView.findViewById(R.id.tvCreditText);
                tvStockText = (TextView) popupView.findViewById(R.id.tvStockText);
                tvReturnedText = (TextView) popupView.findViewById(R.id.tvReturnedText);
                lvPendingList = (RecyclerView) popupView.findViewById(R.id.lvPendingList);
                tvPending = (TextView) popupView.findViewById(R.id.tvPending);
                tvProductCode = (TextView) popupView.findViewById(R.id.tvProductCode);
                tvPendingStock = (TextView) popupView.findViewById(R.id.tvPendingStock);
                tvOrdered = (TextView) popupView.findViewById(R.id.tvOrdered);
                btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
                layoutNoPending = (LinearLayout) popupView.findViewById(R.id.layoutNoPending);
                chk_update_stock = (CheckBox) popupView.findViewById(R.id.chk_update_stock);
                tvDelivered = (TextView) popupView.findViewById(R.id.tvDelivered);
                layoutProductName = (LinearLayout) popupView.findViewById(R.id.layoutProductName);
                layoutOrdered = (LinearLayout) popupView.findViewById(R.id.layoutOrdered);
                layoutDelivered = (LinearLayout) popupView.findViewById(R.id.layoutDelivered);
                layoutPending = (LinearLayout) popupView.findViewById(R.id.layoutPending);
                final LinearLayoutManager linearLayout = new LinearLayoutManager(context);
                NestedScrollView scrollView = (NestedScrollView) popupView.findViewById(R.id.scrollView);
                scrollView.setFillViewport(true);
                Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

                tvPayment.setTypeface(semibold);
                tvCredit.setTypeface(semibold);
                tvStock.setTypeface(semibold);
                tvReturned.setTypeface(semibold);
                tvPaymentText.setTypeface(semibold);
                tvCreditText.setTypeface(semibold);
                tvStockText.setTypeface(semibold);
                tvReturnedText.setTypeface(semibold);
                tvEodText.setTypeface(bold);
                tvPending.setTypeface(bold);
                tvProductCode.setTypeface(semibold);
                tvPendingStock.setTypeface(semibold);
                tvDelivered.setTypeface(semibold);
                tvOrdered.setTypeface(semibold);
                btn_ok.setTypeface(semibold);


                tvEodText.setText("Beat Schedule Summary");

                btn_ok.setText("Close Summary");
                chk_update_stock.setVisibility(View.GONE);
                chk_update_stock.setChecked(false);
                // Column weights depend on whether the pending column is present. With it, the
                // product name gets 0.2 and each of three columns 0.26, about 0.98 in total.
                // Without it, the name gets 0.3 and the two remaining columns 0.35 each, 1.0 in
                // total.
                if (ModulesConfig.IsInstalled("module_stock", context)) {

                    layoutPending.setVisibility(View.VISIBLE);

                    LinearLayout.LayoutParams ptable = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2F);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.26F);

                    layoutProductName.setLayoutParams(ptable);
                    layoutOrdered.setLayoutParams(params);
                    layoutDelivered.setLayoutParams(params);
                    layoutPending.setLayoutParams(params);


                } else {
                    layoutPending.setVisibility(View.GONE);


                    LinearLayout.LayoutParams ptable = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3F);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.35F);

                    layoutProductName.setLayoutParams(ptable);
                    layoutOrdered.setLayoutParams(params);
                    layoutDelivered.setLayoutParams(params);


                }


                // The same three totals as the delivery plan branch, but each keyed on
                // so.schedule_id instead of so.dp_id.
                final String finalsubquery = "Select coalesce(sum(sop.amount),0) from sale_order_payments as sop inner join sale_order as so on so.id = sop.order_id where so.state != 'cancel' and so.schedule_id = " + deliveryplanid + " and so.d_status = 'delivered' and so.p_status = 'paid'";
                final String finalquery = "Select coalesce(sum(amount_total),0) as total_amount from sale_order where state != 'cancel' and d_status = 'delivered' and schedule_id = " + deliveryplanid;
                final String finaldamagedquery = "Select count(sol.id) as damaged from sale_order_line as sol inner join sale_order as so on so.id = sol.order_id where so.state != 'cancel' and (sol.type = 'return' or sol.type = 'damaged') and so.schedule_id = " + deliveryplanid;


                // Only lines of type 'normal' are listed. current_stock comes from
                // territory_product.total_quantity through territory_product_stock, while the
                // delivered and ordered quantities are per-code subqueries scaled by factor_inv;
                // ordered counts every non-cancelled order, delivered only delivered ones.
                query = "select distinct pp.default_code, pp.name as product_name, pp.id as product_id, pp.uom_id as unit_id, " +
                        "uom.name, coalesce(tp.total_quantity ,0) as current_stock, " +
                        "(Select coalesce(sum(sl.product_uom_qty) * uom.factor_inv ,0) from sale_order as s left join sale_order_line as sl on sl.order_id = s.id left join product_product as p on p.id = sl.product_id " +
                        "where s.state != 'cancel' and p.default_code = pp.default_code and s.d_status = 'delivered' and s.schedule_id = " + deliveryplanid + " ) as delivered, " +
                        "(Select coalesce(sum(sl.product_uom_qty) * uom.factor_inv ,0) from sale_order as s left join sale_order_line as sl on sl.order_id = s.id left join product_product as p on p.id = sl.product_id where s.state != 'cancel' and p.default_code = pp.default_code and s.schedule_id = " + deliveryplanid + " ) as ordered_qty from sale_order as so " +
                        "left join sale_order_line as sol on sol.order_id = so.id left join product_product as pp on pp.id = sol.product_id left join product_uom as uom on uom.id = pp.uom_id " +
                        "left join territory_product_stock as tps on tps.product_id = pp.id " +
                        "left join territory_product as tp on tp.territory_id = tps.territory_id and tp.distributor_id = tps.distributor_id and tp.product_id = tps.product_id " +
                        "left join delivery_plan_picklist  as dpp on dpp.product_code = pp.default_code " +
                        "where so.state != 'cancel' and so.schedule_id = " + deliveryplanid + " and sol.type = 'normal' group by pp.default_code";
                columns = new ArrayList<OEColumn>();
                columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_name", "product name", BaseFields.varchar(50)));
                columns.add(new OEColumn("current_stock", "current_stock", BaseFields.integer()));
                columns.add(new OEColumn("delivered", "delivered quantity", BaseFields.integer()));
                columns.add(new OEColumn("ordered_qty", "ordered_qty quantity", BaseFields.integer()));
                columns.add(new OEColumn("name", "uom", BaseFields.varchar(50)));
                columns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
                columns.add(new OEColumn("unit_id", "unit_id", BaseFields.integer()));


                // Same cursor-to-row copy as the delivery plan branch, using this branch's column
                // list with current_stock, delivered and ordered_qty.
                final OrderItemDB db = new OrderItemDB(context);
                Cursor cr = db.RawQuery(query);
                lvPendingList.setVisibility(View.VISIBLE);
                layoutNoPending.setVisibility(View.GONE);
                if (cr.moveToFirst()) {

                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : columns) {
                            row.put(col.getName(), db.createRowData(col, cr));
                        }
                        pending_itemlist.add(row);
                    } while (cr.moveToNext());
                }
                cr.close();

                PendingStockAdapter adapter = new PendingStockAdapter(context, pending_itemlist, calling_from);
                lvPendingList.setAdapter(adapter);
                lvPendingList.setLayoutManager(linearLayout);

                Double payment_amount = 0.0;
                Cursor cr1 = db.RawQuery(finalsubquery);
                if (cr1.moveToFirst()) {
                    payment_amount = cr1.getDouble(0);
                }
                cr1.close();
                tvPayment.setText(payment_amount > 0.0 ? "" + MathHelper.roundConfig(payment_amount + "") : "0.00");

                Double total_amount = 0.0;
                cr1 = db.RawQuery(finalquery);
                if (cr1.moveToFirst()) {
                    total_amount = cr1.getDouble(0);
                }
                cr1.close();
                tvStock.setText(total_amount > 0.0 ? "" + MathHelper.roundConfig(total_amount + "") : "0.00");

                Double credit_amount = total_amount - payment_amount;
                tvCredit.setText(credit_amount > 0.0 ? "" + MathHelper.roundConfig(credit_amount + "") : "0.00");


                int damaged_product = 0;
                cr1 = db.RawQuery(finaldamagedquery);
                if (cr1.moveToFirst()) {
                    damaged_product = cr1.getInt(0);

                }
                cr1.close();
                tvReturned.setText(Integer.toString(damaged_product));

                final String finalCalling_from = calling_from;
                final int finalDeliveryplanid = deliveryplanid;
                final CheckBox finalChk_update_stock = chk_update_stock;
                final List<OEDataRow> itemlist = pending_itemlist;
                btn_ok.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        BaseFragment.PerformAsyncTask(context, "Ending Delivery Plan", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                if (finalChk_update_stock.isChecked()) {
                                    updateStock(context, itemlist, finalCalling_from);
                                }
                                if (finalCalling_from.equals("delivery_plan")) {
                                    OEValues values = new OEValues();
                                    values.put("closing_time", OEDate.getDate());

                                    DeliveryplanDB dbplan = new DeliveryplanDB(context);
                                    dbplan.update(values, finalDeliveryplanid);

                                    dbplan.performSyncData(context);
                                    PickListService.performSyncData(context);

                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {


                                if (finalCalling_from.equals("delivery_plan")) {

                                    DelivaryPlan fragobj = new DelivaryPlan();
                                    fragobj.LoadData(context);

                                }


                                return null;
                            }
                        });


                        popupWindow.dismiss();


                    }
                });


            }

            // Setup shared by both branches. Focusable, a background drawable and
            // outside-touchable together let a touch outside the popup close it.
            popupWindow.setContentView(popupView);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    AppScope scope = new AppScope(context);
                    // Clears the dimming applied below whenever the popup closes, whether through
                    // the button or an outside touch.
                    scope.main().mainframe.getForeground().setAlpha(0);
                }
            });
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);

            AppScope scope = new AppScope(context);
            // Dims the main frame's foreground to alpha 220 of 255 while the popup is shown.
            scope.main().mainframe.getForeground().setAlpha(220);

            // display the popup in the center
            popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);
        } catch (Exception ex) {
            // A failure while building the popup is logged, and the popup is not shown if the
            // failure occurs before showAtLocation.
            aLog.error(ex.getMessage());
        }
    }

    /**
     * Reloads the screen. When the local beat plan retailer table is empty, it first pulls the
     * retailers of every team beat plan from the server inside an async task and calls LoadData
     * afterwards; otherwise it calls LoadData directly.
     */
    public void RefreshPage(final Context context) {
        try {
            BeatPlanRetailerDB db = new BeatPlanRetailerDB(context);

            List<OEDataRow> thislist = db.select();
            // An empty table is the only trigger for the server pull; once any row exists, later
            // refreshes read local data only.
            if (thislist.size() == 0) {
                final BeatPlanDB bdb = new BeatPlanDB(context);
                final List<OEDataRow> beatids = bdb.getMyTeamBeatPlans();

                BaseFragment.PerformAsyncTask(mContext, "Syncing Retailers..", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (beatids.size() > 0) {
                            try {

                                final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                                for (OEDataRow brow : beatids) {
                                    ODomain dom = new ODomain();
                                    final OEDataRow thisrow = brow;
                                    dom.add("beat_plan_id", "=", brow.getInt("id"));
                                    // Pulls retailers one beat plan at a time. After each pull,
                                    // the callback deletes that plan's local rows whose
                                    // sync_status is 0 and whose error_status is empty.
                                    bprdb.getOEInstance().PullFromServer(dom, true, new BaseSyncHandleCallBack() {
                                        @Override
                                        public boolean SyncHandleCallBack(OdooResult Result) {
                                            String where = "sync_status =0 and error_status='' and beat_plan_id = " + thisrow.getInt("id");
                                            bprdb.RemoveDataRaw(where);
                                            return true;
                                        }
                                    });
                                }
                            } catch (LogHandledExecption logHandledExecption) {
                                aLog.error(logHandledExecption.getMessage());
                            }
                        }

                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData(context);
                        return null;
                    }
                });
            } else {

                LoadData(context);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs the order-and-retailer query with the given where fragment and returns one row per
     * order, oldest date_order first. As a side effect it adds each order's amount_total to the
     * amount field, so callers reset amount beforehand.
     */
    public List<OEDataRow> selectRetailersInSequence(Context context, String where) {
        List<OEDataRow> list = new ArrayList<OEDataRow>();
        Cursor cr;
        try {
            // where is inserted into the SQL as is and must be valid SQL that refers to the order
            // alias so. Orders whose retailer has no name, including those with no matching
            // retailer, are dropped by "r.name is not null".
            String logic = "select so.id, so.state, so.amount_total, so.schedule_id, so.mid as order_mid, so.beat_plan_id, so.distributor_id, so.territory_id, so.pricelist_id, so.d_status, so.p_status, r.id as retailer_id, r.street, r.street2, r.zip, r.mid, r.sync_status, r.calculated_out_balance, r.out_balance, r.create_time, r.is_landmark, r.error_status, r.name, r.order_taken, r.noorder_taken, r.class_type, " +
                    "r.mobile, r.target, r.partner_latitude, r.partner_longitude," +
                    "r.retailer_type, r.area_id,r.zone_id, bpr.weekly_indicator from sale_order so " +
                    "LEFT JOIN res_retailer as r on so.partner_id = r.id " +
                    "LEFT JOIN beat_plan_retailer as bpr on so.partner_id = bpr.retailer_id "
                    + "where so.state != 'cancel' and " + where + " AND r.name is not null  order by so.date_order ASC ";
            List<OEColumn> columns = new ArrayList<OEColumn>();
            columns.add(new OEColumn("id", "id", BaseFields.integer()));
            columns.add(new OEColumn("retailer_id", "retailer id", BaseFields.manyToOne(new RetailerDB(context))));
            columns.add(new OEColumn("mid", "Retailer Mid", BaseFields.varchar(50)));
            columns.add(new OEColumn("order_mid", "Order Mid", BaseFields.varchar(50)));
            columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            columns.add(new OEColumn("create_time", "Create Time", BaseFields.datetime()));
            columns.add(new OEColumn("error_status", "Error", BaseFields.text()));
            columns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
            columns.add(new OEColumn("order_taken", "Orders Taken", BaseFields.varchar(25)));
            columns.add(new OEColumn("noorder_taken", "No-Orders Taken", BaseFields.integer()));
            columns.add(new OEColumn("is_landmark", "Is Landmark", BaseFields.bool(false)));
            if (MainActivity.isPharma) {
                columns.add(new OEColumn("is_doctor", "Is Doctor", BaseFields.bool(false)));
            }
            columns.add(new OEColumn("class_type", "Class", BaseFields.varchar(50)));
            columns.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
            columns.add(new OEColumn("target", "Target", BaseFields.integer()));
            columns.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
            columns.add(new OEColumn("partner_longitude", "Longitude", BaseFields.location()));
            columns.add(new OEColumn("target", "Target", BaseFields.integer()));
            columns.add(new OEColumn("street", "Street", BaseFields.varchar(50)));
            columns.add(new OEColumn("street2", "Street 2", BaseFields.varchar(50)));
            columns.add(new OEColumn("zip", "Zip", BaseFields.zipcode()));
            columns.add(new OEColumn("retailer_type", "Retailer Type", BaseFields.integer()));
            columns.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(context), "", "area_id")));
            columns.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(context), "zone_id", "")));
            columns.add(new OEColumn("state", "order state", BaseFields.varchar(50)));
            columns.add(new OEColumn("amount_total", "total Amount", BaseFields.numeric()));
            columns.add(new OEColumn("calculated_out_balance", "calculated_out_balance", BaseFields.numeric()));
            columns.add(new OEColumn("out_balance", "out_balance", BaseFields.numeric()));
            columns.add(new OEColumn("weekly_indicator", "weekly indicator", BaseFields.varchar(50)));
            columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.varchar(50)));
            columns.add(new OEColumn("beat_plan_id", "Beat Plan", BaseFields.manyToOne(new BeatPlanDB(context))));

            // The raw query goes through BeatScheduleDB, and each row's values are converted by
            // createRowData according to the column list above.
            cr = new BeatScheduleDB(context).RawQuery(logic);
            if (cr.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn col : columns) {
                        row.put(col.getName(), new BeatScheduleDB(context).createRowData(col, cr));
                    }

                    // Accumulates the order total into the instance field; with two orders of 250
                    // and 400 after a reset, amount ends at 650.
                    amount = amount + row.getDouble("amount_total");

                    // The join on beat_plan_retailer matches by retailer only. This lookup narrows
                    // it to the order's beat plan and replaces weekly_indicator with the first
                    // matching row's value; if nothing matches, the joined value stays.
                    if (row.hasField("retailer_id") && row.hasField("beat_plan_id")) {

                        final BeatPlanRetailerDB bp_retailer_db = new BeatPlanRetailerDB(context);

                        int retailer_id = row.getM2ORecord("retailer_id").getID();

                        int beat_plan_id = row.getM2ORecord("beat_plan_id").getID();

                        where = "retailer_id = " + retailer_id + " and beat_plan_id = " + beat_plan_id;
                        List<OEDataRow> list1 = bp_retailer_db.selectRaw(where);

                        if (list1.size() > 0) {
                            OEDataRow datarow = list1.get(0);

                            String weekly_indicators = datarow.getString("weekly_indicator");

                            row.put("weekly_indicator", weekly_indicators);

                        }

                    }
                    list.add(row);
                } while (cr.moveToNext());
            }

            cr.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Creates a new pager adapter with the Pending tab at position 0 and the Delivered tab at
     * position 1, and attaches it to the static pager.
     */
    private void setupViewPager(Context context) {
        try {

            adapter = new Adapter(mFragmentManager);

            adapter.addFragment(new DelivaryPending(), "Pending");
            adapter.addFragment(new DelivaryCompleted(), "Delivered");
            viewPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Requires setupViewPager to have run, because setupWithViewPager builds the tabs from the
     * adapter's page titles before the fonts are changed.
     */
    private void initTabs(Context context) {
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setupWithViewPager(viewPager);

        changeTabsFont(context);
    }

    /**
     * Walks the tab strip (child 0 of the TabLayout) and every tab inside it, and sets the bold
     * font on each TextView it finds.
     */
    private void changeTabsFont(Context context) {

        Typeface boldfont = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(boldfont, Typeface.BOLD);
                }
            }
        }
    }

    /**
     * Rebuilds every figure on the screen. It selects the orders, computes each one's distance
     * from the current location, splits them by d_status, sums outstanding balances, updates
     * icons, donuts and totals, and pushes both lists into the tab fragments' static views, which
     * need to exist when this runs.
     */
    private void LoadData(Context context) throws Exception {
        amount = 0.0;
        mOrdersPendingList = new ArrayList<OEDataRow>();
        mOrdersDeliveredList = new ArrayList<OEDataRow>();

        mDeliveredRecordsList = new ArrayList<OEDataRow>();
        mPendingRecordsList = new ArrayList<OEDataRow>();

        List<Integer> ids = new ArrayList<Integer>();

        String where = null;
        // With no plan, it selects orders not assigned to any plan, shows the distance panel,
        // gives the delivered, outlet and distance panels equal 0.33 weights, and hides the EOD
        // action.
        if (delivery_plan_id == 0) {
            where = " so.dp_id IS NULL";

            mTotalRecordsList = selectRetailersInSequence(context, where);

            layoutDistance.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.33F);
            layoutDelivered.setLayoutParams(params);
            layoutOutlet.setLayoutParams(params);
            layoutDistance.setLayoutParams(params);

            layoutEOD.setVisibility(View.GONE);


        } else {
            where = " so.dp_id = " + delivery_plan_id;
            mTotalRecordsList = selectRetailersInSequence(context, where);
        }

        Double total_outstanding = 0.0;
        if (mTotalRecordsList.size() > 0) {
            for (OEDataRow row : mTotalRecordsList) {

                Integer id = row.getInt("id");
                ids.add(id);
                double latitude = 0;
                // A missing coordinate counts as 0. Both being 0 means no location, and the
                // distance is left at 0, so such orders sort first.
                if (row.hasField("partner_latitude")) {
                    String lat1 = row.get("partner_latitude").toString();
                    latitude = Double.parseDouble(lat1);
                }
                double longitude = 0;
                if (row.hasField("partner_longitude")) {
                    String lng1 = row.get("partner_longitude").toString();
                    longitude = Double.parseDouble(lng1);
                }

                long distance = 0;
                if (latitude == 0 && longitude == 0) {
                    distance = 0;
                } else {
                    distance = MainActivity.getLocationTracker().getDistanceTo(longitude, latitude);
                }

                // distance is a long in metres, so the division truncates before the cast: 2500 m
                // becomes 2, then 2.0 km, and 999 m becomes 0.
                row.put("delivery_distance", (float) (distance / 1000));

                // The comparison ignores case; any other d_status, including an empty one, puts
                // the row in the pending list.
                if (row.getString("d_status").equalsIgnoreCase("delivered")) {

                    mDeliveredRecordsList.add(row);
                } else {
                    mPendingRecordsList.add(row);
                }
            }

            // Sums calculated_out_balance once per distinct retailer among the loaded orders. Two
            // orders to a retailer owing 500 and one order to a retailer owing 300 give 800, not
            // 1300.
            String outstading_query = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding from sale_order s inner join res_retailer as p on p.id = s.partner_id  " +
                    "where s.state != 'cancel' and s.id in (" + ids.toString().replace("[", "").replace("]", "") + ") group by s.partner_id order by s.partner_id asc";

            Cursor cr1 = new OrdersDB(mContext).RawQuery(outstading_query);
            if (cr1.moveToFirst()) {
                do {
                    total_outstanding = total_outstanding + cr1.getDouble(1);
                } while (cr1.moveToNext());
            }
            cr1.close();

        }

        // Both lists are sorted by delivery_distance, nearest first; the pending order is also the
        // route order used by calculatedistance.
        Collections.sort(mPendingRecordsList, new Comparator<OEDataRow>() {
            @Override
            public int compare(OEDataRow lhs, OEDataRow rhs) {
                return lhs.getFloat("delivery_distance").compareTo(rhs.getFloat("delivery_distance"));
            }
        });

        Collections.sort(mDeliveredRecordsList, new Comparator<OEDataRow>() {
            @Override
            public int compare(OEDataRow lhs, OEDataRow rhs) {
                return lhs.getFloat("delivery_distance").compareTo(rhs.getFloat("delivery_distance"));
            }
        });

        // Only for a real plan: the picklist icon shows completed when any picklist rows exist for
        // the plan, and the EOD icon shows completed once the plan row has a non-null
        // closing_time.
        if (delivery_plan_id != 0) {
            PickListDB db = new PickListDB(context);
            List<OEDataRow> list = db.selectRaw("dp_id = " + delivery_plan_id);

            if (list.size() > 0) {

                ivPicklist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_completed_action));
            } else {

                ivPicklist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_before_picklist));

            }


            DeliveryplanDB ddb = new DeliveryplanDB(context);

            OEDataRow plandata = ddb.select(delivery_plan_id);

            if (plandata != null) {

                if (!plandata.hasField("closing_time") || plandata.getString("closing_time") == null) {


                    ivEOD.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_before_eod));

                } else {
                    ivEOD.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_completed_action));
                }
            }


        }
        // progress uses integer division before being stored as a double. For example, 2 of 3
        // delivered gives 200 / 3 = 66, and the label reads "66.0%".
        double progress = 0;
        String progre = "0";
        int total_retailers = mTotalRecordsList.size();
        int completed_retailers = mDeliveredRecordsList.size();

        if (total_retailers > 0) {

            progress = completed_retailers * 100 / total_retailers;
            // This is total * 100 / total, so it is 100 whenever there is at least one order, and
            // the outlet donut is drawn full while its text shows the order count.
            progre = Integer.toString(Math.round(total_retailers * 100 / total_retailers));
        }


        outlet_progress.setDonut_progress(progre);
        outlet_progress.setText(Long.toString(total_retailers));

        delivery_progress.setDonut_progress(Integer.toString((int) progress));
        delivery_progress.setText(progress + "%");
        // Shows the amount accumulated by selectRetailersInSequence, rounded to two decimals.
        tvValue.setText(MathHelper.round(amount, 2).toString());
        String outstanding_text = total_outstanding > 0.0 ? "" + MathHelper.roundConfig(total_outstanding + "") : "0.00";
        tvOutstanding.setText(outstanding_text);

        // Writes into the static views and adapter of the Pending fragment, and below the
        // Completed fragment, toggling the empty-state layout when a list has no rows.
        if (mPendingRecordsList.size() > 0) {
            DelivaryPending.layoutNoPending.setVisibility(View.GONE);
            DelivaryPending.rvPending.setVisibility(View.VISIBLE);
            DelivaryPending.mDelivaryAdapter.setData(context, mPendingRecordsList);
            DelivaryPending.mDelivaryAdapter.notifyDataSetChanged();
        } else {
            DelivaryPending.layoutNoPending.setVisibility(View.VISIBLE);
            DelivaryPending.rvPending.setVisibility(View.GONE);
            DelivaryPending.tvNoPending.setText(context.getResources().getString(R.string.no_pending_order));
        }

        if (mDeliveredRecordsList.size() > 0) {
            DelivaryCompleted.layoutNoPending.setVisibility(View.GONE);
            DelivaryCompleted.rvPending.setVisibility(View.VISIBLE);
            DelivaryCompleted.mDelivaryAdapter.setData(context, mDeliveredRecordsList);
            DelivaryCompleted.mDelivaryAdapter.notifyDataSetChanged();
        } else {
            DelivaryCompleted.layoutNoPending.setVisibility(View.VISIBLE);
            DelivaryCompleted.rvPending.setVisibility(View.GONE);
            DelivaryCompleted.tvNoPending.setText(context.getResources().getString(R.string.no_delivered_order));
        }
        // Recomputes the travel figure from the freshly sorted pending list.
        calculatedistance(mPendingRecordsList, context);
    }


    /**
     * Pager adapter that keeps fragments and their titles in two parallel lists; a position
     * indexes both lists.
     */
    public static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * Replaces the fragment at position and its title together so the two lists stay aligned,
         * optionally attaching arguments first, then tells the pager to refresh.
         */
        public void replaceFragment(Fragment fragment, String title, int position, Bundle bundle) {
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            mFragmentList.remove(position);
            mFragmentList.add(position, fragment);

            mFragmentTitleList.set(position, title);
            notifyDataSetChanged();

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Called when a sync finishes; it runs RefreshPage so the screen shows the newly synced data.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            RefreshPage(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds a "Sync" menu button. It syncs delivery plans in the background, then rebuilds the
     * pager and tabs and refreshes the page.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();


        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Delivery Plan . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            DeliveryplanDB.performSyncData(getActivity());
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {

                            try {
                                // The pager is rebuilt before the tabs are set up and the data is
                                // refreshed, because LoadData writes into the new tab fragments.
                                setupViewPager(mContext);
                                initTabs(mContext);
                                RefreshPage(mContext);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            return null;
                        }
                    });

                    closeMenuFragment();
                } catch (Exception e) {
                    MainActivity.aLog.error("Beat Plan Download Error", e);
                }
            }
        });

    }

    private void updateFont(Context context) {
        Typeface semibold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
        tvSummary.setTypeface(semibold);
        tvOutlets.setTypeface(bold);
        tvProgress.setTypeface(bold);
        tvValue.setTypeface(bold);
        tvOutstanding.setTypeface(bold);
        tvOutletsext.setTypeface(bold);
        tvValueText.setTypeface(bold);
        tvProgressText.setTypeface(bold);
        tvOutstandingText.setTypeface(bold);
        tvTravelText.setTypeface(bold);
        tvTravel.setTypeface(bold);

    }


    /**
     * Refreshes stock by downloading territory products for every territory id that ResTerritoryDB
     * reports as synced; errors are only printed.
     */
    private static void updateStock(final Context context, List<OEDataRow> itemlist, String calling_from) {
        try {
            ResTerritoryDB rdb = new ResTerritoryDB(context);

            List<Object> ids = rdb.getSyncedIds();

            TerritoryProductDB.DownloadTerritoryProducts(context, ids);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Inflates the layout and binds the views. It then stores the child fragment manager, builds
     * the pager and tabs in that order, wires the click handlers, and posts the first data load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        scope.main().setTitle(setFragmentTitle());

        mPref = new PreferenceManager(getActivity());

        viewmain = inflater.inflate(R.layout.fragment_delivery_plan_stats, container, false);
        NestedScrollView scrollView = (NestedScrollView) viewmain.findViewById(R.id.nest_scrollview);
        scrollView.setFillViewport(true);

        tabs = (TabLayout) viewmain.findViewById(R.id.delivary_tabs);
        tabs.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) viewmain.findViewById(R.id.delivary_viewpager);
        viewPager.setVisibility(View.VISIBLE);
        tvSummary = (TextView) viewmain.findViewById(R.id.tvSummary);
        tvOutlets = (TextView) viewmain.findViewById(R.id.tvOutlets);
        tvValue = (TextView) viewmain.findViewById(R.id.tvValue);
        tvProgress = (TextView) viewmain.findViewById(R.id.tvProgress);
        tvTravel = (TextView) viewmain.findViewById(R.id.tvTravel);

        tvOutstanding = (TextView) viewmain.findViewById(R.id.tvOutstanding);
        tvOutletsext = (TextView) viewmain.findViewById(R.id.tvOutletsext);
        tvValueText = (TextView) viewmain.findViewById(R.id.tvValueText);
        tvProgressText = (TextView) viewmain.findViewById(R.id.tvProgressText);
        tvOutstandingText = (TextView) viewmain.findViewById(R.id.tvOutstandingText);
        tvTravelText = (TextView) viewmain.findViewById(R.id.tvTravelText);
        layoutDistance = (LinearLayout) viewmain.findViewById(R.id.layoutDistance);

        outlet_progress = (DonutProgress) viewmain.findViewById(R.id.outlet_progress);
        delivery_progress = (DonutProgress) viewmain.findViewById(R.id.delivery_progress);

        layoutOutStanding = (LinearLayout) viewmain.findViewById(R.id.layoutOutStanding);
        layoutOutlet = (LinearLayout) viewmain.findViewById(R.id.layoutOutlet);
        layoutDelivered = (LinearLayout) viewmain.findViewById(R.id.layoutDelivered);


        // Must be assigned before setupViewPager, which builds the adapter from this manager.
        mFragmentManager = getChildFragmentManager();

        layoutPicklist = (LinearLayout) viewmain.findViewById(R.id.layoutPicklist);
        layoutEOD = (LinearLayout) viewmain.findViewById(R.id.layoutEOD);
        ivPicklist = (ImageView) viewmain.findViewById(R.id.ivPicklist);
        ivEOD = (ImageView) viewmain.findViewById(R.id.ivEOD);

        btnCalculate = (Button) viewmain.findViewById(R.id.btnCalculate);

        updateFont(context);

        setupViewPager(context);
        initTabs(context);

        // Asks DelivaryPending to sort its retailers in a background callable; the follow-up
        // callable does nothing.
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment.PerformAsyncTask(context, "Calculating distance . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        DelivaryPending.sortRetailers(scope.context());
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {

                        return null;
                    }
                });
            }
        });
        // Tapping the distance panel recomputes the route length over the current pending list.
        layoutDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseFragment.PerformAsyncTask(context, "Calculating distance . . .", new Callable<String>() {
                    @Override
                    public String call() {
                        calculatedistance(mPendingRecordsList, context);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {

                        return null;
                    }
                });
            }
        });

        // Downloads outstanding balances for the retailers of every loaded order, then reloads the
        // screen so the new balances appear in the total.
        layoutOutStanding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                BaseFragment.PerformAsyncTask(context, "Calculating Outstanding Balance . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // A retailer with several orders appears once per order in this id list.
                        List<Object> ids = new ArrayList<Object>();
                        for (OEDataRow row : mTotalRecordsList) {
                            ids.add(row.getM2ORecord("retailer_id").getID());
                        }
                        CustomerSupplierBalanceDB.GetOutstandingBalance(context, ids);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        LoadData(context);

                        return null;
                    }
                });

            }
        });

        layoutPicklist.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                showPicklistPopup(delivery_plan_id);

            }
        });

        layoutEOD.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                showEODPopup(context, delivery_plan_id, "delivery_plan");
            }
        });

        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        // Posting delays the first load until the view is attached. LoadWeeklyIndicators then
        // syncs indicators and runs LoadData a second time.
        viewmain.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RefreshPage(context);

                    LoadWeeklyIndicators lwi = new LoadWeeklyIndicators(context);
                    lwi.execute();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return viewmain;
    }

    /**
     * Sums the straight-line distance from the device's best known location to the first located
     * retailer and from each located retailer to the next, in list order, then shows the total in
     * km. It posts the text through runOnUiThread so the callable path from the distance panel can
     * also use it.
     */
    private void calculatedistance(final List<OEDataRow> routes, Context context) {
        try {
            android.location.Location loc = MainActivity.getLocationTracker().getBestLocation();
            android.location.Location previous_loc = null;

            // The starting point is read only once; afterwards the previous retailer's location
            // becomes the start of each leg.
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            float overall_distance = 0;
            for (OEDataRow row : routes
            ) {

                // Every row needs partner_latitude and partner_longitude; a missing or unparsable
                // value throws and is logged, and the travel text is not updated.
                double this_retailer_latitude = Double.valueOf(row.get("partner_latitude").toString());
                double this_retailer_longitude = Double.valueOf(row.get("partner_longitude").toString());

                // Retailers with a zero latitude or zero longitude are skipped and add no leg to
                // the route.
                if (this_retailer_latitude != 0 && this_retailer_longitude != 0) {

                    if (previous_loc == null) {

                        previous_loc = new android.location.Location("gps");
                        previous_loc.setLatitude(latitude);
                        previous_loc.setLongitude(longitude);
                    }
                    android.location.Location thisLocation = new android.location.Location("gps");
                    thisLocation.setLatitude(this_retailer_latitude);
                    thisLocation.setLongitude(this_retailer_longitude);

                    // Example: 1200 m from the device to retailer A and 800 m from A to B gives
                    // 2000 m, which is shown as 2.0 km.
                    float distance = previous_loc.distanceTo(thisLocation);

                    loc = thisLocation;
                    previous_loc = loc;
                    overall_distance = overall_distance + distance;
                }
            }

            // Float division here, so 1500 m gives 1.5 km, unlike the truncated per-order distance
            // in LoadData.
            final float finalDeviation = overall_distance / 1000;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    tvTravel.setText(MathHelper.roundFloat(finalDeviation) + " KM");
                }
            });

        } catch (Exception ex) {
            aLog.error(ex.getMessage());
        }
    }

    @Override
    public void onDismiss() {
        RefreshPage(context);
    }

    /**
     * Shows the picklist for a plan: one row per product code with ordered quantity, picked
     * quantity and territory stock. The query covers the plan's orders when id is above 0, and
     * orders with no plan otherwise.
     */
    private void showPicklistPopup(final int id) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.fragment_picklist, null);
        ListView lvPickList = (ListView) popupView.findViewById(R.id.lvPickList);
        TextView tvProductCode = (TextView) popupView.findViewById(R.id.tvProductCode);
        LinearLayout layoutNoPicklist = (LinearLayout) popupView.findViewById(R.id.layoutNoPicklist);
        Button btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
        CheckBox chk_update_stock = (CheckBox) popupView.findViewById(R.id.chk_update_stock);

        Typeface bold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        Typeface semibold = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");

        tvProductCode.setTypeface(bold);
        btn_ok.setTypeface(semibold);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        try {

            chk_update_stock.setChecked(false);
            chk_update_stock.setVisibility(View.GONE);
            List<OEDataRow> itemlist = new ArrayList<OEDataRow>();
            String query = "";


            // A positive id loads the plan row first; any other id falls back to the orders whose
            // dp_id is NULL.
            if (id > 0) {
                final DeliveryplanDB db = new DeliveryplanDB(mContext);
                OEDataRow row = db.select(id);
                int userid = row.getM2ORecord("executive_id").getID();

                query = "select distinct pp.default_code, pp.id as product_id, sum(sol.product_uom_qty) as product_uom_qty, dpp.picked_qty, " +
                        "coalesce(tps.quantity,0) as distributor_stock, uom.id as unit_id, uom.name from sale_order as so left join sale_order_line as sol on sol.order_id = so.id left join product_product as pp on pp.id = sol.product_id left join product_uom as uom on uom.id = pp.uom_id " +
                        "left join territory_product_stock as tps on tps.product_id = pp.id " +
                        "left join delivery_plan_picklist as dpp on dpp.product_code = pp.default_code " +
                        " where so.state != 'cancel' and so.dp_id = " + id + "  group by pp.default_code";
            } else {
                query = "select distinct pp.default_code, pp.id as product_id, sum(sol.product_uom_qty) as product_uom_qty, dpp.picked_qty, " +
                        "coalesce(tps.quantity,0) as distributor_stock, uom.id as unit_id, uom.name from sale_order as so left join sale_order_line as sol on sol.order_id = so.id left join product_product as pp on pp.id = sol.product_id left join product_uom as uom on uom.id = pp.uom_id " +
                        "left join territory_product_stock as tps on tps.product_id = pp.id " +
                        "left join delivery_plan_picklist as dpp on dpp.product_code = pp.default_code " +
                        "where so.state != 'cancel' and so.dp_id is null group by pp.default_code";
                final int userid = OEUser.current(getActivity()).getUserId();

            }

            List<OEColumn> columns = new ArrayList<OEColumn>();
            columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));
            columns.add(new OEColumn("product_uom_qty", "quantity", BaseFields.integer()));
            columns.add(new OEColumn("picked_qty", "picked quantity", BaseFields.integer()));
            columns.add(new OEColumn("name", "uom", BaseFields.varchar(50)));
            columns.add(new OEColumn("distributor_stock", "distributor_stock", BaseFields.varchar(50)));
            columns.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
            columns.add(new OEColumn("unit_id", "unit_id", BaseFields.integer()));


            final OrderItemDB db = new OrderItemDB(context);
            Cursor cr = db.RawQuery(query);
            // An empty result hides the list and the OK button and shows the no-picklist layout
            // instead.
            if (cr.getCount() > 0) {
                layoutNoPicklist.setVisibility(View.GONE);
                lvPickList.setVisibility(View.VISIBLE);
                btn_ok.setVisibility(View.VISIBLE);
                if (cr.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : columns) {
                            row.put(col.getName(), db.createRowData(col, cr));
                        }
                        itemlist.add(row);
                    } while (cr.moveToNext());
                }
                cr.close();


                //Create an adapter for the listView and add the ArrayList to the adapter.
                PickListAdapter adapter = new PickListAdapter(context, itemlist);
                lvPickList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                btn_ok.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View view) {


                        // OK only closes the popup; the dismiss listener then removes the dimming.
                        popupWindow.dismiss();
                    }
                });
            } else {
                cr.close();
                layoutNoPicklist.setVisibility(View.VISIBLE);
                lvPickList.setVisibility(View.GONE);
                btn_ok.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            aLog.error(ex.getMessage());
        }


        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // Dims the main frame while the picklist is open, the same way the EOD popup does.
        AppScope scope = new AppScope(mContext);
        scope.main().mainframe.getForeground().setAlpha(220);

        // display the popup in the center
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Supplies DeliveryplanDB as this fragment's database helper.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new DeliveryplanDB(context);
    }

    @Override
    public void onResume() {
        super.onResume();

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
     * AsyncTask that syncs one retailer and its outstanding balance behind a progress dialog, then
     * updates that retailer's balance view and the screen's outstanding total.
     */
    public static class DoRetailerSync extends AsyncTask<Integer, Integer, Integer> {

        ProgressDialog pd;
        AppScope scope;
        OEDataRow retailerrow;
        Context context;
        Fragment thisfragment;
        TextView thisoutstaning;
        TextView thistotaloutstanding;
        String thisstate;

        public DoRetailerSync(Context context, OEDataRow retailerrow, Fragment thisfragment, TextView thisoutstaning, String thisstate) {
            this.context = context;
            this.retailerrow = retailerrow;
            this.thisfragment = thisfragment;
            this.thisoutstaning = thisoutstaning;
            this.thisstate = thisstate;

        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(context);
            pd.setTitle("Syncing");
            pd.setMessage("Syncing Retailer : " + retailerrow.getString("name"));
            pd.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            int result = 0;

            try {
                // retailerrow is treated as a retailer row. Its id drives both the retailer sync
                // and the balance request, since the empty state selects the row's own id in
                // syncOutBalance. Failures are printed and the result stays 0.
                result = RetailerService.PerformSingleRetailerSync(context, retailerrow.getInt("id"), false);
                syncOutBalance(retailerrow, context, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            try {
                // Reads the balance saved by syncOutBalance and shows it with the currency symbol
                // in the caller's view.
                if (ModulesConfig.IsInstalled("feature_outstanding", context)) {
                    RetailerDB db = new RetailerDB(context);
                    OEDataRow row = db.select(retailerrow.getInt("id").intValue());
                    thisoutstaning.setText(MainActivity.currency_symbol + MathHelper.roundFloat(row.getFloat("calculated_out_balance")));

                    // Recomputes the screen total, counting each retailer's balance once over the
                    // orders of the current plan, or of orders with no plan when the static id is
                    // 0, and writes it unrounded into the static tvOutstanding.
                    String query = "select distinct so.partner_id, coalesce(p.calculated_out_balance, 0) from sale_order as so " +
                            "left join res_retailer as p on so.partner_id = p.id where so.state != 'cancel' and " + ((delivery_plan_id == 0) ? " so.dp_id IS NULL" : " so.dp_id = " + delivery_plan_id) +
                            " group by so.partner_id order by so.partner_id asc";

                    Cursor cr = db.RawQuery(query);
                    Float total_outstanding = 0.0F;
                    if (cr.moveToFirst()) {

                        do {
                            total_outstanding = total_outstanding + cr.getFloat(1);
                        } while (cr.moveToNext());
                    }
                    cr.close();
                    tvOutstanding.setText(Float.toString(total_outstanding));

                }
            } catch (Exception ex) {
                Log.e("RetailActionDialog", ex.getMessage());
            }
            // The dialog is dismissed even when updating the views fails.
            pd.dismiss();
            super.onPostExecute(integer);
        }
    }

    /**
     * Background task that syncs weekly indicators for every local beat plan and then reloads the
     * screen so the refreshed indicators appear on the order rows.
     */
    public class LoadWeeklyIndicators extends AsyncTask<String, Void, List<OEDataRow>> {
        Context context;
        int thisbeatplanid;

        public LoadWeeklyIndicators(Context context) {

            this.context = context;
        }

        @Override
        protected void onPreExecute() {


            super.onPreExecute();
        }

        @Override
        protected List<OEDataRow> doInBackground(String... value) {
            List<OEDataRow> brlist = new ArrayList<OEDataRow>();
            List<Object> beatplanids = new ArrayList<Object>();
            try {

                // Collects the id of every beat plan stored locally and passes them all to
                // BeatScheduleDB.SyncWeeklyIndicator in one call.
                BeatPlanDB planDB = new BeatPlanDB(mContext);
                List<OEDataRow> list = planDB.select();
                for (OEDataRow row : list
                ) {
                    beatplanids.add(row.getInt("id"));
                }

                BeatScheduleDB.SyncWeeklyIndicator(context, beatplanids);

            } catch (in.renroza.base.support.LogHandledExecption logHandledExecption) {
                aLog.error(logHandledExecption.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return mTotalRecordsList;
        }

        @Override
        protected void onPostExecute(List<OEDataRow> datalist) {
            super.onPostExecute(datalist);

            try {
                {
                    // Runs after the sync, so selectRetailersInSequence reads the updated
                    // weekly_indicator values.
                    LoadData(context);
                }
            } catch (Exception ex) {
                Log.e("NewBeatPlanRetailer", ex.getMessage());
            }
        }
    }
}
