/*
 * Lists primary orders from a local table, draws each list row with status colours and icons, and
 * lets the user expand a row to see its product lines or open a detail screen. onCreateView reads
 * the arguments and runs LoadData before the base list view is built, and raiseSyncFinish reloads
 * the records into the adapter after a sync. The group the user last expanded is kept in
 * lastopenedgroup. The share action reads that group to pick a day's orders, may narrow them by
 * distributor through a dialog, and builds plain text in a background task before handing it to a
 * send intent. The static EditOrder and ShowEditorderPopUp decide whether an order may be edited,
 * then pass its ids through a Bundle to the product selector screen.
 */
package com.renroza.salesdiary.primaryorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.PrimaryComboProductSelector;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.PrimaryOrderAdapter;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import android.view.Gravity;

/**
 * The fields mRecordsList, expandableListAdapter and mContext, and the menu helpers, come from
 * BaseListFragment. databaseHelper supplies the PrimaryOrdersDB for this list.
 */
public class PrimaryOrdersList extends BaseListFragment {

    /**
     * Holds the share text that ShareDetails builds in its background step and reads in its
     * completion step. Each share reassigns it from the title first, so text from an earlier share
     * does not carry over.
     */
    String ShareOrderList;
    /**
     * Holds the fragment arguments, captured in onCreateView. LoadData reads distributor_id from
     * it to switch to the per-distributor query.
     */
    Bundle bundle;
    /**
     * Holds the group last reported by OnGroupExpandListenerEvent, and is reset to null in
     * onCreateView. Null makes the share action ask the user to expand a day. Its getId is
     * compared with strftime('%Y-%m-%d', date_order), so it must be a yyyy-MM-dd day string.
     */
    private OEGroup lastopenedgroup = null;


    /**
     * Editing is allowed when the future-edit feature is installed or when the order's local date
     * equals today's local day. Otherwise a "Cannot Edit" alert appears. Any exception thrown
     * while checking, such as from reading the order date, lands in the outer catch and shows the
     * date mis-match alert instead.
     */
    public static void ShowEditorderPopUp(final Context mContext, final OEDataRow row) {
        SimpleDateFormat orderDateFormat = new SimpleDateFormat();
        orderDateFormat.applyPattern(OEDate.androidDayFormat);
        orderDateFormat.setTimeZone(TimeZone.getDefault());

        try {
            // The || short-circuits, so with the feature installed the order date is never read.
            // Example: an order dated yesterday with the feature off gives false and falls to the
            // else branch.
            boolean isEditable = (ModulesConfig.IsInstalled("feature_enable_future_primary_order_edit", mContext) || row.getLocalDate("date_order").equalsIgnoreCase(OEDate.getLocalDay()));
            if (isEditable) {
                BaseFragment.ShowCustomAlertDialog(mContext, LabelConfigModel.SecondaryNewOrder + " Edit",
                        "Are you sure you want to edit this " + LabelConfigModel.SecondaryNewOrder + "?",
                        "YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The Bundle always carries order id, mid and customer id.
                                    // distributor_id and territory_id are added only when the
                                    // many2one has a value, so the selector must treat them as
                                    // optional.
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("order_id", row.getInt("id"));
                                    bundle.putString("order_mid", row.getString("mid"));
                                    bundle.putInt("customer_id", row.getM2ORecord("partner_id").getID());
                                    if (row.getM2ORecord("distributor_id") != null && row.getM2ORecord("distributor_id").getValue() != null) {
                                        bundle.putInt("distributor_id", row.getM2ORecord("distributor_id").getID());
                                    }
                                    if (row.getM2ORecord("territory_id") != null && row.getM2ORecord("territory_id").getValue() != null) {
                                        bundle.putInt("territory_id", row.getM2ORecord("territory_id").getID());
                                    }
                                    if (row.hasField("config_json")) {
                                        bundle.putString("config_json", row.getString("config_json"));
                                        JSONObject config_json = row.getJSON("config_json");
                                        // cash_dis is copied as an int only when the JSON has that
                                        // key. A JSONException is rethrown as a RuntimeException,
                                        // which the surrounding catch only prints, so no screen
                                        // opens in that case.
                                        if (config_json != null && config_json.has("cash_dis")) {
                                            try {
                                                bundle.putInt("cash_dis", config_json.getInt("cash_dis"));
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }
                                    // "order_edit" under the "comment" key is the marker this
                                    // method gives PrimaryComboProductSelector for an edit.
                                    bundle.putString("comment", "order_edit");

                                    // An empty order date falls back to today, so the van sale
                                    // lookup below still has a day to match.
                                    String vansaleScheduleDate = row.getLocalDate("date_order");
                                    if (vansaleScheduleDate.equalsIgnoreCase("")) {
                                        vansaleScheduleDate = OEDate.getLocalDay();
                                    }
                                    VanSaleDB vanSaleDB = new VanSaleDB(mContext);
                                    // Finds the current user's active van sale whose schedule_date
                                    // falls on the order's day. Only the first row returned is
                                    // used below.
                                    String where = "user_id =" + OEUser.current(mContext).getUserId() + " and active='true' " +
                                            "and strftime('%Y-%m-%d',schedule_date) ='" + vansaleScheduleDate + "'";
                                    List<OEDataRow> vanSalesData = vanSaleDB.selectRaw(where);

                                    if (vanSalesData.size() > 0) {

                                        Date scheduledDate = OEDate.convertToDate(vanSalesData.get(0).getString("schedule_date"), OEDate.androidDayFormat);
                                        Date localDay = OEDate.convertToDate(OEDate.getLocalDay(), OEDate.androidDayFormat);
                                        // Blocks the edit when today's schedule is still in draft
                                        // and the carry-over feature is installed, until the
                                        // carry-over is set. The test compares OEDate.getDay()
                                        // with the raw schedule_date string.
                                        if (OEDate.getDay().equals(vanSalesData.get(0).getString("schedule_date")) &&
                                                ModulesConfig.IsInstalled("feature_post_carryover_primary", mContext) &&
                                                vanSalesData.get(0).getString("state").equalsIgnoreCase("draft")) {
                                            String errorTitle = "Set " + LabelConfigModel.VansaleCarryOver;
                                            String errorMsg = "Kindly set " + LabelConfigModel.VansaleCarryOver + " before placing order !!";
                                            BaseFragment.ShowAlertDialog(mContext, errorTitle, errorMsg);
                                            return;
                                        }

                                        // A schedule dated after today blocks the edit unless the
                                        // preorder feature is installed. Both checks return before
                                        // the Bundle is used, so nothing opens.
                                        if (scheduledDate.after(localDay) && !ModulesConfig.IsInstalled("feature_vansale_preorder", mContext)) {
                                            String errortitle = "Oops!!";
                                            String errormsg = "Cannot place load requests for the future !!";
                                            BaseFragment.ShowAlertDialog(mContext, errortitle, errormsg);
                                            return;
                                        }
                                        // Links the edit to the matched van sale by its mid. When
                                        // no van sale matches, the key is left out and the
                                        // selector still opens.
                                        bundle.putString("vansale_mid", vanSalesData.get(0).getString("mid"));

                                    }

                                    // Opens the product selector as a detail fragment through the
                                    // main activity, with the Bundle built above.
                                    AppScope _scope = new AppScope(mContext);
                                    _scope.main().startDetailFragment(new PrimaryComboProductSelector(), bundle);
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        }, "NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                BaseFragment.ShowAlertDialog(mContext, "Cannot Edit", "Cannot edit " + LabelConfigModel.SecondaryNewOrder + ". Can only edit today's " + LabelConfigModel.SecondaryNewOrder);
            }
        } catch (Exception e) {
            BaseFragment.ShowAlertDialog(mContext, "Cannot Edit", LabelConfigModel.SecondaryNewOrder + " Date mis-match. Contact Support team.");
        }
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    protected String setFragmentTitle() {
        return "Primary Orders";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before LoadData so the distributor filter applies. LoadData runs
        // before super.onCreateView, so mRecordsList is already set when the base class builds its
        // view.
        bundle = getArguments();
        LoadData();
        View res = super.onCreateView(inflater, container, savedInstanceState);
        // Cleared on each view creation, so sharing needs a fresh expansion after the view is
        // rebuilt.
        lastopenedgroup = null;
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return res;

    }

    /**
     * Adds Sync, an optional New Order and Share Orders List to the menu fragment. New Order
     * appears only when both the distributor and take-PO features are installed.
     */
    private void SetAdditionalMenuButton() {

        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {

            @Override
            public void onClicked(View v) {
                try {

                    // The first callable runs performSyncData as the background work. The second
                    // calls raiseSyncFinish to reload the list once that work is done.
                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing Orders", new Callable<String>() {
                                @Override
                                public String call() {
                                    PrimaryOrdersService.performSyncData(getActivity());
                                    return null;
                                }
                            },
                            new Callable<String>() {
                                @Override
                                public String call() {
                                    raiseSyncFinish(getActivity(), null);
                                    return null;
                                }
                            });
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) && ModulesConfig.IsInstalled("feature_take_po", getActivity())) {
            AddMenuButton("New Order", R.drawable.ic_add_white, new SingleClickListener() {

                @Override
                public void onClicked(View v) throws Exception {
                    // Looks up the current user's partner id in the distributor table and starts a
                    // primary order with that distributor row's mid.
                    DistributorDB supplier = new DistributorDB(mContext);
                    OEDataRow newdistributor;
                    int DistributorId = OEUser.current(mContext).getPartnerId();
                    newdistributor = supplier.select(DistributorId);
                    PrimaryOrderAdapter.takePrimaryOrder(getActivity(), newdistributor.getString("mid"));
                    closeMenuFragment();
                }
            });

        }

        AddMenuButton("Share Orders List", R.drawable.ic_share_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                List<OEDataRow> filtered_Orders = new ArrayList<OEDataRow>();
                // Sharing needs an expanded day. SelectDistributors returns either null or a list
                // with at least one entry. With more than one entry a selector dialog opens. With
                // exactly one, all the group's rows are shared under that distributor's name. With
                // null, all rows are shared without a distributor line and a toast is also shown.
                if (lastopenedgroup != null) {
                    List<SpinnerObject> Distributors = SelectDistributors();
                    if (Distributors != null) {
                        if (Distributors.size() > 1)
                            showDistributorSelector(Distributors);
                        else
                            ShareDetails("Order History for " + lastopenedgroup.getName() + "\n" + Distributors.get(0).getValue() + " Distributor", lastopenedgroup.get_childRows());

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
     * Shows a non-cancelable dialog holding a spinner of the given distributors, with the first
     * entry preselected. Confirm queries the expanded day's orders for the chosen distributor and
     * passes them to ShareDetails. Cancel only dismisses.
     */
    private void showDistributorSelector(List<SpinnerObject> distributors) {
        AlertDialog.Builder seldistributor = new AlertDialog.Builder(getActivity());

        seldistributor.setTitle("Select Distributor");
        LinearLayout lLayout = RenderLinearLayout();
        final Spinner distributor_spinner;
        ArrayAdapter<SpinnerObject> distributorsAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item, distributors);
        distributor_spinner = new Spinner(getActivity());
        distributor_spinner.setAdapter(distributorsAdapter);
        distributor_spinner.setSelection(0);
        distributor_spinner.setGravity(Gravity.LEFT);
        lLayout.addView(distributor_spinner);
        seldistributor.setView(lLayout);
        seldistributor.setCancelable(false).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Spinner ids are strings. An "Unassigned" entry carries the raw distributor_id
                // text from SelectDistributors. "false" is wrapped in quotes so SQL compares it as
                // text, and a null id selects rows with a null distributor_id. Example: id "12"
                // gives " distributor_id=12 and strftime('%Y-%m-%d',date_order) = '<day>'".
                String distributor_id = (String) ((SpinnerObject) distributor_spinner.getSelectedItem()).getId();
                String distributor_name = ((SpinnerObject) distributor_spinner.getSelectedItem()).getValue();
                distributor_id = "false".equalsIgnoreCase(distributor_id) ? "'false'" : distributor_id;
                String where = (distributor_id == null ? " distributor_id is null" : " distributor_id=" + distributor_id)
                        + " and strftime('%Y-%m-%d',date_order) = '" + lastopenedgroup.getId() + "'";
                try {
                    List<OEDataRow> filtered_Orders = db(getActivity()).selectRaw(where);
                    ShareDetails("Order History for " + lastopenedgroup.getName() + "\n" + distributor_name + " Distributor", filtered_Orders);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog selectDistributor = seldistributor.create();
        selectDistributor.show();
    }

    /**
     * Runs two queries. The first reads the distinct distributor_id values of non-cancelled orders
     * on the expanded day. Values that read as 0 through getInt become "Unassigned" entries keyed
     * by their raw string, and the rest are joined into an id list. The second query resolves
     * names from res_distributor. It returns null when the day has no orders, when no names are
     * found, or on an exception, so a non-null result is never empty.
     */
    public List<SpinnerObject> SelectDistributors() {
        List<SpinnerObject> res = new ArrayList<SpinnerObject>();
        Cursor cursor;

        StringBuilder IDs = new StringBuilder();
        cursor = db(getActivity()).RawQuery("SELECT distinct distributor_id FROM primary_order where state != 'cancel' and strftime('%Y-%m-%d',date_order) = '" + lastopenedgroup.getId() + "'");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // A failure reading one row is only printed, and the loop moves on to the next
                    // row.
                    if (cursor.getInt(cursor.getColumnIndex("distributor_id")) == 0) {
                        res.add(new SpinnerObject(cursor.getString(cursor.getColumnIndex("distributor_id")), "Unassigned"));

                    } else {
                        IDs.append(",");
                        IDs.append(cursor.getInt(cursor.getColumnIndex("distributor_id")));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Each id was appended after a comma, so only the first comma is removed. Example: ids
            // 5 and 9 build ",5,9", which becomes "5,9" for the IN clause.
            IDs = new StringBuilder(IDs.toString().replaceFirst(",", ""));

            try {
                String distributorsList = "SELECT  d.id, d.name FROM res_distributor d where d.id in (" + IDs + ");";

                Cursor distributor_names;
                distributor_names = db(getActivity()).RawQuery(distributorsList);
                // Named distributors are appended after any "Unassigned" entries. Example: ids 0,
                // 5 and 9 give [Unassigned, name of 5, name of 9].
                if (distributor_names.moveToFirst()) {
                    do {
                        res.add(new SpinnerObject(distributor_names.getString(distributor_names.getColumnIndex("id")), distributor_names.getString(distributor_names.getColumnIndex("name"))));
                    } while (distributor_names.moveToNext());
                    distributor_names.close();
                    return res;
                } else {
                    distributor_names.close();
                    return null;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * The background callable appends, for each order, the customer name, a location line the
     * first time each distributor is seen, one line per order item, and the order total. The
     * completion callable sends the finished text. Both callables share ShareOrderList, so the
     * send must follow the build.
     */
    private void ShareDetails(final String Title, final List<OEDataRow> items) {
        BaseFragment.PerformAsyncTask(getActivity(), "Generating Data for Share . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        ShareOrderList = Title;
                        List<String> Customers = new ArrayList<String>();
                        for (OEDataRow item : items) {
                            ShareOrderList += "\n\n" + OEM2ORecord.CheckMany2OneFieldData(item, "partner_id");
                            try {
                                // Customers holds distributor ids already handled, and the
                                // location line is added only for the first order of each
                                // distributor in this share. Empty ids are never stored, so orders
                                // without a distributor go through this block every time.
                                if (!Customers.contains(item.getM2ORecordValue("distributor_id", "id"))) {
                                    if (!item.getM2ORecordValue("distributor_id", "id").equalsIgnoreCase(""))
                                        Customers.add(item.getM2ORecordValue("distributor_id", "id"));


                                    String Area = OEM2ORecord.CheckMany2OneFieldData(item.getM2ORecord("distributor_id").browse(), "area_id");
                                    String Zone = OEM2ORecord.CheckMany2OneFieldData(item.getM2ORecord("distributor_id").browse(), "zone_id");

                                    String cluster = "";
                                    try {

                                        // The beat name comes from the order's track through its
                                        // beat plan. "undefined" or any exception while browsing
                                        // leaves it empty. Otherwise it gets a trailing slash so
                                        // area or zone can follow.
                                        cluster = item.getM2ORecord("track_id").browse().getM2ORecord("beat_plan_id").browse().getString("name");
                                        if (!cluster.equalsIgnoreCase("undefined"))
                                            cluster = "".concat(cluster + "/");
                                        else
                                            cluster = "";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        cluster = "";
                                    }

                                    // Joins beat, area and zone with "/", skipping parts that read
                                    // "undefined". Example: beat B1, area North, zone undefined
                                    // gives "B1/North". Area undefined with zone Z gives "B1/Z".
                                    // An empty result adds no line.
                                    if (!Area.equalsIgnoreCase("undefined") || !Zone.equalsIgnoreCase("undefined")) {
                                        if (!Area.equalsIgnoreCase("undefined")) {
                                            cluster = cluster.concat(Area);

                                            if (!Zone.equalsIgnoreCase("undefined")) {
                                                cluster = cluster.concat("/");
                                            }
                                        }
                                        if (!Zone.equalsIgnoreCase("undefined")) {
                                            cluster = cluster.concat(Zone);
                                        }
                                    }
                                    if (!cluster.equalsIgnoreCase(""))
                                        ShareOrderList = ShareOrderList.concat("\n" + cluster);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Item lines are fetched by order id through a bound argument. Unlike
                            // ShowProducts, lines with zero quantity are not filtered out here.
                            String where = "order_id = ?";
                            String[] selectionArgs = {"" + item.getInt("id")};
                            List<OEDataRow> orderItems = new PrimaryOrderItemsDB(getActivity()).select(where, selectionArgs);
                            for (OEDataRow orderItem : orderItems) {
                                String orderItem_code = "";
                                // A free (foc) line is labelled with the default code of the line
                                // whose product matches its foc_product_id. A damaged line uses
                                // the code of its own foc_product_id. Example: a free line of P1
                                // given for P2 gets the code "P1 (P2)".
                                if (orderItem.getBoolean("foc")) {
                                    for (OEDataRow item1 : orderItems) {
                                        if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(item1.getM2ORecord("product_id").getValue())) {
                                            orderItem_code = OEM2ORecord.CheckMany2OneFieldData(item1, "product_id", "default_code");
                                            break;
                                        }
                                    }
                                } else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged")) {
                                    if (orderItem.hasField("foc_product_id") && orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                                        orderItem_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "foc_product_id", "default_code");
                                    }
                                }
                                String Item_Code = orderItem_code.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code") : OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code") + " (" + orderItem_code + ")";
                                ShareOrderList = ShareOrderList + "\n";
                                String product_info = "";
                                // Product label rules: code only gives Item_Code; name only gives
                                // the name with the same suffix; both give code then name; neither
                                // falls back to Item_Code. Example with code P1, name Widget and
                                // suffix P2: both gives "P1 (P2) Widget", and name only gives
                                // "Widget (P2)".
                                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                                    product_info = Item_Code;
                                }
                                if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                                    if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {

                                        product_info = product_info + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                                    } else {
                                        product_info = orderItem_code.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name") : OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name") + " (" + orderItem_code + ")";
                                    }

                                }

                                if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext) && (!ModulesConfig.IsInstalled("feature_print_product_code", mContext))) {
                                    product_info = Item_Code;
                                }

                                // Each item line reads label-qty-uom-value. The value is the
                                // integer quantity times price_unit, rounded by
                                // MathHelper.roundFloat. Example: qty 3 at price 12.5 gives 37.5
                                // before rounding.
                                ShareOrderList = ShareOrderList + product_info +
                                        "-" + orderItem.getInt("product_uom_qty") +
                                        "-" + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_uom") +
                                        "-" + MathHelper.roundFloat(orderItem.getInt("product_uom_qty") * orderItem.getFloat("price_unit"));


                            }
                            // The total comes from the order's own amount_total, not from summing
                            // the lines above.
                            ShareOrderList = ShareOrderList +
                                    "\nTotal Value - " +
                                    MathHelper.roundFloat(item.getFloat("amount_total"));
                        }

                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() {
                        // Passes the text to apps that accept ACTION_SEND with type text/plain.
                        Intent m = new Intent();
                        m.setAction(Intent.ACTION_SEND);
                        m.putExtra(Intent.EXTRA_TEXT, ShareOrderList);
                        m.setType("text/plain");
                        startActivity(m);
                        return null;
                    }
                });
    }

    /**
     * With a distributor_id argument, it loads orders whose partner_id equals that id, newest
     * first. Otherwise it loads orders of the user's partner, of the user's parent partner when
     * that field exists, or of any team member's user id. Any exception is only printed, leaving
     * mRecordsList as it was.
     */
    private void LoadData() {
        try {
            if (bundle != null && bundle.containsKey("distributor_id")) {
                String where = "partner_id = " + bundle.getInt("distributor_id") + " ORDER BY date_order DESC";
                mRecordsList = db(getActivity()).selectRaw(where);
            } else {
                String where = "";
                OEDataRow customerData = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                List<OEDataRow> members = null;
                SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                members = salesTeamDB.getMyTeamMembers();
                String users = "";
                StringBuilder bIds = new StringBuilder();
                for (OEDataRow user : members) {
                    // Joins member ids with ", ". Example: ids 4 and 7 give "4, 7".
                    if (bIds.length() == 0) {
                        bIds.append(user.getInt("id"));
                    } else {
                        bIds.append(", ");
                        bIds.append(user.getInt("id"));
                    }
                }

                // Example: partner 10 and members 4 and 7 give "partner_id = 10 OR user_id in (4,
                // 7) ORDER BY date_order DESC". With parent_id 3, " partner_id = 3 OR " is placed
                // in front, so ORDER BY stays last.
                users = bIds.toString();
                where = "partner_id = " + OEUser.current(mContext).getPartnerId()
                        + " OR user_id in (" + users + ")" + " ORDER BY date_order DESC";

                where = customerData.hasField("parent_id") ? " partner_id = " + customerData.getInt("parent_id") + " OR " + where : where;
                mRecordsList = db(getActivity()).selectRaw(where);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reused view keeps its earlier state. For that reason every varying part (texts, colours,
     * icons, the product list and its holder) is set again on each call, and a recycled row always
     * starts collapsed.
     */
    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View viewReuse) throws Exception {

        View layout = viewReuse;
        if (layout == null) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Get the new layout view, by inflating from the layout definition
            layout = inflater.inflate(R.layout.order_list_item, null);
        }
        final TextView retaileName = (TextView) layout.findViewById(R.id.orderitem_retailername);
        final ImageView delivery = (ImageView) layout.findViewById(R.id.delivery_tag);
        ImageView payement = (ImageView) layout.findViewById(R.id.payment_tag);
        final ImageView confirmOrder = (ImageView) layout.findViewById(R.id.confirm_order);
        final LinearLayout prodslist = (LinearLayout) layout.findViewById(R.id.orderitems_productslist);
        final LinearLayout prodholder = (LinearLayout) layout.findViewById(R.id.contentholder_card);
        final LinearLayout viewdetailholder = (LinearLayout) layout.findViewById(R.id.viewdetail_button_holder);
        final TextView viewdetailButton = (TextView) layout.findViewById(R.id.viewdetail_button);
        final LinearLayout contentLayout = (LinearLayout) layout.findViewById(R.id.listitem_contentlayout);


        String partnerName = "";
        TextView orderteotal = (TextView) layout.findViewById(R.id.orderitem_ordervalue);
        TextView orderDate = (TextView) layout.findViewById(R.id.order_date);
        TextView viewDetail = (TextView) layout.findViewById(R.id.view_detail);
        TextView distributorName = (TextView) layout.findViewById(R.id.order_distributor_name);
        TextView cluster = (TextView) layout.findViewById(R.id.order_beat_name);

        // The partner name is lowercased. It becomes "N/A" when browsing gives no name, and stays
        // empty when the row has no partner_id field.
        if (row.hasField("partner_id")) {
            OEDataRow partnerData = row.getM2ORecord("partner_id").browse();
            if (partnerData != null && partnerData.hasField("name"))
                partnerName = partnerData.getString("name").toLowerCase();
            else
                partnerName = "N/A";
        }

        try {

            if (row.hasField("distributor_id")) {
                distributorName.setText(OEM2ORecord.CheckMany2OneFieldData(row, "distributor_id"));
                distributorName.setVisibility(View.VISIBLE);
            } else {
                distributorName.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (row.hasField("supplier_territory_id")) {
            OEDataRow territory = row.getM2ORecord("supplier_territory_id").browse();
            if (territory != null && territory.hasField("name")) {
                cluster.setText(territory.getString("name"));
                cluster.setVisibility(View.VISIBLE);
            } else
                cluster.setVisibility(View.GONE);
        } else {
            cluster.setVisibility(View.GONE);
        }


        retaileName.setText(partnerName);
        // Background rules, in priority order: error_status containing "error" gives dark orange;
        // unsynced with a negative id gives light green; unsynced with a non-negative id gives
        // yellow; anything else gives white.
        if (row.getString("error_status").contains("error")) {
            contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
        } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            if (row.getInt("id") < 0)
                contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_green_light));
            else
                contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_yellow));
        } else
            contentLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

        // The total is rounded to 2 decimals as a BigDecimal and shown after the currency symbol.
        BigDecimal orderTotalAmount = MathHelper.round(row.getFloat("amount_total"), 2);
        orderteotal.setText(MainActivity.currency_symbol + " " + orderTotalAmount);
        prodslist.removeAllViews();
        prodholder.setVisibility(View.GONE);
        orderDate.setText(OEDate.getDisplayDateTime(row.getLocalDateTime("date_order")));

        viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
        viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
        viewdetailholder.setVisibility(View.VISIBLE);

        // The state icon shows approve for "sale" and fail for "cancel". "draft" and any other
        // state hide it.
        if (row.getString("state").equalsIgnoreCase("draft")) {
            confirmOrder.setVisibility(View.GONE);
        } else if (row.getString("state").equalsIgnoreCase("sale")) {
            confirmOrder.setImageResource(R.drawable.ic_approve);
            confirmOrder.setVisibility(View.VISIBLE);
        } else if (row.getString("state").equalsIgnoreCase("cancel")) {
            confirmOrder.setImageResource(R.drawable.status_fail);
            confirmOrder.setVisibility(View.VISIBLE);
        } else {
            confirmOrder.setVisibility(View.GONE);
        }

        // "delivered" and "dispatched" each get their own icon, and any other or missing d_status
        // hides it. The payment tag shows only for p_status "paid".
        if (row.hasField("d_status") && row.getString("d_status").equalsIgnoreCase("delivered")) {
            delivery.setImageResource(R.drawable.icon_distributor);
            delivery.setVisibility(View.VISIBLE);
        } else if (row.hasField("d_status") && row.getString("d_status").equalsIgnoreCase("dispatched")) {
            delivery.setImageResource(R.drawable.ic_dispatched);
            delivery.setVisibility(View.VISIBLE);
        } else {
            delivery.setVisibility(View.GONE);

        }

        if (row.hasField("p_status") && row.getString("p_status").equalsIgnoreCase("paid")) {
            payement.setVisibility(View.VISIBLE);
        } else {
            payement.setVisibility(View.GONE);
        }

        // The list's child count serves as the open flag. An empty list loads the products, shows
        // the holder and sets the up arrow. Otherwise the list is cleared, the holder hidden and
        // the down arrow restored.
        viewdetailButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {

                if (prodslist.getChildCount() < 1) {
                    ShowProducts(context, row.getInt("id"), prodslist);
                    viewdetailholder.setVisibility(View.VISIBLE);
                    viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                    viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0);
                    prodholder.setVisibility(View.VISIBLE);
                } else {
                    prodslist.removeAllViews();
                    viewdetailholder.setVisibility(View.VISIBLE);
                    viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
                    viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                    prodholder.setVisibility(View.GONE);


                }
            }

        });

        // Opens the order detail screen with the order's mid and type "P".
        viewDetail.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("order_mid", row.getString("mid"));
                bundle.putString("type", "P");
                AppScope _scope = new AppScope(context);
                _scope.main().startDetailFragment(new ComboCartOrderDetails(), bundle);
            }
        });

        return (LinearLayout) layout;
    }


    /**
     * Loads the order's lines with non-zero quantity and inflates one product_list_item per line
     * into Linear_list. Only the first row shows the heading views. When no lines match, a bold
     * "NO ITEMS" text is added instead.
     */
    private void ShowProducts(Context context, Integer order_id, LinearLayout Linear_list) throws Exception {
        String where = "order_id = ?  and product_uom_qty != 0 ";
        String[] selectionArgs = {"" + order_id};

        List<OEDataRow> items = new PrimaryOrderItemsDB(context).select(where, selectionArgs);

        if (items.size() > 0) {
            int i = 1;
            for (final OEDataRow item : items) {
                final LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.product_list_item, null);
                LinearLayout headinglayout = (LinearLayout) layout.findViewById(R.id.heading_layout);
                RelativeLayout detailheading = (RelativeLayout) layout.findViewById(R.id.details_heading);
                LinearLayout contentlayout = (LinearLayout) layout.findViewById(R.id.content_layout);
                contentlayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                String freeproductname = "";
                // Uses the same colour priority as the list rows, but unsynced local lines get
                // android_green rather than the light shade.
                if (item.getString("error_status").contains("error")) {
                    layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
                } else if (item.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if (item.getInt("id") < 0)
                        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                    else
                        layout.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));

                } else {
                    layout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }

                // Free-line suffix lookup as in ShareDetails. An exception while matching sets the
                // suffix to "ERR" and stops the search.
                if (item.getBoolean("foc")) {
                    for (OEDataRow i1 : items) {
                        try {
                            if (item.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(i1.getM2ORecord("product_id").getValue())) {
                                freeproductname = OEM2ORecord.CheckMany2OneFieldData(i1, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            freeproductname = "ERR";
                            break;
                        }
                    }
                } else if (item.hasField("type") && item.getString("type").equalsIgnoreCase("damaged")) {
                    if (item.hasField("foc_product_id") && item.getM2ORecord("foc_product_id").getValue() != null) {
                        freeproductname = OEM2ORecord.CheckMany2OneFieldData(item, "foc_product_id", "default_code");

                    }
                }

                TextView code = (TextView) layout.findViewById(R.id.productitem_code);
                String Item_Code = freeproductname.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "default_code") : OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "default_code") + " (" + freeproductname + ")";
                String product_info = "";
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    product_info = Item_Code;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {

                        product_info = product_info + " " + OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name");
                    } else {
                        product_info = freeproductname.equalsIgnoreCase("") ? OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name") : OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name") + " (" + freeproductname + ")";
                    }

                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && (!ModulesConfig.IsInstalled("feature_print_product_code", context))) {
                    product_info = Item_Code;
                }
                code.setText(product_info);

                TextView qty = (TextView) layout.findViewById(R.id.productitem_qty);
                // Shows the integer quantity followed by the unit name.
                qty.setText(item.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom"));

                TextView unitprice = (TextView) layout.findViewById(R.id.productitem_up);
                unitprice.setText(Float.toString(MathHelper.roundFloat(item.getFloat("price_unit"))));

                TextView total = (TextView) layout.findViewById(R.id.productitem_value);
                // Line value is qty times price_unit. Example: 3 × 12.5 = 37.5 before rounding.
                total.setText("" + MathHelper.roundFloat(item.getInt("product_uom_qty") * item.getFloat("price_unit")));

                Linear_list.addView(layout);
                // i counts rows from 1, so the headings show on the first row only.
                if (i == 1) {
                    headinglayout.setVisibility(View.VISIBLE);
                    detailheading.setVisibility(View.VISIBLE);
                    View header = layout.findViewById(R.id.product_heading_view);
                    header.setVisibility(View.VISIBLE);

                } else {
                    headinglayout.setVisibility(View.GONE);
                    detailheading.setVisibility(View.GONE);
                    layout.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                }

                i = i + 1;
            }

        } else {
            TextView empty_text = new TextView(context);
            empty_text.setText("NO ITEMS");
            empty_text.setTextSize(16);
            empty_text.setPadding(5, 5, 5, 5);
            empty_text.setTypeface(null, Typeface.BOLD);
            Linear_list.addView(empty_text);

        }
    }

    /**
     * Rows whose error_status contains "error" get a dialog offering View Report, which shows the
     * error text, or Resync. Other rows go to ShowEditorderPopUp.
     */
    public static void EditOrder(final OEDataRow row, final Context context) {
        if (row.getString("error_status").contains("error")) {
            BaseFragment.ShowCustomAlertDialog(context, "Cannot Edit", "Cannot edit " + LabelConfigModel.SecondaryNewOrder + ". " + LabelConfigModel.SecondaryNewOrder + " might already be confirmed. do you want to view report?",
                    "View Report", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseFragment.ShowAlertDialog(context, "Error Report", row.getString("error_status"));
                        }
                    }, "Resync", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Resync runs the single-order sync in the background and then
                            // broadcasts the SYNC_FINISH action with status "Resync Complete".
                            BaseFragment.PerformAsyncTask(context, "Resyncing order",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            PrimaryOrdersService.SyncErrorIndividualPrimaryOrder(context, row);
                                            Intent m = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            m.putExtra("status", "Resync Complete");
                                            context.sendBroadcast(m);
                                            return null;
                                        }
                                    }
                            );
                        }
                    });
        } else {
            ShowEditorderPopUp(context, row);
        }
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Supplies PrimaryOrdersDB as this list's database helper.
        return new PrimaryOrdersDB(context);
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            LoadData();
            expandableListAdapter.setData(mRecordsList);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed to refresh orders !!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnGroupExpandListenerEvent(OEGroup lastopenedgroup) {
        this.lastopenedgroup = lastopenedgroup;
    }
}
