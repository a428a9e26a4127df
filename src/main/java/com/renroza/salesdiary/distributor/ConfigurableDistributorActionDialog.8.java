package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.retailer.InvoicesAdapter;
import com.renroza.salesdiary.retailer.MarketAssessmentAdapter;
import com.renroza.salesdiary.retailer.MultiSchemesAdapter;
import com.renroza.salesdiary.retailer.SchemesAdapter;
import com.renroza.salesdiary.retailer.ShelfAdapter;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for a distributor's tabs: primary orders, schemes, multi-bill schemes, payments, shelf,
 * KYC, intelligence and invoices. Each list scrolls horizontally inside the page.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {

    String currentTime = "";
    boolean poCompleted;
    private TextView lastPrimaryOrderTime;
    PrimaryOrderAdapter mPrimaryOrderAdapter;
    LinearLayoutManager mPrimaryOrderLayoutManager;
    RecyclerView rvPrimaryOrder;

    //schemes
    private SchemesAdapter mSchemesAdapter;
    private LinearLayoutManager mSchmesLayoutManager;
    RecyclerView rvSchemes;

    //multi bill schemes
    private MultiSchemesAdapter mMultiSchemesAdapter;
    private LinearLayoutManager mMultiSchmesLayoutManager;
    RecyclerView rvMultiBillSchemes;

    //payment tab
    TextView tvOutStandingAmount, tvCreditsAvailable, oubalancetext;

    Bundle bundle;
    Context context;
    LinearLayout layoutNoSchemes, layoutScheme, monthly_target_lyt, layoutNoMultiSchemes, layoutMultiScheme;

    //shelf
    RecyclerView rvShelf;
    ShelfAdapter mShelfAdapter;
    LinearLayoutManager mShelfLayoutManager;
    OEDataRow distributorRow;

    RecyclerView rvkyc;
    MarketAssessmentAdapter mkycAdapter;
    LinearLayoutManager mkycLayoutManager;

    RecyclerView rvInvoices;

    //Intelligence
    RecyclerView rvIntelligence;
    MarketAssessmentAdapter mIntelligenceAdapter;
    LinearLayoutManager mIntelligenceLayoutManager;

    int partner_id;
    double partner_latitude;
    double partner_longitude;
    String starting_date;

    /**
     * Sets up the shelf list with an empty adapter. LoadShelf fills it in the background.
     */
    private void loadShelf() {
        try {
            if (distributorRow.getInt("id") > 0) {
                Bundle arguments = new Bundle();
                arguments.putInt("partner_id", partner_id);
                arguments.putInt("beatplanid", 0);
                arguments.putInt("beatscheduleid", 0);
                arguments.putInt("territory_id", 0);
            }

            ArrayList<OEDataRow> records = new ArrayList<>();
            mShelfAdapter = new ShelfAdapter(getActivity(), records, partner_id, 0, 0, 0, 0, "distributor", distributorRow.getBoolean("active"), 0, false);

            rvShelf.setAdapter(mShelfAdapter);
            // Nested scrolling is off so the outer page keeps the vertical scroll, and the
            // horizontal list does not take it.
            rvShelf.setHasFixedSize(true);
            rvShelf.setNestedScrollingEnabled(false);

            mShelfLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvShelf.setLayoutManager(mShelfLayoutManager);
            new LoadShelf(context).execute();
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Sets up the KYC list. When the distributor row has no positive id, the adapter gets null
     * arguments instead of a bundle.
     */
    private void loadkyc() {
        try {
            Bundle arguments = null;
            if (distributorRow.getInt("id") > 0) {
                arguments = new Bundle();
                arguments.putString("type", "distributor kyc");
                arguments.putInt("distributor_id", partner_id);
                arguments.putInt("visit_id", activeVisitID);
            }

            ArrayList<OEDataRow> records = new ArrayList<>();
            mkycAdapter = new MarketAssessmentAdapter(getActivity(), records, partner_id, 0, 0, distributorRow.getBoolean("active"), "Activity Not allowed.", arguments, false);

            rvkyc.setAdapter(mkycAdapter);
            rvkyc.setHasFixedSize(true);
            rvkyc.setNestedScrollingEnabled(false);
            mkycAdapter.notifyDataSetChanged();
            mkycLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvkyc.setLayoutManager(mkycLayoutManager);

            new LoadKyc(context).execute();
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Unlike the other tabs, invoices are read on the calling thread, filtered by distributorID.
     * setData then passes the same values to the adapter again after the layout manager is
     * attached.
     */
    private void loadInvoices() {
        try {
            //get records from db
            int territory_id = 0;
            // territory_id stays 0 when the row has no territory field.
            if (distributorRow.hasField("territory_id")) {
                territory_id = distributorRow.getM2ORecord("territory_id").getID();
            }
            List<OEDataRow> records = new AccountInvoicesDB(mContext).selectRaw(
                    "partner_id = '" + distributorID + "'");
            InvoicesAdapter mInvoiceAdapter = new InvoicesAdapter(mContext, distributorID,
                    distributorRow.getString("mid"),
                    beat_plan_id,
                    beat_schedule_id,
                    territory_id,
                    partner_latitude,
                    partner_longitude,
                    records,
                    true);

            rvInvoices.setAdapter(mInvoiceAdapter);
            rvInvoices.setHasFixedSize(true);
            rvInvoices.setNestedScrollingEnabled(false);
            mInvoiceAdapter.notifyDataSetChanged();

            LinearLayoutManager mInvoiceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvInvoices.setLayoutManager(mInvoiceLayoutManager);
            mInvoiceAdapter.setData(getActivity(), distributorID, beat_plan_id, beat_schedule_id, territory_id, partner_latitude, partner_longitude, records);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Zero means no beat plan, schedule or visit. These values are passed unchanged to the
     * adapters and bundles.
     */
    int beat_plan_id = 0;
    int beat_schedule_id = 0;
    int activeVisitID = 0;

    private int distributorID = 0;


    /**
     * Same set-up as the KYC list, with the type "distributor" in place of "distributor kyc".
     */
    private void loadIntelligence() {
        try {
            Bundle arguments = null;
            if (distributorRow.getInt("id") > 0) {
                arguments = new Bundle();
                arguments.putString("type", "distributor");
                arguments.putInt("distributor_id", partner_id);
                arguments.putInt("visit_id", activeVisitID);
            }
            ArrayList<OEDataRow> records = new ArrayList<>();

            mIntelligenceAdapter = new MarketAssessmentAdapter(getActivity(), records, partner_id, 0, 0, distributorRow.getBoolean("active"), "Activity Not allowed.", arguments, false);
            rvIntelligence.setAdapter(mIntelligenceAdapter);
            rvIntelligence.setHasFixedSize(true);
            rvIntelligence.setNestedScrollingEnabled(false);

            mIntelligenceAdapter.notifyDataSetChanged();

            mIntelligenceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvIntelligence.setLayoutManager(mIntelligenceLayoutManager);

            new LoadIntelligence(context).execute();
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Builds the primary order tab. A non-zero partner_id reads that partner's primary order and
     * no-order activities from starting_date on, newest first. Zero reads orders of the current
     * user's partner, its parent if present, and the user's sales team.
     */
    private void LoadPrimaryOrderData() {
        List<OEDataRow> record = new ArrayList<>();
        List<OEDataRow> o_records = new ArrayList<>();
        try {
            String o_query;
            if (partner_id != 0) {
                // Left joins keep "Primary No Order" activities, which have no primary_order row,
                // so their order columns come back null.
                o_query = "select so.id as order_id, bo.id as activity_id, bo.device_time, so.amount_total, bo.type_id as type_id, bat.action_type, " +
                        "bat.name, so.state as state, so.mid as mid, so.sync_status as sync_status, so.error_status as error, bo.sync_status as activity_sync_status, " +
                        "bo.error_status as activity_error,so.d_status, p_status from beat_orders bo left join " +
                        "primary_order as so  on bo.id = so.activity_id left join beat_activity_type bat on bo.type_id = bat.id where bo.type_id in " +
                        "( select id from  beat_activity_type  where action_type in ('Primary No Order', 'Primary Order')) and bo.retailer_id = " + partner_id + " and bo.device_time >= '" + starting_date + "' " +
                        " order by bo.device_time desc";
                Cursor tCursor = new PrimaryOrdersDB(context).RawQuery(o_query);
                List<OEColumn> columns = new ArrayList<>();
                columns.add(new OEColumn("order_id", "Order id", BaseFields.integer()));
                columns.add(new OEColumn("device_time", "Date", BaseFields.datetime()));
                columns.add(new OEColumn("amount_total", "Total Order Amount", BaseFields.numeric()));
                columns.add(new OEColumn("type_id", "Activity type id", BaseFields.integer()));
                columns.add(new OEColumn("action_type", "activity action type", BaseFields.varchar(25)));
                columns.add(new OEColumn("name", "activity name", BaseFields.varchar(50)));
                columns.add(new OEColumn("mid", "order mid", BaseFields.varchar(50)));
                columns.add(new OEColumn("state", "state", BaseFields.varchar(50)));
                columns.add(new OEColumn("sync_status", "Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("error", "Error", BaseFields.text()));
                columns.add(new OEColumn("activity_error", "Activity Error", BaseFields.text()));
                columns.add(new OEColumn("activity_sync_status", "Activity Sync Status", BaseFields.integer()));
                columns.add(new OEColumn("activity_id", "Activity id", BaseFields.integer()));
                columns.add(new OEColumn("d_status", "Delivery Status", BaseFields.integer()));
                columns.add(new OEColumn("p_status", "Payment Status", BaseFields.integer()));

                // Everything read from the cursor is copied into rows before it is closed, so the
                // rows stay usable afterwards.
                if (tCursor.getCount() >= 0) {
                    if (tCursor.moveToFirst()) {
                        do {
                            // Index 5 is action_type in the select list (order_id 0, activity_id
                            // 1, device_time 2, amount_total 3, type_id 4). Rows whose action type
                            // is null, or anything other than the two primary types, are skipped.
                            if (tCursor.getString(5) != null) {
                                if (tCursor.getString(5).equals("Primary Order") || tCursor.getString(5).equals("Primary No Order")) {
                                    OEDataRow row = new OEDataRow();
                                    for (OEColumn column : columns) {
                                        Object data = new PrimaryOrdersDB(context).createRowData(column, tCursor);
                                        row.put(column.getName(), data);
                                    }
                                    o_records.add(row);
                                }
                            }
                        } while (tCursor.moveToNext());
                    }
                }
                tCursor.close();
            } else {
                OEDataRow partner = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                SalesTeamDB salesTeamData = new SalesTeamDB(mContext);
                // The team ids are joined with ", " only between entries. Ids 3, 7 and 9 give "3,
                // 7, 9".
                StringBuilder team_ids = new StringBuilder();
                for (OEDataRow teamMember : salesTeamData.getMyTeamMembers()) {
                    if (team_ids.length() == 0) {
                        team_ids.append(teamMember.getInt("id"));
                    } else {
                        team_ids.append(", ");
                        team_ids.append(teamMember.getInt("id"));
                    }
                }
                String where = "partner_id = " + OEUser.current(mContext).getPartnerId()
                        + " OR user_id in (" + team_ids + ") ORDER BY date_order DESC";
                // The parent clause is added in front, so ORDER BY stays at the end: " partner_id
                // = P OR partner_id = U OR user_id in (...) ORDER BY date_order DESC".
                if (partner.hasField("parent_id")) {
                    where = " partner_id = " + partner.getInt("parent_id") + " OR " + where;
                }
                o_records = db(getActivity()).selectRaw(where);

            }
            // two empty rows go ahead of the order rows
            record.add(new OEDataRow());
            // The order rows start at index 2 of the list given to the adapter, so o_records row i
            // is shown at position i + 2.
            record.add(new OEDataRow());
            for (OEDataRow r : o_records) {
                record.add(r);
            }

            // Row 0 is the latest entry, because each query sorts in descending order. poCompleted
            // is true only when that entry is under 24 hours older than currentTime: 23 hours
            // gives true, 24 gives false.
            if (o_records.size() > 0) {
                lastPrimaryOrderTime.setText(OEDate.getInterval(o_records.get(0).getLocalDateTime("device_time")) + " ago");
                long diffHours = timeBetween(currentTime, o_records.get(0).getLocalDateTime("device_time"));
                if (diffHours < 24) {
                    poCompleted = true;
                } else {
                    poCompleted = false;
                }
            } else {
                // With no orders the "ago" label is hidden and poCompleted keeps its previous
                // value, false by default.
                lastPrimaryOrderTime.setVisibility(View.GONE);
            }
            // A row without an "active" field is treated as active.
            boolean isActive;
            if (distributorRow.hasField("active")) {
                isActive = distributorRow.getBoolean("active");
            } else {
                isActive = true;
            }

            mPrimaryOrderAdapter = new PrimaryOrderAdapter(mContext, record, partner_id, distributorRow.getString("mid"), 0, beat_plan_id, beat_schedule_id, 0, "distributor", isActive, activeVisitID);
            rvPrimaryOrder.setAdapter(mPrimaryOrderAdapter);
            rvPrimaryOrder.setHasFixedSize(true);
            rvPrimaryOrder.setNestedScrollingEnabled(false);
            mPrimaryOrderAdapter.notifyDataSetChanged();

            mPrimaryOrderLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rvPrimaryOrder.setLayoutManager(mPrimaryOrderLayoutManager);

            // Runs after the adapter is attached, so the layout is refreshed against the new rows.
            refreshLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Payments Tab
    private void loadNewPayments() throws Exception {
        Double totalOutStanding = 0d;
        Double totalCredits = 0d;
        //Get OutStanding And Credits
        String where = "partner_id = " + distributorID;
        List<OEDataRow> outStandings = new CustomerSupplierBalanceDB(mContext).selectRaw(where);

        for (int i = 0; i < outStandings.size(); i++) {
            OEDataRow outStanding = outStandings.get(i);

            if (outStanding.hasField("balance")) {
                // Whether the row counts is decided by the getInt value, while the amount added
                // comes from getDouble.
                int balance = outStanding.getInt("balance");
                if (balance > 0) {
                    totalOutStanding += outStanding.getDouble("balance");
                }
            }


            if (outStanding.hasField("credit")) {

                int credit = outStanding.getInt("credit");
                if (credit > 0) {
                    totalCredits += outStanding.getDouble("credit");
                }
            }
        }

        //set outstanding,credit
        tvOutStandingAmount.setText("" + MathHelper.roundConfig("" + totalOutStanding));
        tvCreditsAvailable.setText("" + MathHelper.roundConfig("" + totalCredits));
        // The outstanding panel shows only when the total is above zero. The same rounded total is
        // repeated in it.
        if (totalOutStanding > 0) {

            oubalancetext.setText("" + MathHelper.roundConfig("" + totalOutStanding));
            monthly_target_lyt.setVisibility(View.VISIBLE);
        } else {
            monthly_target_lyt.setVisibility(View.GONE);

        }
    }

    /**
     * Schemes show only when module_sale_scheme is installed. Otherwise the "no schemes" layout
     * replaces the list. The adapter starts empty and LoadSchemes fills it.
     */
    private void loadSchemes() {
        int territory_id = 0;
        try {
            if (distributorRow.hasField("territory_id")) {
                territory_id = distributorRow.getM2ORecord("territory_id").getID();
            }
            Bundle arguments = new Bundle();
            arguments.putInt("beat_plan_id", beat_plan_id);
            arguments.putInt("retailer_id", distributorID);
            arguments.putInt("beat_schedule_id", beat_schedule_id);
            arguments.putInt("territory_id", territory_id);
            arguments.putString("type", "S");
            if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)) {

                ArrayList<OEDataRow> records = new ArrayList<>();
                mSchemesAdapter = new SchemesAdapter(getActivity(), records, arguments);
                rvSchemes.setAdapter(mSchemesAdapter);
                rvSchemes.setHasFixedSize(true);
                rvSchemes.setNestedScrollingEnabled(false);
                mSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvSchemes.setLayoutManager(mSchmesLayoutManager);
                new LoadSchemes(mContext).execute();
            } else {
                layoutNoSchemes.setVisibility(View.VISIBLE);
                layoutScheme.setVisibility(View.GONE);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }

    /**
     * Same module check as single schemes. Only the retailer id and the type go in the bundle,
     * with no beat or territory ids.
     */
    private void loadMultiBillSchemes() {

        try {
            Bundle arguments = new Bundle();
            arguments.putInt("retailer_id", distributorID);
            arguments.putString("type", "S");
            if (ModulesConfig.IsInstalled("module_sale_scheme", mContext)) {
                ArrayList<OEDataRow> records = new ArrayList<>();
                mMultiSchemesAdapter = new MultiSchemesAdapter(getActivity(), records, arguments, distributorID);
                rvMultiBillSchemes.setAdapter(mMultiSchemesAdapter);
                rvMultiBillSchemes.setHasFixedSize(true);
                rvMultiBillSchemes.setNestedScrollingEnabled(false);
                mMultiSchmesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
                rvMultiBillSchemes.setLayoutManager(mMultiSchmesLayoutManager);
                new LoadMultiBillSchemes(mContext).execute();
            } else {
                layoutNoMultiSchemes.setVisibility(View.VISIBLE);
                layoutMultiScheme.setVisibility(View.GONE);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            aLog.error(exp.getMessage());
        }
    }
}
