/*
 * Opens a distributor stock audit for one territory. It takes the territory, distributor and
 * optional audit mid from the fragment arguments, then finds the audit's status and the date of
 * the previous completed or approved audit. It fills a stock summary from the stored row, from the
 * server's start_audit reply when the live-stock module is installed, or with zeros. The button
 * shows the stored lines of a finished audit, or creates or updates a draft or started audit and
 * opens the product list. The fields are shared by onCreateView, the two fetch callables and the
 * click handler, which reads them when clicked.
 */
package com.renroza.salesdiary.audit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Fragment whose fields carry state between onCreateView, the fetch callables and the click
 * handler; the handler reads them when it runs, not when it is registered.
 */
public class StartAudit extends BaseFragment {


    View mView;
    /**
     * Both stay 0 when the arguments lack them, and that 0 then goes straight into the audit
     * queries and into a new audit row.
     */
    int distributor_id, territory_id;
    Bundle bundle;
    /**
     * Set by the fetching callable and read by the view-updating one; any non-empty value makes
     * the second callable show the connectivity dialog instead of the figures.
     */
    String error = "";
    /**
     * last_audit_date is the end date of the previous completed or approved audit, or now when
     * there is none; period_id stays null unless a current period is found.
     */
    String last_audit_date = "", period_id;
    /**
     * Summary figures are held as decimal strings because they are both shown as text and written
     * to the audit row; audit_status is set from the stored audit when a mid is given.
     */
    String stock_value, stock_qty, primary_value, primary_qty, secondary_value, secondary_qty, product_count, period_name, audit_mid = "", audit_status = "";
    /**
     * Number of TerritoryProductDB rows for this territory and distributor, shown as the
     * denominator of the mandatory-products line.
     */
    private int total_product_count;
    /**
     * Stored audit named by the mid argument, or null when there is no mid or no such row.
     */
    private OEDataRow auditRow;

    @Override
    protected String setFragmentTitle() {
        return "Audit";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_audit, container, false);
        final TextView distributorName = (TextView) mView.findViewById(R.id.distributor_name);
        final TextView territoryName = (TextView) mView.findViewById(R.id.territory_name);
        final TextView stockAuditDate = (TextView) mView.findViewById(R.id.stock_audit_date);
        final TextView stock_txt = (TextView) mView.findViewById(R.id.stock_value);
        final TextView primary = (TextView) mView.findViewById(R.id.primary);
        final TextView secondary = (TextView) mView.findViewById(R.id.secondary);
        final TextView mandatory = (TextView) mView.findViewById(R.id.mandatory);
        final TextView period_txv = (TextView) mView.findViewById(R.id.period_txv);
        final TextView buttonTxv = (TextView) mView.findViewById(R.id.button_txv);

        LinearLayout btnStartAudit = (LinearLayout) mView.findViewById(R.id.btn_start_audit);
        LinearLayout auditNameLyt = (LinearLayout) mView.findViewById(R.id.audit_name_lyt);
        LinearLayout stockSummaryLyt = (LinearLayout) mView.findViewById(R.id.stock_summary_lyt);
        LinearLayout mandatoryLyt = (LinearLayout) mView.findViewById(R.id.mandatory_lyt);
        // The audit name and cancel controls of the shared layout are not used on this screen.
        auditNameLyt.setVisibility(View.GONE);
        mView.findViewById(R.id.btn_cancel_audit).setVisibility(View.GONE);
        // Without the live-stock module the stock summary and mandatory lines are hidden, and only
        // the period line is filled in below.
        if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
            stockSummaryLyt.setVisibility(View.VISIBLE);
            mandatoryLyt.setVisibility(View.VISIBLE);
        } else {
            stockSummaryLyt.setVisibility(View.GONE);
            mandatoryLyt.setVisibility(View.GONE);
        }

        try {

            this.bundle = getArguments();
            territory_id = 0;
            // A territory id with no matching row shows N/A but keeps the id for the queries
            // below.
            if (bundle != null) {
                if (bundle.containsKey("territory_id")) {
                    territory_id = bundle.getInt("territory_id");
                    OEDataRow territoryDataRow = (new ResTerritoryDB(mContext)).select(territory_id);
                    if (territoryDataRow != null) {
                        territoryName.setText(territoryDataRow.getString("name"));
                    } else {
                        territoryName.setText("N/A");
                    }
                }
            }

            // Default for a missing mid, a mid with no row, or a row whose status is empty; any
            // status other than completed, approved, started or draft later takes the
            // create-new-audit path on click.
            audit_status = "new";
            if (bundle != null) {
                if (bundle.containsKey("mid")) {
                    audit_mid = bundle.getString("mid");
                    auditRow = (new AuditDB(mContext)).select(audit_mid);
                    if (auditRow != null) {
                        if (!auditRow.getString("status").equalsIgnoreCase(""))
                            audit_status = auditRow.getString("status");
                    }

                }
            }

            distributor_id = 0;
            if (bundle != null) {
                if (bundle.containsKey("distributor_id")) {
                    distributor_id = bundle.getInt("distributor_id");
                    OEDataRow distributorDataRow = (new DistributorDB(mContext)).select(distributor_id);
                    if (distributorDataRow != null) {
                        distributorName.setText(distributorDataRow.getString("name"));
                    } else {
                        distributorName.setText("N/A");
                    }
                }

            }


            // A started audit is left out of its own lookup by id so it cannot count as its own
            // previous audit; auditRow is non-null here because started can only come from a
            // stored row.
            if (audit_status.equalsIgnoreCase("started")) {


                // Rows are sorted by start_date but the value taken is end_date, so the result is
                // the end of the most recently started finished audit; with no match the current
                // local date-time is used.
                List<OEDataRow> lastAudit = (new AuditDB(mContext)).selectRaw("status in ('completed','approved') and partner_id = " + distributor_id + " and territory_id = " + territory_id + " and id != " +
                        auditRow.getInt("id"), " Order by start_date desc");
                if (lastAudit.size() > 0) {
                    last_audit_date = lastAudit.get(0).getString("end_date");
                } else
                    last_audit_date = OEDate.getLocalDateTime();

            } else {

                // For completed or approved audits this result includes the audit itself, but it
                // is replaced further down by the last_audit_date stored on the row.
                List<OEDataRow> lastAudit = (new AuditDB(mContext)).selectRaw("status in ('completed','approved') and partner_id = " + distributor_id + " and territory_id = " + territory_id, " Order by start_date desc");
                if (lastAudit.size() > 0) {
                    last_audit_date = lastAudit.get(0).getString("end_date");
                } else
                    last_audit_date = OEDate.getLocalDateTime();
            }

            // Put into the arguments bundle so the child fragment opened by the button receives
            // it.
            bundle.putString("last_audit_date", last_audit_date);

            // Today is shown by default; draft, started, completed and approved audits later show
            // their own start date instead.
            stockAuditDate.setText(OEDate.getDisplayDay(OEDate.getDate()));

            btnStartAudit.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    try {
                        // The branch is picked from the status loaded in onCreateView, compared
                        // case-insensitively.
                        if (audit_status.equalsIgnoreCase("completed") || audit_status.equalsIgnoreCase("approved")) {

                            List<OEDataRow> productDatas = new ArrayList<OEDataRow>();
                            int i = 0;
                            try {

                                // The mid is embedded as an SQL literal with single quotes
                                // doubled. Because every join is a left join from audit, an audit
                                // with no stock lines still yields one row with null product
                                // fields and zeros for the coalesced quantities, and an unknown
                                // mid yields no rows.
                                String query = "select pp.name,pp.default_code, coalesce(ass.audit,0) as qty,coalesce(ass.system,0) as total_quantity,coalesce(ass.primary_qty,0) as primary_qty, coalesce(ass.secondary,0) as secondary_qty, ass.reason_id,bat.name as reason_name, coalesce(ass.approved,0) as approved, coalesce(ass.rejected,0) as rejected " +
                                        "from audit a " +
                                        " left join audit_stock ass on ass.audit_id = a.id " +
                                        " left join product_product pp on pp.id = ass.product_id " +
                                        " left join beat_activity_type bat on bat.id = ass.reason_id " +
                                        "where a.mid = '" + String.valueOf(audit_mid).replace("'", "''") + "'";


                                Cursor cursor = db(getActivity()).RawQuery(query);
                                try {
                                // Each row gets exactly these keys, read from the cursor column of
                                // the same name, so a newly selected column needs a matching entry
                                // here.
                                List<OEColumn> columns = new ArrayList<OEColumn>();


                                columns.add(new OEColumn("name", "name", BaseFields.varchar(256)));
                                columns.add(new OEColumn("default_code", "default_code", BaseFields.varchar(256)));
                                columns.add(new OEColumn("total_quantity", "total_quantity", BaseFields.integer()));
                                columns.add(new OEColumn("primary_qty", "primary_qty", BaseFields.integer()));
                                columns.add(new OEColumn("secondary_qty", "secondary_qty", BaseFields.integer()));
                                columns.add(new OEColumn("qty", "qty", BaseFields.integer()));
                                columns.add(new OEColumn("reason_id", "reason_id", BaseFields.integer()));
                                columns.add(new OEColumn("reason_name", "reason_name", BaseFields.varchar(100)));
                                columns.add(new OEColumn("approved", "approved", BaseFields.integer()));
                                columns.add(new OEColumn("rejected", "rejected", BaseFields.integer()));

                                if (cursor.moveToFirst()) {
                                    do {
                                        OEDataRow productData = new OEDataRow();
                                        for (OEColumn column : columns) {
                                            productData.put(column.getName(), db(getActivity())
                                                    .createRowData(column, cursor));
                                        }

                                        // index records the row's position in cursor order,
                                        // starting at 0.
                                        productData.put("index", i);
                                        OEGroup group = new OEGroup(productData.getString("name"), productData.getString("name"));
                                        group.setId(productData.getString("tid"));
                                        group.setName(productData.getString("name"));
                                        productDatas.add(productData);
                                        i++;
                                    } while (cursor.moveToNext());

                                }
                                } finally {
                                    // Closed in finally so a failed row conversion does not leave
                                    // the cursor open.
                                    cursor.close();
                                }

                            } catch (Exception e) {
                                // On failure the rows gathered before the error, possibly none,
                                // are still handed to the summary below.
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Failed to load product sequence",
                                        Toast.LENGTH_SHORT).show();
                            }


                            // Handed over through a static field rather than the bundle; each
                            // visit replaces the previous list.
                            AuditProductsList.productsList = productDatas;
                            scope.main().startChildFragment(new AuditSummary(), bundle, true);


                        } else if (audit_status.equalsIgnoreCase("started") || audit_status.equalsIgnoreCase("draft")) {

                            // Only the summary figures, period and last audit date are rewritten;
                            // status, start date and ids on the row keep their values, and the row
                            // is marked UN_SYNCED.
                            OEValues auditValues = new OEValues();
                            auditValues.put("period_id", period_id);
                            auditValues.put("last_audit_date", last_audit_date);
                            auditValues.put("stock_type", "opening");
                            auditValues.put("stock_value", stock_value);
                            auditValues.put("stock_qty", stock_qty);
                            auditValues.put("primary_value", primary_value);
                            auditValues.put("primary_qty", primary_qty);
                            auditValues.put("secondary_value", secondary_value);
                            auditValues.put("secondary_qty", secondary_qty);
                            auditValues.put("product_count", product_count);
                            auditValues.put("period_name", period_name);

                            (new AuditDB(mContext)).updateWithMID(auditValues, audit_mid, OEDatabase.SYNC_STATUS.UN_SYNCED);

                            // The mid is put again so the child finds it under the same key as on
                            // the create path.
                            bundle.putString("mid", audit_mid);
                            scope.main().startChildFragment(new AuditProductsList(), bundle, true);


                        } else {

                            // A new audit first records a beat activity for the distributor, and
                            // the returned id links the audit to it.
                            int activity_id = (new BeatOrdersDB(getActivity())).CreateBeatActivity("Distributor Audit", distributor_id, 0, 0, "Distributor Audit", false, 0);

                            // New audits start as draft, so reopening this screen with their mid
                            // takes the continue branch.
                            OEValues auditValues = new OEValues();
                            auditValues.put("start_date", OEDate.getDate());
                            auditValues.put("salesman_id", OEUser.current(mContext).getUserId());
                            auditValues.put("activity_id", activity_id);
                            auditValues.put("partner_id", distributor_id);
                            auditValues.put("territory_id", territory_id);
                            auditValues.put("period_id", period_id);
                            auditValues.put("last_audit_date", last_audit_date);
                            auditValues.put("stock_type", "opening");
                            auditValues.put("stock_value", stock_value);
                            auditValues.put("stock_qty", stock_qty);
                            auditValues.put("primary_value", primary_value);
                            auditValues.put("primary_qty", primary_qty);
                            auditValues.put("secondary_value", secondary_value);
                            auditValues.put("secondary_qty", secondary_qty);
                            auditValues.put("status", "draft");
                            auditValues.put("product_count", product_count);
                            auditValues.put("period_name", period_name);

                            // create returns the local row id; mid is not among the values, so it
                            // is read back from the stored row and passed on under the key the
                            // child fragment reads.
                            long i = (new AuditDB(mContext)).create(auditValues);

                            String mid = (new AuditDB(mContext)).select((int) i).getString("mid");

                            bundle.putString("mid", mid);
                            scope.main().startChildFragment(new AuditProductsList(), bundle, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error Opening Audit Product List", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            // A failure above leaves audit_status and the fields as far as they got, and the code
            // below still runs with them.
            Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
            aLog.error("Error during Audit Product List creation and product filtering");
        }

        // Completed or approved audits show the figures saved on their row instead of asking the
        // server.
        if (audit_status.equalsIgnoreCase("completed") || audit_status.equalsIgnoreCase("approved")) {
            try {

                // These overwrite the fields, so a later View Summary click and the bundle both
                // carry the stored values rather than the ones computed above.
                stock_value = auditRow.getString("stock_value");
                last_audit_date = auditRow.getString("last_audit_date");
                bundle.putString("last_audit_date", last_audit_date);
                stock_qty = auditRow.getString("stock_qty");
                primary_value = auditRow.getString("primary_value");
                primary_qty = auditRow.getString("primary_qty");
                secondary_value = auditRow.getString("secondary_value");
                secondary_qty = auditRow.getString("secondary_qty");
                product_count = auditRow.getString("product_count");
                // start_date is converted to local time and reformatted from the day format to the
                // display day format.
                stockAuditDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(auditRow.getString("start_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));

                // period_id is set only when a period exists, otherwise it stays null. period_name
                // is the one stored on the audit row, or the name of its period_id when the row has
                // none (period_name is not synced).
                int period_id = JcPeriodDB.getPeriodId(mContext);
                if (period_id > 0) {
                    this.period_id = period_id + "";
                    period_name = new JcPeriodDB(mContext).select(period_id).getString("name");

                }
                period_name = auditRow.getString("period_name").equals("") ? auditRow.getM2ORecordValueName("period_id", period_name) : auditRow.getString("period_name");

                // Every territory product row for the pair is counted; for example 12 rows with
                // product_count "5" gives mandatory for 5 out of 12.
                total_product_count = (new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id + " and distributor_id = " + distributor_id)).size();

                stock_txt.setText(stock_value);
                primary.setText(primary_qty + " skus @ " + primary_value);
                secondary.setText(secondary_qty + " skus @ " + secondary_value);
                mandatory.setText("stock audit mandarory for " + product_count + " out of " + total_product_count + " products");
                period_txv.setText("Period is " + period_name);
                buttonTxv.setText("View Summary");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared because this path makes no server call and never shows the connectivity
            // dialog.
            error = "";
        } else {
            // Only draft and started audits have a stored row to read a start date from; new
            // audits keep today's date.
            if (audit_status.equalsIgnoreCase("started") || audit_status.equalsIgnoreCase("draft")) {
                buttonTxv.setText("Continue Audit");
                stockAuditDate.setText(OEDate.convertToDisplayDate(OEDate.convertToLocalDate(auditRow.getString("start_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            }
            if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                // The first callable fetches and only sets fields; the second reads those fields,
                // writes the views, and is the only place error is acted on.
                PerformAsyncTask(mContext, "Fetching Audit Data . . .",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                AuditDB auditDB = new AuditDB(mContext);
                                JSONObject param = new JSONObject();
                                param.put("last_audit_date", last_audit_date);
                                param.put("distributor_id", distributor_id);
                                param.put("territory_id", territory_id);
                                // The reply is read as results.stockdata, an array of per-product
                                // figures, with an error key checked when that is absent.
                                OdooSyncResponse syncResult = auditDB.callMethod("start_audit",
                                        param,
                                        new OdooSyncResponse());

                                // A missing reply only sets error; the figures are still reset to
                                // zero below and results becomes null, so nothing else changes.
                                if (syncResult == null || syncResult.get() == null || syncResult.get().result == null) {
                                    error = "No Response from server";
                                }

                                stock_value = "0";
                                stock_qty = "0";
                                primary_value = "0";
                                primary_qty = "0";
                                secondary_value = "0";
                                secondary_qty = "0";
                                product_count = "0";
                                OdooResult results = (syncResult != null && syncResult.get() != null) ? syncResult.get().result : null;

                                // Only a non-empty stockdata array updates the figures, period and
                                // product total; an empty array with no error key leaves error
                                // empty, so zeros are shown.
                                if (results != null && results.has("results") && results.getJSONObject("results").getJSONArray("stockdata").length() > 0) {

                                    // Sum values and count the SKUs that have primary or secondary quantities
                                    for (int i = 0; i < results.getJSONObject("results").getJSONArray("stockdata").length(); i++) {
                                        JSONObject current = results.getJSONObject("results").getJSONArray("stockdata").getJSONObject(i);
                                        // Values are summed while quantities count products:
                                        // entries {primary_qty 5, primary_value 100} and
                                        // {secondary_qty 3, secondary_value 40}, other figures 0,
                                        // give 1 skus @ 100 for primary, 1 skus @ 40 for
                                        // secondary, and product_count 2.
                                        stock_value = String.valueOf(Integer.parseInt(stock_value) + current.getInt("stock_value"));
                                        stock_qty = String.valueOf(Integer.parseInt(stock_qty) + current.getInt("stock_qty"));
                                        primary_value = String.valueOf(Integer.parseInt(primary_value) + current.getInt("primary_value"));
                                        if( current.getInt("primary_qty")>0)
                                        primary_qty = String.valueOf(Integer.parseInt(primary_qty) + 1);
                                        secondary_value = String.valueOf(Integer.parseInt(secondary_value) + current.getInt("secondary_value"));
                                        if( current.getInt("secondary_qty")>0)
                                        secondary_qty = String.valueOf(Integer.parseInt(secondary_qty) + 1);
                                        if( (current.getInt("secondary_qty")>0) || (current.getInt("primary_qty")>0))
                                        product_count = String.valueOf(Integer.parseInt(product_count) + 1);
                                    }


                                    // The raw stockdata array goes to the child fragment as a JSON
                                    // string, and only on this successful path.
                                    bundle.putString("stock_data", results.getJSONObject("results").getJSONArray("stockdata").toString());
                                    int period_id = JcPeriodDB.getPeriodId(mContext);
                                    if (period_id > 0) {
                                        StartAudit.this.period_id = period_id + "";
                                        period_name = new JcPeriodDB(mContext).select(period_id).getString("name");
                                    }
                                    // A date from the server replaces the local one in the field,
                                    // which the click handler then writes to the audit row.
                                    if (results.getJSONObject("results").has("last_audit_date")) {
                                        last_audit_date = results.getJSONObject("results").getString("last_audit_date");
                                    }
                                    total_product_count = (new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id + " and distributor_id = " + distributor_id)).size();

                                    error = "";

                                } else if (results != null && results.has("error")) {
                                    error = "Error while Fetching Audit Data from server";
                                }
                                return null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                if (!error.equalsIgnoreCase("")) {
                                    // The dialog text is the same for every error; YES dismisses
                                    // it, passes nulls to setOnBackPressed and leaves the screen,
                                    // while NO has no listener.
                                    ShowAlertDialog(getActivity(), "Error", "Kindly Check your connectivity", "YES",
                                            new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismissWithAnimation();
                                                    scope.main().setOnBackPressed(null, null);
                                                    scope.main().onBackPressed();
                                                }
                                            }, "NO", null);
                                } else {
                                    stock_txt.setText(stock_value);
                                    primary.setText(primary_qty + " skus @ " + primary_value);
                                    secondary.setText(secondary_qty + " skus @ " + secondary_value);
                                    mandatory.setText("stock audit mandarory for " + product_count + " out of " + total_product_count + " products");
                                    period_txv.setText("Period is " + period_name);
                                }
                                return null;
                            }
                        });
            } else {
                // Without live stock the figures are zero and only the period line is shown, since
                // the other summary lines were hidden above.
                try {
                    stock_value = "0";
                    stock_qty = "0";
                    primary_value = "0";
                    primary_qty = "0";
                    secondary_value = "0";
                    secondary_qty = "0";
                    product_count = "0";
                    // A non-positive id leaves period_id null and period_name unchanged.
                    int period_id = JcPeriodDB.getPeriodId(mContext);
                    if (period_id > 0) {
                        this.period_id = period_id + "";
                        period_name = new JcPeriodDB(mContext).select(period_id).getString("name");

                    }
                    total_product_count = (new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id + " and distributor_id = " + distributor_id)).size();
                    period_txv.setText("Period is " + period_name);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return mView;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns a new AuditDB for the given context on each call.
        return new AuditDB(context);
    }
}
