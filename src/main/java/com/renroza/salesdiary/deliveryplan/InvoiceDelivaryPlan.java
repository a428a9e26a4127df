/*
 * Shows a delivery-plan dashboard. It reads the invoices tied to one plan from the local database,
 * or the invoices with no plan when the plan id is 0, and splits them into pending and delivered
 * lists sorted by distance from the device. It fills the summary widgets with counts, percentages,
 * invoice value, outstanding balance and route length. The lists reach the DelivaryPending and
 * DelivaryCompleted tab fragments through static fields on those classes, while this class shares
 * static state (delivery_plan_id, tvOutstanding, viewPager, mFragmentManager) with its static
 * helpers DoRetailerSync, syncOutBalance and showEODPopup. Loading runs RefreshPage, which may
 * first pull beat-plan retailers, then LoadData, which ends by calling calculatedistance. Popups
 * show a pick list and an end-of-day summary; closing a plan stamps closing_time, syncs, and
 * reloads the dashboard fragment found in the main frame.
 */
package com.renroza.salesdiary.deliveryplan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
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
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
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
 * Implements PopupWindow.OnDismissListener so a popup that uses this instance as its listener
 * triggers RefreshPage; the two popups built in this class install their own listeners instead,
 * which only clear the dimmed foreground.
 */
public class InvoiceDelivaryPlan extends BaseFragment implements PopupWindow.OnDismissListener {
    private Button btnCalculate;
    private View viewmain;
    private Context context;
    private int userid;
    private TextView tvOutlets, tvOutletsext, tvSummary, tvValueText, tvTravel, tvTravelText, tvValue;
    /**
     * Static so the static DoRetailerSync task can write the plan-wide outstanding total into it;
     * it refers to the view set by whichever instance last ran onCreateView.
     */
    public static TextView tvOutstanding;
    PreferenceManager mPref;
    String syncDate;
    private Bundle bundle;
    public static List<OEDataRow> mOrdersPendingList = new ArrayList<>();
    public static List<OEDataRow> mOrdersDeliveredList = new ArrayList<>();
    /**
     * Pending and delivered rows from the last LoadData, each sorted by delivery_distance;
     * mTotalRecordsList holds every selected invoice row before the split and also supplies the
     * retailer ids for the outstanding-balance refresh.
     */
    private List<OEDataRow> mPendingRecordsList = new ArrayList<>();
    private List<OEDataRow> mDeliveredRecordsList = new ArrayList<>();
    private List<OEDataRow> mTotalRecordsList = new ArrayList<>();
    private Adapter adapter;
    static OEUser userdata = null;
    static ViewPager viewPager;
    private TabLayout tabs;
    private DonutProgress outlet_progress, delivery_progress;
    /**
     * Child fragment manager of the latest instance; setupViewPager builds the tab adapter on it,
     * so the Pending and Delivered pages are nested inside this fragment.
     */
    static FragmentManager mFragmentManager;
    private TextView tvProgress, tvProgressText, tvOutstandingText;
    private LinearLayout layoutPicklist, layoutDistance, layoutEOD,layoutOutStanding,layoutOutlet,layoutDelivered;

    private ImageView ivPicklist, ivEOD;
    /**
     * Static plan id read by LoadData, both popups, LoadWeeklyIndicators and DoRetailerSync; 0
     * selects invoices whose inv_dp_id is NULL. onCreate overwrites it only when the arguments
     * contain id, so an instance created without that key keeps the value left by an earlier one.
     */
    public static int delivery_plan_id = 0;
    /**
     * Running total of amount_total over the selected invoices: selectRetailersInSequence adds
     * each row to it, and LoadData sets it back to 0 before selecting, so reloading does not stack
     * totals.
     */
    private Double amount = 0.0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        userid = OEUser.current(getActivity()).getUserId();
        userdata = OEUser.current(getActivity());
        // The arguments decide both the sync date and the plan; when no sync_date key is present,
        // OEDate.getDay() supplies today's day instead.
        bundle = this.getArguments();
        if (bundle != null && bundle.containsKey("sync_date"))
            syncDate = bundle.getString("sync_date");
        else
            syncDate = OEDate.getDay();
        if (bundle != null && bundle.containsKey("id")) {
            delivery_plan_id = bundle.getInt("id");
        }

    }
    /**
     * Starts a DoRetailerSync for one retailer row, passing the TextView that should show that
     * retailer's refreshed outstanding balance once the task finishes.
     */
    public static void requestRetailerSync(Context context, OEDataRow retailerrow, Fragment thisfragment, TextView thisoutstaning, String thisstate) {
        new DoRetailerSync(context, retailerrow, thisfragment, thisoutstaning, thisstate).execute();
    }

    /**
     * Shows a blocking progress dialog, re-syncs one retailer and its outstanding balance off the
     * UI thread, and then, in onPostExecute on the UI thread, writes the retailer's new balance
     * and recomputes the plan-wide total into the static tvOutstanding.
     */
    public static class DoRetailerSync extends AsyncTask<Integer, Integer, Integer> {

        OEDataRow retailerrow;
        Context context;
        ProgressDialog pd;
        Fragment thisfragment;
        String thisstate;
        AppScope scope;
        TextView thisoutstaning, thistotaloutstanding;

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
        protected Integer doInBackground(Integer... urls) {
            int count = 0;
            try {
                // The retailer sync count is the task result; if the sync throws, the exception is
                // printed, the balance step below is skipped and the result stays 0.
                count = RetailerService.PerformSingleRetailerSync(context, retailerrow.getInt("id"), false);
                // An empty calling_from makes syncOutBalance take the partner id from the row's
                // own id column, which fits because retailerrow is a retailer record rather than
                // an invoice.
                syncOutBalance(retailerrow, context, "");

            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // Without the feature_outstanding module nothing is redrawn; the method only
                // dismisses the dialog.
                if (ModulesConfig.IsInstalled("feature_outstanding", context)) {
                    // Reads the retailer again from the database so the balance that
                    // syncOutBalance just stored is shown, not the older value carried in
                    // retailerrow.
                    OEDataRow newrow = (new RetailerDB(context)).select(retailerrow.getInt("id"));
                    thisoutstaning.setText(MainActivity.currency_symbol + MathHelper.roundFloat(newrow.getFloat("calculated_out_balance")));
                    String query;


                    // Sums each partner's balance once across the plan's non-cancelled invoices:
                    // grouping by partner_id stops a retailer with three invoices from being
                    // counted three times. Example: partners 4 and 9 with balances 120.5 and 30
                    // give 150.5. The plan filter matches the one LoadData builds from
                    // delivery_plan_id.
                    query = "select distinct so.partner_id, coalesce(p.calculated_out_balance, 0) from account_invoices as so" +
                            " left join res_retailer as p on so.partner_id = p.id where so.state != 'cancel' and "
                            + (delivery_plan_id == 0 ? " so.inv_dp_id IS NULL" : " so.inv_dp_id = " + delivery_plan_id) +
                            " group by so.partner_id order by so.partner_id asc";

                    Cursor cursor = (new RetailerDB(context)).RawQuery(query);
                    Float out_balance = 0F;
                    if (cursor.moveToFirst()) {
                        do {
                            out_balance = out_balance + cursor.getFloat(1);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    // The sum is written with Float.toString, so the example above shows as 150.5
                    // with no currency symbol.
                    tvOutstanding.setText(Float.toString(out_balance));
                }
            } catch (Exception e) {
                Log.e("RetailActionDialog", e.getMessage());
            }
            // Placed after the try block so the dialog closes even when the refresh above throws.
            pd.dismiss();
            super.onPostExecute(result);
        }
    }


    /**
     * Fetches one retailer's outstanding and tcb balances from the server and stores them on the
     * local res_retailer row. It returns success when the outstanding feature is off or the values
     * were stored, the server's error text, failed when the result has neither error nor records,
     * or the exception message. calling_from total means orderRow is an invoice and the partner is
     * its retailer_id; any other value treats orderRow as a retailer and uses its id.
     */
    public static String syncOutBalance(OEDataRow orderRow, Context context, String calling_from) {
        if (!ModulesConfig.IsInstalled("feature_outstanding", context))
            return "success";
        try {
            // Local payment rows with negative ids that belong to the current user are uploaded
            // through OrdersService.UploadOrders before the balance is requested.
            if ((new SaleOrderPaymentDB(context)).selectRaw("id < 0 and user_id = " + (OEUser.current(context)).getUserId()).size() > 0) {
                OrdersService.UploadOrders(context);
            }
            JSONObject jObject = new JSONObject();
            if (calling_from.equals("total")) {
                jObject.put("partnerid", orderRow.getM2ORecord("retailer_id").getID());
            } else {
                jObject.put("partnerid", orderRow.getInt("id"));
            }
            jObject.put("type", "S");
            // Calls the server method getOutBalanceNew through RetailerDB; a null response, a null
            // inner object or a missing result falls through to the failed return.
            OdooSyncResponse syncResponse = (new RetailerDB(context).callMethod("getOutBalanceNew", jObject, new OdooSyncResponse()));
            if (syncResponse != null && syncResponse.get() != null && syncResponse.get().result != null) {
                OdooResult result = syncResponse.get().result;
                if (result != null && result.has("error")) {
                    return result.getString("error");
                } else if (result != null && result.has("records")) {
                    // Only the first record of the result is read, and both balances are stored
                    // exactly as the strings the server returned.
                    String out_balance = ((JSONObject) result.getSyncRecordsJSONArray().get(0)).getString("out_balance");
                    String tcb_balance = ((JSONObject) result.getSyncRecordsJSONArray().get(0)).getString("tcb");
                    OEValues values = new OEValues();
                    values.put("calculated_out_balance", out_balance);
                    values.put("tcb", tcb_balance);
                    if (calling_from.equals("total")) {
                        new RetailerDB(context).update(values, orderRow.getM2ORecord("retailer_id").getID(), null);
                    } else {
                        new RetailerDB(context).update(values, orderRow.getInt("id"), null);
                    }
                    return "success";
                }
            }
            return "failed";

        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

    }

    /**
     * Builds a centred summary popup either for an invoice delivery plan (calling_from
     * delivery_plan, where reference_id is an inv_dp_id) or for a beat schedule (beat_schedule,
     * where reference_id is a schedule_id). Each branch runs four local queries, for payments
     * collected, value delivered and the count of return or damaged lines, with credit as the
     * difference of the first two, plus a per-product table. Being static, it works from the
     * passed context alone and reaches the activity through AppScope.
     */
    public static void showEODPopup(final Context context, final int reference_id, final String calling_from) {
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {

            // Rows of the product table; final because the button's background callable hands this
            // same list to updateStock.
            final List<OEDataRow> itemlist = new ArrayList<>();
            View popupView = null;
            // created up front so the button listeners can dismiss it
            final PopupWindow popupWindow = new PopupWindow(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvPayment, tvCredit, tvStock, tvReturned, tvPaymentText, tvCreditText, tvStockText, tvReturnedText, tvEodText, tvPendingStock, tvPickedStock, tvPending, tvProductCode, tvDelivered;
            RecyclerView lvPendingList;
            PendingStockAdapter eodadapter;
            Button btn_ok;
            CheckBox chk_update_stock;
            Typeface tf, tf1,tf_bold;
            NestedScrollView scrollView;
            LinearLayout layoutNoPending, layoutPending, layoutOrdered, layoutDelivered, layoutProductName, layoutPendingList, layoutProduct;
            // Delivery-plan variant: its figures are filtered on inv_dp_id, and it can stamp the
            // plan closed.
            if (calling_from.equals("delivery_plan")) {
                popupView = layoutInflater.inflate(R.layout.delivery_plan_eod, null);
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

                final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);

                // Fonts are created from assets on every call to the popup, one semi-bold, one
                // regular and one bold.
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                tf1 = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
                tf_bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

                tvPayment.setTypeface(tf);
                tvCredit.setTypeface(tf);
                tvStock.setTypeface(tf);
                tvReturned.setTypeface(tf);
                tvPaymentText.setTypeface(tf);
                tvCreditText.setTypeface(tf);
                tvStockText.setTypeface(tf);
                tvReturnedText.setTypeface(tf);
                tvEodText.setTypeface(tf_bold);
                tvPending.setTypeface(tf_bold);
                tvProductCode.setTypeface(tf);
                tvPendingStock.setTypeface(tf);
                tvPickedStock.setTypeface(tf);
                btn_ok.setTypeface(tf);

                // Only this variant shows the update-stock checkbox; the beat-schedule variant
                // hides it.
                tvEodText.setText("Closing Summary Stock");
                btn_ok.setText("End Delivery Plan");
                chk_update_stock.setVisibility(View.VISIBLE);

                // Counts the full amount_total of invoices that are both delivered and marked
                // paid. Example: delivered invoices of 500 (paid) and 300 (unpaid) give payments
                // 500, delivered value 800 and credit 300.
                String all_payments_query = "Select coalesce(sum(so.amount_total),0)" +
                        " from account_invoices as so" +
                        " where so.state != 'cancel' and so.inv_dp_id = " + reference_id + " and so.d_status = 'delivered' and so.p_status = 'paid'";

                String all_orders_query = "Select coalesce(sum(amount_total),0) as total_amount from " +
                        "account_invoices where state != 'cancel' and d_status = 'delivered' and inv_dp_id = " + reference_id;
                // Counts return or damaged lines, not quantities: two damaged lines of 10 units
                // each report 2.
                String order_returns_query = "Select count(sol.id) as damaged from account_invoice_lines as sol inner join " +
                        "account_invoices as so on so.id = sol.invoice_id " +
                        "where so.state != 'cancel' and (sol.type = 'return' or sol.type = 'damaged') and so.inv_dp_id = " + reference_id;
                // Gives one row per product code. picked_qty is the line quantity summed over all
                // the plan's invoices, and product_uom_qty the sum over delivered invoices only,
                // both multiplied by the unit's factor_inv. The left joins mean an invoice with no
                // lines contributes a row whose code is null and whose quantities coalesce to 0.
                String products_query = "select" +
                        " distinct pp.default_code, pp.name as product_name, pp.id as product_id, pp.uom_id as unit_id," +
                        " uom.name, coalesce(sum(sol.quantity) * uom.factor_inv, 0) as picked_qty," +
                        " (Select coalesce(sum(sl.quantity) * uom.factor_inv,0) from account_invoices as s" +
                        " left join account_invoice_lines as sl on sl.invoice_id = s.id" +
                        " left join product_product as p on p.id = sl.product_id" +
                        " where s.state != 'cancel' and p.default_code = pp.default_code and s.d_status = 'delivered' and s.inv_dp_id = " + reference_id + " ) as product_uom_qty" +
                        " from account_invoices as so left join account_invoice_lines as sol on sol.invoice_id = so.id" +
                        " left join product_product as pp on pp.id = sol.product_id" +
                        " left join product_uom as uom on uom.id = pp.uom_id " +
                        " where so.state != 'cancel' and so.inv_dp_id = " + reference_id + " group by pp.default_code";

                // Names must match the query's aliases, because createRowData reads each value
                // from the cursor by column name and field type.
                List<OEColumn> cols = new ArrayList<>();
                cols.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));
                cols.add(new OEColumn("product_name", "product name", BaseFields.varchar(50)));
                cols.add(new OEColumn("product_uom_qty", "delivered quantity", BaseFields.integer()));
                cols.add(new OEColumn("picked_qty", "picked quantity", BaseFields.integer()));
                cols.add(new OEColumn("name", "uom", BaseFields.varchar(50)));
                cols.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
                cols.add(new OEColumn("unit_id", "unit_id", BaseFields.integer()));
                Cursor cursor = (new AccountInvoiceLinesDB(context)).RawQuery(products_query);
                // The list is shown and the empty-state view hidden even when the query returns no
                // rows.
                lvPendingList.setVisibility(View.VISIBLE);
                layoutNoPending.setVisibility(View.GONE);
                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : cols) {
                            row.put(col.getName(), (new AccountInvoiceLinesDB(context).createRowData(col, cursor)));
                        }
                        itemlist.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                eodadapter = new PendingStockAdapter(context, itemlist,calling_from);
                lvPendingList.setAdapter(eodadapter);
                lvPendingList.setNestedScrollingEnabled(true);
                eodadapter.notifyDataSetChanged();
                lvPendingList.setLayoutManager(mLayoutManager);
                Double all_payments = 0.0, all_orders = 0.0, orders_returns = 0.0, payments_credit = 0.0;
                Cursor cursor1 = (new AccountInvoiceLinesDB(context)).RawQuery(all_payments_query);
                if (cursor1.moveToFirst()) {
                    all_payments = cursor1.getDouble(0);
                }
                cursor1.close();
                // A total that is not positive is shown as 0.00 rather than passed through
                // roundConfig.
                tvPayment.setText(all_payments > 0.0 ? "" + MathHelper.roundConfig("" + all_payments) : "0.00");

                Cursor cursor2 = (new AccountInvoiceLinesDB(context)).RawQuery(all_orders_query);
                if (cursor2.moveToFirst()) {
                    all_orders = cursor2.getDouble(0);
                }
                cursor2.close();
                tvStock.setText(all_orders > 0.0 ? "" + MathHelper.roundConfig("" + all_orders) : "0.00");

                // Credit is the delivered value not covered by paid invoices; a negative
                // difference is also shown as 0.00.
                payments_credit = all_orders - all_payments;
                tvCredit.setText(payments_credit > 0.0 ? "" + MathHelper.roundConfig("" + payments_credit) : "0.00");

                Cursor cursor3 = (new AccountInvoiceLinesDB(context)).RawQuery(order_returns_query);
                if (cursor3.moveToFirst()) {
                    orders_returns = (double) cursor3.getInt(0);
                }
                cursor3.close();

                // The count was read with getInt, so the Double holds a whole number and intValue
                // loses nothing.
                tvReturned.setText(Integer.toString(orders_returns.intValue()));
                btn_ok.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // PerformAsyncTask receives a work callable and a follow-up callable;
                        // popupWindow.dismiss below is called straight after this call, not when
                        // the work finishes.
                        PerformAsyncTask(context, "Ending Delivery Plan", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                // The stock refresh is optional and runs before the plan is
                                // closed.
                                if (chk_update_stock.isChecked()) {
                                    updateStock(context, itemlist, calling_from);
                                }
                                if (calling_from.equals("delivery_plan")) {
                                    OEValues updateValues = new OEValues();
                                    // Stamping closing_time is what makes LoadData switch the EOD
                                    // icon to completed for this plan.
                                    updateValues.put("closing_time", OEDate.getDate());
                                    (new DeliveryplanDB(context)).update(updateValues, reference_id);
                                    // Both syncs run after the local closing_time write.
                                    DeliveryplanDB.performSyncData(context);
                                    PickListService.performSyncData(context);
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                LocationTracker mLocationTracker = LocationTracker.getInstance();
                                mLocationTracker.CheckLocationUpdateStatus();
                                // Precondition: the fragment in R.id.mainframe must still be an
                                // InvoiceDelivaryPlan when the work finishes, or this cast throws.
                                if (calling_from.equals("delivery_plan"))
                                    ((InvoiceDelivaryPlan) new AppScope(context).main().getSupportFragmentManager().findFragmentById(R.id.mainframe)).LoadData(context);
                                return null;
                            }
                        });
                        popupWindow.dismiss();
                    }
                });
            } else if (calling_from.equals("beat_schedule")) {
                // Beat-schedule variant: every figure is filtered on schedule_id instead of
                // inv_dp_id.
                popupView = layoutInflater.inflate(R.layout.beat_summary_header, null);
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
                // In this layout the ordered column is tvOrdered, but it is kept in the same
                // tvPickedStock variable as the other branch uses.
                tvPickedStock = (TextView) popupView.findViewById(R.id.tvOrdered);
                btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
                layoutNoPending = (LinearLayout) popupView.findViewById(R.id.layoutNoPending);
                chk_update_stock = (CheckBox) popupView.findViewById(R.id.chk_update_stock);
                tvDelivered = (TextView) popupView.findViewById(R.id.tvDelivered);

                layoutProductName = (LinearLayout) popupView.findViewById(R.id.layoutProductName);
                layoutOrdered = (LinearLayout) popupView.findViewById(R.id.layoutOrdered);
                layoutDelivered = (LinearLayout) popupView.findViewById(R.id.layoutDelivered);
                layoutPending = (LinearLayout) popupView.findViewById(R.id.layoutPending);

                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);

                scrollView = (NestedScrollView) popupView.findViewById(R.id.scrollView);

                scrollView.setFillViewport(true);

                tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
                tf_bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

                tvPayment.setTypeface(tf);
                tvCredit.setTypeface(tf);
                tvStock.setTypeface(tf);
                tvReturned.setTypeface(tf);
                tvPaymentText.setTypeface(tf);
                tvCreditText.setTypeface(tf);
                tvStockText.setTypeface(tf);
                tvReturnedText.setTypeface(tf);
                tvEodText.setTypeface(tf_bold);
                tvPending.setTypeface(tf_bold);
                tvProductCode.setTypeface(tf);
                tvPendingStock.setTypeface(tf);
                tvDelivered.setTypeface(tf);
                tvPickedStock.setTypeface(tf);
                btn_ok.setTypeface(tf);

                tvEodText.setText("Beat Schedule Summary");
                btn_ok.setText("Close Summary");
                // The checkbox is hidden and unchecked, so the isChecked test in this branch's
                // button handler is false and updateStock does not run.
                chk_update_stock.setVisibility(View.GONE);
                chk_update_stock.setChecked(false);

                // The weights keep the row close to one: with the stock module, 0.20 + 3 × 0.26 =
                // 0.98 and the pending column shows; without it, 0.30 + 2 × 0.35 = 1.00 and the
                // pending column is hidden.
                if (ModulesConfig.IsInstalled("module_stock", context)) {
                    layoutPending.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.20f);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.26f);
                    layoutProductName.setLayoutParams(params1);
                    layoutOrdered.setLayoutParams(params2);
                    layoutDelivered.setLayoutParams(params2);
                    layoutPending.setLayoutParams(params2);
                } else {
                    layoutPending.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.30f);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.35f);
                    layoutProductName.setLayoutParams(params1);
                    layoutOrdered.setLayoutParams(params2);
                    layoutDelivered.setLayoutParams(params2);
                }
                // Unlike the delivery-plan branch, payments here are summed from
                // sale_order_payments rows linked to the schedule's delivered, paid invoices, so
                // the figure is the recorded payment amount rather than the invoice total.
                String all_payments_query = "Select coalesce(sum(sop.amount),0) " +
                        "from sale_order_payments as sop inner join account_invoices as so on so.id = sop.order_id " +
                        "where so.state != 'cancel' and so.schedule_id = " + reference_id + " and so.d_status = 'delivered' and so.p_status = 'paid'";


                String all_orders_query = "Select coalesce(sum(amount_total),0) as total_amount from " +
                        "account_invoices where state != 'cancel' and d_status = 'delivered' and schedule_id = " + reference_id;
                String order_returns_query = "Select count(sol.id) as damaged from account_invoice_lines as sol inner join " +
                        "account_invoices as so on so.id = sol.invoice_id " +
                        "where so.state != 'cancel' and (sol.type = 'return' or sol.type = 'damaged') and so.schedule_id = " + reference_id;
                // Per product code: current_stock comes from territory_product, matched through
                // territory_product_stock on territory, distributor and product. delivered sums
                // delivered invoices, and ordered_qty sums all non-cancelled invoices of the
                // schedule, the last two scaled by factor_inv. The outer filter groups only normal
                // lines, so return and damaged lines get no row of their own.
                String products_query = "select " +
                        "distinct pp.default_code, pp.name as product_name, pp.id as product_id, pp.uom_id as unit_id, " +
                        "uom.name, coalesce(tp.total_quantity ,0) as current_stock, " +
                        "(Select coalesce(sum(sl.quantity) * uom.factor_inv ,0) from account_invoices as s left join account_invoice_lines as sl on sl.invoice_id = s.id left join product_product as p on p.id = sl.product_id " +
                        "where s.state != 'cancel' and p.default_code = pp.default_code and s.d_status = 'delivered' and s.schedule_id = " + reference_id + " ) as delivered, " +
                        "(Select coalesce(sum(sl.quantity) * uom.factor_inv ,0) from account_invoices as s left join account_invoice_lines as sl on sl.invoice_id = s.id left join product_product as p on p.id = sl.product_id " +
                        "where s.state != 'cancel' and p.default_code = pp.default_code and s.schedule_id = " + reference_id + " ) as ordered_qty from " +
                        "account_invoices as so left join account_invoice_lines as sol on sol.invoice_id = so.id " +
                        "left join product_product as pp on pp.id = sol.product_id " +
                        "left join product_uom as uom on uom.id = pp.uom_id " +
                        "left join territory_product_stock as tps on tps.product_id = pp.id " +
                        "left join territory_product as tp on tp.territory_id = tps.territory_id and tp.distributor_id = tps.distributor_id and tp.product_id = tps.product_id " +
                        "left join delivery_plan_picklist  as dpp on dpp.product_code = pp.default_code " +
                        "where so.state != 'cancel' and so.schedule_id = " + reference_id + " and sol.type = 'normal' group by pp.default_code";

                // Column names must match the aliases above, including current_stock, delivered
                // and ordered_qty, which the delivery-plan table does not have.
                List<OEColumn> cols = new ArrayList<>();
                cols.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));
                cols.add(new OEColumn("product_name", "product name", BaseFields.varchar(50)));
                cols.add(new OEColumn("current_stock", "current_stock", BaseFields.integer()));
                cols.add(new OEColumn("delivered", "delivered quantity", BaseFields.integer()));
                cols.add(new OEColumn("ordered_qty", "ordered_qty quantity", BaseFields.integer()));
                cols.add(new OEColumn("name", "uom", BaseFields.varchar(50)));
                cols.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
                cols.add(new OEColumn("unit_id", "unit_id", BaseFields.integer()));

                Cursor cursor = (new AccountInvoiceLinesDB(context)).RawQuery(products_query);
                lvPendingList.setVisibility(View.VISIBLE);
                layoutNoPending.setVisibility(View.GONE);
                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : cols) {
                            row.put(col.getName(), (new AccountInvoiceLinesDB(context).createRowData(col, cursor)));
                        }
                        itemlist.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();

                // Same arithmetic as the delivery-plan branch: credit = delivered value -
                // payments, shown as 0.00 when it is not positive.
                Double all_payments = 0.0, all_orders = 0.0, orders_returns = 0.0, payments_credit = 0.0;

                Cursor cursor1 = (new AccountInvoiceLinesDB(context)).RawQuery(all_payments_query);
                if (cursor1.moveToFirst()) {
                    all_payments = cursor1.getDouble(0);
                }
                cursor1.close();
                tvPayment.setText(all_payments > 0.0 ? "" + MathHelper.roundConfig("" + all_payments) : "0.00");

                Cursor cursor2 = (new AccountInvoiceLinesDB(context)).RawQuery(all_orders_query);
                if (cursor2.moveToFirst()) {
                    all_orders = cursor2.getDouble(0);
                }
                cursor2.close();
                tvStock.setText(all_orders > 0.0 ? "" + MathHelper.roundConfig("" + all_orders) : "0.00");

                payments_credit = all_orders - all_payments;
                tvCredit.setText(payments_credit > 0.0 ? "" + MathHelper.roundConfig("" + payments_credit) : "0.00");

                Cursor cursor3 = (new AccountInvoiceLinesDB(context)).RawQuery(order_returns_query);
                if (cursor3.moveToFirst()) {
                    orders_returns = (double) cursor3.getInt(0);
                }
                cursor3.close();

                tvReturned.setText(Integer.toString(orders_returns.intValue()));
                // calling_from is beat_schedule here, so the delivery_plan blocks in both
                // callables are skipped; a click starts the task without any closing step and
                // dismisses the popup.
                btn_ok.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        PerformAsyncTask(context, "Ending Delivery Plan", new Callable<String>() {
                            @Override
                            public String call() throws Exception {

                                if (chk_update_stock.isChecked()) {
                                    updateStock(context, itemlist, calling_from);
                                }
                                if (calling_from.equals("delivery_plan")) {
                                    OEValues updateValues = new OEValues();
                                    updateValues.put("closing_time", OEDate.getDate());
                                    (new DeliveryplanDB(context)).update(updateValues, reference_id);
                                    DeliveryplanDB.performSyncData(context);
                                    PickListService.performSyncData(context);
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                if (calling_from.equals("delivery_plan"))
                                    new InvoiceDelivaryPlan().LoadData(context);
                                return null;
                            }
                        });
                        popupWindow.dismiss();
                    }
                });
            }
            // popupView comes from whichever of the two branches above matched calling_from.
            popupWindow.setContentView(popupView);

            // Dismissing clears the dim that is set on the main frame's foreground, alpha 220,
            // just before the popup is shown.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);

                }
            });
            // The background drawable is set together with focusable and outside-touchable, so a
            // tap outside the popup dismisses it.
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOutsideTouchable(true);
            new AppScope(context).main().mainframe.getForeground().setAlpha(220);
            // Shown centred over the activity's drawer layout, with no offset.
            popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER, 0, 0);
        } catch (Exception ex) {

            // Failures are logged through aLog; if building fails before showAtLocation, no popup
            // appears.
            aLog.error(ex.getMessage());
        }

    }


    /**
     * Makes sure beat-plan retailers exist locally before loading. When the beat_plan_retailer
     * table is empty, it pulls each team beat plan's retailers from the server and then runs
     * LoadData in the follow-up; otherwise it calls LoadData at once.
     */
    public void RefreshPage(final Context context) {
        try {

            if ((new BeatPlanRetailerDB(context)).select().size() == 0) {
                // The beat ids are read before the task is started, and the callable uses that
                // final list.
                final List<OEDataRow> beatids = new BeatPlanDB(context).getMyTeamBeatPlans();
                PerformAsyncTask(mContext, "Syncing Retailers..", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        if (beatids.size() > 0) {
                            try {
                                final BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);

                                for (final OEDataRow beat : beatids) {
                                    ODomain domain = new ODomain();
                                    domain.add("beat_plan_id", "=", beat.getInt("id"));
                                    // Each pull is filtered to one beat. The callback passed with
                                    // it deletes that beat's rows that have sync_status 0 and an
                                    // empty error_status, then returns true.
                                    bprdb.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                                        @Override
                                        public boolean SyncHandleCallBack(OdooResult result) {
                                            bprdb.RemoveDataRaw("sync_status =0 and error_status='' and beat_plan_id = " + beat.getInt("id"));
                                            return true;
                                        }
                                    });

                                }
                            } catch (LogHandledExecption e) {
                                aLog.error(e.getMessage());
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
     * Rebuilds every dashboard figure from the local database. It selects the plan's invoices,
     * tags each with a distance, splits them by d_status, sums distinct partner balances, sorts,
     * sets icons and progress, hands the lists to the tab fragments and recomputes the route
     * length. It sets views directly, so callers run it from the UI-side follow-ups or
     * onPostExecute.
     */
    private void LoadData(Context context) throws Exception {
        List<Integer> lisOrderIds = new ArrayList<>();
        // Reset before selectRetailersInSequence adds each invoice's amount_total to it.
        amount = 0.0;
        Double outstanding = 0.0;
        mOrdersPendingList = new ArrayList<>();
        mOrdersDeliveredList = new ArrayList<>();
        mDeliveredRecordsList = new ArrayList<>();
        mPendingRecordsList = new ArrayList<>();

        if (delivery_plan_id == 0) {
            mTotalRecordsList = selectRetailersInSequence(context, " so.inv_dp_id IS NULL");
            layoutDistance.setVisibility(View.VISIBLE);

            // Three equal weights of 0.33 share the row among the delivered, outlet and distance
            // blocks, and the EOD block is hidden for the unplanned view.
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.33f);
            layoutDelivered.setLayoutParams(params2);
            layoutOutlet.setLayoutParams(params2);
            layoutDistance.setLayoutParams(params2);

            layoutEOD.setVisibility(View.GONE);
        } else {
            mTotalRecordsList = selectRetailersInSequence(context, " so.inv_dp_id = " + delivery_plan_id);
        }

        if (mTotalRecordsList.size() > 0) {
            for (OEDataRow row1 : mTotalRecordsList) {
                // The invoice ids are collected for the outstanding-balance IN clause below.
                lisOrderIds.add(row1.getInt("id"));
                Double partnerlatitude = 0.0;
                Double partnerlongitude = 0.0;
                // Coordinates default to 0.0 when the row lacks them; a retailer whose latitude
                // and longitude are both 0 keeps distance 0 and sorts first.
                if (row1.hasField("partner_latitude")) {
                    partnerlatitude = Double.parseDouble(row1.get("partner_latitude").toString());
                }
                if (row1.hasField("partner_longitude")) {
                    partnerlongitude = Double.parseDouble(row1.get("partner_longitude").toString());
                }
                // getDistanceTo is given longitude first. Its result is then divided by 1000 with
                // long division, so 2750 m is stored as 2.0 and anything under 1 km as 0.0.
                long distance = 0;
                if (partnerlatitude != 0.0 || partnerlongitude != 0.0)
                    distance = MainActivity.getLocationTracker().getDistanceTo(partnerlongitude, partnerlatitude);

                // distance in whole kilometres
                row1.put("delivery_distance", (float) (distance / 1000));
                // Any d_status other than delivered, compared case-insensitively, places the row
                // in the pending list.
                if ((row1.getString("d_status")).equalsIgnoreCase("delivered")) {
                    mDeliveredRecordsList.add(row1);
                } else
                    mPendingRecordsList.add(row1);
            }

            // Counts each partner's calculated_out_balance once across the selected invoices. The
            // id list prints as [12, 15] and becomes 12, 15 for the IN clause; this code runs only
            // when at least one invoice was found, so the clause is never empty.
            String query1 = "select distinct s.partner_id, coalesce(p.calculated_out_balance,0) as outstanding" +
                    " from account_invoices s inner join res_retailer as p on p.id = s.partner_id " +
                    " where s.state != 'cancel' and s.id in (" + lisOrderIds.toString().replace("[", "").replace("]", "") + ")" +
                    " group by s.partner_id order by s.partner_id asc";

            Cursor cursor = (new AccountInvoicesDB(mContext)).RawQuery(query1);
            if (cursor.moveToFirst()) {
                do {
                    outstanding = outstanding + cursor.getDouble(1);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Both lists are sorted ascending by the whole-kilometre value; Collections.sort is
        // stable, so retailers in the same kilometre keep their date_invoice order.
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

        // The icons apply only to a real plan: the picklist icon shows completed when any
        // PickListDB row has this dp_id, and the EOD icon does so when the plan row has a non-null
        // closing_time.
        if (delivery_plan_id != 0) {
            if ((new PickListDB(context)).selectRaw("dp_id = " + delivery_plan_id).size() > 0) {
                ivPicklist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_completed_action));
            } else {
                ivPicklist.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_before_picklist));
            }
            OEDataRow dprow = (new DeliveryplanDB(context)).select(delivery_plan_id);
            if (dprow != null) {
                if (!dprow.hasField("closing_time") || dprow.getString("closing_time") == null) {
                    ivEOD.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_before_eod));
                } else {
                    ivEOD.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_completed_action));
                }

            }
        }
        int total_retailers = mTotalRecordsList.size();
        int order_taken = mDeliveredRecordsList.size();
        Double percentage = 0.0;
        String outlet_percentage = "0";

        // Integer division truncates: 2 delivered of 3 gives 200 / 3 = 66, shown as 66.0%.
        // outlet_percentage is total*100/total, so any non-empty list fills the outlet donut to
        // 100 and an empty one leaves it at 0.
        if (total_retailers > 0) {
            int value = order_taken * 100;
            percentage = Double.valueOf(value / total_retailers);
            int outlet = total_retailers * 100;
            outlet_percentage = Integer.toString(Math.round(outlet / total_retailers));

        }
        outlet_progress.setDonut_progress(outlet_percentage);
        // The outlet donut's text is the invoice count, not a percentage.
        outlet_progress.setText(Long.toString(total_retailers));

        delivery_progress.setDonut_progress(Integer.toString(percentage.intValue()));
        delivery_progress.setText(percentage + "%");

        // amount was accumulated during selectRetailersInSequence and is rounded to two decimals
        // here.
        tvValue.setText(MathHelper.round(amount, 2).toString());
        String outlbreakup = outstanding > 0.0 ? "" + MathHelper.roundConfig("" + outstanding) : "0.00";
        tvOutstanding.setText(outlbreakup);
        // Writes into static views and adapters of DelivaryPending and DelivaryCompleted;
        // precondition: those fields must already be set, which depends on the tab fragments
        // having created their views.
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
        // The route length is computed from the freshly sorted pending list, so the route visits
        // the nearest whole-kilometre group first.
        calculatedistance(mPendingRecordsList, context);

    }



    @Override
    public void raiseSyncFinish(final Context context, Intent intent) {
        try {
            RefreshPage(context);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        return null;
    }


    @Override
    public Object databaseHelper(Context context) throws Exception {

        return new DeliveryplanDB(context);
    }


    @Override
    protected String setFragmentTitle() {
        return "Delivery Plan";
    }



    /**
     * Runs one joined query over non-cancelled invoices, their retailer and the retailer's
     * beat_plan_retailer row, filtered by condition, which is appended to the SQL as given, and
     * ordered by invoice date. Invoices whose retailer has no name are excluded. Each cursor row
     * becomes an OEDataRow keyed by the column list; a failing query returns the rows gathered so
     * far, and each row's amount_total is added to the amount field.
     */
    public List<OEDataRow> selectRetailersInSequence(Context context, String condition) {
        List<OEDataRow> lisofData = new ArrayList<>();
        Cursor cursor;
        try {
            String query = "select so.id, so.state, so.amount_total, r.id as retailer_id, r.street, r.street2, r.zip, r.mid, r.sync_status, r.calculated_out_balance, r.out_balance, r.create_time, r.is_landmark, r.error_status, r.name, r.order_taken, r.noorder_taken, r.class_type, r.mobile, r.target, r.partner_latitude, r.partner_longitude,r.retailer_type, r.area_id,r.zone_id, bpr.weekly_indicator, so.d_status" +
                    " from account_invoices so" +
                    " LEFT JOIN res_retailer as r on so.partner_id = r.id" +
                    " LEFT JOIN beat_plan_retailer as bpr on so.partner_id = bpr.retailer_id " +
                    " where so.state != 'cancel' and " + condition + " AND r.name is not null  order by so.date_invoice ASC ";

            // Names must match the query's aliases; retailer_id, zone_id and area_id are read as
            // many-to-one links, so later code can call getM2ORecord on retailer_id.
            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("id", "id", BaseFields.integer()));
            cols.add(new OEColumn("retailer_id", "retailer id", BaseFields.manyToOne(new RetailerDB(context))));
            cols.add(new OEColumn("mid", "Mobile id", BaseFields.varchar(50)));
            cols.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
            cols.add(new OEColumn("create_time", "Create Time", BaseFields.datetime()));
            cols.add(new OEColumn("error_status", "Error", BaseFields.text()));
            cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
            cols.add(new OEColumn("order_taken", "Orders Taken", BaseFields.varchar(25)));
            cols.add(new OEColumn("noorder_taken", "No-Orders Taken", BaseFields.integer()));
            cols.add(new OEColumn("is_landmark", "Is Landmark", BaseFields.bool(false)));

            if (MainActivity.isPharma)
                cols.add(new OEColumn("is_doctor", "Is Doctor", BaseFields.bool(false)));
            cols.add(new OEColumn("class_type", "Class", BaseFields.varchar(50)));
            cols.add(new OEColumn("mobile", "Mobile", BaseFields.phone()));
            cols.add(new OEColumn("target", "Target", BaseFields.integer()));
            cols.add(new OEColumn("partner_latitude", "Latitude", BaseFields.location()));
            cols.add(new OEColumn("partner_longitude", "Longitude", BaseFields.location()));
            cols.add(new OEColumn("target", "Target", BaseFields.integer()));
            cols.add(new OEColumn("street", "Street", BaseFields.varchar(50)));
            cols.add(new OEColumn("street2", "Street 2", BaseFields.varchar(50)));
            cols.add(new OEColumn("zip", "Zip", BaseFields.zipcode()));
            cols.add(new OEColumn("retailer_type", "Retailer Type", BaseFields.integer()));
            cols.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(context), "", "area_id")));
            cols.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(context), "zone_id", "")));

            cols.add(new OEColumn("state", "order state", BaseFields.varchar(50)));

            cols.add(new OEColumn("amount_total", "total Amount", BaseFields.numeric()));
            cols.add(new OEColumn("calculated_out_balance", "calculated_out_balance", BaseFields.numeric()));
            cols.add(new OEColumn("out_balance", "out_balance", BaseFields.numeric()));
            cols.add(new OEColumn("weekly_indicator", "weekly indicator", BaseFields.varchar(50)));
            cols.add(new OEColumn("d_status", "deliery status", BaseFields.varchar(50)));

            cursor = (new BeatScheduleDB(context)).RawQuery(query);
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();

                    for (OEColumn col : cols) {
                        row.put(col.getName(), (new BeatScheduleDB(context).createRowData(col, cursor)));
                    }
                    // Side effect that LoadData relies on for the invoice-value figure.
                    amount = amount + row.getDouble("amount_total");
                    // When a row carries both retailer_id and beat_plan_id, its weekly_indicator
                    // is replaced by the one from the first matching beat_plan_retailer row.
                    if (row.hasField("retailer_id") && row.hasField("beat_plan_id")) {
                        BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                        List<OEDataRow> bprRow = bprdb.selectRaw("retailer_id = " + row.getM2ORecord("retailer_id").getID() + " and beat_plan_id = " + row.getM2ORecord("beat_plan_id").getID());
                        if (bprRow.size() > 0) {
                            String weekly_indicator = bprRow.get(0).getString("weekly_indicator");
                            row.put("weekly_indicator", weekly_indicator);
                        }
                    }
                    lisofData.add(row);

                } while (cursor.moveToNext());
            }
            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lisofData;
    }

    /**
     * Builds a fresh two-page adapter on the child fragment manager, Pending first and Delivered
     * second, and sets it on the static viewPager; calling it again replaces both pages with new
     * fragment instances.
     */
    private void setupViewPager(final Context context) {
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
     * Binds the tabs to viewPager after the adapter exists, so the tab titles come from
     * getPageTitle; the font change must follow because setupWithViewPager creates the tab views
     * it restyles.
     */
    private void initTabs(Context context) {
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setupWithViewPager(viewPager);
        changeTabsFont(context);
    }

    /**
     * Adds a Sync entry to the fragment's menu that syncs delivery plans and then rebuilds the
     * pager and data.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                try {
                    PerformAsyncTask(getActivity(), "Syncing Delivery Plan . . .",
                            new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    DeliveryplanDB.performSyncData(getActivity());

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    try {
                                        // After the sync, the pager, the tabs and the data are
                                        // rebuilt in that order; errors are printed and the
                                        // follow-up still returns null.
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

    /**
     * Walks the TabLayout's first child as the container of tab views and sets the bold font on
     * every direct TextView child of each tab; the inner loop assumes each child is a ViewGroup.
     */
    private void changeTabsFont(Context context) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
        ViewGroup vg = (ViewGroup) tabs.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(font, Typeface.BOLD);
                }
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position; addFragment
     * appends to both, so every page has a title at the same index.
     */
    public static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public Adapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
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
         * Swaps the page at postion, first giving it the bundle as arguments when one is passed,
         * and notifies the pager; postion must be an existing index or the list calls throw.
         */
        public void replaceFragment(Fragment fragment, String title, int postion, Bundle bundle) {
            if (bundle != null)
                fragment.setArguments(bundle);
            mFragmentList.remove(postion);
            mFragmentList.add(postion, fragment);
            mFragmentTitleList.set(postion, title);
            notifyDataSetChanged();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Downloads territory products for every territory id that ResTerritoryDB reports as synced;
     * errors are printed and swallowed, so the caller's plan-closing steps continue.
     */
    private static void updateStock(Context context, List<OEDataRow> productdata, String calling_from) {
        try {
            TerritoryProductDB.DownloadTerritoryProducts(context, new ResTerritoryDB(context).getSyncedIds());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Finds the dashboard views, sets their fonts, builds the tab pager and wires the click
     * handlers. The first data load is posted to the view's message queue, so it runs only after
     * this method has returned the inflated view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        mPref = new PreferenceManager(getActivity());
        viewmain = inflater.inflate(R.layout.fragment_delivery_plan_stats, container, false);
        NestedScrollView scrollView_parent = (NestedScrollView) viewmain.findViewById(R.id.nest_scrollview);
        scrollView_parent.setFillViewport(true);
        tabs = viewmain.findViewById(R.id.delivary_tabs);
        tabs.setVisibility(View.VISIBLE);
        viewPager =  viewmain.findViewById(R.id.delivary_viewpager);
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

        // Stored before setupViewPager runs, because that method reads the static field to build
        // the adapter.
        mFragmentManager = this.getChildFragmentManager();
        layoutPicklist = (LinearLayout) viewmain.findViewById(R.id.layoutPicklist);
        layoutEOD = (LinearLayout) viewmain.findViewById(R.id.layoutEOD);
        ivPicklist = (ImageView) viewmain.findViewById(R.id.ivPicklist);
        ivEOD = (ImageView) viewmain.findViewById(R.id.ivEOD);
        btnCalculate = (Button) viewmain.findViewById(R.id.btnCalculate);

        updateFont(context);
        // With the invoice delivery plan feature, the value label reads Invoice Value.
        if (ModulesConfig.IsInstalled("feature_invoice_delivery_plan", context)) {
            tvValueText.setText("Invoice Value");
        }
        setupViewPager(context);
        initTabs(context);
        // sortRetailers runs as the work callable with the scope's context; the follow-up callable
        // is empty, so this handler itself redraws nothing.
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PerformAsyncTask(context, "Calculating distance . . .",
                        new Callable<String>() {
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

        // calculatedistance runs as the work callable; it posts its own text update through
        // runOnUiThread, so the empty follow-up is enough.
        layoutDistance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PerformAsyncTask(context, "Calculating distance . . .",
                        new Callable<String>() {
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


        // Requests fresh outstanding balances for the selected retailers, then reloads the
        // dashboard so the new balances reach the summary.
        layoutOutStanding.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PerformAsyncTask(context, "Calculating Outstanding Balance . . .",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // Takes each selected invoice's retailer, so a retailer with
                                // several invoices appears several times in the list.
                                List<Object> retailerids = new ArrayList<>();
                                for (OEDataRow row : mTotalRecordsList) {
                                    retailerids.add(row.getM2ORecord("retailer_id").getID());
                                }
                                CustomerSupplierBalanceDB.GetOutstandingBalance(context, retailerids);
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
                // The pick list follows the static delivery_plan_id, so 0 lists unplanned
                // invoices.
                showPicklistPopup(delivery_plan_id);
            }
        });
        layoutEOD.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Opens the closing summary in delivery_plan mode for the current plan id.
                showEODPopup(context, delivery_plan_id, "delivery_plan");
            }
        });

        setHasOptionsMenu(true);
        SetAdditionalMenuButton();

        viewmain.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RefreshPage(context);
                    // LoadWeeklyIndicators ends with its own LoadData, so the dashboard is drawn
                    // again once the weekly indicators have been synced.
                    new LoadWeeklyIndicators(context).execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });


        return viewmain;
    }

    /**
     * Inner task. In the background it syncs weekly indicators for every locally stored beat plan
     * and reselects the plan's invoices into mTotalRecordsList. onPostExecute then calls LoadData
     * on the UI thread.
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
        protected List<OEDataRow> doInBackground(String... params) {
            List<Object> beatids = new ArrayList<>();

            try {
                // Every local beat plan is included, not only those linked to the current delivery
                // plan.
                List<OEDataRow> beatPlans = new BeatPlanDB(mContext).select();
                for (OEDataRow row : beatPlans) {
                    beatids.add(row.getInt("id"));
                }
                BeatScheduleDB.SyncWeeklyIndicator(context, beatids);

                // Builds the same plan filter as LoadData.
                String condition = (delivery_plan_id == 0 ? " so.inv_dp_id IS NULL" : " so.inv_dp_id = " + delivery_plan_id);

                mTotalRecordsList = selectRetailersInSequence(context, condition);

            } catch (LogHandledExecption ex) {
                aLog.error(ex.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Returns the field even after a failed sync; onPostExecute does not use the value and
            // reloads through LoadData.
            return mTotalRecordsList;

        }


        @Override
        protected void onPostExecute(List<OEDataRow> newlist) {
            super.onPostExecute(newlist);
            try {
                LoadData(context);
            } catch (Exception ex) {
                Log.e("NewBeatPlanRetailer", ex.getMessage());
            }
        }

    }

    /**
     * Applies the semi-bold font to the summary title and the bold font to every figure and its
     * label.
     */
    private void updateFont(Context context) {

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        Typeface tf_bold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");

        tvSummary.setTypeface(tf);
        tvOutlets.setTypeface(tf_bold);
        tvProgress.setTypeface(tf_bold);
        tvValue.setTypeface(tf_bold);
        tvOutstanding.setTypeface(tf_bold);
        tvOutletsext.setTypeface(tf_bold);
        tvValueText.setTypeface(tf_bold);
        tvProgressText.setTypeface(tf_bold);
        tvOutstandingText.setTypeface(tf_bold);
        tvTravelText.setTypeface(tf_bold);
        tvTravel.setTypeface(tf_bold);


    }

    /**
     * Estimates the route length for visiting the given retailers in list order. Starting at the
     * tracker's best location, it adds the straight-line distance to each retailer with non-zero
     * latitude and longitude and moves the start point there. Example: here to A 1200 m, then A to
     * B 800 m, gives 2000 m, which is 2 km before MathHelper.roundFloat formats it.
     */
    private void calculatedistance(List<OEDataRow> mRecordsList, Context context) {

        try {
            Location location1 = MainActivity.getLocationTracker().getBestLocation();

            double lat1 = location1.getLatitude();
            double lon1 = location1.getLongitude();
            double lat2, lon2;
            // Kept in a one-element array; finalDeviation copies the total so the Runnable can
            // read it.
            final float[] distance = {0};
            for (OEDataRow retailer : mRecordsList) {
                lat2 = Double.valueOf(retailer.get("partner_latitude").toString());
                lon2 = Double.valueOf(retailer.get("partner_longitude").toString());
                // Both coordinates must be non-zero here, a stricter test than LoadData's, which
                // computes a distance when either one is non-zero; a skipped retailer does not
                // move the start point.
                if (lat2 != 0.0 && lon2 != 0.0) {
                    // current position
                    Location loc1 = new Location("gps");
                    loc1.setLatitude(lat1);
                    loc1.setLongitude(lon1);

                    //create another object for destination location.
                    Location loc2 = new Location("gps");
                    loc2.setLatitude(lat2);
                    loc2.setLongitude(lon2);

                    //get the distance from here to there.
                    distance[0] = distance[0] + loc1.distanceTo(loc2);
                    lat1 = lat2;
                    lon1 = lon2;
                }


            }
            // Float division from metres to kilometres, so fractions such as 2.35 km are kept.
            distance[0] = distance[0] / 1000;


            final float finalDeviation = distance[0];
            // The text is set through runOnUiThread because this method is also called from a work
            // callable passed to PerformAsyncTask.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    tvTravel.setText(MathHelper.roundFloat(finalDeviation) + " KM");
                }
            });

        } catch (Exception ex) {
            // A null location or a missing coordinate ends the whole calculation; the error is
            // logged and tvTravel keeps its old text.
            aLog.error(ex.getMessage());
        }
    }


    @Override
    public void onDismiss() {
        // Any popup that uses this fragment as its dismiss listener causes a full reload.
        RefreshPage(context);
    }

    /**
     * Lists, per product code, the total quantity on the plan's non-cancelled invoices, or on
     * unplanned invoices when reference_id is 0 or less, together with distributor stock, in a
     * centred popup over a dimmed frame. The update-stock checkbox is hidden and unchecked, and
     * the OK button only closes the popup.
     */
    private void showPicklistPopup(int reference_id) {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.fragment_picklist, null);
        final ListView lvPickList = (ListView) popupView.findViewById(R.id.lvPickList);
        final TextView tvProductCode = (TextView) popupView.findViewById(R.id.tvProductCode);
        final LinearLayout layoutNoPicklist = (LinearLayout) popupView.findViewById(R.id.layoutNoPicklist);
        final Button btn_ok = (Button) popupView.findViewById(R.id.btn_ok);
        final CheckBox chk_update_stock = (CheckBox) popupView.findViewById(R.id.chk_update_stock);
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
        tvProductCode.setTypeface(tf);
        btn_ok.setTypeface(tf1);
        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        try {
            chk_update_stock.setChecked(false);
            chk_update_stock.setVisibility(View.GONE);
            final List<OEDataRow> itemlist = new ArrayList<>();
            String query;
            // Any positive id selects that plan; 0 or a negative id falls to the unplanned branch.
            if (reference_id > 0) {
                OEDataRow df = (new InvoiceDeliveryPlanDB(mContext)).select(reference_id);
                // product_uom_qty and picked_qty are the same sum of raw line quantities, not
                // scaled by factor_inv; coalesce turns a product with no territory stock row into
                // 0.
                query = "select distinct pp.default_code, pp.id as product_id, sum(sol.quantity) as product_uom_qty, " +
                        "sum(sol.quantity) as picked_qty, coalesce(tps.quantity,0) as distributor_stock, uom.id as unit_id, uom.name " +
                        " from account_invoices as so " +
                        " left join account_invoice_lines as sol on sol.invoice_id = so.id " +
                        " left join product_product as pp on pp.id = sol.product_id" +
                        " left join product_uom as uom on uom.id = pp.uom_id" +
                        " left join territory_product_stock as tps on tps.product_id = pp.id " +
                        " where so.state != 'cancel' and so.inv_dp_id = " + reference_id + "  group by pp.default_code";
                df.getM2ORecord("del_user_id").getID();

            } else {
                query = "select distinct pp.default_code, pp.id as product_id, sum(sol.quantity) as product_uom_qty, " +
                        "sum(sol.quantity) as picked_qty, coalesce(tps.quantity,0) as distributor_stock, uom.id as unit_id, uom.name" +
                        " from account_invoices as so" +
                        " left join account_invoice_lines as sol on sol.invoice_id = so.id" +
                        " left join product_product as pp on pp.id = sol.product_id" +
                        " left join product_uom as uom on uom.id = pp.uom_id" +
                        " left join territory_product_stock as tps on tps.product_id = pp.id" +
                        " where so.state != 'cancel' and so.inv_dp_id is null group by pp.default_code";
                OEUser.current(getActivity()).getUserId();
            }

            List<OEColumn> cols = new ArrayList<>();
            cols.add(new OEColumn("default_code", "default_code", BaseFields.varchar(50)));
            cols.add(new OEColumn("product_uom_qty", "quantity", BaseFields.integer()));
            cols.add(new OEColumn("picked_qty", "picked quantity", BaseFields.integer()));
            cols.add(new OEColumn("name", "uom", BaseFields.varchar(50)));
            cols.add(new OEColumn("distributor_stock", "distributor_stock", BaseFields.varchar(50)));
            cols.add(new OEColumn("product_id", "product_id", BaseFields.integer()));
            cols.add(new OEColumn("unit_id", "unit_id", BaseFields.integer()));
            // The lines are read through the context field set in onCreate, while inflation and
            // fonts use mContext.
            Cursor cursor = (new AccountInvoiceLinesDB(context)).RawQuery(query);
            // With rows, the list and OK button are shown; with none, only the empty-state view is
            // shown, and the popup can still be closed by touching outside it.
            if (cursor.getCount() > 0) {
                layoutNoPicklist.setVisibility(View.GONE);
                lvPickList.setVisibility(View.VISIBLE);
                btn_ok.setVisibility(View.VISIBLE);
                if (cursor.moveToFirst()) {
                    do {
                        OEDataRow row = new OEDataRow();
                        for (OEColumn col : cols) {
                            row.put(col.getName(), (new AccountInvoiceLinesDB(context).createRowData(col, cursor)));
                        }
                        itemlist.add(row);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                PickListAdapter app = new PickListAdapter(context, itemlist);
                lvPickList.setAdapter(app);
                app.notifyDataSetChanged();
                btn_ok.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        popupWindow.dismiss();
                    }
                });
            } else {
                layoutNoPicklist.setVisibility(View.VISIBLE);
                lvPickList.setVisibility(View.GONE);
                btn_ok.setVisibility(View.GONE);
                cursor.close();
            }

        } catch (Exception ex) {
            aLog.error(ex.getMessage());
        }

        // Dismissing clears the alpha-220 dim that is applied just before the popup is shown.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);

            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Shown centred over the drawer layout even if building the list failed, since the show
        // call sits outside the try block.
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }


}
