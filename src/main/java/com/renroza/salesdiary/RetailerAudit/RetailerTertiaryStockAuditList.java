/*
 * Shows the audit lines of one retail audit session as swipeable tabs: an "ALL" tab first, then
 * one tab per product category. Each card is one product template or competitor family, with one
 * quantity box per line. onCreate must call selectAuditProductInSequence before
 * submitAuditSession, because creating the session's lines for the first time reads the
 * familiy_grouped_prods map built by that query. It then reloads the saved lines into
 * mOriginalDataList (one row per grouping_id, which becomes a card) and auditAnswersList (every
 * line), and from them builds variantGroups and the category groups. The rows in variantGroups are
 * shared with the card inputs: text watchers write volume and availability into them, and
 * submitAuditSession writes them back to retail_audit_line before the summary popup reads the
 * saved lines.
 */
package com.renroza.salesdiary.RetailerAudit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductAttributeValuesDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductsDB;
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

import org.json.JSONObject;

/**
 * Extends the tab list base fragment: LoadData hands it mOriginalDataList, setupDataHashMap hands
 * it the tab groups, and CreateRecyclerListItemView draws each card from a row plus its
 * variantGroups entry.
 */
public class RetailerTertiaryStockAuditList extends BaseTabLayoutFragment {

    /**
     * Static, so one value is shared by every instance; onCreate and selectAuditProductInSequence
     * both reset it to false.
     */
    public static boolean mandatoryCompleted;
    /**
     * Static and reset to an empty list in onCreate each time the screen is created.
     */
    public static List<OEGroup> uomRows;
    /**
     * Static; reset to an empty map both in onCreate and at the start of
     * selectAuditProductInSequence.
     */
    public static HashMap<Integer, OEDataRow> mandatoryProductsList;
    /**
     * Static; selectAuditProductInSequence replaces it with a new empty map on each run.
     */
    public static HashMap<Integer, OEDataRow> auditCompletedList;
    /**
     * Reset to 0 in onCreateView each time the view is built.
     */
    int lastValue;
    TextView lastQtyTxv;
    int lastpos;
    OEDataRow lastRow;
    /**
     * Hidden on the ALL tab and shown on category tabs by the page listener, unless the
     * feature_competitor module is not installed, in which case it always stays hidden.
     */
    CardView add_competitor_button;

    List<OEDataRow> retailerStocks;
    /**
     * Variant attribute ids collected while reading the query rows, without duplicates; they later
     * become the id list that loads attributeRows in sequence order.
     */
    List<Integer> attributeIds = new ArrayList<>();
    List<OEDataRow> attributeRows;

    /**
     * Maps a group key to that group's audit master rows. The key is the product template id for
     * own products, or "competitor_category_family" for competitor products. The TreeMap inside is
     * keyed by sequenceKey, so createAllAuditLines walks each group in product sequence order.
     */
    HashMap<String, TreeMap<Long, OEDataRow>> familiy_grouped_prods;
    /**
     * Comma separated product ids in query order, built with no leading comma, for example
     * "12,15,20".
     */
    private String product_ids = "";
    /**
     * Category tabs keyed by the text value of categ_id. The LinkedHashMap keeps the order in
     * which categories first appear in mOriginalDataList, so setupDataHashMap adds the tabs in
     * that order after ALL.
     */
    Map<String, OEGroup> groups = new LinkedHashMap<>();
    /**
     * Maps a card key (template id value, or competitor_category_family with spaces turned into
     * underscores) to the lines drawn as inputs in that card. These row objects are edited in
     * place by the quantity text watchers and saved by submitAuditSession, so nothing may copy
     * them between editing and saving.
     */
    Map<String, List<OEDataRow>> variantGroups = new LinkedHashMap<>();
    /**
     * Number of priority 5 rows found by selectAuditProductInSequence; it is the denominator shown
     * in countTv.
     */
    int mandatoryProdsCount = 0;
    /**
     * Counts priority 5 rows that already had a saved answer when the query ran; RefreshPageData
     * later recounts it from the rows in variantGroups.
     */
    int completedCount = 0;
    TextView countTv;

    /**
     * Available (availability 1) line counts per priority, reset and refilled by
     * fetchScoreJSONObj.
     */
    int p5Yes = 0;
    int p4Yes = 0;
    int p3Yes = 0;
    int p2Yes = 0;
    int p1Yes = 0;

    /**
     * Total line counts per priority, reset and refilled by fetchScoreJSONObj; each is the divisor
     * for the matching percentage.
     */
    int p5Count = 0;
    int p4Count = 0;
    int p3Count = 0;
    int p2Count = 0;
    int p1Count = 0;


    /**
     * Recomputed by every submitAuditSession call and passed to showSummaryPopUp right after it.
     */
    int yesCount = 0;

    /**
     * Fragment arguments; updateInwardValue also reads retailer_id from it.
     */
    Bundle bundle;

    public static List<OEDataRow> productsList;

    /**
     * Audit session, checkpoint and audit master ids read from the arguments; a planogramID of 0
     * means no checkpoint filter is added to any query.
     */
    int auditSessionID = 0;
    int planogramID = 0;
    int auditMasterID = 0;
    /**
     * Category of the tab now on screen, taken from its first child row; the competitor popup uses
     * it to filter competitors and their products, and 0 means no category filter.
     */
    int selectedCategID = 0;

    /**
     * An empty string means onCreate finished without an exception; onCreateView installs the save
     * and summary back handler only in that case.
     */
    String error = "";

    /**
     * Set by the competitor product spinner; index 0 is the "Select Competitor Product" entry with
     * id 0, which the popup's submit rejects.
     */
    private int selectedCompProdID = 0;
    /**
     * Set by the competitor spinner; index 0 is the "Select Competitor" entry with id "0".
     */
    private int selectedCompID = 0;
    /**
     * The audit master record; its config_json supplies attr_name, which names lines from an
     * attribute, and display_comp, the text template for competitor cards.
     */
    OEDataRow auditMasterRow = new OEDataRow();
    /**
     * Rebuilt by each submitAuditSession call: category id to all rows of that category in
     * variantGroups, used as the base for the ms and sos percentages.
     */
    HashMap<Integer, List<OEDataRow>> summaryMapping = new HashMap<>();
    /**
     * When false, submitAuditSession builds uom_json from uom_name, volume and closing_qty; when
     * true it copies each row's own uom_json, batch_json and closing_batch_json instead.
     */
    boolean hasUOMSplit = false;
    /**
     * Set from the "closing" argument; when true, submitAuditSession also writes a "closing"
     * section into uom_json.
     */
    boolean closingFlow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static collections are replaced here so that values left by an earlier instance of
        // this screen are not carried into this one.
        uomRows = new ArrayList<>();
        mandatoryCompleted = false;
        productsList = new ArrayList<>();
        mandatoryProductsList = new HashMap<>();
        // Created before the try block because the catch below needs scope to show the dialog and
        // pop the screen.
        scope = new AppScope(getActivity());
        try {

            AllowDrag = false;
            isRecyclerView = true;

            setHasOptionsMenu(true);

            // Each key is read only when present, so a missing argument leaves the matching id at
            // 0 or closingFlow at false.
            bundle = getArguments();

            if (bundle.containsKey("audit_session_id")) {
                auditSessionID = bundle.getInt("audit_session_id");
            }

            if (bundle.containsKey("checkpoint_id")) {
                planogramID = bundle.getInt("checkpoint_id");
            }

            if (bundle.containsKey("audit_id")) {
                auditMasterID = bundle.getInt("audit_id");
            }
            if (bundle.containsKey("closing")) {
                closingFlow = bundle.getBoolean("closing");
            }

            // Loaded before any line is created because createAllAuditLines and
            // createCompetitorAuditLine read its config_json while naming lines.
            auditMasterRow = new AuditMasterDB(mContext).select(auditMasterID);

            // Must come first: it fills familiy_grouped_prods, which submitAuditSession needs when
            // it has to create the session's lines.
            selectAuditProductInSequence();
            // Creates the lines if the session has none for this checkpoint. variantGroups is
            // still empty at this point, so the save loop inside does nothing on this call.
            submitAuditSession();
            String checkpointString = "";

            if (planogramID > 0) {
                checkpointString = " and checkpoint_id = " + planogramID;
            }
            // The group by leaves one line per grouping_id, newest first, and each such line
            // becomes one card; auditAnswersList below keeps every line so that all inputs of a
            // card can be found.
            mOriginalDataList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + checkpointString, " group by grouping_id order by id desc");
            auditAnswersList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + checkpointString);

            // An empty list means the audit master produced no lines for this session and
            // checkpoint. The session and its lines are deleted, and the throw sends control to
            // the catch below, which shows the configuration dialog, pops the screen and logs
            // the failure.
            if (mOriginalDataList.size() == 0) {
                try {
                    new RetailAuditSessionDB(mContext).delete("id = " + auditSessionID, null);
                    new RetailAuditLineDB(mContext).delete("session_id = " + auditSessionID, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scope.main().setOnBackPressed(null, null);
                throw new Exception("No Audit Lines available.");
            }

            // Groups every line into variantGroups by card key. Own-product lines use the text
            // value of template_id. Competitor lines use competitor, category and the competitor
            // product's family, with spaces replaced by underscores, so family "Gold Plus" becomes
            // "Gold_Plus" in the key. This matches the grouping_id built in
            // createCompetitorAuditLine. Lines with neither template_id nor both competitor_id and
            // categ_id are left out of every card.
            for (OEDataRow row : auditAnswersList) {
                try {
                    if (row.hasField("template_id")) {
                        if (!(variantGroups.containsKey(row.getM2ORecord("template_id").getValue()))) {
                            List<OEDataRow> groupList = new ArrayList<>();
                            groupList.add(row);
                            variantGroups.put(row.getM2ORecord("template_id").getValue(), groupList);
                        } else {
                            List<OEDataRow> groupList = new ArrayList<>();
                            groupList.add(row);
                            variantGroups.get(row.getM2ORecord("template_id").getValue()).add(row);
                        }
                    } else if (row.hasField("competitor_id") && row.hasField("categ_id")) {
                        // The family is not on the audit line, so the competitor product is looked
                        // up to build the key.
                        OEDataRow compProdRow = new CompetitorProductDB(mContext).select(row.getM2ORecord("comp_product_id").getID());
                        String id = row.getM2ORecord("competitor_id").getValue() + "_" + row.getM2ORecord("categ_id").getValue() + "_" + compProdRow.getString("family").replace(" ", "_");
                        if (!(variantGroups.containsKey(id))) {
                            List<OEDataRow> groupList = new ArrayList<>();
                            groupList.add(row);
                            variantGroups.put(id, groupList);
                        } else {
                            List<OEDataRow> groupList = new ArrayList<>();
                            groupList.add(row);
                            variantGroups.get(id).add(row);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            // Builds one category tab per categ_id value. The first row of a category creates the
            // OEGroup, named through GroupColumn, which is fetched from ProductsDB only once. If
            // the category record cannot be browsed, that row is placed in no category tab and
            // appears only under ALL.
            for (OEDataRow row : mOriginalDataList) {
                if (!(groups.containsKey(row.getM2ORecord("categ_id").getValue()))) {
                    if (GroupColumn == null) {
                        GroupColumn = new ProductsDB(mContext).getModelColumn(GetGroupKey());
                    }
                    OEDataRow categ_row = row.getM2ORecord("categ_id").browse();
                    if (categ_row != null) {
                        String groupName = OEM2ORecord.CheckMany2OneFieldData(row, GroupColumn.getName());
                        groups.put(row.getM2ORecord("categ_id").getValue(), new OEGroup(row.getString("categ_id"), groupName));
                        groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                    }
                } else {
                    groups.get(row.getM2ORecord("categ_id").getValue()).get_childRows().add(row);
                }
            }

            // Every card also goes into the ALL tab, which setupDataHashMap places at position 0.
            AddtoAllGroup(mOriginalDataList);

        } catch (Exception e) {
            // Keeping the message in error makes onCreateView skip the save-on-back handler for
            // this failed screen.
            e.printStackTrace();
            error = e.getMessage();
            BaseFragment.ShowAlertDialog(mContext, "Config error!", e.getMessage() + " Check Configuration or contact support team.");
            // The screen is popped only when there is a back stack entry to pop.
            if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                scope.main().setOnBackPressed(null, null);
                scope.main().getSupportFragmentManager().popBackStack();
            }

            aLog.error("Error during Audit Product List creation and product filtering");
        }

        // Runs even when the block above failed, so the base fragment still sets up its tabs
        // before the screen is popped.
        try {
            LoadDataAndSetupTabs();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums today's delivered quantity of excRow's product over this retailer's orders. A line in
     * the same UOM as excRow adds qty_delivered as it is. Any other UOM, or an excRow without
     * uom_id, multiplies by the order UOM's factor_inv; for example 2 delivered with factor_inv 12
     * adds 24. A UOM without factor_inv adds nothing, and any exception returns 0.
     */
    private int updateInwardValue(OEDataRow excRow) {
        int qty = 0;
        try {
            // The order date is converted to local time and cut to yyyy-mm-dd so that it can be
            // compared with OEDate.getLocalDay.
            List<OEDataRow> resultOrders = new OrdersDB(mContext).selectRaw("partner_id = " + bundle.getInt("retailer_id") + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
            for (OEDataRow order_item : resultOrders) {
                List<OEDataRow> orderItems = new OrderItemDB(mContext).selectRaw("order_id = " + order_item.getInt("id") + " and product_id = " + excRow.getM2ORecord("product_id").getID());
                for (OEDataRow orderItem : orderItems) {
                    if (excRow.hasField("uom_id") && excRow.getM2ORecord("uom_id").getID() == orderItem.getM2ORecord("product_uom").getID()) {
                        qty = qty + orderItem.getInt("qty_delivered");
                    } else {
                        OEDataRow factorRow = orderItem.getM2ORecord("product_uom").browse();
                        if (factorRow.hasField("factor_inv")) {
                            qty = qty + (orderItem.getInt("qty_delivered") * factorRow.getInt("factor_inv"));
                        }
                    }

                }
            }
            return qty;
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
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    /**
     * The search action opens the base fragment's offscreen search over name, default_code and
     * template_name.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        View search = menu.findItem(R.id.menu_base_tab_fragment_search).getActionView();
        search.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                String searchHint = "Search by name or code";
                List<String> searchKey = Arrays.asList("name", "default_code", "template_name");
                showOffscreenSearchLayout(searchHint, searchKey);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both options are set before super.onCreateView builds the tab layout.
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);
        mView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the layout directly when the base class returned no view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);
        }
        try {
            lastValue = 0;

            setHasOptionsMenu(true);

            // A temporary handler: later in this method it is replaced by the save and summary
            // handler when onCreate succeeded, or cleared when onCreate failed.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }, requireActivity());

            // Hides the activity's own search view; this screen searches through its options menu
            // item instead.
            View search = (View) new AppScope(mContext).main().searchView;
            search.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }

        TextView submitBtn = mView.findViewById(R.id.submit);
        countTv = mView.findViewById(R.id.countTv);
        // Kept invisible, though RefreshPageData still updates its "completed/mandatory" text.
        countTv.setVisibility(View.INVISIBLE);
        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");
        add_competitor_button = mView.findViewById(R.id.add_competitor_button);
        add_competitor_button.setVisibility(View.GONE);


        // Position 0 is always the ALL tab, because setupDataHashMap adds AllGroup first, so the
        // competitor button appears only on category tabs. Both callbacks also copy the tab's
        // category into selectedCategID from its first child row. An installed-module check at the
        // end hides the button again when feature_competitor is missing.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled repeats the same logic so the button and selectedCategID follow
                // the tab during a swipe, not only once the page settles.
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
            public void onPageSelected(int position) {
                // The row objects are shared between the ALL tab and the category tabs, so the
                // pages are refreshed to show quantities typed on another tab.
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

        add_competitor_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompetitorPopup();
            }
        });


        if (!ModulesConfig.IsInstalled("feature_competitor", mContext)) {
            add_competitor_button.setVisibility(View.GONE);
        }

        // With the search layout closed, back saves all lines and shows the summary. With it open,
        // back only closes the search and recounts the completed lines.
        if (error.equalsIgnoreCase("")) {
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (IsSearchVisible() == View.GONE) {
                        try {
                            submitAuditSession();
                            showSummaryPopUp(mContext, auditSessionID, yesCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            hideOffScreenSearchLayout();
                            RefreshPageData();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, requireActivity());
        } else {
            scope.main().setOnBackPressed(null, null);
        }

        // Does the same as back: writes every row to the database first so the summary, which
        // reads the database, shows the latest values.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Opens a popup with two spinners. The competitor spinner lists only competitors that have an
     * active product in selectedCategID. Choosing a competitor reloads the product spinner with
     * that competitor's active products in the same category. Submit creates a line unless one
     * already exists for that session, product, competitor and checkpoint.
     */
    private void showCompetitorPopup() {
        View competitionFilterPopup = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.competition_popup, null);
        ModifiedSearchableSpinner competitorSpinner = competitionFilterPopup.findViewById(R.id.competitorSpinner);
        ModifiedSearchableSpinner competitorProductSpinner = competitionFilterPopup.findViewById(R.id.competitorProductSpinner);
        Button cancelBtn = competitionFilterPopup.findViewById(R.id.btnCancel);
        Button submitBtn = competitionFilterPopup.findViewById(R.id.btnSubmit);

        List<SpinnerObject> competitorObjects = new ArrayList<>();
        try {
            List<OEDataRow> competitorProduct = new ArrayList<>();
            List<Integer> competitorList = new ArrayList<>();
            competitorProduct = new CompetitorProductDB(mContext).selectRaw("categ_id = " + selectedCategID + " and active = 'true'");
            for (OEDataRow row : competitorProduct) {
                if (row.hasField("competitor_id")) {
                    int compID = row.getM2ORecord("competitor_id").getID();
                    if (!competitorList.contains(compID)) {
                        competitorList.add(compID);
                    }
                }
            }

            // The placeholder sits at index 0 with id "0", so choosing it leaves selectedCompID at
            // 0.
            competitorObjects.add(new SpinnerObject("0", "Select Competitor"));

            List<OEDataRow> competitorRows = new ArrayList<>();
            // A list such as [3, 7] prints as "[3, 7]"; removing the brackets gives "3, 7" for the
            // in clause.
            competitorRows = new CompetitorDB(mContext).selectRaw("id in (" + competitorList.toString().replace("[", "").replace("]", "") + ")");
            for (OEDataRow row : competitorRows) {
                if (row.hasField("name")) {
                    competitorObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        competitorSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, competitorObjects));
        List<SpinnerObject> competitorProductObjects = new ArrayList<>();

        // Each selection clears competitorProductObjects and rebuilds it, so the previous
        // competitor's products never stay in the second spinner.
        competitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    String filters = "";
                    if (selectedCategID > 0) {
                        filters = " and categ_id = " + selectedCategID;
                    }
                    // Parsing the text form of the id accepts the string "0" of the placeholder as
                    // well as integer ids.
                    selectedCompID = Integer.parseInt("" + competitorObjects.get(i).getId());
                    List<OEDataRow> competitorProductSpinnerData = new CompetitorProductDB(mContext).selectRaw("active = 'true' and competitor_id = " + competitorObjects.get(i).getId() + filters);
                    competitorProductObjects.clear();
                    competitorProductObjects.add(new SpinnerObject(0, "Select Competitor Product"));
                    for (OEDataRow row : competitorProductSpinnerData) {
                        competitorProductObjects.add(new SpinnerObject(row.getInt("id"), row.getString("name") + " (" + row.getString("variant_name") + ")"));
                    }
                    competitorProductSpinner.setAdapter(new ArrayAdapter(mContext, R.layout.spinner_item_newui, competitorProductObjects));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        competitorProductSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The placeholder returns 0, which the submit button treats as no choice.
                selectedCompProdID = Integer.parseInt("" + competitorProductObjects.get(i).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The popup is full width and only as tall as its content; mainframe's foreground is
        // dimmed to alpha 220 while it is open and reset to 0 when it is dismissed.
        PopupWindow popupWindow = new PopupWindow(competitionFilterPopup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The duplicate case returns before dismiss, so the popup stays open for
                    // another choice; every other path, including an error, dismisses it.
                    if (selectedCompProdID > 0) {
                        String checkpointFilter = "";
                        if (planogramID > 0) {
                            checkpointFilter = " and checkpoint_id = " + planogramID;
                        }
                        // The checkpoint filter keeps the duplicate check inside the current
                        // checkpoint, the same scope as the lines on screen.
                        List<OEDataRow> prodLineRows = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + " and comp_product_id = " + selectedCompProdID + " and competitor_id = " + selectedCompID + checkpointFilter);
                        if (prodLineRows.size() > 0) {
                            Toast.makeText(mContext, "Competitor Product already exists.", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            OEDataRow compProdRow = new CompetitorProductDB(mContext).select(selectedCompProdID);
                            // needToRefresh is true here, so the new line is added to its tab and
                            // card at once.
                            createCompetitorAuditLine(compProdRow, true);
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

        // Posted to the drawer layout's queue so the popup is shown on the next UI pass with the
        // drawer layout as its parent view.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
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
     * Builds the OEValues of a competitor line, creates it and stores the new line id on
     * compProdRow as audit_answer_line_id. It then adds compProdRow to the card lists. With
     * needToRefresh true it also adds it to its tab and card. createAllAuditLines passes false
     * because it runs inside onCreate before groups and variantGroups are built;
     * refreshAfterCompetition reads both.
     */
    private void createCompetitorAuditLine(OEDataRow compProdRow, boolean needToRefresh) {
        /**
         * Create Audit line for Competitor Product
         */
        OEValues values = new OEValues();

        values.put("session_id", auditSessionID);
        if (planogramID > 0) {
            values.put("checkpoint_id", planogramID);
            try {
                OEDataRow checkpointRow = new PlanogramDB(mContext).select(planogramID);
                if (checkpointRow != null) {
                    if (checkpointRow.hasField("type")) {
                        values.put("checkpoint_type", checkpointRow.getString("type"));
                    }
                    if (checkpointRow.hasField("name")) {
                        values.put("checkpoint_name", checkpointRow.getString("name"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The "id" of compProdRow is the competitor product's id, not an audit line id; the line
        // id is stored separately below.
        values.put("comp_product_id", compProdRow.getInt("id"));
        if (compProdRow.hasField("brand_id")) {
            values.put("brand_id", compProdRow.getM2ORecord("brand_id").getID());
        }
        if (compProdRow.hasField("categ_id")) {
            values.put("categ_id", compProdRow.getM2ORecord("categ_id").getID());
        }
        if (compProdRow.hasField("competitor_id")) {
            values.put("competitor_id", compProdRow.getM2ORecord("competitor_id").getID());
        }
        // Stays empty unless both category and competitor are known; otherwise it has the same
        // competitor_category_family form as the variantGroups keys, so the new line joins the
        // matching card.
        String groupId = "";
        if (compProdRow.hasField("categ_id") && compProdRow.hasField("competitor_id")) {
            try {
                OEDataRow compProd = new CompetitorProductDB(mContext).select(compProdRow.getInt("id"));
                groupId = compProdRow.getM2ORecord("competitor_id").getValue() + "_" + compProdRow.getM2ORecord("categ_id").getValue() + "_" + compProd.getString("family").replace(" ", "_");
                values.put("grouping_id", groupId);
            } catch (Exception e) {
                // A failed lookup is rethrown unchecked, so it leaves this method instead of
                // creating a line without a grouping_id.
                throw new RuntimeException(e);
            }
        }

        // A competitor product without priority is stored as priority 0, which puts it in no
        // priority bucket of fetchScoreJSONObj.
        if (compProdRow.hasField("priority")) {
            values.put("priority", compProdRow.getInt("priority"));
        } else {
            values.put("priority", 0);
        }

        String productName = compProdRow.getString("name");

        // If config_json names an attribute and the product's attribute_json has that key, the
        // line is named by its value; for example attr_name "size" with {"size":"500g"} gives the
        // name "500g". Any parse failure keeps the product name.
        try {
            String attr_name = "";
            if (auditMasterRow.hasField("config_json")) {
                JSONObject configJson = auditMasterRow.getJSON("config_json");
                if (configJson != null && configJson.has("attr_name")) {
                    attr_name = configJson.getString("attr_name");
                }
            }
            if (!attr_name.equalsIgnoreCase("") && compProdRow.hasField("attribute_json")) {
                JSONObject attrJson = compProdRow.getJSON("attribute_json");
                if (attrJson.has(attr_name)) {
                    productName = attrJson.getString(attr_name);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        values.put("name", productName);
        if (planogramID > 0) {
            values.put("checkpoint_id", planogramID);

            try {
                OEDataRow checkpointRow = new PlanogramDB(mContext).select(planogramID);
                if (checkpointRow != null) {
                    if (checkpointRow.hasField("type")) {
                        values.put("checkpoint_type", checkpointRow.getString("type"));
                    }
                    if (checkpointRow.hasField("name")) {
                        values.put("checkpoint_name", checkpointRow.getString("name"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (compProdRow.hasField("variant_name")) {
            values.put("variant_name", compProdRow.getString("variant_name"));
        }
        // Every new line starts as not available; typing a quantity later sets it to 1.
        values.put("availability", "0");
        try {
            // submitAuditSession updates competitor rows through this audit_answer_line_id.
            compProdRow.put("audit_answer_line_id", new RetailAuditLineDB(mContext).create(values));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
        }

        // A new grouping_id becomes a new card in mOriginalDataList and ALL. A grouping_id that
        // already has a card only gets tagged on the row, and its input appears in that card
        // through variantGroups.
        try {
            boolean categExists = false;
            for (OEDataRow listElement : mOriginalDataList) {
                if (listElement.hasField("grouping_id")) {
                    if (listElement.getString("grouping_id").equalsIgnoreCase(groupId)) {
                        categExists = true;
                        compProdRow.put("grouping_id", groupId);
                        break;
                    }
                }
            }

            if (!categExists) {
                compProdRow.put("grouping_id", groupId);
                mOriginalDataList.add(compProdRow);
                if (AllGroup != null) {
                    AllGroup.get_childRows().add(compProdRow);
                }
            }

            // Every new line goes into auditAnswersList whether or not it started a new card.
            auditAnswersList.add(compProdRow);
            if (needToRefresh) {
                refreshAfterCompetition(compProdRow);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Error while refreshing lines.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes every row in variantGroups back to its retail_audit_line record. It first creates the
     * session's lines when none exist, then computes each row's ms and sos inside its category. It
     * also recounts yesCount. Own products also get uom_json, built or copied according to
     * hasUOMSplit.
     */
    private void submitAuditSession() {
        List<OEDataRow> retailAditLineList = new ArrayList<>();

        String checkpointString = "";

        if (planogramID > 0) {
            checkpointString = " and checkpoint_id = " + planogramID;
        }

        try {
            retailAditLineList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + checkpointString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lines are created only once per session and checkpoint; later calls only update.
        if (retailAditLineList.size() == 0) {
            createAllAuditLines();
        }

        // Groups all card rows by category id so that each row's share can be taken against its
        // category's totals.
        summaryMapping = new HashMap<>();

        List<OEDataRow> allProducts = new ArrayList<>();

        for (Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            allProducts.addAll(entry.getValue());
        }

        for (OEDataRow row : allProducts) {
            if (summaryMapping.containsKey(row.getM2ORecord("categ_id").getID())) {
                summaryMapping.get(row.getM2ORecord("categ_id").getID()).add(row);
            } else {
                List<OEDataRow> catLines = new ArrayList<>();
                catLines.add(row);
                summaryMapping.put(row.getM2ORecord("categ_id").getID(), catLines);
            }
        }

        yesCount = 0;


        // yesCount counts priority 5 lines whose availability is "1". The summary popup
        // receives it.
        for (Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            for (OEDataRow row : entry.getValue()) {
                if (row.hasField("availability")) {
                    if (!row.getString("availability").equalsIgnoreCase("")) {
                        if (row.getString("availability").equalsIgnoreCase("1")) {
                            if (row.hasField("priority")) {
                                if (row.getInt("priority") == 5) {
                                    yesCount++;
                                }
                            }
                        }
                    }
                }

                // ms and sos are the row's share of its category's volume and front_facing totals,
                // in percent. For example volumes 30 and 90 give 30 * 100 / 120 = 25.0 for the
                // first row, which MathHelper.roundConfig then rounds. A category whose total is 0
                // sets 0 on every row, so no division by zero occurs.
                if (summaryMapping.containsKey(row.getM2ORecord("categ_id").getID())) {
                    int totalVolume = 0;
                    int totalFacing = 0;

                    for (OEDataRow categRow : summaryMapping.get(row.getM2ORecord("categ_id").getID())) {
                        if (categRow.hasField("volume")) {
                            totalVolume = totalVolume + categRow.getInt("volume");
                        }

                        if (categRow.hasField("front_facing")) {
                            totalFacing = totalFacing + categRow.getInt("front_facing");
                        }
                    }

                    if (totalVolume > 0) {
                        if (row.hasField("volume")) {
                            // volume * 100 is multiplied as an int before the float division, so
                            // only the division keeps a fraction.
                            double ms = (double) ((float) (row.getInt("volume") * 100) / totalVolume);
                            row.put("ms", MathHelper.roundConfig("" + ms));
                        } else {
                            row.put("ms", 0);
                        }
                    } else {
                        row.put("ms", 0);
                    }

                    if (totalFacing > 0) {
                        if (row.hasField("front_facing")) {
                            // Same as ms but over front_facing; for example facings 1 and 3 give 1
                            // * 100 / 4 = 25.0 for the first row.
                            double sos = (double) ((float) (row.getInt("front_facing") * 100) / totalFacing);
                            row.put("sos", MathHelper.roundConfig("" + sos));
                        } else {
                            row.put("sos", 0);
                        }
                    } else {
                        row.put("sos", 0);
                    }
                }

                // Missing volume or availability are written as 0, while the other fields are
                // written only when the row has them, leaving the stored value otherwise.
                OEValues values = new OEValues();

                if (row.hasField("volume")) {
                    values.put("volume", row.getString("volume"));
                } else {
                    values.put("volume", 0);
                }
                if (row.hasField("availability")) {
                    values.put("availability", row.getInt("availability"));
                } else {
                    values.put("availability", 0);
                }
                if (row.hasField("front_facing")) {
                    values.put("front_facing", row.getString("front_facing"));
                }
                if (row.hasField("closing_qty")) {
                    values.put("closing_qty", row.getString("closing_qty"));
                }
                if (row.hasField("inward_qty")) {
                    values.put("inward_qty", row.getString("inward_qty"));
                }
                // uom_json and batch data are written for own products only, never for rows with
                // competitor_id.
                if (!row.hasField("competitor_id")) {
                    if (!hasUOMSplit) {

                        try {
                            // For uom_name "Box", volume 4 and closing_qty 2 this builds
                            // {"opening":{"Box":4}}, plus "closing":{"Box":2} in the closing flow.
                            // Without uom_name the object stays empty and an empty uom_json is
                            // still written.
                            JSONObject uomJsonObj = new JSONObject();
                            if (row.hasField("uom_name")) {
                                if (row.hasField("volume")) {
                                    JSONObject openingJson = new JSONObject();
                                    openingJson.put(row.getString("uom_name"), row.getInt("volume"));
                                    uomJsonObj.put("opening", openingJson);
                                }
                                if (closingFlow) {
                                    if (row.hasField("closing_qty")) {
                                        JSONObject closingJson = new JSONObject();
                                        closingJson.put(row.getString("uom_name"), row.getInt("closing_qty"));
                                        uomJsonObj.put("closing", closingJson);
                                    }
                                }
                            }
                            values.put("uom_json", uomJsonObj);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (row.hasField("uom_json")) {
                            values.put("uom_json", row.getJSON("uom_json"));
                        }

                        if (row.hasField("batch_json")) {
                            values.put("batch_json", row.getJSONArray("batch_json"));
                        }

                        if (row.hasField("closing_batch_json")) {
                            values.put("closing_batch_json", row.getJSONArray("closing_batch_json"));
                        }
                    }
                }

                if (row.hasField("lod")) {
                    values.put("lod", row.getString("lod"));
                }
                if (row.hasField("lod_value")) {
                    values.put("lod_value", row.getString("lod_value"));
                }
                if (row.hasField("ms")) {
                    values.put("ms", row.getString("ms"));
                }
                if (row.hasField("sos")) {
                    values.put("sos", row.getString("sos"));
                }
                // Competitor rows added in this session are competitor product rows, whose "id" is
                // the product's id, so their line is updated through audit_answer_line_id; rows
                // read from retail_audit_line use their own id.
                if (row.hasField("competitor_id") && row.hasField("audit_answer_line_id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(values, row.getInt("audit_answer_line_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (row.hasField("id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(values, row.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Reads the saved lines of the session again, so only values already written by
     * submitAuditSession count. For each priority from 1 to 5 it counts lines and available lines,
     * and puts an integer percentage under "P1" to "P5". For example 3 available out of 4 priority
     * 5 lines gives "P5": 300 / 4 = 75. Priorities without lines are left out, and other priority
     * values are not counted.
     */
    private JSONObject fetchScoreJSONObj(int sessionID) {
        JSONObject scoreObj = new JSONObject();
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
            String checkpointString = "";

            if (planogramID > 0) {
                checkpointString = " and checkpoint_id = " + planogramID;
            }

            List<OEDataRow> retailAditLineList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionID + checkpointString);

            for (OEDataRow line : retailAditLineList) {
                if (line.hasField("priority")) {
                    if (line.getInt("priority") == 5) {
                        p5Count++;
                        if (line.hasField("availability")) {
                            if (line.getInt("availability") == 1) {
                                p5Yes++;
                            }
                        }
                    } else if (line.getInt("priority") == 4) {
                        p4Count++;
                        if (line.hasField("availability")) {
                            if (line.getInt("availability") == 1) {
                                p4Yes++;
                            }
                        }

                    } else if (line.getInt("priority") == 3) {
                        p3Count++;
                        if (line.hasField("availability")) {
                            if (line.getInt("availability") == 1) {
                                p3Yes++;
                            }
                        }
                    } else if (line.getInt("priority") == 2) {
                        p2Count++;
                        if (line.hasField("availability")) {
                            if (line.getInt("availability") == 1) {
                                p2Yes++;
                            }
                        }
                    } else if (line.getInt("priority") == 1) {
                        p1Count++;
                        if (line.hasField("availability")) {
                            if (line.getInt("availability") == 1) {
                                p1Yes++;
                            }
                        }
                    }

                }

            }


            // Integer division drops the fraction: 2 of 3 gives 200 / 3 = 66.
            if (p5Count > 0) {
                int percentScorePr5 = (p5Yes * 100) / (p5Count);
                scoreObj.put("P5", percentScorePr5);
            }

            if (p4Count > 0) {
                int percentScorePr4 = (p4Yes * 100) / (p4Count);
                scoreObj.put("P4", percentScorePr4);
            }

            if (p3Count > 0) {
                int percentScorePr3 = (p3Yes * 100) / (p3Count);
                scoreObj.put("P3", percentScorePr3);
            }

            if (p2Count > 0) {
                int percentScorePr2 = (p2Yes * 100) / (p2Count);
                scoreObj.put("P2", percentScorePr2);
            }

            if (p1Count > 0) {
                int percentScorePr1 = (p1Yes * 100) / (p1Count);
                scoreObj.put("P1", percentScorePr1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return scoreObj;

    }


    /**
     * Creates one retail_audit_line per audit master row in familiy_grouped_prods. The map set by
     * selectAuditProductInSequence is a LinkedHashMap, so groups follow query order, and inside a
     * group the TreeMap gives sequence order. Competitor rows are handed to
     * createCompetitorAuditLine without a refresh. Other rows are built here with product, brand,
     * category, UOM, template, priority, checkpoint and name.
     */
    private void createAllAuditLines() {
        OEDataRow checkpointRow = null;

        // The checkpoint record is read once here and reused for every line instead of once per
        // product.
        if (planogramID > 0) {
            try {
                checkpointRow = new PlanogramDB(mContext).select(planogramID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (String prodIds : familiy_grouped_prods.keySet()) {
            TreeMap<Long, OEDataRow> orderedProdRow = familiy_grouped_prods.get(prodIds);
            for (OEDataRow row : orderedProdRow.values()) {

                // The competitor product is loaded so its brand, category, competitor and family
                // are available; the audit master's priority overrides the product's own.
                if (row.hasField("comp_product_id")) {
                    try {
                        OEDataRow compProdRow = new CompetitorProductDB(mContext).select(row.getInt("comp_product_id"));
                        if (row.hasField("priority")) {
                            compProdRow.put("priority", row.getInt("priority"));
                        }

                        createCompetitorAuditLine(compProdRow, false);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    OEValues values = new OEValues();

                    values.put("session_id", auditSessionID);
                    // The query row's "id" comes from product_product, so it is stored as
                    // product_id.
                    if (row.hasField("id")) {
                        values.put("product_id", row.getInt("id"));
                    } else {
                        values.put("comp_product_id", row.getM2ORecord("comp_product_id").getID());
                    }
                    if (row.hasField("brand_id")) {
                        values.put("brand_id", row.getM2ORecord("brand_id").getID());
                    }
                    if (row.hasField("categ_id")) {
                        values.put("categ_id", row.getM2ORecord("categ_id").getID());
                    }
                    if (row.hasField("uom_name")) {
                        values.put("uom_name", row.getString("uom_name"));
                    }
                    if (row.hasField("uom_id")) {
                        values.put("uom_id", row.getM2ORecord("uom_id").getID());
                    }
                    // grouping_id is the template id, so the session query's group by gives one
                    // card per template, holding all its variants.
                    if (row.hasField("product_tmpl_id")) {
                        values.put("template_id", row.getM2ORecord("product_tmpl_id").getID());
                        values.put("grouping_id", row.getM2ORecord("product_tmpl_id").getID());
                    }
                    if (row.hasField("priority")) {
                        values.put("priority", row.getInt("priority"));
                    } else {
                        values.put("priority", 0);
                    }
                    if (row.hasField("indexPos")) {
                        values.put("indexPos", row.getInt("indexPos"));
                    }
                    if (planogramID > 0) {
                        values.put("checkpoint_id", planogramID);
                        if (checkpointRow != null) {
                            if (checkpointRow.hasField("type")) {
                                values.put("checkpoint_type", checkpointRow.getString("type"));
                            }
                            if (checkpointRow.hasField("name")) {
                                values.put("checkpoint_name", checkpointRow.getString("name"));
                            }
                        }
                    }

                    String productName = "";
                    if (row.hasField("name")) {
                        productName = row.getString("name");
                    } else if (row.hasField("comp_product_id")) {
                        try {
                            OEDataRow compProdRow = new CompetitorProductDB(mContext).select(row.getM2ORecord("comp_product_id").getID());
                            if (compProdRow != null) {
                                productName = compProdRow.getString("name");
                                row.put("name", productName);
                                row.put("competitor_id", compProdRow.getM2ORecord("competitor_id").getID());

                                if (compProdRow.hasField("attribute_json")) {
                                    row.put("attribute_json", compProdRow.getJSON("attribute_json"));
                                }
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // Same rule as in createCompetitorAuditLine: a configured attr_name found in
                    // attribute_json replaces the product name.
                    try {
                        String attr_name = "";
                        if (auditMasterRow.hasField("config_json")) {
                            JSONObject configJson = auditMasterRow.getJSON("config_json");
                            if (configJson != null && configJson.has("attr_name")) {
                                attr_name = configJson.getString("attr_name");
                            }
                        }
                        if (!attr_name.equalsIgnoreCase("") && row.hasField("attribute_json")) {
                            JSONObject attrJson = row.getJSON("attribute_json");
                            if (attrJson.has(attr_name)) {
                                productName = attrJson.getString(attr_name);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    values.put("name", productName);


                    // An empty variant name is not written.
                    if (row.hasField("variant_name")) {
                        if (!row.getString("variant_name").equalsIgnoreCase("")) {
                            values.put("variant_name", row.getString("variant_name"));
                        }
                    }
                    values.put("availability", "0");
                    try {
                        row.put("audit_answer_line_id", new RetailAuditLineDB(mContext).create(values));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    }


    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        //this method is used to inflate view and return a customized AdapterItemHolder
        // there is no need to set any value here
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tertiary_audit_list, parent, false);
        CartViewHolder templateItemHolder = new CartViewHolder(v);

        return templateItemHolder;
    }

    /**
     * Draws one card: the title is the template name, the row name, or for competitor rows the
     * competitor name or display_comp text, in teal with the competitor icon. Below the title it
     * adds one labelled quantity box for each row in the card's variantGroups entry. A row view
     * may arrive without a holder, in which case one is inflated here.
     */
    @Override
    public View CreateRecyclerListItemView(AdapterItemHolder itemHolder, OEDataRow rowData, boolean isHeader) {
        View cell;
        if (itemHolder == null) {
            cell = LayoutInflater.from(mContext).inflate(R.layout.tertiary_audit_list, null, false);
            itemHolder = new CartViewHolder(cell);
        }
        try {
            // Own-product cards show the template's name, and fall back to the line's name when
            // the template cannot be loaded.
            if (rowData.hasField("template_id")) {
                int tmplID = rowData.getM2ORecord("template_id").getID();
                OEDataRow tmplRow = new ProductTemplateDB(mContext).select(tmplID);
                if (tmplRow != null) {
                    ((CartViewHolder) itemHolder).variantName.setText(tmplRow.getString("name"));
                } else {
                    ((CartViewHolder) itemHolder).variantName.setText(rowData.getString("name"));
                }
            } else {
                ((CartViewHolder) itemHolder).variantName.setText(rowData.getString("name"));
            }

            if (rowData.hasField("competitor_id")) {
                OEDataRow competitorRow = new CompetitorDB(mContext).select(rowData.getM2ORecord("competitor_id").getID());
                OEDataRow compProdRow = new OEDataRow();
                if (rowData.hasField("comp_product_id")) {
                    compProdRow = new CompetitorProductDB(mContext).select(rowData.getM2ORecord("comp_product_id").getID());
                } else {
                    compProdRow = new CompetitorProductDB(mContext).select(rowData.getInt("id"));
                }
                String productText = "";
                if (competitorRow != null && competitorRow.hasField("name")) {
                    productText = competitorRow.getString("name");
                }
                // display_comp is a text template whose $$competitor, $$brand, $$family and $$code
                // parts are replaced from the competitor and competitor product, or removed when
                // the field is missing. For example "$$competitor - $$family" with competitor
                // "Alpha" and family "Gold" gives "Alpha - Gold". Without display_comp the card
                // shows the competitor's name.
                if (auditMasterRow.hasField("config_json")) {
                    JSONObject configJson = auditMasterRow.getJSON("config_json");
                    String display_comp = "";
                    if (configJson != null && configJson.has("display_comp")) {
                        display_comp = configJson.getString("display_comp");
                    }

                    if (!display_comp.equalsIgnoreCase("")) {
                        if (display_comp.contains("competitor")) {
                            if (competitorRow.hasField("name")) {
                                display_comp = display_comp.replace("$$competitor", competitorRow.getString("name"));
                            } else {
                                display_comp = display_comp.replace("$$competitor", "");
                            }
                        }
                        if (display_comp.contains("brand")) {
                            if (compProdRow.hasField("brand")) {
                                display_comp = display_comp.replace("$$brand", compProdRow.getString("brand"));
                            } else {
                                display_comp = display_comp.replace("$$brand", "");
                            }
                        }
                        if (display_comp.contains("family")) {
                            if (compProdRow.hasField("family")) {
                                display_comp = display_comp.replace("$$family", compProdRow.getString("family"));
                            } else {
                                display_comp = display_comp.replace("$$family", "");
                            }
                        }
                        if (display_comp.contains("code")) {
                            if (compProdRow.hasField("code")) {
                                display_comp = display_comp.replace("$$code", compProdRow.getString("code"));
                            } else {
                                display_comp = display_comp.replace("$$code", "");
                            }
                        }
                        productText = display_comp;
                    }
                }

                ((CartViewHolder) itemHolder).variantName.setText(productText);
                ((CartViewHolder) itemHolder).variantName.setTextColor(mContext.getResources().getColor(R.color.quantum_teal));
                ((CartViewHolder) itemHolder).competitorIcon.setVisibility(View.VISIBLE);
            } else {
                ((CartViewHolder) itemHolder).variantName.setTextColor(mContext.getResources().getColor(R.color.verydarkGrey));
                ((CartViewHolder) itemHolder).competitorIcon.setVisibility(View.GONE);
            }

            ((CartViewHolder) itemHolder).variantLayout.removeAllViews();
            // The input row is cleared first because holders are reused; the key is then rebuilt
            // in the same form as the variantGroups keys so that the card finds its own lines.
            String templateID = "";

            if (rowData.hasField("template_id")) {
                templateID = rowData.getM2ORecord("template_id").getValue();
            } else {
                OEDataRow compProdRow;
                if (rowData.hasField("comp_product_id")) {
                    compProdRow = new CompetitorProductDB(mContext).select(rowData.getM2ORecord("comp_product_id").getID());
                } else {
                    compProdRow = new CompetitorProductDB(mContext).select(rowData.getInt("id"));
                }
                templateID = rowData.getM2ORecord("competitor_id").getValue() + "_" + rowData.getM2ORecord("categ_id").getValue() + "_" + compProdRow.getString("family").replace(" ", "_");
            }

            for (int i = 0; i < variantGroups.get(templateID).size(); i++) {

                // New views are inflated on every bind, so each quantity box and its text watcher
                // belong only to this bind.
                OEDataRow prodRow = variantGroups.get(templateID).get(i);
                LayoutInflater variantRadio = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                RelativeLayout itemLayout = (RelativeLayout) variantRadio.inflate(R.layout.tertiary_audit_product_item, null);

                TextView variantTXV = itemLayout.findViewById(R.id.variantName);
                EditText stockValue = itemLayout.findViewById(R.id.stockValue);


                // Each box is labelled by the line name, or by the configured attribute value when
                // attr_name matches.
                if (prodRow.hasField("name")) {
                    String productName = prodRow.getString("name");
                    try {
                        String attr_name = "";
                        if (auditMasterRow.hasField("config_json")) {
                            JSONObject configJson = auditMasterRow.getJSON("config_json");
                            if (configJson != null && configJson.has("attr_name")) {
                                attr_name = configJson.getString("attr_name");
                            }
                        }
                        if (!attr_name.equalsIgnoreCase("") && prodRow.hasField("attribute_json")) {
                            JSONObject attrJson = prodRow.getJSON("attribute_json");
                            if (attrJson.has(attr_name)) {
                                productName = attrJson.getString(attr_name);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    variantTXV.setText(productName);
                }

                ((CartViewHolder) itemHolder).variantLayout.addView(itemLayout);

                // A positive volume is shown as it is; a volume of 0 shows "0" only when the line
                // is marked available, so a blank box means nothing was entered yet.
                if (prodRow.hasField("volume")) {
                    if (prodRow.getInt("volume") > 0) {
                        stockValue.setText(prodRow.getInt("volume") + "");
                    } else {
                        if (prodRow.getInt("volume") == 0 && prodRow.hasField("availability") && prodRow.getInt("availability") > 0) {
                            stockValue.setText("0");
                        }
                    }
                }

                // Writes the typed text into the shared row: a blank box sets availability 0,
                // anything else sets 1. Nothing is saved to the database until submitAuditSession
                // runs.
                stockValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        prodRow.put("volume", s.toString());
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


                // The border marks the priority: separate drawables for 3, 4 and 5, and a grey
                // border for any other priority of 0 or more.
                if (prodRow.hasField("priority")) {
                    if (prodRow.getInt("priority") == 3) {
                        stockValue.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_three)); //setting the border
                    } else if (prodRow.getInt("priority") == 4) {
                        stockValue.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_four)); //setting the border
                    } else if (prodRow.getInt("priority") == 5) {
                        stockValue.setBackground(mContext.getResources().getDrawable(R.drawable.border_priority_five)); //setting the border
                    } else if (prodRow.getInt("priority") >= 0) {
                        stockValue.setBackground(mContext.getResources().getDrawable(R.drawable.grey_border_slightly_rounded)); //setting the border
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemHolder.itemView;
    }

    /**
     * completedCount is recounted from variantGroups as the priority 5 rows whose
     * availability is 1.
     */
    private void RefreshPageData() {
        // The pages are redrawn before the count so that they match the rows the count reads.
        mViewPagerAdapter.notifyDataSetChanged();
        completedCount = 0;
        for (Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            for (OEDataRow row : entry.getValue()) {
                if (row.hasField("priority")) {
                    if (row.getInt("priority") == 5 && row.hasField("availability") && row.getInt("availability") == 1) {
                        completedCount++;
                    }
                }
            }
        }
        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");
    }

    @Override
    public void onListViewItemClicked(OEDataRow rowData) throws Exception {
    }

    /**
     * The base fragment's list data is the one row per card in mOriginalDataList.
     */
    @Override
    public void LoadData() throws Exception {
        setDataList(mOriginalDataList);
    }

    @Override
    protected String setFragmentTitle() {
        return "Products List";
    }

    /**
     * Runs the audit master query for auditMasterID and turns each cursor row into an OEDataRow
     * with an indexPos in query order. It fills productsList, familiy_grouped_prods, attributeIds
     * and the mandatory counts. It returns the first row of each product template. Every
     * collection it fills is reset first, so a rerun does not mix with an earlier result.
     */
    private List<OEDataRow> selectAuditProductInSequence() {
        List<OEDataRow> mRows = new ArrayList<>();
        Cursor crs = null;
        List<OEColumn> _modelColumns;
        List<Integer> tmpl_ids = new ArrayList<>();
        auditCompletedList = new HashMap<>();
        groups = new LinkedHashMap<>();
        attributeRows = new ArrayList<>();
        productsList = new ArrayList<>();
        familiy_grouped_prods = new HashMap<>();
        mandatoryCompleted = false;
        mandatoryProductsList = new HashMap<>();
        mandatoryProdsCount = 0;
        try {
            String checkpointString = "";

            if (planogramID > 0) {
                checkpointString = " and checkpoint_id = " + planogramID;
            }

            // Joins each audit master line to its product or competitor product. The saved answers
            // of this session and checkpoint join in through subquery A. coalesce merges the
            // product and competitor product sequence, category sequence and category, so both
            // kinds sort together by category sequence, then priority high to low, then product
            // sequence.
            String strSelectQuery = "" +
                    "SELECT A.id as audit_answer_line_id, A.availability as audit_available, A.volume, A.front_facing, A.lod,  A.lod_value, A.uom_json , A.batch_json,A.closing_batch_json, pp.*, pt.default_code as template_name, pp.name, aml.id as audit_line_id, aml.priority, aml.comp_product_id, pav.name as variant_name, " +
                    " uom.name as uom_name, " +
                    " coalesce(pp.sequence , coalesce(cp.sequence,0), 0) as merged_sequence, " +
                    " coalesce(pc.sequence , coalesce(cpc.sequence,0), 0) as merged_categ_seq, " +
                    " cp.competitor_id, cp.categ_id as comp_categ_id, " +
                    " cp.family as comp_family, " +
                    " coalesce(pp.categ_id , coalesce(cp.categ_id,0), 0) as categ_id " +
                    " from audit_master_line aml " +
                    " left join product_product pp on aml.product_id = pp.id " +
                    " LEFT JOIN product_uom as uom on uom.id = pp.uom_id " +
                    "  left join product_attribute_value pav on pp.variant_attr_id = pav.id " +
                    " left join (select ral.id, ral.product_id, ral.availability, ral.volume, ral.front_facing, ral.lod, ral.lod_value, coalesce(ral.competitor_id, 0) as competitor_id , ral.uom_json, ral.batch_json, ral.closing_batch_json from retail_audit_line ral where session_id = " + auditSessionID + checkpointString + " ) A on A.product_id = pp.id " +
                    " left join product_template pt on pp.product_tmpl_id = pt.id " +
                    " left join product_category pc on pp.categ_id = pc.id " +
                    " left join competitor_product cp on cp.id = aml.comp_product_id " +
                    " left join product_category cpc on cpc.id = cp.categ_id " +
                    " where audit_id = " +
                    auditMasterID +
                    " order by merged_categ_seq asc, aml.priority desc, merged_sequence asc";
            crs = this.db(getActivity()).RawQuery(strSelectQuery);
            OEDataRow row;
            // The model columns are extended with the query's aliases so that createRowData copies
            // those extra columns into each row.
            _modelColumns = db(getActivity()).getModelColumns();
            _modelColumns.addAll(db(getActivity()).getDefaultCols());
            _modelColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("audit_line_id", "Audit line id", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("audit_answer_line_id", "Audit Answer line id", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("priority", "Priority", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("audit_available", "Audit Available", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("volume", "volume", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("uom_json", "uom json", BaseFields.json()));
            _modelColumns.add(new OEColumn("batch_json", "batch json", BaseFields.jsonarray()));
            _modelColumns.add(new OEColumn("closing_batch_json", "closing batch json", BaseFields.varchar(500)));
            _modelColumns.add(new OEColumn("front_facing", "front_facing", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("lod", "lod", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("lod_value", "lod value", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("comp_product_id", "Competitor Product ID", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("competitor_id", "Competitor ID", BaseFields.integer()));
            _modelColumns.add(new OEColumn("comp_categ_id", "Competitor categ ID", BaseFields.integer()));
            _modelColumns.add(new OEColumn("comp_family", "Competitor Family", BaseFields.varchar(128)));
            _modelColumns.add(new OEColumn("merged_sequence", "Prod Sequence", BaseFields.integer()));

            int indexPos = 0;
            if (crs.moveToFirst()) {
                LinkedHashMap<String, TreeMap<Long, OEDataRow>> familiyProdsMap = new LinkedHashMap<>();

                do {
                    row = new OEDataRow();
                    for (OEColumn col : _modelColumns) {
                        row.put(col.getName(),
                                this.db(getActivity()).createRowData(col, crs));
                    }
                    // indexPos numbers the rows 0, 1, 2 in query order; it is stored on the line
                    // and also breaks ties inside sequenceKey.
                    row.put("indexPos", indexPos++);
                    row.put("qty", 0);

                    if (row.hasField("variant_attr_id")) {
                        if (!(this.attributeIds.contains(row.getM2ORecord("variant_attr_id").getID()))) {
                            this.attributeIds.add(row.getM2ORecord("variant_attr_id").getID());
                        }
                    }

                    // tmpl_ids keeps only the first row of each template in mRows.
                    if (row.hasField("product_tmpl_id")) {

                        if (!(tmpl_ids.contains(row.getM2ORecord("product_tmpl_id").getID()))) {
                            tmpl_ids.add(row.getM2ORecord("product_tmpl_id").getID());
                            mRows.add(row);
                        }
                    }

                    productsList.add(row);

                    // competitor rows are grouped by competitor, category and family; own products by template
                    String itemGroupID;
                    if (row.hasField("comp_product_id")) {
                        // Competitor keys use the competitor and its category ids plus the family
                        // with spaces as underscores, for example competitor 4, category 9 and
                        // family "Gold Plus" give "4_9_Gold_Plus".
                        itemGroupID = row.getInt("competitor_id") + "_" + row.getInt("comp_categ_id") + "_" + row.getString("comp_family").replace(" ", "_");
                    } else {
                        itemGroupID = row.getM2ORecord("product_tmpl_id").getID() + "";
                    }

                    int sequence = 0;
                    if (row.hasField("merged_sequence")) {
                        // For example sequence 3 and indexPos 7 give the key 3 * 4294967296 + 7 =
                        // 12884901895, above every key of sequence 2 and below every key of
                        // sequence 4.
                        sequence = row.getInt("merged_sequence");
                    }
                    // The key holds the sequence and then indexPos, so products of one group that
                    // share a sequence each keep their own entry, in query order.
                    long sequenceKey = ((long) sequence << 32) + row.getInt("indexPos");

                    if (familiyProdsMap.containsKey(itemGroupID)) {
                        // The TreeMap orders a group's products by merged_sequence ascending.
                        familiyProdsMap.get(itemGroupID).put(sequenceKey, row);
                    } else {
                        TreeMap<Long, OEDataRow> prodItems = new TreeMap<>();
                        prodItems.put(sequenceKey, row);
                        familiyProdsMap.put(itemGroupID, prodItems);
                    }

                    if (row.hasField("id")) {
                        if (product_ids.equalsIgnoreCase("")) {
                            product_ids = product_ids + row.getInt("id");
                        } else {
                            product_ids = product_ids + "," + row.getInt("id");
                        }
                    }

                    // A priority 5 row counts as mandatory; it also counts as completed when the
                    // session already has an answer for it.
                    if (row.hasField("priority")) {
                        if (row.getInt("priority") == 5) {
                            mandatoryProdsCount++;
                            if (row.hasField("audit_available")) {
                                completedCount++;
                            }
                        }
                    }

                } while (crs.moveToNext());
                // Assigned only when the cursor had rows; otherwise familiy_grouped_prods stays
                // the empty map set at the start.
                familiy_grouped_prods = familiyProdsMap;
            }
            // On an exception the catch below closes the cursor instead, if it is still open.
            crs.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
            if (crs != null && !crs.isClosed()) {
                crs.close();
            }
        }


        try {
            // Loads the collected variant attribute values ordered by their sequence.
            attributeRows = new ProductAttributeValuesDB(mContext).selectRaw("id in (" + this.attributeIds.toString().replace("[", "").replace("]", "") + ") order by sequence");

        } catch (Exception e) {
            e.printStackTrace();

        }
        return mRows;
    }

    /**
     * Creates the "ALL" group on first use and appends every row given, so calling it twice with
     * the same rows lists them twice.
     */
    private void AddtoAllGroup(List<OEDataRow> ldata) {
        if (AllGroup == null) {
            AllGroup = new OEGroup("default_all_collection_group", "ALL");
        }
        AllGroup.get_childRows().addAll(ldata);
    }

    /**
     * ALL is added first so that tab position 0 is the ALL tab, which the page listener relies on;
     * the categories follow in the order of groups.
     */
    @Override
    public void setupDataHashMap() throws Exception {
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);

        for (OEGroup item : groups.values()) { // group values
            mOriginalDataHashMap.add(item);
        }
    }

    /**
     * Holds a card's title, its competitor icon and the horizontal row that
     * CreateRecyclerListItemView fills with quantity boxes; binding simply redraws the card
     * through that method.
     */
    public class CartViewHolder extends AdapterItemHolder {
        TextView variantName;
        LinearLayout variantLayout;
        ImageView competitorIcon;


        public CartViewHolder(View itemView) {
            super(itemView);
            variantName = itemView.findViewById(R.id.variantName);
            competitorIcon = itemView.findViewById(R.id.competitorIcon);
            variantLayout = itemView.findViewById(R.id.variantLayout);
            variantLayout.setOrientation(LinearLayout.HORIZONTAL);

        }


        @Override
        public void bindViewHolder(OEDataRow record) {
            CreateRecyclerListItemView(this, record, false);
        }
    }

    /**
     * Reads the saved lines of the session from the database, so submitAuditSession must run first
     * for edits to show. Own-product lines are grouped by template id. Competitor lines are
     * grouped by their display_comp text, or by grouping_id when that text is empty. Each group
     * becomes a card listing name, variant and quantity. Closing the popup also leaves the screen.
     */
    private void showSummaryPopUp(Context context, int sessionID, int yesCount) throws Exception {
        View popupView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.terrtiary_audit_summary_popup, null);
        Button btnCloseButton = (Button) popupView.findViewById(R.id.closeButton);
        TextView volumeHeading = (TextView) popupView.findViewById(R.id.volumeHeading);

        LinearLayout dataLayout = (LinearLayout) popupView.findViewById(R.id.dataLayout);
        volumeHeading.setText("Quantity");

        PopupWindow window = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        String checkpointString = "";
        if (planogramID > 0) {
            checkpointString = " and checkpoint_id = " + planogramID;
        }

        // Lines come newest first; the template's name is read as categ_name and heads the
        // own-product groups.
        Cursor crs = new RetailAuditLineDB(mContext).RawQuery("select pt.name as categ_name, ral.* from retail_audit_line ral " +
                " left join product_template pt on ral.template_id = pt.id  " +
                " left join product_product pp on ral.product_id = pp.id " +
                " left join product_category pc on pp.categ_id = pc.id " +
                " left join competitor_product cp on cp.id = ral.comp_product_id" +
                " where session_id = " + sessionID + checkpointString + " order by id desc");

        RetailAuditLineDB auditlinesdb = new RetailAuditLineDB(mContext);
        new RetailAuditSessionDB(mContext).select(sessionID);
        List<OEDataRow> summaryRows = new ArrayList<>();
        List<OEColumn> _modelColumns;
        _modelColumns = auditlinesdb.getModelColumns();
        _modelColumns.addAll(auditlinesdb.getDefaultCols());
        _modelColumns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));
        OEDataRow row;

        if (crs.moveToFirst()) {
            do {
                row = new OEDataRow();
                for (OEColumn col : _modelColumns) {
                    row.put(col.getName(),
                            auditlinesdb.createRowData(col, crs));
                }

                summaryRows.add(row);
            } while (crs.moveToNext());
        }

        crs.close();

        dataLayout.removeAllViews();
        // A local map that hides the field of the same name; its LinkedHashMap keeps the groups in
        // the order their first line appears.
        LinkedHashMap<String, List<OEDataRow>> summaryMapping = new LinkedHashMap<>();

        for (OEDataRow listElement : summaryRows) {
            if (listElement.hasField("template_id")) {
                if (summaryMapping.containsKey(listElement.getM2ORecord("template_id").getID() + "")) {
                    summaryMapping.get(listElement.getM2ORecord("template_id").getID() + "").add(listElement);
                } else {
                    List<OEDataRow> templItems = new ArrayList<>();
                    templItems.add(listElement);
                    summaryMapping.put(listElement.getM2ORecord("template_id").getID() + "", templItems);
                }
            } else {
                OEDataRow compRow = new CompetitorDB(mContext).select(listElement.getM2ORecord("competitor_id").getID());
                OEDataRow compProdRow = new CompetitorProductDB(mContext).select(listElement.getM2ORecord("comp_product_id").getID());

                String productText = "";

                if (auditMasterRow.hasField("config_json")) {
                    JSONObject configJson = auditMasterRow.getJSON("config_json");
                    String display_comp = "";
                    if (configJson != null && configJson.has("display_comp")) {
                        display_comp = configJson.getString("display_comp");
                    }


                    if (compProdRow != null && compRow != null && !display_comp.equalsIgnoreCase("")) {
                        if (display_comp.contains("competitor")) {
                            if (compRow.hasField("name")) {
                                display_comp = display_comp.replace("$$competitor", compRow.getString("name"));
                            } else {
                                display_comp = display_comp.replace("$$competitor", "");
                            }
                        }
                        if (display_comp.contains("brand")) {
                            if (compProdRow.hasField("brand")) {
                                display_comp = display_comp.replace("$$brand", compProdRow.getString("brand"));
                            } else {
                                display_comp = display_comp.replace("$$brand", "");
                            }
                        }
                        if (display_comp.contains("family")) {
                            if (compProdRow.hasField("family")) {
                                display_comp = display_comp.replace("$$family", compProdRow.getString("family"));
                            } else {
                                display_comp = display_comp.replace("$$family", "");
                            }
                        }
                        if (display_comp.contains("code")) {
                            if (compProdRow.hasField("code")) {
                                display_comp = display_comp.replace("$$code", compProdRow.getString("code"));
                            } else {
                                display_comp = display_comp.replace("$$code", "");
                            }
                        }

                        // comp_categ_name is stored only when display_comp gave text; it heads the
                        // competitor groups further down.
                        listElement.put("comp_categ_name", display_comp);
                    }

                    productText = display_comp;
                }

                // With no display_comp, competitor lines are grouped by grouping_id instead.
                if (productText.equalsIgnoreCase("")) {
                    productText = listElement.getString("grouping_id");
                }

                if (summaryMapping.containsKey(productText)) {
                    summaryMapping.get(productText).add(listElement);
                } else {
                    List<OEDataRow> compItems = new ArrayList<>();
                    compItems.add(listElement);
                    summaryMapping.put(productText, compItems);
                }
            }

        }

        // catName and count run across all groups, so a heading is shown on the first line overall
        // and then only when the name changes from the previous line.
        String catName = "";
        int count = 0;
        for (Map.Entry<String, List<OEDataRow>> entry : summaryMapping.entrySet()) {

            LayoutInflater categLayoutInflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout categLayout = (LinearLayout) categLayoutInflater.inflate(R.layout.smile_volume_categ_card, null);

            for (OEDataRow row2 : entry.getValue()) {
                count++;


                LayoutInflater inflaterr = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                LinearLayout OrderLines = (LinearLayout) inflaterr.inflate(R.layout.tertiary_audit_summary_list_item, null);

                TextView productNameTxv = (TextView) OrderLines.findViewById(R.id.productName);
                TextView volumeValueTxv = (TextView) OrderLines.findViewById(R.id.volumeValue);
                TextView categoryNameTxv = (TextView) OrderLines.findViewById(R.id.categoryName);


                if (row2.hasField("name")) {
                    String prodName = row2.getString("name");
                    if (row2.hasField("variant_name")) {
                        prodName = prodName + " - " + row2.getString("variant_name");
                    }
                    productNameTxv.setText(prodName);
                } else {
                    productNameTxv.setText("Error Product Name");
                }


                if (row2.hasField("competitor_id")) {
                    productNameTxv.setTextColor(mContext.getResources().getColor(R.color.login));
                } else {
                    productNameTxv.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                }


                // The stored volume is shown as it is; a line without volume shows "0".
                if (row2.hasField("volume")) {
                    volumeValueTxv.setText(row2.getString("volume"));
                } else {
                    volumeValueTxv.setText("0");
                }

                if (count == 1) {
                    if (row2.hasField("categ_name")) {
                        categoryNameTxv.setText(row2.getString("categ_name"));
                        catName = row2.getString("categ_name");
                    } else if (row2.hasField("competitor_id")) {
                        OEDataRow competitorRow = new CompetitorDB(mContext).select(row2.getM2ORecord("competitor_id").getID());
                        categoryNameTxv.setText(competitorRow.getString("name"));
                        catName = competitorRow.getString("name");
                    }

                } else {
                    if (row2.hasField("categ_name")) {
                        if (catName.equalsIgnoreCase(row2.getString("categ_name"))) {
                            categoryNameTxv.setVisibility(View.GONE);
                        } else {
                            categoryNameTxv.setText(row2.getString("categ_name"));
                            catName = row2.getString("categ_name");
                            categoryNameTxv.setVisibility(View.VISIBLE);
                        }
                    } else if (row2.hasField("comp_categ_name")) {
                        String newCatName = row2.getString("comp_categ_name");
                        if (catName.equalsIgnoreCase(newCatName)) {
                            categoryNameTxv.setVisibility(View.GONE);
                        } else {
                            categoryNameTxv.setText(newCatName);
                            catName = newCatName;
                            categoryNameTxv.setVisibility(View.VISIBLE);
                        }
                    } else if (row2.hasField("competitor_id")) {
                        OEDataRow competitorRow = new CompetitorDB(mContext).select(row2.getM2ORecord("competitor_id").getID());
                        String newCatName = competitorRow.getString("name");
                        if (catName.equalsIgnoreCase(newCatName)) {
                            categoryNameTxv.setVisibility(View.GONE);
                        } else {
                            categoryNameTxv.setText(newCatName);
                            catName = newCatName;
                            categoryNameTxv.setVisibility(View.VISIBLE);
                        }
                    }
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so these margins do not scale with screen density.
                params.setMargins(8, 12, 8, 8);
                OrderLines.setLayoutParams(params);
                categLayout.addView(OrderLines);

            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 12, 8, 8);
            categLayout.setLayoutParams(params);
            dataLayout.addView(categLayout);

        }

        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                window.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

            }
        });
        window.setFocusable(true);
        // Closing resets the dimmed foreground, removes the screen's back handler and then calls
        // back, which leaves the audit list.
        btnCloseButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {

                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);

                window.dismiss();
                scope.main().searchView.setOnSearchClickListener(null);
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();

            }
        });
        // Any dismissal, including a tap outside the focusable popup, clears the dimmed
        // foreground.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                window.dismiss();

            }
        });
    }

    /**
     * Places a newly created competitor line on screen. With no cards left, it deletes the session
     * and its lines, leaves the screen and throws. Otherwise it adds the row to its category tab
     * when no child there has its grouping_id. It then adds the row to variantGroups under
     * grouping_id, so an existing card gets a new box, and refreshes the pager and tab titles.
     */
    private void refreshAfterCompetition(OEDataRow rowData) throws Exception {
        if (mOriginalDataList.size() == 0) {
            try {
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
        boolean categExists = false;

        String groupName = rowData.getString("grouping_id");

        // groups is keyed by the categ_id text value, so the line's category must already have a
        // tab; the competitor popup only offers products of the current tab's category.
        for (OEDataRow listElement : groups.get(rowData.getM2ORecord("categ_id").getValue()).get_childRows()) {
            if (listElement.hasField("grouping_id") && listElement.getString("grouping_id").equalsIgnoreCase(groupName)) {
                categExists = true;
            }
        }

        if (!categExists) {
            groups.get(rowData.getM2ORecord("categ_id").getValue()).get_childRows().add(rowData);
        }

        if (!(variantGroups.containsKey(groupName))) {
            List<OEDataRow> groupList = new ArrayList<>();
            groupList.add(rowData);
            variantGroups.put(groupName, groupList);
        } else {
            variantGroups.get(groupName).add(rowData);
        }


        // Both the pages and the tab titles are refreshed, since a new card changes what a tab
        // holds.
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPagerAdapter.updateTabTitles();
    }

}
