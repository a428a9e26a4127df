/*
 * Lists the sales orders visible to the current user in an expandable list whose groups are days,
 * and lets each row expand into its product lines and credit payments. loadData builds the SQL
 * filter from feature flags and fills mRecordsList. raiseSyncFinish runs that same query again
 * after a sync and hands the result to the adapter. The static EditOrder and ShowEditorderPopUp
 * methods decide, from error status, feature flags and order date, whether an order may be edited,
 * and then open SecondaryComboProductSelector with a Bundle describing the order. The menu built
 * in setupMenuButton acts on lastopenedgroup, the day last expanded: it either starts SkuReport
 * with that day in the Bundle or builds a plain-text summary of the day's orders and sends it
 * through ACTION_SEND.
 */
package com.renroza.salesdiary.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.SecondaryComboProductSelector;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the main orders module. The base list fragment calls the overridden hooks for data,
 * row views, expand and long-click events, and sync completion.
 */
public class OrdersList extends BaseListFragment {

    public static final String TAG = "OrdersList";
    public static int UpdatedRecords;
    static int mNotifCount;
    /**
     * Share text built up inside ShareDetails' background callable and read back by its completion
     * callable. It is a field because both anonymous callables need to reach the same value.
     */
    String ShareOrderList;
    /**
     * Set to true in onCreateView when module_payments is installed, and never reset to false
     * while the fragment instance lives.
     */
    boolean feature_payment = false;
    Bundle bundle;
    /**
     * Created lazily by ShowPayments the first time a payment belongs to another user, then reused
     * for later rows.
     */
    ResUsersDB usersdb = null;
    /**
     * Set in onCreateView and set again in ShowPayments. loadData reads the partner id from it in
     * the delivery-executive branch, so onCreateView must assign it before loadData runs.
     */
    OEUser userdata = null;
    /**
     * Lazily filled inflater used only by ShowPayments. It is separate from the inflater parameter
     * of onCreateView.
     */
    LayoutInflater inflater;
    /**
     * The group the user expanded last. OnGroupExpandListenerEvent sets it and onCreateView clears
     * it. Collapsing a group leaves it unchanged. Every report and share menu action needs it to
     * be non-null, and its id is compared with strftime('%Y-%m-%d', date_order), so it holds a day
     * string.
     */
    private OEGroup lastopenedgroup = null;
    HashMap<String, Object> _Context;

    /**
     * Shared by EditOrder and other callers that only have a Context. The
     * feature_disable_secondary_edit flag blocks editing outright. Otherwise editing is allowed
     * when feature_enable_future_secondary_order_edit is installed or the order's local date
     * equals today's local day. Editing then goes through a YES/NO confirmation before the editor
     * opens.
     */
    public static void ShowEditorderPopUp(final Context mContext, final OEDataRow row) {
        if(ModulesConfig.IsInstalled("feature_disable_secondary_edit", mContext)){
            Toast.makeText(mContext, "You are not allowed to edit orders !!", Toast.LENGTH_SHORT).show();
        }else{
            boolean allow_edit = false;
            SimpleDateFormat df = new SimpleDateFormat();
            df.applyPattern(OEDate.androidDayFormat);
            df.setTimeZone(TimeZone.getDefault());
            try {
                // The two day strings are compared case-insensitively. Any exception raised while
                // reading the date, or while showing the dialog, lands in the outer catch and
                // shows the date mismatch message. Exceptions thrown later, inside the YES
                // handler, are handled by the handler's own catch.
                if (ModulesConfig.IsInstalled("feature_enable_future_secondary_order_edit", mContext) || row.getLocalDate("date_order").equalsIgnoreCase(OEDate.getLocalDay())) {
                    allow_edit = true;
                }
                if (allow_edit) {
                    // The title and prompt take the order label from LabelConfigModel, so they
                    // follow whatever wording that configuration holds.
                    ShowCustomAlertDialog(mContext, LabelConfigModel.SecondaryNewOrder + " Edit", "Are you sure you want to edit this " + LabelConfigModel.SecondaryNewOrder + "?", "YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Bundle b = new Bundle();
                                // The editor locates the local record through mid. partner_id is
                                // required: if that many2one is missing and getID throws, the
                                // inner catch shows a toast and the editor is not opened.
                                b.putString("order_mid", row.getString("mid"));
                                b.putInt("partner_id", row.getM2ORecord("partner_id").getID());
                                // The optional many2one fields are copied only when the record
                                // exists and has a value, so an absent key means the order has no
                                // such link. schedule_id is stored under the key beat_schedule_id.
                                if(row.getM2ORecord("distributor_id") != null && row.getM2ORecord("distributor_id").getValue() != null)
                                    b.putInt("distributor_id", row.getM2ORecord("distributor_id").getID());
                                if(row.getM2ORecord("territory_id") != null && row.getM2ORecord("territory_id").getValue() != null)
                                    b.putInt("territory_id", row.getM2ORecord("territory_id").getID());
                                if(row.getM2ORecord("beat_plan_id") != null && row.getM2ORecord("beat_plan_id").getValue() != null)
                                    b.putInt("beat_plan_id", row.getM2ORecord("beat_plan_id").getID());
                                if(row.getM2ORecord("schedule_id") != null && row.getM2ORecord("schedule_id").getValue() != null)
                                    b.putInt("beat_schedule_id", row.getM2ORecord("schedule_id").getID());
                                // Passes the mid of the first van sale row scheduled for today, if
                                // there is one, so the editor can attach to it. If no row matches,
                                // vansale_mid is left out of the bundle.
                                VanSaleDB vanSaleDB = new VanSaleDB(mContext);
                                List<OEDataRow> vs_rows = vanSaleDB.selectRaw("schedule_date = '" + OEDate.getLocalDay() + "'");
                                if (vs_rows.size() > 0 && vs_rows.get(0).hasField("mid"))
                                    b.putString("vansale_mid", vs_rows.get(0).getString("mid"));

                                // The raw config JSON is passed on as is, and cash_dis is also
                                // copied as a separate int when present.
                                if (row.hasField("config_json")) {
                                    b.putString("config_json", row.getString("config_json"));
                                    // cash_dis must be an integer. A JSONException is rethrown and
                                    // lands in the catch below, which logs it and shows a message,
                                    // so the editor is not opened.
                                    JSONObject object = row.getJSON("config_json");
                                    boolean valid = object != null;
                                    if (valid && object.has("cash_dis")) {
                                        try {
                                            b.putInt("cash_dis", object.getInt("cash_dis"));
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                                // The string "order_edit" tells SecondaryComboProductSelector that
                                // it is editing an existing order rather than creating a new one.
                                b.putString("comment", "order_edit");
                                // A fresh AppScope on the passed Context is used because this
                                // static method has no fragment scope of its own.
                                new AppScope(mContext).main().startDetailFragment(new SecondaryComboProductSelector(), b);

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(mContext, "Unable to open the order for editing", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }, "NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    // Reached when neither the future-edit flag is installed nor the order date
                    // equals today.
                    ShowAlertDialog(mContext, "Cannot Edit", "Cannot edit order. Can only edit today's order");
                }
            } catch (Exception e) {
                ShowAlertDialog(mContext, "Cannot Edit", "Order Date mis-match. Contact Support team.");
            }

        }

    }

    /**
     * Supplies OrdersDB as this list's database helper, which the db(...) calls in this class
     * query.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new OrdersDB(context);
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    /**
     * scope must be assigned here, because onCreateView calls scope.main() before anything else.
     * setSync registers the OrdersProvider authority and the progress text for this list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.scope = new AppScope(getActivity());
        bundle = getArguments();
        setSync(true, OrdersProvider.AUTHORITY, "Syncing Orders...");
    }

    /**
     * The order of steps matters. loadData fills mRecordsList before super.onCreateView builds the
     * list, and the collapse step is posted so it runs after the adapter is attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        userdata = OEUser.current(getActivity());

        // Only switches the payment feature on. Nothing in this method switches it back off.
        if (ModulesConfig.IsInstalled("module_payments", getActivity())) {
            feature_payment = true;
        }

        try {
            // If loading fails, the error only shows a toast, so the view is still created from
            // whatever mRecordsList already held.
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to Load Data", Toast.LENGTH_SHORT).show();
        }
        // Clears any group kept from an earlier view so that the menu actions do not use a stale
        // day.
        lastopenedgroup = null;
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after layout and collapses every group, so the list opens with all days closed. The
        // cast needs the base view to be an ExpandableListView.
        view.post(new Runnable() {
            @Override
            public void run() {
                int groupCount = expandableListAdapter.getGroupCount();
                for (int i = 0; i < groupCount; i++) {
                    ((ExpandableListView) view).collapseGroup(i);
                }

            }
        });

        // Menu buttons are added on every onCreateView, after the options menu has been enabled.
        setHasOptionsMenu(true);
        setupMenuButton();
        return view;
    }

    /**
     * Builds a WHERE clause with an OR branch for the linked distributor. For user 7 with
     * feature_distributor installed and partner 42, and without feature_allow_confirm_order, the
     * clause is " user_id=7 or distributor_id = 42 ORDER BY date_order DESC".
     */
    private void loadData() throws Exception {
        String distributors_list = "";
        // feature_distributor takes precedence. Only when it is absent does
        // feature_delivery_executive use the parent_id of the user's own partner record. A partner
        // without parent_id adds no distributor branch.
        if (ModulesConfig.IsInstalled("feature_distributor", getActivity())) {
            distributors_list = " or distributor_id = " + OEUser.current(getActivity()).getPartnerId();
        } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
            ResPartnerDB partnerDB = new ResPartnerDB(getActivity());
            OEDataRow row = partnerDB.select(userdata.getPartnerId());
            if (row != null && row.hasField("parent_id")) {
                distributors_list = " or distributor_id = " + row.getInt("parent_id");
            }
        }
        String usersWhere = " user_id=" + OEUser.current(getActivity()).getUserId();
        // With feature_allow_confirm_order installed, the members list's toString "[3, 5]" has its
        // brackets stripped, giving " user_id in ( 3, 5) ". Without the flag, only the user's own
        // orders match.
        String members_where = !ModulesConfig.IsInstalled("feature_allow_confirm_order", mContext) ? usersWhere :
                " user_id in ( " + new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") + ") ";

        // Orders come back newest first, and that order carries into the day groups.
        mRecordsList = db(getActivity()).selectRaw(members_where + distributors_list + " ORDER BY date_order DESC");
    }

    /**
     * Tapping a row does nothing here. Details open from the row's own View Detail link and its
     * More button.
     */
    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
    }

    /**
     * Rows whose error_status contains "error" get a report/resync dialog instead of the editor.
     * All other rows pass the disable-edit flag check and go on to ShowEditorderPopUp, which
     * checks that flag again along with the date.
     */
    public static void EditOrder(final OEDataRow row, final Context context) {
        if (row.getString("error_status").contains("error")) {
            ShowCustomAlertDialog(context, "Cannot Edit", "Cannot edit order. Order might already be confirmed. do you want to view report?", "View Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShowAlertDialog(context, "Error Report", row.getString("error_status"));
                }
            }, "Resync", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resyncs only this one order through SyncErrorIndividualOrder. It then
                    // broadcasts SYNC_FINISH with a status text so that listeners can refresh.
                    PerformAsyncTask(context, "Resyncing order", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            OrdersService.SyncErrorIndividualOrder(context, row);
                            Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            // Restricting the intent to the app's own package means only receivers
                            // inside this app get the broadcast.
                            i.setPackage(context.getPackageName());
                            i.putExtra("status", "Resync Complete");
                            context.sendBroadcast(i);
                            return null;
                        }
                    });
                }
            });
        } else {
            if(ModulesConfig.IsInstalled("feature_disable_secondary_edit", context)){
                Toast.makeText(context, "You are not allowed to edit orders !!", Toast.LENGTH_SHORT).show();
            }else {
                OrdersList.ShowEditorderPopUp(context, row);
            }
        }
    }

    /**
     * Only records the group. Collapsing it later does not clear it, so the menu keeps acting on
     * the last day that was expanded.
     */
    @Override
    public void OnGroupExpandListenerEvent(OEGroup row) {
        lastopenedgroup = row;
    }

    /**
     * The list may hand in a recycled convertView, which is why tags, the More/Less state and the
     * products container are all reset for every row below.
     */
    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View convertView) throws Exception {
        View v = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.order_list_item, null);
        }
        TextView retailername = (TextView) v.findViewById(R.id.orderitem_retailername);
        ImageView delivery_tag = (ImageView) v.findViewById(R.id.delivery_tag);
        ImageView payment_tag = (ImageView) v.findViewById(R.id.payment_tag);
        ImageView cancelled_tag = (ImageView) v.findViewById(R.id.cancel_tag);
        ImageView confirmed_tag = (ImageView) v.findViewById(R.id.confirm_order);
        TextView viewDetail = (TextView) v.findViewById(R.id.view_detail);
        final LinearLayout prodslist = (LinearLayout) v.findViewById(R.id.orderitems_productslist);
        final LinearLayout prodholder = (LinearLayout) v.findViewById(R.id.contentholder_card);
        final LinearLayout viewdetailholder = (LinearLayout) v.findViewById(R.id.viewdetail_button_holder);
        final TextView viewdetailButton = (TextView) v.findViewById(R.id.viewdetail_button);
        final LinearLayout contentLayout = (LinearLayout) v.findViewById(R.id.listitem_contentlayout);
        TextView ordervalue = (TextView) v.findViewById(R.id.orderitem_ordervalue);
        TextView orderDate = (TextView) v.findViewById(R.id.order_date);
        TextView order_distributor_name = (TextView) v.findViewById(R.id.order_distributor_name);
        TextView order_beat_name = (TextView) v.findViewById(R.id.order_beat_name);
        retailername.setText(OEM2ORecord.CheckMany2OneFieldData(row, "partner_id"));

        // Background colour by sync state, in order of precedence: an error status gives orange;
        // an unsynced row with a negative id gives green; an unsynced row with any other id gives
        // yellow; everything else is white.
        if (row.getString("error_status").contains("error")) {
            contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
        } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            if (row.getInt("id") < 0) {
                contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_green));
            } else {
                contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_yellow));
            }
        } else {
            contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }

        // Shows the currency symbol followed by amount_total rounded to two places.
        ordervalue.setText(MainActivity.currency_symbol + MathHelper.round(row.getFloat("amount_total"), 2));

        try {
            if (row.hasField("distributor_id")) {
                order_distributor_name.setText(OEM2ORecord.CheckMany2OneFieldData(row, "distributor_id"));
            } else
                order_distributor_name.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exceptions from the beat plan lookup are only printed, so the row still renders.
        try {
            if (row.hasField("beat_plan_id")) {
                order_beat_name.setText(OEM2ORecord.CheckMany2OneFieldData(row, "beat_plan_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opens ComboCartOrderDetails for this order's mid with type "S" and a flag telling that
        // screen it was opened from the order list.
        viewDetail.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle b = new Bundle();
                b.putString("order_mid", row.getString("mid"));
                b.putString("type", "S");
                b.putBoolean("called_from_order_list", true);
                new AppScope(context).main().startDetailFragment(new ComboCartOrderDetails(), b);
            }
        });

        // Every row starts collapsed: the product list is emptied and the toggle shows "More" with
        // a down arrow.
        prodslist.removeAllViews();
        prodholder.setVisibility(View.GONE);
        orderDate.setText(OEDate.getDisplayDateTime(row.getLocalDateTime("date_order")));
        viewdetailButton.setText("More");
        viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
        viewdetailButton.setTextColor(getResources().getColor(R.color.lightgrey));
        viewdetailholder.setVisibility(View.VISIBLE);
        // A cancelled order shows only the cancel tag. Otherwise, delivered, paid and the "sale"
        // state each show their own tag. Draft and any other state hide the confirm tag.
        if (row.getString("state").equalsIgnoreCase("cancel")) {
            cancelled_tag.setVisibility(View.VISIBLE);
            delivery_tag.setVisibility(View.GONE);
            payment_tag.setVisibility(View.GONE);
            confirmed_tag.setVisibility(View.GONE);
        } else {
            cancelled_tag.setVisibility(View.GONE);
            if (row.getString("d_status").equals("delivered")) {
                delivery_tag.setVisibility(View.VISIBLE);
            } else {
                delivery_tag.setVisibility(View.GONE);
            }
            if (row.getString("p_status").equals("paid")) {
                payment_tag.setVisibility(View.VISIBLE);
            } else {
                payment_tag.setVisibility(View.GONE);
            }
            if (row.getString("state").equalsIgnoreCase("draft")) {
                confirmed_tag.setVisibility(View.GONE);
            } else if (row.getString("state").equalsIgnoreCase("sale")) {
                confirmed_tag.setVisibility(View.VISIBLE);
            } else {
                confirmed_tag.setVisibility(View.GONE);
            }
        }
        // The child count stands in for expanded state. An empty list is filled with products and
        // then payments. ShowProducts always adds at least one view, so the next tap collapses the
        // row again.
        viewdetailButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {

                if (prodslist.getChildCount() < 1) {
                    ShowProducts(context, row.getInt("id"), prodslist);
                    ShowPayments(context, row.getInt("id"), prodslist);
                    viewdetailholder.setVisibility(View.VISIBLE);
                    viewdetailButton.setText("Less");
                    viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0);
                    prodholder.setVisibility(View.VISIBLE);

                } else {
                    prodslist.removeAllViews();
                    viewdetailholder.setVisibility(View.VISIBLE);
                    viewdetailButton.setText("More");
                    viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
                    viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                    prodholder.setVisibility(View.GONE);
                }

            }
        });

        return (LinearLayout) v;
    }

    /**
     * Appends a "Payment Details" heading and one row for each credit ('Cr') payment of the order,
     * reusing the product row layout. The code column holds the collector, the qty column the
     * payment type, and the value column the amount. When there are no payments, nothing is added.
     * Exceptions are logged and the payments already added stay on screen.
     */
    public void ShowPayments(Context context, Integer order_id, LinearLayout prodslist) {
        try {
            userdata = OEUser.current(context);
            SaleOrderPaymentDB saleOrderPaymentDB = new SaleOrderPaymentDB(context);
            List<OEDataRow> payments = saleOrderPaymentDB.select("order_id = ? and cd = 'Cr' ", new String[]{order_id + ""});
            LinearLayout prodsIem;
            if (payments.size() > 0) {
                TextView product_text = new TextView(context);
                product_text.setText("Payment Details");
                product_text.setPadding(5, 10, 5, 10);
                product_text.setGravity(Gravity.LEFT);
                product_text.setTextSize(14);
                product_text.setTypeface(null, Typeface.BOLD);
                prodslist.addView(product_text);
                for (OEDataRow prod : payments) {

                    // The inflater is created once and kept in the field, then reused for every
                    // payment row.
                    if (inflater == null)
                        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    prodsIem = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);

                    LinearLayout heading_layout = (LinearLayout) prodsIem.findViewById(R.id.heading_layout);
                    RelativeLayout heading_listitem = (RelativeLayout) prodsIem.findViewById(R.id.details_heading);
                    heading_layout.setVisibility(View.GONE);
                    heading_listitem.setVisibility(View.GONE);

                    // Uses the same colour precedence as the order rows in CreateListItemView.
                    if (prod.getString("error_status").contains("error")) {
                        prodsIem.setBackgroundColor(ContextCompat.getColor(context, R.color.android_orange_dark));
                    } else if (prod.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                        if (prod.getInt("id") < 0) {
                            prodsIem.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                        } else {
                            prodsIem.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));
                        }
                    } else {
                        prodsIem.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    }
                    TextView productscode = (TextView) prodsIem.findViewById(R.id.productitem_code);

                    // Shows "SELF" for the current user and the user_name from ResUsersDB for
                    // anyone else, "OTHER" when that user is not found locally, and "U/A" if any
                    // step throws, for example when user_id is missing.
                    try {
                        int user_id = prod.getM2ORecord("user_id").getID();
                        String user_name;
                        if (user_id == userdata.getUserId()) {
                            user_name = "SELF";
                        } else {
                            if (usersdb == null)
                                usersdb = new ResUsersDB(context);
                            OEDataRow user = usersdb.select(user_id);
                            if (user != null) {
                                user_name = user.getString("user_name");
                            } else
                                user_name = "OTHER";
                        }
                        productscode.setText(user_name);
                    } catch (Exception e) {
                        productscode.setText("U/A");
                    }


                    TextView productsqty = (TextView) prodsIem.findViewById(R.id.productitem_qty);
                    productsqty.setText(prod.getString("payment_type"));

                    TextView productsvalue = (TextView) prodsIem.findViewById(R.id.productitem_value);
                    productsvalue.setText("" + MathHelper.roundFloat(prod.getFloat("amount")));

                    prodslist.addView(prodsIem);
                    // Payments have no unit price, so that column is hidden.
                    TextView product_heading_view = (TextView) prodsIem.findViewById(R.id.productitem_up);
                    product_heading_view.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            aLog.error(e);
        }

    }

    /**
     * Adds one row per order line with non-zero quantity, or a bold "NO ITEMS" label when there
     * are none. Each row shows a display label chosen by feature flags, quantity with UoM, the
     * discounted unit price and the line value.
     */
    private void ShowProducts(final Context context, Integer order_id, LinearLayout prodslist) throws Exception {
        OrderItemDB orderitemdb = new OrderItemDB(context);
        List<OEDataRow> prods = orderitemdb.select("order_id = ? and product_uom_qty != 0", new String[]{order_id + ""});
        LinearLayout prodsIem;
        if (prods.size() > 0) {
            int count = 1;
            for (OEDataRow prod : prods) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                prodsIem = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                LinearLayout heading_layout = (LinearLayout) prodsIem.findViewById(R.id.heading_layout);
                RelativeLayout heading_listitem = (RelativeLayout) prodsIem.findViewById(R.id.details_heading);
                LinearLayout content_layout = (LinearLayout) prodsIem.findViewById(R.id.content_layout);

                String foc_postfix = "";
                // A free (foc) line is tagged with the default_code of the order line whose
                // product matches its foc_product_id. The first match wins, the tag stays empty
                // when nothing matches, and "ERR" is used if a lookup throws. A damaged line is
                // tagged with its own foc_product_id's default_code.
                if (prod.getBoolean("foc")) {
                    for (OEDataRow prodx : prods) {
                        try {
                            if (prod.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(prodx.getM2ORecord("product_id").getValue())) {
                                foc_postfix = OEM2ORecord.CheckMany2OneFieldData(prodx, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            foc_postfix = "ERR";
                            break;
                        }
                    }
                } else if(prod.hasField("type") && prod.getString("type").equalsIgnoreCase("damaged") && prod.hasField("foc_product_id") && prod.getM2ORecord("foc_product_id").getValue() != null){
                    foc_postfix = OEM2ORecord.CheckMany2OneFieldData(prod, "foc_product_id", "default_code");
                }

                TextView productscode = (TextView) prodsIem.findViewById(R.id.productitem_code);

                // With a tag, the label reads "CODE (TAG)", for example "P01 (P02)". Without one,
                // it is just the default_code.
                String displaycode = foc_postfix.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code") : OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code") + " (" + foc_postfix + ")";

                // The final label depends on the flags: code only gives "CODE (TAG)"; name only
                // gives "Name (TAG)"; both give "CODE (TAG) Name"; neither gives "CODE (TAG)",
                // which the last branch below rebuilds.
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    displaycode = displaycode;
                } else {
                    displaycode = "";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        displaycode = displaycode + " "
                                + OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name");
                    } else {
                        displaycode = foc_postfix.equalsIgnoreCase("") ?
                                OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name")
                                : OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name") + " (" + foc_postfix + ")";
                    }

                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    displaycode = foc_postfix.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code") : OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code") + " (" + foc_postfix + ")";
                }

                productscode.setText(displaycode);

                TextView productsqty = (TextView) prodsIem.findViewById(R.id.productitem_qty);
                // Quantity is read as an int and followed by the unit of measure name.
                productsqty.setText(prod.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(prod, "product_uom"));

                TextView productsup = (TextView) prodsIem.findViewById(R.id.productitem_up);
                // Applies the percentage discount to the unit price. A price of 100 with discount
                // 10 gives 100 - 1000/100 = 90.
                double netPrice = prod.getDouble("price_unit") - (prod.getDouble("price_unit") * prod.getDouble("discount")) / 100;
                productsup.setText("" + MathHelper.round(netPrice, 2));

                TextView productsvalue = (TextView) prodsIem.findViewById(R.id.productitem_value);
                // The line value uses the same discounted unit price. Quantity 3 at 100 with a 10%
                // discount shows 270.
                productsvalue.setText("" + MathHelper.roundFloat((float) (prod.getInt("product_uom_qty") * netPrice)));

                prodslist.addView(prodsIem);

                // Only the first row shows the column headings, so they appear once at the top of
                // the block.
                if (count == 1) {
                    heading_layout.setVisibility(View.VISIBLE);
                    heading_listitem.setVisibility(View.VISIBLE);
                    prodsIem.findViewById(R.id.product_heading_view).setVisibility(View.VISIBLE);
                } else {
                    heading_layout.setVisibility(View.GONE);
                    heading_listitem.setVisibility(View.GONE);
                    prodsIem.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                }

                // Even-numbered rows get a faint tint and odd-numbered rows stay white, which
                // stripes the list.
                if (count % 2 == 0) {
                    content_layout.setBackgroundColor(Color.parseColor("#FAFCFF"));
                } else {
                    content_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                count++;
            }
        } else {
            TextView noproducts_text = new TextView(context);
            noproducts_text.setText("NO ITEMS");
            noproducts_text.setTextSize(16);
            noproducts_text.setPadding(5, 5, 5, 5);
            noproducts_text.setTypeface(null, Typeface.BOLD);
            prodslist.addView(noproducts_text);
        }
    }

    /**
     * Long-pressing an error row offers the error report or a resync. Long-pressing any other row
     * only runs the base behaviour.
     */
    @Override
    public void OnChildItemLongClickedEvent(final OEDataRow row) {
        super.OnChildItemLongClickedEvent(row);
        if (row.getString("error_status").contains("error")) {
            ShowCustomAlertDialog(getActivity(), "Sync Error", "Do you want to view error report?", "View Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShowAlertDialog(getActivity(), "Error Report", row.getString("error_status"));
                }
            }, "Resync", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PerformAsyncTask(getActivity(), "Resyncing Order", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Calls SalesOfficerTrackService.performSync rather than the
                            // single-order resync used in EditOrder, then broadcasts the same
                            // SYNC_FINISH action.
                            SalesOfficerTrackService.performSync(mContext);
                            Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            i.setPackage(getActivity().getPackageName());
                            i.putExtra("status", "Resync Complete");
                            getActivity().sendBroadcast(i);
                            return null;
                        }
                    });
                }
            });
        }
    }

    /**
     * This module adds no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public String setFragmentTitle() {
        return "Orders";
    }

    /**
     * initMenuFragment must run before the AddMenuButton calls. Each button closes the menu
     * fragment once its action has been started.
     */
    private void setupMenuButton() {
        initMenuFragment();

        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                try {

                    // Starts performSync through the background-task helper. No completion
                    // callback is given, so nothing here refreshes the list directly.
                    PerformBackGroundTask(mContext, "Syncing Orders . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            SalesOfficerTrackService.performSync(mContext);
                            return null;
                        }
                    });
                    closeMenuFragment();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The three report buttons differ only in view_mode and view_title. Each passes the
        // expanded day as date_order and the current user as salesman_id to SkuReport.
        AddMenuButton("View by SKU", R.drawable.ic_excel, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                Bundle b = new Bundle();

                if (lastopenedgroup != null) {

                    b.putString("date_order", lastopenedgroup.getId());
                    b.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                    b.putString("view_mode", "sku");
                    b.putString("view_title", "SKU Report");
                    scope.main().startChildFragment(new SkuReport(), b, true);
                } else {
                    Toast.makeText(getActivity(), "Download the data which you want to view", Toast.LENGTH_SHORT).show();
                }

                closeMenuFragment();
            }
        });

        AddMenuButton("View by Categories", R.drawable.icon_catogory_mini_128, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                Bundle b = new Bundle();

                if (lastopenedgroup != null) {

                    b.putString("date_order", lastopenedgroup.getId());
                    b.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                    b.putString("view_mode", "category");
                    b.putString("view_title", "Category Report");
                    scope.main().startChildFragment(new SkuReport(), b, true);
                } else {
                    Toast.makeText(getActivity(), "Download the data which you want to view", Toast.LENGTH_SHORT).show();
                }

                closeMenuFragment();
            }

        });

        AddMenuButton("View by Distributors", R.drawable.ic_delivery_van, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                Bundle b = new Bundle();

                if (lastopenedgroup != null) {

                    b.putString("date_order", lastopenedgroup.getId());
                    b.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                    b.putString("view_mode", "distributor");
                    b.putString("view_title", "Distributor Report");
                    scope.main().startChildFragment(new SkuReport(), b, true);
                } else {
                    Toast.makeText(getActivity(), "Download the data which you want to view", Toast.LENGTH_SHORT).show();
                }

                closeMenuFragment();
            }
        });

        // salesman_id is put into the Bundle before the group check. The day is added only when a
        // group is open, and the distributor is chosen in the popup before SkuReport starts.
        AddMenuButton("View by SKU & Distributor", R.drawable.ic_delivery_van, new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                Bundle b = new Bundle();
                b.putInt("salesman_id", OEUser.current(getActivity()).getUserId());

                if (lastopenedgroup != null) {

                    b.putString("date_order", lastopenedgroup.getId());
                    ShowViewByDistributorPopup(b);
                } else {
                    Toast.makeText(getActivity(), "Download the data which you want to view", Toast.LENGTH_SHORT).show();
                }

                closeMenuFragment();
            }
        });

        // Shares the expanded day's orders. A null distributor list shares every order of the
        // group under a bare title. More than one distributor opens a picker. Exactly one
        // distributor adds its name, the beat plan, and area/zone to the header.
        AddMenuButton("Share Order List", R.drawable.ic_share_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                String header_suffix = "";
                if (lastopenedgroup != null) {
                    List<SpinnerObject> distributors = SelectDistributors();
                    // A day whose orders have no distributor also takes the null branch, because
                    // SelectDistributors returns null when no res_distributor row matches.
                    if (distributors != null) {
                        if (distributors.size() > 1) {
                            showDistributorSelector(distributors);
                        } else {
                            DistributorDB distributorDB;
                            try {
                                distributorDB = new DistributorDB(getActivity());
                                // In the single-entry case, the entry comes from res_distributor,
                                // so its id parses as an int.
                                OEDataRow distributor = distributorDB.select(Integer.parseInt(distributors.get(0).getId().toString()));
                                String zone = "";
                                // The area gets a trailing "/" so that the zone follows it, giving
                                // a suffix such as "\nBeat A\nNorth/East".
                                String area = distributor.getM2ORecord("area_id").getValue() != null ? distributor.getM2ORecord("area_id").browse().getString("name") + "/" : "";
                                if (distributor.getM2ORecord("zone_id").getValue() != null) {
                                    zone = distributor.getM2ORecord("zone_id").browse().getString("name");
                                }

                                // The beat plan comes from the first order of the group. If its
                                // lookup throws, the catch leaves header_suffix empty, because
                                // nothing has been appended by then.
                                OEDataRow sreturn_row = lastopenedgroup.get_childRows().get(0);
                                String beatplan = null;
                                beatplan = sreturn_row.getM2ORecord("beat_plan_id").browse().getString("name");
                                if (beatplan != null) {
                                    header_suffix = header_suffix.concat("\n" + beatplan);
                                }
                                header_suffix = header_suffix.concat("\n");
                                header_suffix = header_suffix.concat(area);
                                if (zone != null) {
                                    header_suffix = header_suffix.concat(zone);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ShareDetails("Order History for " + lastopenedgroup.getName() + "\n" + distributors.get(0).getValue() + " Distributor" + header_suffix, lastopenedgroup.get_childRows());
                        }


                    } else {
                        ShareDetails("Order History for " + lastopenedgroup.getName(), lastopenedgroup.get_childRows());
                        Toast.makeText(getActivity(), "No Distributors Found", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(getActivity(), "Expand the day you want to share", Toast.LENGTH_SHORT).show();
                }


                closeMenuFragment();

            }
        });
    }

    /**
     * Lets the user pick one of the day's distributors. Confirm queries that distributor's orders
     * for the expanded day and shares them with a header built like the single-distributor case.
     */
    private void showDistributorSelector(List<SpinnerObject> distributors) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Select Distributor");
        LinearLayout ll = RenderLinearLayout();


        ArrayAdapter<SpinnerObject> spinnerArrayAdapter = new ArrayAdapter<SpinnerObject>(
                getActivity(), R.layout.spinner_item, distributors);

        final Spinner distributor_spinner = new Spinner(getActivity());
        distributor_spinner.setAdapter(spinnerArrayAdapter);
        distributor_spinner.setSelection(0);
        distributor_spinner.setGravity(Gravity.LEFT);


        ll.addView(distributor_spinner);
        alertDialog.setView(ll);
        alertDialog.setCancelable(false).setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String where;
                        List<OEDataRow> rows = null;
                        String distributor_id = (String) ((SpinnerObject) distributor_spinner.getSelectedItem()).getId();
                        String distributor_name = ((SpinnerObject) distributor_spinner.getSelectedItem()).getValue();
                        String header_suffix = "";

                        where = (distributor_id == null ? " distributor_id is null" : " distributor_id=" + ("false".equalsIgnoreCase(distributor_id) ? "'" + "false" + "'" : distributor_id)) + " and strftime('%Y-%m-%d',date_order) = '" + lastopenedgroup.getId() + "'";
                        try {
                            rows = db(getActivity()).selectRaw(where);

                            try {

                                DistributorDB distributorDB = new DistributorDB(getActivity());
                                // The "Unassigned" entry's id does not parse as a distributor id,
                                // so the header lookup throws here. The catch leaves the suffix
                                // empty and the share still goes ahead with the rows.
                                OEDataRow distributor = distributorDB.select(Integer.parseInt(((SpinnerObject) distributor_spinner.getSelectedItem()).getId().toString()));
                                String zone = "";
                                OEDataRow sreturn_row = lastopenedgroup.get_childRows().get(0);
                                String beatplan = null;
                                String area = distributor.getM2ORecord("area_id").getValue() != null ? distributor.getM2ORecord("area_id").browse().getString("name") + "/" : "";
                                if (distributor.getM2ORecord("zone_id").getValue() != null) {
                                    zone = distributor.getM2ORecord("zone_id").browse().getString("name");
                                }
                                beatplan = sreturn_row.getM2ORecord("beat_plan_id").browse().getString("name");
                                if (beatplan != null) {
                                    header_suffix = header_suffix.concat("\n" + beatplan);
                                }
                                header_suffix = header_suffix.concat("\n");
                                header_suffix = header_suffix.concat(area);
                                if (zone != null) {
                                    header_suffix = header_suffix.concat(zone);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            ShareDetails("Order History for " + lastopenedgroup.getName() + "\n" + distributor_name + " Distributor" + header_suffix, rows);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog lalert = alertDialog.create();
        lalert.show();
    }

    /**
     * Runs two queries. The first reads the distinct distributor ids of the day's non-cancelled
     * orders. A zero id adds an "Unassigned" entry, and every other id goes into a comma list. The
     * second query reads names from res_distributor for that list. The method returns null when
     * the first query has no rows, or when the second has no rows or throws, and in that case any
     * "Unassigned" entry is dropped too.
     */
    public List<SpinnerObject> SelectDistributors() {
        List<SpinnerObject> spinnerlist = new ArrayList<SpinnerObject>();
        StringBuilder ids = new StringBuilder();
        Cursor cursor = db(getActivity()).RawQuery("SELECT distinct distributor_id FROM sale_order where state != 'cancel' and strftime('%Y-%m-%d',date_order) = '" + lastopenedgroup.getId() + "'");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // The Unassigned entry keeps the raw column string as its id, and
                    // showDistributorSelector turns that into an "is null" or "false" condition.
                    if (cursor.getInt(cursor.getColumnIndex("distributor_id")) == 0) {
                        spinnerlist.add(new SpinnerObject(cursor.getString(cursor.getColumnIndex("distributor_id")), "Unassigned"));
                    } else {
                        ids.append(",");
                        ids.append(cursor.getInt(cursor.getColumnIndex("distributor_id")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } while (cursor.moveToNext());
            cursor.close();
            // Removes the leading separator, so ",4,9" becomes "4,9".
            ids = new StringBuilder(ids.toString().replaceFirst(",", ""));
            String sql;
            try {
                sql = "SELECT  d.id, d.name FROM res_distributor d where d.id in (" + ids + ");";
                cursor = db(getActivity()).RawQuery(sql);
                if (cursor.moveToFirst()) {
                    do {
                        spinnerlist.add(new SpinnerObject(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name"))));
                    } while (cursor.moveToNext());
                    cursor.close();
                    return spinnerlist;
                } else {
                    cursor.close();
                    return null;
                }
            } catch (Exception e2) {
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * The first callable builds the text: the title, then for each order a line with the partner
     * name followed by a block for every order line. Unlike ShowProducts, lines with zero quantity
     * are included here. The second callable sends the finished text as plain text through
     * ACTION_SEND.
     */
    private void ShareDetails(final String title, final List<OEDataRow> data) {
        PerformAsyncTask(getActivity(), "Generating Data for Share . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ShareOrderList = title;
                for (OEDataRow order : data) {
                    ShareOrderList = ShareOrderList + "\n" + OEM2ORecord.CheckMany2OneFieldData(order, "partner_id");

                    // Order lines are read fresh from OrderItemDB for every order in the list.
                    OrderItemDB orderitemdb = new OrderItemDB(getActivity());
                    List<OEDataRow> prods = orderitemdb.select("order_id = ?", new String[]{order.getInt("id") + ""});

                    for (OEDataRow prod : prods) {
                        String foc_postfix = "";
                        if (prod.getBoolean("foc")) {
                            for (OEDataRow prodx : prods) {
                                try {
                                    if (prod.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(prodx.getM2ORecord("product_id").getValue())) {
                                        foc_postfix = OEM2ORecord.CheckMany2OneFieldData(prodx, "product_id", "default_code");
                                        break;
                                    }
                                } catch (Exception e) {
                                    foc_postfix = "ERR";
                                    break;
                                }
                            }
                        } else if(prod.hasField("type") && prod.getString("type").equalsIgnoreCase("damaged") && prod.hasField("foc_product_id") && prod.getM2ORecord("foc_product_id").getValue() != null){
                            foc_postfix = OEM2ORecord.CheckMany2OneFieldData(prod, "foc_product_id", "default_code");
                        }

                        String displaycode = foc_postfix.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code") : OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "default_code") + " (" + foc_postfix + ")";

                        String product_code = "";
                        // Code only gives "\n[CODE (TAG)]"; both flags append " Name"; name only
                        // gives "\nName (TAG)"; neither flag gives "\nCODE (TAG)" without
                        // brackets.
                        if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            product_code = "\n[" + displaycode + "]";
                        }

                        if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                            if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                product_code += " " + OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name");
                            } else {
                                product_code += "\n" + (foc_postfix.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name")
                                        : OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "name") + " (" + foc_postfix + ")");
                            }

                        }

                        if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext) && !ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            product_code = "\n" + displaycode;
                        }

                        // Quantity and UoM are joined with no space, as in "3Box  @ " followed by
                        // the rounded unit price, which is not discounted here.
                        product_code = product_code.concat("\n" + prod.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(prod, "product_uom") + "  @ " + MathHelper.roundFloat(prod.getFloat("price_unit")));

                        // With feature_display_mrp installed, each line triggers a ProductsDB
                        // lookup for the product's mrp.
                        if (ModulesConfig.IsInstalled("feature_display_mrp", mContext)) {
                            ProductsDB productsDB = new ProductsDB(mContext);
                            OEDataRow product_row = productsDB.select(prod.getM2ORecord("product_id").getID());
                            product_code = product_code.concat("\nMrp : " + product_row.getString("mrp"));
                        }
                        if (ModulesConfig.IsInstalled("feature_hide_product_tax", mContext)) {
                            product_code = product_code.concat("\nTax : " + MathHelper.roundFloat(prod.getFloat("price_tax")));
                        }
                        // Every block ends with the line's price_total and a newline. The HSN line
                        // follows only when one is known.
                        product_code = product_code.concat("\nPrice : " + MathHelper.roundFloat(prod.getFloat("price_total")) + "\n");

                        String hsn = OEM2ORecord.CheckMany2OneFieldData(prod, "product_id", "hsn");

                        // An HSN that is null, empty, or the literal text "null" is left out.
                        if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null"))
                            try {
                                product_code = product_code.concat("HSN : " + hsn + "\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        ShareOrderList = ShareOrderList.concat(product_code);
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // Reads the ShareOrderList field that the first callable filled, so it depends on
                // running after that callable.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, ShareOrderList);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return null;
            }
        });
    }

    /**
     * Loads the records again with the same filter and replaces the adapter's data. If that fails,
     * a toast is shown and the old list stays.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            loadData();
            expandableListAdapter.setData(mRecordsList);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh orders !!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fills a spinner with every distributor that has any non-cancelled order, on any day, and
     * shows it in a centred popup over a dimmed main frame. Choosing a distributor adds
     * distributor_id to the passed Bundle, which already holds salesman_id and date_order, and
     * starts SkuReport. When there are no distributors, a warning dialog is shown instead.
     */
    public void ShowViewByDistributorPopup(final Bundle bundle) throws Exception {
        final List<SpinnerObject> spinner_list_values = new ArrayList<>();
        LayoutInflater inflaterlayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflaterlayout.inflate(R.layout.distributor_selector_popup, null);
        final Spinner spn_distributor = (Spinner) customView.findViewById(R.id.spn_distributor);
        final PopupWindow popupWindow = new PopupWindow(
                customView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        String distributorQuery = "SELECT rd.id, rd.name FROM res_distributor rd WHERE rd.id  IN ( SELECT so.distributor_id FROM sale_order so where so.state != 'cancel')";
        DistributorDB distributorDB = new DistributorDB(getActivity());
        Cursor distributor_cursor = distributorDB.RawQuery(distributorQuery);
        if (distributor_cursor.moveToFirst()) {

            do {
                // Ids are stored as ints, which the cast in the add handler depends on.
                spinner_list_values.add(new SpinnerObject(distributor_cursor.getInt(0), distributor_cursor.getString(1)));
            } while (distributor_cursor.moveToNext());
            distributor_cursor.close();

            ArrayAdapter<SpinnerObject> ata = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_newui, spinner_list_values);
            spn_distributor.setAdapter(ata);
            Button add_distributor = (Button) customView.findViewById(R.id.btn_add_distributor_to_report);

            add_distributor.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {
                        int distributor_id = (int) ((SpinnerObject) spn_distributor.getSelectedItem()).getId();
                        bundle.putInt("distributor_id", distributor_id);
                        scope.main().startChildFragment(new SkuReport(), bundle, true);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "Some Error Occured", Toast.LENGTH_LONG).show();
                    }
                    // The add button, the cancel button and the dismiss listener all reset the
                    // foreground alpha to 0, so the dimming set below is cleared however the popup
                    // closes.
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            Button btn_add_distributor_to_report_cancel = (Button) customView.findViewById(R.id.btn_add_distributor_to_report_cancel);
            btn_add_distributor_to_report_cancel.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
                }
            });
            final MainActivity main = new AppScope(getActivity()).main();
            // The foreground alpha is set to 220 to dim the screen behind the popup.
            main.mainframe.getForeground().setAlpha(220);
            // The show call is posted to the drawer layout, so the popup is shown only once that
            // layout is ready to act as its anchor.
            main.mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {

                    popupWindow.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });

        } else {
            distributor_cursor.close();
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Distributor Sales Alert")
                    .setContentText("No Orders Available , Please Sync Again Or Create New Order...!")
                    .show();
        }
    }

    /**
     * Syncs beat schedules for the current user over a three-day window around today. Adding -1
     * and then +2 days to day D gives D-1 as from_date and D+1 as to_date. After the sync, it
     * broadcasts SYNC_FINISH and opens SkuReport for today with the eod flag set.
     */
    public void PerformScheduleSync() {
        PerformAsyncTask(getActivity(), "Syncing EOD Data . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                Calendar cal = Calendar.getInstance();
                cal.setTime(OEDate.convertToDate((OEDate.getDay())));
                SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                cal.add(Calendar.DATE, -1);
                String from_date = sdf.format(cal.getTime());
                cal.add(Calendar.DATE, 2);
                String to_date = sdf.format(cal.getTime());
                List<Integer> salesman_ids = new ArrayList<Integer>();
                salesman_ids.add(OEUser.current(getActivity()).getUserId());

                // The sync result string becomes the callable's return value. The passed true is
                // the last argument to ScheduleMonthlyPerformSync.
                return BeatScheduleDB.ScheduleMonthlyPerformSync(getActivity(), salesman_ids, from_date, to_date, true);
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                i.setPackage(getActivity().getPackageName());
                i.putExtra("status", "EOD Data Sync Complete . . .");
                getActivity().sendBroadcast(i);


                // The report Bundle uses OEDate.getDay() as date_order, the same day the sync
                // window was centred on.
                Bundle b = new Bundle();
                b.putString("date_order", OEDate.getDay());
                b.putInt("salesman_id", OEUser.current(getContext()).getUserId());
                b.putBoolean("eod", true);
                scope.main().startChildFragment(new SkuReport(), b, true);


                return null;
            }
        });
    }
}
