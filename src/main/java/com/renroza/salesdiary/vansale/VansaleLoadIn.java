/*
 * Shows the products of one van sale as a stock list and lets the user confirm the carry-over, or
 * file stock change requests when opened in stock-dispute mode. onCreate reads the fragment
 * arguments and checks them with ValidateOldVansale. onCreateView inflates the layout and calls
 * LoadPage, which fills itemlist from either territory stock or the van's stock and then has
 * RenderPage bind the adapter and buttons. Confirming runs SaveLoadIn in the background, which
 * writes van_stock rows, any stock logs and the started state, then goes back and starts a sync.
 * The fields itemlist, save_status and feature_edit_stock carry state between these steps.
 */
package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.stocks.StockChangeRequestDB;
import com.renroza.salesdiary.stocks.StockDeviationHome;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class VansaleLoadIn extends BaseFragment {
    View mView;
    RecyclerView productListView;
    TextView confirm_btn, confirm_stock_deviation;
    /**
     * Local id of the van sale being loaded, taken from the "vansale_mid" argument; every query in
     * this fragment is keyed on it.
     */
    String vansale_mid;
    /**
     * Rows shown in the list and later saved; rebuilt by LoadVanStock or LoadTerritoryStock, so
     * LoadPage must run before RenderPage or SaveLoadIn read it.
     */
    List<OEDataRow> itemlist;
    /**
     * editmode chooses territory stock over van stock; stockDisputeMode adds the total_quantity
     * join and the stock-deviation button.
     */
    boolean editmode = false, stockDisputeMode = false;
    LinearLayout picklist_no_items, reason_lyt, reasonLyt;
    Spinner reasonSpn;
    EditText edt_comment;


    /**
     * Result message of the last save; SaveLoadIn's background step fills it and the completion
     * step reads it, with an empty string meaning success.
     */
    private String save_status = "";
    /**
     * Cached flag for the edit-stock module; it decides whether saving uses edited quantities and
     * whether the reason spinner is shown.
     */
    private boolean feature_edit_stock;

    /**
     * Returns an empty string when the van sale may start, otherwise a message for the user; any
     * exception while checking also yields a message instead of propagating.
     */
    public static String ValidateOldVansale(Context context, String vanSaleId) {
        try {
            VanSaleDB db = new VanSaleDB(context);
            OEDataRow cvansale = db.select(vanSaleId);
            String cdate = cvansale.getString("schedule_date");
            // A van sale scheduled after the device's local day is refused, because carry-over can
            // only be set on today's or past van sales.
            if (OEDate.convertToDate(cdate, OEDate.androidDayFormat)
                    .after(OEDate.convertToDate(OEDate.getLocalDay(),
                            OEDate.androidDayFormat))) {
                return LabelConfigModel.VansaleCarryOver + " cannot be set for future vansales !!";
            }

            // Finds this user's draft or started van sales scheduled before this one; both sides
            // are year-month-day strings, so comparing them as text follows calendar order.
            String filter = "user_id="
                    + OEUser.current(context).getUserId()
                    + " and state in ('draft', 'started') and "
                    + "strftime('%Y-%m-%d',schedule_date) <'" + cdate + "'";
            List<OEDataRow> list = db.selectRaw(filter);
            // Only the first match is named in the message, so the user clears older van sales one
            // message at a time.
            if (list != null && list.size() > 0) {
                cdate = list.get(0).getString("schedule_date");
                return "Kindly mark " + cdate
                        + " vansales as completed before starting !!";
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "Vansale validation failed, Contact Support Team!!!";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The dispute flag must be true, not just present, to switch modes.
        if (bundle.containsKey("stock_dispute")) {
            if (bundle.getBoolean("stock_dispute")) {
                stockDisputeMode = true;
            }
        }
        if (bundle != null && bundle.containsKey("vansale_mid"))
            vansale_mid = bundle.getString("vansale_mid");
        if (bundle != null && bundle.containsKey("edit"))
            editmode = bundle.getBoolean("edit");
        // An empty id cannot be loaded, so the user is alerted and sent back.
        if (vansale_mid.equalsIgnoreCase("")) {
            ShowAlertDialog(mContext, "Oops!!", "Invalid Condition, Contact Support Team!!!");
            scope.main().onBackPressed();
        }
        // Read once here and reused by RenderPage and SaveLoadIn.
        feature_edit_stock = ModulesConfig.IsInstalled("feature_edit_stock",
                mContext);
        String errormsg = ValidateOldVansale(mContext, vansale_mid);
        // On a validation failure the fragment is left at once; confirming the alert then opens
        // the van sale list.
        if (!errormsg.equalsIgnoreCase("")) {
            scope.main().onBackPressed();
            ShowAlertDialog(mContext, "Oops!!", errormsg, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismissWithAnimation();
                    (new AppScope(mContext)).main().startMainFragment(new VansaleList(), true);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            mView = inflater.inflate(R.layout.vansale_picklist, null);
            productListView = (RecyclerView) mView
                    .findViewById(R.id.picklist_recyclerview);
            confirm_btn = (TextView) mView.findViewById(R.id.picklist_confirm_btn);
            confirm_stock_deviation = (TextView) mView.findViewById(R.id.confirm_stock_deviation);
            picklist_no_items = (LinearLayout) mView
                    .findViewById(R.id.picklist_no_items);
            reasonLyt = (LinearLayout) mView.findViewById(R.id.reason_lyt);
            reasonSpn = (Spinner) mView.findViewById(R.id.reason_spn);
            edt_comment = (EditText) mView.findViewById(R.id.edt_comment);
            confirm_stock_deviation.setVisibility(View.GONE);
            // The button text comes from the configurable carry-over label, upper-cased.
            confirm_btn.setText("CONFIRM " + LabelConfigModel.VansaleCarryOver.toUpperCase());
            LoadPage();
        } catch (Exception e) {
            e.printStackTrace();
            scope.main().onBackPressed();
            ShowAlertDialog(mContext, "Oops!!", "Failed to Load Page - Invalid Condition, Contact Support Team!!!");
        }
        return mView;
    }

    private void LoadPage() throws Exception {
        // Edit mode loads the distributor's territory stock for the user to confirm; otherwise the
        // rows already saved for this van sale are shown.
        if (editmode)
            LoadTerritoryStock();
        else
            LoadVanStock();
        RenderPage();
    }

    private void RenderPage() {
        // With no rows, the else branch shows the empty-state layout and hides the list and the
        // confirm button.
        if (itemlist.size() > 0) {
            if (editmode)
                confirm_btn.setVisibility(View.VISIBLE);
            else
                confirm_btn.setVisibility(View.GONE);
            if (stockDisputeMode) {
                confirm_stock_deviation.setVisibility(View.VISIBLE);
                confirm_stock_deviation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each row carrying a "batch_stock_list" JSON array turns into one stock
                        // change request per batch entry; rows without it are skipped.
                        for (final OEDataRow data : itemlist) {
                            if (data.hasField("batch_stock_list")) {
                                try {
                                    JSONArray localJSONArray = new JSONArray(data.getString("batch_stock_list"));

                                    // The territory and supplier lookups are repeated for each
                                    // qualifying row.
                                    ResTerritoryDB resTerritoryDB = new ResTerritoryDB(mContext);
                                    List<Object> list_terr_ids = resTerritoryDB.getMyTerritoryIDs();

                                    DistributorDB distributorDB = new DistributorDB(mContext);
                                    OEDataRow distData = distributorDB.select(OEUser.current(mContext).getPartnerId());
                                    int supplierId = 0, supplierTerritory = 0;

                                    // The supplier id stays 0 when the distributor record is
                                    // missing or has no positive supplier link.
                                    if (distData != null && distData.hasField("supplier_id") && distData.getM2ORecord("supplier_id").getID() > 0) {
                                        supplierId = distData.getM2ORecord("supplier_id").getID();
                                    }
                                    List<Integer> listSuppTerritory = EODSummary.getSupplierTerritory(mContext, supplierId);
                                    // A supplier territory is used only when the supplier has
                                    // exactly one; with none or several it stays 0.
                                    if (supplierId != 0 && listSuppTerritory.size() == 1) {
                                        supplierTerritory = listSuppTerritory.get(0);
                                    }

                                    for (int i = 0; i < localJSONArray.length(); i++) {
                                        OEValues oeValues = new OEValues();
                                        JSONObject localJSONObject = localJSONArray.getJSONObject(i);
                                        oeValues.put("product_id", data.getM2ORecord("product_id").getID());
                                        // Only a positive "loadin" is recorded; for example loadin
                                        // 10 and qty 3 give val1 10 and val2 7, while a missing or
                                        // zero loadin gives 0 for both.
                                        if (localJSONObject.has("loadin") && localJSONObject.getInt("loadin") > 0) {
                                            oeValues.put("val1", localJSONObject.getInt("loadin"));
                                            oeValues.put("val2", localJSONObject.getInt("loadin") - localJSONObject.getInt("qty"));
                                        } else {
                                            oeValues.put("val1", 0);
                                            oeValues.put("val2", 0);
                                        }
                                        oeValues.put("req_date", OEDate.getDate());
                                        oeValues.put("status", "draft");
                                        oeValues.put("reason_id", localJSONObject.getInt("reason_id"));
                                        oeValues.put("type", "damage");
                                        oeValues.put("batch_date", localJSONObject.getString("batch_date"));
                                        oeValues.put("comments", localJSONObject.getString("comments"));
                                        // The batch qty is stored negated, so the same qty 3
                                        // becomes a deviation of -3.
                                        oeValues.put("deviation", localJSONObject.getInt("qty") * (-1));
                                        oeValues.put("customer_id", OEUser.current(mContext).getPartnerId());
                                        // The first of the user's territories is used as the
                                        // customer territory; with none the field is not set.
                                        if (list_terr_ids.size() > 0) {
                                            oeValues.put("cust_territory_id", list_terr_ids.get(0).toString());
                                        }
                                        oeValues.put("supplier_id", supplierId);
                                        oeValues.put("supp_territory_id", supplierTerritory);

                                        StockChangeRequestDB stockChangeRequestDB = new StockChangeRequestDB(mContext);
                                        stockChangeRequestDB.create(oeValues);
                                    }
                                    // Sync and navigation to StockDeviationHome are queued inside
                                    // the row loop, after that row's requests are created, so each
                                    // qualifying row queues its own sync.
                                    PerformAsyncTask(mContext, "Syncing Stock change requests", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            StockChangeRequestDB.PerformSyncData(mContext);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            new AppScope(mContext).main().startChildFragment(new StockDeviationHome(), null, false);
                                            return null;
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.d("Stock Dispute Error", "Error while creating stock dispute.");
                                    e.printStackTrace();
                                    ShowAlertDialog(mContext, "Oops!!", "Failed to create stock change request, Contact Support Team!!!");
                                }
                            }
                        }
                    }
                });
            }

            picklist_no_items.setVisibility(View.GONE);
            productListView.setVisibility(View.VISIBLE);
            // The adapter receives the same itemlist instance, so row data held by the adapter is
            // what SaveLoadIn later reads.
            VansalePicklistAdapter adapter = new VansalePicklistAdapter(
                    mContext, itemlist, editmode, reasonLyt, stockDisputeMode, "primary");
            productListView.setAdapter(adapter);
            productListView.setNestedScrollingEnabled(false);
            adapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            productListView.setLayoutManager(layoutManager);
            if (feature_edit_stock) {
                // A blank entry with id 0 comes first, so a reason of 0 is sent when the user
                // picks none.
                List<SpinnerObject> list_reason = new ArrayList<SpinnerObject>();
                list_reason.add(new SpinnerObject(0, ""));
                try {
                    // Reasons are the beat activity types whose action_type is "Stock Deviation";
                    // if loading them fails, only the blank entry remains.
                    String selArgs[] = {"Stock Deviation"};
                    String fields[] = {"id", "name"};
                    BeatActivityTypeDB bat = new BeatActivityTypeDB(getActivity());
                    String selection = "action_type = ?";
                    list_reason.addAll(bat.SelectSpinnerData(fields[0], fields[1],
                            selection, selArgs, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ArrayAdapter<SpinnerObject> reason_adapter = new ArrayAdapter<SpinnerObject>(
                        mContext, R.layout.spinner_item_newui, list_reason);
                reasonSpn.setAdapter(reason_adapter);
                // The loop breaks after its first pass, so it only selects index 0, the blank
                // entry.
                for (SpinnerObject spinnerObject : list_reason) {
                    reasonSpn.setSelection(list_reason.indexOf(spinnerObject));
                    break;
                }

            } else {
                reasonLyt.setVisibility(View.GONE);
            }
            // With online van sale start installed, the button is made invisible, keeping its
            // layout space, and its listener is removed; this overrides the visibility set
            // earlier.
            if (ModulesConfig.IsInstalled("feature_start_vansale_online",
                    mContext)) {
                confirm_btn.setVisibility(View.INVISIBLE);
                confirm_btn.setOnClickListener(null);
            } else {
                confirm_btn.setVisibility(View.VISIBLE);
                // SingleClickListener is used for the confirm tap, and the save itself runs only
                // after the user accepts the cancellable dialog.
                confirm_btn.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        String t = "Confirm " + LabelConfigModel.VansaleCarryOver;
                        String m = "Are you sure you want to confirm "
                                + LabelConfigModel.VansaleCarryOver + "?";
                        ShowCancellableAlertDialog(mContext, t, m,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        SaveLoadIn();
                                    }
                                });
                    }
                });
            }
        } else {
            picklist_no_items.setVisibility(View.VISIBLE);
            confirm_btn.setVisibility(View.GONE);
            productListView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds itemlist from the van_stock rows of this van sale, joined with product name, code and
     * unit of measure.
     */
    private void LoadVanStock() throws Exception {
        itemlist = new ArrayList<OEDataRow>();
        VanSaleDB vdb = new VanSaleDB(mContext);
        OEDataRow cvansale = vdb.select(vansale_mid);
        String query;
        String joinClause = "";
        String sel_string = "";
        // In dispute mode an inner join to territory_product for this distributor adds
        // total_quantity, so products without such a row drop out of the list.
        if (stockDisputeMode) {
            sel_string = "tp.total_quantity,";
            joinClause = " INNER JOIN territory_product tp " +
                    "on tp.product_id = vs.product_id and tp.distributor_id=" + OEUser.current(mContext).getPartnerId();
        }
        // Only rows whose product is active are returned, and the van sale is matched by its
        // numeric id, not by vansale_mid.
        query = "select vs.*, " + sel_string +
                " p.name,p.default_code, p.active as product_active " +
                ", uom.name as uom_name, uom.id as uom_id, uom.factor_inv " +
                " from van_stock vs " + joinClause + " LEFT JOIN product_product p on vs.product_id = p.id " +
                "  LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                "   WHERE p.active='true' and vs.vansale_id=" +
                cvansale.getInt("id");

        VanStockDB vsdb = new VanStockDB(mContext);
        // Each column added after the model and default columns mirrors an alias selected in the
        // query, so every value in the result has a named field in the row.
        List<OEColumn> cols = vsdb.getModelColumns();
        cols.addAll(vsdb.getDefaultCols());

        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        cols.add(new OEColumn("product_active", "Product Active", BaseFields
                .bool()));
        cols.add(new OEColumn("default_code", "default_code", BaseFields
                .varchar(10)));
        cols.add(new OEColumn("uom_name", "UoM name", BaseFields.varchar(15)));
        cols.add(new OEColumn("uom_id", "UoM ID", BaseFields.integer()));
        cols.add(new OEColumn("factor_inv", "new stock", BaseFields.numeric()));
        if (stockDisputeMode)
            cols.add(new OEColumn("total_quantity", "new stock", BaseFields.numeric()));

        Cursor c = vsdb.RawQuery(query);
        // Each cursor row becomes one OEDataRow by reading every listed column through
        // createRowData; the cursor is closed after the loop.
        if (c.moveToFirst()) {
            do {
                OEDataRow record = new OEDataRow();
                for (OEColumn col : cols) {
                    Object value = vsdb.createRowData(col, c);
                    record.put(col.getName(), value);
                }
                itemlist.add(record);
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Builds itemlist from the distributor's active territory products, highest priority first and
     * then by sequence.
     */
    private void LoadTerritoryStock() throws Exception {
        itemlist = new ArrayList<OEDataRow>();
        // new_stock is total_quantity converted into the product's unit and rounded; for example
        // 50 units with factor_inv 12 gives round(4.17) = 4.
        String query = "select tp.*,p.name,p.default_code, p.active as product_active, " +
                "round(tp.total_quantity/uom.factor_inv) as new_stock" +
                ", uom.name as uom_name, uom.id as uom_id, uom.factor_inv " +
                " from territory_product tp " +
                " LEFT OUTER JOIN product_product p on tp.product_id = p.id " +
                "  LEFT OUTER JOIN product_uom as uom on uom.id = p.uom_id " +
                "   WHERE tp.active='true' and p.active='true' and tp.distributor_id="
                + OEUser.current(mContext).getPartnerId() + " order by tp.priority DESC,tp.sequence";

        TerritoryProductDB tpdb = new TerritoryProductDB(mContext);
        Cursor c = tpdb.RawQuery(query);

        // Extra columns are appended to the model and default columns so the aliases new_stock,
        // uom_name, uom_id and factor_inv land in each row.
        List<OEColumn> cols = tpdb.getModelColumns();
        cols.addAll(tpdb.getDefaultCols());

        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        cols.add(new OEColumn("product_active", "Product Active", BaseFields
                .bool()));
        cols.add(new OEColumn("default_code", "default_code", BaseFields
                .varchar(10)));
        cols.add(new OEColumn("new_stock", "new stock", BaseFields.integer()));
        cols.add(new OEColumn("uom_name", "UoM name", BaseFields.varchar(15)));
        cols.add(new OEColumn("uom_id", "UoM ID", BaseFields.integer()));
        cols.add(new OEColumn("factor_inv", "new stock", BaseFields.numeric()));

        if (c.moveToFirst()) {
            do {
                OEDataRow record = new OEDataRow();
                for (OEColumn col : cols) {
                    Object value = tpdb.createRowData(col, c);
                    record.put(col.getName(), value);
                }
                itemlist.add(record);
            } while (c.moveToNext());
        }
        c.close();

    }

    /**
     * Saves the carry-over on a background task: the first callable writes the data and sets
     * save_status, the second runs afterwards and reports or syncs.
     */
    private void SaveLoadIn() {
        // Cleared first so a message from an earlier attempt does not leak into this one.
        save_status = "";
        String t = "Setting " + LabelConfigModel.VansaleCarryOver + "...";
        PerformAsyncTask(mContext, t, new Callable<String>() {
            @Override
            public String call() {
                try {
                    VanSaleDB vsdb = new VanSaleDB(mContext);
                    OEDataRow cvansale = vsdb.select(vansale_mid);

                    VanStockDB vstockdb = new VanStockDB(mContext);
                    TerritoryProductStockDB tpStockDB = new TerritoryProductStockDB(mContext);

                    // If van_stock rows already exist for this van sale the save stops, so
                    // confirming twice cannot duplicate the load-in.
                    List<OEDataRow> checklist = vstockdb
                            .selectRaw("vansale_id=" + cvansale.getInt("id"));
                    if (checklist.size() > 0) {
                        save_status = LabelConfigModel.VansaleCarryOver + " was already set !!!";
                        return null;
                    }

                    String sdate = OEDate.getDay();
                    for (OEDataRow record : itemlist) {
                        OEValues vstock = new OEValues();
                        vstock.put("stock_date", sdate);
                        vstock.put("vansale_id", cvansale.getInt("id"));
                        vstock.put("product_id", record.getM2ORecord("product_id")
                                .getID());
                        int stock = 0;
                        // Current stock is total_quantity when the row has it and 0 otherwise.
                        if (record.hasField("total_quantity")) {
                            stock = record.getInt("total_quantity");
                        }
                        // With the edit feature, the saved load-in is new_stock times factor_inv;
                        // rows without new_stock, such as van stock rows, save 0.
                        if (feature_edit_stock) {
                            int new_stock = 0;
                            if (record.hasField("new_stock"))
                                new_stock = record.getInt("new_stock");
                            int rounded_qty = 0;
                            // Continuing the example, new_stock 4 with factor_inv 12 gives 48, and
                            // with total_quantity 50 the difference is -2.
                            if (new_stock > 0) rounded_qty = MathHelper.roundDown(new_stock * record.getDouble("factor_inv"));
                            int diff = rounded_qty - stock;
                            vstock.put("loadin", rounded_qty);
                            vstockdb.create(vstock);
                            // A non-zero difference also writes a stock log carrying the reason
                            // chosen in the spinner and the typed comment, prefixed "Carry Over
                            // Edit : ".
                            if (diff != 0) {
                                int reason_id = (Integer) ((SpinnerObject) reasonSpn.getSelectedItem()).getId();
                                tpStockDB.CreateStockLog(diff,
                                        record.getM2ORecord("product_id")
                                                .getID(),
                                        record.getM2ORecord("territory_id")
                                                .getID(),
                                        record.getM2ORecord("distributor_id")
                                                .getID(),
                                        "d",
                                        reason_id,
                                        "Carry Over Edit : " + edt_comment.getText().toString(),
                                        null);
                            }
                        } else {
                            // Without the edit feature, the current stock is copied into the
                            // load-in unchanged.
                            vstock.put("loadin", stock);
                            vstockdb.create(vstock);
                        }
                    }

                    // The van sale is marked started with the current time only after every
                    // van_stock row has been written; any exception skips this and sets a failure
                    // message.
                    OEValues voalues = new OEValues();
                    voalues.put("state", "started");
                    voalues.put("start_date", OEDate.getDate());
                    vsdb.update(voalues, cvansale.getInt("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                    save_status = "Failed to set " + LabelConfigModel.VansaleCarryOver + " !!";
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // The fragment is left before the result is shown, whether the save succeeded or
                // failed.
                scope.main().onBackPressed();

                if (!save_status.equalsIgnoreCase("")) {
                    ShowAlertDialog(mContext, "Oops!", save_status);
                } else {
                    String t = "Syncing " + LabelConfigModel.VansaleCarryOver + "...";
                    // On success a second background task runs the sales officer sync and
                    // broadcasts SYNC_FINISH with its status, restricted to this app's package.
                    PerformAsyncTask(mContext, t, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String status = SalesOfficerTrackService
                                    .performSync(mContext);
                            Intent intent = new Intent();
                            intent.setAction("com.renroza.salesdiary.SYNC_FINISH");
                            intent.setPackage(mContext.getPackageName());
                            intent.putExtra("status", status);
                            intent.putExtra("module_updated", "module_updated");
                            mContext.sendBroadcast(intent);
                            return null;
                        }
                    });

                }
                return null;
            }
        });

    }

    /**
     * The title follows the mode chosen from the fragment arguments.
     */
    @Override
    protected String setFragmentTitle() {
        if (stockDisputeMode)
            return "Stock Change Request";
        else
            return LabelConfigModel.VansaleCarryOver;
    }

    /**
     * The fragment needs no database helper of its own and supplies no drawer entries, so both
     * overrides return null.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
