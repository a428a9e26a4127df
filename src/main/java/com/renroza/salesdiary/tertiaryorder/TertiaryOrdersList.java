/*
 * Shows tertiary orders in the base fragment's expandable list and lets the user sync, share and
 * edit them. By default the list holds the signed-in user's own and team orders; with a
 * distributor_id argument it holds one partner's orders. LoadData fills the inherited
 * mRecordsList, and raiseSyncFinish reloads it and passes it to the adapter after a sync.
 * Expanding a day group stores it in lastopenedgroup. The share button then picks a distributor
 * through SelectDistributors and showDistributorSelector, and ShareDetails builds the text in
 * ShareOrderList on a background task before sending it. CreateListItemView draws each order card
 * and ShowProducts its lines on demand, and edits are allowed only for orders dated today.
 */
package com.renroza.salesdiary.tertiaryorder;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.ComboCartOrderDetails;
import com.renroza.salesdiary.combo_cart.TertiaryComboProductSelector;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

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

public class TertiaryOrdersList extends BaseListFragment {

    /**
     * Last group the list reported as expanded; null until one is, and reset on each onCreateView,
     * so sharing needs a group expanded in the current view.
     */
    private OEGroup lastopenedgroup = null;

    /**
     * Fragment arguments, read in onCreateView; LoadData looks in them for distributor_id and can
     * cope with them being null.
     */
    Bundle bundle;
    /**
     * Share text built by ShareDetails' background callable and read by its follow-up callable;
     * each share overwrites it.
     */
    String ShareOrderList;

    /**
     * Allows the edit only when the order's date_order and today's date, both parsed with
     * OEDate.androidDayFormat in the default time zone, give equal Date values. Any parse failure
     * or other exception in the outer block shows the date mismatch alert instead of either
     * dialog.
     */
    public static void ShowEditorderPopUp(final Context mContext, final OEDataRow row) {

        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.applyPattern(OEDate.androidDayFormat);
        dateFormat.setTimeZone(TimeZone.getDefault());
        try {

            Date order_date = dateFormat.parse(row.getString("date_order"));
            Date current_date = dateFormat.parse(OEDate.getDay());
            if (order_date.equals(current_date)) {
                BaseFragment.ShowCustomAlertDialog(mContext, "Order Edit", "Are you sure you want to edit this order?", "YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
// Start Editing Order
                            Bundle params = new Bundle();
                            params.putInt("order_id", row.getInt("id"));
                            params.putString("order_mid", row.getString("mid"));
                            params.putInt("partner_id", row.getM2ORecord("partner_id").getID());
                            if (row.getInt("distributor_id") != null && row.getM2ORecord("partner_id").getValue() != null) {
                                params.putInt("distributor_id", row.getInt("distributor_id"));
                            }
                            if (row.getM2ORecord("territory_id") != null && row.getM2ORecord("territory_id").getValue() != null)
                                params.putInt("territory_id", row.getM2ORecord("territory_id").getID());

                            // The comment key is set to order_edit for the selector to read.
                            params.putString("comment", "order_edit");

                            TertiaryComboProductSelector newFragment = new TertiaryComboProductSelector();
                            new AppScope(mContext).main().startDetailFragment(newFragment, params);
                        } catch (Exception e) {
                            // Errors while building the arguments or opening the selector are only
                            // printed.
                            e.printStackTrace();

                        }
                    }

                }, "NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

            } else {
                BaseFragment.ShowAlertDialog(mContext, "Cannot Edit", "Cannot edit order. Can only edit today's order");
            }

        } catch (Exception e) {
            BaseFragment.ShowAlertDialog(mContext, "Cannot Edit", "Order Date mis-match. Contact Support team.");
        }

    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new TertiaryOrdersDB(context);
    }


    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundle = getArguments();
        // LoadData runs before super.onCreateView, so mRecordsList is already filled when the base
        // class builds its view.
        LoadData();
        View view = super.onCreateView(inflater, container, savedInstanceState);

        lastopenedgroup = null;
        setHasOptionsMenu(true);

        SetAdditionalMenuButton();

        return view;
    }

    /**
     * Adds two menu buttons. Sync runs the order sync through PerformAsyncTask and then reloads
     * the list through raiseSyncFinish. Share Orders List shares the orders of the last expanded
     * day.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                try {
                    // The sync callable and the refresh callable are handed to PerformAsyncTask
                    // together with a progress message. The menu is closed right after the call
                    // returns.
                    BaseFragment.PerformAsyncTask(TertiaryOrdersList.this.getActivity(), "Syncing Orders", new Callable<String>() {
                        @Override
                        public String call() {
                            TertiaryOrdersService.performSyncData(TertiaryOrdersList.this.getActivity());
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() {
                            raiseSyncFinish(TertiaryOrdersList.this.getActivity(), null);
                            return null;
                        }
                    });
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        AddMenuButton("Share Orders List", R.drawable.ic_share_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                List<SpinnerObject> mRecordsList = new ArrayList<>();

                // Sharing works on lastopenedgroup. With no group expanded, only a toast asks the
                // user to expand a day.
                if (lastopenedgroup != null) {
                    mRecordsList = SelectDistributors();
                    // With more than one entry the user must choose a distributor. With one entry,
                    // all of the group's child rows are shared under that entry's name. A null
                    // result from SelectDistributors shares the whole day with no distributor line
                    // and shows a toast.
                    if (mRecordsList != null) {
                        if (mRecordsList.size() > 1) {
                            showDistributorSelector(mRecordsList);
                        } else {
                            ShareDetails("Order History for " + lastopenedgroup.getName() + "\n" + mRecordsList.get(0).getValue() + " Distributor", lastopenedgroup.get_childRows());
                        }
                    } else {
                        ShareDetails("Order History for " + lastopenedgroup.getName(), lastopenedgroup.get_childRows());
                        Toast.makeText(TertiaryOrdersList.this.getActivity(), "No Distributors Found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(TertiaryOrdersList.this.getActivity(), "Expand the day you want to share", Toast.LENGTH_SHORT).show();
                }
                closeMenuFragment();
            }
        });
    }

    /**
     * Shows a spinner of the entries from SelectDistributors. Confirm re-queries that day's orders
     * for the chosen distributor and shares them, and Cancel only dismisses. setCancelable(false)
     * stops Back or an outside tap from closing it.
     */
    private void showDistributorSelector(final List<SpinnerObject> mRecordsList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Distributor");
        LinearLayout layout = RenderLinearLayout();

        ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item, mRecordsList);
        final Spinner distributor_spinner = new Spinner(getActivity());
        distributor_spinner.setAdapter(adapter);
        distributor_spinner.setSelection(0);
        distributor_spinner.setGravity(Gravity.LEFT);
        layout.addView(distributor_spinner);

        builder.setView(layout);
        builder.setCancelable(false)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String title;
                        String mid = (String) ((SpinnerObject) distributor_spinner.getSelectedItem()).getId();
                        String mValue = ((SpinnerObject) distributor_spinner.getSelectedItem()).getValue();
                        // An Unassigned entry keeps the raw column value as its id. When that
                        // value is the text false, it is quoted so the SQL compares against a
                        // string literal rather than a bare word.
                        if ("false".equalsIgnoreCase(mid)) {
                            mid = "'false'";
                        }
                        // A null id selects orders with no distributor. The day filter compares
                        // strftime('%Y-%m-%d', date_order) with the group id, so group ids are
                        // expected to be day strings in that year-month-day form.
                        String query = (mid == null ? " distributor_id is null" : " distributor_id=" + mid) + " and strftime('%Y-%m-%d',date_order) = '" + lastopenedgroup.getId() + "'";

                        List<OEDataRow> mRecordslist = new ArrayList<>();
                        try {
                            // A failing query is only printed, and nothing is shared.
                            mRecordslist = db(getActivity()).selectRaw(query);
                            title = "Order History for " + lastopenedgroup.getName() + "\n" + mValue + " Distributor";
                            ShareDetails(title, mRecordslist);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns spinner entries for the distinct distributors of the expanded day's orders that are
     * not cancelled. It lists one Unassigned entry for each distributor_id that reads as 0, then
     * one entry per matching res_distributor row with its id and name. Returns null when the day
     * has no such orders, when the res_distributor lookup finds no rows, or when that lookup
     * throws; in those cases any Unassigned entries are dropped.
     */
    public List<SpinnerObject> SelectDistributors() {

        List<SpinnerObject> list = new ArrayList<>();
        StringBuilder ids = new StringBuilder("");
        Cursor cursor = db(
                getActivity())
                .RawQuery(
                        "SELECT distinct distributor_id FROM sale_order where state != 'cancel' and strftime('%Y-%m-%d',date_order) = '"
                                + lastopenedgroup.getId() + "'");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // A value that reads as 0 through getInt is listed as Unassigned, with its
                    // string form kept as the spinner id for showDistributorSelector.
                    if (cursor.getInt(cursor.getColumnIndex("distributor_id")) == 0) {
                        list.add(new SpinnerObject(cursor.getString(cursor
                                .getColumnIndex("distributor_id")), "Unassigned"));
                    } else {
                        // Each real id is prefixed with a comma, so ids 4 and 9 leave the builder
                        // holding ,4,9.
                        ids.append(",");
                        ids.append(cursor.getInt(cursor
                                .getColumnIndex("distributor_id")));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
            cursor.close();
            // Dropping only the first comma turns ,4,9 into 4,9 for the IN list.
            ids = new StringBuilder(ids.toString().replaceFirst(",", ""));
            try {
                Cursor cursorr = db(getActivity()).RawQuery(
                        "SELECT  d.id, d.name FROM res_distributor d where d.id in (" + ids + ");");
                if (cursorr.moveToFirst()) {
                    do {
                        list.add(new SpinnerObject(cursorr.getString(cursorr
                                .getColumnIndex("id")), cursorr.getString(cursorr
                                .getColumnIndex("name"))));
                    } while (cursorr.moveToNext());
                    // The list is returned only after at least one named distributor row has been
                    // read.
                    cursorr.close();
                    return list;
                }
                cursorr.close();
            } catch (Exception ignored) {

            }
        } else
            cursor.close();
        return null;
    }

    /**
     * Builds the share text in the first callable and sends it from the second, with
     * ShareOrderList carrying the text between them. Each order adds a partner line, an optional
     * route line, one line per item and its total.
     */
    private void ShareDetails(final String Title, final List<OEDataRow> items) {
        BaseFragment.PerformAsyncTask(getActivity(), "Generating Data for Share . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                ShareOrderList = Title;
                List<String> partnerids = new ArrayList<>();
                for (OEDataRow orderline : items) {
                    // Each order starts a block after a blank line, headed by its partner_id
                    // display text.
                    ShareOrderList = ShareOrderList + "\n\n" + OEM2ORecord.CheckMany2OneFieldData(orderline, "partner_id");

                    try {
                        // partnerids holds distributor ids already written, so the route line
                        // appears only for the first order of each distributor. An empty id is
                        // never stored, so every order without a distributor runs this block
                        // again.
                        if (!partnerids.contains(orderline.getM2ORecordValue("distributor_id", "id"))) {
                            if (!orderline.getM2ORecordValue("distributor_id", "id").equalsIgnoreCase(""))
                                partnerids.add(orderline.getM2ORecordValue("distributor_id", "id"));


                            String mAreaName = OEM2ORecord.CheckMany2OneFieldData(orderline.getM2ORecord("distributor_id").browse(), "area_id");
                            String mZoneName = OEM2ORecord.CheckMany2OneFieldData(orderline.getM2ORecord("distributor_id").browse(), "zone_id");


                            // The route line joins the beat plan name, area and zone with slashes
                            // and skips any part equal to undefined. Beat B, area undefined and
                            // zone Z give B/ and then B/Z; with no beat plan, area A and zone Z
                            // give A/Z.
                            String mTXT = "";
                            // A missing track or beat plan only prints the error, and area and
                            // zone are still added.
                            try {
                                String beatplanname = orderline.getM2ORecord("track_id").browse().getM2ORecord("beat_plan_id").browse().getString("name");
                                if (!beatplanname.equalsIgnoreCase("undefined")) {
                                    mTXT = mTXT.concat(beatplanname + "/");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (!mAreaName.equalsIgnoreCase("undefined") || !mZoneName.equalsIgnoreCase("undefined")) {

                                if (!mAreaName.equalsIgnoreCase("undefined")) {
                                    mTXT = mTXT.concat(mAreaName);
                                    if (!mZoneName.equalsIgnoreCase("undefined"))
                                        mTXT = mTXT.concat("/");
                                }
                                if (!mZoneName.equalsIgnoreCase("undefined"))
                                    mTXT = mTXT.concat(mZoneName);

                            }
                            // The route line is added only when at least one part was found.
                            if (!mTXT.equalsIgnoreCase("")) {
                                ShareOrderList = ShareOrderList.concat("\n" + mTXT);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Items are read by order_id with no quantity filter, so lines with
                    // product_uom_qty 0 are shared too, while ShowProducts leaves them out.
                    TertiaryOrderItemsDB itemdb = new TertiaryOrderItemsDB(TertiaryOrdersList.this.getActivity());
                    String[] fieldvalues;
                    List<OEDataRow> orderItemsList = new ArrayList<>();

                    fieldvalues = new String[]{"" + orderline.getInt("id")};
                    orderItemsList = itemdb.select("order_id = ?", fieldvalues);

                    String mFocCode;
                    // mFocCode is the code shown in parentheses after the item's own code. A foc
                    // line takes the default code of the line in the same order whose product_id
                    // value matches its foc_product_id value. A non-foc line of type damaged takes
                    // its own foc_product_id default code. All other lines get none.
                    for (OEDataRow row : orderItemsList) {
                        if (row.getBoolean("foc")) {
                            mFocCode = "";
                            for (OEDataRow i : orderItemsList) {
                                if (row.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(i.getM2ORecord("product_id").getValue())) {
                                    mFocCode = OEM2ORecord.CheckMany2OneFieldData(i, "product_id", "default_code");
                                    break;
                                }
                            }
                        } else {
                            if (row.hasField("type")) {
                                if (row.getString("type").equalsIgnoreCase("damaged")) {
                                    if (row.hasField("foc_product_id")) {
                                        if (row.getM2ORecord("foc_product_id").getValue() != null) {
                                            mFocCode = OEM2ORecord.CheckMany2OneFieldData(row, "foc_product_id", "default_code");
                                        } else mFocCode = "";
                                    } else mFocCode = "";
                                } else {
                                    mFocCode = "";
                                }
                            } else {
                                mFocCode = "";
                            }
                        }
                        String mDetails;
                        if (mFocCode.equalsIgnoreCase(""))
                            mDetails = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code");
                        else
                            mDetails = OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "default_code") + " (" + mFocCode + ")";
                        String mCode = mDetails;
                        ShareOrderList = ShareOrderList + "\n";

                        // The two feature flags decide the label. With code only, the label is the
                        // code plus any foc code. With code and name, the name follows after a
                        // space. With name only, the name and any foc code start on a new line.
                        if (!ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            mDetails = "";
                        }
                        if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                            if (ModulesConfig.IsInstalled("feature_print_product_code", mContext))
                                mDetails = mDetails + " " + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                            else if (mFocCode.equalsIgnoreCase(""))
                                mDetails = "\n" + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name");
                            else
                                mDetails = "\n" + OEM2ORecord.CheckMany2OneFieldData(row, "product_id", "name") + " (" + mFocCode + ")";
                        }
                        // With neither option installed the product code is still shared
                        if (!ModulesConfig.IsInstalled("feature_print_product_name", mContext) && !ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                            mDetails = mCode;
                        }
                        // Each item line reads label-quantity-unit-value, where value is quantity
                        // times unit price rounded by MathHelper.roundFloat; 3 units at 12.5 give
                        // 37.5.
                        ShareOrderList = ShareOrderList
                                + mDetails
                                + "-"
                                + row.getInt("product_uom_qty")
                                + "-"
                                + OEM2ORecord.CheckMany2OneFieldData(row, "product_uom")
                                + "-"
                                + MathHelper.roundFloat(row.getInt("product_uom_qty")
                                * row.getFloat("price_unit"));
                    }
                    // Each order block ends with its amount_total, rounded the same way.
                    ShareOrderList = ShareOrderList + "\nTotal Value - " + MathHelper.roundFloat(orderline.getFloat("amount_total"));
                }

                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // The finished text is sent as a plain-text ACTION_SEND intent, so any app that
                // handles that action can receive it.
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
     * Fills the inherited mRecordsList, newest orders first. With a distributor_id argument it
     * loads the orders whose partner_id is that id. Otherwise it loads orders of the user's
     * partner, of that partner's parent when the row has parent_id, and any order whose user_id
     * belongs to the user's team. Errors are printed and leave mRecordsList as it was.
     */
    private void LoadData() {
        try {
            if (bundle != null && bundle.containsKey("distributor_id")) {
                mRecordsList = db(getActivity()).selectRaw("partner_id = " + bundle.getInt("distributor_id") + " ORDER BY date_order DESC");
            } else {
                OEDataRow partner = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId().intValue());
                SalesTeamDB teamDB = new SalesTeamDB(mContext);
                StringBuilder memberIds = new StringBuilder();
                // Member ids are joined with comma and space, for example 5, 8, 12, for the IN
                // clause.
                for (OEDataRow member : teamDB.getMyTeamMembers()) {
                    if (memberIds.length() == 0) {
                        memberIds.append(member.getInt("id"));
                        continue;
                    }
                    memberIds.append(", ");
                    memberIds.append(member.getInt("id"));
                }
                String query = "partner_id = " + OEUser.current(mContext).getPartnerId() + " OR user_id in (" + memberIds
                        + ") ORDER BY date_order DESC";
                if (partner.hasField("parent_id")) {
                    // The parent clause goes in front, giving partner_id = parent OR partner_id =
                    // own OR user_id in (...), ordered by date_order.
                    query = " partner_id = " + partner.getInt("parent_id") + " OR " + query;
                }
                mRecordsList = db(getActivity()).selectRaw(query);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String setFragmentTitle() {
        return "Tertiary Orders";
    }

    @Override
    public void raiseSyncFinish(Context context, Intent data) {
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

    @Override
    public LinearLayout CreateListItemView(final Context context, final OEDataRow row, View v) throws Exception {
        View vi = v;

        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.order_list_item, null);
        }


        TextView txtRetailerName = vi
                .findViewById(R.id.orderitem_retailername);
        ImageView deliveryTag = vi.findViewById(R.id.delivery_tag);
        ImageView paymentTag = vi.findViewById(R.id.payment_tag);
        ImageView confirmOrder = vi.findViewById(R.id.confirm_order);
        LinearLayout prodslist = vi.findViewById(R.id.orderitems_productslist);
        LinearLayout prodholder = vi.findViewById(R.id.contentholder_card);
        LinearLayout viewdetailholder = vi.findViewById(R.id.viewdetail_button_holder);
        final TextView viewdetailButton = vi.findViewById(R.id.viewdetail_button);
        LinearLayout contentlayout = vi.findViewById(R.id.listitem_contentlayout);
        TextView txtOrdervalue = vi.findViewById(R.id.orderitem_ordervalue);
        TextView txtorderdate = vi.findViewById(R.id.order_date);
        TextView btnviewdetail = (TextView) vi.findViewById(R.id.view_detail);
        TextView txtDistributorName = vi.findViewById(R.id.order_distributor_name);
        TextView txtBeatPlanName = vi.findViewById(R.id.order_beat_name);
        txtBeatPlanName.setVisibility(View.GONE);
        // The partner name is shown in lowercase in the distributor field. It is N/A when the
        // partner row or its name is missing, and empty when the order has no partner_id field.
        OEDataRow partner = null;
        String name = "";
        if (row.hasField("partner_id")) {
            partner = row.getM2ORecord("partner_id").browse();
            if (partner != null && partner.hasField("name")) {
                name = partner.getString("name").toLowerCase();
            } else
                name = "N/A";
        }
        if (row.hasField("customer_name")) {
            txtRetailerName.setText(row.getString("customer_name"));
            txtRetailerName.setVisibility(View.VISIBLE);
        } else {
            txtRetailerName.setVisibility(View.GONE);
        }
        txtDistributorName.setText(name);
        // The background shows sync state. An error_status containing error takes priority.
        // Unsynced rows are light green for negative ids and yellow otherwise, and all other rows
        // are white.
        if (row.getString("error_status").contains("error")) {
            contentlayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
        } else if (row.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
            if (row.getInt("id") < 0) {
                contentlayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_green_light));
            } else {

                contentlayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_yellow));
            }
        } else {
            contentlayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        }

        // amount_total is rounded to 2 places and shown after the currency symbol.
        BigDecimal finalvalue = MathHelper.round((float) row.getFloat("amount_total"), 2);
        txtOrdervalue.setText(MainActivity.currency_symbol + " " + finalvalue);

        prodslist.removeAllViews();
        prodholder.setVisibility(View.GONE);

        txtorderdate.setText(row.getLocalDateTime("date_order"));

        final LinearLayout finalProdslist = prodslist;
        final LinearLayout finalViewdetailholder = viewdetailholder;
        final LinearLayout finalProdholder = prodholder;
        viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
        viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
        viewdetailholder.setVisibility(View.VISIBLE);
        // Status icon: sale shows the approve icon, cancel shows the fail icon, and draft or any
        // other state shows none.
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
        viewdetailButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // Toggle: an empty product list counts as collapsed, so the lines are loaded and
                // the arrow points up. Otherwise the lines are removed and the arrow points down,
                // which means the list is rebuilt on every expand.
                if (finalProdslist.getChildCount() < 1) {
                    ShowProducts(context, row.getInt("id"), finalProdslist);
                    finalViewdetailholder.setVisibility(View.VISIBLE);
                    viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                    viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.up_arrow, 0, 0, 0);
                    finalProdholder.setVisibility(View.VISIBLE);
                } else {

                    finalProdslist.removeAllViews();
                    finalViewdetailholder.setVisibility(View.VISIBLE);
                    viewdetailButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.down_arrow, 0, 0, 0);
                    viewdetailButton.setTextColor(Color.parseColor("#90a4ae"));
                    finalProdholder.setVisibility(View.GONE);
                }
            }
        });
        btnviewdetail.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // View detail opens ComboCartOrderDetails with the order's mid and type.
                Bundle args = new Bundle();
                args.putString("order_mid", row.getString("mid"));
                args.putString("type", row.getString("type"));
                ComboCartOrderDetails view_details = new ComboCartOrderDetails();
                new AppScope(context).main().startDetailFragment(view_details, args);
            }
        });
        return (LinearLayout) vi;
    }

    /**
     * Adds one product_list_item view per line of the order whose product_uom_qty is not 0, or a
     * bold NO ITEMS label when there are none. Labels follow the same foc code and feature flag
     * rules as the share text, except that the name-only label has no leading line break.
     */
    private void ShowProducts(Context context, Integer OrderID, LinearLayout prodslist) throws Exception {
        TertiaryOrderItemsDB itemdb = new TertiaryOrderItemsDB(context);
        String[] fieldvalues;

        List<OEDataRow> orderItemsList = new ArrayList<>();

        fieldvalues = new String[]{"" + OrderID};
        orderItemsList = itemdb.select("order_id = ?  and product_uom_qty != 0 ", fieldvalues);

        if (orderItemsList.size() > 0) {
            int counter = 1;
            View itemView = null;
            String mFocCode;
            for (OEDataRow orderItem : orderItemsList) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.product_list_item, null);

                LinearLayout headingLayout = (LinearLayout) itemView.findViewById(R.id.heading_layout);
                RelativeLayout detailsHeading = (RelativeLayout) itemView.findViewById(R.id.details_heading);
                LinearLayout details_content_layout = (LinearLayout) itemView.findViewById(R.id.content_layout);
                details_content_layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                // Line colors follow the order card rules, except that negative ids use the
                // stronger android_green.
                if (orderItem.getString("error_status").contains("error")) {
                    itemView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.android_orange_dark));
                } else if (orderItem.getInt("sync_status") == OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()) {
                    if (orderItem.getInt("id") < 0) {
                        itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.android_green));
                    } else {
                        itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.android_yellow));

                    }
                } else {
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }
                if (orderItem.getBoolean("foc")) {

                    try {
                        mFocCode = "";
                        for (OEDataRow i : orderItemsList) {
                            if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(i.getM2ORecord("product_id").getValue())) {
                                mFocCode = OEM2ORecord.CheckMany2OneFieldData(i, "product_id", "default_code");
                                break;
                            }
                        }

                    } catch (Exception e) {
                        // A failed foc lookup, for example a missing foc_product_id value, shows
                        // ERR in place of the code.
                        mFocCode = "ERR";
                    }
                } else {
                    if (orderItem.hasField("type")) {
                        if (orderItem.getString("type").equalsIgnoreCase("damaged")) {
                            if (orderItem.hasField("foc_product_id")) {
                                if (orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                                    mFocCode = OEM2ORecord.CheckMany2OneFieldData(orderItem, "foc_product_id", "default_code");
                                } else mFocCode = "";
                            } else mFocCode = "";
                        } else mFocCode = "";
                    } else mFocCode = "";
                }

                TextView productcode = (TextView) itemView.findViewById(R.id.productitem_code);
                String mDetails;
                if (mFocCode.equalsIgnoreCase(""))
                    mDetails = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code");
                else
                    mDetails = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code") + " (" + mFocCode + ")";
                String mCode = mDetails;

                if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    mDetails = "";
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                        mDetails = mDetails + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                    else if (mFocCode.equalsIgnoreCase(""))
                        mDetails = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                    else
                        mDetails = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name") + " (" + mFocCode + ")";
                }
                // With neither option installed the product code is still shown
                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    mDetails = mCode;
                }
                productcode.setText(mDetails);


                TextView productqty = (TextView) itemView.findViewById(R.id.productitem_qty);
                productqty.setText(
                        orderItem.getInt("product_uom_qty") + " "
                                + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_uom"));

                TextView unitprice = (TextView) itemView.findViewById(R.id.productitem_up);
                // Unit price and value are rounded with MathHelper.roundFloat; value is quantity
                // times unit price, so 2 at 7.25 gives 14.5.
                unitprice.setText(Float.toString(MathHelper.roundFloat(orderItem.getFloat("price_unit"))));

                TextView value = (TextView) itemView.findViewById(R.id.productitem_value);

                String mValue = "" + MathHelper.roundFloat(orderItem.getInt("product_uom_qty") * orderItem.getFloat("price_unit"));

                value.setText(mValue);

                prodslist.addView(itemView);

                // Only the first line shows the column headings, so they appear once at the top of
                // the list.
                if (counter == 1) {
                    headingLayout.setVisibility(View.VISIBLE);
                    detailsHeading.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.product_heading_view).setVisibility(View.VISIBLE);
                } else {
                    headingLayout.setVisibility(View.GONE);
                    detailsHeading.setVisibility(View.GONE);
                    itemView.findViewById(R.id.product_heading_view).setVisibility(View.GONE);
                }
                counter++;
            }

        } else {
            TextView empty_text = new TextView(context);
            empty_text.setText("NO ITEMS");
            empty_text.setTextSize(16);
            empty_text.setPadding(5, 5, 5, 5);
            empty_text.setTypeface(null, Typeface.BOLD);
            prodslist.addView(empty_text);
        }
    }

    /**
     * An order whose error_status contains error cannot be edited. Its dialog offers to show that
     * error text or to resync only this order and then broadcast SYNC_FINISH with a Resync
     * Complete status. Any other order goes to the same-day check in ShowEditorderPopUp.
     */
    public void EditOrder(final OEDataRow row, final Context context) {

        if (row.getString("error_status").contains("error")) {
            BaseFragment.ShowCustomAlertDialog(context, "Cannot Edit", "Cannot edit order. Order might already be confirmed. do you want to view report?", "View Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseFragment.ShowAlertDialog(context, "Error Report", row.getString("error_status"));
                }
            }, "Resync", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseFragment.PerformAsyncTask(context, "Resyncing order", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            TertiaryOrdersService.SyncIndividualTertiaryOrder(context, row);
                            Intent i = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            i.putExtra("status", "Resync Complete");
                            context.sendBroadcast(i);
                            return null;
                        }
                    });
                }
            });
        } else {
            ShowEditorderPopUp(context, row);
        }
    }
}
