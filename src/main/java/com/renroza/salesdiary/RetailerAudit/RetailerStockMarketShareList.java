/*
 * Runs one retail audit session for a retailer as a tabbed, recycler-based fragment. It has tabs
 * for ALL lines and for each product category, and one card per grouping id with a row for each
 * audit line in that group. onCreate has to work in a fixed order: read the flags in the audit
 * master's custom_config, select products (which fills the static productsList and uomRows and the
 * product_ids string), create the session's audit lines if none exist, then load the lines and
 * build variantGroups. A background task then seeds or recomputes batch quantities and builds the
 * category groups, and a UI-thread step sets up the tabs. Stock, UOM, batch, front-facing and
 * line-of-display edits are written straight onto the in-memory line rows. submitAuditSession
 * later computes market share and share of shelf per category from those rows and writes them to
 * retail_audit_line. The summary popup then reads the saved lines back from the database.
 */
package com.renroza.salesdiary.RetailerAudit;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerStockPopupAdapter;
import com.renroza.salesdiary.base.AdapterItemHolder;
import com.renroza.salesdiary.base.BaseTabLayoutFragment;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.CompetitorDB;
import com.renroza.salesdiary.merchandise.PlanogramDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.CompetitorProductDB;
import com.renroza.salesdiary.products.ProductAttributeValuesDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductUomDB;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerStockMarketShareList extends BaseTabLayoutFragment {

    /**
     * Fragment arguments. The keys read are audit_session_id, checkpoint_id, audit_id, closing,
     * retailer_id, territory_id and pricelist_id.
     */
    Bundle bundle;
    /**
     * Static list of every visible product row from the selection query, in query order. In the
     * territory path it grows in step with uomRows, so the row at position indexPos owns the UOM
     * group at the same position.
     */
    public static List<OEDataRow> productsList;
    /**
     * Variant attribute value rows for the collected attributeIds, ordered by sequence.
     */
    List<OEDataRow> attributeRows;
    /**
     * Distinct variant attribute ids of the loaded products. The territory path adds 0 for a
     * product without one, and may add it more than once.
     */
    List<Integer> attributeIds = new ArrayList<>();
    /**
     * Comma-separated product ids, such as "4,9,12". setupDataHashMap uses it in an IN clause to
     * find the categories that need tabs.
     */
    private String product_ids = "";

    /**
     * Category tabs, keyed by the display value of each line's categ_id. Each OEGroup holds the
     * grouped lines shown under that tab.
     */
    TreeMap<String, OEGroup> groups = new TreeMap<>();
	public static HashMap<Integer, OEDataRow> mandatoryProductsList;
	/**
	 * All audit lines, keyed by grouping. Product lines use the template_id display value and
	 * competitor lines use "competitor_category" display values. A card lists every line under its
	 * row's key, and submitAuditSession saves exactly these rows.
	 */
	TreeMap<String, List<OEDataRow>> variantGroups = new TreeMap<>();

    /**
     * Number of loaded products with priority 5. It is shown as the denominator of the "x/y
     * Completed." counter.
     */
    int mandatoryProdsCount = 0;
    public static boolean mandatoryCompleted;
    public static HashMap<Integer, OEDataRow> auditCompletedList;
    /**
     * Priority-5 rows that carry an audit_available value. It is added to during product selection
     * and recounted from variantGroups in RefreshPageData.
     */
    int completedCount = 0;
    /**
     * Per-priority available counts (pNYes) and line counts (pNCount), filled by
     * fetchScoreJSONObj.
     */
    int p5Yes = 0;int p4Yes = 0;int p3Yes = 0;int p2Yes = 0;int p1Yes = 0;
    int p5Count = 0;int p4Count = 0;int p3Count = 0;int p2Count = 0;int p1Count = 0;
    /**
     * Number of priority-5 lines whose audit_available is "1". submitAuditSession recomputes it
     * before the summary popup is shown.
     */
    int yesCount = 0;
    /**
     * Session, checkpoint (planogram) and audit master ids from the arguments. 0 means the
     * argument was absent, and a planogramID above 0 adds a checkpoint_id filter to every line
     * query.
     */
    int auditSessionID = 0;
    int planogramID = 0;
    int auditMasterID = 0;
    /**
     * Category id of the first row in the current category tab. The competitor popup uses it to
     * limit competitor products to that category.
     */
    int selectedCategID = 0;
    /**
     * Last UOM-grid edit: the stock field, card row, UOM position and entered value, set by the
     * grid's text watcher.
     */
    TextView lastQtyTxv;
    OEDataRow lastRow;
    int lastValue;
    int lastpos;
    /**
     * Message of the exception that stopped onCreate. onCreateView only installs the
     * save-and-summarise back handler while this is empty.
     */
    String error = "";

    CardView add_competitor_button;
    private int selectedCompProdID = 0;private int selectedCompID = 0;

    /**
     * Audit master record. Its custom_config, lod_json and prod_selection_type drive the flags and
     * the product query.
     */
    OEDataRow auditMasterRow = new OEDataRow();

    TextView countTv;
    /**
     * Static list with one OEGroup per visible product in the territory path. Its child rows are
     * the active, stock-visible UOMs of the product's UOM category and carry any restored per-UOM
     * "qty".
     */
    public static List<OEGroup> uomRows;
    /**
     * Lines grouped by categ_id id. It is rebuilt by submitAuditSession for the percentage totals
     * and again by the summary popup for its cards.
     */
    HashMap<Integer, List<OEDataRow>> summaryMapping = new HashMap<>();

	/**
	 * Batch rows currently in the batch picker's adapter. The add and OK buttons read and extend
	 * it.
	 */
	List<OEDataRow> retailerStocks;

    /**
     * Section switches. Stock, front facing and LOD default to on and multi-UOM and batch entry
     * default to off. custom_config can override each one, and a tertiary checkpoint turns LOD and
     * front facing off.
     */
    boolean stockAvailable = true, frontFacingAvailable = true, lodAvailable = true, hasUOMSplit = false, hasBatch = false;
	/**
	 * True when the arguments ask for the closing count. Entries then go to closing_qty and the
	 * "closing" JSON keys instead of volume and "opening".
	 */
	boolean closingFlow = false;

    /**
     * LOD options as an array of objects, each mapping a label (key) to a value. Flattened in key
     * order, it becomes the line-of-display dropdown.
     */
    JSONArray lodJSONObj = new JSONArray();

    /**
     * Resets the shared statics, reads the arguments and flags, and selects products. It then
     * makes sure audit lines exist, loads them, and hands the batch and category work to a
     * background task whose UI callback builds the tabs. Any exception in the synchronous part
     * shows a config error dialog and leaves the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The static lists outlive a fragment instance, so they are emptied here before another
        // audit fills them.
        super.onCreate(savedInstanceState);
        uomRows = new ArrayList<>();
        mandatoryCompleted = false;
        productsList = new ArrayList<>();
        mandatoryProductsList = new HashMap<>();
        scope = new AppScope(getActivity());

        try {
            AllowDrag = false;
            isRecyclerView = true;
            this.setHasOptionsMenu(true);

            bundle = getArguments();
            // Each argument is read only when present, so a missing key keeps the field's default
            // (0 or false).
            if(bundle.containsKey("audit_session_id"))
                auditSessionID = bundle.getInt("audit_session_id");
            if(bundle.containsKey("checkpoint_id"))
                planogramID = bundle.getInt("checkpoint_id");
            if(bundle.containsKey("audit_id"))
                auditMasterID = bundle.getInt("audit_id");
            if(bundle.containsKey("closing"))
                closingFlow = bundle.getBoolean("closing");

			auditMasterRow = new AuditMasterDB(mContext).select(auditMasterID);
			OEDataRow planogram = null;
			if(planogramID > 0)
				planogram = new PlanogramDB(mContext).select(planogramID);

			// Each flag is overridden only when its key exists and is not JSON null. An explicit
			// null keeps the default. A value that is not a boolean throws, and the outer catch
			// turns that into the config error dialog.
			if(auditMasterRow.hasField("custom_config")) {
				JSONObject jsonObject = new JSONObject(auditMasterRow.getString("custom_config"));
				if(jsonObject.has("sos") && !jsonObject.get("sos").toString().equalsIgnoreCase("null"))
					frontFacingAvailable = jsonObject.getBoolean("sos");
				if(jsonObject.has("lod") && !jsonObject.get("lod").toString().equalsIgnoreCase("null"))
					lodAvailable = jsonObject.getBoolean("lod");
				if(jsonObject.has("stock") && !jsonObject.get("stock").toString().equalsIgnoreCase("null"))
					stockAvailable = jsonObject.getBoolean("stock");
				if(jsonObject.has("multi_uom") && !jsonObject.get("multi_uom").toString().equalsIgnoreCase("null"))
					hasUOMSplit = jsonObject.getBoolean("multi_uom");
				if(jsonObject.has("batch_stock") && !jsonObject.get("batch_stock").toString().equalsIgnoreCase("null"))
					hasBatch = jsonObject.getBoolean("batch_stock");
			}

			// A tertiary checkpoint disables LOD and front facing whatever custom_config says.
			if(planogram != null) {
				if(planogram.hasField("type") && planogram.getString("type").equalsIgnoreCase("tertiary")) {
					lodAvailable = false;
					frontFacingAvailable = false;
				}
			}

			// LOD options come from the audit master's lod_json, or else from the first
			// application row. Unparseable JSON switches LOD off, and the toast appears only if
			// LOD had been enabled.
			try {
				if(auditMasterRow.hasField("lod_json")) {
					lodJSONObj = new JSONArray(auditMasterRow.getString("lod_json"));
				}else {
					List<OEDataRow> appRow = new ApplicationDB(mContext).select();
					// Retrieve LOD config from Application (master data)
					if(appRow.size() > 0) {
						if(appRow.get(0).hasField("lod_json"))
							lodJSONObj = new JSONArray(appRow.get(0).getString("lod_json"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(lodAvailable)
					Toast.makeText(mContext, "LOD Config issue, please contact support team.", Toast.LENGTH_SHORT).show();
				lodAvailable = false;
			}

			// The selection method's return value is not used. What matters are its side effects
			// on productsList, uomRows, product_ids and the mandatory counters, which line
			// creation and the tab setup depend on.
			if(auditMasterRow != null && auditMasterRow.getString("prod_selection_type").equalsIgnoreCase("territory_pricelist"))
				selectTerritoryProductInSequence();
			else
				selectAuditProductInSequence();

            // Must follow product selection, because when the session has no lines yet
            // createAllAuditLines builds them from productsList. variantGroups is still empty
            // here, so the save loop inside has nothing to write.
            submitAuditSession();

            // Restricts every line query below to the checkpoint when one was given.
            String plan = "";
            if(planogramID > 0)
                plan = " and checkpoint_id = " + planogramID;

            // mOriginalDataList holds one line per grouping_id, competitor lines ordered by
            // competitor_id, and each becomes one card. auditAnswersList holds every line of the
            // session and checkpoint.
            mOriginalDataList = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + plan, " group by grouping_id order by competitor_id asc");
            auditAnswersList  = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + plan);

            // An empty session is treated as a configuration error. The catch below shows the
            // dialog and pops the fragment.
            if (mOriginalDataList.size() == 0) {
                throw new Exception("No Audit Lines available.");
            }

            // Builds variantGroups from all lines so that a card can list every variant of its
            // template, or every product of one competitor in one category. A line with neither
            // template_id nor both competitor_id and categ_id is left out, and a failing line is
            // logged and skipped.
            for (OEDataRow audit_line : auditAnswersList) {
                try {
                    if (audit_line.hasField("template_id")) {
                        if (!variantGroups.containsKey(audit_line.getM2ORecord("template_id").getValue())) {
                            List<OEDataRow> variants = new ArrayList<>();
                            variants.add(audit_line);
                            variantGroups.put(audit_line.getM2ORecord("template_id").getValue(), variants);
                        } else {
                            List<OEDataRow> variants = new ArrayList<>();
                            variants.add(audit_line);
                            variantGroups.get(audit_line.getM2ORecord("template_id").getValue()).add(audit_line);
                        }
                    } else if (audit_line.hasField("competitor_id") && audit_line.hasField("categ_id")) {
                        // Competitor lines are keyed by the competitor and category display values
                        // joined with "_". createCompetitorAuditLine and the card builder use the
                        // same key.
                        String compCode = audit_line.getM2ORecord("competitor_id").getValue() + "_" + audit_line.getM2ORecord("categ_id").getValue();
                        if (!variantGroups.containsKey(compCode)) {
                            List<OEDataRow> variants = new ArrayList<>();
                            variants.add(audit_line);
                            variantGroups.put(compCode, variants);
                        } else {
                            List<OEDataRow> variants = new ArrayList<>();
                            variants.add(audit_line);
                            variantGroups.get(compCode).add(audit_line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The first callable runs off the UI thread and changes only the row objects and the
            // groups. The second runs on the UI thread afterwards and builds the tabs from them.
            BaseFragment.PerformAsyncTask(mContext, "Computing Audit", new Callable<String>() {
                // TO BE CALLED IN BACKGROUND THREAD
                @Override
                public String call() throws Exception {

                    // Picks the retailer's most recent completed custom session by date,
                    // descending. Its lines supply the opening batches to carry forward.
                    List<OEDataRow> pastLines = new ArrayList<>();
                    List<OEDataRow> sessions = new RetailAuditSessionDB(mContext).selectRaw("status = 'completed' and type = 'custom' and outlet_id = '" + bundle.getInt("retailer_id") + "'", "order by date desc");
                    if (sessions.size() > 0) {
                        int sessionId = sessions.get(0).getInt("id");
                        pastLines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionId);
                    }

                    // Only the one-per-group rows in mOriginalDataList get batch seeding. The card
                    // builder later copies their values onto the matching variantGroups row.
                    for (OEDataRow line : mOriginalDataList) {

                        // Assigning previous Session Batch JSON to Inventory Audit Batch JSON for Opening Flow
                        if(!closingFlow) {
                            // The first past line with the same product id wins, and the search
                            // stops there even if that line has no batch_json.
                            for (OEDataRow pastLine : pastLines) {
                                OEM2ORecord product = pastLine.getM2ORecord("product_id");
                                if (product.getID() == line.getM2ORecord("product_id").getID()) {
                                    if (pastLine.hasField("batch_json")) {
                                        JSONObject jsonObject = new JSONObject();
                                        JSONArray jsonArray = new JSONArray();

                                        // Copies the past session's batch list into batch_json.
                                        // The loop below rebuilds it in this line's UOM for
                                        // uom_json's "opening" array.
                                        line.put("batch_json", pastLine.getString("batch_json"));

                                        JSONArray concactJsonArray = line.getJSONArray("batch_json");
                                        for (int i = 0; i < concactJsonArray.length(); i++) {
                                            jsonObject = new JSONObject();
                                            JSONObject batchJSON = concactJsonArray.getJSONObject(i);

                                            jsonObject.put("batch_date", batchJSON.getString("batch_date"));
                                            // Past batch quantities are in base units and are
                                            // divided by this line's UOM factor_inv with integer
                                            // division. For example, 25 units with factor_inv 12
                                            // gives 2.
                                            jsonObject.put("qty", batchJSON.getInt("qty") / line.getM2ORecord("uom_id").browse().getInt("factor_inv"));
                                            jsonObject.put("uom_id", line.getM2ORecord("uom_id").getID());
                                            jsonObject.put("uom", line.getString("uom_name"));

                                            jsonArray.put(jsonObject);
                                        }

                                        // uom_json is replaced only when at least one batch was
                                        // converted, so a past line with an empty batch array
                                        // leaves the current uom_json alone.
                                        if (jsonArray.length() > 0) {
                                            jsonObject = new JSONObject();
                                            jsonObject.put("opening", jsonArray);

                                            line.put("uom_json", jsonObject);
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if (closingFlow) {
							// Assigning Batch JSON based on Inventory Audit and Orders/Tertiary Orders to Inventory Audit Batch JSON for Closing Flow
                            HashMap<String, Integer> batchOpeningMap = new HashMap<>();
                            // Per batch_date totals for the saved opening count, today's sales
                            // orders and today's tertiary orders. A date seen twice is summed.
                            HashMap<String, Integer> batchOrderMap = new HashMap<>();
                            HashMap<String, Integer> batchTertiaryMap = new HashMap<>();

                            JSONArray jsonArray = new JSONArray();

                            try {
                                // A line without uom_json gets no closing batches. An opening
                                // array is needed to seed the closing count.
                                if (line.hasField("uom_json")) {

                                    JSONObject jsonObject = line.getJSON("uom_json");
                                    JSONArray jsonArray1 = new JSONArray();
                                    if(jsonObject.has("opening")) {
                                        JSONArray jsonArray2 = jsonObject.getJSONArray("opening");
                                        // The closing array starts as the opening array itself. It
                                        // is replaced further down when any batch date is found.
                                        jsonObject.put("closing", jsonArray2);

                                        // Checking whether line has date than put data based on opening date
                                        for (int i = 0; i < jsonArray2.length(); i++) {

                                            // Opening entries without batch_date are not counted
                                            // in batchOpeningMap.
                                            JSONObject batchJSON = jsonArray2.getJSONObject(i);

                                            if (batchJSON.has("batch_date")) {
                                                String batchDate = batchJSON.getString("batch_date");
                                                if (batchOpeningMap.containsKey(batchDate)) {
                                                    batchOpeningMap.put(batchDate, batchOpeningMap.get(batchDate) + batchJSON.getInt("qty"));
                                                } else {
                                                    batchOpeningMap.put(batchDate, batchJSON.getInt("qty"));
                                                }
                                            }
                                        }

                                        // Sales Order
                                        List<OEDataRow> orderLines = new OrdersDB(mContext).selectRaw("partner_id = " + bundle.getInt("retailer_id") + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
                                        // Batch quantities are read from each matching order
                                        // item's config_json batch_json, for this line's product
                                        // only.
                                        for(OEDataRow orderLine : orderLines) {
                                            List<OEDataRow> orderItemRows = new OrderItemDB(mContext).selectRaw("order_id = " + orderLine.getInt("id") + " and product_id = " + line.getM2ORecord("product_id").getID());
                                            for(OEDataRow item : orderItemRows) {
                                                if (item.hasField("config_json")) {
                                                    JSONObject jsonObject1 = item.getJSON("config_json");
                                                    if(jsonObject1 != null && jsonObject1.has("batch_json")) {
                                                        JSONArray batchJsonArray = jsonObject1.getJSONArray("batch_json");

                                                        for (int i = 0; i < batchJsonArray.length(); i++) {
                                                            JSONObject batchJSON = batchJsonArray.getJSONObject(i);
                                                            if(batchJSON.has("batch_date")) {
                                                                String batchDate = batchJSON.getString("batch_date");
                                                                if (batchOrderMap.containsKey(batchDate)) {
                                                                    batchOrderMap.put(batchDate, batchOrderMap.get(batchDate) + batchJSON.getInt("qty"));
                                                                } else {
                                                                    batchOrderMap.put(batchDate, batchJSON.getInt("qty"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

										// Tertiary Order
										List<OEDataRow> tertiaryOrderLines = new TertiaryOrdersDB(mContext).selectRaw("partner_id = " + bundle.getInt("retailer_id") + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
										for(OEDataRow orderLine : tertiaryOrderLines) {
											// Tertiary order items are matched on this line's
											// product the same way as sales order items.
											List<OEDataRow> tertiaryOrderItemRows = new TertiaryOrderItemsDB(mContext).selectRaw("order_id = " + orderLine.getInt("id") + " and product_id = " + line.getM2ORecord("product_id").getID());
											for(OEDataRow item : tertiaryOrderItemRows) {
												if (item.hasField("config_json")) {
													JSONObject jsonObject1 = item.getJSON("config_json");
													if(jsonObject1 != null && jsonObject1.has("batch_json")) {
														JSONArray batchJsonArray = jsonObject1.getJSONArray("batch_json");

														for (int i = 0; i < batchJsonArray.length(); i++) {
															JSONObject batchJSON = batchJsonArray.getJSONObject(i);
															if(batchJSON.has("batch_date")) {
																String batchDate = batchJSON.getString("batch_date");
																if (batchTertiaryMap.containsKey(batchDate)) {
																	batchTertiaryMap.put(batchDate, batchTertiaryMap.get(batchDate) + batchJSON.getInt("qty"));
																} else {
																	batchTertiaryMap.put(batchDate, batchJSON.getInt("qty"));
																}
															}
														}
													}
												}
											}
										}

										// Adding Sales Order Batch into Opening Batch
										for(Map.Entry<String, Integer> entry : batchOrderMap.entrySet()) {
											// Sales order quantities are added to the opening
											// batch of the same date. A date only in the orders
											// becomes a new batch.
											String date = entry.getKey();
											int qty = entry.getValue();

											if(batchOpeningMap.containsKey(date)) {
												batchOpeningMap.put(date, batchOpeningMap.get(date) + qty);
											} else {
												batchOpeningMap.put(date, qty);
											}
										}

										// Subtracting Tertiary Order Batch from Opening Batch
										for(Map.Entry<String, Integer> entry : batchTertiaryMap.entrySet()) {
											// Tertiary quantities are subtracted and clamped at 0.
											// For example, opening 5 plus ordered 4 minus tertiary
											// 12 gives 0, not -3. A date only in tertiary orders
											// is added with 0.
											String date = entry.getKey();
											int qty = entry.getValue();

											if(batchOpeningMap.containsKey(date)) {
												int updatedQty = batchOpeningMap.get(date) - qty;
												if(updatedQty < 0)
													updatedQty = 0;
												batchOpeningMap.put(date, updatedQty);
											} else {
												batchOpeningMap.put(date, 0);
											}
										}

										// When no dated batch exists, "closing" stays the copied
										// opening array and closing_batch_json and closing_qty are
										// not set.
										if(batchOpeningMap.size() > 0) {
											JSONArray closingBatchArray = new JSONArray();
											for(Map.Entry<String, Integer> entry : batchOpeningMap.entrySet()) {
												JSONObject closingBatchJson = new JSONObject();
												JSONObject concatBatchJson = new JSONObject();
												String date = entry.getKey();
												int qty = entry.getValue();

												concatBatchJson.put("batch_date", date);
												concatBatchJson.put("qty", qty);
												concatBatchJson.put("uom_id", line.getM2ORecord("uom_id").getID());
												concatBatchJson.put("uom", line.getString("uom_name"));

												jsonArray.put(concatBatchJson);

												// Quantity in base units; stays 0 when no conversion factor is known
												int closingQty = 0;
												if(line.hasField("uom_id")) {
													OEDataRow uom = new ProductUomDB(mContext).select(line.getM2ORecord("uom_id").getID());
													if(uom.hasField("factor_inv")) {
														// For example, 3 in a UOM with factor_inv 12 gives
														// 36 base units.
														closingQty = qty * uom.getInt("factor_inv") + 0;
													}
												}

												closingBatchJson.put("batch_date", date);
												closingBatchJson.put("qty", closingQty);

												closingBatchArray.put(closingBatchJson);
											}
											// closing_batch_json holds the base-unit quantities.
											// uom_json's "closing" holds the same dates in the
											// line's own UOM.
											line.put("closing_batch_json", closingBatchArray);
											jsonObject.put("closing", jsonArray);

											// closing_qty is the base-unit total of all closing
											// batches. For example, batches of 36 and 12 give 48.
											int tot = 0;
											for(int i = 0; i < closingBatchArray.length(); i++) {
												if(closingBatchArray.getJSONObject(i).has("qty"))
													tot += closingBatchArray.getJSONObject(i).getInt("qty");
											}
											line.put("closing_qty", tot);
										}
									}

									// Stores the modified object, now with a "closing" key when an
									// opening array existed.
									line.put("uom_json", jsonObject);
								}
                            } catch (JSONException e) {
                                // A failing line keeps whatever was put on it before the failure,
                                // and the loop moves on to the next line.
                                e.printStackTrace();
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Assign Grouping based on Categories
                        if (!groups.containsKey(line.getM2ORecord("categ_id").getValue())) {
                            //If Column is null
                            if (GroupColumn == null) {
                                //Get the Grouping Column Displayed
                                GroupColumn = (new ProductsDB(mContext).getModelColumn(GetGroupKey()));
                            }

                            //Get actual value.
                            if (line.getM2ORecord("categ_id").browse() != null) {
                                // The group label comes from the configured group column, which is
                                // resolved once from the products model. A line whose category
                                // cannot be browsed gets no category group but still appears in
                                // the ALL group.
                                String str = OEM2ORecord.CheckMany2OneFieldData(line, GroupColumn.getName());
                                groups.put(line.getM2ORecord("categ_id").getValue(), new OEGroup(line.getString("categ_id"), str));

                                //Load Sub Data here.
                                groups.get(line.getM2ORecord("categ_id").getValue()).get_childRows().add(line);
                            }
                        } else
                            groups.get(line.getM2ORecord("categ_id").getValue()).get_childRows().add(line);
                    }

                    //Add All Data to one group i.e. AllGroup
                    AddtoAllGroup(mOriginalDataList);
                    // The result is unused. The callable only changes the rows, the groups and the
                    // ALL group.
                    return null;
                }
            }, new Callable<String>() {
                // TO BE CALLED IN UI THREAD
                @Override
                public String call() throws Exception {
                    try {

                        // Builds the tabs from the groups filled in the background. Failures are
                        // only logged, which leaves the screen without tabs.
                        LoadDataAndSetupTabs();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            // Kept so that onCreateView skips installing the save-on-back handler.
            error = ex.getMessage();
            BaseFragment.ShowAlertDialog(mContext, "Config error!", ex.getMessage() + " Check Configuration or contact support team.");
            if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                // The back handler is cleared first so that popping the back stack is not
                // intercepted by this fragment.
                scope.main().setOnBackPressed(null,null);
                scope.main().getSupportFragmentManager().popBackStack();
            }
            aLog.error("Error during Audit Product List creation and product filtering");
        }
    }

    /**
     * Sums qty_delivered from today's sales order items for the retailer and the line's product.
     * An item in the line's own UOM adds its quantity as is; any other UOM is multiplied by that
     * UOM's factor_inv. For example, 2 in the line's UOM plus 3 at factor_inv 6 gives 20. Items
     * whose UOM has no factor_inv are skipped, and any exception returns 0.
     */
    private int updateInwardValue(OEDataRow line) {

		int inwardValue = 0;
		try {
			int qty = 0;
			// Sales Order
			List<OEDataRow> orderLines = new OrdersDB(mContext).selectRaw("partner_id = " + bundle.getInt("retailer_id") + " and strftime('%Y-%m-%d',date(date_order,'localtime')) = '" + OEDate.getLocalDay() + "'");
			// One order-item query runs per order, and this method runs on every bind in the
			// closing flow.
			for (OEDataRow orderLine : orderLines) {
				List<OEDataRow> orderItemRows = new OrderItemDB(mContext).selectRaw("order_id = " + orderLine.getInt("id") + " and product_id = " + line.getM2ORecord("product_id").getID());
				for (OEDataRow item : orderItemRows) {
					if(line.hasField("uom_id") && (line.getM2ORecord("uom_id").getID() == item.getM2ORecord("product_uom").getID())) {
						qty = item.getInt("qty_delivered");
					} else {
						OEDataRow uom = item.getM2ORecord("product_uom").browse();
						if (uom.hasField("factor_inv")) {
							qty = item.getInt("qty_delivered") * uom.getInt("factor_inv");
						} else {
							continue;
						}
					}
					inwardValue += qty;
				}
			}
			return inwardValue;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Loads the territory's active products, with the session's saved line values joined on by
	 * product. Only products the pricelist does not hide are kept. For each kept product it builds
	 * the UOM group, sets indexPos, extends product_ids and counts mandatory items. It returns the
	 * first product seen for each template. When the query fails, the rows already loaded stay in
	 * the lists.
	 */
	private List<OEDataRow> selectTerritoryProductInSequence() {

		List<OEDataRow> cursorList = new ArrayList<>();
		List<Integer> templateIdList = new ArrayList<>();

		// Resets all shared collections and counters, because this path fully replaces the product
		// set.
		RetailerStockMarketShareList.auditCompletedList = new HashMap<>();
		groups = new TreeMap<>();

		attributeRows = new ArrayList<>();
		RetailerStockMarketShareList.productsList = new ArrayList<>();

		mandatoryCompleted = false;
		RetailerStockMarketShareList.mandatoryProductsList = new HashMap<>();
		mandatoryProdsCount = 0;
		Cursor cursor = null;
		try {
			String plan = "";
			if(planogramID > 0)
			{
				plan = " and checkpoint_id = " + planogramID;
			}
			// The territory filter is added only for a non-zero territory_id. The left join to the
			// session's lines (A) brings back saved availability, quantities, LOD and JSON. GROUP
			// BY p.id gives one row per product, ordered exclusive first, then territory priority,
			// focus target and sequence.
			String unionQuery = "select  p.*, A.id as audit_answer_line_id, A.availability as audit_available, A.volume, A.closing_qty , A.inward_qty , A.front_facing, A.lod, A.lod_value, A.uom_json , A.batch_json,A.closing_batch_json,pt.default_code as template_name, pav.name as variant_name" +
					" , coalesce(tp.priority ,0) as priority, uom.name as uom_name" +
					" from territory_product tp    INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " + (bundle.containsKey("territory_id") && bundle.getInt("territory_id") != 0 ? " and tp.territory_id = " + bundle.getInt("territory_id") : "") +
					" left join " +
					" (select ral.id, ral.product_id, ral.availability, ral.volume, ral.closing_qty, ral.inward_qty, ral.front_facing, ral.lod, ral.lod_value, ral.uom_json, ral.batch_json, ral.closing_batch_json, " +
					" rpr.mbq as mbqQty, rpr.config as reco_config from retail_audit_line ral where session_id = " + auditSessionID + plan +
					" ) A on A.product_id = p.id " +
					" LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
					"   left join product_template pt on p.product_tmpl_id = pt.id " +
					" left join product_category pc on p.categ_id = pc.id " +
					" left join product_attribute_value pav on p.variant_attr_id = pav.id " +
					" LEFT JOIN retailer_product_recommendation rpr on p.id = rpr.product_id and rpr.retailer_id = " + bundle.getInt("retailer_id") +
					" WHERE  p.active = 'true' group by p.id " +
					" order by p.exclusive DESC, tp.priority DESC, p.focus_target DESC, tp.sequence";

			cursor = this.db(getActivity()).RawQuery(unionQuery);
			OEDataRow retailerProductRow;

			// The column list must name every alias in the SELECT, because createRowData reads
			// each value by column name. A new alias needs a matching OEColumn here.
			List<OEColumn> modelColumns = db(getActivity()).getModelColumns();
			modelColumns.addAll(db(getActivity()).getDefaultCols());

			modelColumns.add(new OEColumn("audit_answer_line_id", "Audit Answer line id", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("audit_available", "Audit Available", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("volume", "volume", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("closing_qty", "closing_qty", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("inward_qty", "inward_qty", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("front_facing", "front_facing", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("lod", "lod", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("lod_value", "lod value", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("uom_json", "uom json", BaseFields.json()));
			modelColumns.add(new OEColumn("batch_json", "batch json", BaseFields.jsonarray()));
			modelColumns.add(new OEColumn("closing_batch_json", "closing batch json", BaseFields.varchar(500)));
			modelColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("priority", "Priority", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(128)));
			modelColumns.add(new OEColumn("mbqQty","MBQ Qty", BaseFields.integer()));
			modelColumns.add(new OEColumn("reco_config","Recommendation Config", BaseFields.json()));

			// Counts only visible products, so indexPos values are dense and match positions in
			// productsList and uomRows.
			int counter = 0;
			//At this point we should have the entire Resultset, but what is the columns, lets find out.
			if (cursor.moveToFirst())
			{
				do
				{
					retailerProductRow = new OEDataRow();
					//Lets setup the Data List.

					for (OEColumn col : modelColumns){
						retailerProductRow.put(col.getName(), this.db(getActivity()).createRowData(col, cursor));
					}

					// Marks the row as having no audit master line; the audit path uses that id.
					retailerProductRow.put("audit_line_id", 0);
					// The pricelist is selected again for every product row.
					OEDataRow pricelistRow = null;
					if (bundle.containsKey("pricelist_id") && bundle.getInt("pricelist_id") > 0) {

						pricelistRow = new PricelistDB(mContext).select(bundle.getInt("pricelist_id"));
					}
					if (pricelistRow != null) {
						// The merge sets "hide" from the matching pricelist item, or from the
						// pricelist's hide_products when no item matches.
						pricelistRow = MergePricelistValues(retailerProductRow, pricelistRow);

						//check is Visible
						if (!pricelistRow.getBoolean("hide")) {
							// Hidden products are skipped entirely. They get no indexPos, no UOM
							// group and no audit line.
							retailerProductRow.put("indexPos", counter);
							retailerProductRow.put("qty", 0);

							if (retailerProductRow.hasField("variant_attr_id")) {
								if (!this.attributeIds.contains(retailerProductRow.getM2ORecord("variant_attr_id").getID()))
									this.attributeIds.add(retailerProductRow.getM2ORecord("variant_attr_id").getID());
							} else
								this.attributeIds.add(0);

							// Offers every active, stock-visible UOM in the same UOM category as
							// the product's own UOM, in sequence order.
							List<OEDataRow> uoms = new ProductUomDB(mContext).selectRaw("active = 'true' and hide_in_stock = 'false' and category_id = " + retailerProductRow.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID(), " Order By sequence asc");

							//Get the uoms here and assign the values here...
							OEGroup group = new OEGroup(retailerProductRow.getString("name"), retailerProductRow.getString("name"));
							group.setId(retailerProductRow.getString("id"));
							group.setName(retailerProductRow.getString("name"));
							// Non-batch flow: restore UOM quantities from the saved uom_json
							if(!hasBatch && retailerProductRow.hasField("uom_json") && !retailerProductRow.getString("uom_json").equalsIgnoreCase("")) {
								// Restores each UOM's quantity by its name from the saved object.
								// Zero or missing quantities stay unset, and a uom_json without
								// the flow's object restores nothing.
								for(int i = 0; i < uoms.size(); i++) {
									String jsonStr = retailerProductRow.getString("uom_json");
									JSONObject jsonObject = new JSONObject(jsonStr);
									if(closingFlow) {
										if(jsonObject.has("closing")) {
											JSONObject closingJSONObject = jsonObject.getJSONObject("closing");
											if(closingJSONObject.has(uoms.get(i).getString("name")) && closingJSONObject.getInt(uoms.get(i).getString("name")) > 0) {
												uoms.get(i).put("qty", closingJSONObject.getInt(uoms.get(i).getString("name")));
											}
										}
									}else if(jsonObject.has("opening")) {
										JSONObject openingJSONObject = jsonObject.getJSONObject("opening");
										if(openingJSONObject.has(uoms.get(i).getString("name")) && openingJSONObject.getInt(uoms.get(i).getString("name")) > 0) {
											uoms.get(i).put("qty", openingJSONObject.getInt(uoms.get(i).getString("name")));
										}
									}
								}
							}
							// Added in the same order as productsList, so uomRows.get(indexPos)
							// returns this product's UOMs.
							group.set_childRows(uoms);
							uomRows.add(group);

							// Only the first product of each template goes into the returned list.
							if(retailerProductRow.hasField("product_tmpl_id")) {
								if(!templateIdList.contains(retailerProductRow.getM2ORecord("product_tmpl_id").getID())) {
									templateIdList.add(retailerProductRow.getM2ORecord("product_tmpl_id").getID());
									cursorList.add(retailerProductRow);
								}
							}

							//add the object to list and map
							counter += 1;
							RetailerStockMarketShareList.productsList.add(retailerProductRow);

							if (product_ids.equalsIgnoreCase(""))
								product_ids += retailerProductRow.getInt("id");
							else
								product_ids += "," + retailerProductRow.getInt("id");

							// Priority 5 marks a mandatory product. It counts as completed when a
							// saved line supplied any audit_available value, whether "1" or "0".
							if (retailerProductRow.hasField("priority")) {

								if (retailerProductRow.getInt("priority") == 5) {
									mandatoryProdsCount += 1;
									if (retailerProductRow.hasField("audit_available")) {
										completedCount += 1;
									}
								}
							}
						}
					}
					else {
						// Without a pricelist every product is kept. Unlike the pricelist branch,
						// saved uom_json quantities are not restored into the UOM rows here.
						retailerProductRow.put("indexPos", counter);
						retailerProductRow.put("qty", 0);

						if (retailerProductRow.hasField("variant_attr_id")) {
							if (!this.attributeIds.contains(retailerProductRow.getM2ORecord("variant_attr_id").getID()))
								this.attributeIds.add(retailerProductRow.getM2ORecord("variant_attr_id").getID());
						} else
							this.attributeIds.add(0);

						List<OEDataRow> uoms = new ProductUomDB(mContext).selectRaw("active = 'true' and hide_in_stock = 'false' and category_id = " + retailerProductRow.getM2ORecord("uom_id").browse().getM2ORecord("category_id").getID(), " Order By sequence asc");

						//Get the uoms here and assign the values here...
						OEGroup group = new OEGroup(retailerProductRow.getString("name"), retailerProductRow.getString("name"));
						group.setId(retailerProductRow.getString("id"));
						group.setName(retailerProductRow.getString("name"));
						group.set_childRows(uoms);
						uomRows.add(group);

						if(retailerProductRow.hasField("product_tmpl_id")) {
							if(!templateIdList.contains(retailerProductRow.getM2ORecord("product_tmpl_id").getID())) {
								templateIdList.add(retailerProductRow.getM2ORecord("product_tmpl_id").getID());
								cursorList.add(retailerProductRow);
							}
						}

						//add the object to list and map
						counter += 1;
						RetailerStockMarketShareList.productsList.add(retailerProductRow);

						if (product_ids.equalsIgnoreCase(""))
							product_ids += retailerProductRow.getInt("id");
						else
							product_ids += "," + retailerProductRow.getInt("id");

						if (retailerProductRow.hasField("priority")) {

							if (retailerProductRow.getInt("priority") == 5) {
								mandatoryProdsCount += 1;
								if (retailerProductRow.hasField("audit_available")) {
									completedCount += 1;
								}
							}
						}
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception ex){
			// On failure the cursor is closed if needed and the lists keep what was read before
			// the error.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			ex.printStackTrace();
			Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
		}

		try {
			// The list's text form "[3, 7]" becomes "3, 7" for the IN clause. An empty list gives
			// "id in ()", whose failure is only logged.
			this.attributeRows = new ProductAttributeValuesDB(mContext).selectRaw("id in (" + attributeIds.toString().replace("[", "").replace("]", "") + ") order by sequence");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursorList;
	}

    @Override
    protected String setFragmentTitle() { return "Products List";
    }

    @Override
    protected View InflateTabLayout(LayoutInflater inflater, ViewGroup container)
    {

        return inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);
    }

    /**
     * ProductsDB is the helper behind db(), which runs the raw product queries and supplies the
     * model columns.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ProductsDB(context);
    }

    @Override
    public void onListViewItemClicked(OEDataRow ListRow) throws Exception {
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_base_tab_fragment_search, menu);
        //Find the Action Layout
        MenuItem item = menu.findItem(R.id.menu_base_tab_fragment_search);
        // The search layout matches the typed text against product name, default_code and
        // template_name.
        View view = item.getActionView();
        view.setOnClickListener(new SingleClickListener()
        {
            @Override
            public void onClicked(View v)
            {
                List<String> fieldStrings = new ArrayList<>( Arrays.asList("name", "default_code", "template_name"));
                showOffscreenSearchLayout("Search by name or code", fieldStrings);
            }
        });
    }

    /**
     * Builds the tab layout and wires the stock-count text, the competitor button, the back
     * handler and the submit button. The competitor button is shown only on category tabs when the
     * competitor feature is installed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ShowAlldataInSeperateTab(true);
        // Set before the superclass builds the view: the ALL group becomes its own tab and pages
        // load asynchronously.
        EnableAsyncPageLoad(true);
        mView = super.onCreateView(inflater, container, savedInstanceState);
        if (mView == null)
            mView = inflater.inflate(R.layout.retailer_stock_audit_tablayout, container, false);

        try {
            lastValue = 0;
            setHasOptionsMenu(true);
            // The first back handler only clears the search listener and leaves the screen. It is
            // replaced below when onCreate succeeded.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    scope.main().searchView.setOnSearchClickListener(null);
                    scope.main().setOnBackPressed(null, null);
                    scope.main().onBackPressed();
                }
            }, requireActivity());
            AppScope scope = new AppScope(mContext);
            scope.main().searchView.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Failed to setup cart display !!!", Toast.LENGTH_SHORT).show();
        }

        final TextView submitTxv = mView.findViewById(R.id.submit);
        // The counter text is kept up to date but the view stays invisible.
        countTv = mView.findViewById(R.id.countTv);
        countTv.setVisibility(View.INVISIBLE);
        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");

        add_competitor_button = mView.findViewById(R.id.add_competitor_button);
        add_competitor_button.setVisibility(View.GONE);

        // Page 0 is the ALL tab, so the competitor button appears only for category pages.
        // mOriginalDataHashMap is indexed by page position, and the first child row's category
        // becomes selectedCategID.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position > 0) {
                    add_competitor_button.setVisibility(View.VISIBLE);
                    if(mOriginalDataHashMap.get(position).get_childRows().size() > 0 && mOriginalDataHashMap.get(position).get_childRows().get(0).hasField("categ_id")) {
                        selectedCategID = mOriginalDataHashMap.get(position).get_childRows().get(0).getM2ORecord("categ_id").getID();
                    }
                }
                else
                    add_competitor_button.setVisibility(View.GONE);

                if(!ModulesConfig.IsInstalled("feature_competitor", mContext))
                    add_competitor_button.setVisibility(View.GONE);
            }

            @Override
            public void onPageSelected(int position) {
                // Forces the pager to rebind, so rows edited on another page show current values.
                mViewPager.getAdapter().notifyDataSetChanged();
                if (position > 0) {
                    add_competitor_button.setVisibility(View.VISIBLE);
                    if(mOriginalDataHashMap.get(position).get_childRows().size() > 0 && mOriginalDataHashMap.get(position).get_childRows().get(0).hasField("categ_id")) {
                        selectedCategID = mOriginalDataHashMap.get(position).get_childRows().get(0).getM2ORecord("categ_id").getID();
                    }
                }
                else
                    add_competitor_button.setVisibility(View.GONE);

                if(!ModulesConfig.IsInstalled("feature_competitor", mContext))
                    add_competitor_button.setVisibility(View.GONE);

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

        // The feature check is repeated here because the page listener has not run before the
        // first scroll.
        if(!ModulesConfig.IsInstalled("feature_competitor", mContext))
            add_competitor_button.setVisibility(View.GONE);

        if (error.equalsIgnoreCase("")) {

            // Back first closes an open search and refreshes the page. Otherwise it saves every
            // line and shows the summary, whose close button is what leaves the fragment.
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
                        try {
                            submitAuditSession();
                            showSummaryPopUp(mContext, auditSessionID, yesCount);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }, requireActivity());
        } else {
            // After a failed onCreate, back falls through to the default handling.
            scope.main().setOnBackPressed(null, null);
        }

        // Submit does the same save and summary as the back key.
        submitTxv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    submitAuditSession();
                    showSummaryPopUp(mContext, auditSessionID, yesCount);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return mView;
    }

    /**
     * Lets the user pick a competitor and then one of its products, limited to the current
     * category tab, and creates an audit line for it. The popup dims the main frame while open and
     * restores it on dismiss.
     */
    private void showCompetitorPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.competition_popup,null);
        final ModifiedSearchableSpinner competitorSpinner = customView.findViewById(R.id.competitorSpinner);
        final ModifiedSearchableSpinner competitorProductSpinner = customView.findViewById(R.id.competitorProductSpinner);
        final Button btnCancel = customView.findViewById(R.id.btnCancel);
        final Button btnSubmit = customView.findViewById(R.id.btnSubmit);

        final List<SpinnerObject> competitorObjects = new ArrayList<>();
		// The placeholder has id "0". Picking it sets selectedCompID to 0 and queries products
		// with competitor_id = 0.
		competitorObjects.add(new SpinnerObject("0", "Select Competitor"));
        try {
            List<OEDataRow> competitors = new CompetitorDB(mContext).select();
			for (OEDataRow competitor : competitors) {
				if (competitor.hasField("name"))
					competitorObjects.add(new SpinnerObject(competitor.getInt("id"), competitor.getString("name")));
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayAdapter<SpinnerObject> competitorAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, competitorObjects);
        competitorSpinner.setAdapter(competitorAdapter);

        final List<SpinnerObject> competitorProductObjects = new ArrayList<>();

        competitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String query = "";
                    if(selectedCategID > 0)
                        query = " and categ_id = " + selectedCategID;
                    selectedCompID = Integer.parseInt("" + competitorObjects.get(position).getId());
                    // Filters by the current tab's category only when one has been recorded, so
                    // from the ALL tab all of the competitor's products are listed.
                    List<OEDataRow> competitorProd = new CompetitorProductDB(mContext).selectRaw("competitor_id = " + competitorObjects.get(position).getId() + query);
                    // The product list is rebuilt on every competitor change, starting with a
                    // placeholder whose id 0 the submit check rejects.
                    competitorProductObjects.clear();
                    competitorProductObjects.add(new SpinnerObject(0, "Select Competitor Product"));
                    for (OEDataRow prod : competitorProd)
                        competitorProductObjects.add(new SpinnerObject(prod.getInt("id"), prod.getString("name") + " (" + prod.getString("variant_name") + ")"));
                    ArrayAdapter<SpinnerObject> competitorProductAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_newui, competitorProductObjects);
                    competitorProductSpinner.setAdapter(competitorProductAdapter);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        competitorProductSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stored in a field, so the selection persists across popups until a spinner
                // selection changes it.
                selectedCompProdID = Integer.parseInt("" + competitorProductObjects.get(position).getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //create a popUp
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Requires a real product id. A product already audited in this session, competitor and
        // checkpoint shows a toast and returns before the dismiss, so the popup stays open.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (selectedCompProdID > 0) {
                        String plan = "";
                        if(planogramID > 0)
                            plan = " and checkpoint_id = " + planogramID;
                        List<OEDataRow> existingAuditLine = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + " and comp_product_id = " + selectedCompProdID + " and competitor_id = " + selectedCompID + plan);
                        if (existingAuditLine.size() > 0) {
                            Toast.makeText(mContext, "Competitor Product already exists.", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            OEDataRow competitorProduct = new CompetitorProductDB(mContext).select(selectedCompProdID);
                            createCompetitorAuditLine(competitorProduct);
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

        AppScope scope = new AppScope(mContext);
        // Posted to the drawer layout so the popup is shown once that view can host a window.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        AppScope mainScope = new AppScope(getActivity());
        // Dims the main frame. The dismiss listener sets the alpha back to 0.
        mainScope.main().mainframe.getForeground().setAlpha(220);

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope2 = new AppScope(mContext);
                scope2.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Inserts a retail_audit_line for a competitor product with the session, checkpoint, brand,
     * category, competitor, priority, name and availability. It then adds the product row to the
     * in-memory lists so that a card shows it without reloading. The new line id is put on the row
     * as audit_answer_line_id, and submitAuditSession updates competitor lines by that id.
     */
    private void createCompetitorAuditLine(OEDataRow competitorProduct) {
        OEValues values = new OEValues();
        values.put("session_id", auditSessionID);
        if(planogramID > 0) {
            values.put("checkpoint_id", planogramID);
            try {
                OEDataRow planogram = new PlanogramDB(mContext).select(planogramID);
                if(planogram != null) {
                    if(planogram.hasField("type"))
                        values.put("checkpoint_type", planogram.getString("type"));
                    if (planogram.hasField("name"))
                        values.put("checkpoint_name", planogram.getString("name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        values.put("comp_product_id", competitorProduct.getInt("id"));
        if (competitorProduct.hasField("brand_id"))
            values.put("brand_id", competitorProduct.getM2ORecord("brand_id").getID());
        if (competitorProduct.hasField("categ_id"))
            values.put("categ_id", competitorProduct.getM2ORecord("categ_id").getID());
        if (competitorProduct.hasField("competitor_id"))
            values.put("competitor_id", competitorProduct.getM2ORecord("competitor_id").getID());

        // grouping_id uses the same competitor_category display-value key as variantGroups. It
        // stays "" when the category or competitor is missing.
        String grouping_id = "";
        if(competitorProduct.hasField("categ_id") && competitorProduct.hasField("competitor_id")) {
            grouping_id = competitorProduct.getM2ORecord("competitor_id").getValue() + "_" + competitorProduct.getM2ORecord("categ_id").getValue();
            values.put("grouping_id", grouping_id);
        }

        if (competitorProduct.hasField("priority"))
            values.put("priority", competitorProduct.getInt("priority"));
        else
            values.put("priority", 0);
        values.put("name", competitorProduct.getString("name"));

        if(planogramID > 0) {
            values.put("checkpoint_id", planogramID);
            try {
                OEDataRow planogram = new PlanogramDB(mContext).select(planogramID);
                if(planogram != null) {
                    if(planogram.hasField("type"))
                        values.put("checkpoint_type", planogram.getString("type"));
                    if (planogram.hasField("name"))
                        values.put("checkpoint_name", planogram.getString("name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (competitorProduct.hasField("variant_name"))
            values.put("variant_name", competitorProduct.getString("variant_name"));
        // Availability is "1" or "0" only when the row carries a non-empty audit_available, and ""
        // otherwise.
        if (competitorProduct.hasField("audit_available") && !competitorProduct.getString("audit_available").equalsIgnoreCase("")) {
            if(competitorProduct.getString("audit_available").equalsIgnoreCase("1"))
                values.put("availability", "1");
            else
                values.put("availability", "0");
        } else {
            values.put("availability", "");
        }
        try {
            // On failure the row gets no audit_answer_line_id, so submitAuditSession will not
            // update this competitor line.
            int lineId = (int) new RetailAuditLineDB(mContext).create(values);
            competitorProduct.put("audit_answer_line_id",lineId);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
        }
        try {
            // A card is added to the list and the ALL group only when no row with this grouping_id
            // exists yet. Otherwise the new line joins the existing card through variantGroups.
            boolean canCreate = true;
            for(OEDataRow line : mOriginalDataList) {
                if(line.hasField("grouping_id") && line.getString("grouping_id").equalsIgnoreCase(grouping_id)) {
                    canCreate = false;
                    break;
                }
            }
            competitorProduct.put("grouping_id",grouping_id);
            if(canCreate) {
                mOriginalDataList.add(competitorProduct);
                AllGroup.get_childRows().add(competitorProduct);
            }
            // Added to the full line list in every case, even when it joins an existing card.
            auditAnswersList.add(competitorProduct);
            refreshAfterCompetition(competitorProduct);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Error while refreshing lines.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the session's lines if none exist. It then computes, per category, each line's
     * market share from volume and share of shelf from front_facing, and writes the entered values
     * back to retail_audit_line. UOM or batch JSON is saved as edited, and otherwise a uom_json is
     * built from the single UOM quantities. Failures are logged per line and do not stop the
     * others.
     */
    private void submitAuditSession()  {

        List<OEDataRow> retailAuditLines = new ArrayList<>();
        String plan = "";
        if(planogramID > 0)
            plan = " and checkpoint_id = " + planogramID;

        try {
            retailAuditLines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + auditSessionID + plan);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the first call per session and checkpoint creates lines. Later calls just update
        // them.
        if(retailAuditLines.size() == 0)
            createAllAuditLines();

        // Rebuilt from the in-memory rows so that the totals include unsaved edits.
        summaryMapping = new HashMap<>();
        List<OEDataRow> tempList = new ArrayList<>();
        for(Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            List<OEDataRow> lines = entry.getValue();
            tempList.addAll(lines);
        }
        for(OEDataRow line : tempList) {
            if(summaryMapping.containsKey(line.getM2ORecord("categ_id").getID())) {
                List<OEDataRow> templist = summaryMapping.get(line.getM2ORecord("categ_id").getID());
                templist.add(line);
                summaryMapping.put(line.getM2ORecord("categ_id").getID(), templist);
            } else {
                List<OEDataRow> tList = new ArrayList<>();
                tList.add(line);
                summaryMapping.put(line.getM2ORecord("categ_id").getID(), tList);
            }
        }
        // Counts priority-5 lines answered "1". The count is passed to the summary popup.
        yesCount = 0;
        for(Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            List<OEDataRow> lines = entry.getValue();
            for (OEDataRow line : lines) {

                if (line.hasField("audit_available") && !line.getString("audit_available").equalsIgnoreCase(""))
                    if (line.getString("audit_available").equalsIgnoreCase("1") && line.hasField("priority") && line.getInt("priority") == 5) {
                        yesCount += 1;
                }

                // Computing SOS and MS
                if (summaryMapping.containsKey(line.getM2ORecord("categ_id").getID())) {
                    // Totals cover every line in the category, competitors included. For example,
                    // volumes 30 and 70 give ms values of 30 and 70. A total of 0 sets 0 instead
                    // of dividing.
                    List<OEDataRow> tList = summaryMapping.get(line.getM2ORecord("categ_id").getID());
                    int totalVolume = 0; int totalFacings = 0;
                    for(OEDataRow l : tList) {
                        if(l.hasField("volume"))
                            totalVolume += l.getInt("volume");
                        if(l.hasField("front_facing"))
                            totalFacings += l.getInt("front_facing");
                    }
                    if(totalVolume > 0) {
                        if(line.hasField("volume"))
                            line.put("ms", MathHelper.roundConfig("" + (double) ((float) (line.getInt("volume") * 100) / totalVolume)));
                        else
                            line.put("ms", 0);
                    } else {
                        line.put("ms", 0);
                    }
                    // Share of shelf uses the same rule with front_facing. For example, facings 1
                    // and 3 give 25 and 75.
                    if(totalFacings > 0) {
                        if(line.hasField("front_facing"))
                            line.put("sos", MathHelper.roundConfig("" + (double) ((float) (line.getInt("front_facing") * 100) / totalFacings)));
                        else
                            line.put("sos", 0);
                    } else {
                        line.put("sos", 0);
                    }
                }

                //In either case save the Audit Answer Line to the DB
                OEValues values = new OEValues();
                // Availability follows the volume: "1" for a volume above 0 and "0" otherwise.
                // Lines with no volume keep their stored availability.
                if(line.hasField("volume")) {
                    values.put("volume", line.getString("volume"));
                    if(line.getInt("volume") > 0)
                        values.put("availability", "1");
                    else
                        values.put("availability", "0");
                }
                if(line.hasField("front_facing"))
                    values.put("front_facing", line.getString("front_facing"));
				if(line.hasField("closing_qty"))
					values.put("closing_qty", line.getString("closing_qty"));
				if(line.hasField("inward_qty"))
					values.put("inward_qty", line.getString("inward_qty"));
                // Competitor lines never get uom_json, batch_json or closing_batch_json.
                if(!line.hasField("competitor_id")) {
					// UOM Flow
					if(hasUOMSplit || hasBatch) {
						// In the multi-UOM and batch flows the JSON edited on the row is saved
						// unchanged.
						if(line.hasField("uom_json"))
							values.put("uom_json", line.getJSON("uom_json"));
						if(line.hasField("batch_json"))
							values.put("batch_json", line.getJSONArray("batch_json"));
						if(line.hasField("closing_batch_json"))
							values.put("closing_batch_json", line.getJSONArray("closing_batch_json"));
					} else {
						try {
							JSONObject jsonObject = new JSONObject();
							// Single-UOM flow: the stock is stored under the product's UOM name.
							// For example, uom_name "Box" with volume 4 gives
							// {"opening":{"Box":4}}, and in the closing flow a "closing" object
							// with closing_qty is added.
							if(line.hasField("uom_name")) {
								if(line.hasField("volume")) {
									JSONObject openingJSONObj = new JSONObject();
									openingJSONObj.put(line.getString("uom_name"), line.getInt("volume"));
									jsonObject.put("opening", openingJSONObj);
								}
								if(closingFlow && line.hasField("closing_qty")) {
									JSONObject closingJSONObj = new JSONObject();
									closingJSONObj.put(line.getString("uom_name"), line.getInt("closing_qty"));
									jsonObject.put("closing", closingJSONObj);
								}
							}
							values.put("uom_json", jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
                }
                if(line.hasField("lod"))
                    values.put("lod", line.getString("lod"));
                if(line.hasField("lod_value"))
                    values.put("lod_value", line.getString("lod_value"));
                if(line.hasField("ms"))
                    values.put("ms", line.getString("ms"));
                if(line.hasField("sos"))
                    values.put("sos", line.getString("sos"));
                // Competitor lines created in this screen are updated by the id set in
                // createCompetitorAuditLine. Other lines are updated by their own id, and a row
                // with neither is not saved.
                if(line.hasField("competitor_id") && line.hasField("audit_answer_line_id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(values, line.getInt("audit_answer_line_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(line.hasField("id")) {
                    try {
                        new RetailAuditLineDB(mContext).update(values, line.getInt("id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Returns the percentage of available lines for each priority from 1 to 5, for example
     * {"P5":75} when 3 of 4 priority-5 lines have availability 1. Integer division drops
     * fractions, and a priority with no lines gets no key.
     */
    private JSONObject fetchScoreJSONObj(int sessionId) {

        JSONObject jsonObj = new JSONObject();
        // Counters are fields, so they are cleared before each count.
        p5Yes = 0;p4Yes = 0;p3Yes = 0;p2Yes = 0;p1Yes = 0;
        p5Count = 0;p4Count = 0;p3Count = 0;p2Count = 0;p1Count = 0;

        try {
            String plan = "";
            if (planogramID > 0)
                plan = " and checkpoint_id = " + planogramID;
            List<OEDataRow> lines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionId + plan);
            for (OEDataRow line : lines) {
                // Lines with no priority, or a priority outside 1 to 5, are not counted.
                if(line.hasField("priority")) {
                    if (line.getInt("priority") == 5) {
                        p5Count += 1;
                        if (line.hasField("availability") && line.getInt("availability") == 1)
                            p5Yes += 1;

                    } else if (line.getInt("priority") == 4) {
                        p4Count += 1;
                        if (line.hasField("availability") && line.getInt("availability") == 1)
                            p4Yes += 1;
                    } else if (line.getInt("priority") == 3) {
                        p3Count += 1;
                        if (line.hasField("availability") && line.getInt("availability") == 1)
                            p3Yes += 1;
                    } else if (line.getInt("priority") == 2) {
                        p2Count += 1;
                        if (line.hasField("availability") && line.getInt("availability") == 1)
                            p2Yes += 1;
                    } else if (line.getInt("priority") == 1) {
                        p1Count += 1;
                        if (line.hasField("availability") && line.getInt("availability") == 1)
                            p1Yes += 1;
                    }
                }
            }
            if(p5Count > 0)
                jsonObj.put("P5", (p5Yes*100)/p5Count);
            if(p4Count > 0)
                jsonObj.put("P4", (p4Yes*100)/p4Count);
            if(p3Count > 0)
                jsonObj.put("P3", (p3Yes*100)/p3Count);
            if(p2Count > 0)
                jsonObj.put("P2", (p2Yes*100)/p2Count);
            if(p1Count > 0)
                jsonObj.put("P1", (p1Yes*100)/p1Count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Creates one retail_audit_line per row in productsList with product, category, brand, UOM,
     * template, priority, position, checkpoint details, name, variant, default LOD, availability
     * and recommendation config. The new line id is put on the product row as
     * audit_answer_line_id.
     */
    private void createAllAuditLines() {
        OEDataRow planogram = null;
        if(planogramID > 0) {
            try {
                planogram = new PlanogramDB(mContext).select(planogramID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The first entry in the flattened LOD options becomes each new line's default.
        OEDataRow diff = new OEDataRow();
        List<SpinnerObject> lodDropdown = new ArrayList<>();
        try {
            if (lodJSONObj.length() > 0) {
                for (int i = 0; i < lodJSONObj.length(); i++) {
                    Iterator<String> keys = lodJSONObj.getJSONObject(i).keys();
                    while (keys.hasNext()) {
                        String keyStr = keys.next();
                        String keyValue = lodJSONObj.getJSONObject(i).getString(keyStr);
                        lodDropdown.add(new SpinnerObject(keyValue, keyStr));
                        diff.put(keyValue, i);
                    }
                }
            }
        } catch (Exception je) {
            je.printStackTrace();
        }
        for (OEDataRow l:productsList) {
            OEValues values = new OEValues();
            values.put("session_id",auditSessionID);
            values.put("product_id", l.getInt("id"));        //Map Product to the Audit Line
            // config_json carries the recommended quantity from reco_config's all.sugg as mbqQty,
            // plus ff_sugg. The card shows these as suggestions.
            JSONObject configJson = new JSONObject();
            try {
                if (l.hasField("reco_config")) {
                    JSONObject recoConfig = new JSONObject(l.getString("reco_config"));
                    if (recoConfig.has("all")) {
                        JSONObject inner = recoConfig.getJSONObject("all");
                        if (inner != null && inner.has("sugg")) {
                            configJson.put("mbqQty", inner.getInt("sugg"));
                        }
                    }
                    if(recoConfig.has("ff_sugg")) {
                        configJson.put("ff_sugg", recoConfig.getInt("ff_sugg"));
                    }
                }
                values.put("config_json", configJson);
            } catch (JSONException jsonException) {
                // Malformed reco_config ends the loop with a RuntimeException, unlike the logged
                // failures elsewhere.
                throw new RuntimeException(jsonException);
            }
            if (l.hasField("brand_id"))
                values.put("brand_id", l.getM2ORecord("brand_id").getID());
            if (l.hasField("categ_id"))
                values.put("categ_id", l.getM2ORecord("categ_id").getID());
            if (l.hasField("uom_name")) {
                values.put("uom_name", l.getString("uom_name"));
            }
            if (l.hasField("uom_id")) {
                values.put("uom_id", l.getM2ORecord("uom_id").getID());
            }
            // Product lines are grouped by their template, so grouping_id takes the template id.
            if (l.hasField("product_tmpl_id")) {
                values.put("template_id", l.getM2ORecord("product_tmpl_id").getID());
                values.put("grouping_id", l.getM2ORecord("product_tmpl_id").getID());
            }
            if (l.hasField("priority"))
                values.put("priority", l.getInt("priority"));
            else
                values.put("priority", 0);

            if(l.hasField("indexPos"))
                values.put("indexPos", l.getInt("indexPos"));

            if(planogramID > 0) {
                values.put("checkpoint_id", planogramID);
                if(planogram != null) {
                    if(planogram.hasField("type"))
                        values.put("checkpoint_type", planogram.getString("type"));
                    if (planogram.hasField("name"))
                        values.put("checkpoint_name", planogram.getString("name"));
                }
            }

            values.put("name", l.getString("name"));
            if(l.hasField("variant_name") && !l.getString("variant_name").equalsIgnoreCase("")) {
                values.put("variant_name", l.getString("variant_name"));
            }
            // lod and lod_value take the first option's value and id, the same pair the card's LOD
            // spinner writes on selection.
            if(lodAvailable && lodDropdown.size() > 0) {
                values.put("lod", lodDropdown.get(0).getValue());
                values.put("lod_value", lodDropdown.get(0).getId());
            }
            if(l.hasField("audit_available") && !l.getString("audit_available").equalsIgnoreCase("")) {
                if(l.getString("audit_available").equalsIgnoreCase("1"))
                    values.put("availability", "1");
                else
                    values.put("availability", "0");
            } else {
                values.put("availability", "");
            }
            try {
                // A failed insert shows a toast and the loop continues with the next product.
                int lineId = (int) new RetailAuditLineDB(mContext).create(values);
                l.put("audit_answer_line_id",lineId);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(mContext, "Something wrong in submitting Audit..", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebinds the pages and recounts completed mandatory lines from variantGroups. A priority-5
     * line counts when it has any audit_available value.
     */
    private void RefreshPageData() {
        mViewPagerAdapter.notifyDataSetChanged();
        completedCount = 0;
        for(Map.Entry<String, List<OEDataRow>> entry : variantGroups.entrySet()) {
            List<OEDataRow> lines = entry.getValue();
            for (OEDataRow line : lines) {
                if (line.hasField("priority") && line.getInt("priority") == 5) {
                    if (line.hasField("audit_available"))
                        completedCount += 1;
                }
            }
        }
        countTv.setText(completedCount + "/" + mandatoryProdsCount + " Completed.");
    }

    /**
     * Builds the tab list: the ALL group first, then one category group for each category among
     * product_ids, in category sequence order. The page listener relies on position 0 being the
     * ALL tab.
     */
    @Override
    public void setupDataHashMap() throws Exception {
        mOriginalDataHashMap = new ArrayList<>();
        mOriginalDataHashMap.add(AllGroup);

        List<OEDataRow> allCateg = new ArrayList<>();
        // Reads categories by column position: name, id, then sequence (0 when null).
        String catQuery = "  select pc.name,pc.id,coalesce(pc.sequence,0) from product_product pp " +
                "         left join product_category pc on pc.id = pp.categ_id " +
                "         where pp.id in ( " + product_ids + ") " +
                "         group by pc.id ORDER by pc.sequence ";
        Cursor cursor = db(getActivity()).RawQuery(catQuery);
        if (cursor.moveToFirst()) {
            do {
                OEDataRow dataRow = new OEDataRow();
                dataRow.put("name", cursor.getString(0));
                dataRow.put("id", cursor.getInt(1));
                dataRow.put("sequence", cursor.getInt(2));
                allCateg.add(dataRow);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Each category is looked up in groups by its id as text.
        for(OEDataRow categ: allCateg)
            mOriginalDataHashMap.add(groups.get(categ.getString("id")));
    }

    /**
     * Shows a full-screen popup of the session's saved lines, one card per category, with opening
     * stock and market share, closing and inward quantities, front facing and share of shelf, and
     * LOD. Column headers and values follow the same section flags as the list. Closing the popup
     * also leaves the fragment.
     */
    private void showSummaryPopUp(Context context, int sessionId, final int yesCount) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = layoutInflater.inflate(R.layout.custom_audit_summary_popup,null);

        final Button closeBtn = customView.findViewById(R.id.closeButton);
        TextView volumeHeading = customView.findViewById(R.id.volumeHeading);
        TextView sosHeading = customView.findViewById(R.id.sosHeading);
        TextView lodHeading = customView.findViewById(R.id.lodHeading);
        TextView closingHeading = customView.findViewById(R.id.closingHeading);
        TextView inwardHeading = customView.findViewById(R.id.inwardHeading);
        LinearLayout parent = customView.findViewById(R.id.dataLayout);

        // The stock column is labelled as the opening count. The front-facing and LOD labels come
        // from the configured label model.
        volumeHeading.setText("Opn");
        sosHeading.setText(LabelConfigModel.FrontFacing);
        lodHeading.setText(LabelConfigModel.LineOfDisplay);
        if(stockAvailable)
            volumeHeading.setVisibility(View.VISIBLE);
        else
            volumeHeading.setVisibility(View.GONE);
        if(lodAvailable)
            lodHeading.setVisibility(View.VISIBLE);
        else
            lodHeading.setVisibility(View.GONE);
        if(frontFacingAvailable)
            sosHeading.setVisibility(View.VISIBLE);
        else
            sosHeading.setVisibility(View.GONE);
        if(closingFlow) {
            closingHeading.setVisibility(View.VISIBLE);
            inwardHeading.setVisibility(View.VISIBLE);
        }else {
            closingHeading.setVisibility(View.GONE);
            inwardHeading.setVisibility(View.GONE);
        }

        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String plan = "";
        if(planogramID > 0)
            plan = " and checkpoint_id = " + planogramID;
        // Reads back what submitAuditSession saved, with the category name joined on for the card
        // headers.
        Cursor cursor = new RetailAuditLineDB(mContext).RawQuery("select pc.name as categ_name, ral.* from retail_audit_line ral " +
                " left join product_category pc on ral.categ_id = pc.id " +
                " where session_id = " + sessionId + plan + " order by categ_id");

        RetailAuditLineDB auditLineDB = new RetailAuditLineDB(mContext);
        new RetailAuditSessionDB(mContext).select(sessionId);
        List<OEDataRow> qualityLines = new ArrayList<>();

        // Audit line model columns plus the categ_name alias, so createRowData can read each value
        // by name.
        List<OEColumn> modelColumns = auditLineDB.getModelColumns();
        modelColumns.addAll(auditLineDB.getDefaultCols());
        modelColumns.add(new OEColumn("categ_name", "categ name", BaseFields.varchar(128)));

        OEDataRow qualityRow;
        //At this point we should have the entire Resultset, but what is the columns, lets find out.
        if (cursor.moveToFirst())
        {
            do
            {
                qualityRow = new OEDataRow();
                //Lets setup the Data List.
                for (OEColumn col : modelColumns){
                    qualityRow.put(col.getName(), auditLineDB.createRowData(col, cursor));
                }
                qualityLines.add(qualityRow);
            } while (cursor.moveToNext());
        }
        cursor.close();
        parent.removeAllViews();

        // Cards follow the HashMap's iteration order, not the query's categ_id order.
        summaryMapping = new HashMap<>();
        for(OEDataRow line: qualityLines) {
            if(summaryMapping.containsKey(line.getM2ORecord("categ_id").getID())) {
                List<OEDataRow> templist = summaryMapping.get(line.getM2ORecord("categ_id").getID());
                templist.add(line);
                summaryMapping.put(line.getM2ORecord("categ_id").getID(), templist);
            } else {
                List<OEDataRow> tList = new ArrayList<>();
                tList.add(line);
                summaryMapping.put(line.getM2ORecord("categ_id").getID(), tList);
            }
        }

        // counter runs across all cards, and categName holds the last category name shown.
        int counter = 0;String categName = "";

        for(Map.Entry<Integer, List<OEDataRow>> entry : summaryMapping.entrySet()) {
            List<OEDataRow> lines = entry.getValue();

            LayoutInflater layoutInflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // One category card is inflated per category, and each line row is added to it.
            LinearLayout inflatedLayout = (LinearLayout) layoutInflater2.inflate(R.layout.smile_volume_categ_card, null);

            for (OEDataRow line : lines) {
                counter += 1;
                LayoutInflater layoutInflater1 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout = (LinearLayout) layoutInflater1.inflate(R.layout.custom_audit_summary_list_item, null);

                TextView productName = layout.findViewById(R.id.productName);
                TextView volumeValue = layout.findViewById(R.id.volumeValue);
                TextView sosValue = layout.findViewById(R.id.sosValue);
                TextView lodValue = layout.findViewById(R.id.lodValue);
				TextView closingValue = layout.findViewById(R.id.closingValue);
				TextView inwardValue = layout.findViewById(R.id.inwardValue);
                TextView categName2 = layout.findViewById(R.id.categoryName);
                if(stockAvailable)
                    volumeValue.setVisibility(View.VISIBLE);
                else
                    volumeValue.setVisibility(View.GONE);
				if(lodAvailable)
					lodValue.setVisibility(View.VISIBLE);
				else
					lodValue.setVisibility(View.GONE);
				if(frontFacingAvailable)
					sosValue.setVisibility(View.VISIBLE);
				else
					sosValue.setVisibility(View.GONE);
				if(closingFlow) {
					closingValue.setVisibility(View.VISIBLE);
					inwardValue.setVisibility(View.VISIBLE);
				}else {
					closingValue.setVisibility(View.GONE);
					inwardValue.setVisibility(View.GONE);
				}
                if(line.hasField("name")) {
                    String product_name = line.getString("name");
                    if(line.hasField("variant_name"))
                        product_name += " - " + line.getString("variant_name");
                    productName.setText(product_name);
                } else {
                    productName.setText("Error Product Name");
                }

                // Competitor lines get a different text color.
                if (line.hasField("competitor_id"))
                    productName.setTextColor(mContext.getResources().getColor(R.color.login));
                else
                    productName.setTextColor(mContext.getResources().getColor(R.color.colorHeading));

                // Volume and front facing show the saved value with the percentage below it. For
                // example, "30\n(30.0%)", depending on how roundConfig formats the value.
                String str = "0";
                if (line.hasField("volume")) {
                    str = line.getString("volume");
                    if(line.hasField("ms"))
                        str += "\n(" + line.getString("ms") + "%)";
                    volumeValue.setText(str);
                } else
                    volumeValue.setText(str);

				if (line.hasField("closing_qty"))
					closingValue.setText("" + line.getInt("closing_qty"));
				else
					closingValue.setText("0");
				if (line.hasField("inward_qty"))
					inwardValue.setText("" + line.getInt("inward_qty"));
				else
					inwardValue.setText("0");
                if (line.hasField("front_facing")) {
                    str = line.getString("front_facing");
                    if(line.hasField("sos"))
                        str += "\n(" + line.getString("sos") + "%)";
                    sosValue.setText(str);
                } else
                    sosValue.setText("0");

                if (line.hasField("lod")) {
                    lodValue.setText(line.getString("lod"));
                    // Any LOD other than "Eye Level" is shown in the highlight color.
                    if (!line.getString("lod").equalsIgnoreCase("Eye Level"))
                        lodValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
                    else
                        lodValue.setTextColor(mContext.getResources().getColor(R.color.colorHeading));
                } else
                    lodValue.setText("NA");

                // The category name is shown on the first row and on any row whose category
                // differs from the previous row's, and is hidden otherwise.
                if(counter == 1) {
                    categName2.setText(line.getString("categ_name"));
                    categName = line.getString("categ_name");
                } else {
                    if(categName.equalsIgnoreCase(line.getString("categ_name"))) {
                        categName2.setVisibility(View.GONE);
                    } else {
                        categName2.setText(line.getString("categ_name"));
                        categName = line.getString("categ_name");
                        categName2.setVisibility(View.VISIBLE);
                    }
                }

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(8, 12, 8, 8);
                layout.setLayoutParams(params);
                inflatedLayout.addView(layout);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 12, 8, 8);
            inflatedLayout.setLayoutParams(params);
            parent.addView(inflatedLayout);
        }

        AppScope scope = new AppScope(mContext);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
            }
        });

        popupWindow.setFocusable(true);
        // Closing clears the back handler and runs back, which leaves the audit screen. Dismissing
        // the popup any other way only restores the dimming.
        closeBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                //Set the alpha to 0
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
                RetailerStockMarketShareList.this.scope.main().searchView.setOnSearchClickListener(null);
                RetailerStockMarketShareList.this.scope.main().setOnBackPressed(null, null);
                RetailerStockMarketShareList.this.scope.main().onBackPressed();
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(mContext);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Returns the percentage of all session lines that have a priority and availability 1. For
     * example, 3 of 8 gives 37 after integer division. An empty session divides by zero, which is
     * caught and gives 0.
     */
    private double fetchSessionScore(int sessionId) {

        int availCount = 0;
        String plan = "";
        if(planogramID > 0)
            plan = " and checkpoint_id = " + planogramID;
        List<OEDataRow> lines = new ArrayList<>();
        try {
            lines = new RetailAuditLineDB(mContext).selectRaw("session_id = " + sessionId + plan);
            for (OEDataRow line : lines) {
                if (line.hasField("priority") && line.hasField("availability")) {
                    if (line.getInt("availability") == 1)
                        availCount += 1;
                }
            }
            availCount = (availCount*100)/lines.size();
        } catch (Exception e) {
            e.printStackTrace();
            availCount = 0;
        }

        return MathHelper.roundConfig("" + (double) availCount).doubleValue();
    }

    @Override
    public void LoadData() throws Exception
    {
        // Feeds the list with the one-per-group rows, so each row becomes one card.
        setDataList(mOriginalDataList);
    }

    /**
     * Loads the products listed on the audit master's lines, with the session's saved line values
     * joined on by product, ordered by competitor then category sequence. It fills the static
     * productsList and the counters the same way as the territory path, but applies no pricelist
     * and builds no UOM groups. It returns the first row of each template.
     */
    private List<OEDataRow> selectAuditProductInSequence() {

        // This local list is the return value. The static productsList is filled separately below.
        List<OEDataRow> productsList = new ArrayList<>();
        List<Integer> templateIdList = new ArrayList<>();

        RetailerStockMarketShareList.auditCompletedList = new HashMap<>();
        groups = new TreeMap<>();

        attributeRows = new ArrayList<>();
        RetailerStockMarketShareList.productsList = new ArrayList<>();

        mandatoryCompleted = false;
        RetailerStockMarketShareList.mandatoryProductsList = new HashMap<>();
        mandatoryProdsCount = 0;
        try
        {
			String plan = "";
            if(planogramID > 0)
            {
                plan = " and checkpoint_id = " + planogramID;
            }

            // The audit master line's id comes back as audit_line_id and its priority as priority.
            // Saved availability, volume, front facing, LOD and JSON come from the session's lines
            // through A.
            String unionQuery = "SELECT A.id as audit_answer_line_id, A.availability as audit_available, A.volume, A.front_facing, A.lod,  A.lod_value, A.uom_json , A.batch_json,A.closing_batch_json, pp.*, pt.default_code as template_name," +
                    "pp.name, aml.id as audit_line_id, aml.priority,pav.name as variant_name, uom.name as uom_name, rpr.mbq as mbqQty, rpr.config as reco_config from audit_master_line aml " +
                    "left join product_product pp on aml.product_id = pp.id " +
					" LEFT JOIN product_uom as uom on uom.id = pp.uom_id " +
                    " LEFT JOIN retailer_product_recommendation rpr on pp.id = rpr.product_id and rpr.retailer_id = " + bundle.getInt("retailer_id") +
                    "  left join product_attribute_value pav on pp.variant_attr_id = pav.id " +
                    " left join (select ral.id, ral.product_id, ral.availability, ral.volume, ral.front_facing, ral.lod, ral.lod_value, coalesce(ral.competitor_id, 0) as competitor_id , ral.uom_json, ral.batch_json, ral.closing_batch_json from retail_audit_line ral where session_id = " + auditSessionID + plan +
                    " ) A on A.product_id = pp.id " +
                    " left join product_template pt on pp.product_tmpl_id = pt.id " +
                    " left join product_category pc on pp.categ_id = pc.id " +
                    " where audit_id = " + auditMasterID + " order by A.competitor_id asc, pc.sequence asc ";

            Cursor cursor = this.db(getActivity()).RawQuery(unionQuery);
            OEDataRow productRow;

            // The column list must name every alias in the SELECT, because createRowData reads
            // values by column name.
            List<OEColumn> modelColumns = db(getActivity()).getModelColumns();
            modelColumns.addAll(db(getActivity()).getDefaultCols());

            modelColumns.add(new OEColumn("template_name", "Template Name", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("variant_name", "Variant Name", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("audit_line_id", "Audit line id", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("audit_answer_line_id", "Audit Answer line id", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("priority", "Priority", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("audit_available", "Audit Available", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("volume", "volume", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("uom_json", "uom json", BaseFields.json()));
            modelColumns.add(new OEColumn("batch_json", "batch json", BaseFields.jsonarray()));
            modelColumns.add(new OEColumn("closing_batch_json", "closing batch json", BaseFields.varchar(500)));
            modelColumns.add(new OEColumn("front_facing", "front_facing", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("lod", "lod", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("lod_value", "lod value", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("uom_name", "uom_name", BaseFields.varchar(128)));
            modelColumns.add(new OEColumn("mbqQty","MBQ Qty", BaseFields.integer()));
            modelColumns.add(new OEColumn("reco_config","Recommendation Config", BaseFields.json()));

        //At this point we should have the entire Resultset, but what is the columns, lets find out.
            int index = 0;
            if (cursor.moveToFirst())
            {
                do
                {
                    productRow = new OEDataRow();
                    //Lets setup the Data List.
                    for (OEColumn col : modelColumns)
                        productRow.put(col.getName(), this.db(getActivity()).createRowData(col, cursor));

                    // indexPos is the row's position in the static productsList and goes onto the
                    // created audit line.
                    productRow.put("indexPos", index);
                    productRow.put("qty", 0);

                    if(productRow.hasField("variant_attr_id")) {
                        if(!this.attributeIds.contains(productRow.getM2ORecord("variant_attr_id").getID()))
                            this.attributeIds.add(productRow.getM2ORecord("variant_attr_id").getID());
                    }

                    if(productRow.hasField("product_tmpl_id")) {
                        if(!templateIdList.contains(productRow.getM2ORecord("product_tmpl_id").getID())) {
                            templateIdList.add(productRow.getM2ORecord("product_tmpl_id").getID());
                            productsList.add(productRow);
                        }
                    }

                    //add the object to list and map
                    index += 1;
                    RetailerStockMarketShareList.productsList.add(productRow);

                    if(product_ids.equalsIgnoreCase(""))
                        product_ids += productRow.getInt("id");
                    else
                        product_ids += "," + productRow.getInt("id");

                    // Priority 5 marks a mandatory product. It counts as completed when a saved
                    // line supplied any audit_available value.
                    if(productRow.hasField("priority")) {
                        if (productRow.getInt("priority") == 5) {
                            mandatoryProdsCount += 1;
                            if(productRow.hasField("audit_available"))
                                completedCount += 1;
                        }
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }catch(Exception ex){
            // On failure the rows read so far remain and a toast is shown.
            ex.printStackTrace();
            Toast.makeText(getActivity(), "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        try {
            this.attributeRows = new ProductAttributeValuesDB(mContext).selectRaw("id in (" + attributeIds.toString().replace("[", "").replace("]", "") + ") order by sequence");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return productsList;
    }

    //Function to Add all groups list to single list called AllGroup.
    private void AddtoAllGroup(List<OEDataRow> list)
    {
        // Creates the ALL group on first use and appends the given lines. A second call adds the
        // lines again.
        if (AllGroup == null)
            AllGroup = new OEGroup("default_all_collection_group", "ALL");

        AllGroup.get_childRows().addAll(list);
    }

    /**
     * Adds a newly created competitor line to its category tab and to variantGroups, then rebinds
     * the pager and refreshes the tab titles. The line joins the tab only if no row there has the
     * same grouping_id yet, and variantGroups gets a new list or extends the existing one.
     */
    private void refreshAfterCompetition(OEDataRow line) throws Exception {
        if (mOriginalDataList.size() == 0) {
            throw new Exception("No Audit Lines available.");
        }

        String grouping_id = line.getString("grouping_id");
        boolean canCreate = false;
        // Looks up the tab by the line's categ_id display value, the same key the groups were
        // built with.
        for(OEDataRow oliLine : groups.get(line.getM2ORecord("categ_id").getValue()).get_childRows()) {
            if(oliLine.hasField("grouping_id") && oliLine.getString("grouping_id").equalsIgnoreCase(grouping_id)) {
                canCreate = true;
            }
        }
        if(!canCreate)
            groups.get(line.getM2ORecord("categ_id").getValue()).get_childRows().add(line);

        if (!variantGroups.containsKey(grouping_id)) {
            List<OEDataRow> variants = new ArrayList<>();
            variants.add(line);
            variantGroups.put(grouping_id, variants);
        } else {
            variantGroups.get(grouping_id).add(line);
        }

        // Rebinding makes existing cards show the extra competitor line.
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPagerAdapter.updateTabTitles();
    }

    /**
     * Copies the price fields of the pricelist item that matches the product id onto the product
     * row, including its hide flag. With no matching item, the product is hidden when the
     * pricelist hides unlisted products, and a positive price becomes lst_price. The same row
     * object is returned.
     */
    private OEDataRow MergePricelistValues(OEDataRow prodRow,OEDataRow pricelist) {
        try {
            if (pricelist.hasField("p_mode"))
                pricelist.getString("p_mode");

            // All of the pricelist's items are read on every call, that is once per product.
            List<OEDataRow> rows = new PricelistItemDB(mContext).selectRaw("pricelist_id = " + pricelist.getInt("id"));
            boolean matchFound = false;
            for(OEDataRow row : rows) {

                try {
                    if(row.hasField("product_id")) {
                        if (row.getM2ORecord("product_id").getID() == prodRow.getInt("id")) {
                            matchFound = true;
                            new ProductsDB(mContext).select(prodRow.getInt("id"));
							double old_lst_price =  0;
							if(prodRow.hasField("lst_price"))
								old_lst_price = prodRow.getDouble("lst_price");
                            // Keeps the list price from before the merge as old_lst_price (0 if
                            // absent).
                            prodRow.put("old_lst_price", old_lst_price);
                            prodRow.put("percent_price", row.getDouble("percent_price"));
                            prodRow.put("final_price", row.getDouble("final_price"));
                            prodRow.put("margin_variable", row.getBoolean("margin_variable"));
                            prodRow.put("price_min_margin", row.getDouble("price_min_margin"));
                            prodRow.put("price_max_margin", row.getDouble("price_max_margin"));
                            prodRow.put("hide", row.getBoolean("hide"));
                            if(row.hasField("extra_margin"))
                                prodRow.put("extra_margin", row.getDouble("extra_margin"));
                            if(row.hasField("fixed_cost"))
                                prodRow.put("fixed_cost", row.getDouble("fixed_cost"));
                            else
                                prodRow.put("fixed_cost", 0);
                            prodRow.put("pricelist_name", pricelist.getString("name"));

                            // The first matching item wins.
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
			// An unmatched product gets "hide" only when the pricelist has hide_products set.
			if(!matchFound) {
				if(pricelist.hasField("hide_products") && pricelist.getBoolean("hide_products"))
					prodRow.put("hide", true);
				if(prodRow.hasField("price") && prodRow.getDouble("price") > 0)
					prodRow.put("lst_price", prodRow.getDouble("price"));
			}
        } catch (Exception e) {
            e.printStackTrace();
        }

        return prodRow;
    }

	/**
	 * Opens a popup to enter dated batch quantities for one audit line. Existing batches are
	 * loaded from uom_json under "opening" or "closing". On OK the rows are stored back as
	 * uom_json in their own UOMs and as batch_json or closing_batch_json in base units. Batch
	 * dates must be set, and a new row can be added only after the last one has a quantity.
	 */
	public void ShowBatchStockPickerPopup(Context mContext, OEDataRow product) throws Exception
	{
		if(product == null) {
			ShowCustomAlertDialogInfo(mContext, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
			return;
		}
		// The partner controls whether blank rows may be added. The session's status chooses which
		// uom_json key OK writes.
		final OEDataRow partner = new RetailerDB(mContext).select(this.bundle.getInt("retailer_id"));
		final OEDataRow auditSession = new RetailAuditSessionDB(mContext).select(auditSessionID);
		final ProductUomDB productUomDB = new ProductUomDB(mContext);
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.retailer_stock_batch_popup, null);

		final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView productTxv = customView.findViewById(R.id.productname);
		String product_name = product.getString("name");
		if(product.hasField("default_code"))
			product_name += " (" + product.getString("default_code") + ")";
		productTxv.setText(product_name);
		TextView addBatchTxv = customView.findViewById(R.id.add_more_txv);
		TextView quantityTxv = customView.findViewById(R.id.current_stock);
		quantityTxv.setVisibility(View.GONE);
		CheckBox discardChk = customView.findViewById(R.id.discard_chk);
		LinearLayout discardLyt = customView.findViewById(R.id.mismatch_lyt);
		discardChk.setChecked(true);
		LinearLayout priceLyt = customView.findViewById(R.id.pricecheck_lyt);
		priceLyt.setVisibility(View.GONE);
		discardLyt.setVisibility(View.GONE);
		discardChk.setVisibility(View.GONE);

		List<OEDataRow> batches = new ArrayList<>();
		// The closing flow edits the "closing" batches and the opening flow the "opening" batches.
		String batch = "opening";
		if(closingFlow)
			batch = "closing";
		if(product.hasField("uom_json")) {
			try {
				JSONObject jsonObj = new JSONObject(product.getString("uom_json"));
				// A missing key or a non-array value is logged and the popup starts with no
				// batches.
				JSONArray jsonArr = jsonObj.getJSONArray(batch);

				for(int i = 0; i < jsonArr.length(); i++) {
					OEDataRow row = new OEDataRow();
					JSONObject jsonObject = jsonArr.getJSONObject(i);
					row.put("batch_date", jsonObject.getString("batch_date"));
					row.put("qty", jsonObject.getInt("qty"));
					row.put("uom_id", jsonObject.getInt("uom_id"));
					batches.add(row);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		RecyclerView batchesList = customView.findViewById(R.id.batches_list);
		// The adapter owns the editable batch rows, and getRetailerStocks returns them.
		final RetailerStockPopupAdapter retailerStockPopupAdapter = new RetailerStockPopupAdapter(batches, mContext, bundle.getInt("retailer_id"), partner, "s");
		batchesList.setAdapter(retailerStockPopupAdapter);
		batchesList.setHasFixedSize(true);
		batchesList.setNestedScrollingEnabled(false);
		retailerStockPopupAdapter.notifyDataSetChanged();
		batchesList.setLayoutManager(new LinearLayoutManager(mContext));

		retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

		// An empty picker starts with one blank row: quantity 0, the line's UOM and batch date
		// "N/A".
		if (retailerStocks.size() == 0) {
			OEDataRow data = createNewStock(product);
			retailerStocks.add(retailerStocks.size(), data);
			retailerStockPopupAdapter.setData(retailerStocks);
		}
		addBatchTxv.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View view) {

				retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

				if (retailerStocks.size() > 0) {
					// A product with strict_batch_date needs a real date on the last row before
					// another row can be added.
					if(product.hasField("strict_batch_date") && product.getBoolean("strict_batch_date") && (retailerStocks.get(retailerStocks.size()-1).getString("batch_date")).equalsIgnoreCase("N/A")) {
						Toast.makeText(mContext, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
					} else if ((partner.hasField("allow_merchandise") && partner.getBoolean("allow_merchandise") && ModulesConfig.IsInstalled("feature_checkpoint_stock", mContext)) || (retailerStocks.get(retailerStocks.size()-1).hasField("qty") && retailerStocks.get(retailerStocks.size()-1).getDouble("qty") > 0)) {
						// A new row is allowed when the partner allows merchandise and the
						// checkpoint stock feature is installed, or when the last row already has
						// a quantity above 0.
						OEDataRow data = createNewStock(product);
						retailerStocks.add(retailerStocks.size(), data);
						retailerStockPopupAdapter.setData(retailerStocks);
					}else {
						Toast.makeText(mContext, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();
					}
				} else {
					OEDataRow data = createNewStock(product);
					retailerStocks.add(retailerStocks.size(), data);
					retailerStockPopupAdapter.setData(retailerStocks);
				}
			}
		});

		Button okNumButton = customView.findViewById(R.id.okNumButton);
		okNumButton.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View v) {
				try {
					boolean batchEmpty = false;
					String opening = "closing";
					// "N/A" is the blank date from createNewStock. Any row still carrying it stops
					// the save.
					for(OEDataRow batch : retailerStocks) {
						if(batchEmpty)
							break;
						if ((batch.getString("batch_date")).equalsIgnoreCase("N/A")) {
							batchEmpty = true;
							break;
						}
					}
					if(batchEmpty) {
						Toast.makeText(mContext, "Batch date cannot be empty.", Toast.LENGTH_SHORT).show();
						return;
					}

					for(OEDataRow batch : retailerStocks) {
						int openingQty = 0;
						if (product.hasField("uom_id") && product.getM2ORecord("uom_id").getID() == batch.getInt("uom_id")) {
							openingQty = batch.getInt("qty");
						} else {
							OEDataRow uom = productUomDB.select(batch.getInt("uom_id"));
							if (uom.hasField("factor_inv")) {
								openingQty = batch.getInt("qty") * uom.getInt("factor_inv");
							}
						}
					}

					JSONObject batchJSON = new JSONObject();
					// The key written comes from the session's status, "closing" or otherwise
					// "opening", not from closingFlow.
					if (auditSession.hasField("status")) {
						if(auditSession.getString("status").equalsIgnoreCase("closing"))
							opening = "closing";
						else
							opening = "opening";
					} else
						opening = "opening";
					JSONArray jsonArray = new JSONArray();
					JSONObject openingJSON;

					// Every row is kept as entered, in its own UOM, including rows that share a
					// batch date.
					for(OEDataRow batch : retailerStocks) {
						openingJSON = new JSONObject();
						openingJSON.put("uom_id", batch.getInt("uom_id"));
						openingJSON.put("uom", batch.getString("uom"));
						openingJSON.put("qty", batch.getInt("qty"));
						openingJSON.put("batch_date", batch.getString("batch_date"));
						jsonArray.put(openingJSON);
					}

					// The new object replaces the whole uom_json. Only the key being edited and,
					// in the closing flow, the existing opening array survive.
					batchJSON.put(opening, jsonArray);

					// Carries the opening batches forward so the closing edit does not lose them.
					if(closingFlow && (product.getString("uom_json")).contains("opening")) {
						JSONObject opensJSON = new JSONObject(product.getString("uom_json"));
						batchJSON.put("opening", opensJSON.getJSONArray("opening"));
					}
					product.put("uom_json", batchJSON);
					// The base-unit totals per date go to batch_json in the opening flow and to
					// closing_batch_json in the closing flow. The card reads these for its
					// quantity and batch count.
					JSONArray batchArray = fetchUOMJSON(retailerStocks);
					if(!closingFlow)
						product.put("batch_json", batchArray);
					else
						product.put("closing_batch_json", batchArray);

					RefreshPageData();
				} catch (Exception e) {
					e.printStackTrace();
					// Any error shows this toast, and the popup is still dismissed below.
					Toast.makeText(mContext, "Enter valid quantity", Toast.LENGTH_LONG).show();
				}
				AppScope scope = new AppScope(mContext);
				scope.main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				AppScope scope = new AppScope(mContext);
				scope.main().mainframe.getForeground().setAlpha(0);
			}
		});

		Button cancelNumButton = customView.findViewById(R.id.cancelNumButton);
		cancelNumButton.setOnClickListener(new SingleClickListener() {
			@Override
			public void onClicked(View view) {
				AppScope scope = new AppScope(mContext);
				scope.main().mainframe.getForeground().setAlpha(0);
				popupWindow.dismiss();
			}
		});

		popupWindow.setFocusable(true);
		// Dims the main frame while the picker is open. Every close path sets it back to 0.
		AppScope mainScope = new AppScope(mContext);
		mainScope.main().mainframe.getForeground().setAlpha(220);
		scope.main().mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				popupWindow.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
			}
		});
	}

	/**
	 * Groups stock rows by batch_date and converts each to base units with its UOM's factor_inv.
	 * It returns one {batch_date, qty} object per date, for example 2 at factor_inv 12 plus 5 at
	 * factor_inv 1 on the same date gives qty 29. Rows without batch_date are left out, order
	 * follows HashMap iteration, and any failure (such as an unknown UOM) returns null.
	 */
	private JSONArray fetchUOMJSON(List<OEDataRow> retailerStocks) {

		try {
			JSONArray retailerArray = new JSONArray();
			JSONObject batchJSON = new JSONObject();
			HashMap<String, List<OEDataRow>> batchMap = new HashMap<>();
			for(OEDataRow stockRow : retailerStocks) {
				// Grouping the stock rows by batch date
				if (stockRow.hasField("batch_date")) {
					if (batchMap.containsKey(stockRow.getString("batch_date"))) {
						List<OEDataRow> batchList = batchMap.get(stockRow.getString("batch_date"));
						batchList.add(stockRow);
						batchMap.put(stockRow.getString("batch_date"), batchList);
					} else {
						List<OEDataRow> batchList = new ArrayList<>();
						batchList.add(stockRow);
						batchMap.put(stockRow.getString("batch_date"), batchList);
					}
				}
			}
			for (Map.Entry<String, List<OEDataRow>> entry : batchMap.entrySet()) {
				List<OEDataRow> rows = entry.getValue();
				JSONObject json = new JSONObject();
				int qty = 0;
				for (OEDataRow row : rows) {
					OEDataRow uomrow = new ProductUomDB(mContext).select(row.getInt("uom_id"));
					int factor = uomrow.getInt("factor_inv");
					qty += factor * row.getInt("qty");
					json.put("batch_date", row.getString("batch_date"));
				}
				json.put("qty", qty);
				retailerArray.put(json);
			}

			return retailerArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, so callers can receive null.
		return null;
	}

	/**
	 * Creates a blank batch row for the picker: the retailer, the line's product_id, quantity 0,
	 * the line's UOM and the placeholder date "N/A" that the add and OK checks reject. The product
	 * argument must be an audit line row, because product_id and uom_name are read from it.
	 */
	private OEDataRow createNewStock(OEDataRow product) {
		OEDataRow data = new OEDataRow();
		try {
			OEDataRow outlet = new RetailerDB(mContext).select(this.bundle.getInt("retailer_id"));
			data.put("retailer_id", this.bundle.getInt("retailer_id"));
			data.put("product_id", product.getM2ORecord("product_id").getID());
			data.put("qty", 0);
			data.put("uom_id", product.getM2ORecord("uom_id").getID());
			data.put("uom", product.getString("uom_name"));
			data.put("batch_date", "N/A");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Holder for one card: the title, the competitor icon, and the container that receives one row
	 * view per line in the card's group.
	 */
	public class CartViewHolder extends AdapterItemHolder
	{
		TextView variantName;
		ImageView competitorIcon;
		LinearLayout variantLayout;

		public CartViewHolder(View view) {
			super(view);
			variantName = view.findViewById(R.id.variantName);
			competitorIcon = view.findViewById(R.id.competitorIcon);
			variantLayout = view.findViewById(R.id.variantLayout);
		}

		/**
		 * Binding rebuilds the whole card each time.
		 */
		@Override
		public void bindViewHolder(OEDataRow row) {
			CreateRecyclerListItemView(this, row, false);
		}
	}

	@Override
	public AdapterItemHolder createRecyclerViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.market_share_audit_list, parent, false);
		return new CartViewHolder(view);
	}

	/**
	 * Fills one card for a one-per-group row. The card gets a title, then one child row per line
	 * in that row's variantGroups list, with stock entry (plain, per-UOM grid or batch summary),
	 * front facing, LOD spinner and suggestions. Edits are written onto the variantGroups row
	 * objects, which submitAuditSession saves. Without a holder a fresh view is inflated, and any
	 * exception is logged, leaving the card as far as it was built.
	 */
	@Override
	public View CreateRecyclerListItemView(AdapterItemHolder mHolder, final OEDataRow row, boolean getbView) {

		CartViewHolder holder;
		if (mHolder == null) {

			//If no view found already then Inflate a view.
			View cartItem = LayoutInflater.from(mContext).inflate(R.layout.market_share_audit_list, null, false);
			holder = new CartViewHolder(cartItem);
		}else
			holder = (CartViewHolder) mHolder;

		try {

			OEDataRow diff = new OEDataRow();
			List<SpinnerObject> lodDropdown = new ArrayList<>();

			try {
				if (lodJSONObj.length() > 0) {
					for (int i = 0; i < lodJSONObj.length(); i++) {
						Iterator<String> keys = lodJSONObj.getJSONObject(i).keys();
						int j = 0;
						while (keys.hasNext()) {
							String keyStr = keys.next();
							String keyValue = lodJSONObj.getJSONObject(i).getString(keyStr);
							lodDropdown.add(new SpinnerObject(keyValue, keyStr));
							// diff maps each LOD label to its position in lodDropdown.
							// That position is used to preselect the spinner.
							diff.put(keyStr, lodDropdown.size() - 1);
							j += 1;
						}
					}
				}
			} catch (Exception je) {
				je.printStackTrace();
			}

			// The template name is used when more than one line shares the template; otherwise the
			// line's own name is used.
			if (row.hasField("template_id")) {
				int templateID = row.getM2ORecord("template_id").getID();
				OEDataRow template = new ProductTemplateDB(mContext).select(templateID);
				if(template != null && variantGroups.get(""+templateID).size() > 1)
					holder.variantName.setText(template.getString("name"));
				else
					holder.variantName.setText(row.getString("name"));
			} else {
				holder.variantName.setText(row.getString("name"));
			}

			// Competitor cards get the competitor name as a prefix, red text and the competitor
			// icon.
			if(row.hasField("competitor_id")) {
				OEDataRow competitorRow = new CompetitorDB(mContext).select(row.getM2ORecord("competitor_id").getID());
				if(competitorRow != null && competitorRow.hasField("name")) {
					holder.variantName.setText(competitorRow.getString("name") + " - " + holder.variantName.getText());
				}
				holder.variantName.setTextColor(mContext.getResources().getColor(R.color.colorRed));
				holder.competitorIcon.setVisibility(View.VISIBLE);
			}else {
				holder.variantName.setTextColor(mContext.getResources().getColor(R.color.verydarkGrey));
				holder.competitorIcon.setVisibility(View.GONE);
			}

			// Holders are reused, so child rows from an earlier bind are removed first.
			holder.variantLayout.removeAllViews();
			// Same key rule as when variantGroups was built, so the card lists every line in its
			// group.
			String groupingID = "";
			if(row.hasField("template_id"))
				groupingID = row.getM2ORecord("template_id").getValue();
			else
				groupingID = row.getM2ORecord("competitor_id").getValue() + "_" + row.getM2ORecord("categ_id").getValue();
			for(int k = 0; k < variantGroups.get(groupingID).size(); k++) {

				OEDataRow prodRow = variantGroups.get(groupingID).get(k);

				RelativeLayout relativeLayout = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.market_share_audit_list_item, null);
				TextView variant_name = relativeLayout.findViewById(R.id.variantName);
				Spinner lineOfDisplaySpinner = relativeLayout.findViewById(R.id.lineOfDisplaySpinner);
				EditText frontFacingValue = relativeLayout.findViewById(R.id.frontFacingValue);
				EditText stockValue = relativeLayout.findViewById(R.id.stockValue);
				LinearLayout uomLayout = relativeLayout.findViewById(R.id.uom_layout);
				ImageView priorityImg = relativeLayout.findViewById(R.id.priority);
				LinearLayout stockLayout = relativeLayout.findViewById(R.id.stockLayout);
				LinearLayout batchLayout = relativeLayout.findViewById(R.id.batchLayout);
				TextView stockDetails = relativeLayout.findViewById(R.id.stockDetails);
				TextView mbqSugg = relativeLayout.findViewById(R.id.mbqSuggested);
				TextView ffSugg = relativeLayout.findViewById(R.id.ffSuggested);
				TextView ffTxv = relativeLayout.findViewById(R.id.ffText);
				TextView lodTxv = relativeLayout.findViewById(R.id.lodText);
				ffTxv.setText(LabelConfigModel.FrontFacing);
				lodTxv.setText(LabelConfigModel.LineOfDisplay);
				LinearLayout frontFacingLayout = relativeLayout.findViewById(R.id.frontFacingLayout);
				LinearLayout lineOfDisplayLayout = relativeLayout.findViewById(R.id.lineofDisplayLayout);
				LinearLayout stockLayoutHeader = relativeLayout.findViewById(R.id.stockHeaderLayout);
				LinearLayout frontFacingLayoutHeader = relativeLayout.findViewById(R.id.frontFacingHeaderLayout);
				LinearLayout lineOfDisplayLayoutHeader = relativeLayout.findViewById(R.id.lineofDisplayHeaderLayout);
				TextView variantNameHeader = relativeLayout.findViewById(R.id.variantNameHeader);

				// The per-UOM grid is shown only with multi-UOM on, batch entry off and UOM groups
				// loaded. The stock field then becomes a read-only total.
				if (hasUOMSplit && uomRows.size() > 0 && !hasBatch) {
					uomLayout.setVisibility(View.VISIBLE);
					stockValue.setEnabled(false);
					stockValue.setClickable(false);
					stockValue.setBackground(mContext.getResources().getDrawable(R.drawable.blue_rounded));
					stockValue.setTextColor(mContext.getResources().getColor(R.color.white));
					stockValue.setPadding(8, 8, 8, 8);
					uomLayout.removeAllViews();
					// uomRows is indexed by the variant row's indexPos, so the grid uses that
					// variant's UOM list.
					for (int i = 0; i < uomRows.get(prodRow.getInt("indexPos")).get_childRows().size(); i++) {

						LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audit_product_grid_item, null);
						final EditText qtyEdt = layout.findViewById(R.id.value);
						qtyEdt.setTag(uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getInt("id"));
						TextView uomNameEdt = layout.findViewById(R.id.uomName);
						uomNameEdt.setText(uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getString("name"));

						if (uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).hasField("qty"))
							qtyEdt.setText(uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getInt("qty").toString());

						final int pos = i;
						// On focus loss the edited UOM's qty is stored (0 when empty) and the
						// stock field is recomputed as the sum of qty times factor_inv over UOMs
						// that have a qty. For example, 2 boxes at factor_inv 12 plus 5 pieces at
						// factor_inv 1 show 29. Setting that text fires the stock watcher, which
						// stores volume or closing_qty.
						qtyEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {

								if (!hasFocus) {
									if (!qtyEdt.getText().toString().equalsIgnoreCase("")) {
										List<OEDataRow> rows = uomRows.get(prodRow.getInt("indexPos")).get_childRows();
										float totAmount = 0, rowQuantity = Float.parseFloat(qtyEdt.getText().toString());
										for (int i = 0; i < rows.size(); i++) {
											if (Objects.equals(rows.get(i).getInt("id"), uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(pos).getInt("id"))) {
												uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).put("qty", rowQuantity);
												totAmount += uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getInt("qty") * rows.get(i).getFloat("factor_inv");
											} else if (uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).hasField("qty")) {
												totAmount += uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getInt("qty") * rows.get(i).getFloat("factor_inv");
											}
										}
										stockValue.setText((int) totAmount + "");
									} else {
										List<OEDataRow> rows = uomRows.get(prodRow.getInt("indexPos")).get_childRows();
										float totAmount = 0;
										for (int i = 0; i < rows.size(); i++) {
											if (Objects.equals(rows.get(i).getInt("id"), uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(pos).getInt("id"))) {
												uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).put("qty", 0.0F);
												totAmount += uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getInt("qty") * rows.get(i).getFloat("factor_inv");
											} else if (uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).hasField("qty")) {
												totAmount += uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(i).getInt("qty") * rows.get(i).getFloat("factor_inv");
											}
										}
										stockValue.setText((int) totAmount + "");
									}
								}
							}
						});
						// Each keystroke records the last edit and writes the integer entered into
						// uom_json under the active key ("opening" or "closing") with the UOM name
						// as field name, keeping the other UOMs. Clearing the field leaves
						// uom_json unchanged.
						qtyEdt.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

								lastValue = 0;
								if (!qtyEdt.getText().toString().equalsIgnoreCase("")) {
									lastValue = Integer.parseInt(qtyEdt.getText().toString());
									lastRow = row;
									lastpos = pos;
									lastQtyTxv = stockValue;
								} else {
									lastValue = 0;
									lastRow = row;
									lastpos = pos;
									lastQtyTxv = stockValue;
								}
								if(!qtyEdt.getText().toString().equalsIgnoreCase("")) {
									try {
										String opn = "opening";
										if (closingFlow)
											opn = "closing";
										if (prodRow.hasField("uom_json")) {
											JSONObject jsonObject = new JSONObject(prodRow.getString("uom_json"));
											if (jsonObject.has(opn)) {
												jsonObject.getJSONObject(opn).put(uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(pos).getString("name"), Integer.parseInt(qtyEdt.getText().toString()));
												prodRow.put("uom_json", jsonObject.toString());
											} else {
												JSONObject openingJSON = new JSONObject();
												openingJSON.put(uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(pos).getString("name"), Integer.parseInt(qtyEdt.getText().toString()));
												jsonObject.put(opn, openingJSON);
												prodRow.put("uom_json", jsonObject.toString());
											}
										} else {
											JSONObject jsonObject = new JSONObject();
											JSONObject openingJSON = new JSONObject();
											openingJSON.put(uomRows.get(prodRow.getInt("indexPos")).get_childRows().get(pos).getString("name"), Integer.parseInt(qtyEdt.getText().toString()));
											jsonObject.put(opn, openingJSON);
											prodRow.put("uom_json", jsonObject.toString());
										}
									}catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});
						uomLayout.addView(layout);
					}
				} else {
					// Without the UOM grid, batch entry replaces the stock field for own products,
					// while competitor lines keep the plain stock field.
					uomLayout.setVisibility(View.GONE);
					if(hasBatch) {
						if(row.hasField("competitor_id")) {
							batchLayout.setVisibility(View.GONE);
							stockLayout.setVisibility(View.VISIBLE);
						} else {
							stockLayout.setVisibility(View.GONE);
							batchLayout.setVisibility(View.VISIBLE);
							stockDetails.setVisibility(View.VISIBLE);
						}
						// For the card's own line the mOriginalDataList row is used, because the
						// background step in onCreate wrote the seeded batch data onto that
						// object. Its totals and JSON are copied onto prodRow, the variantGroups
						// object that is saved. Other lines use their own row.
						final OEDataRow batchRow = Objects.equals(prodRow.getInt("id"), row.getInt("id")) ? row : prodRow;
						// In the closing flow the summary comes from closing_batch_json. In the
						// opening flow a line without batch_json shows no summary.
						if(closingFlow || !batchRow.hasField("batch_json")) {
							if(closingFlow && batchRow.hasField("closing_batch_json")) {
								try {
									JSONArray jsonArray = new JSONArray(batchRow.getString("closing_batch_json"));
									int totAmount = 0;
									for (int i = 0; i < jsonArray.length(); i++) {
										if (jsonArray.getJSONObject(i).has("qty"))
											totAmount += jsonArray.getJSONObject(i).getInt("qty");
									}
									// For example, base-unit batches of 36 and 12 show "48 qty\n2
									// batch".
									stockDetails.setText(totAmount + " qty\n" + jsonArray.length() + " batch");
									if(closingFlow)
										prodRow.put("closing_qty", totAmount);
									else
										prodRow.put("volume", totAmount);
									prodRow.put("closing_batch_json", batchRow.getString("closing_batch_json"));
									if(batchRow.hasField("uom_json"))
										prodRow.put("uom_json", batchRow.getString("uom_json"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							// Opening flow with saved batches: the total becomes the line's volume
							// and the batch data is copied for saving.
							try {
								JSONArray jsonArray = new JSONArray(batchRow.getString("batch_json"));
								int totAmount = 0;
								for (int i = 0; i < jsonArray.length(); i++) {
									if (jsonArray.getJSONObject(i).has("qty"))
										totAmount += jsonArray.getJSONObject(i).getInt("qty");
								}
								stockDetails.setText(totAmount + " qty\n" + jsonArray.length() + " batch");
								if(closingFlow)
									prodRow.put("closing_qty", totAmount);
								else
									prodRow.put("volume", totAmount);
								prodRow.put("batch_json", batchRow.getJSONArray("batch_json"));
								if(batchRow.hasField("uom_json"))
									prodRow.put("uom_json", batchRow.getJSON("uom_json"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The picker edits batchRow, and the next bind copies its results onto
						// prodRow.
						batchLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									ShowBatchStockPickerPopup(mContext, batchRow);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}

				// The priority icon follows the card's row, not each line.
				if(row.hasField("priority") && row.getInt("priority") == 5)
					priorityImg.setVisibility(View.VISIBLE);
				else
					priorityImg.setVisibility(View.GONE);
				// When stock is enabled the batch or plain stock layout is chosen again here,
				// overriding the visibility set above.
				if(stockAvailable) {
					stockLayoutHeader.setVisibility(View.VISIBLE);
					stockLayout.setVisibility(View.VISIBLE);
					if (hasBatch) {
						if (!row.hasField("competitor_id")) {
							stockLayout.setVisibility(View.GONE);
							batchLayout.setVisibility(View.VISIBLE);
						} else {
							stockLayout.setVisibility(View.VISIBLE);
							batchLayout.setVisibility(View.GONE);
						}
					}
				}
				// Line of display and front facing are hidden in the closing flow as well as when
				// their flags are off.
				if(closingFlow || !lodAvailable) {
					lineOfDisplayLayoutHeader.setVisibility(View.GONE);
					lineOfDisplayLayout.setVisibility(View.GONE);
				} else {
					lineOfDisplayLayoutHeader.setVisibility(View.VISIBLE);
					lineOfDisplayLayout.setVisibility(View.VISIBLE);
				}
				if(closingFlow || !frontFacingAvailable) {
					frontFacingLayoutHeader.setVisibility(View.GONE);
					frontFacingLayout.setVisibility(View.GONE);
				} else {
					frontFacingLayoutHeader.setVisibility(View.VISIBLE);
					frontFacingLayout.setVisibility(View.VISIBLE);
				}

				// Every row in the card shares the same option list.
				final ArrayAdapter<SpinnerObject> adapter = new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_small, lodDropdown);
				lineOfDisplaySpinner.setAdapter(adapter);

				if (prodRow.hasField("variant_name"))
					variant_name.setText(prodRow.getString("variant_name"));
				else {
					variant_name.setVisibility(View.GONE);
					variantNameHeader.setVisibility(View.GONE);
				}

				holder.variantLayout.addView(relativeLayout);
				// Preselects the saved LOD by looking its label up in diff.
				if (prodRow.hasField("lod")) {
					int pos = diff.getInt(prodRow.getString("lod"));
					lineOfDisplaySpinner.setSelection(pos);
				}
				if (prodRow.hasField("front_facing"))
					frontFacingValue.setText(prodRow.getInt("front_facing").toString());

				// config_json suggestions (mbqQty for stock, ff_sugg for front facing) appear next
				// to the fields only when present.
				if(prodRow.hasField("config_json")) {
					JSONObject jsonObject = new JSONObject(prodRow.getString("config_json"));
					if(jsonObject.has("mbqQty")) {
						mbqSugg.setVisibility(View.VISIBLE);
						mbqSugg.setText("Sugg : " + jsonObject.getString("mbqQty"));
					}else {
						mbqSugg.setVisibility(View.GONE);
					}
					if(jsonObject.has("ff_sugg")) {
						ffSugg.setVisibility(View.VISIBLE);
						ffSugg.setText("Sugg : " + jsonObject.getString("ff_sugg"));
					} else {
						ffSugg.setVisibility(View.GONE);
					}
				} else {
					ffSugg.setVisibility(View.GONE);
					mbqSugg.setVisibility(View.GONE);
				}

				// The stock field shows closing_qty in the closing flow and volume otherwise. The
				// watchers are attached after these initial setText calls, so filling the fields
				// does not write back.
				if(closingFlow) {
					if (prodRow.hasField("closing_qty"))
						stockValue.setText(prodRow.getInt("closing_qty").toString());
				} else {
					if (prodRow.hasField("volume"))
						stockValue.setText(prodRow.getInt("volume").toString());
				}

				// Stores the chosen option's value and id on the line as lod and lod_value.
				lineOfDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						prodRow.put("lod", lodDropdown.get(position).getValue());
						prodRow.put("lod_value", lodDropdown.get(position).getId());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

				frontFacingValue.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Front facing is stored as the raw text. submitAuditSession reads it as a
						// number.
						prodRow.put("front_facing", s.toString());
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});

				// In the closing flow the inward quantity is recomputed from today's orders on
				// every bind.
				if(closingFlow) {
					int totalInwardQty = updateInwardValue(prodRow);
					prodRow.put("inward_qty", totalInwardQty);
				}

				stockValue.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Typing or a UOM-grid total updates closing_qty in the closing flow and
						// volume otherwise.
						if(closingFlow)
							prodRow.put("closing_qty", s.toString());
						else
							prodRow.put("volume", s.toString());
					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The holder's view is returned even when building the card failed partway.
		return holder.itemView;
	}
}
