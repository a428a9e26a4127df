/*
 * Runs a stock audit for one outlet as a tabbed list. There is an ALL tab plus one tab per product
 * category, and each card groups the variants of one product template or one competitor product
 * family, with fields for opening, inward, outward and closing quantities. onCreate must call
 * selectAuditProductInSequence before submitAuditSession: the first fills familiy_grouped_prods,
 * and the second builds the session's audit lines from it when none exist; those lines are then
 * read back into category groups and variantGroups. The row objects in variantGroups are shared
 * with the cards, whose text watchers and batch popups write quantities straight into them.
 * submitAuditSession saves them from the submit button or back key, then a summary popup opens
 * whose close button leaves the screen.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.combo_cart.BatchPopupAdapter;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductAttributeValuesDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on the shared tab-list fragment. mOriginalDataList, auditAnswersList, AllGroup,
 * GroupColumn, mViewPager, mViewPagerAdapter, mOriginalDataHashMap, scope and mContext are used
 * here but declared outside this class.
 */
public class RetailerStockAuditList extends BaseTabLayoutFragment {
    /**
     * Rows of the batch popup that is currently open, taken from its adapter; the add-more and OK
     * handlers read this field, so it always reflects the most recently opened popup.
     */
    List<OEDataRow> retailerStocks;
    /**
     * Filled by selectAuditProductInSequence: key is a template id or a competitor_category_family
     * code, value holds that group's rows sorted by sequence key. createAllAuditLines walks it to
     * create the session's lines, so it must be filled before lines are created.
     */
    HashMap<String, TreeMap<Long, OEDataRow>> familiy_grouped_prods;
    /**
     * Static, so shared by every instance and kept between screens; selectAuditProductInSequence
     * replaces it with an empty map on each run.
     */
    public static HashMap<Integer, OEDataRow> auditCompletedList;
    /**
     * Static flag reset to false both in onCreate and at the start of the product query.
     */
    public static boolean mandatoryCompleted;
    /**
     * Static map reset to empty in onCreate and again when the product query runs.
     */
    public static HashMap<Integer, OEDataRow> mandatoryProductsList;
    /**
     * Static list of every row the product query returns, one per audit master line, appended in
     * query order after being reset.
     */
    public static List<OEDataRow> productsList;
    /**
     * Static list reset to empty in onCreate.
     */
    public static List<OEGroup> uomRows;
    CardView add_competitor_button;
    /**
     * Attribute value rows for the ids in attributeIds, loaded in their sequence order after the
     * product query.
     */
    List<OEDataRow> attributeRows;
    /**
     * Distinct variant attribute ids seen in the product query; set only by its field initializer,
     * so ids from a second query run are added to those already held.
     */
    List<Integer> attributeIds = new ArrayList<>();
    /**
     * Comma-joined product ids from the product query, e.g. ids 12 then 15 give "12,15"; the first
     * id is written without a leading comma.
     */
    private String product_ids = "";
    TextView lastQtyTxv;
    /**
     * Category tabs keyed by the category's display value; insertion order is kept, and
     * setupDataHashMap places these after the ALL tab in that order, so page position 1 is the
     * first category seen.
     */
    Map<String, OEGroup> groups = new LinkedHashMap<String, OEGroup>();
    /**
     * Every audit line of one card, keyed by template display value or competitor_category_family;
     * these same row objects are edited by the card inputs and read back when saving, so replacing
     * them loses unsaved entries.
     */
    Map<String, List<OEDataRow>> variantGroups = new LinkedHashMap<>();
    TextView countTv;
    /**
     * mandatoryProdsCount counts priority 5 products; completedCount counts those whose session
     * line already exists, shown as "3/8 Completed." style text.
     */
    int mandatoryProdsCount = 0;
    int completedCount = 0;
    /**
     * Per-priority counters of available lines (pNYes) and all lines (pNCount), reset and refilled
     * by fetchScoreJSONObj.
     */
    int p5Yes = 0, p4Yes = 0, p3Yes = 0, p2Yes = 0, p1Yes = 0;
    int p5Count = 0, p4Count = 0, p3Count = 0, p2Count = 0, p1Count = 0;
    /**
     * Priority 5 lines whose audit_available is "1", recomputed on every save and handed to the
     * summary popup.
     */
    int yesCount = 0;
    /**
     * Ids read from the fragment arguments; 0 means the argument was absent, and planogramID 0
     * disables every checkpoint filter.
     */
    int auditSessionID = 0;
    int planogramID = 0;
    int auditMasterID = 0;
    /**
     * Category id of the tab currently shown, taken from its first row; the competitor popup
     * limits its lists to this category.
     */
    int selectedCategID = 0;
    /**
     * Message of the setup failure in onCreate, or empty; onCreateView installs the saving back
     * handler only while this is empty.
     */
    String error = "";
    Bundle bundle;
    OEDataRow lastRow;
    /**
     * lastValue is reset to 0 each time the view is created.
     */
    int lastValue, lastpos;
    /**
     * Competitor and competitor product picked in the add-competitor popup; the confirm button
     * needs a product id above 0.
     */
    private int selectedCompProdID = 0, selectedCompID = 0;
    OEDataRow auditMasterRow = new OEDataRow();
    /**
     * Audit lines per category id, rebuilt on each save to total volume and front facing within a
     * category.
     */
    HashMap<Integer, List<OEDataRow>> summaryMapping = new HashMap<>();
    /**
     * hasUOMSplit chooses whether uom_json is saved as held on the row or rebuilt from uom_name;
     * closingFlow switches the whole screen to closing entry; the two feature flags come from
     * installed module checks.
     */
    boolean hasUOMSplit = false, closingFlow = false, feature_in_out_edit = false, feature_sale_add_batch = false;
    /**
     * Argument "type"; "p" or "P" (matched without case) selects primary orders and distributors
     * instead of orders, tertiary orders and retailers.
     */
    String type = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These collections are static, so they are reset here to avoid carrying another audit's
        // products into this one.
        uomRows = new ArrayList<>();
        mandatoryCompleted = false;
        productsList = new ArrayList<>();
        mandatoryProductsList = new HashMap<>();

        scope = new AppScope(getActivity());
        // Read before the argument parsing so the flag is set even if that parsing fails;
        // createAllAuditLines and the card rendering both depend on it.
        feature_sale_add_batch = ModulesConfig.IsInstalled("feature_sale_add_batch", mContext);

        try {
            /*
              Setup configuration of fragment, such as showing menu in actionbar
             */

            AllowDrag = false;
            isRecyclerView = true;

            setHasOptionsMenu(true);

            // If there are no arguments, the containsKey call below throws and the catch block
            // reports a config error and closes the screen.
            bundle = getArguments();

            // Each argument is optional; a missing key leaves the field at its default of 0, "" or
            // false.
            if (bundle.containsKey("audit_session_id")) {
                auditSessionID = bundle.getInt("audit_session_id");
            }
            if (bundle.containsKey("checkpoint_id")) {
                planogramID = bundle.getInt("checkpoint_id");
            }
            if (bundle.containsKey("audit_id")) {
                auditMasterID = bundle.getInt("audit_id");
            }

            if (bundle.containsKey("type")) {
                type = bundle.getString("type");
            }

            if (bundle.containsKey("closing")) {
                closingFlow = bundle.getBoolean("closing");
            }

            // Get info of audit_master_id template
            auditMasterRow = new AuditMasterDB(mContext).select(auditMasterID);
            feature_in_out_edit = ModulesConfig.IsInstalled("feature_in_out_edit", mContext);

            // The returned list is not kept; the call matters for what it stores in fields, above
            // all familiy_grouped_prods, which submitAuditSession needs next to create missing
            // audit lines.
            selectAuditProductInSequence();


            //Submit the Initial Audit session id
            submitAuditSession();

            // variantGroups is still empty when submitAuditSession runs here, so that first call
            // only creates missing lines and updates none. The lines are then read back, limited
            // to the checkpoint when one is set, e.g. planogramID 7 appends " and checkpoint_id =
            // 7".
            String planogramClause = "";
            if(planogramID>0){
                planogramClause = " and checkpoint_id = "+planogramID;
            }
            // Grouping by grouping_id leaves one line per template or competitor family, newest id
            // first; these become the cards. auditAnswersList keeps every line, one per variant.
            mOriginalDataList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + planogramClause, " group by grouping_id order by id desc");
            auditAnswersList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + planogramClause);

            // With no lines for this session and checkpoint, the empty session is deleted. The
            // throw then lands in the catch below, which records the error, shows the config
            // dialog and closes the screen.
            if(mOriginalDataList.size() == 0){
                // redirect back to prev page
                try {
                    new RetailAuditSessionDB(mContext).delete("id = " + auditSessionID, null);
                    new RetailAuditLineDB(mContext).delete("session_id = "+ auditSessionID, null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                scope.main().setOnBackPressed(null, null);

                throw new Exception("No Audit Lines available.");
            }


            // Sorts every line into variantGroups so each card can find its variants; a line that
            // throws while being sorted is logged and left out.
            for (OEDataRow row : auditAnswersList) {
                try {
                    if (row.hasField("template_id")) {
                        // The key is the template's display value; CreateRecyclerListItemView
                        // builds the same key from the same field, so both must stay in step.
                        if (!variantGroups.containsKey(row.getM2ORecord("template_id").getValue())) {
                            List<OEDataRow> lst = new ArrayList<>();
                            lst.add(row);
                            variantGroups.put(row.getM2ORecord("template_id").getValue(), lst);
                        } else {
                            List<OEDataRow> lst = new ArrayList<>();
                            lst.add(row);
                            variantGroups.get(row.getM2ORecord("template_id").getValue()).add(row);
                        }
                    } else if (row.hasField("competitor_id") && row.hasField("categ_id")) {
                        // Competitor lines are keyed by competitor, category and the product's
                        // family with spaces as underscores, e.g. "Alpha", "Soaps" and "Bar Pack"
                        // give "Alpha_Soaps_Bar_Pack". Lines lacking competitor_id or categ_id
                        // join no group.
                        OEDataRow compObj = new CompetitorProductDB(mContext).select(row.getM2ORecord("comp_product_id").getID());

                        String keyId = row.getM2ORecord("competitor_id").getValue() + "_" + row.getM2ORecord("categ_id").getValue() + "_" + compObj.getString("family").replace(" ", "_");

                        if (!variantGroups.containsKey(keyId)) {
                            List<OEDataRow> lst = new ArrayList<>();
                            lst.add(row);
                            variantGroups.put(keyId, lst);
                        } else {
                            List<OEDataRow> lst = new ArrayList<>();
                            lst.add(row);
                            variantGroups.get(keyId).add(row);
                        }
                    }



                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }



            // Builds one OEGroup per category display value, holding that category's cards; these
            // groups become the tabs after ALL.
            for (OEDataRow row : mOriginalDataList) {

                if (!groups.containsKey(row.getM2ORecord("categ_id").getValue())) {
                    // GroupColumn is resolved once from the ProductsDB model returned by
                    // databaseHelper and reused for later rows.
                    if (GroupColumn == null) {
                        GroupColumn = ((ProductsDB) databaseHelper(mContext)).getModelColumn(GetGroupKey());
                    }

                    // A row whose category cannot be browsed opens no group and is dropped; a
                    // later row with the same key tries again to open it.
                    if (row.getM2ORecord("categ_id").browse() != null) {
                        String groupColumnText = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());

                        groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), groupColumnText));
                        groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                    }
                } else {
                    groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                }
            }


            // The ALL tab receives every card, not just those that found a category.
            AddtoAllGroup(mOriginalDataList);
        } catch (Exception ex) {
            // Any failure above, including the deliberate empty-lines exception, ends here: the
            // message is kept in error, a dialog is shown, and the fragment is popped when the
            // back stack has entries.
            ex.printStackTrace();
            error = ex.getMessage();
            ShowAlertDialog(mContext, "Config error!",
                    ex.getMessage() + " Check Configuration or contact support team.");

            if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
            }
            aLog.error("Error during Audit Product List creation and product filtering");
        }

        try {
            // Runs even after a setup failure; its own exceptions are only logged.
            LoadDataAndSetupTabs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Returns today's sold quantity of this line's product from non-cancelled sale orders whose
     * partner is the outlet, using primary orders for type P and regular orders otherwise. It also
     * merges the batches recorded on those order lines into the row's inward_batch; any exception
     * yields 0.
     */
    private int updateInwardValue(OEDataRow row) {

        HashMap<String, Integer> batchMap = new HashMap<>();
        try {
            List<OEDataRow> orders;

            // The order date is converted to local time and compared with OEDate.getLocalDay as a
            // yyyy-mm-dd string, so only orders dated today count.
            if (type.equalsIgnoreCase("p")) {
                orders = new PrimaryOrdersDB(mContext).selectRaw("state!='cancel' and order_type='sale' and partner_id = " + bundle.getInt("retailer_id")
                        + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
            } else {
                orders = new OrdersDB(mContext).selectRaw("state!='cancel' and order_type='sale' and partner_id = " + bundle.getInt("retailer_id")
                        + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
            }

            int qty_count = 0;
            for (OEDataRow order : orders) {
                List<OEDataRow> lines;
                if (type.equalsIgnoreCase("P")) {
                    lines = new PrimaryOrderItemsDB(mContext).selectRaw("order_id = " + order.getInt("id") + " and product_id = " + row.getM2ORecord("product_id").getID());
                } else {
                    lines = new OrderItemDB(mContext).selectRaw("order_id = " + order.getInt("id") + " and product_id = " + row.getM2ORecord("product_id").getID());
                }

                for (OEDataRow line : lines) {
                    // Lines in the audit row's own unit add their quantity as is; other units are
                    // converted with the unit's factor_inv, e.g. 2 units of a unit with factor_inv
                    // 12 add 24. A unit without factor_inv adds nothing.
                    if (row.hasField("uom_id") && row.getM2ORecord("uom_id").getID() == line.getM2ORecord("product_uom").getID()) {
                        qty_count += line.getInt("product_uom_qty");
                    } else {
                        OEDataRow uomRow = line.getM2ORecord("product_uom").browse();
                        if(uomRow.hasField("factor_inv")){
                            qty_count += line.getInt("product_uom_qty") * uomRow.getInt("factor_inv");
                        }
                    }

                    // Batch quantities are summed per batch_date as recorded on the order line,
                    // without unit conversion, e.g. batches (d1,5), (d1,3), (d2,4) give d1=8 and
                    // d2=4.
                    if(line.hasField("config_json")){
                        JSONObject configObj = line.getJSON("config_json");
                        if(configObj != null && configObj.has("batch_json")){

                            JSONArray batchArr = configObj.getJSONArray("batch_json");
                            for(int bctr =0; bctr < batchArr.length(); bctr++){
                                JSONObject batch = batchArr.getJSONObject(bctr);

                                //convert to map
                                String date = batch.getString("batch_date");
                                int batch_qty = 0;

                                if(batchMap.containsKey(date)){
                                   batch_qty = batchMap.get(date) + batch.getInt("qty");
                                }else{
                                    batch_qty = batch.getInt("qty");
                                }

                                batchMap.put(date, batch_qty);
                            }
                        }
                    }
                }
            }

            // inward_batch is written only when at least one batch was found, so a value from an
            // earlier call stays when none are found now; output order follows HashMap iteration,
            // not date.
            if(batchMap.size() > 0){
                JSONArray batchArr = new JSONArray();

                for(Map.Entry<String, Integer> entry : batchMap.entrySet()){
                    JSONObject batchObj = new JSONObject();
                    batchObj.put("batch_date", entry.getKey());
                    batchObj.put("qty", entry.getValue());
                    batchArr.put(batchObj);
                }

                row.put("inward_batch", batchArr);
            }

            return qty_count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Same calculation as updateInwardValue for the outgoing side: for type P, regular sale orders
     * whose distributor_id is the outlet; otherwise tertiary sale orders whose partner is the
     * outlet, all dated today. Merged batches go to outward_batch, and any exception yields 0.
     */
    private int updateOutwardValue(OEDataRow row) {
        HashMap<String, Integer> batchMap = new HashMap<>();
        try {
            List<OEDataRow> orders;
            if (type.equalsIgnoreCase("P")) {
                orders = new OrdersDB(mContext).selectRaw("state!='cancel' and order_type='sale' and distributor_id = " + bundle.getInt("retailer_id")
                        + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
            } else {

                orders = new TertiaryOrdersDB(mContext).selectRaw("state!='cancel' and order_type='sale' and partner_id = " + bundle.getInt("retailer_id")
                        + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
            }

            int qty_count = 0;
            for (OEDataRow order : orders) {
                List<OEDataRow> lines;
                if (type.equalsIgnoreCase("P")) {
                    lines = new OrderItemDB(mContext).selectRaw("order_id = " + order.getInt("id") + " and product_id = " + row.getM2ORecord("product_id").getID());
                } else {

                    lines = new TertiaryOrderItemsDB(mContext).selectRaw("order_id = " + order.getInt("id") + " and product_id = " + row.getM2ORecord("product_id").getID());
                }

                for (OEDataRow line : lines) {
                    // Unit handling matches the inward side: same unit adds directly, other units
                    // multiply by factor_inv, and a unit without factor_inv adds nothing.
                    if (row.hasField("uom_id") && row.getM2ORecord("uom_id").getID() == line.getM2ORecord("product_uom").getID()) {
                        qty_count += line.getInt("product_uom_qty");
                    } else {
                        OEDataRow uomRow = line.getM2ORecord("product_uom").browse();
                        if (uomRow.hasField("factor_inv")) {
                            qty_count += line.getInt("product_uom_qty") * uomRow.getInt("factor_inv");
                        }
                    }

                    if(line.hasField("config_json")){
                        JSONObject configObj = line.getJSON("config_json");
                        if(configObj != null && configObj.has("batch_json")){

                            JSONArray batchArr = configObj.getJSONArray("batch_json");
                            for(int bctr =0; bctr < batchArr.length(); bctr++){
                                JSONObject batch = batchArr.getJSONObject(bctr);

                                //convert to map
                                String date = batch.getString("batch_date");
                                int batch_qty = 0;

                                if(batchMap.containsKey(date)){
                                    batch_qty = batchMap.get(date) + batch.getInt("qty");
                                }else{
                                    batch_qty = batch.getInt("qty");
                                }

                                batchMap.put(date, batch_qty);
                            }
                        }
                    }
                }
            }

            // As on the inward side, outward_batch is only replaced when batches were found.
            if(batchMap.size() > 0){
                JSONArray batchArr = new JSONArray();

                for(Map.Entry<String, Integer> entry : batchMap.entrySet()){
                    JSONObject batchObj = new JSONObject();
                    batchObj.put("batch_date", entry.getKey());
                    batchObj.put("qty", entry.getValue());
                    batchArr.put(batchObj);
                }

                row.put("outward_batch", batchArr);
            }

            return qty_count;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        // The product model is the helper for this list; onCreate casts it to ProductsDB to
        // resolve the grouping column.
        return new ProductsDB(mContext);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);

        MenuItem searchMenu = menu.findItem(R.id.menu_base_tab_fragment_search);
        View v = searchMenu.getActionView();
        v.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                // Search covers product name, default code and template_name, the alias the
                // product query gives to the template's default code.
                showOffscreenSearchLayout("Search by name or code", Arrays.asList(new String[]{"name", "default_code", "template_name"}));
            }
        });
    }

    // override for main page view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both options are set before the base view is built so the ALL tab and page loading
        // behave as this screen needs.
        this.ShowAlldataInSeperateTab(true);
        this.EnableAsyncPageLoad(true);
        mView = super.onCreateView(inflater, container, savedInstanceState);

        if (mView == null)
            mView = inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);
        try {
            lastValue = 0;
            setHasOptionsMenu(true);

            // Temporary back handler that clears search and leaves; it is replaced further down by
            // either the saving handler or none, depending on error.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }, requireActivity());

            // The activity's global search view is hidden while this screen shows its own search
            // layout.
            new AppScope(mContext).main().searchView.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!",
                    Toast.LENGTH_SHORT).show();
        }

        final TextView submit = (TextView) mView.findViewById(R.id.submit);

        countTv = mView.findViewById(R.id.countTv);

        // The completion counter is kept hidden, though RefreshPageData still updates its text.
        countTv.setVisibility(View.INVISIBLE);

        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");

        add_competitor_button = mView.findViewById(R.id.add_competitor_button);

        add_competitor_button.setVisibility(View.GONE);

        // Page 0 is the ALL tab, where no single category applies, so the competitor button is
        // hidden there; on other pages the first card's category becomes selectedCategID. Tracking
        // it while scrolling as well as on selection keeps the popup filter current during a
        // swipe.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position > 0) {
                    add_competitor_button.setVisibility(View.VISIBLE);

                    if (mOriginalDataHashMap.get(position).get_childRows().size() > 0) {
                        if (mOriginalDataHashMap.get(position).get_childRows().get(0).hasField("categ_id")) {
                            selectedCategID = mOriginalDataHashMap.get(position).get_childRows().get(0).getM2ORecord("categ_id").getID();
                        }
                    }

                } else {
                    add_competitor_button.setVisibility(View.GONE);
                }

                // Checked last so the module switch overrides the visibility set above.
                if (!ModulesConfig.IsInstalled("feature_competitor", mContext)) {
                    add_competitor_button.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int position) {

                // Pages are redrawn on selection because cards on different tabs share row
                // objects, so entries made on one tab must show on another.
                mViewPager.getAdapter().notifyDataSetChanged();
                if (position > 0) {
                    add_competitor_button.setVisibility(View.VISIBLE);

                    if (mOriginalDataHashMap.get(position).get_childRows().size() > 0) {
                        if (mOriginalDataHashMap.get(position).get_childRows().get(0).hasField("categ_id")) {
                            selectedCategID = mOriginalDataHashMap.get(position).get_childRows().get(0).getM2ORecord("categ_id").getID();
                        }
                    }

                } else {
                    add_competitor_button.setVisibility(View.GONE);
                }

                if (!ModulesConfig.IsInstalled("feature_competitor", mContext)) {
                    add_competitor_button.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The button only opens the popup; the popup builds its lists from selectedCategID at the
        // moment it opens.
        add_competitor_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompetitorPopup();
            }
        });

        if (!ModulesConfig.IsInstalled("feature_competitor", mContext)) {
            add_competitor_button.setVisibility(View.GONE);
        }

        // Installed only when setup succeeded; after an error the back key falls back to default
        // handling so the user can leave.
        if (error.equalsIgnoreCase("")) {// to reset event
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // With search open, back closes search and recounts instead of leaving;
                    // otherwise back saves and opens the summary, whose close button performs the
                    // actual exit.
                    if (IsSearchVisible() != View.GONE) {
                        try {
                            hideOffScreenSearchLayout();
                            RefreshPageData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            submitAuditSession();

                            showSummaryPopUp(mContext, auditSessionID, yesCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, requireActivity());
        } else {
            scope.main().setOnBackPressed(null, null);
        }

        // Submit does the same as the back key without search: save every line, then show the
        // summary.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    submitAuditSession();
                    showSummaryPopUp(mContext, auditSessionID, yesCount);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return mView;
    }

    /**
     * Popup for adding one competitor product to the session. The competitor list is limited to
     * competitors that have an active product in selectedCategID; picking one loads its active
     * products in that category, and confirming creates an audit line and refreshes the tabs.
     */
    private void showCompetitorPopup() {
        LayoutInflater prod_inflater = (LayoutInflater) mContext
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = prod_inflater.inflate(R.layout.competition_popup, null);

        ModifiedSearchableSpinner competitorSpinner = popupView.findViewById(R.id.competitorSpinner);
        ModifiedSearchableSpinner competitorProductSpinner = popupView.findViewById(R.id.competitorProductSpinner);

        Button cancelButton = popupView.findViewById(R.id.btnCancel);
        Button confirmButton = popupView.findViewById(R.id.btnSubmit);

        List<SpinnerObject> competitorObjects = new ArrayList<>();

        try {
            // Competitor ids are collected once each from the category's active competitor
            // products.
            List<Integer> allCompIds = new ArrayList<>();

            List<OEDataRow> allProducts = new CompetitorProductDB(mContext).selectRaw("categ_id = "+selectedCategID+" and active = 'true'");
            for(OEDataRow row : allProducts){
                if(row.hasField("competitor_id")){
                    int compId = row.getM2ORecord("competitor_id").getID();

                    if(!allCompIds.contains(compId)){
                        allCompIds.add(compId);
                    }
                }
            }

            // The placeholder has id 0; selecting it leaves no valid product, so confirm refuses
            // it.
            competitorObjects.add(new SpinnerObject("0", "Select Competitor"));
            // The list's text form is stripped of brackets to make the IN list, e.g. [3, 7]
            // becomes "3, 7".
            List<OEDataRow> compds = new CompetitorDB(mContext).selectRaw("id in ("+allCompIds.toString().replace("[", "").replace("]", "")+")");
            for(OEDataRow row : compds){
                if(row.hasField("name")) {
                    competitorObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        competitorSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, competitorObjects));

        List<SpinnerObject> competitorProductObjects = new ArrayList<>();

        // Each competitor choice rebuilds the product list from scratch with its own id-0
        // placeholder, adding " (variant)" to each name.
        competitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPos, long l) {
                try {
                    String categClause = "";
                    if(selectedCategID > 0){
                        categClause = " and categ_id = "+ selectedCategID;
                    }

                    // getId is turned into a string before parsing, so it works whether the
                    // spinner object holds the id as text or as a number.
                    selectedCompID = Integer.parseInt(competitorObjects.get(itemPos).getId() + "");

                    List<OEDataRow> compds = new CompetitorProductDB(mContext).selectRaw("active = 'true' and competitor_id = " + competitorObjects.get(itemPos).getId()+categClause);

                    competitorProductObjects.clear();

                    competitorProductObjects.add(new SpinnerObject(0, "Select Competitor Product"));
                    for (OEDataRow row : compds) {
                        competitorProductObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name") + " (" + row.getString("variant_name") + ")"));
                    }

                    competitorProductSpinner.setAdapter(new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, competitorProductObjects));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The chosen product id is stored in a field; confirm reads it there rather than from the
        // spinner.
        competitorProductSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPos, long l) {
                selectedCompProdID = Integer.parseInt(competitorProductObjects.get(itemPos).getId() + "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Confirm accepts only a real product (id above 0) that has no line yet in this session
        // and checkpoint for the same competitor. A duplicate shows a toast and returns before
        // dismissing, so the popup stays open; other paths close it.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (selectedCompProdID > 0) {
                        String planogramClause = "";
                        if (planogramID > 0) {
                            planogramClause = " and checkpoint_id = " + planogramID;
                        }
                        List<OEDataRow> prows = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + " and comp_product_id = " + selectedCompProdID + " and competitor_id = " + selectedCompID + planogramClause);

                        if (prows.size() > 0) {
                            Toast.makeText(mContext, "Competitor Product already exists.", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            OEDataRow compObj = new CompetitorProductDB(mContext).select(selectedCompProdID);

                            // true asks createCompetitorAuditLine to refresh the tabs, since they
                            // already exist at this point.
                            createCompetitorAuditLine(compObj, true);
                        }


                    } else {
                        Toast.makeText(mContext, "Invalid Competitor Product selected.", Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Error creating competitor product audit.", Toast.LENGTH_SHORT).show();
                }

                popupWindow.dismiss();
            }
        });

        // Shown through a post on the drawer layout so it appears once that view is attached; the
        // frame foreground is dimmed to alpha 220 and reset to 0 on dismiss.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });
        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();

            }
        });
    }

    /**
     * Creates one audit line for a competitor product and adds it to the in-memory lists. It sets
     * compObj's audit_answer_line_id to the new line id, which submitAuditSession later uses to
     * update it. With isPopup false (initial creation), the tabs are not refreshed because they do
     * not exist yet.
     */
    private void createCompetitorAuditLine(OEDataRow compObj, boolean isPopup) {
        OEValues compVals = new OEValues();
        compVals.put("session_id", auditSessionID);

        // Checkpoint id, type and name are copied onto the line when a checkpoint is set; a
        // failing lookup keeps only the id.
        if(planogramID>0){
            compVals.put("checkpoint_id", planogramID);
            try {
                OEDataRow planogramRow = new PlanogramDB(mContext).select(planogramID);

                if (planogramRow != null) {
                    if (planogramRow.hasField("type")) {
                        compVals.put("checkpoint_type", planogramRow.getString("type"));
                    }

                    if (planogramRow.hasField("name")) {
                        compVals.put("checkpoint_name", planogramRow.getString("name"));
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // Brand, category and competitor are stored as ids even though the grouping key below uses
        // their display values.
        compVals.put("comp_product_id", compObj.getInt("id"));
        if (compObj.hasField("brand_id")) {
            compVals.put("brand_id", compObj.getM2ORecord("brand_id").getID());
        }
        if (compObj.hasField("categ_id")) {
            compVals.put("categ_id", compObj.getM2ORecord("categ_id").getID());
        }
        if (compObj.hasField("competitor_id")) {
            compVals.put("competitor_id", compObj.getM2ORecord("competitor_id").getID());
        }
        String grouping_id = "";

        // grouping_id uses the same competitor_category_family form as the keys built in onCreate,
        // so the new line lands in the matching card and variant group.
        if (compObj.hasField("categ_id") && compObj.hasField("competitor_id")) {
            try {
                OEDataRow compProdObj = new CompetitorProductDB(mContext).select(compObj.getInt("id"));

                grouping_id = compObj.getM2ORecord("competitor_id").getValue() + "_" + compObj.getM2ORecord("categ_id").getValue() + "_" + compProdObj.getString("family").replace(" ", "_");
                compVals.put("grouping_id", grouping_id);
            } catch (Exception e) {
                // A failed family lookup aborts the whole method before any line is created, and
                // the exception reaches the caller.
                throw new RuntimeException(e);
            }
        }

        // Priority defaults to 0; createAllAuditLines copies the audit master line's priority onto
        // compObj before calling, so that value wins.
        if (compObj.hasField("priority")) {
            compVals.put("priority", compObj.getInt("priority"));
        } else {
            compVals.put("priority", 0);
        }


        // When the audit master config names an attribute, its value replaces the product name,
        // e.g. attr_name "size" with attribute_json {"size":"500 ml"} names the line "500 ml".
        String productName = compObj.getString("name");

        try {
            if (auditMasterRow.hasField("config_json")) {
                JSONObject configObj = auditMasterRow.getJSON("config_json");
                if (configObj != null) {
                    String attr_name = "";
                    if (configObj.has("attr_name")) {
                        attr_name = configObj.getString("attr_name");
                    }

                    if (!attr_name.equalsIgnoreCase("")) {
                        if (compObj.hasField("attribute_json")) {
                            JSONObject attrObj = compObj.getJSON("attribute_json");

                            if (attrObj.has(attr_name)) {
                                productName = attrObj.getString(attr_name);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        compVals.put("name", productName);

        if(planogramID>0){
            compVals.put("checkpoint_id", planogramID);
            try {
                OEDataRow planogramRow = new PlanogramDB(mContext).select(planogramID);

                if (planogramRow != null) {
                    if (planogramRow.hasField("type")) {
                        compVals.put("checkpoint_type", planogramRow.getString("type"));
                    }

                    if (planogramRow.hasField("name")) {
                        compVals.put("checkpoint_name", planogramRow.getString("name"));
                    }
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        if (compObj.hasField("variant_name")) {
            compVals.put("variant_name", compObj.getString("variant_name"));
        }
        // New lines start unavailable; saving later sets availability from the entered quantities.
        compVals.put("availability", "0");

        try {
            // If creation fails, compObj gets no line id, and the save step then falls back to
            // compObj's own id.
            long auditLineID = new RetailAuditLineDB(mContext).create(compVals);

            compObj.put("audit_answer_line_id", auditLineID);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
        }


        //Add or refresh tabs with new competitor product line
        try {
            // A new card is added only when no card with this grouping_id exists, keeping one card
            // per competitor family; the line itself joins auditAnswersList either way.
            boolean found = false;
            for (OEDataRow checkObj : mOriginalDataList) {
                if (checkObj.hasField("grouping_id")) {
                    if (checkObj.getString("grouping_id").equalsIgnoreCase(grouping_id)) {
                        found = true;
                        break;
                    }
                }
            }

            // grouping_id is set on compObj so refreshAfterCompetition can read it.
            compObj.put("grouping_id", grouping_id);
            if (!found) {
                mOriginalDataList.add(compObj);

                if (AllGroup != null) {
                    AllGroup.get_childRows().add(compObj);
                }
            }

            auditAnswersList.add(compObj);

            if (isPopup) {
                refreshAfterCompetition(compObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, "Error while refreshing lines.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the session. If it has no lines yet, they are created from familiy_grouped_prods.
     * Every row in variantGroups then gets its category shares ms and sos, its quantities, JSON
     * blocks and deviation, and is written back to its audit line.
     */
    private void submitAuditSession() {
        List<OEDataRow> auditLineList = new ArrayList<>();

        String planogramClause = "";
        if(planogramID>0){
            planogramClause = " and checkpoint_id = "+planogramID;
        }

        try {
            auditLineList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID +planogramClause);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A creation failure is rethrown unchecked, so callers see it: onCreate reports a config
        // error, while the back and submit handlers only log it.
        if (auditLineList.size() == 0) {
            try {
                createAllAuditLines();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Lines are regrouped by category id each save so the share totals below use the latest
        // entered values.
        summaryMapping = new HashMap<>();

        List<OEDataRow> allAuditLines = new ArrayList<>();
        for (Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            allAuditLines.addAll(entry.getValue());
        }

        for (OEDataRow row : allAuditLines) {
            if (summaryMapping.containsKey(row.getM2ORecord("categ_id").getID())) {
                summaryMapping.get(row.getM2ORecord("categ_id").getID()).add(row);
            } else {
                List<OEDataRow> products = new ArrayList<>();
                products.add(row);
                summaryMapping.put(row.getM2ORecord("categ_id").getID(), products);
            }
        }

        // Only rows whose audit_available field is exactly "1" and whose priority is 5 count; the
        // availability field that the inputs update is not used here.
        yesCount = 0;
        for (Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {

            for (OEDataRow row : entry.getValue()) {
                if (row.hasField("audit_available") && !row.getString("audit_available").equalsIgnoreCase("") && row.getString("audit_available").equalsIgnoreCase("1")) {
                    if (row.hasField("priority") && row.getInt("priority") == 5) {
                        yesCount++;
                    }
                }


                // ms is the row's volume as a percent of its category's total, and sos its front
                // facing as a percent of the category's front facing total, e.g. volumes 30 and 90
                // give 30*100/120 = 25 for the first row. A zero total gives 0.
                if (summaryMapping.containsKey(row.getM2ORecord("categ_id").getID())) {
                    int sum_vol = 0;
                    int count_ff = 0;

                    for (OEDataRow prow : summaryMapping.get(row.getM2ORecord("categ_id").getID())) {

                        if (prow.hasField("volume")) {
                            sum_vol += prow.getInt("volume");
                        }

                        if (prow.hasField("front_facing")) {
                            count_ff += prow.getInt("front_facing");
                        }
                    }

                    if (sum_vol > 0) {
                        if (row.hasField("volume")) {
                            row.put("ms", MathHelper.roundConfig("" + (double) (((float) (row.getInt("volume") * 100)) / sum_vol)));
                        } else {
                            row.put("ms", 0);
                        }
                    } else {
                        row.put("ms", 0);
                    }

                    if (count_ff > 0) {
                        if (row.hasField("front_facing")) {
                            row.put("sos", MathHelper.roundConfig("" + (double) (((float) (row.getInt("front_facing") * 100)) / count_ff)));
                        } else {
                            row.put("sos", 0);
                        }
                    } else {
                        row.put("sos", 0);
                    }
                }


                // Volume and availability default to 0 when absent so every update writes both.
                OEValues updateVals = new OEValues();

                if (row.hasField("volume")) {
                    updateVals.put("volume", row.getString("volume"));
                } else {
                    updateVals.put("volume", 0);
                }

                if (row.hasField("availability")) {
                    updateVals.put("availability", row.getInt("availability"));
                } else {
                    updateVals.put("availability", 0);
                }

                if (row.hasField("front_facing")) {
                    updateVals.put("front_facing", row.getString("front_facing"));
                }
                if (row.hasField("closing_qty")) {
                    updateVals.put("closing_qty", row.getString("closing_qty"));
                }

                if (row.hasField("inward_qty")) {
                    updateVals.put("inward_qty", row.getString("inward_qty"));
                }


                // Own-product lines also save unit JSON. Without UOM split it is rebuilt, e.g.
                // uom_name "Box" and volume 6 give {"opening":{"Box":6}}, plus a closing entry in
                // closing flow. A row without uom_name saves an empty object.
                if (!row.hasField("competitor_id")) {
                    if (hasUOMSplit) {
                        if (row.hasField("uom_json")) {
                            updateVals.put("uom_json", row.getJSON("uom_json"));
                        }
                        if (row.hasField("batch_json")) {
                            updateVals.put("batch_json", row.getJSONArray("batch_json"));
                        }
                        if (row.hasField("closing_batch_json")) {
                            updateVals.put("closing_batch_json", row.getJSONArray("closing_batch_json"));
                        }
                    } else {
                        JSONObject uomJSON = null;
                        try {
                            uomJSON = new JSONObject();
                            if (row.hasField("uom_name")) {
                                if (row.hasField("volume")) {
                                    JSONObject volJSON = new JSONObject();
                                    volJSON.put(row.getString("uom_name"), row.getInt("volume"));
                                    uomJSON.put("opening", volJSON);
                                }

                                if (closingFlow) {
                                    if (row.hasField("closing_qty")) {
                                        JSONObject volJSON = new JSONObject();
                                        volJSON.put(row.getString("uom_name"), row.getInt("closing_qty"));
                                        uomJSON.put("closing", volJSON);
                                    }
                                }
                            }

                            updateVals.put("uom_json", uomJSON);
                            if (row.hasField("batch_json")) {
                                updateVals.put("batch_json", row.getJSONArray("batch_json"));
                            }
                            if (row.hasField("closing_batch_json")) {
                                updateVals.put("closing_batch_json", row.getJSONArray("closing_batch_json"));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }


                if (row.hasField("lod")) {
                    updateVals.put("lod", row.getString("lod"));
                }
                if (row.hasField("lod_value")) {
                    updateVals.put("lod_value", row.getString("lod_value"));
                }
                if (row.hasField("ms")) {
                    updateVals.put("ms", row.getString("ms"));
                }
                if (row.hasField("sos")) {
                    updateVals.put("sos", row.getString("sos"));
                }


                // Starts from the row's existing config_json so keys such as mbqQty and ff_sugg
                // set at creation are kept, then adds inward and outward quantities.
                try {
                    JSONObject config_json = new JSONObject();
                    if (row.hasField("config_json")) {
                        config_json = row.getJSON("config_json");
                    }
                    if (row.hasField("inward_qty")) {
                        config_json.put("inward_qty", row.getInt("inward_qty"));
                    }
                    if (row.hasField("outward_qty")) {
                        config_json.put("outward_qty", row.getInt("outward_qty"));
                    }

                    // When inward and outward are computed rather than typed, expected closing is
                    // opening + inward − outward. For example, 10 + 5 − 3 = 12 with 9 counted
                    // stores closing_dev 3; a matching count stores nothing.
                    if(closingFlow && !feature_in_out_edit){
                        int expCloseQty = 0;

                        if(row.hasField("volume")){
                            expCloseQty += row.getInt("volume");
                        }

                        if(row.hasField("inward_qty")){
                            expCloseQty += row.getInt("inward_qty");
                        }

                        if(row.hasField("outward_qty")){
                            expCloseQty -= row.getInt("outward_qty");
                        }

                        if(row.hasField("closing_qty")) {
                            // getInt returns a boxed Integer here, so equals compares values
                            // rather than references.
                            if (!row.getInt("closing_qty").equals(expCloseQty)) {
                                config_json.put("closing_dev", expCloseQty - row.getInt("closing_qty"));
                            }
                        }
                    }

                    if (row.hasField("batch_json")) {
                        config_json.put("opening_batch", row.getJSONArray("batch_json"));
                    }
                    if (row.hasField("closing_batch_json")) {
                        config_json.put("closing_batch", row.getJSONArray("closing_batch_json"));
                    }
                    if (row.hasField("inward_batch")) {
                        config_json.put("inward_batch", row.getJSONArray("inward_batch"));
                    }
                    if (row.hasField("outward_batch")) {
                        config_json.put("outward_batch", row.getJSONArray("outward_batch"));
                    }

                    updateVals.put("config_json", config_json);

                    // Any closing quantity above 0 marks the line available, overriding the
                    // availability set from volume above.
                    if(row.hasField("closing_qty")) {
                        if (row.getInt("closing_qty") > 0) {
                            updateVals.put("availability", 1);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Competitor rows added from a competitor product record carry that product's id
                // in id, so their line is found through audit_answer_line_id; every other row was
                // read from the line table and its id is the line id.
                if (row.hasField("competitor_id") && row.hasField("audit_answer_line_id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(updateVals, row.getInt("audit_answer_line_id"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (row.hasField("id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(updateVals, row.getInt("id"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Shows a batch list for one product and one stock kind (opening, closing, inward or outward),
     * prefilled from the row's matching batch JSON. With inputFlow true, OK validates the rows and
     * writes their total and batches to the row and to updateText; with inputFlow false, the list
     * is read only.
     */
    public void ShowBatchStockPickerPopup(Context context, OEDataRow product, boolean inputFlow, String updateType, TextView updateText) throws Exception {
        if (product == null) {
            BaseFragment.ShowCustomAlertDialogInfo(context, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
            return;
        }

        JSONArray batchJSArray = new JSONArray();
        OEDataRow partnerRow = null;
        // The partner comes from the distributor table for type P and from the retailer table
        // otherwise; its id is handed to the batch adapter.
        if (type.equalsIgnoreCase("P")) {
            partnerRow = new DistributorDB(mContext).select(bundle.getInt("retailer_id"));
        } else {
            partnerRow = new RetailerDB(mContext).select(bundle.getInt("retailer_id"));
        }


        LayoutInflater prod_inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = prod_inflater.inflate(R.layout.retailer_stock_batch_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView productname = popupView.findViewById(R.id.productname);
        String name = product.getString("name");
        if (product.hasField("default_code")) {
            name += " (" + product.getString("default_code") + ")";
        }
        productname.setText(name);

        TextView addMoreStock = popupView.findViewById(R.id.add_more_txv);
        TextView currentStock = popupView.findViewById(R.id.current_stock);
        Button okButton = popupView.findViewById(R.id.okNumButton);
        currentStock.setVisibility(View.GONE);
        currentStock.setText(product.getString("product_uom_qty"));
        CheckBox discardChk = popupView.findViewById(R.id.discard_chk);
        LinearLayout mismatchLayout = popupView.findViewById(R.id.mismatch_lyt);
        discardChk.setChecked(true);

        LinearLayout pricecheck_lyt = popupView.findViewById(R.id.pricecheck_lyt);
        pricecheck_lyt.setVisibility(View.GONE);

        mismatchLayout.setVisibility(View.GONE);
        discardChk.setVisibility(View.GONE);

        // Each stored batch becomes a row with batch_date and qty; an unknown updateType or
        // unparsable JSON leaves the list empty.
        List<OEDataRow> batchList = new ArrayList<>();
        if(updateType.equalsIgnoreCase("inward")){
            if(product.hasField("inward_batch")){
                try {
                    JSONArray inwardArr = new JSONArray(product.getString("inward_batch"));

                    for(int ctr = 0; ctr < inwardArr.length(); ctr++){
                        OEDataRow batchRow = new OEDataRow();
                        JSONObject batchObj = inwardArr.getJSONObject(ctr);
                        batchRow.put("batch_date", batchObj.getString("batch_date"));
                        batchRow.put("qty", batchObj.getInt("qty"));
                        batchList.add(batchRow);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(updateType.equalsIgnoreCase("outward")){
            if(product.hasField("outward_batch")){
                try {
                    JSONArray outwardArr = new JSONArray(product.getString("outward_batch"));

                    for(int ctr = 0; ctr < outwardArr.length(); ctr++){
                        OEDataRow batchRow = new OEDataRow();
                        JSONObject batchObj = outwardArr.getJSONObject(ctr);
                        batchRow.put("batch_date", batchObj.getString("batch_date"));
                        batchRow.put("qty", batchObj.getInt("qty"));
                        batchList.add(batchRow);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if (updateType.equalsIgnoreCase("closing")) {
            if (product.hasField("closing_batch_json")) {
                try {
                    JSONArray batchArr = new JSONArray(product.getString("closing_batch_json"));

                    for (int ctr = 0; ctr < batchArr.length(); ctr++) {
                        OEDataRow batchRow = new OEDataRow();
                        JSONObject batchObj = batchArr.getJSONObject(ctr);
                        batchRow.put("batch_date", batchObj.getString("batch_date"));
                        batchRow.put("qty", batchObj.getInt("qty"));
                        batchList.add(batchRow);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (updateType.equalsIgnoreCase("opening")) {
            if (product.hasField("batch_json")) {
                try {
                    JSONArray batchArr = new JSONArray(product.getString("batch_json"));

                    for (int ctr = 0; ctr < batchArr.length(); ctr++) {
                        OEDataRow batchRow = new OEDataRow();
                        JSONObject batchObj = batchArr.getJSONObject(ctr);
                        batchRow.put("batch_date", batchObj.getString("batch_date"));
                        batchRow.put("qty", batchObj.getInt("qty"));
                        batchList.add(batchRow);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        RecyclerView batchesList = popupView.findViewById(R.id.batches_list);
        final BatchPopupAdapter batchPopupAdapter = new BatchPopupAdapter(batchList, context, partnerRow.getInt("id"), inputFlow);
        batchesList.setAdapter(batchPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);

        batchPopupAdapter.notifyDataSetChanged();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        batchesList.setLayoutManager(layoutManager);

        // The adapter's own list is kept in retailerStocks; when it is empty, a blank row is added
        // so there is always one entry to fill.
        retailerStocks = batchPopupAdapter.getBatchData();

        if (retailerStocks.size() == 0) {
            OEDataRow batchObj = new OEDataRow();
            retailerStocks.add(retailerStocks.size(), batchObj);
            batchPopupAdapter.setData(retailerStocks);
        }


        // A further blank row is added only after the last one has a batch date other than "N/A"
        // and a quantity above 0.
        addMoreStock.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                retailerStocks = batchPopupAdapter.getBatchData();
                if (retailerStocks.size() > 0) {

                    if (retailerStocks.get(retailerStocks.size() - 1).getString("batch_date").equalsIgnoreCase("N/A")) {
                        Toast.makeText(context, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
                    } else if (!retailerStocks.get(retailerStocks.size() - 1).hasField("qty") ||
                            retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") <= 0) {
                        Toast.makeText(context, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();
                    } else {
                        OEDataRow batchObj = new OEDataRow();
                        retailerStocks.add(retailerStocks.size(), batchObj);
                        batchPopupAdapter.setData(retailerStocks);
                    }
                } else {
                    OEDataRow batchObj = new OEDataRow();
                    retailerStocks.add(retailerStocks.size(), batchObj);
                    batchPopupAdapter.setData(retailerStocks);
                }
            }
        });

        // Every row needs a quantity above 0 and a non-empty batch date; if any fails, a toast
        // shows and the popup stays open.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int total_stock_qty = 0;

                boolean allFilled = true;
                for (OEDataRow batchObj : retailerStocks) {
                    if (batchObj.hasField("qty") && batchObj.getInt("qty") > 0) {
                        if (batchObj.hasField("batch_date") && !batchObj.getString("batch_date").equalsIgnoreCase("")) {

                        } else {
                            allFilled = false;
                            break;
                        }
                    } else {
                        allFilled = false;
                        break;
                    }
                }

                if (!allFilled) {
                    Toast.makeText(context, "Kindly enter all the quantity and batch date.", Toast.LENGTH_SHORT).show();
                } else {
                    // Quantities are summed and copied into a fresh batch array, e.g. rows of 4
                    // and 6 give total 10 and two batch entries.
                    for (OEDataRow batchObj : retailerStocks) {
                        try {
                            if (batchObj.hasField("qty") && batchObj.getInt("qty") > 0) {
                                total_stock_qty += batchObj.getInt("qty");

                                JSONObject newBatchObj = new JSONObject();
                                newBatchObj.put("batch_date", batchObj.getString("batch_date"));
                                newBatchObj.put("qty", batchObj.getInt("qty"));

                                batchJSArray.put(newBatchObj);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The target depends on closingFlow, not updateType: in the opening flow only
                    // the opening popup accepts input, and in the closing flow only the closing
                    // popup does, as the card rendering opens opening read-only there.
                    if (!closingFlow) {
                        try {
                            JSONObject configObj = new JSONObject();
                            if (product.hasField("config_json")) {
                                configObj = product.getJSON("config_json");
                            }

                            configObj.put("opening_batch", batchJSArray);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // submitAuditSession later copies batch_json into config_json as
                        // opening_batch when saving.
                        product.put("batch_json", batchJSArray);
                        product.put("volume", total_stock_qty);
                        updateText.setText("OPENING\n" + total_stock_qty + " Qty");
                    } else {
                        // The closing total becomes closing_qty, which saving also uses for the
                        // deviation check and the availability flag.
                        product.put("closing_batch_json", batchJSArray);
                        product.put("closing_qty", total_stock_qty);
                        updateText.setText("CLOSING\n"+ total_stock_qty+" Qty");
                    }


                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                }

            }
        });

        // Read-only mode hides both add and OK, leaving only cancel.
        if(!inputFlow){
            addMoreStock.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }

        // Dismissal by any path restores the undimmed frame.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
            }
        });


        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        new AppScope(context).main().mainframe.getForeground().setAlpha(220);
        new AppScope(context).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }


    /**
     * Returns per-priority availability percentages for a session, using integer division, e.g. 3
     * of 4 priority 5 lines available gives "P5": 75 and 2 of 3 gives 66. Priorities without lines
     * are omitted, and values outside 1 to 5 are ignored.
     */
    private JSONObject fetchScoreJSONObj(int sessionID) {
        JSONObject scoreObj = new JSONObject();

        // Counters are fields, so they are zeroed first to keep repeated calls from adding up.
        p5Yes = 0;
        p4Yes = 0;
        p3Yes = 0;
        p2Yes = 0;
        p1Yes = 0;

        p5Count = 0;
        p4Count = 0;
        p3Count = 0;
        p2Count = 0;
        p1Count = 0;

        try {
            String planogramClause = "";
            if(planogramID>0){
                planogramClause = " and checkpoint_id = "+planogramID;
            }

            // Availability is read from the stored lines, so unsaved entries are not counted.
            List<OEDataRow> auditLines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionID + planogramClause);

            for (OEDataRow row : auditLines) {
                if (row.hasField("priority")) {
                    if (row.getInt("priority") == 5) {
                        p5Count++;
                        if (row.hasField("availability") && row.getInt("availability") == 1) {
                            p5Yes++;
                        }
                    } else if (row.getInt("priority") == 4) {
                        p4Count++;
                        if (row.hasField("availability") && row.getInt("availability") == 1) {
                            p4Yes++;
                        }
                    } else if (row.getInt("priority") == 3) {
                        p3Count++;
                        if (row.hasField("availability") && row.getInt("availability") == 1) {
                            p3Yes++;
                        }
                    } else if (row.getInt("priority") == 2) {
                        p2Count++;
                        if (row.hasField("availability") && row.getInt("availability") == 1) {
                            p2Yes++;
                        }
                    } else if (row.getInt("priority") == 1) {
                        p1Count++;
                        if (row.hasField("availability") && row.getInt("availability") == 1) {
                            p1Yes++;
                        }
                    }

                }
            }

            if (p5Count > 0) {
                scoreObj.put("P5", ((100 * p5Yes) / p5Count));
            }

            if (p4Count > 0) {
                scoreObj.put("P4", ((100 * p4Yes) / p4Count));
            }

            if (p3Count > 0) {
                scoreObj.put("P3", ((100 * p3Yes) / p3Count));
            }

            if (p2Count > 0) {
                scoreObj.put("P2", ((100 * p2Yes) / p2Count));
            }

            if (p1Count > 0) {
                scoreObj.put("P1", ((100 * p1Yes) / p1Count));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return scoreObj;
    }

    /**
     * Creates the session's audit lines from familiy_grouped_prods: competitor rows go through
     * createCompetitorAuditLine, and product rows become lines here with names, checkpoint,
     * suggestions and an opening carried over from the outlet's last completed stock audit.
     */
    private void createAllAuditLines() throws Exception {
        OEDataRow planogramRow = null;
        if(planogramID>0) {
            try {
                planogramRow = new PlanogramDB(mContext).select(planogramID);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Only the most recent completed stock audit of this outlet is used; with none,
        // prevSessionID stays 0.
        List<OEDataRow> lastSessions = new RetailAuditSessionDB(mContext)
                .selectRaw(" type = 'stock_audit' and outlet_id = " + bundle.getInt("retailer_id") + " and (status in ('completed')) ",
                        " order by date desc limit 1");

        int prevSessionID = 0;
        if (lastSessions.size() == 1) {
            prevSessionID = lastSessions.get(0).getInt("id");
        }


        // Create an audit line for every product of each family group
        for (String family : familiy_grouped_prods.keySet()) {



            // TreeMap values come out in ascending sequence key, so lines are created in product
            // sequence order within each group.
            for (OEDataRow row : familiy_grouped_prods.get(family).values()) {
                // Competitor rows take their priority from the audit master line; a failure here
                // is rethrown and stops all remaining creation.
                if (row.hasField("comp_product_id")) {
                    try {
                        OEDataRow compObj = new CompetitorProductDB(mContext).select(row.getInt("comp_product_id"));

                        if (row.hasField("priority")) {
                            compObj.put("priority", row.getInt("priority"));
                        }

                        createCompetitorAuditLine(compObj, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    OEValues lineValues = new OEValues();
                    lineValues.put("session_id", auditSessionID);
                    if (row.hasField("id")) {
                        lineValues.put("product_id", row.getInt("id"));
                    } else {
                        lineValues.put("comp_product_id", row.getM2ORecord("comp_product_id").getID());
                    }

                    if (row.hasField("brand_id")) {
                        lineValues.put("brand_id", row.getM2ORecord("brand_id").getID());
                    }
                    if (row.hasField("categ_id")) {
                        lineValues.put("categ_id", row.getM2ORecord("categ_id").getID());
                    }

                    if (row.hasField("uom_name")) {
                        lineValues.put("uom_name", row.getString("uom_name"));
                    }
                    if (row.hasField("uom_id")) {
                        lineValues.put("uom_id", row.getM2ORecord("uom_id").getID());
                    }

                    // grouping_id is the template id, so onCreate's grouping by grouping_id gives
                    // one card per template.
                    if (row.hasField("product_tmpl_id")) {
                        lineValues.put("template_id", row.getM2ORecord("product_tmpl_id").getID());
                        lineValues.put("grouping_id", row.getM2ORecord("product_tmpl_id").getID());
                    }

                    // Priority defaults to 0 and indexPos keeps the product query's order on the
                    // line.
                    if (row.hasField("priority")) {
                        lineValues.put("priority", row.getInt("priority"));
                    } else {
                        lineValues.put("priority", 0);
                    }

                    if (row.hasField("indexPos")) {
                        lineValues.put("indexPos", row.getInt("indexPos"));
                    }

                    if(planogramID>0){
                        lineValues.put("checkpoint_id", planogramID);

                        if(planogramRow != null){
                            if (planogramRow.hasField("type")) {
                                lineValues.put("checkpoint_type", planogramRow.getString("type"));
                            }

                            if (planogramRow.hasField("name")) {
                                lineValues.put("checkpoint_name", planogramRow.getString("name"));
                            }
                        }
                    }

                    // The product name is used, or a name from the competitor product record when
                    // the row has none; a configured attribute may replace it below.
                    String productName = "";
                    if (row.hasField("name")) {
                        productName = row.getString("name");
                    } else if (row.hasField("comp_product_id")) {
                        try {
                            OEDataRow compObj = new CompetitorProductDB(mContext).select(row.getM2ORecord("comp_product_id").getID());

                            if (compObj != null) {
                                productName = compObj.getString("name");
                                row.put("name", productName);
                                row.put("competitor_id", compObj.getM2ORecord("competitor_id").getID());

                                if (compObj.hasField("attribute_json")) {
                                    row.put("attribute_json", compObj.getJSON("attribute_json"));
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }

                    try {
                        if (auditMasterRow.hasField("config_json")) {
                            JSONObject configObj = auditMasterRow.getJSON("config_json");
                            if (configObj != null) {
                                String attr_name = "";
                                if (configObj.has("attr_name")) {
                                    attr_name = configObj.getString("attr_name");
                                }

                                if (!attr_name.equalsIgnoreCase("")) {
                                    if (row.hasField("attribute_json")) {
                                        JSONObject attrObj = row.getJSON("attribute_json");

                                        if (attrObj.has(attr_name)) {
                                            productName = attrObj.getString(attr_name);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    lineValues.put("name", productName);

                    if (row.hasField("variant_name")) {
                        if (!row.getString("variant_name").equalsIgnoreCase("")) {
                            lineValues.put("variant_name", row.getString("variant_name"));
                        }
                    }

                    // Lines start unavailable until a quantity is entered.
                    lineValues.put("availability", "0");

                    // The outlet's recommendation config feeds suggestions, e.g.
                    // {"all":{"sugg":12},"ff_sugg":3} stores mbqQty 12 and ff_sugg 3; the card
                    // later shows "Sugg : 12".
                    JSONObject configObj = new JSONObject();

                    try {
                        if (row.hasField("reco_config")) {
                            JSONObject recoConfig = new JSONObject(row.getString("reco_config"));

                            if (recoConfig.has("all")) {
                                JSONObject allObj = recoConfig.getJSONObject("all");

                                if (allObj != null && allObj.has("sugg")) {
                                    configObj.put("mbqQty", allObj.getInt("sugg"));
                                }
                            }

                            if (recoConfig.has("ff_sugg")) {
                                configObj.put("ff_sugg", recoConfig.getInt("ff_sugg"));
                            }
                        }

                        lineValues.put("config_json", configObj);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }

                    // The previous session's line for this product provides the opening; rows
                    // without an id look up product 0.
                    List<OEDataRow> prevRow = new RetailAuditLineDB(mContext).selectRaw("session_id = " + prevSessionID
                            + " and product_id = " + (row.hasField("id") ? row.getInt("id") : 0));

                    // With the batch feature on, the previous closing batches become batch_json
                    // and closing_qty becomes volume, but only when closing_batch exists. With it
                    // off, closing_qty alone becomes volume.
                    if (prevRow.size() > 0) {
                        if (prevRow.get(0).hasField("closing_qty")) {

                            //If Add Batch feature is enabled, use batch , if not use volume field
                            if (feature_sale_add_batch) {
                                if (prevRow.get(0).hasField("config_json")) {
                                    JSONObject prevConfigObj = prevRow.get(0).getJSON("config_json");

                                    if (prevConfigObj.has("closing_batch")) {
                                        lineValues.put("batch_json", prevConfigObj.getJSONArray("closing_batch"));

                                        lineValues.put("volume", prevRow.get(0).getInt("closing_qty"));
                                    }
                                }
                            }else{
                                if (prevRow.get(0).hasField("closing_qty")) {
                                    lineValues.put("volume", prevRow.get(0).getInt("closing_qty"));
                                }
                            }
                        }
                    }


                    try {
                        // The new line id is stored on the row; a failure shows a toast and
                        // continues with the next product.
                        long auditSurveyLineID = new RetailAuditLineDB(mContext).create(lineValues);
                        row.put("audit_answer_line_id", auditSurveyLineID);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
                    }
                }


            }
        }
    }

    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stock_audit_list_item, parent, false);

        return new CartViewHolder(v);
    }

    /**
     * Renders one card: a header naming the template or the formatted competitor, then one sub-row
     * per line in the card's variant group. The sub-row shows plain quantity fields or batch
     * buttons, depending on the batch feature and on closingFlow. All failures are logged, so a
     * card may render partly.
     */
    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder holder, OEDataRow row, boolean isGroupView) {

        // Called without a holder, a new card view is inflated and wrapped here.
        if (holder == null) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.stock_audit_list_item, null, false);
            holder = new CartViewHolder(mView);
        }

        try {
            // The template's name is preferred as header; without a template record, the row's own
            // name is used.
            if (row.hasField("template_id")) {
                int variant_categ_id = row.getM2ORecord("template_id").getID();

                OEDataRow variantRow = new ProductTemplateDB(mContext).select(variant_categ_id);

                if (variantRow != null) {
                    ((CartViewHolder) holder).variantName.setText(variantRow.getString("name"));
                } else {
                    ((CartViewHolder) holder).variantName.setText(row.getString("name"));
                }
            } else {
                ((CartViewHolder) holder).variantName.setText(row.getString("name"));
            }

            if (row.hasField("competitor_id")) {
                OEDataRow compObj = new CompetitorDB(mContext).select(row.getM2ORecord("competitor_id").getID());
                OEDataRow compProd;
                if (row.hasField("comp_product_id")) {
                    compProd = new CompetitorProductDB(mContext).select(row.getM2ORecord("comp_product_id").getID());
                } else {
                    compProd = new CompetitorProductDB(mContext).select(row.getInt("id"));
                }

                String compName = "";

                if (compObj != null && compObj.hasField("name")) {
                    compName = compObj.getString("name");
                }

                // display_comp is a template whose $$competitor, $$brand, $$family and $$code
                // markers are filled from the competitor and its product, e.g. "$$competitor -
                // $$family" gives "Alpha - Bar Pack". Without it the header is the competitor
                // name.
                if (auditMasterRow.hasField("config_json")) {
                    JSONObject configObj = auditMasterRow.getJSON("config_json");

                    String displayComp = "";
                    if (configObj != null && configObj.has("display_comp")) {
                        displayComp = configObj.getString("display_comp");
                    }

                    if (!displayComp.equalsIgnoreCase("")) {
                        if (displayComp.contains("competitor")) {
                            if (compObj.hasField("name")) {
                                displayComp = displayComp.replace("$$competitor", compObj.getString("name"));
                            } else {
                                displayComp = displayComp.replace("$$competitor", "");
                            }
                        }

                        if (displayComp.contains("brand")) {
                            if (compProd.hasField("brand")) {
                                displayComp = displayComp.replace("$$brand", compProd.getString("brand"));
                            } else {
                                displayComp = displayComp.replace("$$brand", "");
                            }
                        }

                        if (displayComp.contains("family")) {
                            if (compProd.hasField("family")) {
                                displayComp = displayComp.replace("$$family", compProd.getString("family"));
                            } else {
                                displayComp = displayComp.replace("$$family", "");
                            }
                        }

                        if (displayComp.contains("code")) {
                            if (compProd.hasField("code")) {
                                displayComp = displayComp.replace("$$code", compProd.getString("code"));
                            } else {
                                displayComp = displayComp.replace("$$code", "");
                            }
                        }

                        compName = displayComp;
                    }

                }

                ((CartViewHolder) holder).variantName.setText(compName);
                ((CartViewHolder) holder).variantName.setTextColor(mContext.getResources().getColor(R.color.quantum_teal));

                ((CartViewHolder) holder).competitorIcon.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) holder).variantName.setTextColor(mContext.getResources().getColor(R.color.verydarkGrey));

                ((CartViewHolder) holder).competitorIcon.setVisibility(View.GONE);
            }


            ((CartViewHolder) holder).variantLayout.removeAllViews();

            // Sub-rows from an earlier bind were removed just above because holders are reused.
            // The group key is built exactly as in onCreate; a key with no entry in variantGroups
            // makes the loop throw, leaving the card with its header only.
            String group_id = "";
            if (row.hasField("template_id")) {
                group_id = row.getM2ORecord("template_id").getValue();
            } else {
                OEDataRow compObj = new CompetitorProductDB(mContext).select(row.hasField("comp_product_id") ? row.getM2ORecord("comp_product_id").getID() : row.getInt("id"));

                group_id = row.getM2ORecord("competitor_id").getValue() + "_" + row.getM2ORecord("categ_id").getValue() + "_" + compObj.getString("family").replace(" ", "_");
            }

            for (OEDataRow prodRow : variantGroups.get(group_id)) {

                LayoutInflater variantInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                RelativeLayout variantLayout = (RelativeLayout) variantInflater.inflate(R.layout.stock_audit_product_item, null);
                TextView variantName = (TextView) variantLayout.findViewById(R.id.variantName);

                EditText openingEdT = variantLayout.findViewById(R.id.opening);
                EditText inwardEdT = variantLayout.findViewById(R.id.inward);
                EditText outwardEdT = variantLayout.findViewById(R.id.outward);
                EditText closingEdT = variantLayout.findViewById(R.id.closing);



                TextView variantCode = variantLayout.findViewById(R.id.variantCode);
                ImageView variantImg = variantLayout.findViewById(R.id.prodImage);
                TextView mbqVal = variantLayout.findViewById(R.id.mbqSuggested);

                LinearLayout closingLayout = (LinearLayout) variantLayout.findViewById(R.id.closingLayout);
                LinearLayout closingBatchLayout = (LinearLayout) variantLayout.findViewById(R.id.closingBatchLayout);
                LinearLayout valuesLayout = (LinearLayout) variantLayout.findViewById(R.id.valuesLayout);
                LinearLayout batchLayout = (LinearLayout) variantLayout.findViewById(R.id.batchValuesLayout);

                LinearLayout openingBatchLayout = (LinearLayout) variantLayout.findViewById(R.id.openingBatchLayout);

                final TextView openingText = variantLayout.findViewById(R.id.openingStock);
                TextView inwardText = variantLayout.findViewById(R.id.inwardStock);
                TextView outwardText = variantLayout.findViewById(R.id.outwardStock);
                TextView closingText = variantLayout.findViewById(R.id.closingStock);

                LinearLayout closingStockLayout = variantLayout.findViewById(R.id.closingStockLayout);

                // Only lines with a product_id show a product code and image.
                OEDataRow productRow = prodRow.hasField("product_id") ? new ProductsDB(mContext).select(prodRow.getM2ORecord("product_id").getID()) : null;
                if (productRow != null) {
                    String productCode = "";
                    if (productRow.hasField("default_code")) {
                        productCode = productRow.getString("default_code");
                    }

                    variantCode.setText(productCode);

                    ProductsDB.DisplayImage(mContext, variantImg, productRow);
                }

                // mbqQty, set from the outlet's recommendation when the line was created, is shown
                // as a suggestion.
                if (prodRow.hasField("config_json")) {
                    JSONObject configObj = new JSONObject(prodRow.getString("config_json"));
                    if (configObj.has("mbqQty")) {
                        mbqVal.setVisibility(View.VISIBLE);
                        mbqVal.setText("Sugg : " + configObj.getString("mbqQty"));
                    } else {
                        mbqVal.setVisibility(View.GONE);
                    }
                } else {
                    mbqVal.setVisibility(View.GONE);
                }

                // The configured attribute may replace the name shown on each sub-row, as at line
                // creation.
                if (prodRow.hasField("name")) {
                    String productName = prodRow.getString("name");

                    try {
                        if (auditMasterRow.hasField("config_json")) {
                            JSONObject configObj = auditMasterRow.getJSON("config_json");
                            if (configObj != null) {
                                String attr_name = "";
                                if (configObj.has("attr_name")) {
                                    attr_name = configObj.getString("attr_name");
                                }

                                if (!attr_name.equalsIgnoreCase("")) {
                                    if (prodRow.hasField("attribute_json")) {
                                        JSONObject attrObj = prodRow.getJSON("attribute_json");

                                        if (attrObj.has(attr_name)) {
                                            productName = attrObj.getString(attr_name);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    variantName.setText(productName);
                }

                ((CartViewHolder) holder).variantLayout.addView(variantLayout);


                if (feature_sale_add_batch) {
                    batchLayout.setVisibility(View.VISIBLE);
                    valuesLayout.setVisibility(View.GONE);

                    // Closing flow with batches: opening is a read-only popup showing the sum of
                    // batch_json, inward and outward come from today's orders, and closing is
                    // editable. The closing label shows opening + inward − outward, e.g. 10 + 5 −
                    // 3 = 12.
                    if (closingFlow) {
                        closingBatchLayout.setVisibility(View.VISIBLE);

                        int currentStockcount = 0;
                        if (prodRow.hasField("batch_json")) {
                            try {
                                JSONArray batchArr = new JSONArray(prodRow.getString("batch_json"));

                                for (int ctr = 0; ctr < batchArr.length(); ctr++) {
                                    JSONObject batchObj = batchArr.getJSONObject(ctr);
                                    currentStockcount += batchObj.getInt("qty");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        openingText.setText("OPENING\n" + currentStockcount + " Qty");

                        Drawable drawable = mContext.getResources().getDrawable(R.drawable.grey_border_slightly_rounded);
                        openingBatchLayout.setBackground(drawable);

                        openingBatchLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    ShowBatchStockPickerPopup(mContext, prodRow, false, "opening", openingText);
                                } catch (
                                        Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });

                        Drawable closingDrawable = mContext.getResources().getDrawable(R.drawable.grey_border_slightly_rounded);
                        closingStockLayout.setBackground(closingDrawable);

                        closingStockLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    ShowBatchStockPickerPopup(mContext, prodRow, true, "closing", closingText);
                                } catch (
                                        Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });

                        // Inward and outward are recomputed from orders on every bind and stored
                        // on the row so saving picks them up.
                        int inwardStockcount = updateInwardValue(prodRow);
                        inwardText.setText("INWARD\n" + inwardStockcount + " Qty");
                        prodRow.put("inward_qty", inwardStockcount);
                        // Only non-zero totals get a click handler, which shows their merged
                        // batches read only.
                        if(inwardStockcount>0) {
                            inwardText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        ShowBatchStockPickerPopup(mContext, prodRow, false, "inward", null);
                                    } catch (
                                            Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }

                        int outwardStockcount = updateOutwardValue(prodRow);
                        outwardText.setText("OUTWARD\n" + outwardStockcount + " Qty");
                        prodRow.put("outward_qty", outwardStockcount);

                        if(outwardStockcount>0){
                            outwardText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        ShowBatchStockPickerPopup(mContext, prodRow, false, "outward", null);
                                    } catch (
                                            Exception e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            });
                        }

                        closingText.setText("CLOSING\n" + (currentStockcount + inwardStockcount - outwardStockcount) + " Qty");

                        // Per-date closing batches are worked out so the closing popup opens
                        // prefilled; this overwrites closing_qty and closing_batch_json on each
                        // bind.
                        computeClosingJSON(prodRow);
                    } else {
                        // Opening flow with batches: the opening total is summed from batch_json,
                        // and "UPDATE OPENING" is shown while it is 0.
                        int currentStockcount = 0;
                        if (prodRow.hasField("batch_json")) {
                            try {
                                JSONArray batchArr = new JSONArray(prodRow.getString("batch_json"));

                                for (int ctr = 0; ctr < batchArr.length(); ctr++) {
                                    JSONObject batchObj = batchArr.getJSONObject(ctr);
                                    currentStockcount += batchObj.getInt("qty");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if(currentStockcount > 0){
                            openingText.setText("OPENING\n" + currentStockcount + " Qty");
                        }else{
                            openingText.setText("UPDATE\nOPENING");
                        }


                        openingBatchLayout.setBackground(mContext.getResources()
                                .getDrawable(R.drawable.grey_border_slightly_rounded));

                        closingBatchLayout.setVisibility(View.GONE);

                        openingBatchLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    ShowBatchStockPickerPopup(mContext, prodRow, true, "opening", openingText);
                                } catch (
                                        Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }

                } else {
                    // Plain mode without batches uses typed quantities in edit fields.
                    valuesLayout.setVisibility(View.VISIBLE);
                    batchLayout.setVisibility(View.GONE);

                    // Opening is prefilled when volume is above 0, or as "0" when volume is 0 but
                    // the line is marked available, so a counted zero differs from an untouched
                    // field.
                    if (prodRow.hasField("volume")) {
                        if (prodRow.getInt("volume") > 0) {
                            openingEdT.setText(prodRow.getInt("volume") + "");
                        } else if (prodRow.getInt("volume") == 0 && prodRow.hasField("availability") && prodRow.getInt("availability") > 0) {
                            openingEdT.setText("0");
                        }
                    }

                    // The watchers store the raw text on the shared row; clearing the field stores
                    // 0, and for opening also marks the line unavailable, while any text, even
                    // "0", marks it available.
                    openingEdT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.toString().equalsIgnoreCase("")) {
                                prodRow.put("volume", 0);
                            } else {
                                prodRow.put("volume", s.toString());
                            }

                            if (s.toString().equalsIgnoreCase("")) {
                                prodRow.put("availability", 0);
                            } else {
                                prodRow.put("availability", 1);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    closingEdT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.toString().equalsIgnoreCase("")) {
                                prodRow.put("closing_qty", 0);
                            } else {
                                prodRow.put("closing_qty", s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    inwardEdT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.toString().equalsIgnoreCase("")) {
                                prodRow.put("inward_qty", 0);
                            } else {
                                prodRow.put("inward_qty", s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    outwardEdT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.toString().equalsIgnoreCase("")) {
                                prodRow.put("outward_qty", 0);
                            } else {
                                prodRow.put("outward_qty", s.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // In closing flow opening is locked, and when inward and outward may not be
                    // edited, they are filled from today's orders and locked too, with closing
                    // prefilled as opening + inward − outward.
                    if (closingFlow) {

                        int openingcount = 0;
                        if(prodRow.hasField("volume")){
                            openingcount = prodRow.getInt("volume");
                        }
                        closingLayout.setVisibility(View.VISIBLE);
                        closingBatchLayout.setVisibility(View.VISIBLE);
                        disableEditText(openingEdT);
                        if (!feature_in_out_edit) {
                            int inwardStockcount = updateInwardValue(prodRow);

                            // setText here fires the watchers added above, which store the text;
                            // the put right after replaces it with the int value.
                            inwardEdT.setText("" + inwardStockcount);
                            prodRow.put("inward_qty", inwardStockcount);

                            int outwardStockcount = updateOutwardValue(prodRow);
                            outwardEdT.setText("" + outwardStockcount);
                            prodRow.put("outward_qty", outwardStockcount);

                            // For example opening 10, inward 5 and outward 3 give a prefilled
                            // closing of 12 that the user may still change.
                            int closingStockcount = openingcount + inwardStockcount - outwardStockcount;
                            closingEdT.setText("" + closingStockcount);
                            prodRow.put("closing_qty", closingStockcount);

                            disableEditText(inwardEdT);
                            disableEditText(outwardEdT);
                        }

                    } else {
                        closingLayout.setVisibility(View.GONE);
                        closingBatchLayout.setVisibility(View.GONE);
                    }
                }

                // Priorities 3, 4 and 5 get their own border on the opening field, other
                // non-negative priorities a grey one, and negative ones keep the layout default.
                if (prodRow.hasField("priority")) {
                    if (prodRow.getInt("priority") == 3) {
                        openingEdT.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_three));
                    } else if (prodRow.getInt("priority") == 4) {
                        openingEdT.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_four));
                    } else if (prodRow.getInt("priority") == 5) {
                        openingEdT.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_five));
                    } else if (prodRow.getInt("priority") >= 0) {
                        openingEdT.setBackground(mContext.getResources().getDrawable(R.drawable.grey_border_slightly_rounded));
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return holder.itemView;
    }

    /**
     * Derives closing batches per batch_date as opening + inward − outward. For example, opening
     * d1=10, inward d1=5 and d2=4, and outward d2=1 give d1=15, d2=3 and closing_qty 18. A date
     * found only in outward goes negative.
     */
    private void computeClosingJSON(OEDataRow row) {
        HashMap<String, Integer> batchMap = new HashMap<>();

        JSONArray openingBatch = new JSONArray();
        if(row.hasField("batch_json")){
            openingBatch = row.getJSONArray("batch_json");
        }

        JSONArray inwardBatch = new JSONArray();
        if(row.hasField("inward_batch")){
            inwardBatch = row.getJSONArray("inward_batch");
        }

        JSONArray outwardBatch = new JSONArray();
        if(row.hasField("outward_batch")){
            outwardBatch = row.getJSONArray("outward_batch");
        }

        // Both row fields are written only after all three arrays are merged and only when some
        // batch exists, so a parse failure or no batches leaves the row unchanged.
        try {
            int qty_count = 0;
            for (int bctr = 0; bctr < openingBatch.length(); bctr++) {
                JSONObject batchObj = openingBatch.getJSONObject(bctr);

                String date = batchObj.getString("batch_date");
                int batch_qty = 0;

                if (batchMap.containsKey(date)) {
                    batch_qty = batchMap.get(date) + batchObj.getInt("qty");
                } else {
                    batch_qty = batchObj.getInt("qty");
                }

                batchMap.put(date, batch_qty);
            }

            for (int bctr = 0; bctr < inwardBatch.length(); bctr++) {
                JSONObject batchObj = inwardBatch.getJSONObject(bctr);

                String date = batchObj.getString("batch_date");
                int batch_qty = 0;

                if (batchMap.containsKey(date)) {
                    batch_qty = batchMap.get(date) + batchObj.getInt("qty");
                } else {
                    batch_qty = batchObj.getInt("qty");
                }

                batchMap.put(date, batch_qty);
            }

            for (int bctr = 0; bctr < outwardBatch.length(); bctr++) {
                JSONObject batchObj = outwardBatch.getJSONObject(bctr);

                String date = batchObj.getString("batch_date");
                int batch_qty = 0;

                if (batchMap.containsKey(date)) {
                    batch_qty = batchMap.get(date) - batchObj.getInt("qty");
                } else {
                    batch_qty = -batchObj.getInt("qty");
                }

                batchMap.put(date, batch_qty);
            }

            if(batchMap.size() > 0){
                JSONArray batchArr = new JSONArray();

                for(Map.Entry<String, Integer> entry : batchMap.entrySet()){
                    JSONObject batchObj = new JSONObject();
                    batchObj.put("batch_date", entry.getKey());
                    batchObj.put("qty", entry.getValue());

                    qty_count += entry.getValue();

                    batchArr.put(batchObj);
                }

                row.put("closing_qty", qty_count);
                row.put("closing_batch_json", batchArr);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the pages and recounts completed priority 5 rows, counting presence of
     * audit_available rather than its value.
     */
    private void RefreshPageData() {

        mViewPagerAdapter.notifyDataSetChanged();
        completedCount = 0;
        for (Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            for (OEDataRow row : entry.getValue()) {
                if (row.hasField("priority") && row.getInt("priority") == 5) {
                    if (row.hasField("audit_available")) {
                        completedCount++;
                    }
                }
            }
        }

        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");
    }

    /**
     * The data list is one row per grouping_id, so each list item is one card.
     */
    @Override
    public void LoadData() throws Exception {
        setDataList(mOriginalDataList);
    }

    /**
     * Reads each audit master line of the chosen audit, joined with its product or competitor
     * product, the current session's values, the outlet's recommendation and the sequences. Fills
     * productsList, the counters and familiy_grouped_prods. Returns one row per template, which
     * onCreate does not use.
     */
    private List<OEDataRow> selectAuditProductInSequence(){
        List<OEDataRow> Datalist = new ArrayList<>();
        List<Integer> templateIDs = new ArrayList<>();
        // Every collection this method fills is replaced first, except attributeIds and the
        // completedCount counter.
        auditCompletedList = new HashMap<>();

        groups = new LinkedHashMap<>();
        attributeRows = new ArrayList<>();
        productsList = new ArrayList<>();
        familiy_grouped_prods = new HashMap<>();
        mandatoryCompleted = false;
        mandatoryProductsList = new HashMap<>();
        mandatoryProdsCount = 0;

        Cursor cursor = null;
        try {
            String planogramClause = "";
            if(planogramID>0){
                planogramClause = " and checkpoint_id = "+planogramID;
            }
            // Sequences and category fall back from product to competitor product to 0 via
            // coalesce, and rows sort by category sequence, then priority high to low, then
            // product sequence. Session values join on product id only, so competitor rows carry
            // none of them.
            String query = "SELECT A.id as audit_answer_line_id, A.availability as audit_available, A.volume, A.front_facing, A.lod, " +
                    " A.lod_value, A.uom_json , A.batch_json,A.closing_batch_json, pp.*, pt.default_code as template_name, pp.name, " +
                    "aml.id as audit_line_id, aml.priority, aml.comp_product_id, pav.name as variant_name, " +
                    " uom.name as uom_name, " +
                    " coalesce(pp.sequence , coalesce(cp.sequence,0), 0) as merged_sequence, " +
                    " coalesce(pc.sequence , coalesce(cpc.sequence,0), 0) as merged_categ_seq, " +
                    " cp.competitor_id, cp.categ_id as comp_categ_id, " +
                    " cp.family as comp_family, " +
                    " coalesce(pp.categ_id , coalesce(cp.categ_id,0), 0) as categ_id , rpr.config as reco_config" +
                    " from audit_master_line aml " +
                    " left join product_product pp on aml.product_id = pp.id " +
                    " LEFT JOIN product_uom as uom on uom.id = pp.uom_id " +
                    "  left join product_attribute_value pav on pp.variant_attr_id = pav.id " +
                    " left join (select ral.id, ral.product_id, ral.availability, ral.volume, ral.front_facing, ral.lod, ral.lod_value, " +
                    "coalesce(ral.competitor_id, 0) as competitor_id , ral.uom_json, ral.batch_json, ral.closing_batch_json from retail_audit_line ral where session_id = " + auditSessionID + planogramClause+" ) A" +
                    " on A.product_id = pp.id " +
                    " left join product_template pt on pp.product_tmpl_id = pt.id " +
                    " left join product_category pc on pp.categ_id = pc.id " +
                    " left join competitor_product cp on cp.id = aml.comp_product_id " +
                    " left join product_category cpc on cpc.id = cp.categ_id " +
                    "  LEFT JOIN retailer_product_recommendation rpr on pp.id = rpr.product_id and rpr.retailer_id = " + bundle.getInt("retailer_id") +
                    " where audit_id = " + auditMasterID +
                    " order by merged_categ_seq asc, aml.priority desc, merged_sequence asc";
            // The query runs through the helper db gives for this activity; its model columns,
            // default columns and the aliases listed below decide which fields each row gets.
            cursor = db(getActivity()).RawQuery(query);

            List<OEColumn> Columnlist = db(getActivity()).getModelColumns();
            Columnlist.addAll(db(getActivity()).getDefaultCols());
            Columnlist.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("audit_line_id", "Audit line id", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("audit_answer_line_id", "Audit Answer line id", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("priority", "Priority", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("audit_available", "Audit Available", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("volume", "volume", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("uom_json", "uom json", BaseFields.json()));
            Columnlist.add(new OEColumn("batch_json", "batch json", BaseFields.jsonarray()));
            Columnlist.add(new OEColumn("closing_batch_json", "closing batch json", BaseFields.varchar(500)));
            Columnlist.add(new OEColumn("front_facing", "front_facing", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("lod", "lod", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("lod_value", "lod value", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.integer()));
            Columnlist.add(new OEColumn("comp_categ_id", "Competitor categ ID", BaseFields.integer()));
            Columnlist.add(new OEColumn("comp_family", "Competitor Family", BaseFields.varchar(128)));
            Columnlist.add(new OEColumn("merged_sequence", "Prod Sequence", BaseFields.integer()));
            Columnlist.add(new OEColumn("reco_config", "Recommendation Config", BaseFields.json()));

            // indexPos numbers rows in query order, starting at 0, and travels into the created
            // lines.
            int product_index_pos = 0;
            if (cursor.moveToFirst()) {
                HashMap<String, TreeMap<Long, OEDataRow>> filterdCategories = new LinkedHashMap<>();

                do {
                    OEDataRow productItem = new OEDataRow();

                    for (OEColumn column : Columnlist) {
                        productItem.put(column.getName(), db(getActivity()).createRowData(column, cursor));
                    }

                    productItem.put("indexPos", product_index_pos);
                    product_index_pos++;
                    productItem.put("qty", 0);

                    // Each distinct variant attribute id is collected once for the attribute
                    // lookup at the end.
                    if(productItem.hasField("variant_attr_id")){
                        if(!attributeIds.contains(productItem.getM2ORecord("variant_attr_id").getID())) {
                            attributeIds.add(productItem.getM2ORecord("variant_attr_id").getID());
                        }
                    }

                    // Keep one row per product template in the returned list
                    if (productItem.hasField("product_tmpl_id")) {
                        if (!templateIDs.contains(productItem.getM2ORecord("product_tmpl_id").getID())) {
                            templateIDs.add(productItem.getM2ORecord("product_tmpl_id").getID());

                            Datalist.add(productItem);
                        }
                    }

                    productsList.add(productItem);

                    // Rows group by competitor, competitor category and family, e.g.
                    // "4_9_Bar_Pack", or by template id, e.g. "27"; createAllAuditLines creates
                    // lines group by group from this.
                    String filtercode = "";
                    if (productItem.hasField("comp_product_id")) {
                        filtercode = productItem.getInt("competitor_id") + "_" + productItem.getInt("comp_categ_id") + "_" + productItem.getString("comp_family").replace(" ", "_");
                    } else {
                        filtercode = productItem.getM2ORecord("product_tmpl_id").getID() + "";
                    }

                    // For example merged_sequence 2 and indexPos 5 give 2·2^32 + 5 = 8589934597,
                    // which sorts after every key with sequence 1 however large its indexPos.
                    int prod_seq_id = 0;

                    if(productItem.hasField("merged_sequence")){
                        prod_seq_id = productItem.getInt("merged_sequence");
                    }
                    // The key holds the sequence and then indexPos, so products of one group that
                    // share a sequence each keep their own entry, in query order.
                    long seqKey = ((long) prod_seq_id << 32) + productItem.getInt("indexPos");

                    // Group products of the same template or competitor family, ordered by sequence
                    if (filterdCategories.containsKey(filtercode)) {
                        TreeMap<Long, OEDataRow> tempList = filterdCategories.get(filtercode);
                        // Iteration runs in ascending sequence.
                        tempList.put(seqKey, productItem);
                        filterdCategories.put(filtercode, tempList);
                    } else {
                        TreeMap<Long, OEDataRow> tempList = new TreeMap<>();
                        tempList.put(seqKey, productItem);
                        filterdCategories.put(filtercode, tempList);
                    }

                    // Rows without an id, such as competitor rows, add nothing to product_ids.
                    if (productItem.hasField("id")) {
                        if (product_ids.equalsIgnoreCase("")) {
                            product_ids += productItem.getInt("id");
                        } else {
                            product_ids += "," + productItem.getInt("id");
                        }
                    }

                    // Priority 5 marks a mandatory product; it counts as completed when its
                    // session line already exists.
                    if (productItem.hasField("priority") && productItem.getInt("priority") == 5) {
                        mandatoryProdsCount++;

                        if (productItem.hasField("audit_available")) {
                            completedCount++;
                        }
                    }

                } while (cursor.moveToNext());

                // The grouped map is stored only when the query returned rows; otherwise the empty
                // map set at the start remains.
                this.familiy_grouped_prods = filterdCategories;

            }

            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the cursor is closed if still open and a toast reports it; later steps
            // run with whatever was filled.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        try {
            // The id list is built from the list's text form, e.g. [3, 8] becomes "3, 8".
            attributeRows = new ProductAttributeValuesDB(mContext).selectRaw("id in ("+attributeIds.toString().replace("[", "").replace("]", "")+") order by sequence");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Datalist;
    }

    /**
     * The ALL group is created on first use and receives every given row.
     */
    private void AddtoAllGroup(List<OEDataRow> rows) {
        if (AllGroup == null)
            AllGroup = new OEGroup("default_all_collection_group", "ALL");
        AllGroup.get_childRows().addAll(rows);
    }

    @Override
    public void onListViewItemClicked(OEDataRow row) throws Exception {
    }

    @Override
    protected String setFragmentTitle() {
        return "Products List";
    }

    public class CartViewHolder extends AdapterItemHolder {

        TextView variantName;
        LinearLayout variantLayout;
        ImageView competitorIcon;

        /**
         * The variant container is set vertical so sub-rows stack one per line.
         */
        public CartViewHolder(View mView) {
            super(mView);
            variantName = (TextView) mView.findViewById(R.id.variantName);
            competitorIcon = mView.findViewById(R.id.competitorIcon);
            variantLayout = mView.findViewById(R.id.variantLayout);
            variantLayout.setOrientation(LinearLayout.VERTICAL);
        }

        /**
         * Binding delegates to CreateRecyclerListItemView with this holder, so both paths render
         * the same.
         */
        @Override
        public void bindViewHolder(OEDataRow row) {
            CreateRecyclerListItemView(this, row, false);
        }
    }

    /**
     * Summary of the saved session read back from the database, one card per template or
     * competitor group with each line's name, variant and quantity, closing in closing flow and
     * opening otherwise. Its close button is how the screen is left after saving.
     */
    private void showSummaryPopUp(Context mContext, int auditSessionID, int totalyes) throws Exception {

        LayoutInflater sales_inflater = (LayoutInflater) mContext
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = sales_inflater.inflate(R.layout.terrtiary_audit_summary_popup, null);


        Button closeButton = popupView.findViewById(R.id.closeButton);
        TextView volumeHeading = popupView.findViewById(R.id.volumeHeading);
        LinearLayout linearLayout = (LinearLayout) popupView.findViewById(R.id.dataLayout);

        volumeHeading.setText("Quantity");

        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        String planogramClause = "";
        if (planogramID > 0) {
            planogramClause = " and checkpoint_id = " + planogramID;
        }

        // Lines are read newest first, with the template's name aliased as categ_name to head
        // product groups.
        String query = "select pt.name as categ_name, ral.* from retail_audit_line ral " +
                " left join product_template pt on ral.template_id = pt.id " +
                "  left join product_product pp on ral.product_id = pp.id" +
                "  left join product_category pc on pp.categ_id = pc.id" +
                "  left join competitor_product cp on cp.id = ral.comp_product_id" +
                " where session_id = " + auditSessionID + planogramClause +
                " order by id desc";

        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery(query);
        RetailAuditLineDB dbHelper = new RetailAuditLineDB(mContext);

        new RetailAuditSessionDB(mContext).select(auditSessionID);

        List<OEDataRow> auditLines = new ArrayList<>();
        List<OEColumn> modelColumns = dbHelper.getModelColumns();
        modelColumns.addAll(dbHelper.getDefaultCols());

        modelColumns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

        // Each cursor row is read through the line table's model and default columns plus
        // categ_name.
        if (cursor.moveToFirst()) {


            do {
                OEDataRow lineRow = new OEDataRow();

                for (OEColumn column : modelColumns) {

                    lineRow.put(column.getName(), dbHelper.createRowData(column, cursor));

                }

                auditLines.add(lineRow);
            } while (cursor.moveToNext());
        }

        cursor.close();


        linearLayout.removeAllViews();

        // Insertion order is kept, so groups appear in the order their first line was read.
        Map<String, List<OEDataRow>> summaryMap = new LinkedHashMap<>();

        for (OEDataRow prow : auditLines) {
            if (prow.hasField("template_id")) {
                if (summaryMap.containsKey(prow.getM2ORecord("template_id").getID() + "")) {
                    summaryMap.get(prow.getM2ORecord("template_id").getID() + "").add(prow);
                } else {
                    List<OEDataRow> lst = new ArrayList<>();
                    lst.add(prow);

                    summaryMap.put(prow.getM2ORecord("template_id").getID() + "", lst);
                }
            } else {
                // Competitor lines are grouped by the formatted display_comp text, which also
                // becomes their heading; without that text they fall back to grouping_id.
                OEDataRow compRow = new CompetitorDB(mContext).select(prow.getM2ORecord("competitor_id").getID());

                OEDataRow compProdRow = new CompetitorProductDB(mContext).select(prow.getM2ORecord("comp_product_id").getID());

                String displayComp = "";

                if (auditMasterRow.hasField("config_json")) {
                    JSONObject configObj = auditMasterRow.getJSON("config_json");

                    if (configObj != null && configObj.has("display_comp")) {
                        displayComp = configObj.getString("display_comp");
                    }
                }

                if (compProdRow != null && compRow != null && !displayComp.equalsIgnoreCase("")) {
                    if (displayComp.contains("competitor")) {
                        if (compRow.hasField("name")) {
                            displayComp = displayComp.replace("$$competitor", compRow.getString("name"));
                        } else {
                            displayComp = displayComp.replace("$$competitor", "");
                        }
                    }

                    if (displayComp.contains("brand")) {
                        if (compProdRow.hasField("brand")) {
                            displayComp = displayComp.replace("$$brand", compProdRow.getString("brand"));
                        } else {
                            displayComp = displayComp.replace("$$brand", "");
                        }
                    }

                    if (displayComp.contains("family")) {
                        if (compProdRow.hasField("family")) {
                            displayComp = displayComp.replace("$$family", compProdRow.getString("family"));
                        } else {
                            displayComp = displayComp.replace("$$family", "");
                        }
                    }

                    if (displayComp.contains("code")) {
                        if (compProdRow.hasField("code")) {
                            displayComp = displayComp.replace("$$code", compProdRow.getString("code"));
                        } else {
                            displayComp = displayComp.replace("$$code", "");
                        }
                    }

                    prow.put("comp_categ_name", displayComp);
                }

                String grouping_id = displayComp;

                if (grouping_id.equalsIgnoreCase("")) {
                    grouping_id = prow.getString("grouping_id");
                }

                if (summaryMap.containsKey(grouping_id)) {
                    summaryMap.get(grouping_id).add(prow);
                } else {
                    List<OEDataRow> lst = new ArrayList<>();
                    lst.add(prow);

                    summaryMap.put(grouping_id, lst);
                }
            }


        }

        // timerCount counts items over all groups and categName carries across groups, so a
        // heading is repeated only when the name changes from the previous item.
        int timerCount = 0;
        String categName = "";
        for (Map.Entry<String, List<OEDataRow>> entry : summaryMap.entrySet()) {
            LayoutInflater categlayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout categlayout = (LinearLayout) categlayoutInflater
                    .inflate(R.layout.smile_volume_categ_card, null);

            for (OEDataRow prow : entry.getValue()) {
                timerCount++;
                LayoutInflater layoutInflater = (LayoutInflater) mContext
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) layoutInflater
                        .inflate(R.layout.tertiary_audit_summary_list_item, null);

                TextView productName = (TextView) layout.findViewById(R.id.productName);
                TextView volumeValue = (TextView) layout.findViewById(R.id.volumeValue);
                TextView categoryName = (TextView) layout.findViewById(R.id.categoryName);


                if (prow.hasField("name")) {
                    String productNameStr = prow.getString("name");

                    if (prow.hasField("variant_name")) {
                        productNameStr += " - " + prow.getString("variant_name");
                    }
                    productName.setText(productNameStr);
                } else {
                    productName.setText("Error Product Name");
                }

                if (prow.hasField("competitor_id")) {
                    productName.setTextColor(mContext.getResources().getColor(R.color.login));
                } else {
                    productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }

                // Closing flow shows closing_qty, otherwise the opening volume, with "0" when the
                // field is missing.
                if (closingFlow) {
                    if (prow.hasField("closing_qty")) {
                        volumeValue.setText(prow.getString("closing_qty"));
                    } else {
                        volumeValue.setText("0");
                    }
                } else {
                    if (prow.hasField("volume")) {
                        volumeValue.setText(prow.getString("volume"));
                    } else {
                        volumeValue.setText("0");
                    }
                }



                // The first item always shows a heading: the template name, or the competitor's
                // name for competitor lines.
                if (timerCount == 1) {
                    if (prow.hasField("categ_name")) {
                        categoryName.setText(prow.getString("categ_name"));
                        categName = prow.getString("categ_name");
                    } else {
                        if (prow.hasField("competitor_id")) {
                            OEDataRow compRow = new CompetitorDB(mContext).select(prow.getM2ORecord("competitor_id").getID());

                            categoryName.setText(compRow.getString("name"));
                            categName = compRow.getString("name");
                        }
                    }
                } else {
                    // Later items hide the heading when the name matches the last one shown,
                    // preferring template name, then formatted competitor text, then competitor
                    // name.
                    if (prow.hasField("categ_name")) {
                        String prodCategName = prow.getString("categ_name");
                        if (categName.equalsIgnoreCase(prodCategName)) {
                            categoryName.setVisibility(View.GONE);
                        } else {
                            categoryName.setText(prodCategName);
                            categName = prodCategName;
                            categoryName.setVisibility(View.VISIBLE);
                        }
                    } else if (prow.hasField("comp_categ_name")) {
                        String compName = prow.getString("comp_categ_name");
                        if (categName.equalsIgnoreCase(compName)) {
                            categoryName.setVisibility(View.GONE);
                        } else {
                            categoryName.setText(compName);
                            categoryName.setVisibility(View.VISIBLE);
                            categName = compName;
                        }
                    } else if (prow.hasField("competitor_id")) {
                        OEDataRow compRow = new CompetitorDB(mContext).select(prow.getM2ORecord("competitor_id").getID());
                        String compName = compRow.getString("name");
                        if (categName.equalsIgnoreCase(compName)) {
                            categoryName.setVisibility(View.GONE);
                        } else {
                            categoryName.setText(compName);
                            categoryName.setVisibility(View.VISIBLE);
                            categName = compName;
                        }
                    }
                }


                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(8, 12, 8, 8);
                layout.setLayoutParams(layoutParams);

                categlayout.addView(layout);


            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(8, 12, 8, 8);
            categlayout.setLayoutParams(layoutParams);

            linearLayout.addView(categlayout);
        }


        // Shown through a post on the drawer layout so it appears once that view is attached.
        DrawerLayout mDrawerLayout = new AppScope(mContext).main().mDrawerLayout;
        mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        // Closes the popup window when touch outside of it - when looses focus
        popupWindow.setFocusable(true);


        // Closing clears the dim, dismisses, removes this screen's back handler and then goes
        // back, leaving the audit.
        closeButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();

                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Places a new competitor line on screen: its card joins the category group unless one with
     * the same grouping_id is there, and the line joins its variant group. An empty data list
     * instead deletes the session and leaves.
     */
    private void refreshAfterCompetition(OEDataRow succLine) throws Exception {

        if (mOriginalDataList.size() != 0) {
            String grouping_id = succLine.getString("grouping_id");

            boolean found = false;
            // The category's display value must match a key in groups, which onCreate built from
            // the same field.
            for (OEDataRow checkObj : groups.get(succLine.getM2ORecord("categ_id").getValue()).get_childRows()) {
                if (checkObj.hasField("grouping_id")) {
                    if (checkObj.getString("grouping_id").equalsIgnoreCase(grouping_id)) {
                        found = true;
                    }
                }

            }
            if (!found) {
                groups.get(succLine.getM2ORecord("categ_id").getValue()).get_childRows().add(succLine);
            }

            // The line is added to variantGroups under grouping_id even when its card already
            // existed, so the card shows one more sub-row.
            if (!variantGroups.containsKey(grouping_id)) {
                List<OEDataRow> lst = new ArrayList<>();
                lst.add(succLine);
                variantGroups.put(grouping_id, lst);
            } else {
                variantGroups.get(grouping_id).add(succLine);
            }

            // Pages and tab titles are refreshed so the new card and counts appear without
            // reloading.
            mViewPager.getAdapter().notifyDataSetChanged();

            mViewPagerAdapter.updateTabTitles();
        } else {

            // redirect back to prev page
            try {
                // With nothing to show, the empty session and its lines are deleted before leaving
                // and throwing.
                new RetailAuditSessionDB(mContext).delete("id = " + auditSessionID, null);
                new RetailAuditLineDB(mContext).delete("session_id = " + auditSessionID, null);

            } catch (Exception e) {
                e.printStackTrace();
            }

            scope.main().getSupportFragmentManager().popBackStack();
            scope.main().setOnBackPressed(null, null);
            scope.main().onBackPressed();

            throw new Exception("No Audit Lines available.");


        }
    }

    /**
     * Page order is ALL first, then categories in the order they were added to groups; the page
     * listener's positions index into this list.
     */
    @Override
    public void setupDataHashMap() throws Exception {
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);
        for (OEGroup group : groups.values()) {
            mOriginalDataHashMap.add(group);
        }
    }

    /**
     * Makes the field read only and removes its background, leaving its text visible.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }
}
