/*
 * Shows the products of one audit, decides whether they can still be edited, and on submit saves
 * them as audit_stock rows, marks the audit completed and syncs it. It works on state shared
 * through AuditProductsList's static members. productsList holds the product rows with their
 * entered values, uomRows holds unit rows found by each product's index field, and the two
 * mandatory id lists gate submission. The audit is looked up by the local id passed as the mid
 * argument. The feature_live_stock module turns on the system, primary and reason sections, the
 * mandatory gate and the deviation-reason check.
 */
package com.renroza.salesdiary.audit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.stocks.StockTerritoryList;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditSummary extends BaseFragment {
    String error = "";
    int territory_id;
    int distributor_id;
    String last_audit_date;
    /**
     * Local audit id from the 'mid' argument. Both view setup and the submit handler select the
     * audit row with it.
     */
    String audit_mid;
    Bundle bundle;
    public static int UpdatedRecords;

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
    }

    /**
     * Every argument is optional: ids stay 0 and strings stay null when the bundle or the key is
     * missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        bundle = this.getArguments();
        territory_id = 0;
        if (bundle != null && bundle.containsKey("territory_id")) {
            territory_id = bundle.getInt("territory_id");
        }
        distributor_id = 0;
        if (bundle != null && bundle.containsKey("distributor_id")) {
            distributor_id = bundle.getInt("distributor_id");
        }
        if (bundle != null && bundle.containsKey("last_audit_date")) {
            last_audit_date = bundle.getString("last_audit_date");
        }
        if (bundle != null && bundle.containsKey("mid")) {
            audit_mid = bundle.getString("mid");
        }

        setSyncFalse();
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        scope.main().setTitle(setFragmentTitle());
        final View rootView = inflater.inflate(R.layout.audit_summary, container, false);
        setHasOptionsMenu(false);
        try {
            RecyclerView prod_listview = (RecyclerView) rootView.findViewById(R.id.rvProductList);
            LinearLayout details_lyt = (LinearLayout) rootView.findViewById(R.id.details_lyt);
            LinearLayout system_qty_lyt = (LinearLayout) rootView.findViewById(R.id.system_qty_lyt);
            LinearLayout primary_qty_lyt = (LinearLayout) rootView.findViewById(R.id.primary_qty_lyt);
            LinearLayout reason_lyt = (LinearLayout) rootView.findViewById(R.id.reason_lyt);
            TextView mandatoryTxv=rootView.findViewById(R.id.mandatoryTxv);

            // Without feature_live_stock, the system, primary and reason sections and the
            // mandatory message are hidden, and submission is never gated on mandatory products.
            if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
                system_qty_lyt.setVisibility(View.VISIBLE);
                primary_qty_lyt.setVisibility(View.VISIBLE);
                reason_lyt.setVisibility(View.VISIBLE);
            } else {
                system_qty_lyt.setVisibility(View.GONE);
                primary_qty_lyt.setVisibility(View.GONE);
                reason_lyt.setVisibility(View.GONE);
                mandatoryTxv.setVisibility(View.GONE);
            }

            CardView submit_card = (CardView) rootView.findViewById(R.id.button_submit_summary_cardview);

            AuditDB auditDb = new AuditDB(mContext);
            // If the row cannot be read, the exception reaches the outer catch, and the view is
            // returned without a click handler or an adapter.
            OEDataRow auditRow = auditDb.select(audit_mid);

            Boolean isEnabledAdapter;
            Boolean showApproveButton = false;
            // A completed or approved audit is read-only: details are hidden and the adapter is
            // disabled. Only approved also sets showApproveButton. Any other status, or a missing
            // one, leaves the list editable.
            if (auditRow.hasField("status") && (auditRow.getString("status").equalsIgnoreCase("completed") || auditRow.getString("status").equalsIgnoreCase("approved"))) {
                details_lyt.setVisibility(View.GONE);
                isEnabledAdapter = false;
                if(auditRow.getString("status").equalsIgnoreCase("approved"))
                    showApproveButton = true;
            } else {
                isEnabledAdapter = true;
                if (ModulesConfig.IsInstalled("feature_live_stock", mContext)) {

                    // Entered is all mandatory ids minus the pending ones. For example, 5
                    // mandatory ids with 2 pending gives "3/5 entered. 2 are pending", and the
                    // card is greyed and disabled. With no mandatory products, 0 equals 0 and
                    // submission is allowed.
                    int allMandatories=AuditProductsList.mandatoryProductIds.size();
                    int enteredMandatories=AuditProductsList.mandatoryProductIds.size()-AuditProductsList.notcompletedMandatoryIds.size();
                    int notenteredMandatories=AuditProductsList.notcompletedMandatoryIds.size();

                    if(enteredMandatories==allMandatories) {
                        mandatoryTxv.setText(allMandatories + " Mandatory Products Entered.");
                        submit_card.setEnabled(true);
                    }else {
                        mandatoryTxv.setText("Please Enter All Mandatory Stocks \n "+enteredMandatories+"/"+allMandatories+" entered. "+notenteredMandatories+" are pending");
                        submit_card.setCardBackgroundColor(Color.parseColor("#C5C5C5"));
                        submit_card.setEnabled(false);
                    }
                }
                else
                    submit_card.setEnabled(true);
            }

            // On submit, a deviation without a reason aborts with a warning. Otherwise every
            // product line is saved, the audit is marked completed, and then sync and navigation
            // are handed off.
            submit_card.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        // checkReasonEntered returns the first product whose counted and system
                        // quantities differ without a positive reason_id. That product's name is
                        // read from ProductsDB for the warning, and nothing is saved.
                        OEDataRow reasonRow = checkReasonEntered();
                        if (reasonRow != null) {
                            ProductsDB product = new ProductsDB(mContext);
                            OEDataRow productRow = product.select(reasonRow.getInt("product_id"));
                            ShowAlertDialog(mContext, "Warning", "Kindly Enter Deviation Reason for Product :" + productRow.getString("name"));
                            return;
                        }
                    } catch (Exception ignored) {
                        // A failure during the reason check is printed and also stops the submit,
                        // so nothing is saved.
                        ignored.printStackTrace();
                        return;
                    }
                    try {
                        AuditDB auditDb = new AuditDB(mContext);
                        // The audit is read again here, so saving follows the status stored at
                        // click time, not the row loaded when the view was built.
                        OEDataRow auditRow = auditDb.select(audit_mid);

                        AuditStockDB auditStockDB = new AuditStockDB(mContext);
                        // For a started audit, each product looks up its existing line by audit
                        // and product id, built into the where clause from the two integers, then
                        // updates or creates it.
                        if (auditRow != null && auditRow.getString("status").equalsIgnoreCase("started")) {

                            for (OEDataRow product : AuditProductsList.productsList) {
                                List<OEDataRow> auditstockRows = auditStockDB.selectRaw("audit_id = " + auditRow.getInt("id") + " and product_id = " + product.getInt("id"));
                                OEValues values = new OEValues();
                                values.put("audit_id", auditRow.getInt("id"));
                                values.put("product_id", product.getInt("id"));
                                // Zero or negative quantities are left out of values, as are
                                // missing fields, except that an existing row always gets the
                                // audit count.
                                if (product.hasField("qty") && (product.getInt("qty") > 0 || auditstockRows.size() > 0)) {
                                    values.put("audit", product.getInt("qty"));
                                }

                                // System, primary and secondary quantities and reason_id are
                                // written only when positive. A zero or missing value is simply
                                // left out of values.
                                if (product.hasField("total_quantity") && product.getInt("total_quantity") > 0) {
                                    values.put("system", product.getInt("total_quantity"));
                                }

                                if (product.hasField("primary_qty") && product.getInt("primary_qty") > 0) {
                                    values.put("primary_qty", product.getInt("primary_qty"));
                                }

                                // The product's secondary_qty is stored in the column named
                                // secondary.
                                if (product.hasField("secondary_qty") && product.getInt("secondary_qty") > 0) {
                                    values.put("secondary", product.getInt("secondary_qty"));
                                }

                                if (product.hasField("reason_id") && product.getInt("reason_id") > 0) {
                                    values.put("reason_id", product.getInt("reason_id"));
                                }

                                // Deviation is system minus counted and can be negative:
                                // total_quantity 12 with qty 9 gives 3, and with qty 15 gives -3.
                                // It is written whenever both fields exist, even if either is
                                // zero.
                                if (product.hasField("total_quantity") && product.hasField("qty")) {
                                    values.put("deviation", product.getInt("total_quantity") - product.getInt("qty"));
                                }


                                // One object per unit row of this product, found in uomRows by the
                                // product's index field. qty is copied as text when present and as
                                // 0 otherwise. A unit row that throws is printed and left out of
                                // the array.
                                JSONArray stockDetailJsonArray = new JSONArray();
                                for (OEDataRow uom : AuditProductsList.uomRows.get(product.getInt("index")).get_childRows()) {
                                    try {
                                        JSONObject stockDetailObject = new JSONObject();
                                        stockDetailObject.put("id", uom.getInt("id"));
                                        stockDetailObject.put("name", uom.getString("name"));
                                        if (uom.hasField("qty")) {
                                            stockDetailObject.put("qty", uom.getString("qty"));
                                        } else {
                                            stockDetailObject.put("qty", 0);
                                        }
                                        stockDetailJsonArray.put(stockDetailObject);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                values.put("details_json", stockDetailJsonArray.toString());
                                if (product.hasField("comment")) {
                                    values.put("comments", product.getString("comment"));
                                }
                                // stock_date is set to OEDate.getDate() on every save.
                                values.put("stock_date", OEDate.getDate());

                                // Only the first matching line is updated, so resubmitting a
                                // started audit does not add a second line for the same product.
                                if (auditstockRows.size() > 0)
                                    auditStockDB.update(values, auditstockRows.get(0).getInt("id"));
                                else
                                    auditStockDB.create(values);
                            }

                        } else if (auditRow != null && auditRow.hasField("status") && auditRow.getString("status").equalsIgnoreCase("draft")) {
                            // For a draft audit, every product gets a new line without checking
                            // for existing ones, and a zero or missing qty is never written as
                            // audit.
                            for (OEDataRow product : AuditProductsList.productsList) {
                                OEValues values = new OEValues();
                                values.put("audit_id", auditRow.getInt("id"));
                                values.put("product_id", product.getInt("id"));
                                if (product.hasField("qty") && product.getInt("qty") > 0) {
                                    values.put("audit", product.getInt("qty"));
                                }

                                if (product.hasField("total_quantity") && product.getInt("total_quantity") > 0) {
                                    values.put("system", product.getInt("total_quantity"));
                                }

                                if (product.hasField("primary_qty") && product.getInt("primary_qty") > 0) {
                                    values.put("primary_qty", product.getInt("primary_qty"));
                                }

                                if (product.hasField("secondary_qty") && product.getInt("secondary_qty") > 0) {
                                    values.put("secondary", product.getInt("secondary_qty"));
                                }

                                if (product.hasField("reason_id") && product.getInt("reason_id") > 0) {
                                    values.put("reason_id", product.getInt("reason_id"));
                                }

                                if (product.hasField("total_quantity") && product.hasField("qty")) {
                                    values.put("deviation", product.getInt("total_quantity") - product.getInt("qty"));
                                }

                                JSONArray stockDetailJsonArray = new JSONArray();
                                for (OEDataRow uom : AuditProductsList.uomRows.get(product.getInt("index")).get_childRows()) {
                                    try {
                                        JSONObject stockDetailObject = new JSONObject();
                                        stockDetailObject.put("id", uom.getInt("id"));
                                        stockDetailObject.put("name", uom.getString("name"));
                                        if (uom.hasField("qty")) {
                                            stockDetailObject.put("qty", uom.getString("qty"));
                                        } else {
                                            stockDetailObject.put("qty", 0);
                                        }
                                        stockDetailJsonArray.put(stockDetailObject);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                if (product.hasField("comment")) {
                                    values.put("comments", product.getString("comment"));
                                }
                                values.put("stock_date", OEDate.getDate());
                                values.put("details_json", stockDetailJsonArray.toString());
                                auditStockDB.create(values);
                            }
                        }

                        // Reached for any status, including ones that saved no lines. The audit is
                        // set to completed with today's end_date and marked UN_SYNCED before the
                        // sync starts.
                        OEValues auditvalues = new OEValues();
                        auditvalues.put("status", "completed");
                        auditvalues.put("end_date", OEDate.getDate());
                        AuditDB audit = new AuditDB(mContext);
                        audit.update(auditvalues, auditRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        // taskFunc runs AuditDB.performAuditSync and drops its true/false result,
                        // and sFunc opens StockTerritoryList. Both are handed to PerformAsyncTask
                        // with the progress message.
                        Callable<String> taskFunc = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                AuditDB.performAuditSync(mContext);
                                return null;
                            }
                        };
                        Callable<String> sFunc = new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                scope.main().startFragment(new StockTerritoryList(), false);
                                return null;
                            }
                        };
                        PerformAsyncTask(mContext, "Uploading Audit . . .", taskFunc, sFunc);

                    } catch (Exception ex) {
                        // A failure while saving is only printed. If it happens before
                        // PerformAsyncTask, neither the sync nor the navigation starts.
                        ex.printStackTrace();
                    }
                }
            });
            // The adapter gets the same productsList that the submit handler saves from, together
            // with the editable and approve-button flags chosen above.
            AuditSummaryProductAdapter productSummaryAdapter = new AuditSummaryProductAdapter(mContext, AuditProductsList.productsList, isEnabledAdapter, showApproveButton);
            prod_listview.setAdapter(productSummaryAdapter);
            prod_listview.setNestedScrollingEnabled(false);
            productSummaryAdapter.notifyDataSetChanged();
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            prod_listview.setLayoutManager(mLayoutManager);

        } catch (Exception ex) {
            // Setup errors are printed, and the inflated layout is returned anyway.
            ex.printStackTrace();
        }
        return rootView;
    }


    /**
     * Returns null when feature_live_stock is off, or when every product either matches its system
     * quantity or has a positive reason_id. A missing qty or total_quantity counts as 0. So qty 4
     * with total_quantity 6 and no reason returns that row, while a row with neither field is 0 =
     * 0 and passes.
     */
    private OEDataRow checkReasonEntered() {
        if (!ModulesConfig.IsInstalled("feature_live_stock", mContext)) {
            return null;
        }
        for (OEDataRow stock : AuditProductsList.productsList) {
            int product = 0;
            if (stock.hasField("qty")) {
                product = (stock.getInt("qty") != 0 ? stock.getInt("qty") : 0);
            }
            int total_qty = 0;
            if (stock.hasField("total_quantity")) {
                total_qty = (stock.getInt("total_quantity") != 0 ? stock.getInt("total_quantity") : 0);
            }
            if (product != total_qty) {
                if (!stock.hasField("reason_id") || stock.getInt("reason_id") <= 0) {
                    return stock;
                }
            }
        }
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Audit Summary";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base fragment's helper is a ProductsDB, not an AuditDB.
        return new ProductsDB(context);
    }
}
