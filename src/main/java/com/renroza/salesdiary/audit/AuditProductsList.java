/*
 * Runs the per-product stock count screen of an audit for one territory and distributor, inside a
 * tabbed list. The loader queries the territory's products, splits the supplied stock data into
 * mandatory and optional items, and builds one unit-of-measure group per product at the same list
 * position. Each row shows an editor per unit; edits convert to a base total using each unit's
 * factor_inv. The summary and pause paths first commit the edit still in progress, then write one
 * audit_stock record per product. Submitting also closes the audit and starts uploads.
 */
package com.renroza.salesdiary.audit;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.distributor.ConfigurableDistributorActionDialog;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.stocks.StockTerritoryList;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment state is split between instance fields and public static lists; the statics (uomRows,
 * productsList, mandatoryProductIds, notcompletedMandatoryIds) are rebuilt on each create and
 * load. Row, unit group and mandatory entries are all looked up by the row's "index" field, so
 * these lists must stay aligned with mOriginalDataList.
 */
public class AuditProductsList extends BaseTabLayoutFragment {
    /**
     * One OEGroup per loaded product, at the same position as the product row; its child rows are
     * the unit-of-measure entries whose "qty" values the editors change.
     */
    public static List<OEGroup> uomRows;
    public boolean mandatoryCompleted;
    /**
     * Snapshot of the product rows used by the summary popup, the reason check and submitStock; it
     * is set from mOriginalDataList just before the summary opens.
     */
    public static List<OEDataRow> productsList;
    Bundle bundle;
    String error = "";
    /**
     * Holds list positions (each row's "index"), not product ids, so the summary can look the rows
     * up directly in mOriginalDataList.
     */
    public static List<Integer> mandatoryProductIds;
    /**
     * Filled when the summary opens: mandatory positions whose total qty is missing or zero, later
     * shown as stocked-out products.
     */
    public static List<Integer> notcompletedMandatoryIds;
    /**
     * Audit key from the "mid" argument; each AuditDB.select call here uses it to fetch the
     * current audit and its status.
     */
    String audit_mid;
    String last_audit_date;
    int existing_audit_id;
    int territory_id;
    int distributor_id;
    /**
     * Tab group of mandatory products; stays null when no product qualifies, and then LoadData
     * adds no custom tab.
     */
    private OEGroup smartcart = null;
    private static boolean noStockUpdated;
    /**
     * Describe the edit currently being typed: lastValue is the typed integer and lastpos the
     * unit's position within the product's unit group. Focus-loss handlers do not run when the
     * user goes straight to summary or pause, so those paths reapply this pending edit.
     */
    int lastpos,lastValue;
    /**
     * Total-quantity label of the row being edited, refreshed when the pending edit is committed.
     */
    TextView lastQtyTxv;
    /**
     * Product row of the pending edit; null means nothing needs committing, and the stock-out
     * button clears it.
     */
    OEDataRow lastRow;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uomRows =  new ArrayList<>();
        mandatoryCompleted = false;
        productsList = new ArrayList<>();
        mandatoryProductIds = new ArrayList<>();
        // Scope gives access to the hosting main activity, used for back handling, the search view
        // and the popup overlay.
        scope = new AppScope(getActivity());
        // Turns off dragging and selects the RecyclerView path of the base tab fragment, which
        // calls createRecyclerViewHolder and CreateRecyclerListItemView.
        this.AllowDrag = false;
        this.isRecyclerView = true;
        setHasOptionsMenu(true);

        // A failure while reading arguments only shows a toast and logs, so the fragment still
        // opens with whatever defaults were set before the failure.
        try{
            this.bundle = getArguments();
            territory_id = 0;
            if (this.bundle != null && this.bundle.containsKey("territory_id")) {
                territory_id = this.bundle.getInt("territory_id");
            }
            distributor_id = 0;
            if (this.bundle != null && this.bundle.containsKey("distributor_id")) {
                distributor_id = this.bundle.getInt("distributor_id");
            }

            existing_audit_id = 0;
            if (this.bundle != null && this.bundle.containsKey("existing_audit_id")) {
                existing_audit_id = this.bundle.getInt("existing_audit_id");
            }
            last_audit_date = "";
            if (this.bundle != null && this.bundle.containsKey("last_audit_date")) {
                last_audit_date = this.bundle.getString("last_audit_date");
            }

            // "mid" identifies the audit record; with an empty value the AuditDB lookups in this
            // class drive every status-dependent branch.
            audit_mid = "";
            if (this.bundle != null && this.bundle.containsKey("mid")) {
                audit_mid = this.bundle.getString("mid");
            }
        }catch(Exception e){
            Toast.makeText(getActivity(),"Invalid condition occured... contact administrator",Toast.LENGTH_SHORT).show();
            aLog.error("Error during Audit Product List creation and product filtering");
        }
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.audit_tablayout, container, false);
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // ProductsDB serves as the base helper, so db(...) in the product query supplies its model
        // and default columns and its raw-query cursor.
        return new ProductsDB(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search action opens the off-screen search layout, filtering rows on product name and
        // internal code.
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        searchItem.getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                String searchHint = "Search by name or code";
                showOffscreenSearchLayout(searchHint, Arrays.asList("name", "default_code"));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both flags are set before super.onCreateView so the base class builds its tabs and page
        // loading with them.
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);
        mView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the audit layout directly when the base class returns no view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.audit_tablayout, container, false);
        }

        try {
            CardView button_view_summary_cardview = mView.findViewById(R.id.button_view_summary_cardview);
            lastValue = 0;
            setHasOptionsMenu(true);
            // Registers a back handler that clears the search click listener and its own
            // registration before passing the back press on to the activity.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null,null);
                    scope.main().onBackPressed();
                }
            },requireActivity());
            // Hides the activity's search view; this screen searches through its own menu action
            // instead.
            new AppScope(mContext).main().searchView.setVisibility(View.GONE);
            // The summary button commits any pending unit edit, records which mandatory products
            // have no count, then opens the summary popup.
            button_view_summary_cardview.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try{

                        // Reapplies the last typed value to its unit and recomputes the product
                        // total as the sum of qty times factor_inv over the unit group. Example:
                        // box factor_inv 12 with qty 2 and a pending piece value of 5 with
                        // factor_inv 1 gives 2*12 + 5*1 = 29.
                        if(lastRow!=null) {
                            List<OEDataRow> items = uomRows.get(lastRow.getInt("index")).get_childRows();
                            float lastStock = Float.parseFloat(String.valueOf(lastValue));
                            float tempstock = 0;
                            for (int i = 0; i < items.size(); i++) {
                                if (Objects.equals(items.get(i).getInt("id"), uomRows.get(lastRow.getInt("index")).get_childRows().get(lastpos).getInt("id"))) {
                                    uomRows.get(lastRow.getInt("index")).get_childRows().get(i).put("qty", lastStock);
                                    tempstock = tempstock + (uomRows.get(lastRow.getInt("index")).get_childRows().get(i).getInt("qty") * items.get(i).getFloat("factor_inv"));
                                } else {
                                    if (uomRows.get(lastRow.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                        tempstock = tempstock + ((uomRows.get(lastRow.getInt("index")).get_childRows().get(i).getInt("qty")) * items.get(i).getFloat("factor_inv"));

                                    }
                                }
                            }
                            // The recomputed total replaces the row's qty so the summary and the
                            // saved records see the edit.
                            mOriginalDataList.get(lastRow.getInt("index")).put("qty", tempstock);
                            lastQtyTxv.setText(tempstock + "");
                        }
                        // productsList now refers to the same list object as mOriginalDataList, so
                        // later changes to rows are visible through both.
                        productsList = mOriginalDataList;
                        notcompletedMandatoryIds = new ArrayList<>();
                        // A mandatory product counts as done only when it has a qty field that is
                        // non-zero; missing or 0 puts its position into the not-completed list.
                        for (Integer id : mandatoryProductIds) {
                            if (!(mOriginalDataList.get(id).hasField("qty") && (mOriginalDataList.get(id).getDouble("qty") != 0))) {
                                notcompletedMandatoryIds.add(id);
                            }
                        }
                        AuditProductsList.this.AuditSummaryPopup(AuditProductsList.this.mContext);
                    }catch(Exception e){
                        e.printStackTrace();
                        Toast.makeText(getActivity(),"Error Opening Audit Product List",Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(),"Failed to setup cart display !!!",Toast.LENGTH_SHORT).show();
        }


        // Keeps the base class from collapsing to a single "all" tab, so the Mandatory group can
        // appear as its own tab.
        onlyAllTab = false;
        // Registers a second back handler: an open search is closed first, otherwise the user is
        // asked whether to pause and save the audit progress.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Any visibility other than GONE counts as an open search, so a back press then
                // only hides the search and refreshes the pages.
                int searchVisibility = IsSearchVisible();
                if(searchVisibility != View.GONE) {
                    try {
                        hideOffScreenSearchLayout();
                        RefreshPageData();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                } else {
                    // Choosing NO passes a null listener and leaves the screen as it is.
                    ShowAlertDialog(getActivity(), "Warning", "Are you sure you want to pause auditing and resume later ?",
                            "YES", new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismissWithAnimation();
                                    // The handler is unregistered before calling onBackPressed so
                                    // this callback does not intercept the navigation it starts.
                                    scope.main().setOnBackPressed(null,null);
                                    scope.main().onBackPressed();
                                    // Saving runs in the background after the screen is left; the
                                    // second callable returns null without further work.
                                    PerformBackGroundTask(mContext, "Pausing Audit", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            try {

                                                // Same pending-edit commit as in the summary button,
                                                // so the value being typed when pause was chosen is
                                                // included in the saved totals.
                                                if(lastRow!=null) {
                                                    List<OEDataRow> items = uomRows.get(lastRow.getInt("index")).get_childRows();
                                                    float lastStock = Float.parseFloat(String.valueOf(lastValue));
                                                    float tempstock = 0;
                                                    for (int i = 0; i < items.size(); i++) {
                                                        if (Objects.equals(items.get(i).getInt("id"), uomRows.get(lastRow.getInt("index")).get_childRows().get(lastpos).getInt("id"))) {
                                                            uomRows.get(lastRow.getInt("index")).get_childRows().get(i).put("qty", lastStock);
                                                            tempstock = tempstock + (uomRows.get(lastRow.getInt("index")).get_childRows().get(i).getInt("qty") * items.get(i).getFloat("factor_inv"));
                                                        } else {
                                                            if (uomRows.get(lastRow.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                                                tempstock = tempstock + ((uomRows.get(lastRow.getInt("index")).get_childRows().get(i).getInt("qty")) * items.get(i).getFloat("factor_inv"));

                                                            }
                                                        }
                                                    }
                                                    mOriginalDataList.get(lastRow.getInt("index")).put("qty", tempstock);
                                                    lastQtyTxv.setText(tempstock + "");
                                                }
                                                // The saved records depend on audit status:
                                                // "started" updates or inserts per product, "draft"
                                                // inserts and then marks the audit started; any
                                                // other status or a missing audit saves nothing.
                                                OEDataRow audit = new com.renroza.salesdiary.audit.AuditDB(mContext).select(audit_mid);
                                                AuditStockDB db = new AuditStockDB(mContext);

                                                if (audit != null && audit.getString("status").equalsIgnoreCase("started")) {
                                                    for (OEDataRow product : mOriginalDataList) {
                                                        // Finds this product's existing record for the audit
                                                        // so it is updated instead of duplicated.
                                                        List<OEDataRow> stocks = db.selectRaw("audit_id = " + audit.getInt("id") + " and product_id = " + product.getInt("id"));
                                                        OEValues data = new OEValues();
                                                        data.put("audit_id", audit.getInt("id"));
                                                        data.put("product_id", product.getInt("id"));
                                                        // Counts, system quantities and reasons are only
                                                        // stored when positive (system when non-zero), so
                                                        // unset values are left out of the record.
                                                        if (product.hasField("qty") && product.getInt("qty") > 0) {
                                                            data.put("audit", product.getInt("qty"));
                                                        }
                                                        if (product.hasField("total_quantity") && (product.getInt("total_quantity") != 0)) {
                                                            data.put("system", product.getInt("total_quantity"));
                                                        }
                                                        if (product.hasField("primary_qty") && product.getInt("primary_qty") > 0) {
                                                            data.put("primary_qty", product.getInt("primary_qty"));
                                                        }
                                                        if (product.hasField("secondary_qty") && product.getInt("secondary_qty") > 0) {
                                                            data.put("secondary", product.getInt("secondary_qty"));
                                                        }
                                                        if (product.hasField("reason_id") && (product.getInt("reason_id") > 0)) {
                                                            data.put("reason_id", product.getInt("reason_id"));
                                                        }
                                                        if (product.hasField("total_quantity") && product.hasField("qty")) {
                                                            // Deviation is system minus counted quantity;
                                                            // example: system 10 and counted 8 give 2, and an
                                                            // overcount of 12 gives -2.
                                                            data.put("deviation", product.getInt("total_quantity") - product.getInt("qty"));
                                                        }
                                                        // Per-unit breakdown kept as JSON of id, name and
                                                        // qty; the loader reads it back to restore the
                                                        // editors when the audit is reopened in "started"
                                                        // status.
                                                        JSONArray uoms = new JSONArray();                                                       // update  JSON Array
                                                        for (OEDataRow uom : uomRows.get(product.getInt("index")).get_childRows()) {
                                                            JSONObject aJson = new JSONObject();
                                                            try {
                                                                aJson.put("id", uom.getInt("id"));
                                                                aJson.put("name", uom.getString("name"));
                                                                if (uom.hasField("qty")) {
                                                                    aJson.put("qty", uom.getString("qty"));
                                                                } else {
                                                                    aJson.put("qty", 0);
                                                                }
                                                                uoms.put(aJson);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        data.put("details_json", uoms.toString());
                                                        if (product.hasField("comment")) {
                                                            data.put("comments", product.getString("comment"));
                                                        }
                                                        // Each save stamps the current date from OEDate as
                                                        // the stock date.
                                                        data.put("stock_date", OEDate.getDate());
                                                        // The first matching record is updated; with none, a
                                                        // new one is created.
                                                        if (stocks.size() > 0) {
                                                            db.update(data, stocks.get(0).getInt("id"));
                                                        } else {
                                                            db.create(data);
                                                        }
                                                    }
                                                } else if (audit != null && (audit.hasField("status") && audit.getString("status").equalsIgnoreCase("draft"))) {
                                                    // A draft audit has no stock records yet, so every
                                                    // product gets a new one without a lookup.
                                                    for (OEDataRow product : mOriginalDataList) {
                                                        OEValues data = new OEValues();
                                                        data.put("audit_id", audit.getInt("id"));
                                                        data.put("product_id", product.getInt("id"));
                                                        if (product.hasField("qty") && product.getInt("qty") > 0) {
                                                            data.put("audit", product.getInt("qty"));
                                                        }
                                                        if (product.hasField("total_quantity") && product.getInt("total_quantity") != 0) {
                                                            data.put("system", product.getInt("total_quantity"));
                                                        }
                                                        if (product.hasField("primary_qty") && product.getInt("primary_qty") > 0) {
                                                            data.put("primary_qty", product.getInt("primary_qty"));
                                                        }
                                                        if (product.hasField("secondary_qty") && product.getInt("secondary_qty") > 0) {
                                                            data.put("secondary", product.getInt("secondary_qty"));
                                                        }
                                                        if (product.hasField("reason_id") && product.getInt("reason_id") > 0) {
                                                            data.put("reason_id", product.getInt("reason_id"));
                                                        }
                                                        if (product.hasField("total_quantity") && product.hasField("qty")) {
                                                            data.put("deviation", product.getInt("total_quantity") - product.getInt("qty"));
                                                        }
                                                        JSONArray uoms = new JSONArray();
                                                        for (OEDataRow uom : uomRows.get(product.getInt("index")).get_childRows()) {
                                                            JSONObject aJson = new JSONObject();
                                                            try {
                                                                aJson.put("id", uom.getInt("id"));
                                                                aJson.put("name", uom.getString("name"));
                                                                if (uom.hasField("qty")) {
                                                                    aJson.put("qty", uom.getString("qty"));
                                                                } else {
                                                                    aJson.put("qty", 0);
                                                                }
                                                                uoms.put(aJson);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        if (product.hasField("comment")) {
                                                            data.put("comments", product.getString("comment"));
                                                        }
                                                        data.put("stock_date", OEDate.getDate());
                                                        data.put("details_json", uoms.toString());
                                                        // Create is unconditional here; the status change
                                                        // below moves later pauses to the update-or-insert
                                                        // branch.
                                                        db.create(data);

                                                    }
                                                    // Marking the audit "started" and unsynced makes
                                                    // later loads join the saved records and later saves
                                                    // update them.
                                                    OEValues updateAudit = new OEValues();
                                                    updateAudit.put("status","started");
                                                    new com.renroza.salesdiary.audit.AuditDB(mContext).update(updateAudit, audit.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return null;
                                        }
                                   }, new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            return null;
                                        }
                                    });
                                }
                            }, "NO",null);

                }

            }
        },requireActivity());
        return mView;
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup viewGroup) {
        // Inflates the audit row layout; binding goes through CartViewHolder.bindViewHolder.
        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audit_product_listitem, viewGroup, false);
        return new CartViewHolder(v);
    }

    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder viewHolder, OEDataRow row, boolean isRecyclable) {
        // When called without a holder, a fresh view and holder are built so the method can still
        // return a bound item view.
        if (viewHolder == null) {
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.audit_product_listitem, null, false);
            viewHolder = new CartViewHolder(convertView);
        }
        final AdapterItemHolder finalViewHolder = viewHolder;

        try {
            // Without the live stock feature the new-purchase, last-known-stock and stock-out
            // controls are hidden, since their values are only loaded with that feature.
            if (!ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                ((CartViewHolder) viewHolder).new_purchase_lyt.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).last_known_stock_lyt.setVisibility(View.GONE);
                ((CartViewHolder) viewHolder).btn_report_stock_out.setVisibility(View.GONE);
            }else{
                ((CartViewHolder) viewHolder).new_purchase_lyt.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).last_known_stock_lyt.setVisibility(View.VISIBLE);
                ((CartViewHolder) viewHolder).btn_report_stock_out.setVisibility(View.VISIBLE);
            }
            ((CartViewHolder) viewHolder).productName.setText(row.getString("name"));
            ((CartViewHolder) viewHolder).productCode.setText(row.getString("default_code"));
            ((CartViewHolder) viewHolder).stockQty.setText(row.getString("qty"));
            // The reference unit of the primary unit category is shown when it has a name,
            // otherwise the reference unit of the product's own category.
            if(row.hasField("primary_default_uom_name")&& !row.getString("primary_default_uom_name").equalsIgnoreCase("")) {
                ((CartViewHolder) viewHolder).uom_name.setText(row.getString("primary_default_uom_name"));
            }else{
                ((CartViewHolder) viewHolder).uom_name.setText(row.getString("default_uom_name"));
            }
            // New purchase shows the primary quantity, with the first six characters of the
            // display date appended when a date is present; no positive quantity shows "0".
            if(row.hasField("primary_qty")&&row.getInt("primary_qty")>0) {
                // A date reading "0" is skipped; the loader stores 0 when the stock data has no
                // date for the product.
                if(row.hasField("primary_date") && !row.getString("primary_date").equalsIgnoreCase("0")) {
                    ((CartViewHolder) viewHolder).newPurchase.setText(row.getString("primary_qty")+" | "+OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("primary_date")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
                }else{
                    ((CartViewHolder) viewHolder).newPurchase.setText(row.getString("primary_qty"));
                }
            } else {
                ((CartViewHolder) viewHolder).newPurchase.setText("0");
            }

            ImageView thumbnail = ((CartViewHolder) viewHolder).image;
            // Thumbnail loading is delegated to ProductsDB.DisplayImage using the row data.
            ProductsDB.DisplayImage(getActivity(), thumbnail, row);
            ((CartViewHolder) viewHolder).btn_report_stock_out.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                  // Stock-out clears the pending edit first so a later summary or pause does not
                  // restore an old typed value for this row.
                  lastRow = null;
                  lastValue = 0;
                  row.put("qty",0);
                  // The total is zeroed both on the bound row and in mOriginalDataList, the list
                  // the summary reads.
                  mOriginalDataList.get(row.getInt("index")).put("qty",0);
                  ((CartViewHolder) finalViewHolder).uom_layout.removeAllViews();
                  List<OEDataRow> items = uomRows.get(row.getInt("index")).get_childRows();
                  for (int i = 0; i < items.size(); i++) {
                    // Every unit of this product gets qty 0 so the recomputed total and the saved
                    // JSON breakdown are zero.
                    uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty",0);
                 }
                 ((CartViewHolder) finalViewHolder).stockQty.setText("0");

                 // Editors are rebuilt from the now zeroed unit group, each wired with the same
                 // focus and text listeners as the normal binding.
                 for (int j = 0; j < uomRows.get(row.getInt("index")).get_childRows().size(); j++) {
                    final LinearLayout uomView = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                         .inflate(R.layout.audit_product_grid_item, null);
                    final EditText text = uomView.findViewById(R.id.value);
                        text.setTag(uomRows.get(row.getInt("index")).get_childRows().get(j).getInt("id"));
                    TextView uomName = uomView.findViewById(R.id.uomName);
                            uomName.setText(uomRows.get(row.getInt("index")).get_childRows().get(j).getString("name"));
                    if(uomRows.get(row.getInt("index")).get_childRows().get(j).hasField("qty")){
                            text.setText(uomRows.get(row.getInt("index")).get_childRows().get(j).getInt("qty")+"");
                    }
                    // Copies the loop index into a variable the listeners can capture, so each
                    // editor keeps its own unit position.
                    int pos = j;
                    text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean b) {
                                    // Totals are recomputed only when focus leaves the editor, not
                                    // on each keystroke.
                                    if(!b) {
                                        if (!text.getText().toString().equalsIgnoreCase("")) {
                                            List<OEDataRow> items = uomRows.get(row.getInt("index")).get_childRows();
                                            // Example: typing 3 in a unit with factor_inv 6 while
                                            // another unit holds 2 at factor_inv 1 gives a total
                                            // of 3*6 + 2*1 = 20.
                                            float lastStock = Float.parseFloat(text.getText().toString());
                                            float tempstock = 0;
                                            for (int i = 0; i < items.size(); i++) {
                                                if (Objects.equals(items.get(i).getInt("id"), uomRows.get(row.getInt("index")).get_childRows().get(pos).getInt("id"))) {
                                                    uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty", lastStock);
                                                    tempstock = tempstock + (uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty") * items.get(i).getFloat("factor_inv"));
                                                } else {
                                                    if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                                        tempstock = tempstock + ((uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty")) * items.get(i).getFloat("factor_inv"));

                                                    }
                                                }
                                            }
                                            mOriginalDataList.get(row.getInt("index")).put("qty",tempstock);
                                            ((CartViewHolder) finalViewHolder).stockQty.setText(tempstock + "");
                                        }
                                        else{
                                            // An emptied editor is treated as 0 for its unit and
                                            // the total is recomputed from the others.
                                            List<OEDataRow> items = uomRows.get(row.getInt("index")).get_childRows();
                                            float lastStock = 0;
                                            float tempstock = 0;
                                            for (int i = 0; i < items.size(); i++) {
                                                if (Objects.equals(items.get(i).getInt("id"), uomRows.get(row.getInt("index")).get_childRows().get(pos).getInt("id"))) {
                                                    uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty", lastStock);
                                                    tempstock = tempstock + (uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty") * items.get(i).getFloat("factor_inv"));
                                                } else {
                                                    if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                                        tempstock = tempstock + ((uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty")) * items.get(i).getFloat("factor_inv"));

                                                    }
                                                }
                                            }
                                            mOriginalDataList.get(row.getInt("index")).put("qty",tempstock);
                                            ((CartViewHolder) finalViewHolder).stockQty.setText(tempstock+"");

                                        }
                                    }
                              }
                            });

                      // Each keystroke records the value, row, unit position and label of this
                      // editor so summary or pause can commit it even if focus never leaves.
                      text.addTextChangedListener(new TextWatcher() {
                          @Override
                          public void onTextChanged(CharSequence s, int start, int before, int count) {
                              lastValue = 0;
                              if(!text.getText().toString().equalsIgnoreCase("")) {
                                  lastValue = Integer.parseInt(text.getText().toString());
                                  lastRow = row;
                                  lastpos = pos;
                                  lastQtyTxv = ((CartViewHolder) finalViewHolder).stockQty;
                              }else{
                                  lastValue = 0;
                                  lastRow = row;
                                  lastpos = pos;
                                  lastQtyTxv = ((CartViewHolder) finalViewHolder).stockQty;
                              }
                          }

                       @Override
                       public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                       }
                       @Override
                       public void afterTextChanged(Editable s) {}
                 });
                  ((CartViewHolder) finalViewHolder).uom_layout.addView(uomView);
               }
               // After the reset the stored total is set to 0 once more, after the rebuilt editors
               // have been added.
               mOriginalDataList.get(row.getInt("index")).put("qty",0);
            }
        });
            ((CartViewHolder) viewHolder).last_known_stock.setVisibility(View.VISIBLE);
            // The last known stock shows the system quantity, with the first six characters of the
            // last check date when there is one; no system quantity hides the field.
            if(row.hasField("last_stock_check")) {
                ((CartViewHolder) viewHolder).last_known_stock.setText(row.getString("total_quantity")+" | "+OEDate.convertToDisplayDate(OEDate.convertToLocalDate(row.getString("last_stock_check")), OEDate.androidDayFormat, OEDate.androidDisplayDayFormat).substring(0, 6));
            }else{
                if(row.hasField("total_quantity")) {
                    ((CartViewHolder) viewHolder).last_known_stock.setText(row.getString("total_quantity"));
                }else{
                    ((CartViewHolder) viewHolder).last_known_stock.setVisibility(View.INVISIBLE);
                }
            }
            ((CartViewHolder) viewHolder).uom_layout.removeAllViews();

            // One editor per unit in the product's group, looked up through the row's index so it
            // matches what the loader built.
            for (int j = 0; j < uomRows.get(row.getInt("index")).get_childRows().size(); j++) {
                final LinearLayout uomView = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.audit_product_grid_item, null);
                final EditText value = uomView.findViewById(R.id.value);
                // The unit id is stored as the editor's tag.
                value.setTag(uomRows.get(row.getInt("index")).get_childRows().get(j).getInt("id"));
                TextView uomName = uomView.findViewById(R.id.uomName);
                uomName.setText(uomRows.get(row.getInt("index")).get_childRows().get(j).getString("name"));
                if(uomRows.get(row.getInt("index")).get_childRows().get(j).hasField("qty")){
                    value.setText(uomRows.get(row.getInt("index")).get_childRows().get(j).getInt("qty")+"");
                }else{
                    // A unit without a stored qty shows "0" here, while the stock-out rebuild
                    // leaves such an editor empty.
                    value.setText("0");
                }
                int pos = j;
                // Same total recomputation as the stock-out editors: the edited unit's qty is
                // replaced and the base total is summed over the whole group.
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if(!b) {
                            if (!value.getText().toString().equalsIgnoreCase("")) {
                                List<OEDataRow> items = uomRows.get(row.getInt("index")).get_childRows();
                                float lastStock = Float.parseFloat(value.getText().toString());
                                float tempstock = 0;
                                for (int i = 0; i < items.size(); i++) {
                                    if (Objects.equals(items.get(i).getInt("id"), uomRows.get(row.getInt("index")).get_childRows().get(pos).getInt("id"))) {
                                        uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty", lastStock);
                                        // The match compares ids within the same group, so the
                                        // unit at position pos is the one updated; other units add
                                        // their stored qty only when it exists.
                                        tempstock = tempstock + (uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty") * items.get(i).getFloat("factor_inv"));
                                    } else {
                                        if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                            tempstock = tempstock + ((uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty")) * items.get(i).getFloat("factor_inv"));

                                        }
                                    }
                                }
                                mOriginalDataList.get(row.getInt("index")).put("qty",tempstock);
                                ((CartViewHolder) finalViewHolder).stockQty.setText(tempstock+"");
                            }
                            else{
                                List<OEDataRow> items = uomRows.get(row.getInt("index")).get_childRows();
                                float lastStock = 0;
                                float tempstock = 0;
                                for (int i = 0; i < items.size(); i++) {
                                    if (Objects.equals(items.get(i).getInt("id"), uomRows.get(row.getInt("index")).get_childRows().get(pos).getInt("id"))) {
                                        uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty", lastStock);
                                        tempstock = tempstock + (uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty") * items.get(i).getFloat("factor_inv"));
                                    } else {
                                        if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                            tempstock = tempstock + ((uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty")) * items.get(i).getFloat("factor_inv"));

                                        }
                                    }
                                }
                                mOriginalDataList.get(row.getInt("index")).put("qty",tempstock);
                                ((CartViewHolder) finalViewHolder).stockQty.setText(tempstock+"");

                            }

                        }
                    }
                });

                // Records the in-progress edit for the summary and pause paths; empty text records
                // 0.
                value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        lastValue = 0;
                        if(!value.getText().toString().equalsIgnoreCase("")) {
                             lastValue = Integer.parseInt(value.getText().toString());
                             lastRow = row;
                             lastpos = pos;
                             lastQtyTxv = ((CartViewHolder) finalViewHolder).stockQty;
                        }else{
                             lastValue = 0;
                             lastRow = row;
                             lastpos = pos;
                             lastQtyTxv = ((CartViewHolder) finalViewHolder).stockQty;
                        }
                    }


                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {


                    }
                });
                 ((CartViewHolder) viewHolder).uom_layout.addView(uomView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the holder's root view whether or not an exception occurred during binding.
        return viewHolder.itemView;
    }


    /**
     * Asks the pager adapter to rebuild its pages after the search layout closes.
     */
    private void RefreshPageData() {
        mViewPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void LoadData() throws Exception {
        // Loading also rebuilds uomRows, the mandatory list and smartcart, so the order matters:
        // selectTerritoryProductInSequence runs before the custom tabs are set.
        mOriginalDataList = selectTerritoryProductInSequence();
        // The data list is only set when a distributor was given.
        if(distributor_id!=0) {
            setDataList(mOriginalDataList);
        }
        List<OEGroup> groups = new ArrayList<>();
        if(smartcart!=null) {
            groups.add(smartcart);
        }
        // Adds the Mandatory tab only when the loader found at least one mandatory product; an
        // empty list is passed otherwise.
        setCustomTabs(groups);

    }
    /**
     * Creates the Mandatory group on first use, then appends the row; the same row object is
     * shared with the main list.
     */
    private void AddToSmartCart(OEDataRow row) {
        if(smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Mandatory");
            ArrayList<OEDataRow> cartItems = new ArrayList<>();
            smartcart.set_childRows(cartItems);
        }
        smartcart.get_childRows().add(row);
    }

    /**
     * Builds the product rows and their unit groups for the territory and distributor, ordered by
     * sequence, highest first. The row index is its position in that order and is what aligns rows
     * with uomRows and mandatoryProductIds.
     */
    private List<OEDataRow> selectTerritoryProductInSequence(){
        List<OEDataRow> rows = new ArrayList<>();
        // Shared lists and the mandatory group are reset so repeated loads do not append to the
        // previous results.
        uomRows =  new ArrayList<>();
        mandatoryCompleted = false;
        mandatoryProductIds =  new ArrayList<>();
        smartcart = null;
        List<OEDataRow> AllRows = new ArrayList<>();
        try{
            String query;
            OEDataRow audit = new com.renroza.salesdiary.audit.AuditDB(mContext).select(audit_mid);
            // For a started audit the query also joins this audit's stock records to bring back
            // saved reason, reason name, unit breakdown and approval fields.
            if(audit != null && audit.getString("status").equalsIgnoreCase("started")) {
                query = " select p.*,tp.id as tid, d.name as distributor_names," +
                        "uom.name as uom_name,default_uom.name as default_uom_name," +
                        "primary_default_uom.name as primary_default_uom_name,primary_uom.name as primary_uom_name, " +
                        "uom.factor_inv as factor_inv, categ.id as uom_categ_id, primary_uom_categ.id as primary_uom_categ_id, " +
                        "tp.total_quantity,tp.last_stock_check,   ass.reason_id, ass.details_json, bat.name as reason_name,ass.approved,ass.rejected " +
                        "from territory_product tp  " +
                        "  LEFT OUTER JOIN product_product p on tp.product_id = p.id  " +
                        "   LEFT OUTER JOIN product_uom as uom on uom.id = p.uom_id " +
                        "     LEFT OUTER JOIN product_uom_categ as categ on categ.id = uom.category_id   " +
                        "   LEFT OUTER JOIN product_uom as default_uom on default_uom.category_id = categ.id and default_uom.uom_type = 'reference' and default_uom.active = 'true' " +
                        "   LEFT OUTER JOIN product_uom as primary_uom on primary_uom.id = p.primary_uom_id   " +
                        "   LEFT OUTER JOIN product_uom_categ as primary_uom_categ on primary_uom_categ.id = primary_uom.category_id " +
                        "     LEFT OUTER JOIN product_uom as primary_default_uom on primary_default_uom.category_id = primary_uom_categ.id and primary_default_uom.uom_type = 'reference' " +
                        "  and primary_default_uom.active = 'true'   " +
                        "  LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id " +
                        " LEFT OUTER JOIN audit_stock ass on ass.audit_id = " + audit.getInt("id") + " and ass.product_id = tp.product_id " +
                        " LEFT OUTER JOIN beat_activity_type bat on ass.reason_id = bat.id " +
                        "   WHERE tp.active='true' and  tp.territory_id =  "+territory_id +" and tp.distributor_id = "+distributor_id+" order by tp.sequence desc";
            } else{
                // Otherwise those audit columns are selected as constants (0 or empty), so the row
                // shape is the same in both queries.
                query = "select p.*,tp.id as tid, d.name as distributor_names," +
                        "uom.name as uom_name,default_uom.name as default_uom_name," +
                        "primary_default_uom.name as primary_default_uom_name,primary_uom.name as primary_uom_name, " +
                        "uom.factor_inv as factor_inv, categ.id as uom_categ_id, primary_uom_categ.id as primary_uom_categ_id, " +
                        "tp.total_quantity,tp.last_stock_check, 0 as reason_id, '' as details_json, '' as reason_name,0 as approved,0 as rejected " +
                        "from territory_product tp  " +
                        "LEFT OUTER JOIN product_product p on tp.product_id = p.id  " +
                        " LEFT OUTER JOIN product_uom as uom on uom.id = p.uom_id  " +
                        "   LEFT OUTER JOIN product_uom_categ as categ on categ.id = uom.category_id   " +
                        " LEFT OUTER JOIN product_uom as default_uom on default_uom.category_id = categ.id and default_uom.uom_type = 'reference' and default_uom.active = 'true' " +
                        " LEFT OUTER JOIN product_uom as primary_uom on primary_uom.id = p.primary_uom_id   " +
                        " LEFT OUTER JOIN product_uom_categ as primary_uom_categ on primary_uom_categ.id = primary_uom.category_id " +
                        "   LEFT OUTER JOIN product_uom as primary_default_uom on primary_default_uom.category_id = primary_uom_categ.id and primary_default_uom.uom_type = 'reference' " +
                        " and primary_default_uom.active = 'true'   " +
                        "LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id " +
                        " WHERE tp.active='true' and  tp.territory_id = "+territory_id+" and tp.distributor_id = "+distributor_id+" order by tp.sequence desc";
            }
            // The cursor is closed in the finally block even when building a row fails.
            Cursor cursor = db(getActivity()).RawQuery(query);
            try {
            // The column list drives row building: model columns, default columns and the extra
            // selected columns, each read from the cursor by name.
            List<OEColumn> columns = db(getActivity()).getModelColumns();
            columns.addAll(db(getActivity()).getDefaultCols());
            columns.add(new OEColumn("tid", "Name", BaseFields.integer()));
            columns.add(new OEColumn("distributor_names", "distributor_names", BaseFields.varchar(70)));
            columns.add(new OEColumn("uom_name", "uom_name", BaseFields.integer()));
            columns.add(new OEColumn("primary_uom_name", "primary_uom_name", BaseFields.varchar(70)));
            columns.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(70)));
            columns.add(new OEColumn("primary_default_uom_name", "primary_default_uom_name", BaseFields.varchar(70)));
            columns.add(new OEColumn("factor_inv", "uom_name", BaseFields.numeric()));
            columns.add(new OEColumn("uom_categ_id", "uom_name", BaseFields.integer()));
            columns.add(new OEColumn("primary_uom_categ_id", "primary_uom_categ_id", BaseFields.integer()));
            columns.add(new OEColumn("total_quantity", "total_quantity", BaseFields.integer()));
            columns.add(new OEColumn("last_stock_check","last_stock_check", BaseFields.datetime()));
            columns.add(new OEColumn("reason_id", "reason_id", BaseFields.integer()));
            columns.add(new OEColumn("details_json", "details_json", BaseFields.varchar(250)));
            columns.add(new OEColumn("reason_name", "reason_name", BaseFields.varchar(70)));
            columns.add(new OEColumn("approved", "approved", BaseFields.integer()));
            columns.add(new OEColumn("rejected", "rejected", BaseFields.integer()));
            // Counts rows in query order; each row's index is its position in AllRows and uomRows.
            int index = 0;
            if (cursor.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : columns) {
                        row.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }
                    // Every row starts with a total qty of 0; a saved breakdown may replace it
                    // below.
                    row.put("index", index);
                    row.put("qty", 0);
                    JSONArray json;
                    // With the live stock feature, the JSON array passed as "stock_data" is
                    // scanned for this product to copy its primary and secondary quantities,
                    // values and date; missing keys default to 0.
                    if (ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                        json = new JSONArray(bundle.getString("stock_data"));
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject aJson = json.getJSONObject(i);
                            if (aJson.getInt("product_id") == row.getInt("id")) {
                                if (aJson.has("primary_qty")) {
                                    row.put("primary_qty", aJson.getInt("primary_qty"));
                                } else {
                                    row.put("primary_qty", 0);
                                }
                                if (aJson.has("primary_value")) {
                                    row.put("primary_value", aJson.getInt("primary_value"));
                                } else {
                                    row.put("primary_value", 0);
                                }
                                if (aJson.has("secondary_value")) {
                                    row.put("secondary_value", aJson.getInt("secondary_value"));
                                } else {
                                    row.put("secondary_value", 0);
                                }
                                if (aJson.has("secondary_qty")) {
                                    row.put("secondary_qty", aJson.getInt("secondary_qty"));
                                } else {
                                    row.put("secondary_qty", 0);
                                }
                                if (aJson.has("primary_date")) {
                                    row.put("primary_date", aJson.get("primary_date"));
                                } else {
                                    row.put("primary_date", 0);
                                }
                            }
                        }
                    } else {
                        // Without the feature, fixed zeros are stored so later checks find these
                        // fields present but not positive.
                        row.put("primary_date", 0);
                        row.put("secondary_qty", 0);
                        row.put("primary_value", 0);
                        row.put("primary_qty", 0);
                    }
                    // A product is mandatory when its primary or secondary quantity is positive;
                    // example: primary 0 and secondary 4 marks it mandatory.
                    boolean isMandatory = false;
                    if(row.hasField("primary_qty") && row.getInt("primary_qty") > 0) {
                        isMandatory = true;
                    } else if(row.hasField("secondary_qty") && row.getInt("secondary_qty") > 0){
                        isMandatory = true;
                    }
                    if(isMandatory){
                        AddToSmartCart(row);
                        row.put("mandatory", true);
                        // Stores the row's position, which the summary uses to index
                        // mOriginalDataList.
                        mandatoryProductIds.add(index);
                    }
                    // Units come from the primary unit's category when it is set and positive,
                    // otherwise from the product's own unit category.
                    int uom_categ_id = 0;
                    if (row.hasField("primary_uom_categ_id") && row.getInt("primary_uom_categ_id") > 0) {
                        uom_categ_id = row.getInt("primary_uom_categ_id");
                    } else {
                        uom_categ_id = row.getInt("uom_categ_id");
                    }
                    // Units hidden from stock are excluded and the rest are ordered by sequence,
                    // which fixes each editor's position.
                    List<OEDataRow> allUoms =  new ProductUomDB(mContext).selectRaw("hide_in_stock <> 'true' and category_id = " + uom_categ_id," Order By sequence asc");
                    OEGroup uoms =  new OEGroup(row.getString("name"), row.getString("name"));
                    // The group id is the territory_product id, and its name is the product name.
                    uoms.setId(row.getString("tid"));
                    uoms.setName(row.getString("name"));
                     // Saved unit quantities are restored only for a started audit with a
                     // non-empty saved breakdown.
                     if(audit!=null) {
                         if (audit.getString("status").equalsIgnoreCase("started")) {
                             if (row.hasField("details_json") && !row.getString("details_json").equalsIgnoreCase("")) {
                                 int existUomsCount = allUoms.size();
                                 int editedUomsCount = new JSONArray(row.getString("details_json")).length();
                                 float qtySumValue = 0;
                        // Restore happens only when the saved breakdown has as many entries as
                        // there are units now; otherwise the units stay empty and the total is 0.
                        if (existUomsCount == editedUomsCount) {
                            for (int j = 0; j < allUoms.size(); j++) {
                                JSONObject jsonObject = new JSONArray(row.getString("details_json")).getJSONObject(j);
                                if (jsonObject.getInt("id") == allUoms.get(j).getInt("id")) {
                                    if (jsonObject.has("qty") && jsonObject.getInt("qty") > 0) {
                                        // Entries are matched by position and accepted when the
                                        // ids agree; example: saved 2 boxes at factor_inv 12 and 5
                                        // pieces at 1 restore a total of 29.
                                        qtySumValue = qtySumValue + (jsonObject.getInt("qty") * (allUoms.get(j).getFloat("factor_inv")));
                                        allUoms.get(j).put("qty", jsonObject.getInt("qty"));
                                      }
                                }
                            }
                        }
                        // The restored sum becomes the row total, so the row shows the previously
                        // saved count on reopening.
                        row.put("qty", qtySumValue);
                    }
                }
            }
                    // The group is added right after its row, so position index in uomRows holds
                    // this product's units.
                    uoms.set_childRows(allUoms);
                    uomRows.add(uoms);
                    AllRows.add(row);
                    index = index + 1;
                } while (cursor.moveToNext());
            }
            } finally {
                // Closing here frees the cursor even if an exception stops row building.
                cursor.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(),"Failed to load product sequence",Toast.LENGTH_SHORT).show();

        }
        // On a failure the rows built before it are still returned, after a toast.
        rows = AllRows;
        return rows;
    }

    /**
     * Holds the row's views; the same holder is used for the list rows and for views built by
     * CreateRecyclerListItemView.
     */
    public class CartViewHolder extends AdapterItemHolder {
        TextView productCode,productName,stockQty,uom_name,last_known_stock,beforeDiscountPrice;
        LinearLayout uom_layout;
        CardView button_view_summary_cardview;
        TextView newPurchase;
        ImageView image;
        LinearLayout btn_report_stock_out,last_known_stock_lyt,new_purchase_lyt;

        public CartViewHolder(View itemView) {
            super(itemView);
            productCode = (TextView) itemView.findViewById(R.id.productCode);
            productName = (TextView) itemView.findViewById(R.id.productName);
            stockQty=(TextView) itemView.findViewById(R.id.stockQty);
            uom_name=(TextView) itemView.findViewById(R.id.uom_name);
            last_known_stock=(TextView) itemView.findViewById(R.id.last_known_stock);
            uom_layout=(LinearLayout) itemView.findViewById(R.id.uom_layout);
            button_view_summary_cardview=(CardView)itemView.findViewById(R.id.button_view_summary_cardview);
            newPurchase = (TextView) itemView.findViewById(R.id.newPurchase);
            beforeDiscountPrice = (TextView) itemView.findViewById(R.id.beforeDiscountPrice);
            image = (ImageView) itemView.findViewById(R.id.listitem_circularimage_selector);
            btn_report_stock_out=(LinearLayout)itemView.findViewById(R.id.btn_report_stock_out);
            last_known_stock_lyt=(LinearLayout)itemView.findViewById(R.id.last_known_stock_lyt);
            new_purchase_lyt=(LinearLayout)itemView.findViewById(R.id.new_purchase_lyt);
        }
        @Override
        public void bindViewHolder(OEDataRow row) {
            // Binding is delegated to CreateRecyclerListItemView, which also attaches the unit
            // editors and listeners.
            CreateRecyclerListItemView(this,row,false);
        }
    }

    /**
     * Row taps do nothing; input happens in the unit editors.
     */
    @Override
    public void onListViewItemClicked(OEDataRow product) throws Exception {

    }

    @Override
    protected String setFragmentTitle() {
        return "Products List";
    }

    @Override
    public void LoadDataAndSetupTabs() throws Exception {
        super.LoadDataAndSetupTabs();
    }
    /**
     * Returns the first product whose counted total differs from its system quantity but has no
     * reason, or null when every such product has one or the live stock feature is off. Example:
     * counted 8, system 10 and reason 0 returns that row; counted 0 with no system value compares
     * 0 with 0 and passes.
     */
    private OEDataRow checkReasonEntered(){
        if (!ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
            return null;
        }else{
            for(OEDataRow row:productsList) {
                int qty = 0, syst = 0;
                if (row.hasField("qty") && row.getInt("qty") != 0) {
                    qty = row.getInt("qty");
                } else {
                    qty = 0;
                }
                if (row.hasField("total_quantity") && (row.getInt("total_quantity") != 0)) {
                    syst = row.getInt("total_quantity");
                } else {
                    syst = 0;
                }
                // Missing and zero are both treated as 0 before the comparison.
                if (qty != syst && (!(row.hasField("reason_id") && (row.getInt("reason_id") > 0)) && ModulesConfig.IsInstalled("feature_live_stock",mContext))) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Shows the audit summary as a full-screen popup over a dimmed main frame, listing
     * productsList with edit and approve modes set from the audit status. The submit button sends
     * the audit through submitStock.
     */
    private void AuditSummaryPopup(Context ctx){
        try {
            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int hight = LinearLayout.LayoutParams.MATCH_PARENT;
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View popupView = layoutInflater.inflate(R.layout.audit_summary, null);
            // Outside touch and focus are enabled so the popup can take input and be dismissed by
            // touching outside.
            final PopupWindow popupWindow = new PopupWindow(popupView, width, hight);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);

            try {
                RecyclerView rvProductList = popupView.findViewById(R.id.rvProductList);
                LinearLayout details_lyt = popupView.findViewById(R.id.details_lyt);
                LinearLayout products_lyt = popupView.findViewById(R.id.products_lyt);
                CardView button_submit_summary_cardview = popupView.findViewById(R.id.button_submit_summary_cardview);
                LinearLayout system_qty_lyt = popupView.findViewById(R.id.system_qty_lyt);
                LinearLayout primary_qty_lyt = popupView.findViewById(R.id.primary_qty_lyt);
                LinearLayout reason_lyt = popupView.findViewById(R.id.reason_lyt);
                TextView mandatoryTxv = popupView.findViewById(R.id.mandatoryTxv);
                // Without live stock, system quantity, primary quantity, reason and mandatory
                // count are hidden.
                if (!ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                    system_qty_lyt.setVisibility(View.GONE);
                    primary_qty_lyt.setVisibility(View.GONE);
                    reason_lyt.setVisibility(View.GONE);
                    mandatoryTxv.setVisibility(View.GONE);
                }else{
                    system_qty_lyt.setVisibility(View.VISIBLE);
                    primary_qty_lyt.setVisibility(View.VISIBLE);
                    reason_lyt.setVisibility(View.VISIBLE);
                }
                boolean isEditable = false;
                boolean isApprove=false;
                OEDataRow audit = new com.renroza.salesdiary.audit.AuditDB(mContext).select(audit_mid);
                // Completed or approved audits open read-only with the details area hidden;
                // approved also sets the approve flag for the adapter.
                if(audit.hasField("status") && (audit.getString("status").equalsIgnoreCase("completed") || audit.getString("status").equalsIgnoreCase("approved"))) {
                    isEditable = false;
                    details_lyt.setVisibility(View.GONE);
                    if(audit.getString("status").equalsIgnoreCase("approved")){
                        isApprove = true;
                    }
                }else {

                    isEditable = true;

                    if (ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                        // Example: 5 mandatory with 2 not completed gives filledRows 3, so the
                        // text reads 3/5 entered with 2 stocked out, in the warning color, and
                        // submit stays enabled.
                        int totalRows =  mandatoryProductIds.size();
                        int  filledRows = mandatoryProductIds.size() - notcompletedMandatoryIds.size();
                        int notStockedRows = notcompletedMandatoryIds.size();
                        if (filledRows == totalRows) {
                            mandatoryTxv.setText("All "+totalRows+" Mandatory Products Entered.");
                            button_submit_summary_cardview.setEnabled(true);
                        } else {
                            mandatoryTxv.setText(filledRows+"/"+totalRows+" Mandatory entered. \n"+notStockedRows+" Mandatory Products are \nMarked as Stocked Out");
                            button_submit_summary_cardview.setCardBackgroundColor(mContext.getResources().getColor(R.color.attendancepink));
                            button_submit_summary_cardview.setEnabled(true);
                            mandatoryTxv.setTextColor(mContext.getResources().getColor(R.color.attendancepink));
                        }
                    }else{
                        button_submit_summary_cardview.setEnabled(true);
                    }
                }
                 final RecyclerView.Adapter mAdapter;
                 final boolean finalIsEditable = isEditable;
                 final boolean finalIsApprove = isApprove;

                 // Submitting with live stock and uncounted mandatory products first asks for
                 // confirmation; otherwise it submits at once. Either way the overlay is cleared
                 // and the popup closed.
                 button_submit_summary_cardview.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                      if (ModulesConfig.IsInstalled("feature_live_stock",mContext)&&notcompletedMandatoryIds.size()>0) {
                        BaseFragment.ShowAlertDialog(getActivity(), "Warning", notcompletedMandatoryIds.size() + " Mandatory Products are marked as Stocked Out, " +
                                "Do you want to submit Audit?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                submitStock();
                                AppScope scope = new AppScope(ctx);
                                scope.main().mainframe.getForeground().setAlpha(0);
                                popupWindow.dismiss();
                                sweetAlertDialog.dismissWithAnimation();
                            }
                        }, "NO", null);
                    }else{
                        submitStock();
                        AppScope scope = new AppScope(ctx);
                        scope.main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();
                    }
                }
            });
            AuditSummaryProductAdapter summaryAdapter;
            // The adapter receives productsList and the editable and approve flags decided above.
            mAdapter = summaryAdapter = new AuditSummaryProductAdapter(mContext, productsList,finalIsEditable,finalIsApprove);
            rvProductList.setAdapter(summaryAdapter);
            rvProductList.setNestedScrollingEnabled(false);
            mAdapter.notifyDataSetChanged();
            rvProductList.setLayoutManager(new LinearLayoutManager(mContext));
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupWindow.setFocusable(true);
            // Any dismissal resets the main frame's foreground alpha so the dimming does not
            // remain.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    AppScope scope = new AppScope(ctx);
                    scope.main().mainframe.getForeground().setAlpha(0);
                }

            });

            // Posting to the drawer layout queues the display on its message queue, then dims the
            // main frame and shows the popup over it.
            scope.main().mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }

            });

            }catch (Exception e){
                Toast.makeText(ctx, "Error Changing Team Lead,contact admin...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves each product's stock record and marks the audit completed with its end date, then
     * starts the uploads, but only when checkReasonEntered finds no unexplained deviation.
     * Otherwise a warning names the product's code.
     */
    private void submitStock(){
        OEDataRow prodcheck = checkReasonEntered();
        if(prodcheck == null) {
            try {
                PerformAsyncTask(mContext, "Uploading Audit . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        OEDataRow audit = new com.renroza.salesdiary.audit.AuditDB(mContext).select(audit_mid);
                        AuditStockDB db = new AuditStockDB(mContext);
                        int new_stock_qty = 0,new_stock_value=0;
                        // Same status split as the pause path: started updates or inserts each
                        // record, draft creates one per product.
                        if (audit != null && audit.getString("status").equalsIgnoreCase("started")) {
                            for (OEDataRow product : productsList) {
                                List<OEDataRow> stocks = db.selectRaw("audit_id = " + audit.getInt("id") + " and product_id = " + product.getInt("id"));
                                OEValues data = new OEValues();
                                data.put("audit_id",audit.getInt("id"));
                                data.put("product_id",product.getInt("id"));
                                // An existing record always gets the current count, even 0, so a
                                // count cleared since the last save overwrites the stored value.
                                if(product.hasField("qty") && (product.getInt("qty")>0 || stocks.size() > 0)) {
                                    data.put("audit",product.getInt("qty"));
                                }
                                // With live stock, system, primary, secondary, reason and
                                // deviation are taken from the row as in the pause path.
                                if (ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                                    if(product.hasField("total_quantity") && (product.getInt("total_quantity") != 0)) {
                                        data.put("system",product.getInt("total_quantity"));
                                    }
                                    if(product.hasField("primary_qty") && product.getInt("primary_qty") > 0) {
                                        data.put("primary_qty",product.getInt("primary_qty"));
                                    }
                                    if(product.hasField("secondary_qty") && product.getInt("secondary_qty") > 0) {
                                        data.put("secondary",product.getInt("secondary_qty"));
                                    }
                                    if(product.hasField("reason_id") && (product.getInt("reason_id")>0)) {
                                        data.put("reason_id",product.getInt("reason_id"));
                                    }
                                    if(product.hasField("total_quantity") && product.hasField("qty") ) {
                                        data.put("deviation",product.getInt("total_quantity") - product.getInt("qty"));
                                    }
                                } else {
                                    // Without live stock the counted quantity is saved as both
                                    // system and approved, and the audit totals add quantity and
                                    // quantity times the product's ptd.
                                    data.put("deviation",0);
                                    data.put("secondary",0);
                                    data.put("primary_qty",0);
                                    data.put("rejected",0);
                                    if(product.hasField("qty") && product.getInt("qty")>0) {
                                        data.put("approved", product.getInt("qty"));
                                        data.put("system", product.getInt("qty"));
                                        new_stock_qty = new_stock_qty + product.getInt("qty");
                                        // The running value is cast to int after each product,
                                        // dropping fractions; example: qty 3 at ptd 10.5 adds
                                        // 31.5, stored as 31.
                                        new_stock_value = (int) (new_stock_value + product.getInt("qty") * new ProductsDB(mContext).select(product.getInt("id")).getDouble("ptd"));
                                    }
                                }

                                JSONArray uoms = new JSONArray();                                                       // update  JSON Array
                                // The unit breakdown is rebuilt from uomRows so a later reopen can
                                // restore the editors.
                                for (OEDataRow uom : uomRows.get(product.getInt("index")).get_childRows()) {
                                    JSONObject aJson = new JSONObject();
                                    try {
                                        aJson.put("id", uom.getInt("id"));
                                        aJson.put("name", uom.getString("name"));
                                        if (uom.hasField("qty")) {
                                            aJson.put("qty", uom.getString("qty"));
                                        } else {
                                            aJson.put("qty", 0);
                                        }
                                        uoms.put(aJson);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                data.put("details_json", uoms.toString());
                                if(product.hasField("comment")) {
                                    data.put("comments", product.getString("comment"));
                                }
                                data.put("stock_date", OEDate.getDate());
                                // Updates the first existing record, otherwise creates one.
                                if (stocks.size() > 0) {
                                    db.update(data,stocks.get(0).getInt("id"));
                                } else{
                                    db.create(data);
                                }
                            }
                        }else if(audit != null && (audit.hasField("status") && audit.getString("status").equalsIgnoreCase("draft"))) {
                            // Draft audits get new records only, built with the same field rules
                            // as the started branch except that audit is only stored when
                            // positive.
                            for (OEDataRow product : productsList) {
                                OEValues data = new OEValues();
                                data.put("audit_id",audit.getInt("id"));
                                data.put("product_id",product.getInt("id"));
                                if(product.hasField("qty") && product.getInt("qty")>0) {
                                    data.put("audit",product.getInt("qty"));
                                }
                                if (ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                                    if(product.hasField("total_quantity") && (product.getInt("total_quantity") != 0)) {
                                        data.put("system",product.getInt("total_quantity"));
                                    }
                                    if(product.hasField("primary_qty") && product.getInt("primary_qty") > 0) {
                                        data.put("primary_qty",product.getInt("primary_qty"));
                                    }
                                    if(product.hasField("secondary_qty") && product.getInt("secondary_qty") > 0) {
                                        data.put("secondary",product.getInt("secondary_qty"));
                                    }
                                    if(product.hasField("reason_id") && (product.getInt("reason_id")>0)) {
                                        data.put("reason_id",product.getInt("reason_id"));
                                    }
                                    if(product.hasField("total_quantity") && product.hasField("qty") ) {
                                        data.put("deviation",product.getInt("total_quantity") - product.getInt("qty"));
                                    }
                                } else {
                                    data.put("deviation",0);
                                    data.put("secondary",0);
                                    data.put("primary_qty",0);
                                    data.put("rejected",0);
                                    if(product.hasField("qty") && product.getInt("qty")>0) {
                                        data.put("approved", product.getInt("qty"));
                                        data.put("system", product.getInt("qty"));
                                        new_stock_qty = new_stock_qty + product.getInt("qty");
                                        new_stock_value = (int) (new_stock_value + product.getInt("qty") * new ProductsDB(mContext).select(product.getInt("id")).getDouble("ptd"));
                                        }
                                    }

                                JSONArray uoms = new JSONArray();                                                       // update  JSON Array
                                for (OEDataRow uom : uomRows.get(product.getInt("index")).get_childRows()) {
                                    JSONObject aJson = new JSONObject();
                                    try {
                                        aJson.put("id", uom.getInt("id"));
                                        aJson.put("name", uom.getString("name"));
                                        if (uom.hasField("qty")) {
                                            aJson.put("qty", uom.getString("qty"));
                                        } else {
                                            aJson.put("qty", 0);
                                        }
                                        uoms.put(aJson);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                 if(product.hasField("comment")) {
                                     data.put("comments", product.getString("comment"));
                                 }

                                data.put("stock_date", OEDate.getDate());
                                data.put("details_json", uoms.toString());
                                // Each product is created without a lookup.
                                db.create(data);

                            }
                        }



                        // The audit is closed as completed with today's end date and left unsynced
                        // for the upload below.
                        OEValues updateAudit = new OEValues();
                        updateAudit.put("status", "completed");
                        updateAudit.put("end_date",OEDate.getDate());
                        // Stock quantity and value are only stored when live stock is off and at
                        // least one unit was counted.
                        if(new_stock_qty>0 && !ModulesConfig.IsInstalled("feature_live_stock",mContext)) {
                            updateAudit.put("stock_qty",new_stock_qty);
                            updateAudit.put("stock_value",new_stock_value);
                        }
                        new com.renroza.salesdiary.audit.AuditDB(mContext).update(updateAudit, audit.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        // Uploads start from this callable after the local records are written.
                        BeatOrdersService.PerformUpload(mContext);
                        com.renroza.salesdiary.audit.AuditDB.performUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The follow-up callable returns to the distributor actions when the
                        // screen was opened with "calledfrom" set to "distributor", otherwise to
                        // the stock territory list.
                        if(bundle.containsKey("calledfrom") && bundle.getString("calledfrom").equalsIgnoreCase("distributor")){
                            new AppScope(getActivity()).main().startChildListFragment(new ConfigurableDistributorActionDialog(),distributor_id,false);
                          }else{
                            scope.main().startFragment(new StockTerritoryList(),false);
                          }
                        return null;
                    }
                });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
              // Nothing is saved in this case; the warning shows the first product found by
              // checkReasonEntered.
              ShowAlertDialog(mContext,"Warning","Kindly Enter Deviation Reason for Product :"+prodcheck.getString("default_code"));
            }
        }
}
