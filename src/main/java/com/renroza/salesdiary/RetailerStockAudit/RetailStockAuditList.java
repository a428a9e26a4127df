/*
 * Shows the territory products of one retailer stock audit so the user can count stock, either per
 * unit of measure or per batch date, and saves the counts as retailer product stock rows under the
 * audit master. onCreate reads the arguments, works out the distributor and territory, refreshes
 * recommended quantities and loads the product rows through selectTerritoryProductInSequence,
 * which also fills the static uomRows, mandatoryProductIds and the "Mandatory" group. In batch
 * mode it also seeds batchWiseStocks from stored rows. LoadData then resolves the pricelist and
 * reloads. CreateRecyclerListItemView binds each row and writes edits back into the row objects.
 * The summary button folds in the last edit, records unfinished mandatory rows and opens
 * AuditSummaryPopup, whose submit creates, updates or deletes the stock rows.
 */
package com.renroza.salesdiary.RetailerStockAudit;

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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockDB;
import com.renroza.salesdiary.RetailerStock.RetailerStockPopupAdapter;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResPartnerDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailStockAuditList  extends BaseTabLayoutFragment {

    /**
     * retailer_id is set only in LoadData. territory_id and distributor_id start from the
     * arguments and are then overwritten by the user's role or by the beat plan, both in onCreate
     * and in LoadData.
     */
    int retailer_id = 0, territory_id, distributor_id, beat_plan_id, beat_schedule_id;
    OEDataRow retailerRow;
    boolean unscheduled_visit = false;
    Bundle bundle;
    /**
     * audit_mid is the audit master id, taken from the long "master_id" argument. beatplanid (set
     * in onCreate) and beat_plan_id (set in LoadData) are both read from the same "beat_plan_id"
     * argument.
     */
    int pricelist_id = 0, audit_mid, beatplanid;
    /**
     * auditMasterRow's "status" picks the phase everywhere in this class: "closing" means a
     * closing count, any other value means an opening count, and "draft" also hides the inward and
     * closing columns of the summary.
     */
    OEDataRow pricelist_row, auditMasterRow;
    /**
     * Items of the resolved pricelist. While this list is non-empty, every product row loaded by
     * selectTerritoryProductInSequence goes through MergePricelistValues.
     */
    List<OEDataRow> pricelistitems = new ArrayList<>();
    /**
     * Set only while feature_strict_pricelist is on. invalid_price_message then gathers one line
     * per problem product, each starting with a newline.
     */
    boolean invalidPricelist = false;
    String invalid_price_message = "", last_audit_date;
    /**
     * Group shown as the "Mandatory" tab. It is set back to null at the start of every product
     * load and is created again only when a mandatory product turns up.
     */
    private OEGroup smartcart = null;
    boolean feature_strict_pricelist = false;
    /**
     * One OEGroup per product cursor row. Its child rows are the units of the product's unit
     * category and carry the entered "qty" per unit. A product row finds its group through its
     * "index" field.
     */
    public static List<OEGroup> uomRows;
    /**
     * Filled from mOriginalDataList just before the summary opens. AuditSummaryPopup reads it as
     * the source of the rows to save.
     */
    public static List<OEDataRow> productsList;

    /**
     * lastRow, lastValue, lastpos and lastQtyTxv record the most recent unit text edit. The
     * summary button applies it, because the total is otherwise recomputed only when the input
     * loses focus.
     */
    OEDataRow lastRow;
    /**
     * Maps a product id to its batch rows. Each batch row holds batch_date, qty and uom_id, and in
     * a closing audit also the opening count under stockAuditQty.
     */
    public HashMap<Integer, List<OEDataRow>> batchWiseStocks;
    /**
     * Despite the name, this holds the "index" positions of mandatory rows in mOriginalDataList,
     * not product ids.
     */
    public static List<Integer> mandatoryProductIds;
    /**
     * The mandatory positions whose row has no qty or a qty of zero. It is rebuilt each time the
     * summary button is pressed.
     */
    public static List<Integer> notcompletedMandatoryIds;
    public static boolean mandatoryCompleted = false;
    private static boolean noStockUpdated = false;
    /**
     * Batch rows currently shown in the batch popup, taken from its adapter. The popup's OK button
     * stores them into batchWiseStocks.
     */
    List<OEDataRow> retailerStocks;
    String error = "";
    /**
     * Makes sure the territory product download is started at most once per fragment instance.
     */
    private boolean productDownloadCalled = false;
    int lastValue, lastpos, existing_audit_id;
    /**
     * When on, rows of a non-closing audit show the price mismatch checkbox and price input.
     */
    private boolean priceCheckFeature = false;
    TextView lastQtyTxv;
    /**
     * Switches the screen between per-unit inputs and per-batch entry. When on, the product query
     * also skips the join to stored stock rows, and the stored counts come through batchWiseStocks
     * instead.
     */
    private boolean feature_retailer_stock_batchdate = false;


    /**
     * Sets up the audit before any view exists. The order is: read the arguments, resolve the
     * distributor, recompute recommended quantities, load the product rows, download products if
     * none are found, and in batch mode copy stored batch counts into batchWiseStocks. Any
     * exception ends setup early with a toast and a log entry, so later steps such as batch
     * seeding are then skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These lists are static and outlive a single fragment, so each new audit screen clears
        // what a previous one left behind.
        uomRows = new ArrayList<>();
        batchWiseStocks = new HashMap<>();
        mandatoryCompleted = false;
        productsList = new ArrayList<>();
        mandatoryProductIds = new ArrayList<>();
        scope = new AppScope(getActivity());
        feature_strict_pricelist = ModulesConfig.IsInstalled("feature_strict_pricelist", mContext);
        AllowDrag = false;
        isRecyclerView = true;
        setHasOptionsMenu(true);
        try {
            bundle = getArguments();
            // Each id falls back to 0 when its argument is absent. Zero means "not known yet" for
            // the resolution steps below.
            territory_id = 0;
            if (bundle != null && bundle.containsKey("territory_id")) {
                territory_id = bundle.getInt("territory_id");
            }
            distributor_id = 0;
            if (bundle != null && bundle.containsKey("distributor_id")) {
                distributor_id = bundle.getInt("distributor_id");
            }
            beatplanid = 0;
            if (bundle != null && bundle.containsKey("beat_plan_id")) {
                beatplanid = bundle.getInt("beat_plan_id");
            }
            // Unlike the lines above, this has no null check on bundle. A missing bundle throws
            // here and drops into the catch at the end of the method. A long beyond the int range
            // makes Integer.parseInt throw as well.
            audit_mid = Integer.parseInt(bundle.getLong("master_id") + "");
            auditMasterRow = new RetailerStockMasterDB(mContext).select(audit_mid);
            priceCheckFeature = ModulesConfig.IsInstalled("feature_price_check_during_audit", mContext);
            feature_retailer_stock_batchdate = ModulesConfig.IsInstalled("feature_retailer_stock_batchdate", mContext);

            // The distributor is resolved only when no argument gave one. Distributor or van-sales
            // users use their own partner id. Delivery executives use their partner's parent_id.
            // Anyone else uses the beat plan's territory and the distributor of that territory's
            // first territory_product row.
            if (distributor_id == 0) {
                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("role_vansales", mContext)) {
                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                    OEDataRow partnerRow = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                    if (partnerRow != null) {
                        if (partnerRow.hasField("parent_id")) {
                            distributor_id = partnerRow.getInt("parent_id");
                        }
                    }
                } else if (beatplanid > 0) {
                    List<OEDataRow> beatplanrows = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{beatplanid + ""});
                    if (beatplanrows.size() > 0) {
                        // The beat plan's territory replaces any territory_id argument, so the
                        // product query uses the plan's territory.
                        territory_id = Integer.parseInt(beatplanrows.get(0).getM2ORecord("territory_id").getValue());
                        List<OEDataRow> tpRows = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                        if (tpRows.size() > 0) {
                            if (tpRows.get(0).hasField("distributor_id")) {
                                distributor_id = tpRows.get(0).getM2ORecord("distributor_id").getID();

                            }
                        }
                    }
                }
            }
            existing_audit_id = 0;
            if (bundle != null && bundle.containsKey("existing_audit_id")) {
                existing_audit_id = bundle.getInt("existing_audit_id");
            }
            last_audit_date = "";
            if (bundle != null && bundle.containsKey("last_audit_date")) {
                last_audit_date = bundle.getString("last_audit_date");
            }

            // Runs before the product query, so the qty_recommended values shown as "MBQ" on each
            // row already reflect this retailer.
            updateProductSuggestion(mContext, bundle.getInt("retailer_id"), beatplanid);

            // The first load of the product rows. The query filters on the current territory_id
            // and distributor_id, so zero values match only rows stored with a zero id.
            mOriginalDataList = selectTerritoryProductInSequence();


            // An empty list triggers a single download attempt, and only when a territory is
            // known. With feature_too_many_products installed, no download is made and an alert
            // asks for a master sync instead.
            if (mOriginalDataList.size() < 1 && !productDownloadCalled && territory_id > 0) {
                if (!ModulesConfig.IsInstalled("feature_too_many_products", mContext)) {
                    productDownloadCalled = true;
                    // The first callable downloads this territory's products and then the product
                    // records. The second repeats the distributor resolution, which may still be
                    // 0, then reloads the data and refreshes the pages.
                    PerformAsyncTask(getActivity(), "Fetching territory products . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            List<Object> territories = new ArrayList<>();
                            territories.add(territory_id);
                            TerritoryProductDB.DownloadTerritoryProducts(getActivity(), territories);
                            ProductsDB.DownloadProductsInBatch(getActivity());
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            if (distributor_id == 0) {
                                if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("role_vansale", mContext)) {
                                    distributor_id = OEUser.current(getActivity()).getPartnerId();
                                } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                                    OEDataRow partnerRow = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                                    if (partnerRow != null) {
                                        if (partnerRow.hasField("parent_id")) {
                                            distributor_id = partnerRow.getInt("parent_id");
                                        }
                                    }
                                } else if (beatplanid > 0) {
                                    List<OEDataRow> beatplanrows = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{beatplanid + ""});
                                    if (beatplanrows.size() > 0) {
                                        territory_id = Integer.parseInt(beatplanrows.get(0).getM2ORecord("territory_id").getValue());
                                        List<OEDataRow> tpRows = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                                        if (tpRows.size() > 0) {
                                            if (tpRows.get(0).hasField("distributor_id")) {
                                                distributor_id = tpRows.get(0).getM2ORecord("distributor_id").getID();

                                            }
                                        }
                                    }
                                }
                            }
                            LoadData();
                            RefreshPageData();
                            return null;
                        }
                    });

                } else {
                    ShowAlertDialog(mContext, "Product Load Failed!!", "Try performing Master Sync or contact Support Team!!");
                }

            }
            // Batch seeding. For every loaded product it reads this audit's stored stock rows and
            // turns each entry of the "opening" array in uom_json into a batch row of
            // batchWiseStocks. The lookup runs for every product, but its result is used only in
            // batch mode.
            for (OEDataRow row : mOriginalDataList) {
                List<OEDataRow> retailerStockRows = new RetailerProductStockDB(mContext).selectRaw("master_id = " + audit_mid +
                        " and product_id = " + row.getInt("id"));
                JSONArray prodArray = new JSONArray();
                if (feature_retailer_stock_batchdate) {

                    for (OEDataRow stockRow : retailerStockRows) {
                        // The array is reset for each stock row, so a row whose uom_json has no
                        // "opening" key adds no batches.
                        prodArray = new JSONArray();
                        if (stockRow.hasField("uom_json")) {
                            JSONObject obj = new JSONObject(stockRow.getString("uom_json"));
                            if (obj.has("opening")) {
                                prodArray = obj.getJSONArray("opening");
                            }
                        }
                        if (prodArray != null && prodArray.length() > 0) {
                            for (int i = 0; i < prodArray.length(); i++) {

                                // Several stored rows for one product (for example one per
                                // checkpoint) are appended to the same list rather than replacing
                                // it.
                                if (batchWiseStocks.containsKey(row.getInt("id"))) {
                                    List<OEDataRow> existingBatchStock = batchWiseStocks.get(row.getInt("id"));
                                    OEDataRow batchProdRow = new OEDataRow();
                                    batchProdRow.put("batch_date", prodArray.getJSONObject(i).getString("batch_date"));
                                    // In a closing audit the stored opening count moves into
                                    // stockAuditQty and qty starts at 0 for the closing count. For
                                    // example, {"batch_date":"X","qty":5,"uom_id":3} becomes
                                    // stockAuditQty 5 and qty 0. In an opening audit qty is 5.
                                    if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                        batchProdRow.put("stockAuditQty", prodArray.getJSONObject(i).getInt("qty"));
                                        batchProdRow.put("qty", 0);
                                    } else {
                                        batchProdRow.put("qty", prodArray.getJSONObject(i).getInt("qty"));
                                    }
                                    batchProdRow.put("product_id", row.getInt("id"));
                                    batchProdRow.put("uom_id", prodArray.getJSONObject(i).getInt("uom_id"));
                                    existingBatchStock.add(batchProdRow);
                                } else {
                                    List<OEDataRow> listStockRows = new ArrayList<>();
                                    OEDataRow batchProdRow = new OEDataRow();
                                    batchProdRow.put("batch_date", prodArray.getJSONObject(i).getString("batch_date"));
                                    if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                        batchProdRow.put("stockAuditQty", prodArray.getJSONObject(i).getInt("qty"));
                                        batchProdRow.put("qty", 0);

                                    } else {
                                        batchProdRow.put("qty", prodArray.getJSONObject(i).getInt("qty"));
                                    }
                                    batchProdRow.put("product_id", row.getInt("id"));
                                    batchProdRow.put("uom_id", prodArray.getJSONObject(i).getInt("uom_id"));
                                    listStockRows.add(batchProdRow);
                                    batchWiseStocks.put(row.getInt("id"), listStockRows);

                                }
                            }

                        }
                    }
                }


            }

        } catch (Exception e) {
            // Any failure above lands here. The screen still opens, but with whatever state was
            // built before the exception.
            Toast.makeText(getActivity(), "Invalid condition occured... contact administrator", Toast.LENGTH_SHORT).show();
            aLog.error("Error during Audit Product List creation and product filtering");
        }


    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.audit_tablayout, container, false);
    }

    /**
     * ProductsDB is the model behind db(), which selectTerritoryProductInSequence uses for the raw
     * query, the column list and the reading of each cursor value.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    @Override
    protected String setFragmentTitle() {
        return "Products List";
    }


    /**
     * Adds a search action that opens the base class's off-screen search over the product name and
     * default_code fields.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        MenuItem searchViewItem = menu.findItem(R.id.menu_base_tab_fragment_search);
        searchViewItem.getActionView().setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                showOffscreenSearchLayout("Search by name or code", Arrays.asList("name", "default_code"));

            }

        });
    }


    /**
     * Builds the tab layout and wires the summary button and the back button. Back first goes
     * through a plain handler; the handler registered at the end of this method adds the search
     * check and the pause prompt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ShowAlldataInSeperateTab(true);
        EnableAsyncPageLoad(true);
        mView = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating the layout directly when the base class returns no view.
        if (mView == null) {
            mView = inflater.inflate(R.layout.audit_tablayout, container, false);
        }

        try {

            CardView button_view_summary_cardview = mView.findViewById(R.id.button_view_summary_cardview);

            // No edit has been made yet, so the value the summary button would commit starts at 0.
            lastValue = 0;
            setHasOptionsMenu(true);

            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().searchView.setOnSearchClickListener(null);

                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }, requireActivity());


            // Hides the activity's own search view; the search menu action opens the base class's
            // off-screen search instead.
            new AppScope(mContext).main().searchView.setVisibility(View.GONE);

            button_view_summary_cardview.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    try {

                        // Commit the last edited UOM value before opening the summary
                        if (lastRow != null) {
                            List<OEDataRow> childRows = uomRows.get(lastRow.getInt("index")).get_childRows();

                            // The total in the smallest unit is the sum of qty × factor_inv over
                            // the units. For example, Box (factor_inv 12, qty 2) plus Piece
                            // (factor_inv 1, qty 5) gives 29. Quantities are stored as floats but
                            // read back with getInt, so fractions are dropped.
                            float quantityInSmallestUnit = 0;
                            float uomValue;
                            float uomInvFactor;
                            for (int i = 0; i < childRows.size(); i++) {
                                // The unit at lastpos takes lastValue. Every other unit that
                                // already has a qty adds its stored count, and units without a qty
                                // add nothing.
                                if (Objects.equals(childRows.get(i).getInt("id"), uomRows.get(lastRow.getInt("index")).get_childRows().get(lastpos).getInt("id"))) {

                                    uomValue = Float.parseFloat(lastValue+"");
                                    uomRows.get(lastRow.getInt("index")).get_childRows().get(i).put("qty", uomValue);
                                    uomInvFactor = childRows.get(i).getFloat("factor_inv");
                                    quantityInSmallestUnit += uomRows.get(lastRow.getInt("index")).get_childRows().get(i).getInt("qty") * uomInvFactor;
                                } else if (uomRows.get(lastRow.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                    uomValue = uomRows.get(lastRow.getInt("index")).get_childRows().get(i).getInt("qty");
                                    uomInvFactor = childRows.get(i).getFloat("factor_inv");
                                    quantityInSmallestUnit += uomValue * uomInvFactor;
                                }
                            }
                            // Writes the total into the edited product's row and onto its quantity
                            // label, matching what the focus-loss listener would have done.
                            mOriginalDataList.get(lastRow.getInt("index")).put("qty", quantityInSmallestUnit);
                            lastQtyTxv.setText(quantityInSmallestUnit+"");

                        }
                        // productsList is the same list object as mOriginalDataList, not a copy,
                        // so rows the summary saves are the rows edited on screen.
                        productsList = mOriginalDataList;
                        notcompletedMandatoryIds = new ArrayList<>();
                        // A mandatory row counts as unfinished when it has no qty field or its qty
                        // is exactly 0.0.
                        for (Integer row : mandatoryProductIds) {
                            if (!mOriginalDataList.get(row).hasField("qty") || mOriginalDataList.get(row).getDouble("qty") == 0.0) {
                                notcompletedMandatoryIds.add(row);
                            }
                        }

                        AuditSummaryPopup(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "Error Opening Audit Product List", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }
        // Shows the product tabs as well, rather than only the all-products tab.
        onlyAllTab = false;
        // Back closes an open search and refreshes the list. Otherwise it asks to pause. Stock
        // rows are written only by the summary's submit, so pausing keeps the stock table as it
        // was after the last submit.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                                          @Override
                                          public void handleOnBackPressed() {
                                              if (IsSearchVisible() != View.GONE) {
                                                  try {

                                                      hideOffScreenSearchLayout();
                                                      RefreshPageData();
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }

                                              } else {
                                                  ShowAlertDialog(getActivity(), "Warning", "Are you sure you want to pause auditing and resume later ?", "YES", new SweetAlertDialog.OnSweetClickListener() {
                                                      @Override
                                                      public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                          sweetAlertDialog.dismissWithAnimation();

                                                          // Clears this handler before calling onBackPressed,
                                                          // so the call goes back instead of showing the
                                                          // prompt again.
                                                          scope.main().setOnBackPressed(null, null);
                                                          scope.main().onBackPressed();
                                                      }
                                                  }, "NO", null);
                                              }
                                          }
                                      },
                requireActivity());
        return mView;
    }


    /**
     * Each list row uses the stock audit item layout, wrapped in CartViewHolder.
     */
    @Override
    public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.retail_stock_audit_product_listitem, parent, false);
        return new CartViewHolder(view);

    }

    /**
     * Tapping a row does nothing; all input goes through the row's own fields and buttons.
     */
    @Override
    public void onListViewItemClicked(OEDataRow modelRow) throws Exception {

    }

    /**
     * Holds the views of one product row. Binding is done entirely by CreateRecyclerListItemView,
     * which also attaches the listeners that write edits back into the bound OEDataRow.
     */
    public class CartViewHolder extends AdapterItemHolder {


        TextView productCode;
        TextView productName;
        TextView mbqValue;
        TextView inwardValue;
        TextView openingValue;
        TextView stockQty;
        TextView uom_name;
        LinearLayout uom_layout, btn_batch_update;
        TextView beforeDiscountPrice, batchButtonTV;
        CardView button_view_summary_cardview;
        ImageView image;
        EditText mismatchPrice;
        CheckBox priceMismatch;
        LinearLayout priceMismatchLayout;
        RecyclerView stock_grid;


        public CartViewHolder(View itemView) {
            super(itemView);
            productCode = (TextView) itemView.findViewById(R.id.productCode);
            productName = (TextView) itemView.findViewById(R.id.productName);
            mbqValue = (TextView) itemView.findViewById(R.id.mbqValue);
            inwardValue = (TextView) itemView.findViewById(R.id.inwardValue);
            openingValue = (TextView) itemView.findViewById(R.id.openingValue);
            stockQty = (TextView) itemView.findViewById(R.id.stockQty);
            uom_name = (TextView) itemView.findViewById(R.id.uom_name);
            uom_layout = (LinearLayout) itemView.findViewById(R.id.uom_layout);
            button_view_summary_cardview = (CardView) itemView.findViewById(R.id.button_view_summary_cardview);
            beforeDiscountPrice = (TextView) itemView.findViewById(R.id.beforeDiscountPrice);
            image = (ImageView) itemView.findViewById(R.id.listitem_circularimage_selector);
            btn_batch_update = (LinearLayout) itemView.findViewById(R.id.btn_batch_update);
            batchButtonTV = (TextView) itemView.findViewById(R.id.batchButtonTV);
            mismatchPrice = (EditText) itemView.findViewById(R.id.mismatchPrice);
            priceMismatch = (CheckBox) itemView.findViewById(R.id.priceMismatch);
            priceMismatchLayout = (LinearLayout) itemView.findViewById(R.id.priceMismatchLayout);
            stock_grid = (RecyclerView) itemView.findViewById(R.id.stock_grid);

        }

        @Override
        public void bindViewHolder(OEDataRow row) {
            CreateRecyclerListItemView(this, row, false);

        }
    }

    /**
     * Fills one product row and attaches its listeners. Every edit is written straight into the
     * shared row object, and unit edits also go into the row's uomRows group and its uom_json.
     * When viewholder is null a new holder is inflated. Errors are printed and the row is returned
     * as far as it was filled.
     */
    @Override
    public View CreateRecyclerListItemView(final AdapterItemHolder viewholder, final OEDataRow row, boolean infornt) {

        final CartViewHolder cartItemViewHolder = viewholder == null ? new CartViewHolder(LayoutInflater.from(mContext).inflate(R.layout.retail_stock_audit_product_listitem, null, false)) : (CartViewHolder) viewholder;

        try {
            // Batch mode shows the batch button instead of the per-unit inputs. In a closing audit
            // the button's label says it updates the batch closing.
            if (feature_retailer_stock_batchdate) {
                cartItemViewHolder.btn_batch_update.setVisibility(View.VISIBLE);
                cartItemViewHolder.uom_layout.setVisibility(View.GONE);
                if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                    cartItemViewHolder.batchButtonTV.setText("Update Batch Closing");
                }
            } else {
                cartItemViewHolder.btn_batch_update.setVisibility(View.GONE);
                cartItemViewHolder.uom_layout.setVisibility(View.VISIBLE);
            }
            cartItemViewHolder.btn_batch_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowBatchStockPickerPopup(mContext, row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            // Recomputes today's inward quantity from the order tables on every bind, so the
            // INWARD label follows orders taken during the visit.
            updateInwardValue(row);
            // The starting state comes from the stored price_check column. Toggling sets
            // price_change, and that is the field the summary submit reads.
            if (row.hasField("price_check")) {
                cartItemViewHolder.priceMismatch.setChecked(row.getBoolean("price_check"));
            } else {
                cartItemViewHolder.priceMismatch.setChecked(false);
            }
            cartItemViewHolder.priceMismatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    row.put("price_change", b);
                }
            });
            // In batch mode the product's opening total is the sum of its batches' stockAuditQty,
            // which is non-zero only for batches seeded in a closing audit. The batches are shown
            // in a two-column grid.
            if (feature_retailer_stock_batchdate) {

                if (batchWiseStocks.containsKey(row.getInt("id"))) {
                    cartItemViewHolder.stock_grid.setVisibility(View.VISIBLE);
                    List<OEDataRow> existingStockRows = batchWiseStocks.get(row.getInt("id"));
                    int quantity = 0;
                    for (OEDataRow records : existingStockRows) {
                        if (records.hasField("stockAuditQty")) {
                            quantity += records.getInt("stockAuditQty");
                        }
                    }
                    row.put("stockAuditQty", quantity);
                    RetailerStockAuditGridAdapter retailerStockAdapter = new RetailerStockAuditGridAdapter(batchWiseStocks.get(row.getInt("id")), auditMasterRow, mContext);
                    cartItemViewHolder.stock_grid.setAdapter(retailerStockAdapter);
                    cartItemViewHolder.stock_grid.setHasFixedSize(false);
                    cartItemViewHolder.stock_grid.setNestedScrollingEnabled(false);
                    retailerStockAdapter.notifyDataSetChanged();
                    cartItemViewHolder.stock_grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));

                } else {
                    cartItemViewHolder.stock_grid.setVisibility(View.GONE);
                }
            }
            // A row without a mismatch price shows "0". The watcher below stores whatever text the
            // user types, without parsing it.
            if (row.hasField("mismatch_price")) {
                cartItemViewHolder.mismatchPrice.setText(row.getString("mismatch_price"));
            } else {
                cartItemViewHolder.mismatchPrice.setText("0");
            }
            // The MBQ label is hidden when updateProductSuggestion left no qty_recommended on the
            // row.
            if (row.hasField("qty_recommended")) {
                cartItemViewHolder.mbqValue.setText("MBQ : " + row.getString("qty_recommended"));
            } else {
                cartItemViewHolder.mbqValue.setVisibility(View.GONE);
            }
            // A closing audit shows the opening and inward figures and hides the price check. The
            // price check is shown only for non-closing audits with priceCheckFeature installed.
            if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                cartItemViewHolder.priceMismatchLayout.setVisibility(View.GONE);
                cartItemViewHolder.inwardValue.setVisibility(View.VISIBLE);
                cartItemViewHolder.openingValue.setVisibility(View.VISIBLE);
                cartItemViewHolder.openingValue.setText("OPENING : " + row.getString("stockAuditQty"));
                if (row.hasField("inward_qty")) {
                    cartItemViewHolder.inwardValue.setText("INWARD : " + row.getInt("inward_qty"));
                }

            } else {
                if (priceCheckFeature) {
                    cartItemViewHolder.priceMismatchLayout.setVisibility(View.VISIBLE);
                } else {
                    cartItemViewHolder.priceMismatchLayout.setVisibility(View.GONE);

                }

                cartItemViewHolder.inwardValue.setVisibility(View.GONE);
                cartItemViewHolder.openingValue.setVisibility(View.GONE);
            }
            cartItemViewHolder.mismatchPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    row.put("mismatch_price", s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            cartItemViewHolder.productName.setText(row.getString("name"));
            cartItemViewHolder.productCode.setText(row.getString("default_code"));
            // qty is the product's total in the smallest unit, computed from the unit inputs or
            // loaded from the stored count.
            cartItemViewHolder.stockQty.setText(row.getString("qty"));
            cartItemViewHolder.uom_name.setText(row.getString("uom_name"));


            ImageView image = cartItemViewHolder.image;
            ProductsDB.DisplayImage(getActivity(), image, row);

            // Rebinding a recycled holder rebuilds the unit inputs, so the old ones are removed
            // first to avoid duplicates.
            cartItemViewHolder.uom_layout.removeAllViews();
            // One input per unit in this product's uomRows group, tagged with the unit id and
            // prefilled with any qty already entered or loaded.
            for (int i = 0; i < uomRows.get(row.getInt("index")).get_childRows().size(); i++) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.audit_product_grid_item, null);
                final EditText value = (EditText) view.findViewById(R.id.value);
                value.setTag(uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("id"));
                TextView name = (TextView) view.findViewById(R.id.uomName);

                name.setText(uomRows.get(row.getInt("index")).get_childRows().get(i).getString("name"));
                if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                    value.setText(uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty").toString());
                }
                // pos is captured for the listeners; it is the position of this input's unit
                // inside the product's group.
                int pos = i;
                final AdapterItemHolder finalViewHolder = cartItemViewHolder;
                // When an input loses focus, the product's total is recomputed the same way as in
                // the summary button. An emptied input stores 0 for its unit, so it drops out of
                // the total.
                value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean focused) {
                        if (!focused) {
                            if (!value.getText().toString().equalsIgnoreCase("")) {
                                List<OEDataRow> childRows = uomRows.get(row.getInt("index")).get_childRows();
                                float quantityInSmallestUnit = 0;
                                float uomValue;
                                float uomInvFactor;
                                for (int i = 0; i < childRows.size(); i++) {
                                    if (Objects.equals(childRows.get(i).getInt("id"), uomRows.get(row.getInt("index")).get_childRows().get(pos).getInt("id"))) {

                                        uomValue = Float.parseFloat(value.getText().toString());
                                        uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty", uomValue);
                                        uomInvFactor = childRows.get(i).getFloat("factor_inv");
                                        quantityInSmallestUnit += uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty") * uomInvFactor;
                                    } else if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                        uomValue = uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty");
                                        uomInvFactor = childRows.get(i).getFloat("factor_inv");
                                        quantityInSmallestUnit += uomValue * uomInvFactor;
                                    }
                                }
                                mOriginalDataList.get(row.getInt("index")).put("qty", quantityInSmallestUnit);
                                ((CartViewHolder) finalViewHolder).stockQty.setText(quantityInSmallestUnit + "");
                            } else {
                                List<OEDataRow> childRows = uomRows.get(row.getInt("index")).get_childRows();
                                float quantityInSmallestUnit = 0;
                                float uomValue;
                                float uomInvFactor;
                                for (int i = 0; i < childRows.size(); i++) {
                                    if (Objects.equals(childRows.get(i).getInt("id"), uomRows.get(row.getInt("index")).get_childRows().get(pos).getInt("id"))) {

                                        uomRows.get(row.getInt("index")).get_childRows().get(i).put("qty", 0.0F);
                                        uomInvFactor = childRows.get(i).getFloat("factor_inv");
                                        quantityInSmallestUnit += uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty") * uomInvFactor;
                                    } else if (uomRows.get(row.getInt("index")).get_childRows().get(i).hasField("qty")) {
                                        uomValue = uomRows.get(row.getInt("index")).get_childRows().get(i).getInt("qty");
                                        uomInvFactor = childRows.get(i).getFloat("factor_inv");
                                        quantityInSmallestUnit += uomValue * uomInvFactor;
                                    }
                                }
                                mOriginalDataList.get(row.getInt("index")).put("qty", quantityInSmallestUnit);
                                ((CartViewHolder) finalViewHolder).stockQty.setText(quantityInSmallestUnit + "");
                            }
                        }
                    }

                });
                // Every keystroke records this input as the last edit and, while the text is
                // non-empty, stores the typed count in uom_json. The text must parse as a whole
                // number.
                value.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        lastValue = 0;

                        if (!value.getText().toString().equalsIgnoreCase("")) {
                            lastValue = Integer.parseInt(value.getText().toString());
                            lastRow = row;
                            lastpos = pos;

                            lastQtyTxv = ((CartViewHolder) finalViewHolder).stockQty;
                        } else {
                            lastValue = 0;
                            lastRow = row;
                            lastpos = pos;
                            lastQtyTxv = ((CartViewHolder) finalViewHolder).stockQty;
                        }
                        if (!value.getText().toString().equalsIgnoreCase("")) {
                            try {
                                // Counts go under "opening" or "closing" according to the audit
                                // status, keyed by unit name. For example {"opening":{"Box":2}}
                                // becomes {"opening":{"Box":2,"Piece":5}} after typing 5 in Piece.
                                // Clearing a field leaves its old entry in uom_json.
                                String operation = "opening";
                                if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                    operation = "closing";
                                }
                                if (row.hasField("uom_json")) {
                                    JSONObject obj = new JSONObject(row.getString("uom_json"));
                                    if (obj.has(operation)) {
                                        JSONObject newObj = obj.getJSONObject(operation);
                                        newObj.put(uomRows.get(row.getInt("index")).get_childRows().get(pos).getString("name"), Integer.parseInt(value.getText().toString()));
                                        row.put("uom_json", obj.toString());
                                    } else {
                                        JSONObject uomObj = new JSONObject();
                                        uomObj.put(uomRows.get(row.getInt("index")).get_childRows().get(pos).getString("name"), Integer.parseInt(value.getText().toString()));
                                        obj.put(operation, uomObj);
                                        row.put("uom_json", obj.toString());
                                    }

                                } else {
                                    JSONObject obj = new JSONObject();
                                    JSONObject uomObj = new JSONObject();
                                    uomObj.put(uomRows.get(row.getInt("index")).get_childRows().get(pos).getString("name"), Integer.parseInt(value.getText().toString()));
                                    obj.put(operation, uomObj);
                                    row.put("uom_json", obj.toString());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                cartItemViewHolder.uom_layout.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cartItemViewHolder.itemView;
    }

    /**
     * Sums this product's quantity on today's orders for the retailer, in the smallest unit, and
     * stores it as inward_qty. A line in the product's own unit adds its qty unchanged. Any other
     * unit is multiplied by that unit's factor_inv, so 2 Box with factor_inv 12 adds 24, and a
     * unit without factor_inv adds nothing.
     */
    private void updateInwardValue(OEDataRow row) {
        try {
            // Today's orders are matched by comparing the date part of date_order, formatted as
            // YYYY-MM-DD, with OEDate.getLocalDay().
            List<OEDataRow> orderRows = new OrdersDB(mContext).selectRaw("partner_id = " + bundle.getInt("retailer_id") + " and " + "strftime('%Y-%m-%d',date_order) = '" + OEDate.getLocalDay() + "'");
            int quantityInSmallestUnit = 0;
            for (OEDataRow orderRow : orderRows) {
                List<OEDataRow> orderItemRows = new OrderItemDB(mContext).selectRaw("order_id = " + orderRow.getInt("id") + " and product_id = " + row.getInt("id"));
                for (OEDataRow record : orderItemRows) {
                    if (row.hasField("uom_id") && row.getM2ORecord("uom_id").getID() == record.getM2ORecord("product_uom").getID()) {
                      quantityInSmallestUnit += record.getInt("product_uom_qty");
                    } else {
                        OEDataRow productUomDB = record.getM2ORecord("product_uom").browse();
                        if (productUomDB.hasField("factor_inv")) {
                            int uomFactorInv = productUomDB.getInt("factor_inv");
                            int uomConvQty = record.getInt("product_uom_qty");
                            quantityInSmallestUnit += uomConvQty * uomFactorInv;
                        }

                    }

                }
            }
            row.put("inward_qty", quantityInSmallestUnit);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads the visit details from the arguments, resolves the territory and distributor again by
     * role, picks the pricelist and reloads the product rows. It then sets the custom tabs. The
     * onCreate download callback also calls this after fetching products.
     */
    @Override
    public void LoadData() throws Exception {


        if (bundle != null && bundle.containsKey("retailer_id")) {
            retailer_id = bundle.getInt("retailer_id");
            retailerRow = new RetailerDB(mContext).select(retailer_id);
        }

        if (bundle != null && bundle.containsKey("beat_plan_id")) {
            beat_plan_id = bundle.getInt("beat_plan_id");
        }

        if (bundle != null && bundle.containsKey("beat_schedule_id")) {
            beat_schedule_id = bundle.getInt("beat_schedule_id");
        }

        // With visit-frequency or must-visit installed, the argument decides, and a missing
        // argument counts as unscheduled. Otherwise a visit is scheduled exactly when a beat
        // schedule id was passed.
        if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", mContext) || ModulesConfig.IsInstalled("feature_show_must_visit", mContext)) {
            if (bundle != null && bundle.containsKey("unscheduled_visit")) {
                unscheduled_visit = bundle.getBoolean("unscheduled_visit");
            } else {
                unscheduled_visit = true;
            }
        } else {
            if (beat_schedule_id != 0) {
                unscheduled_visit = false;
            } else {
                unscheduled_visit = true;
            }
        }

        try {

            // Distributor and van-sales users take the territory from the first territory_product
            // row of their own partner. An alert is shown when no such row has a territory.
            if (ModulesConfig.IsInstalled("feature_distributor", getActivity()) || ModulesConfig.IsInstalled("role_vansales", getActivity())) {
                distributor_id = OEUser.current(getActivity()).getPartnerId();
                List<OEDataRow> tpRows = new TerritoryProductDB(mContext).selectRaw("distributor_id = " + distributor_id, "limit 1");


                if (tpRows.size() > 0 && tpRows.get(0).hasField("territory_id")) {
                    territory_id = tpRows.get(0).getM2ORecord("territory_id").getID();
                } else {
                    ShowAlertDialog(mContext, "Config error!", "Van territory configuration error! Try Master Sync or Contact support team.");
                }
            } else if (ModulesConfig.IsInstalled("feature_delivery_executive", getActivity())) {
                OEDataRow partnerRow = new ResPartnerDB(getActivity()).select(OEUser.current(getActivity()).getPartnerId());
                if (partnerRow != null) {
                    if (partnerRow.hasField("parent_id")) {
                        distributor_id = partnerRow.getInt("parent_id");
                    }
                }
                List<OEDataRow> tpRows = new TerritoryProductDB(mContext).selectRaw("distributor_id = " + distributor_id, "limit 1");
                if (tpRows.size() > 0) {
                    if (tpRows.get(0).hasField("territory_id")) {
                        territory_id = tpRows.get(0).getM2ORecord("territory_id").getID();
                    }
                }
            } else {
                // Other users use the arguments. The beat plan supplies the territory, and
                // possibly the distributor, only when no territory argument was passed.
                if (bundle != null && bundle.containsKey("distributor_id")) {
                    distributor_id = bundle.getInt("distributor_id");
                }

                if (bundle != null && bundle.containsKey("territory_id")) {
                    territory_id = bundle.getInt("territory_id");
                } else if (beat_plan_id > 0) {
                    List<OEDataRow> beatplanrows = new BeatPlanDB(getActivity()).select("id = ? ", new String[]{beat_plan_id + ""});
                    if (beatplanrows.size() > 0) {
                        territory_id = Integer.parseInt(beatplanrows.get(0).getM2ORecord("territory_id").getValue());
                        List<OEDataRow> tpRows = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territory_id, "limit 1");
                        if (tpRows.size() > 0) {
                            if (tpRows.get(0).hasField("distributor_id")) {
                                distributor_id = tpRows.get(0).getM2ORecord("distributor_id").getID();
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // pricelist_id is reset before every lookup, so a pricelist from an earlier load
            // cannot linger. With strict pricelists, finding none marks the audit's prices
            // invalid.
            pricelist_id = 0;
            pricelist_row = new OEDataRow();
            findPricelist();
            if (pricelist_id > 0) {
                loadPricelist();
            } else if (feature_strict_pricelist) {
                invalidPricelist = true;
                invalid_price_message = "Pricelist not mapped.";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no distributor the product list is not reloaded, and the rows from the previous
        // load remain.
        if (distributor_id != 0)
            setDataList(selectTerritoryProductInSequence());
        List<OEGroup> smartcarts = new ArrayList<>();
        if (smartcart != null) {
            smartcarts.add(smartcart);
        }


        // The custom tabs hold the "Mandatory" group when the last product load found a mandatory
        // product, and nothing otherwise.
        setCustomTabs(smartcarts);


    }

    @Override
    public void LoadDataAndSetupTabs() throws Exception {
        super.LoadDataAndSetupTabs();

    }

    /**
     * Creates the "Mandatory" group on first use, so the group exists only when at least one
     * product qualifies.
     */
    private void AddToSmartCart(OEDataRow row) {
        if (smartcart == null) {
            smartcart = new OEGroup("ai_smart_cart", "Mandatory");
            List<OEDataRow> cartRows = new ArrayList<>();
            smartcart.set_childRows(cartRows);
        }

        smartcart.get_childRows().add(row);

    }


    /**
     * Loads the active territory products for the current territory and distributor, highest
     * sequence first. It rebuilds uomRows, mandatoryProductIds and the "Mandatory" group while
     * doing so. Rows hidden by the pricelist still get a unit group but are left out of the
     * returned list. On any error it shows a toast and returns the rows read so far.
     */
    private List<OEDataRow> selectTerritoryProductInSequence() {
        List<OEDataRow> rowData = new ArrayList<>();
        uomRows = new ArrayList<>();
        mandatoryCompleted = false;
        mandatoryProductIds = new ArrayList<>();
        smartcart = null;
        Cursor csr = null;

        try {
            String checkpointName = null;
            String query = "";
            String extra_query = "";
            // A positive checkpoint_id argument limits the joined stock rows to that checkpoint;
            // otherwise stored rows of every checkpoint match.
            if (bundle.getInt("checkpoint_id") > 0) {
                checkpointName = " and checkpoint_id = " + bundle.getInt("checkpoint_id");
            } else {
                checkpointName = "";
            }

            // Outside batch mode, this audit's stored counts are left-joined onto each product:
            // quantity as stockAuditQty, closing_qty as closingQty, uom_json and the price check
            // fields. Products without a stored row get null values.
            if (!feature_retailer_stock_batchdate) {
                query = " , A.uom_json, A.quantity as stockAuditQty, A.closing_qty as closingQty, A.price_check, A.mismatch_price ";
                extra_query = " LEFT JOIN (select product_id, quantity, closing_qty ,checkpoint_id, uom_json, price_check, mismatch_price from retailer_product_stock where master_id = " + audit_mid + checkpointName + ") " + "A on A.product_id = tp.product_id ";

            }
            String sqltext = "select p.*,tp.id as tid, tp.priority as priority,  d.name as distributor_names," +
                    "uom.name as uom_name, uom.factor_inv as factor_inv, tp.total_quantity,tp.last_stock_check, 0 as reason_id," +
                    " '' as details_json, '' as reason_name,0 as approved,0 as rejected " + query +
                    " from territory_product tp " +
                    " LEFT OUTER JOIN product_product p on tp.product_id = p.id " + extra_query + " LEFT OUTER JOIN product_uom " +
                    "as uom on uom.id = p.uom_id   " + " LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id " +
                    " WHERE tp.active='true' and  tp.territory_id = " + territory_id + " and tp.distributor_id = " + distributor_id + " " + "order by tp.sequence desc";
            csr = db(getActivity()).RawQuery(sqltext);
            // The model columns decide which cursor columns are copied into each row. Every alias
            // selected in the query is added here so it reaches the OEDataRow.
            List<OEColumn> modelColumns = db(getActivity()).getModelColumns();
            modelColumns.addAll(db(getActivity()).getDefaultCols());
            modelColumns.add(new OEColumn("tid", "Name", BaseFields.integer()));
            modelColumns.add(new OEColumn("distributor_names", "distributor_names", BaseFields.varchar(70)));
            modelColumns.add(new OEColumn("uom_name", "uom_name", BaseFields.integer()));
            modelColumns.add(new OEColumn("factor_inv", "uom_name", BaseFields.integer()));
            modelColumns.add(new OEColumn("total_quantity", "total_quantity", BaseFields.integer()));
            modelColumns.add(new OEColumn("last_stock_check", "last_stock_check", BaseFields.datetime()));
            modelColumns.add(new OEColumn("reason_id", "reason_id", BaseFields.integer()));
            modelColumns.add(new OEColumn("details_json", "details_json", BaseFields.varchar(250)));
            modelColumns.add(new OEColumn("reason_name", "reason_name", BaseFields.varchar(70)));
            modelColumns.add(new OEColumn("approved", "approved", BaseFields.integer()));
            modelColumns.add(new OEColumn("rejected", "rejected", BaseFields.integer()));
            modelColumns.add(new OEColumn("priority", "priority", BaseFields.integer()));
            if (!feature_retailer_stock_batchdate) {
                modelColumns.add(new OEColumn("uom_json", "uom_json", BaseFields.json()));
                modelColumns.add(new OEColumn("stockAuditQty", "stockAuditQty", BaseFields.integer()));
                modelColumns.add(new OEColumn("closingQty", "Closingqty", BaseFields.integer()));
                modelColumns.add(new OEColumn("price_check", "price_check", BaseFields.bool()));
                modelColumns.add(new OEColumn("mismatch_price", "mismatch_price", BaseFields.varchar(20)));
            }
            if (csr.moveToFirst()) {
                int index = 0;
                do {

                    OEDataRow dr = new OEDataRow();
                    for (OEColumn mc : modelColumns) {
                        Object objClass = db(getActivity()).createRowData(mc, csr);
                        dr.put(mc.getName(), objClass);
                    }

                    // The pricelist merge may change lst_price and may set "hide", which keeps the
                    // product out of the returned list below.
                    if (pricelistitems.size() > 0) {
                        dr = MergePricelistValues(dr);
                    }
                    // With feature_live_stock, primary and secondary stock figures come from the
                    // "stock_data" argument, a JSON array matched by product_id. A missing key
                    // becomes 0. Without the feature they are all set to 0, so no product becomes
                    // mandatory.
                    if (ModulesConfig.IsInstalled("feature_live_stock", mContext)){

                        String stockData = bundle.getString("stock_data");
                        JSONArray stockArr = new JSONArray(stockData);
                        for (int i = 0; i < stockArr.length(); i++) {
                            JSONObject obj = stockArr.getJSONObject(i);
                            if (obj.getInt("product_id") == dr.getInt("id")) {
                                if (obj.has("primary_qty")) {
                                    dr.put("primary_qty", obj.getInt("primary_qty"));
                                } else {
                                    dr.put("primary_qty", 0);
                                }
                                if (obj.has("primary_value")) {
                                    dr.put("primary_value", obj.getInt("primary_value"));
                                } else {
                                    dr.put("primary_value", 0);
                                }
                                if (obj.has("secondary_value")) {
                                    dr.put("secondary_value", obj.getInt("secondary_value"));
                                } else {
                                    dr.put("secondary_value", 0);
                                }

                                if (obj.has("secondary_qty")) {
                                    dr.put("secondary_qty", obj.getInt("secondary_qty"));
                                } else {
                                    dr.put("secondary_qty", 0);
                                }
                                if (obj.has("primary_date")) {
                                    dr.put("primary_date", obj.get("primary_date"));
                                } else {
                                    dr.put("primary_date", 0);
                                }

                            }
                        }
                    } else {
                        dr.put("primary_date", 0);
                        dr.put("secondary_qty", 0);
                        dr.put("primary_value", 0);
                        dr.put("primary_qty", 0);

                    }

                    // A kept product with a positive primary or secondary quantity is mandatory. It
                    // goes to the "Mandatory" tab and its position is recorded.
                    if (!dr.getBoolean("hide") && ((dr.hasField("primary_qty") && dr.getInt("primary_qty") > 0) ||
                            (dr.hasField("secondary_qty") && dr.getInt("secondary_qty") > 0))) {
                        AddToSmartCart(dr);
                        dr.put("mandatory", true);
                        // Records the same value that becomes this row's "index" below, since only
                        // rows that are not hidden reach this point and move the counter.
                        mandatoryProductIds.add(index);
                    }

                    // Each unit of the product's unit category, in sequence order, becomes one
                    // input on the row. The group is keyed by the territory_product id.
                    int categoryId = dr.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID();
                    List<OEDataRow> uomRowList = new ProductUomDB(mContext).selectRaw("category_id = " + categoryId, " Order By sequence asc");

                    OEGroup uomRow = new OEGroup(dr.getString("name"), dr.getString("name"));
                    uomRow.setId(dr.getString("tid"));
                    uomRow.setName(dr.getString("name"));
                    // A stored uom_json prefills the unit inputs from its "closing" or "opening"
                    // object, keeping only positive counts. The row's qty then takes the stored
                    // closingQty in a closing audit and the stored quantity otherwise.
                    if (dr.hasField("uom_json") && !dr.getString("uom_json").equalsIgnoreCase("")) {
                        for (int i = 0; i < uomRowList.size(); i++) {
                            JSONObject obj = new JSONObject(dr.getString("uom_json"));
                            if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                if (obj.has("closing")) {
                                    JSONObject uomObj = obj.getJSONObject("closing");
                                    if (uomObj.has(uomRowList.get(i).getString("name")) && uomObj.getInt(uomRowList.get(i).getString("name")) > 0) {
                                        uomRowList.get(i).put("qty", uomObj.getInt(uomRowList.get(i).getString("name")));
                                    }
                                }
                            } else {
                                JSONObject uomObj = obj.getJSONObject("opening");
                                if (uomObj.has(uomRowList.get(i).getString("name")) && uomObj.getInt(uomRowList.get(i).getString("name")) > 0) {
                                    uomRowList.get(i).put("qty", uomObj.getInt(uomRowList.get(i).getString("name")));
                                }
                            }

                        }
                        if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                            if (dr.hasField("closingQty")) {
                                dr.put("qty", dr.getInt("closingQty"));
                            } else {
                                dr.put("qty", 0);
                            }
                        } else {
                            dr.put("qty", dr.getInt("stockAuditQty"));
                        }
                    }

                    uomRow.set_childRows(uomRowList);
                    uomRows.add(uomRow);
                    // A kept row without stored uom_json gets qty 0 here. Other rows keep the
                    // stored count set above.
                    if (!dr.getBoolean("hide")) {
                        // index is the row's position in the returned list. The edit listeners use
                        // it to find the row in mOriginalDataList and its group in uomRows.
                        dr.put("index", index);
                        if (!(dr.hasField("uom_json") && !dr.getString("uom_json").equalsIgnoreCase(""))) {
                            dr.put("qty", 0);
                        }
                        rowData.add(dr);

                        index++;
                    }
                } while (csr.moveToNext());
            }


        } catch (Exception e) {
            // Closes the cursor on failure and returns the rows built so far, so the screen still
            // shows a partial list.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
            if (csr != null) {
                csr.close();
            }
            return rowData;
        }

        try {

            csr.close();
        } catch (Exception e1) {
            e1.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        return rowData;
    }

    /**
     * Opens a full-screen summary of the audited products. Its submit writes the counts to
     * retailer_product_stock and total_sku to the audit master, then leaves the screen. In batch
     * mode each batch becomes its own summary row; otherwise the product rows are used as they
     * are.
     */
    private void AuditSummaryPopup(final Context ctx) {
        View popupView;
        PopupWindow popup;
        try {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.audit_summary, null);

            // The popup is focusable and closes on an outside touch; its dismiss listener clears
            // the dimmed background.
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);


        } catch (Exception e) {
            String err = "Error Changing Team Lead,contact admin...";
            Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            PopupWindow finalPopup = popup;
            List<OEDataRow> batchProdList = new ArrayList<>();
            // Flattens batchWiseStocks into one row per batch. Each carries the batch's qty,
            // stockAuditQty and date along with the product's id, price, inward quantity and JSON,
            // so a product with two batch dates yields two rows.
            if (feature_retailer_stock_batchdate) {
                List<OEDataRow> retailerProdStockRows = new RetailerProductStockDB(mContext).selectRaw("master_id = " + audit_mid);
                for (Map.Entry<Integer, List<OEDataRow>> entry : batchWiseStocks.entrySet()) {
                    OEDataRow prodRowData = new OEDataRow();
                    // Finds the product row for this batch list by comparing product ids; the
                    // batch list is then read back through that row's id.
                    for (OEDataRow row : productsList) {
                        if (entry.getKey().equals(row.getInt("id"))) {
                            prodRowData = row;
                            break;
                        }
                    }
                    for (OEDataRow batchStockRow : batchWiseStocks.get(prodRowData.getInt("id"))) {
                        OEDataRow batchProdRow = new OEDataRow();
                        if (batchStockRow.hasField("qty")) {
                            batchProdRow.put("qty", batchStockRow.getInt("qty"));
                        } else {
                            batchProdRow.put("qty", 0);
                        }
                        if (batchStockRow.hasField("stockAuditQty")) {
                            batchProdRow.put("stockAuditQty", batchStockRow.getInt("stockAuditQty"));
                        } else {
                            batchProdRow.put("stockAuditQty", 0);
                        }
                        batchProdRow.put("batch_date", batchStockRow.getString("batch_date"));
                        batchProdRow.put("id", prodRowData.getInt("id"));
                        batchProdRow.put("inward_qty", prodRowData.getInt("inward_qty"));
                        batchProdRow.put("lst_price", prodRowData.getInt("lst_price"));
                        batchProdRow.put("default_code", prodRowData.getString("default_code"));
                        batchProdRow.put("name", prodRowData.getString("name"));
                        if (prodRowData.hasField("uom_json")) {
                            batchProdRow.put("uom_json", prodRowData.getString("uom_json"));
                        }
                        if (prodRowData.hasField("closing_uom_json")) {
                            batchProdRow.put("closing_uom_json", prodRowData.getString("closing_uom_json"));
                        }


                        batchProdList.add(batchProdRow);
                    }
                }
            } else {
                batchProdList = productsList;
            }
            final List<OEDataRow> finalBatchProdList = batchProdList;
            RecyclerView listview = popupView.findViewById(R.id.rvProductList);
            LinearLayout details_lyt = popupView.findViewById(R.id.details_lyt);
            LinearLayout products_lyt = popupView.findViewById(R.id.products_lyt);
            final CardView submitSummaryBtn = popupView.findViewById(R.id.button_submit_summary_cardview);
            LinearLayout systemQty = popupView.findViewById(R.id.system_qty_lyt);
            LinearLayout primaryQty = popupView.findViewById(R.id.primary_qty_lyt);
            LinearLayout reasonLyt = popupView.findViewById(R.id.reason_lyt);
            TextView mandatoryTxv = popupView.findViewById(R.id.mandatoryTxv);
            TextView systemQtyTxv = popupView.findViewById(R.id.tvSystemQty);
            TextView primaryQtyTxv = popupView.findViewById(R.id.tvPrimary);
            TextView auditQty = popupView.findViewById(R.id.tvAuditQty);
            auditQty.setText("Opening Quantity");
            systemQty.setVisibility(View.GONE);
            primaryQty.setVisibility(View.GONE);
            reasonLyt.setVisibility(View.GONE);
            mandatoryTxv.setVisibility(View.GONE);
            // Any status other than draft, closing included, adds the inward and closing quantity
            // columns next to the opening column.
            if (auditMasterRow.hasField("status") && !auditMasterRow.getString("status").equalsIgnoreCase("draft")) {
                systemQty.setVisibility(View.VISIBLE);
                systemQtyTxv.setText("Inward Quantity");
                primaryQty.setVisibility(View.VISIBLE);
                primaryQtyTxv.setText("Closing Quantity");

            }
            submitSummaryBtn.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // The phase decides which JSON key is filtered below and whether the count
                    // goes to quantity or closing_qty.
                    String audit_type = "opening";
                    if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                        audit_type = "closing";
                    }
                    for (final OEDataRow row : finalBatchProdList) {
                        String checkpoint = "";
                        if (bundle.getInt("checkpoint_id") > 0) {
                            checkpoint = " and checkpoint_id = " + bundle.getInt("checkpoint_id") + "";
                        }
                        String batchDate = "";
                        if (feature_retailer_stock_batchdate) {
                            batchDate = " and batch_date = '" + row.getString("batch_date") + "'";
                        }
                        // Looks for an existing stock row of this audit, product, checkpoint and,
                        // in batch mode, batch date. Only the first match is updated or deleted.
                        List<OEDataRow> stockRows = new RetailerProductStockDB(mContext).selectRaw("master_id = " + bundle.getLong("master_id") + " and product_id = " + row.getInt("id") + " " + checkpoint + batchDate);

                        if (stockRows.size() == 0) {
                            // New rows are created only for a positive qty, so untouched products
                            // add nothing to the table.
                            if (row.hasField("qty") && row.getInt("qty") > 0) {
                                OEValues vs = new OEValues();
                                vs.put("retailer_id", bundle.getInt("retailer_id"));
                                vs.put("master_id", bundle.getLong("master_id"));
                                vs.put("product_id", row.getInt("id"));
                                if (bundle.getInt("checkpoint_id") > 0) {
                                    vs.put("checkpoint_id", bundle.getInt("checkpoint_id"));
                                } else {
                                    vs.put("checkpoint_id", null);
                                }
                                // One stored row holds both phases of an audit: an opening count
                                // fills quantity and a closing count fills closing_qty.
                                if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                    vs.put("closing_qty", row.getInt("qty"));
                                } else {
                                    vs.put("quantity", row.getInt("qty"));
                                }
                                if (row.hasField("price_change") && row.getBoolean("price_change")) {
                                    vs.put("price_check", row.getBoolean("price_change"));
                                    if (row.hasField("mismatch_price")) {
                                        vs.put("mismatch_price", row.getString("mismatch_price"));
                                    }
                                }
                                if (row.hasField("inward_qty")) {
                                    vs.put("inward_qty", row.getInt("inward_qty"));
                                }
                                if (row.hasField("lst_price")) {
                                    vs.put("unit_price", row.getDouble("lst_price"));
                                }
                                if (row.hasField("uom_id")) {
                                    vs.put("uom_id", row.getM2ORecord("uom_id").getID());
                                }
                                if (row.hasField("batch_date")) {
                                    vs.put("batch_date", row.getString("batch_date"));
                                }
                                if (row.hasField("priority")) {
                                    vs.put("priority", row.getInt("priority"));
                                }
                                vs.put("stock_date", OEDate.getLocalDay());
                                // In batch mode only the entries of this row's batch date are
                                // kept. For example, an opening array with batches A and B saves
                                // {"opening":[A's entry]} on A's row. Closing entries come from
                                // closing_uom_json instead, and nothing is saved for an opening
                                // row without uom_json.
                                if (feature_retailer_stock_batchdate) {

                                    if (row.hasField("uom_json") && audit_type.equalsIgnoreCase("opening")) {

                                        JSONObject openObj = new JSONObject();
                                        JSONArray openArr = new JSONArray();
                                        JSONObject uom_json = new JSONObject(row.getString("uom_json"));
                                        JSONArray stockArr = uom_json.getJSONArray(audit_type);
                                        for (int i = 0; i < stockArr.length(); i++) {
                                            if (stockArr.getJSONObject(i).getString("batch_date").equalsIgnoreCase(row.getString("batch_date"))) {
                                                openArr.put(stockArr.getJSONObject(i));
                                            }
                                        }
                                        openObj.put(audit_type, openArr);
                                        vs.put("uom_json", openObj);
                                    } else if (audit_type.equalsIgnoreCase("closing")) {

                                        if (row.hasField("closing_uom_json")) {
                                            JSONObject closObj = new JSONObject();
                                            JSONArray closArr = new JSONArray();
                                            JSONObject uom_json = new JSONObject(row.getString("closing_uom_json"));
                                            JSONArray stockArr = uom_json.getJSONArray(audit_type);
                                            for (int i = 0; i < stockArr.length(); i++) {
                                                if (stockArr.getJSONObject(i).getString("batch_date").equalsIgnoreCase(row.getString("batch_date"))) {
                                                    closArr.put(stockArr.getJSONObject(i));
                                                }
                                            }
                                            closObj.put(audit_type, closArr);
                                            vs.put("uom_json", closObj);

                                        }
                                    }
                                } else {
                                    // Outside batch mode the whole per-unit uom_json string is
                                    // stored as it is.
                                    vs.put("uom_json", row.getString("uom_json"));
                                }
                                new RetailerProductStockDB(mContext).create(vs);
                            }
                        } else {
                            // Existing row: a positive qty rewrites it with the same fields as a
                            // new row.
                            OEDataRow dr = stockRows.get(0);
                            if (row.hasField("qty") && row.getInt("qty") > 0) {
                                OEValues vs = new OEValues();
                                vs.put("retailer_id", bundle.getInt("retailer_id"));
                                vs.put("master_id", bundle.getLong("master_id"));
                                vs.put("product_id", row.getInt("id"));
                                if (bundle.getInt("checkpoint_id") > 0) {
                                    vs.put("checkpoint_id", bundle.getInt("checkpoint_id"));
                                } else {
                                    vs.put("checkpoint_id", null);
                                }
                                if (row.hasField("price_change") && row.getBoolean("price_change")) {
                                    vs.put("price_check", row.getBoolean("price_change"));
                                    if (row.hasField("mismatch_price")) {
                                        vs.put("mismatch_price", row.getString("mismatch_price"));
                                    }
                                }
                                if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                    vs.put("closing_qty", row.getInt("qty"));

                                } else {
                                    vs.put("quantity", row.getInt("qty"));
                                }
                                if (row.hasField("inward_qty")) {
                                    vs.put("inward_qty", row.getInt("inward_qty"));
                                }
                                if (row.hasField("lst_price")) {
                                    vs.put("unit_price", row.getDouble("lst_price"));
                                }
                                if (row.hasField("batch_date")) {
                                    vs.put("batch_date", row.getString("batch_date"));
                                }

                                if (row.hasField("uom_id")) {
                                    vs.put("uom_id", row.getM2ORecord("uom_id").getID());
                                }
                                if (row.hasField("priority")) {
                                    vs.put("priority", row.getInt("priority"));
                                }
                                vs.put("stock_date", OEDate.getLocalDay());
                                if (feature_retailer_stock_batchdate) {

                                    if (row.hasField("uom_json") && audit_type.equalsIgnoreCase("opening")) {

                                        JSONObject openObj = new JSONObject();
                                        JSONArray openArr = new JSONArray();
                                        JSONObject uom_json = new JSONObject(row.getString("uom_json"));
                                        JSONArray stockArr = uom_json.getJSONArray(audit_type);
                                        for (int i = 0; i < stockArr.length(); i++) {
                                            if (stockArr.getJSONObject(i).getString("batch_date").equalsIgnoreCase(row.getString("batch_date"))) {
                                                openArr.put(stockArr.getJSONObject(i));
                                            }
                                        }
                                        openObj.put(audit_type, openArr);
                                        vs.put("uom_json", openObj);
                                    } else if (audit_type.equalsIgnoreCase("closing")) {

                                        if (row.hasField("closing_uom_json")) {
                                            JSONObject closObj = new JSONObject();
                                            JSONArray closArr = new JSONArray();
                                            JSONObject uom_json = new JSONObject(row.getString("closing_uom_json"));
                                            JSONArray stockArr = uom_json.getJSONArray(audit_type);
                                            for (int i = 0; i < stockArr.length(); i++) {
                                                if (stockArr.getJSONObject(i).getString("batch_date").equalsIgnoreCase(row.getString("batch_date"))) {
                                                    closArr.put(stockArr.getJSONObject(i));
                                                }
                                            }
                                            // A closing update keeps the stored uom_json and
                                            // replaces only its "closing" array, so the opening
                                            // batches saved earlier stay in place.
                                            if (dr.hasField("uom_json")) {
                                                vs.put("uom_json", new JSONObject(dr.getString("uom_json")).put("closing", closArr));
                                            } else {
                                                JSONObject obj = new JSONObject();
                                                obj.put("closing", closArr);
                                                vs.put("uom_json", obj);
                                            }

                                        }
                                    }
                                }else {
                                    vs.put("uom_json", row.getString("uom_json"));
                                }

                                new RetailerProductStockDB(mContext).update(vs, dr.getInt("id"));
                            } else {
                                // Existing row with no positive qty: it is deleted only when the
                                // audit status is present and is not closing, so closing rows with
                                // a zero count keep their opening data.
                                if (auditMasterRow.hasField("status") && !auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                                    new RetailerProductStockDB(mContext).delete(dr.getInt("id"));
                                }
                            }
                        }

                    }

                    OEValues vs = new OEValues();
                    // total_sku is the number of summary rows, counting rows that were skipped for
                    // having no qty and, in batch mode, counting each batch separately.
                    vs.put("total_sku", finalBatchProdList.size());
                    new RetailerStockMasterDB(mContext).update(vs, audit_mid);

                    // Clears the dim, closes the popup and removes the back handler before going
                    // back, so the pause prompt is not shown after a submit.
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);

                    finalPopup.dismiss();
                    scope.main().searchView.setOnSearchClickListener(null);

                    scope.main().setOnBackPressed(null, requireActivity());
                    scope.main().onBackPressed();
                }
            });
            RetailerStockAuditSummaryProductAdapter retailerStockAuditProductAdapter = new RetailerStockAuditSummaryProductAdapter(mContext, finalBatchProdList, true, false, auditMasterRow, true);
            listview.setAdapter(retailerStockAuditProductAdapter);

            listview.setNestedScrollingEnabled(false);

            retailerStockAuditProductAdapter.notifyDataSetChanged();

            listview.setLayoutManager(new LinearLayoutManager(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            popup.setFocusable(true);

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                }
            });


            final PopupWindow finalPopup = popup;


            // Posted to the drawer layout so the popup is shown from the view's message queue,
            // with the background dimmed to alpha 220 at the same moment.
            scope.main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    scope.main().mainframe.getForeground().setAlpha(220);
                    finalPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });


        } catch (Exception e) {
            String err = "Error Changing Team Lead,contact admin...";
            Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Edits one product's batch counts in a popup. A null row or an inactive product only shows an
     * alert. The OK button stores the batch list in batchWiseStocks, writes it as a JSON array
     * into uom_json (opening) or closing_uom_json (closing) and refreshes the pages.
     */
    public void ShowBatchStockPickerPopup(final Context ctx, final OEDataRow row) throws Exception {

        if (row == null) {
            BaseFragment.ShowCustomAlertDialogInfo(ctx, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
            return;
        }

        View popupView;
        OEDataRow retailerRow = new RetailerDB(mContext).select(bundle.getInt("retailer_id"));
        if (!row.getBoolean("active")) {
            BaseFragment.ShowCustomAlertDialogInfo(getActivity(), "Product Inactive", "Cannot Perform Operations on Inactive Products", "OK");
            return;
        }
        final ProductUomDB productUomDB = new ProductUomDB(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.retailer_stock_batch_popup, null);

        PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final TextView productName = popupView.findViewById(R.id.productname);
        productName.setText(row.getString("name") + " (" + row.getString("default_code") + ")");
        final TextView addMoretxv = popupView.findViewById(R.id.add_more_txv);
        final TextView prodQty = popupView.findViewById(R.id.current_stock);
        final CheckBox discard_chk = popupView.findViewById(R.id.discard_chk);
        final LinearLayout mismatch_lyt = popupView.findViewById(R.id.mismatch_lyt);
        EditText edtPrice = popupView.findViewById(R.id.edtPrice);
        // The discard checkbox starts checked, which keeps the mismatch layout hidden until it is
        // unchecked.
        discard_chk.setChecked(true);

        LinearLayout price_main = popupView.findViewById(R.id.pricecheck_lyt);
        if (ModulesConfig.IsInstalled("feature_price_adherence", mContext)) {
            price_main.setVisibility(View.VISIBLE);
            mismatch_lyt.setVisibility(View.GONE);
        } else {
            price_main.setVisibility(View.GONE);
            mismatch_lyt.setVisibility(View.GONE);
        }

        discard_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    mismatch_lyt.setVisibility(View.VISIBLE);
                } else {
                    mismatch_lyt.setVisibility(View.GONE);
                }
            }
        });

        List<OEDataRow> prodRows = new ArrayList<>();
        if (batchWiseStocks.containsKey(row.getInt("id"))) {

            // Both branches show 0 in the product's unit. An existing batch list is given to the
            // adapter, and a product without batches starts with an empty list.
            prodQty.setText("0" + row.getM2ORecord("uom_id").browse().getString("name"));
            prodRows = batchWiseStocks.get(row.getInt("id"));

        } else {
            prodQty.setText("0" + row.getM2ORecord("uom_id").browse().getString("name"));
        }

        RecyclerView batchStockList = popupView.findViewById(R.id.batches_list);
        RetailerStockPopupAdapter retailerStockPopupAdapter = new RetailerStockPopupAdapter(prodRows, ctx, bundle.getInt("retailer_id"), retailerRow, "s");
        batchStockList.setAdapter(retailerStockPopupAdapter);
        batchStockList.setHasFixedSize(true);
        batchStockList.setNestedScrollingEnabled(false);
        retailerStockPopupAdapter.notifyDataSetChanged();
        batchStockList.setLayoutManager(new LinearLayoutManager(ctx));
        retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

        addMoretxv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                retailerStocks = retailerStockPopupAdapter.getRetailerStocks();
                // Another batch can be added only after the last one is valid. Under
                // strict_batch_date, the last batch must have a real date rather than "N/A". It
                // also needs a qty above 0, unless the retailer allows merchandise and
                // feature_checkpoint_stock is installed. An empty list always accepts the first
                // batch.
                if (retailerStocks.size() > 0) {
                    if (row.hasField("strict_batch_date") && row.getBoolean("strict_batch_date")) {
                        if (retailerStocks.get(retailerStocks.size() - 1).getString("batch_date").equalsIgnoreCase("N/A")) {
                            Toast.makeText(ctx, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
                        } else {
                            if ((retailerRow.hasField("allow_merchandise") && retailerRow.getBoolean("allow_merchandise"))
                                    && ModulesConfig.IsInstalled("feature_checkpoint_stock", mContext) ||
                                    (retailerStocks.get(retailerStocks.size() - 1).hasField("qty") &&
                                            retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") > 0)) {
                                OEDataRow data = createNewStock(row);
                                retailerStocks.add(retailerStocks.size(), data);
                                retailerStockPopupAdapter.setData(retailerStocks);
                            } else {
                                Toast.makeText(ctx, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if ((retailerRow.hasField("allow_merchandise") && retailerRow.getBoolean("allow_merchandise")) &&
                                ModulesConfig.IsInstalled("feature_checkpoint_stock", mContext) ||
                                (retailerStocks.get(retailerStocks.size() - 1).hasField("qty") &&
                                        retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") > 0)) {
                            OEDataRow data = createNewStock(row);
                            retailerStocks.add(retailerStocks.size(), data);
                            retailerStockPopupAdapter.setData(retailerStocks);
                        } else {
                            Toast.makeText(ctx, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    OEDataRow data = createNewStock(row);
                    retailerStocks.add(retailerStocks.size(), data);
                    retailerStockPopupAdapter.setData(retailerStocks);
                }
            }
        });

        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        okButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The adapter's list becomes the product's batches, replacing the earlier list
                    // for this product id.
                    batchWiseStocks.put(row.getInt("id"), retailerStocks);
                    for (OEDataRow record : retailerStocks) {
                        if (row.hasField("uom_id") && row.getM2ORecord("uom_id").getID() == record.getInt("uom_id")) {
                            float productQty = record.getInt("qty");

                        } else {
                            OEDataRow uomRow = productUomDB.select(record.getInt("uom_id"));
                            if (uomRow.hasField("factor_inv")) {
                                float productQty = record.getInt("qty");
                                int uomFactorInv = uomRow.getInt("factor_inv");

                            }

                        }
                    }
                    JSONObject prodObject = new JSONObject();
                    String params = "opening";
                    if (auditMasterRow.hasField("status") && auditMasterRow.getString("status").equalsIgnoreCase("closing")) {
                        params = "closing";
                    }
                    // Builds {"opening":[...]} or {"closing":[...]} with one {uom_id, qty,
                    // batch_date} entry per batch. The summary later splits it by batch date.
                    JSONArray prodArr = new JSONArray();
                    for (OEDataRow record : retailerStocks) {

                        JSONObject prodDetailsObj = new JSONObject();
                        prodDetailsObj.put("uom_id", record.getInt("uom_id"));
                        prodDetailsObj.put("qty", record.getInt("qty"));
                        prodDetailsObj.put("batch_date", record.getString("batch_date"));
                        prodArr.put(prodDetailsObj);
                    }
                    prodObject.put(params, prodArr);
                    if (!params.equalsIgnoreCase("closing")) {
                        row.put("uom_json", prodObject.toString());
                    } else {
                        row.put("closing_uom_json", prodObject.toString());
                    }
                    RefreshPageData();
                } catch (Exception e) {
                    e.printStackTrace();
                    // An invalid entry only shows a toast; the popup is dismissed either way, and
                    // the batch list stays stored if the failure came after it.
                    Toast.makeText(ctx, "Enter valid quantity", Toast.LENGTH_LONG).show();
                }
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        final PopupWindow finalPopup = popup;

        Button cancelButton = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                new AppScope(ctx).main().mainframe.getForeground().setAlpha(0);
                finalPopup.dismiss();
            }
        });
        popup.setFocusable(true);


        // Dims the background before posting the show, and each close path resets the dim to 0.
        new AppScope(ctx).main().mainframe.getForeground().setAlpha(220);



        scope.main().mDrawerLayout.post(new Runnable() {
            public void run() {

                finalPopup.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Tells the pager that its pages changed, then asks the base class to redraw the current page.
     * Errors from the redraw are only printed.
     */
    private void RefreshPageData() {

        mViewPagerAdapter.notifyDataSetChanged();

        try {

            RefreshPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new batch starts with qty 0, the product's own unit and the placeholder date "N/A", which
     * strict batch dating rejects until a real date is entered. The checkpoint is copied only for
     * merchandise retailers with feature_checkpoint_stock.
     */
    private OEDataRow createNewStock(OEDataRow prodRow) {
        OEDataRow batchStockRow = new OEDataRow();
        try {
            OEDataRow retailerRow = new RetailerDB(mContext).select(bundle.getInt("retailer_id"));

            batchStockRow.put("retailer_id", bundle.getInt("retailer_id"));
            batchStockRow.put("product_id", prodRow.getInt("id"));
            batchStockRow.put("qty", 0);
            batchStockRow.put("uom_id", prodRow.getM2ORecord("uom_id").getID());
            if ((retailerRow.hasField("allow_merchandise") && retailerRow.getBoolean("allow_merchandise")) &&
                    ModulesConfig.IsInstalled("feature_checkpoint_stock", mContext)) {
                batchStockRow.put("checkpoint_id", prodRow.getInt("checkpoint_id"));
            }
            batchStockRow.put("batch_date", "N/A");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return batchStockRow;
    }


    /**
     * Rewrites qty_recommended in the local product table, which is the value shown as MBQ, but
     * only with feature_product_suggestion installed. With feature_retailer_mbq it takes the
     * retailer's stored mbq. Products without a recommendation row get NULL, because the coalesce
     * applies only to a row that exists.
     */
    private void updateProductSuggestion(Context ctx, int retailer_id, int beat_plan_id) {
        if (ModulesConfig.IsInstalled("feature_product_suggestion", getActivity())) {
            if (ModulesConfig.IsInstalled("feature_retailer_mbq", mContext)){
                try {

                    ProductsDB productsdb = new ProductsDB(ctx);
                    String query =  "update product_product set qty_recommended = ( select coalesce(mbq,0) from retailer_product_recommendation rpr where retailer_id = " +
                            retailer_id + " and rpr.product_id =  product_product.id) ";

                    productsdb.ExecuteQuery(query);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {

                try {
                    ProductsDB productsdb = new ProductsDB(ctx);
                    // Otherwise the value is the average, over this retailer's order lines in this
                    // beat plan, of the integer quantity times the unit's factor_inv. For example,
                    // lines of 2 Box (factor_inv 12) and 6 Piece (factor_inv 1) average to 15.
                    String query = "UPDATE  product_product  SET qty_recommended = (select avg(cast(sol.product_uom_qty as integer) * pu.factor_inv)  as quantity " +
                            "  from sale_order so  " +
                            " left join sale_order_line sol on sol.order_id = so.id" +
                            " left join product_uom pu on pu.id = sol.product_uom   " +
                            " where so.partner_id = " + retailer_id + "  and so.beat_plan_id = " + beat_plan_id +
                            " and product_product.id = sol.product_id  )" +

                            "  where exists " +
                            "(select (cast(avg(sol.product_uom_qty) as integer) * pu.factor_inv) as quantity " +
                            "  from sale_order so  " +
                            " left join sale_order_line sol on sol.order_id = so.id" +
                            " left join product_uom pu on pu.id = sol.product_uom" +
                            " where so.partner_id = " + retailer_id + "   and so.beat_plan_id = " + beat_plan_id +
                            " and product_product.id = sol.product_id  )";


                    productsdb.ExecuteQuery(query);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the retailer's pricelist when it is active. Otherwise it falls back to the territory's
     * active pricelist. When neither applies, pricelist_id stays 0 and pricelist_row stays empty.
     */
    private void findPricelist() throws Exception {
        if (retailer_id != 0) {
            OEDataRow retail = new RetailerDB(mContext).select(retailer_id);
            if (retail.hasField("pricelist_id")) {
                if (retail.getM2ORecord("pricelist_id").getID() > 0) {
                    OEDataRow pricelist = new PricelistDB(mContext).select(retail.getM2ORecord("pricelist_id").getID());
                    if (pricelist.hasField("active") && pricelist.getBoolean("active")) {
                        pricelist_id = pricelist.getInt("id");
                        pricelist_row = pricelist;
                        return;
                    }
                }
            }
        }

        if (territory_id != 0) {

            OEDataRow territory_row = new ResTerritoryDB(mContext).select(territory_id);
            if (territory_row != null) {
                if (territory_row.hasField("pricelist_id")) {
                    if (territory_row.getM2ORecord("pricelist_id").getID() > 0) {
                        OEDataRow PricelistItemRow = new PricelistDB(mContext).select(territory_row.getM2ORecord("pricelist_id").getID());
                        if (PricelistItemRow.hasField("active") && PricelistItemRow.getBoolean("active")) {
                            pricelist_id = PricelistItemRow.getInt("id");
                            pricelist_row = PricelistItemRow;
                        }
                    }
                }
            }
        }


    }

    /**
     * Applies the matching pricelist item to one product row: it sets lst_price and old_lst_price
     * by the pricelist's p_mode and copies the item's margin, cost and hide fields. A pricelist
     * without p_mode is treated as from_pricelist. Exceptions are printed and the row is returned
     * as it stands.
     */
    private OEDataRow MergePricelistValues(OEDataRow product) {
        String pricelist_mode;
        Exception e;
        try {

            if (pricelist_row.hasField("p_mode")) {
                pricelist_mode = pricelist_row.getString("p_mode");
            } else {
                pricelist_mode = "from_pricelist";
            }

            boolean found = false;

            // Only the first matching pricelist item is applied; a failure while applying it moves on to the next item
            for (OEDataRow pi : pricelistitems) {

                try {
                    if (pi.hasField("product_id") && pi.getM2ORecord("product_id").getID() == product.getInt("id")) {

                        found = true;
                        OEDataRow product_row = new ProductsDB(mContext).select(product.getInt("id"));
                        product.put("old_lst_price", product.getDouble("lst_price"));

                        // from_pricelist uses the item's final_price directly and keeps the item's
                        // lst_price as the old price.
                        if (pricelist_mode.equalsIgnoreCase("from_pricelist")) {
                            if (pi.hasField("final_price")) {
                                product.put("lst_price", pi.getDouble("final_price"));
                                product.put("old_lst_price", pi.getDouble("lst_price"));
                            } else {
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Pricelist price is not defined.";
                                    break;
                                }
                            }

                        } else if (pricelist_mode.equalsIgnoreCase("from_mrp")) {

                            if (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) {

                                product.put("lst_price", product.getDouble("t_mrp") * (1 - pi.getDouble("percent_price") / 100));
                                product.put("old_lst_price", product.getDouble("t_mrp"));

                            } else if (product_row.hasField("mrp")) {

                                product.put("lst_price", product_row.getDouble("mrp") * (1 - pi.getDouble("percent_price") / 100));
                                product.put("old_lst_price", product.getDouble("mrp"));
                                if (feature_strict_pricelist && product_row.getDouble("mrp") < 1) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Product MRP price is not defined.";
                                    break;
                                }
                            } else {
                                product.put("lst_price", pi.getDouble("final_price"));
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Product MRP price is not defined.";
                                    break;
                                }
                            }

                        } else if (pricelist_mode.equalsIgnoreCase("from_sale_price")) {

                            if (product.hasField("price") && product.getDouble("price") > 0) {

                                product.put("lst_price", product.getDouble("price") * (1 - pi.getDouble("percent_price") / 100));
                                product.put("old_lst_price", product.getDouble("price"));
                            } else if (product_row.hasField("lst_price")) {

                                product.put("lst_price", product_row.getDouble("lst_price") * (1 - pi.getDouble("percent_price") / 100));
                                product.put("old_lst_price", product_row.getDouble("lst_price"));
                                if (feature_strict_pricelist && product_row.getDouble("lst_price") < 1) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Product Sale price is not defined.";
                                    break;
                                }
                            } else {
                                product.put("lst_price", pi.getDouble("final_price"));
                                if (feature_strict_pricelist) {
                                    invalidPricelist = true;
                                    invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Product Sale price is not defined.";
                                    break;
                                }
                            }


                        } else {
                            if (feature_strict_pricelist) {
                                invalidPricelist = true;
                                invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Product pricelist mode is not defined.";
                                break;
                            }
                        }

                        // Under strict pricelists, every break here leaves found true but skips
                        // copying the item fields below, so the product keeps whatever price was
                        // set so far.
                        if (feature_strict_pricelist && product.getDouble("lst_price") <= 0) {
                            invalidPricelist = true;
                            invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Invalid Price : " + MathHelper.roundConfig(product.getString("lst_price"));
                            break;
                        }

                        product.put("percent_price", pi.getDouble("percent_price"));
                        product.put("final_price", pi.getDouble("final_price"));
                        product.put("margin_variable", pi.getBoolean("margin_variable"));
                        product.put("price_min_margin", pi.getDouble("price_min_margin"));
                        product.put("price_max_margin", pi.getDouble("price_max_margin"));
                        // The item's hide flag decides whether selectTerritoryProductInSequence
                        // keeps this product in the list.
                        product.put("hide", pi.getBoolean("hide"));
                        if (pi.hasField("extra_margin")) {
                            product.put("extra_margin", pi.getDouble("extra_margin"));
                        }
                        if (pi.hasField("fixed_cost")) {
                            product.put("fixed_cost", pi.getDouble("fixed_cost"));
                        } else {
                            product.put("fixed_cost", 0);
                        }
                        product.put("pricelist_name", pricelist_row.getString("name"));

                        break;
                    }
                } catch (Exception e2) {
                    e = e2;

                    e.printStackTrace();

                }

            }
            // A product with no pricelist item is hidden when the pricelist hides unlisted
            // products, and uses its own price when that is positive.
            if (!found) {
                if (pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")) {
                    product.put("hide", true);
                }
                if (product.hasField("price") && product.getDouble("price") > 0) {
                    product.put("lst_price", product.getDouble("price"));
                }

                if (feature_strict_pricelist) {
                    invalidPricelist = true;
                    invalid_price_message = invalid_price_message + "\n" + product.getString("name") + " Product pricelist item is not defined.";
                }
            }
        } catch (Exception e3) {
            e = e3;

            e.printStackTrace();

        }
        return product;
    }

    /**
     * Reads the items of the chosen pricelist. When none are stored, it downloads them in a
     * background task and reads them again afterwards. A toast reports a configuration error if
     * the list is still empty after that.
     */
    private void loadPricelist() throws Exception {

        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
        final List<Object> priceListIDs = new ArrayList<>();
        priceListIDs.add(pricelist_id);
        try {

            if (pricelistitems.size() == 0) {
                BaseFragment.PerformAsyncTask(mContext, "Syncing Pricelist", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        PricelistItemDB.DownloadPricelistItems(mContext, priceListIDs);
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        pricelistitems = new PricelistItemDB(mContext).selectRaw("pricelist_id =" + pricelist_id);
                        if (pricelistitems.size() == 0) {
                            Toast.makeText(mContext, "Pricelist Configuration error. Kindly check with Support Team.", Toast.LENGTH_SHORT).show();
                        }
                        return null;
                    }
                });

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
