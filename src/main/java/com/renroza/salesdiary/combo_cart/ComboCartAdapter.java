/*
 * Shows the line items of a shared cart object in a RecyclerView and lets the user edit them. The
 * constructor and setData split the cart's rows by their "type" field into an orders list, a
 * returns list and an others list. The adapter's own type then picks which of those lists becomes
 * renderItems. setData also builds, above the list, a product-mix table from configuration or a
 * pie chart of category shares. onBindViewHolder fills each row with its price, discount and tax
 * breakdown, scheme tags and controls that depend on feature flags. The quantity, remove and
 * reward handlers change the cart's rows, rerun the cart's pricing, scheme and tax methods, and
 * then call setData again so the lists and charts are rebuilt. The popups for serial numbers,
 * unit-of-measure splits and batches write their results back into the row's fields and then
 * refresh the list.
 */
package com.renroza.salesdiary.combo_cart;

import BarcodeReader.BarcodeScannerActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerStockPopupAdapter;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.BarCodeCallBack;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.products.ProductTemplateDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tableview.TableViewAdapter;
import com.renroza.salesdiary.tableview.TableViewModel;
import com.renroza.salesdiary.tableview.model.Cell;
import com.renroza.salesdiary.tableview.model.ColumnHeader;
import com.renroza.salesdiary.tableview.model.RowHeader;
import com.renroza.salesdiary.util.MathHelper;
import com.evrencoskun.tableview.TableView;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BarCodeCallBack so the scanner can hand its codes back to onScanCompleted. The
 * adapter registers itself through AppScope's main activity right before it starts each serial
 * scan.
 */
public class ComboCartAdapter extends RecyclerView.Adapter<ComboCartAdapter.SecondaryCartItem> implements BarCodeCallBack {
    public static final BaseLogger aLog = BaseLogger.getLogger(ComboCartAdapter.class);

    Context mContext;
    private LayoutInflater mInflater;
    /**
     * When false, the delete icon is hidden on every row, whatever the row's scheme or type.
     */
    private final boolean allow_cart_edit;
    /**
     * The constructor sets this to true before any view holder exists, so SecondaryCartItem always
     * takes its light-layout branch.
     */
    private boolean feature_lite_cart = false;
    private boolean feature_raise_stock_dispute = false;

    /**
     * The shared cart. Its cartItemList is the source for every setData call, and the remove,
     * reward and quantity handlers change it directly before asking it to recompute.
     */
    public ComboCartObject cart;
    View parentLayout;
    /**
     * Rows whose type is normal, sample or promo. setData rebuilds this list in product-template
     * order.
     */
    public List<OEDataRow> orderitemlist = new ArrayList<>();
    /**
     * Rows holding returns. The constructor puts both "return" and "return_promo" here, but
     * setData fills it only from returnsFamilyMap, which takes rows whose type is exactly
     * "return".
     */
    public List<OEDataRow> returnItems = new ArrayList<>();
    public List<OEDataRow> otherItems = new ArrayList<>();
    /**
     * Picks the list that is shown: normal, sample or promo gives orderitemlist, "return" gives
     * returnItems, and any other value gives otherItems.
     */
    String type;
    /**
     * Maps a category id to the summed price_total of its normal, sample and promo rows. Because
     * it is a TreeMap, slices and legend entries come out in ascending category id order.
     */
    TreeMap<Integer, Double> ordersCategMap = new TreeMap<>();

    /**
     * Each map goes from a product template id to an OEGroup that holds that template's rows and
     * their summed price_total. setData rebuilds the visible lists from these maps, and
     * onBindViewHolder reads the group totals for the variant headers.
     */
    TreeMap<Integer, OEGroup> ordersFamilyMap = new TreeMap<>();
    TreeMap<Integer, OEGroup> returnsFamilyMap = new TreeMap<>();
    TreeMap<Integer, OEGroup> othersFamilyMap = new TreeMap<>();
    /**
     * Points at the same list object as one of the three type lists, not at a copy. Clearing it in
     * setData therefore also clears that type list until it is refilled.
     */
    public List<OEDataRow> renderItems = new ArrayList<>();
    RelativeLayout manualSchemeLayout;
    TextView schemeAvailableTV;
    PieChart mPieChart;
    TableView tableView;
    LinearLayout legendLayout;
    /**
     * Set by initProductMixGraph when the product-mix table has at least one row. While it is
     * true, the pie chart and legend are hidden and the table is shown instead.
     */
    boolean tableVisible = false;
    /**
     * Holds the template id of the last row bound with variants on. A row whose template differs
     * from it starts a new header group.
     */
    int oldVariantID = 0;
    /**
     * Collapsed mode: hides the chart or table and each row's tax breakdown, and hides the child
     * view when variants are on.
     */
    boolean showLess = false;
    /**
     * True only for delivery carts of type s or p whose matching delivery-edit feature is
     * installed. It shows the delivered-quantity fields on normal rows.
     */
    boolean partialDelivery = false;
    boolean variantFeature = false;
    boolean displayMRP = false;
    /**
     * Reference to this adapter for the anonymous scan listeners, where "this" would mean the
     * listener instead.
     */
    ComboCartAdapter comboCartAdapter;
    /**
     * Working list of batch rows for whichever batch popup was opened last. The popup's add-more
     * and OK handlers both read it, and it is reloaded from the popup adapter.
     */
    List<OEDataRow> retailerStocks;

    /**
     * The row whose scan button was tapped last. onScanCompleted writes the scanned codes into
     * this row, so it has to be set before the scanner starts.
     */
    OEDataRow selectedCartItem;

    /**
     * Holds the views of one cart row. Its constructor looks up either the full-layout ids or the
     * light-layout ids, depending on feature_lite_cart.
     */
    public class SecondaryCartItem extends RecyclerView.ViewHolder {
        TextView itemname;
        TextView itemuom;
        TextView itemprice;
        TextView quantity;
        TextView parentsku;
        TextView scheme;
        TextView tvSchemeValue;
        TextView discount;
        ImageView increasequantity;
        ImageView decreasequantity;
        ImageView removeitem;
        ImageView cart_image;
        TextView productItemCode;
        TextView productItemQty;
        TextView productItemValue;
        TextView productitem_value_before_tax;
        LinearLayout content_layout;
        LinearLayout taxLayout;

        LinearLayout otherPriceDetailsLayout;
        RelativeLayout parentLayout;
        ImageView deleteItem;
        ImageView expandItem;
        TextView removeSchemeData;
        RelativeLayout removeSchemeLayout;
        ImageView multiUOMSplit;
        EditText reusable_qty;
        TextView cardRate;
        TextView cardRateDis;
        TextView mrp;
        EditText comments;
        TextView deliveryQty;
        LinearLayout partialDeliveryLayout;
        TextView deliverQtyText;
        TextView error_msg;
        TextView serialNumberText;
        LinearLayout serialNumberLayout;
        Button scanCodes;
        TextView batchNumberText;
        TextView variantName;
        LinearLayout listHeader;
        TextView categTotal;
        TextView categAverage;
        TextView addBatchDetails;
        RelativeLayout childView;
        TextView deviationReason;

        public SecondaryCartItem(View view) {
            super(view);
            // Reads the outer flag at construction time. The adapter constructor has already set
            // it true, so the else branch runs, and fields only found in the first branch, such as
            // itemname, stay null.
            if (!feature_lite_cart) {
                itemname = view.findViewById(R.id.cart_itemname);
                itemuom = view.findViewById(R.id.cart_itemUOM);
                itemprice = view.findViewById(R.id.cart_itemunitprice);
                quantity = view.findViewById(R.id.cart_quantity);
                parentsku = view.findViewById(R.id.product_skulink_id);
                scheme = view.findViewById(R.id.tvSchemeName);
                tvSchemeValue = view.findViewById(R.id.tvSchemeValue);
                discount = view.findViewById(R.id.tvDiscount);
                increasequantity = view.findViewById(R.id.cart_increasequantity);
                decreasequantity = view.findViewById(R.id.cart_decreasequantity);
                removeitem = view.findViewById(R.id.remove_from_cart);
                cart_image = view.findViewById(R.id.cart_image);
            } else {
                productItemCode = view.findViewById(R.id.productitem_code);
                productItemQty = view.findViewById(R.id.productitem_qty);
                productItemValue = view.findViewById(R.id.productitem_value);
                productitem_value_before_tax = view.findViewById(R.id.productitem_value_before_tax);
                removeitem = view.findViewById(R.id.remove_from_cart);
                content_layout = view.findViewById(R.id.content_layout);
                taxLayout = view.findViewById(R.id.taxLayout);
                otherPriceDetailsLayout = view.findViewById(R.id.otherPriceDetailsLayout);
                parentLayout = view.findViewById(R.id.parentLayout);
                deleteItem = view.findViewById(R.id.deleteItem);
                expandItem = view.findViewById(R.id.expandItem);
                removeSchemeData = view.findViewById(R.id.removeSchemeData);
                removeSchemeLayout = view.findViewById(R.id.removeSchemeLayout);
                multiUOMSplit = view.findViewById(R.id.multiUOMSplit);
                reusable_qty = view.findViewById(R.id.reusable_qty);
                cardRate = view.findViewById(R.id.cardRate);
                cardRateDis = view.findViewById(R.id.cardRateDis);
                mrp = view.findViewById(R.id.mrp);
                comments = view.findViewById(R.id.comments);
                deliveryQty = view.findViewById(R.id.deliveryQty);
                partialDeliveryLayout = view.findViewById(R.id.partialDeliveryLayout);
                deliverQtyText = view.findViewById(R.id.deliverQtyText);
                error_msg = view.findViewById(R.id.error_msg);
                serialNumberText = view.findViewById(R.id.serialNumberText);
                serialNumberLayout = view.findViewById(R.id.serialNumberLayout);
                scanCodes = view.findViewById(R.id.scanCodes);
                batchNumberText = view.findViewById(R.id.batchNumberText);
                increasequantity = view.findViewById(R.id.cart_increasequantity);
                decreasequantity = view.findViewById(R.id.cart_decreasequantity);
                variantName = view.findViewById(R.id.variantName);
                listHeader = view.findViewById(R.id.listHeader);
                categTotal = view.findViewById(R.id.categTotal);
                categAverage = view.findViewById(R.id.categAverage);
                addBatchDetails = view.findViewById(R.id.addBatchDetails);
                childView = view.findViewById(R.id.childView);
                deviationReason = view.findViewById(R.id.deviationReason);
            }
        }
    }

    /**
     * Follows whichever list renderItems points at, so the count changes after each setData or
     * after a change of type list.
     */
    @Override
    public int getItemCount() {
        return renderItems.size();
    }

    /**
     * Stores the host views, reads the feature flags and splits the cart rows by type. The family
     * maps stay empty until setData runs, so variant headers bound before then show zero totals.
     */
    public ComboCartAdapter(Context context, ComboCartObject cartObject, boolean allow_cart_edit, String type, View parentLayout, RelativeLayout manualSchemeLayout, TextView schemeAvailableTV, PieChart barChart, TableView tableView, LinearLayout legendLayout) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.allow_cart_edit = allow_cart_edit;
        this.cart = cartObject;
        this.parentLayout = parentLayout;
        // Has to be set before onCreateViewHolder runs, because each holder reads it while it is
        // being constructed.
        feature_lite_cart = true;
        feature_raise_stock_dispute = ModulesConfig.IsInstalled("feature_raise_stock_dispute", mContext);
        variantFeature = ModulesConfig.IsInstalled("feature_product_variants", mContext);
        displayMRP = ModulesConfig.IsInstalled("feature_display_mrp", mContext);
        this.type = type;
        this.manualSchemeLayout = manualSchemeLayout;
        this.schemeAvailableTV = schemeAvailableTV;
        this.mPieChart = barChart;
        this.tableView = tableView;
        this.legendLayout = legendLayout;
        comboCartAdapter = this;
        // Matches type values ignoring case. A row whose type is not one of the five listed, such
        // as "damaged", goes to otherItems.
        for (OEDataRow row : cartObject.cartItemList) {
            if (row.getString("type").equalsIgnoreCase("normal") || row.getString("type").equalsIgnoreCase("sample") || row.getString("type").equalsIgnoreCase("promo")) {
                orderitemlist.add(row);
            } else if (row.getString("type").equalsIgnoreCase("return") || row.getString("type").equalsIgnoreCase("return_promo")) {
                returnItems.add(row);
            } else {
                otherItems.add(row);
            }
        }
        // Partial delivery is considered only when the cart's comments field is "delivery". A cart
        // type other than s or p leaves it false.
        if (cart.comments.equalsIgnoreCase("delivery")) {
            if (cart.type.equalsIgnoreCase("s"))
                partialDelivery = ModulesConfig.IsInstalled("feature_secondary_delivery_edit", mContext);
            else if (cart.type.equalsIgnoreCase("p")) {
                partialDelivery = ModulesConfig.IsInstalled("feature_primary_delivery_edit", mContext);
            }
        }
        // Only the exact value "return" picks the returns list here. "return_promo" and every
        // other unlisted value show otherItems.
        if (type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("promo")) {
            renderItems = orderitemlist;
        } else if (type.equalsIgnoreCase("return")) {
            renderItems = returnItems;
        } else {
            renderItems = otherItems;
        }
    }

    /**
     * Always inflates the light layout, which matches the light branch that the view holder binds.
     */
    @Override
    public SecondaryCartItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = mInflater.inflate(R.layout.cart_item_layout_light, parent, false);
        return new SecondaryCartItem(root);
    }

    /**
     * Builds the product-mix table. It reads the row attribute, the column attribute and the
     * aggregation from the cart_graph entry of the first application config row. It then sums
     * price_total per pair of attribute values over the normal rows. Missing or partial
     * configuration leaves empty attribute names and "sum", which produces an empty table that
     * gets hidden.
     */
    private void initProductMixGraph(Context context) {
        if (tableView != null) {
            try {
                HashMap<String, Double> mapping = new HashMap();
                JSONObject jsonObject = new JSONObject();
                final String row;
                final String column;
                final String agg;
                List<OEDataRow> appList = new ApplicationDB(mContext).select();
                // Only the first row returned by ApplicationDB is consulted. An empty result falls
                // through to the defaults.
                if (appList.size() > 0 && appList.get(0).hasField("config_json") && appList.get(0).getJSON("config_json").has("cart_graph")) {
                    jsonObject = appList.get(0).getJSON("config_json").getJSONObject("cart_graph");
                    if (jsonObject != null && jsonObject.has("row") && jsonObject.has("column") && jsonObject.has("agg")) {
                        row = jsonObject.getJSONObject("row").getString("value");
                        column = jsonObject.getJSONObject("column").getString("value");
                        agg = jsonObject.getString("agg");
                    } else {
                        row = "";
                        column = "";
                        agg = "sum";
                    }
                } else {
                    // no cart graph configured in the general options
                    row = "";
                    column = "";
                    agg = "sum";
                }
                List<ColumnHeader> columnHeaderList = new ArrayList<>();
                List<String> cList = new ArrayList<>();
                List<String> rList = new ArrayList<>();
                List<RowHeader> rowHeaderList = new ArrayList<>();
                // If either attribute name is empty, both header lists stay empty, so no cells are
                // made and the table is hidden further down.
                if (!(row.equalsIgnoreCase("")) && !(column.equalsIgnoreCase(""))) {
                    for (OEDataRow orderItem : cart.cartItemList) {
                        // Only "normal" rows feed the mix. Sample and promo rows are left out, as
                        // are products without attribute_json or without both attributes.
                        if (orderItem.getString("type").equalsIgnoreCase("normal")) {
                            OEDataRow product = new ProductsDB(context).select(orderItem.getInt("product_id"));
                            if (product != null && product.hasField("attribute_json")) {
                                JSONObject dimension = product.getJSON("attribute_json");
                                if (dimension != null && dimension.has(row) && dimension.has(column)) {
                                    // Row and column headers keep the order in which each distinct
                                    // value is first seen across the cart rows.
                                    if (!rList.contains(dimension.getString(row))) {
                                        rList.add(dimension.getString(row));
                                    }
                                    if (!cList.contains(dimension.getString(column))) {
                                        cList.add(dimension.getString(column));
                                    }
                                    // The key joins the two attribute values with an underscore.
                                    // For example, two rows valued Red/Large with totals 100 and
                                    // 50 end up as one entry "Red_Large" = 150.
                                    String key = dimension.getString(row) + "_" + dimension.getString(column);
                                    if (mapping.containsKey(key)) {
                                        mapping.put(key, mapping.get(key) + orderItem.getDouble("price_total"));
                                    } else {
                                        mapping.put(key, orderItem.getDouble("price_total"));
                                    }
                                }
                            }
                        }
                    }
                    for (String rItem : rList) {
                        RowHeader rh = new RowHeader(rItem, rItem);
                        rowHeaderList.add(rh);
                    }

                    for (String cItem : cList) {
                        ColumnHeader ch = new ColumnHeader(cItem, cItem);
                        columnHeaderList.add(ch);
                    }
                }
                //create data
                List<List<Cell>> cellList = new ArrayList<>();
                for (int i = 0; i < rowHeaderList.size(); i++) {
                    List<Cell> list = new ArrayList<>();
                    for (int j = 0; j < columnHeaderList.size(); j++) {
                        // With "sum" each cell shows the rounded total for its pair. With
                        // "percentage" each cell shows the share of cart.TotalAmount: 150 of a 600
                        // total gives 25%, and a pair with no rows gives 0%.
                        if (agg.equalsIgnoreCase("sum")) {
                            String key = rowHeaderList.get(i).getData().toString() + "_" + columnHeaderList.get(j).getData().toString();
                            list.add(new Cell(key, MathHelper.roundConfig("" + mapping.get(key)).toString()));
                        } else if (agg.equalsIgnoreCase("percentage")) {
                            String key = rowHeaderList.get(i).getData().toString() + "_" + columnHeaderList.get(j).getData().toString();
                            double val = (mapping.containsKey(key)) ? mapping.get(key) : 0;
                            double percentage = val * 100 / cart.TotalAmount;
                            list.add(new Cell(key, MathHelper.roundConfig("" + percentage) + "%"));
                        }
                    }
                    cellList.add(list);
                }
                TableViewModel tableViewModel = new TableViewModel(context, rowHeaderList, columnHeaderList, cellList);
                TableViewAdapter tableViewAdapter = new TableViewAdapter(context, tableViewModel, "Product Mix");
                tableView.setAdapter(tableViewAdapter);
                tableViewAdapter.setAllItems(tableViewModel.getColumnHeaderList(), tableViewModel.getRowHeaderList(), tableViewModel.getCellList());
                // Visibility depends on the number of header rows. cellList gets one inner list
                // per row header even when that list has no cells.
                if (cellList.size() > 0) {
                    tableVisible = true;
                    tableView.setVisibility(View.VISIBLE);
                } else {
                    tableVisible = false;
                    tableView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds all derived state from the given rows. The product-mix table is built first so that
     * tableVisible is current when the chart block decides what to show. Rows lacking both
     * product_tmpl_id and prod_template_id go into no family map, so they do not appear in any
     * rebuilt list.
     */
    public void setData(List<OEDataRow> listItems, boolean showLess) {
        initProductMixGraph(mContext);
        // Fresh objects are created, so references taken earlier to the old lists, renderItems
        // included, no longer follow the adapter.
        orderitemlist = new ArrayList<>();
        returnItems = new ArrayList<>();
        otherItems = new ArrayList<>();
        renderItems = new ArrayList<>();
        ordersCategMap = new TreeMap<>();
        ordersFamilyMap = new TreeMap<>();
        returnsFamilyMap = new TreeMap<>();
        othersFamilyMap = new TreeMap<>();
        for (OEDataRow row : listItems) {
            if (row.getString("type").equalsIgnoreCase("normal") || row.getString("type").equalsIgnoreCase("sample") || row.getString("type").equalsIgnoreCase("promo")) {
                // Adds the row's price_total to its category. For example, rows of category 5
                // worth 200 and 300 leave 500 under key 5.
                if (ordersCategMap.containsKey(row.getInt("categ_id"))) {
                    double val = ordersCategMap.get(row.getInt("categ_id"));
                    ordersCategMap.put(row.getInt("categ_id"), val + row.getDouble("price_total"));
                } else {
                    ordersCategMap.put(row.getInt("categ_id"), row.getDouble("price_total"));
                }
            }
            // Copies product_tmpl_id into prod_template_id, so rows that carry either field are
            // grouped the same way.
            if (row.hasField("product_tmpl_id")) {
                row.put("prod_template_id", row.getInt("product_tmpl_id"));
            }
            if (row.hasField("prod_template_id")) {
                if (row.getString("type").equalsIgnoreCase("normal") || row.getString("type").equalsIgnoreCase("sample") || row.getString("type").equalsIgnoreCase("promo")) {
                    if (ordersFamilyMap.containsKey(row.getInt("prod_template_id"))) {
                        ordersFamilyMap.get(row.getInt("prod_template_id")).get_childRows().add(row);
                        double val = row.getDouble("price_total");
                        // Adds this row's price_total to the group's running value. The first row
                        // of a template starts the group through setValue.
                        ordersFamilyMap.get(row.getInt("prod_template_id")).updateValue(new BigDecimal(val));
                    } else {
                        List<OEDataRow> childItems = new ArrayList<>();
                        OEGroup group = new OEGroup(row.getString("prod_template_id"), row.getString("prod_template_id"));
                        childItems.add(row);
                        group.set_childRows(childItems);
                        double val = row.getDouble("price_total");
                        group.setValue(new BigDecimal(val));
                        ordersFamilyMap.put(row.getInt("prod_template_id"), group);
                    }
                } else if (row.getString("type").equalsIgnoreCase("return")) {
                    if (returnsFamilyMap.containsKey(row.getInt("prod_template_id"))) {
                        returnsFamilyMap.get(row.getInt("prod_template_id")).get_childRows().add(row);
                        returnsFamilyMap.get(row.getInt("prod_template_id")).updateValue(new BigDecimal(row.getDouble("price_total")));
                    } else {
                        List<OEDataRow> childItems = new ArrayList<>();
                        OEGroup group = new OEGroup(row.getString("prod_template_id"), row.getString("prod_template_id"));
                        childItems.add(row);
                        group.set_childRows(childItems);
                        group.setValue(new BigDecimal(row.getDouble("price_total")));
                        returnsFamilyMap.put(row.getInt("prod_template_id"), group);
                    }
                } else {
                    if (othersFamilyMap.containsKey(row.getInt("prod_template_id"))) {
                        othersFamilyMap.get(row.getInt("prod_template_id")).get_childRows().add(row);
                        othersFamilyMap.get(row.getInt("prod_template_id")).updateValue(new BigDecimal(row.getDouble("price_total")));
                    } else {
                        List<OEDataRow> childItems = new ArrayList<>();
                        OEGroup group = new OEGroup(row.getString("prod_template_id"), row.getString("prod_template_id"));
                        childItems.add(row);
                        group.set_childRows(childItems);
                        group.setValue(new BigDecimal(row.getDouble("price_total")));
                        othersFamilyMap.put(row.getInt("prod_template_id"), group);
                    }
                }
            }
        }
        this.showLess = showLess;
        // The pie chart is drawn only when there is no product-mix table, and only if both the
        // chart and legend views were supplied.
        if (!tableVisible) {
            if (mPieChart != null && legendLayout != null) {
                if (showLess) {
                    mPieChart.setVisibility(View.GONE);
                    legendLayout.setVisibility(View.GONE);
                } else {
                    mPieChart.setVisibility(View.VISIBLE);
                    legendLayout.setVisibility(View.VISIBLE);
                }
                String[] colors = new String[]{"#FFE100", "#0075DC", "#993F00", "#4C005C", "#2BCE48", "#8F7C00", "#5EF1F2", "#00998F", "#FF0010", "#F0A3FF"};
                // The chart and legend are cleared before redrawing, so repeated setData calls do
                // not stack slices or legend rows.
                mPieChart.clearChart();
                legendLayout.removeAllViews();
                mPieChart.setInnerPadding(79);
                mPieChart.setInnerPaddingOutline(0);
                if (ordersCategMap.size() > 0) {
                    int i = 0;
                    for (Map.Entry<Integer, Double> entrySet : ordersCategMap.entrySet()) {
                        try {
                            int category = entrySet.getKey();
                            double val = entrySet.getValue();
                            // The color index wraps once it passes 9. A tenth slice that is drawn
                            // would move it to 10, which becomes 1, so the eleventh drawn slice
                            // reuses colors[1].
                            if (i > 9) {
                                i = i % 9;
                            }
                            // Computes the slice as a share of cart.TotalAmount: a category worth
                            // 500 in a 2000 cart gives 25. Values above 100 are capped at 100, and
                            // categories at zero or below get no slice and use up no color.
                            float percentage = Float.parseFloat("" + (val * 100) / cart.TotalAmount);
                            if (percentage > 100) {
                                percentage = 100;
                            }
                            if (percentage > 0) {
                                // The category name is read from the local category table for both
                                // the legend text and the slice label.
                                OEDataRow catObj = new ProductCatagoryDB(mContext).select(category);

                                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View popupView = inflater.inflate(R.layout.category_legend_layout, null);
                                ImageView legLayout = popupView.findViewById(R.id.legendColor);
                                TextView legName = popupView.findViewById(R.id.legendName);
                                legName.setText(catObj.getString("name") + " : " + MathHelper.roundConfig("" + percentage) + "%");
                                legLayout.setBackgroundColor(Color.parseColor(colors[i]));

                                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                llParam.setMargins(12, 8, 12, 8);
                                popupView.setLayoutParams(llParam);
                                legendLayout.addView(popupView);
                                mPieChart.addPieSlice(new PieModel(catObj.getString("name"), percentage, Color.parseColor(colors[i])));
                                i++;
                            }
                        } catch (Exception e) {
                            // Any failure here is rethrown as unchecked, so one bad category stops
                            // the whole setData call.
                            throw new RuntimeException(e);
                        }
                    }
                    mPieChart.startAnimation();
                }
            }
        } else {
            mPieChart.setVisibility(View.GONE);
            legendLayout.setVisibility(View.GONE);
        }
        // A table that is showing follows showLess: collapsed mode hides it and expanded mode
        // shows it.
        if (tableVisible) {
            if (showLess) {
                tableView.setVisibility(View.GONE);
            } else {
                tableView.setVisibility(View.VISIBLE);
            }
        }
        // Refills the type lists from the TreeMaps. Rows end up grouped by ascending template id,
        // and within a template they keep the order of the input list.
        for (Map.Entry<Integer, OEGroup> entrySet : ordersFamilyMap.entrySet()) {
            orderitemlist.addAll(entrySet.getValue().get_childRows());
        }
        for (Map.Entry<Integer, OEGroup> entrySet : returnsFamilyMap.entrySet()) {
            returnItems.addAll(entrySet.getValue().get_childRows());
        }
        for (Map.Entry<Integer, OEGroup> entrySet : othersFamilyMap.entrySet()) {
            otherItems.addAll(entrySet.getValue().get_childRows());
        }
        // Repoints renderItems at the freshly built list that matches the adapter's type, using
        // the same rule as the constructor.
        if (type.equalsIgnoreCase("normal") || type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("promo")) {
            renderItems = orderitemlist;
        } else if (type.equalsIgnoreCase("return")) {
            renderItems = returnItems;
        } else {
            renderItems = otherItems;
        }
        // With variants on, the shown rows are regrouped by template through a HashMap. Every
        // shown row came from a family map, so each one has prod_template_id. The order of the
        // groups follows the HashMap's iteration.
        if (variantFeature) {
            HashMap<Integer, List<OEDataRow>> sortedItemsMap = new HashMap<>();
            for (OEDataRow row : renderItems) {
                if (row.hasField("prod_template_id")) {
                    if (sortedItemsMap.containsKey(row.getInt("prod_template_id"))) {
                        sortedItemsMap.get(row.getInt("prod_template_id")).add(row);
                    } else {
                        List<OEDataRow> itemRows = new ArrayList<>();
                        itemRows.add(row);
                        sortedItemsMap.put(row.getInt("prod_template_id"), itemRows);
                    }
                }
            }
            // Clears the shared list, which is also the type list, then refills it from the
            // groups. The rows survive the clear because sortedItemsMap holds them.
            renderItems.clear();
            for (Map.Entry<Integer, List<OEDataRow>> entry : sortedItemsMap.entrySet()) {
                renderItems.addAll(entry.getValue());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SecondaryCartItem cartItemView, int position) {
        OEDataRow orderitem = renderItems.get(position);
        if (orderitem.hasField("manual_scheme") && orderitem.getBoolean("manual_scheme")) {
            cartItemView.removeSchemeLayout.setVisibility(View.VISIBLE);
            // Default banner text, used when no scheme code can be found. The HTML part styles the
            // "Remove Scheme" link.
            String sname = "Scheme Reward Applied. <font color=#F6A72C><b><u>Remove Scheme</u></b></font>";
            if (orderitem.hasField("sceheme_id") && orderitem.getInt("scheme_id") > 0) {
                try {
                    OEDataRow sObj = new SaleSchemeDB(mContext).select(orderitem.getInt("sceheme_id"));
                    if (sObj != null && sObj.hasField("code") && !sObj.getString("code").equalsIgnoreCase("")) {
                        sname = "Scheme [" + sObj.getString("code") + "] Reward Applied. <font color=#F6A72C><b><u>Remove Scheme</u></b></font>";
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // Html.fromHtml takes a mode flag from API N on. Older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                cartItemView.removeSchemeData.setText(Html.fromHtml(sname, Html.FROM_HTML_MODE_COMPACT));
            else
                cartItemView.removeSchemeData.setText(Html.fromHtml(sname));
            // Tapping the banner asks for confirmation and then strips this row's scheme rewards
            // through RemoveRewards.
            cartItemView.removeSchemeLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoveRewards(orderitem, position);
                }
            });
        } else {
            cartItemView.removeSchemeLayout.setVisibility(View.GONE);
        }
        // Hidden by default on every bind. It is shown again further down only for damaged or
        // return rows when stock disputes are enabled.
        cartItemView.addBatchDetails.setVisibility(View.GONE);
        if (variantFeature && showLess) {
            cartItemView.childView.setVisibility(View.GONE);
        } else {
            cartItemView.childView.setVisibility(View.VISIBLE);
        }
        // Resets the background so a recycled holder does not keep a color from another row.
        cartItemView.parentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        boolean multiSerial = false;
        boolean returnMultiSerial = false;
        // The serial-number feature flag depends on the cart type. Tertiary carts have no
        // return-serial flag, so returnMultiSerial stays false for type t.
        if (cart.type.equalsIgnoreCase("s")) {
            multiSerial = ModulesConfig.IsInstalled("feature_add_serial_number", mContext);
        } else if (cart.type.equalsIgnoreCase("p")) {
            multiSerial = ModulesConfig.IsInstalled("feature_primary_add_serial_number", mContext);
        } else if (cart.type.equalsIgnoreCase("t")) {
            multiSerial = ModulesConfig.IsInstalled("feature_tertiary_add_serial_number", mContext);
        }
        if (cart.type.equalsIgnoreCase("s")) {
            returnMultiSerial = ModulesConfig.IsInstalled("feature_add_return_serial_number", mContext);
        } else if (cart.type.equalsIgnoreCase("p")) {
            returnMultiSerial = ModulesConfig.IsInstalled("feature_primary_add_return_serial_number", mContext);
        }
        if (orderitem.hasField("dev_reason")) {
            cartItemView.deviationReason.setVisibility(View.VISIBLE);
            cartItemView.deviationReason.setText("[ " + orderitem.getString("dev_reason") + " ]");
            // An "Out of Stock" deviation is shown in pink and any other reason in yellow. Rows
            // without dev_reason hide the label.
            if (orderitem.getString("dev_reason").equalsIgnoreCase("Out of Stock")) {
                cartItemView.deviationReason.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                cartItemView.deviationReason.setTextColor(mContext.getResources().getColor(R.color.yellowProgress));
            }
        } else {
            cartItemView.deviationReason.setVisibility(View.GONE);
        }
        // With variants on, a header is filled when this row's template differs from the previous
        // bound row's template. For order rows the total is the group's value and the share is
        // value × 100 / cart.TotalAmount, so a 300 group in a 1500 cart shows 20%. Return groups
        // use cart.returnTotalAmount and keep the header hidden.
        if (variantFeature) {
            if (orderitem.hasField("prod_template_id")) {
                if (!Objects.equals(oldVariantID, orderitem.getInt("prod_template_id"))) {
                    if (ordersFamilyMap.size() > 0 && (orderitem.getString("type").equalsIgnoreCase("normal") || orderitem.getString("type").equalsIgnoreCase("sample") || orderitem.getString("type").equalsIgnoreCase("promo"))) {
                        cartItemView.categTotal.setText(MathHelper.roundConfig("" + ordersFamilyMap.get(orderitem.getInt("prod_template_id")).getValue()) + MainActivity.currency_symbol);
                        cartItemView.categAverage.setText(MathHelper.roundConfig("" + (ordersFamilyMap.get(orderitem.getInt("prod_template_id")).getValue().doubleValue() * 100 / cart.TotalAmount)) + "%");
                        cartItemView.listHeader.setVisibility(View.VISIBLE);
                    } else if (returnsFamilyMap.size() > 0 && (orderitem.getString("type").equalsIgnoreCase("return"))) {
                        cartItemView.categTotal.setText(MathHelper.roundConfig("" + returnsFamilyMap.get(orderitem.getInt("prod_template_id")).getValue()) + MainActivity.currency_symbol);
                        cartItemView.categAverage.setText(MathHelper.roundConfig("" + (returnsFamilyMap.get(orderitem.getInt("prod_template_id")).getValue().doubleValue() * 100 / cart.returnTotalAmount)) + "%");
                        cartItemView.listHeader.setVisibility(View.GONE);
                    } else {
                        cartItemView.categTotal.setText("0" + MainActivity.currency_symbol);
                        cartItemView.categAverage.setText("0%");
                        cartItemView.listHeader.setVisibility(View.GONE);
                    }
                    // Records this template so the following rows of the same group skip the
                    // header.
                    oldVariantID = orderitem.getInt("prod_template_id");
                    try {
                        OEDataRow tempobject = new ProductTemplateDB(mContext).select(orderitem.getInt("prod_template_id"));
                        cartItemView.variantName.setText(tempobject.getString("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Following rows of the same template hide the header. At position 0 the
                    // header's visibility is left unchanged.
                    if (position != 0) {
                        cartItemView.listHeader.setVisibility(View.GONE);
                    }
                }
            } else {
                // Rows without a template id only get the label text. The header's visibility is
                // not changed for them.
                cartItemView.variantName.setText("Promo Products");
            }
        } else {
            cartItemView.listHeader.setVisibility(View.GONE);
        }
        // Card rate fields come from the row's "others" JSON and are shown only when the card-rate
        // feature is installed. A discounted card rate is shown only when it is above zero.
        if (orderitem.hasField("others") && ModulesConfig.IsInstalled("feature_card_rate", mContext)) {
            try {
                JSONObject others = new JSONObject(orderitem.getString("others"));
                if (others.has("cardRate")) {
                    cartItemView.cardRate.setVisibility(View.VISIBLE);
                    cartItemView.cardRate.setText("Card Rate : " + (MathHelper.roundConfig(others.getString("cardRate"))));
                } else {
                    cartItemView.cardRate.setVisibility(View.GONE);
                }
                if (others.has("updatedCardRate") && others.getDouble("updatedCardRate") > 0) {
                    cartItemView.cardRateDis.setVisibility(View.VISIBLE);
                    cartItemView.cardRateDis.setText("CR Dis : " + (MathHelper.roundConfig("" + others.getDouble("updatedCardRate"))));
                } else {
                    cartItemView.cardRateDis.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            cartItemView.cardRate.setVisibility(View.GONE);
            cartItemView.cardRateDis.setVisibility(View.GONE);
        }
        if (orderitem.hasField("mrp") && displayMRP && orderitem.getDouble("mrp") > 0) {
            cartItemView.mrp.setVisibility(View.VISIBLE);
            cartItemView.mrp.setText("MRP : " + orderitem.getDouble("mrp"));
        } else {
            cartItemView.mrp.setVisibility(View.GONE);
        }
        if (orderitem.hasField("others")) {
            try {
                JSONObject others = new JSONObject(orderitem.getString("others"));
                // A custom product, or a row that already has custom_specs, gets an editable
                // comments box. Every edit is written straight into the row's custom_specs.
                if (others.has("custom_product") && others.getBoolean("custom_product")) {
                    cartItemView.comments.setVisibility(View.VISIBLE);
                    cartItemView.comments.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            orderitem.put("custom_specs", editable.toString());
                        }
                    });
                } else if (others.has("custom_specs")) {
                    cartItemView.comments.setVisibility(View.VISIBLE);
                    cartItemView.comments.setText(others.getString("custom_specs"));
                    cartItemView.comments.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            orderitem.put("custom_specs", editable.toString());
                        }
                    });
                } else {
                    cartItemView.comments.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            cartItemView.comments.setVisibility(View.GONE);
        }
        // Serial numbers apply only when the adapter shows "normal" rows with the serial flag on,
        // or "return" rows with the return-serial flag on.
        if ((type.equalsIgnoreCase("normal") && multiSerial) || (type.equalsIgnoreCase("return") && returnMultiSerial)) {
            cartItemView.serialNumberLayout.setVisibility(View.VISIBLE);
            cartItemView.serialNumberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The popup gets one input per unit of product_uom_qty.
                        showSerialNumberPopup(orderitem.getInt("product_uom_qty"), orderitem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // With scanning enabled, the label shows progress. A stored value like "[A, B, C]" on
            // a row of quantity 5 splits into three parts and reads "3 / 5 Codes Scanned."
            if (ModulesConfig.IsInstalled("feature_scan_serial_number", mContext)) {
                if (orderitem.hasField("serialKeys")) {
                    try {
                        if (!orderitem.getJSON("serialKeys").getString("serial").equalsIgnoreCase("[]")) {
                            String serialString = orderitem.getJSON("serialKeys").getString("serial");
                            String[] numbers = serialString.split(",");
                            cartItemView.serialNumberText.setText(numbers.length + " / " + orderitem.getInt("product_uom_qty") + " Codes Scanned.");
                        } else {
                            cartItemView.serialNumberText.setText("Add Serial Numbers");
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                cartItemView.scanCodes.setVisibility(View.VISIBLE);
                cartItemView.scanCodes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is remembered before scanning so that onScanCompleted knows
                        // which row receives the codes.
                        selectedCartItem = orderitem;
                        // The code count and the pre-filled barcode list are static fields that
                        // the scanner reads, so they are reset for this row on every tap.
                        MainActivity.BarcodeCalledFrom = "";
                        MainActivity.BarcodeCodeCount = orderitem.getInt("product_uom_qty");
                        BarcodeScannerActivity.barcodeList = new ArrayList<>();
                        try {
                            if (!orderitem.getJSON("serialKeys").getString("serial").equalsIgnoreCase("[]")) {
                                String serialString = orderitem.getJSON("serialKeys").getString("serial");
                                // Strips the brackets of the stored list text and splits on
                                // commas, which loads the codes scanned earlier into the scanner's
                                // list.
                                serialString = serialString.replace("[", "").replace("]", "");
                                String[] numbers = serialString.split(",");
                                Collections.addAll(BarcodeScannerActivity.barcodeList, numbers);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // When the row already has as many codes as units, the user must confirm
                        // before the list is cleared and a fresh scan starts.
                        if (BarcodeScannerActivity.barcodeList.size() >= MainActivity.BarcodeCodeCount) {
                            BaseFragment.ShowAlertDialog(mContext, "All Codes Scanned!", "You have scanned all the products for this item.\nDo you still wish to clear all and start scanning again?", "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            BarcodeScannerActivity.barcodeList = new ArrayList<>();
                                            // Registers this adapter as the callback before the
                                            // scanner launches, so the results come back to
                                            // onScanCompleted.
                                            new AppScope(mContext).main().setBarCodeCallback(comboCartAdapter);
                                            try {
                                                BarcodeScannerActivity.getInstance(mContext);
                                                BarcodeScannerActivity.scanBarcode(mContext, "serial",MainActivity.BarcodeCodeCount);
                                            } catch (Exception e) {
                                                throw new RuntimeException(e);
                                            }
                                            sweetAlertDialog.dismiss();
                                        }
                                    },
                                    "No",
                                    new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    });
                        } else {
                            new AppScope(mContext).main().setBarCodeCallback(comboCartAdapter);
                            try {
                                BarcodeScannerActivity.getInstance(mContext);
                                BarcodeScannerActivity.scanBarcode(mContext, "serial", orderitem.getInt("product_uom_qty"));
                            } catch (Exception ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                });
            } else {
                cartItemView.scanCodes.setVisibility(View.GONE);
            }

        } else {
            cartItemView.serialNumberLayout.setVisibility(View.GONE);
            cartItemView.scanCodes.setVisibility(View.GONE);
        }

        // The batch entry link is offered for p, s and t carts when batch capture is installed. It
        // opens ShowBatchPopup for this row.
        if (ModulesConfig.IsInstalled("feature_sale_add_batch", mContext) && (cart.type.equalsIgnoreCase("p") || cart.type.equalsIgnoreCase("s") || cart.type.equalsIgnoreCase("t"))) {
            cartItemView.batchNumberText.setVisibility(View.VISIBLE);
            cartItemView.batchNumberText.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View view) throws Exception {
                    ShowBatchPopup(mContext, orderitem, parentLayout);
                }
            });
        } else {
            cartItemView.batchNumberText.setVisibility(View.GONE);
        }
        // Damaged and return rows may carry dispute batches and a reusable quantity. Every other
        // type hides the reusable field.
        if (orderitem.hasField("type") && (orderitem.getString("type").equalsIgnoreCase("damaged") || orderitem.getString("type").equalsIgnoreCase("return"))) {
            if (feature_raise_stock_dispute) {
                cartItemView.addBatchDetails.setVisibility(View.VISIBLE);
                if (orderitem.hasField("batch_stock_list")) {
                    try {
                        JSONArray stocksArray = new JSONArray(orderitem.getString("batch_stock_list"));
                        // The link shows the number of saved batches. An empty or missing list
                        // keeps whatever text the view already had.
                        if (stocksArray.length() > 0) {
                            cartItemView.addBatchDetails.setText(stocksArray.length() + " Batch(es)");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                cartItemView.addBatchDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ShowBatchStockPickerPopup(mContext, orderitem, parentLayout);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            if (orderitem.getString("type").equalsIgnoreCase("damaged") && ModulesConfig.IsInstalled("feature_replace_reuse", mContext)) {
                cartItemView.reusable_qty.setVisibility(View.VISIBLE);
            } else if (orderitem.getString("type").equalsIgnoreCase("return") && ModulesConfig.IsInstalled("feature_return_reuse", mContext)) {
                cartItemView.reusable_qty.setVisibility(View.VISIBLE);
            } else {
                cartItemView.reusable_qty.setVisibility(View.GONE);
            }
            if (orderitem.hasField("reusable_qty")) {
                cartItemView.reusable_qty.setText("" + orderitem.getInt("reusable_qty"));
            }
            // Checks the reusable quantity against the absolute ordered quantity. On a row of
            // quantity -4, entering 5 shows the error and stores "0", while entering 3 stores the
            // entered text.
            cartItemView.reusable_qty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!editable.toString().equalsIgnoreCase("") && Integer.parseInt(editable.toString()) > Math.abs(orderitem.getInt("product_uom_qty"))) {
                        cartItemView.error_msg.setVisibility(View.VISIBLE);
                        orderitem.put("reusable_qty", "0");
                    } else {
                        orderitem.put("reusable_qty", editable);
                        cartItemView.error_msg.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            cartItemView.reusable_qty.setVisibility(View.GONE);
        }
        // Delivered quantity is shown for normal rows only, starting from the current
        // product_uom_qty.
        if (orderitem.getString("type").equalsIgnoreCase("normal") && partialDelivery) {
            cartItemView.partialDeliveryLayout.setVisibility(View.VISIBLE);
            cartItemView.deliverQtyText.setVisibility(View.VISIBLE);
            cartItemView.deliveryQty.setText("" + orderitem.getInt("product_uom_qty"));
        } else {
            cartItemView.deliverQtyText.setVisibility(View.GONE);
            cartItemView.partialDeliveryLayout.setVisibility(View.GONE);
        }
        // Adds one unit and then reruns the cart in a fixed order: clear quantity and value
        // schemes, reprice, reapply quantity schemes and return schemes, recompute both tax
        // totals. setData then rebuilds the lists from the updated cart rows.
        cartItemView.increasequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int qty = orderitem.getInt("product_uom_qty") + 1;
                cartItemView.deliveryQty.setText("" + qty);
                OEValues vals = new OEValues();
                vals.put("product_uom_qty", qty);
                orderitemlist.get(position).put("product_uom_qty", qty);
                try {
                    cart.clearQPSandVPS();
                    cart.RecomputePricing(false);
                    cart.ComputeQPS(cart.availableSchemes, false);
                    cart.ComputeReturnQPS();
                    cart.CalculateAllTaxes(true);
                    cart.CalculateAllTaxes(false);
                    setData(cart.cartItemList, showLess);
                    notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        cartItemView.decreasequantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity never goes below zero. A row at 0 ignores the tap, and a row at 1
                // drops to 0 but stays in the cart.
                int qty = orderitem.getInt("product_uom_qty") - 1;
                if (qty < 0) {
                    return;
                }
                cartItemView.deliveryQty.setText("" + qty);
                OEValues vals = new OEValues();
                vals.put("product_uom_qty", qty);
                orderitemlist.get(position).put("product_uom_qty", qty);
                try {
                    cart.clearQPSandVPS();
                    cart.RecomputePricing(false);
                    cart.ComputeQPS(cart.availableSchemes, false);
                    cart.ComputeReturnQPS();
                    cart.CalculateAllTaxes(true);
                    cart.CalculateAllTaxes(false);
                    setData(cart.cartItemList, showLess);
                    notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Builds an HTML tag for the row type. Sample rows tied to a scheme show FREE instead of
        // SAMPLE, and promo and return_promo rows are tagged only when they carry a scheme.
        String sampletype = "";
        if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("damaged")) {
            sampletype = "<font color=#F6A72C><b>[REPLACE]</b></font>";
        } else if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("return")) {
            sampletype = "<font color=#EF527A><b>[" + orderitem.getString("type").toUpperCase() + "]</b></font>";
        } else if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("sample")) {
            if (orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0) {
                sampletype = "<font color=#00A651><b>[FREE]</b></font>";
            } else {
                sampletype = "<font color=#00A651><b>[" + orderitem.getString("type").toUpperCase() + "]</b></font>";
            }
        } else if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("promo")) {
            if (orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0) {
                sampletype = "<font color=#00A651><b>[PROMO]</b></font>";
            }
        } else if (orderitem.hasField("type") && orderitem.getString("type").equalsIgnoreCase("return_promo")) {
            if (orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0) {
                sampletype = "<font color=#EF527A><b>[PROMO]</b></font>";
            }
        }
        String prodCode = orderitem.getString("default_code");
        // Builds the label in front of the tag. If the row has a name and both print flags are on,
        // the result is "code-name". With only the name flag it is the name alone, and with the
        // name flag off it is "code - name". A row without a name gives "code - N/A". For example,
        // code A12 and name Soap with both flags give "A12-Soap".
        prodCode = sampletype + (orderitem.hasField("name") ? (ModulesConfig.IsInstalled("feature_print_product_name", mContext) ? (ModulesConfig.IsInstalled("feature_print_product_code", mContext) ? prodCode + "-" + orderitem.getString("name") : orderitem.getString("name")) : prodCode + " - " + orderitem.getString("name")) : prodCode + " - " + ("N/A"));
        // A damaged row replaced by a different product adds a second line naming the replacement,
        // looked up by foc_product_id.
        if (orderitem.getString("type").equalsIgnoreCase("damaged") && orderitem.hasField("foc_product_id") && orderitem.getInt("foc_product_id") != 0 && (ModulesConfig.IsInstalled("feature_allow_custom_replacement", mContext))) {
            OEDataRow prodObj = null;
            try {
                prodObj = new ProductsDB(mContext).select(orderitem.getInt("foc_product_id"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (prodObj != null)
                prodCode = prodCode + "\n [REPLACED FOR " + prodObj.getString("name") + "]";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            cartItemView.productItemCode.setText(Html.fromHtml(prodCode, Html.FROM_HTML_MODE_COMPACT));
        else
            cartItemView.productItemCode.setText(Html.fromHtml(prodCode));
        // Any failure while reading the unit of measure leaves the unit name empty rather than
        // stopping the bind.
        String prodUOM = "";
        try {
            OEDataRow uomObj = new ProductUomDB(mContext).select(orderitem.getInt("product_uom"));
            prodUOM = uomObj.getString("name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        double fixed_cost = 0;
        if (orderitem.hasField("fixed_cost")) {
            fixed_cost = orderitem.getDouble("fixed_cost");
        }
        // Net unit price is price_unit less its percent discount, plus fixed_cost: 100 with a 10%
        // discount and a fixed cost of 5 gives 95.
        double unitPrice = ((orderitem.getDouble("price_unit") - ((orderitem.getDouble("price_unit") * orderitem.getDouble("discount")) / 100)) + fixed_cost);
        cartItemView.productItemQty.setText(orderitem.getString("product_uom_qty") + " " + prodUOM + " @ " + MathHelper.round(unitPrice, 2));
        // Return totals are shown as positive values in pink. The value text is set again further
        // down from price_total.
        if (orderitem.getString("type").equalsIgnoreCase("return")) {
            cartItemView.productItemValue.setText("" + MathHelper.round(Math.abs(orderitem.getDouble("price_total")), 2));
            cartItemView.productItemValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
        } else {
            cartItemView.productItemValue.setText("" + MathHelper.round(orderitem.getDouble("price_total"), 2));
        }
        if (allow_cart_edit) {
            // Free scheme rows of type sample or promo cannot be deleted by hand. Every other row
            // can be deleted while editing is allowed.
            if (orderitem.hasField("foc") && orderitem.getBoolean("foc") && orderitem.hasField("scheme_id") && orderitem.getInt("scheme_id") > 0 && orderitem.hasField("type")) {
                if (orderitem.getString("type").equalsIgnoreCase("sample") || orderitem.getString("type").equalsIgnoreCase("promo")) {
                    cartItemView.deleteItem.setVisibility(View.GONE);
                } else {
                    cartItemView.deleteItem.setVisibility(View.VISIBLE);
                }
            } else {
                cartItemView.deleteItem.setVisibility(View.VISIBLE);
            }
            cartItemView.deleteItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoveProduct(orderitem, position);
                }
            });
        } else {
            cartItemView.deleteItem.setVisibility(View.GONE);
        }
        // Old breakdown views are removed because the holder may be showing another row's taxes.
        cartItemView.taxLayout.removeAllViews();
        // A LinkedHashMap keeps the order base price, margin, discount, scheme discount, then
        // taxes. Entries with the same label overwrite each other.
        LinkedHashMap<String, Double> taxObjects = new LinkedHashMap<>();
        try {
            double basePrice = 0;
            JSONObject others = new JSONObject();
            if (orderitem.hasField("others")) {
                others = orderitem.getJSON("others");
                if (others.has("base_price") && others.getDouble("base_price") > 0) {
                    // Base price is the quantity times the unit base_price from "others": 3 units
                    // at 40 give 120.
                    basePrice = orderitem.getInt("product_uom_qty") * others.getDouble("base_price");
                    taxObjects.put("Base Price", MathHelper.roundConfig("" + basePrice).doubleValue());
                }
                // A row that carries a uom_json split gets a button that opens a read-only popup
                // of quantities per unit.
                if (others.has("uom_json") && others.getJSONObject("uom_json") != null) {
                    final JSONObject uomJson = others.getJSONObject("uom_json");
                    if (uomJson != null) {
                        cartItemView.multiUOMSplit.setVisibility(View.VISIBLE);
                        cartItemView.multiUOMSplit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    showUOMPopup(mContext, orderitem, uomJson);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        cartItemView.multiUOMSplit.setVisibility(View.GONE);
                    }
                } else {
                    cartItemView.multiUOMSplit.setVisibility(View.GONE);
                }
            }

            if (orderitem.hasField("percent_price") && orderitem.getDouble("percent_price") > 0) {
                double percentPrice = MathHelper.round(orderitem.getDouble("percent_price"), 2).doubleValue();
                // Margin is entered as a negative deduction from the base price: a 5% margin on
                // 120 gives -6. Without a base price it stays 0.
                taxObjects.put("Margin (" + percentPrice + "%)", -MathHelper.roundConfig("" + (basePrice * percentPrice / 100)).doubleValue());
            }
            if (orderitem.hasField("discount") && orderitem.getDouble("discount") > 0) {
                double dVal = MathHelper.round(orderitem.getDouble("discount"), 2).doubleValue();
                // The discount line appears only when "others" holds the discount value in money,
                // labeled with the rounded percentage.
                if (others.has("dis_value")) {
                    taxObjects.put("Discount (" + dVal + "%)", -MathHelper.roundConfig("" + others.getDouble("dis_value")).doubleValue());
                }
            }
            if (orderitem.hasField("scheme_discount") && orderitem.getDouble("scheme_discount") > 0) {
                taxObjects.put("Scheme Discount", -MathHelper.roundConfig("" + orderitem.getDouble("scheme_discount")).doubleValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Sets the value text again as the absolute total, so negative totals of any type read as
        // positive.
        if (orderitem.hasField("price_total")) {
            String price = "" + (MathHelper.round(Math.abs(orderitem.getDouble("price_total")), 2));
            cartItemView.productItemValue.setText(price);
        }
        // Whenever a discount applies, the gross value price_unit × quantity is shown struck
        // through: 100 × 3 shows 300.
        if ((orderitem.hasField("scheme_discount") && orderitem.getDouble("scheme_discount") > 0) || (orderitem.hasField("discount") && orderitem.getDouble("discount") > 0)) {
            cartItemView.productitem_value_before_tax.setVisibility(View.VISIBLE);
            cartItemView.productitem_value_before_tax.setText("" + (MathHelper.round(orderitem.getDouble("price_unit") * orderitem.getInt("product_uom_qty"), 2)));
            cartItemView.productitem_value_before_tax.setPaintFlags(cartItemView.productitem_value_before_tax.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            cartItemView.productitem_value_before_tax.setVisibility(View.GONE);
        }
        // Tax lines apply to normal and promo rows with a tax master. tax_details is split on "|"
        // and the first and last parts are skipped, so "a|CGST:9|SGST:9|b" adds CGST 9 and SGST 9.
        if (orderitem.hasField("taxmaster_id") && (orderitem.getString("type").equalsIgnoreCase("normal") || orderitem.getString("type").equalsIgnoreCase("promo"))) {
            if (orderitem.hasField("tax_details")) {
                String taxDetail = orderitem.getString("tax_details");
                String[] taxList = taxDetail.split("\\|");
                for (int i = 1; i < taxList.length - 1; i++) {
                    String[] singleTax = taxList[i].split(":");
                    taxObjects.put(singleTax[0], Double.parseDouble(singleTax[1]));
                }
            }
        }
        // Each breakdown entry becomes a row. Negative values are pink, zero and positive values
        // are green, and every value is shown as its absolute amount.
        for (Map.Entry<String, Double> entrySet : taxObjects.entrySet()) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.cart_product_tax_listitem, null);
            TextView taxItemName = popupView.findViewById(R.id.taxItemName);
            TextView taxItemValue = popupView.findViewById(R.id.taxItemValue);
            taxItemName.setText(entrySet.getKey());
            if (entrySet.getValue() < 0) {
                taxItemValue.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));
            } else {
                taxItemValue.setTextColor(mContext.getResources().getColor(R.color.greenProgress));
            }
            taxItemValue.setText("" + (MathHelper.roundConfig("" + Math.abs(entrySet.getValue()))));
            cartItemView.taxLayout.addView(popupView);
        }
        if (showLess) {
            cartItemView.taxLayout.setVisibility(View.GONE);
        } else {
            cartItemView.taxLayout.setVisibility(View.VISIBLE);
        }
        cartItemView.otherPriceDetailsLayout.setVisibility(View.GONE);
        // Expanding shows or hides the tax breakdown and the other price details together.
        cartItemView.expandItem.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                if (cartItemView.taxLayout.getVisibility() == View.VISIBLE) {
                    cartItemView.taxLayout.setVisibility(View.GONE);
                    cartItemView.otherPriceDetailsLayout.setVisibility(View.GONE);
                } else {
                    cartItemView.taxLayout.setVisibility(View.VISIBLE);
                    cartItemView.otherPriceDetailsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // The expand icon appears only if at least one breakdown row was added.
        if (cartItemView.taxLayout.getChildCount() > 0) {
            cartItemView.expandItem.setVisibility(View.VISIBLE);
        } else {
            cartItemView.expandItem.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a read-only list of quantities per unit of measure. Each key of uomJson is parsed as a
     * unit id and shown with its name and quantity. A key that is not a number throws out of this
     * method to the caller's catch. The main frame is dimmed while the popup is open and restored
     * when it is dismissed.
     */
    private void showUOMPopup(final Context mContext, final OEDataRow product, final JSONObject uomJson) throws Exception {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.uom_picker_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final LinearLayout mainLayout = popupView.findViewById(R.id.uom_layout);
        OEDataRow productRow = new ProductsDB(mContext).select(product.getInt("product_id"));
        TextView templateName = popupView.findViewById(R.id.templateName);
        templateName.setText(productRow.getString("name"));
        if (uomJson != null) {
            mainLayout.setVisibility(View.VISIBLE);
            mainLayout.removeAllViews();
            for (Iterator<String> iter = uomJson.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    OEDataRow uom = new ProductUomDB(mContext).select(Integer.parseInt(key));
                    LinearLayout uomLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.audit_product_grid_item, null);
                    EditText uomDetail = uomLayout.findViewById(R.id.value);
                    disableEditText(uomDetail);
                    TextView uomName = uomLayout.findViewById(R.id.uomName);
                    uomName.setText(uom.getString("name"));
                    uomDetail.setText(uomJson.getString(key));
                    mainLayout.addView(uomLayout);
                } catch (JSONException ignored) {
                }
            }
        }
        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        Button okButton = popupView.findViewById(R.id.okNumButton);
        // The OK button is hidden because the popup only displays the split.
        okButton.setVisibility(View.GONE);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Showing is posted to the drawer layout so that it happens after the current layout pass.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });
    }

    /**
     * After the user confirms, removes one row and any rewards that depend on it. If the row is
     * not itself free, free promo rows of the same scheme are reset when already saved (id > 0) or
     * dropped when unsaved. A "no_combo" criteria mode limits this to rows of the same criteria.
     * Other rows of the same scheme are counted to decide whether to recompute schemes or clear
     * the cart-level scheme.
     */
    public void RemoveProduct(OEDataRow orderitem, int position) {
        BaseFragment.ShowCancellableAlertDialog(mContext, "Remove Cart Item", "Are Sure You Want To Remove Item?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int schemeID = 0;
                int sameSchemeCount = 0;
                if (orderitem.hasField("scheme_id")) {
                    schemeID = orderitem.getInt("scheme_id");
                }
                if (!orderitem.getBoolean("foc")) {
                    // Walks renderItems while removing from cart.cartItemList. These are different
                    // list objects after construction or setData, so the walk is not disturbed.
                    for (OEDataRow cartItem : renderItems) {
                        if (cartItem.getBoolean("foc") && cartItem.getString("type").equalsIgnoreCase("promo") && Objects.equals(cartItem.getInt("scheme_id"), schemeID)) {
                            if (cartItem.hasField("criteria_mode") && orderitem.hasField("criteria_mode") && cartItem.getString("criteria_mode").equalsIgnoreCase("no_combo")) {
                                if (Objects.equals(cartItem.getInt("criteria_id"), orderitem.getInt("criteria_id"))) {
                                    if (cartItem.hasField("id") && cartItem.getInt("id") > 0) {
                                        cartItem.put("product_uom_qty", 0);
                                        cartItem.put("scheme_discount", 0);
                                        cartItem.put("scheme_id", 0);
                                        cartItem.put("scheme_used", false);
                                    } else {
                                        cart.cartItemList.remove(cartItem);
                                    }
                                }
                            } else {
                                if (cartItem.hasField("id") && cartItem.getInt("id") > 0) {
                                    cartItem.put("product_uom_qty", 0);
                                    cartItem.put("scheme_discount", 0);
                                    cartItem.put("scheme_id", 0);
                                    cartItem.put("scheme_used", false);
                                } else {
                                    cart.cartItemList.remove(cartItem);
                                }
                            }
                        } else if (Objects.equals(cartItem.getInt("scheme_id"), schemeID)) {
                            // The count includes the row being removed when it shares the scheme.
                            // Two matching rows therefore mean one other row remains, which leads
                            // to the full recompute path.
                            sameSchemeCount += 1;
                        }
                    }
                }
                // Saved rows are kept with quantity, scheme and discount zeroed. Rows with id "0"
                // or no id are removed from the cart list.
                if (orderitem.hasField("id") && !orderitem.getString("id").equalsIgnoreCase("0")) {
                    orderitem.put("product_uom_qty", 0);
                    orderitem.put("scheme_id", 0);
                    orderitem.put("discount", 0);
                    try {
                        ComboCartObject.getInstance().cartItemList.get(cart.cartItemList.indexOf(orderitem)).put("product_uom_qty", 0);
                    } catch (Exception e) {
                        aLog.error(e);
                        Toast.makeText(mContext, "Failed to edit quantity. Kindly try again.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    cart.cartItemList.remove(orderitem);
                }
                // show the return evidence image while a return or damaged item is in the cart
                for (OEDataRow cItem : cart.cartItemList) {
                    if (cItem.hasField("type") && (cItem.getString("type").equalsIgnoreCase("return") || cItem.getString("type").equalsIgnoreCase("damaged"))) {
                        cart.return_upload_lyt.setVisibility(View.VISIBLE);
                        if (cart.return_local_path != null && !cart.return_local_path.equalsIgnoreCase("")) {
                            cart.returnImage.setVisibility(View.VISIBLE);
                            // The image path is resolved under the app's external files directory
                            // "salesdiary".
                            Uri uri = Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + cart.return_local_path).toString());
                            cart.returnImage.setImageURI(uri);
                        } else {
                            cart.returnImage.setVisibility(View.GONE);
                        }
                        break;
                    } else {
                        cart.return_upload_lyt.setVisibility(View.GONE);
                    }
                }
                // When other rows still use the scheme, the cart reapplies its pricing, schemes
                // and taxes to decide what remains.
                if (sameSchemeCount > 1) {
                    try {
                        cart.clearQPSandVPS();
                        cart.RecomputePricing(false);
                        cart.ComputeQPS(cart.availableSchemes, false);
                        cart.ComputeReturnQPS();
                        cart.CalculateAllTaxes(true);
                        setData(cart.cartItemList, showLess);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Otherwise the cart-level scheme's promo product is dropped. The loop
                        // runs over a copy, so removing from the cart list during the loop is
                        // allowed. In edit mode the promo row is zeroed instead of removed.
                        OEDataRow sale_scheme = new SaleSchemeDB(mContext).select(cart.scheme_id);
                        if (sale_scheme != null && sale_scheme.hasField("promo_product_id")) {
                            //removing the promo products
                            for (OEDataRow cItem : new ArrayList<>(cart.cartItemList)) {
                                if (cItem.getString("type").equalsIgnoreCase("promo") && cItem.hasField("scheme_id") && cItem.getInt("scheme_id").equals(schemeID) && (cItem.getInt("product_id") == sale_scheme.getM2ORecord("promo_product_id").getID())) {
                                    if (cart.editmode) {
                                        cItem.put("product_uom_qty", 0);
                                    } else {
                                        cart.cartItemList.remove(cItem);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Resets the cart-level scheme state and hides its banner before both tax
                    // totals are recomputed and the list is rebuilt.
                    cart.scheme_id = 0;
                    cart.vpsApplied = false;
                    cart.vps_discount = 0;
                    cart.layoutAppliedSaleScheme.setVisibility(View.GONE);
                    cart.CalculateAllTaxes(false);
                    cart.CalculateAllTaxes(true);
                    setData(cart.cartItemList, showLess);
                }
            }
        });
    }

    /**
     * After the user confirms, strips the rewards tied to this row's scheme. Free promo rows of
     * that scheme are reset or dropped using the same rule as RemoveProduct. Each remaining row
     * with the scheme loses its discount, scheme and manual flag. Schemes are then reapplied, and
     * the manual-scheme banner is updated from the cart's qualifying schemes.
     */
    public void RemoveRewards(OEDataRow orderitem, int position) {
        BaseFragment.ShowCancellableAlertDialog(mContext, "Remove Reward?", "Are you sure you want to remove rewards assoiated with this product?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int schemeID = 0;
                int sameSchemeCount = 0;
                if (orderitem.hasField("scheme_id")) {
                    schemeID = orderitem.getInt("scheme_id");
                }
                // Unlike RemoveProduct, this walk runs whether or not the row itself is free.
                for (OEDataRow cItem : renderItems) {
                    if (cItem.getBoolean("foc") && cItem.getString("type").equalsIgnoreCase("promo") && Objects.equals(cItem.getInt("scheme_id"), schemeID)) {
                        if (cItem.hasField("criteria_mode") && orderitem.hasField("criteria_mode") && cItem.getString("criteria_mode").equalsIgnoreCase("no_combo")) {
                            if (Objects.equals(cItem.getInt("criteria_id"), orderitem.getInt("criteria_id"))) {
                                if (cItem.hasField("id") && cItem.getInt("id") > 0) {
                                    cItem.put("product_uom_qty", 0);
                                    cItem.put("scheme_discount", 0);
                                    cItem.put("scheme_id", 0);
                                    cItem.put("scheme_used", false);
                                } else {
                                    cart.cartItemList.remove(cItem);
                                }
                            }
                        } else {
                            if (cItem.hasField("id") && cItem.getInt("id") > 0) {
                                cItem.put("product_uom_qty", 0);
                                cItem.put("scheme_discount", 0);
                                cItem.put("scheme_id", 0);
                                cItem.put("scheme_used", false);
                            } else {
                                cart.cartItemList.remove(cItem);
                            }
                        }
                    } else if (Objects.equals(cItem.getInt("scheme_id"), schemeID)) {
                        sameSchemeCount += 1;
                    }
                }
                // show the return evidence image while a return or damaged item is in the cart
                for (OEDataRow cItem : cart.cartItemList) {
                    if (cItem.hasField("type") && (cItem.getString("type").equalsIgnoreCase("return") || cItem.getString("type").equalsIgnoreCase("damaged"))) {
                        cart.return_upload_lyt.setVisibility(View.VISIBLE);
                        if (cart.return_local_path != null && !cart.return_local_path.equalsIgnoreCase("")) {
                            cart.returnImage.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse(new File(mContext.getExternalFilesDir("salesdiary") + "/" + cart.return_local_path).toString());
                            cart.returnImage.setImageURI(uri);
                        } else {
                            cart.returnImage.setVisibility(View.GONE);
                        }
                        break;
                    } else {
                        cart.return_upload_lyt.setVisibility(View.GONE);
                    }
                }
                // Any other row sharing the scheme, this row included, has its scheme fields
                // cleared across the whole cart list.
                if (sameSchemeCount > 0) {
                    for (OEDataRow cItem : cart.cartItemList) {
                        if (Objects.equals(cItem.getInt("scheme_id"), schemeID)) {
                            cItem.put("scheme_discount", 0);
                            cItem.put("scheme_id", 0);
                            cItem.put("scheme_used", false);
                            cItem.put("manual_scheme", false);
                        }
                    }
                }
                try {
                    cart.ComputeQPS(cart.availableSchemes, false);
                    cart.CalculateAllTaxes(true);
                    setData(cart.cartItemList, showLess);
                    if (manualSchemeLayout != null && schemeAvailableTV != null) {
                        // The banner is hidden when no manual scheme qualifies. Otherwise it shows
                        // how many more are available.
                        if (cart.qualifiedManualSchemesData.size() == 0) {
                            manualSchemeLayout.setVisibility(View.GONE);
                        } else {
                            manualSchemeLayout.setVisibility(View.VISIBLE);
                            schemeAvailableTV.setText(cart.qualifiedManualSchemesData.size() + " more Scheme(s) Available.");
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Stores the scanned codes on the row chosen at scan time, as the list's text form: codes A
     * and B become "[A, B]". The rebind then counts them.
     */
    @Override
    public void onScanCompleted(List<String> barcodeList) {

        try {
            JSONObject serialJson = new JSONObject();
            serialJson.put("serial", barcodeList.toString());
            selectedCartItem.put("serialKeys", serialJson);
            this.notifyDataSetChanged();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens one input per unit, using the absolute quantity, so a quantity of -3 gives three
     * inputs. Existing serials are pre-filled by position. Inputs are tracked in a map keyed by
     * input index, and confirming stores the map's values as list text under serialKeys.
     */
    private void showSerialNumberPopup(final int quantity, final OEDataRow orderItem) throws Exception {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout subItemLayout;
        View popupView = layoutInflater.inflate(R.layout.serial_number_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final HashMap<Integer, String> serialNumbers = new HashMap<>();

        final LinearLayout mainLayout = popupView.findViewById(R.id.itemsView);
        mainLayout.removeAllViews();
        ImageView close = popupView.findViewById(R.id.closePopUp);
        Button confirm = (Button) popupView.findViewById(R.id.confirmSerialNumbers);
        TextView orderItemName = popupView.findViewById(R.id.orderItemName);
        if (orderItem.hasField("name")) {
            orderItemName.setText(orderItem.getString("name") + " - " + "serial numbers");
        } else {
            orderItemName.setText("Serial Numbers");
        }

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    JSONObject serialJson = new JSONObject();
                    serialJson.put("serial", serialNumbers.values().toString());
                    orderItem.put("serialKeys", serialJson);
                    notifyDataSetChanged();
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) throws Exception {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });
        String[] serialNumbersArray = new String[0];
        if (orderItem.hasField("serialKeys")) {
            JSONObject serialJson = new JSONObject(orderItem.getString("serialKeys"));
            String serialString = serialJson.getString("serial");
            // Drops the first and last characters, the brackets of the stored list text, before
            // splitting on commas. Each part is trimmed when it is placed in its input.
            serialString = serialString.substring(1, serialString.length() - 1);
            serialNumbersArray = serialString.split(",");
        }

        for (int i = 0; i < Math.abs(quantity); i++) {
            final int pos = i;
            subItemLayout = (RelativeLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serial_number_popup_item, null);
            final EditText serialNumberET = subItemLayout.findViewById(R.id.serialNumberText);
            TextView pName = subItemLayout.findViewById(R.id.productItemName);
            ImageView delete = subItemLayout.findViewById(R.id.deleteItem);
            if (serialNumbersArray != null && serialNumbersArray.length > i) {
                serialNumberET.setText(serialNumbersArray[i].trim());
                serialNumbers.put(i, serialNumberET.getText().toString().trim());
            }
            pName.setText("" + (i + 1));
            // Each watcher updates the map entry for its own input through the captured index pos,
            // so edits to one input do not touch another.
            serialNumberET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (pos < serialNumbers.size()) {
                        serialNumbers.remove(pos);
                    }
                    if (!serialNumberET.getText().toString().trim().equalsIgnoreCase("")) {
                        serialNumbers.put(pos, serialNumberET.getText().toString().trim());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Deleting clears both the stored serial and the input text for that position.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    serialNumbers.remove(pos);
                    serialNumberET.setText("");
                }
            });
            mainLayout.addView(subItemLayout);
        }
        popupWindow.setFocusable(true);
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
    }


    /**
     * Lets the user spread a damaged or return row's quantity over dispute batches with a date,
     * quantity, unit, reason and comments. Saved batches are loaded from batch_stock_list, and an
     * empty list starts with one default row. OK accepts the batches only if their total does not
     * exceed the absolute row quantity: on quantity -5, batches of 3 and 2 pass and 3 and 3 are
     * rejected. Accepted batches replace batch_stock_list.
     */
    public void ShowBatchStockPickerPopup(Context ctx, OEDataRow product, View parentLayout) throws Exception {
        if (product == null) {
            BaseFragment.ShowCustomAlertDialogInfo(ctx, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
            return;
        }

        JSONArray stocksArray = new JSONArray();
        // The batches are tied to the cart's retailer, whose id is passed to the popup adapter.
        OEDataRow retailer = cart.retailerObject;
        new ProductUomDB(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.retailer_stock_batch_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        TextView productname = (TextView) popupView.findViewById(R.id.productname);
        String sproductname = product.getString("name");
        if (product.hasField("default_code")) {
            sproductname = sproductname + " (" + product.getString("default_code") + ")";
        }
        productname.setText(sproductname);
        TextView addMoreTxv = popupView.findViewById(R.id.add_more_txv);
        TextView currentStock = popupView.findViewById(R.id.current_stock);
        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        currentStock.setVisibility(View.GONE);
        CheckBox discardCheck = (CheckBox) popupView.findViewById(R.id.discard_chk);
        LinearLayout mismatchLayout = (LinearLayout) popupView.findViewById(R.id.mismatch_lyt);
        discardCheck.setChecked(true);
        LinearLayout pricecheckLayout = (LinearLayout) popupView.findViewById(R.id.pricecheck_lyt);
        pricecheckLayout.setVisibility(View.GONE);
        mismatchLayout.setVisibility(View.GONE);
        discardCheck.setVisibility(View.GONE);
        List<OEDataRow> allbathces = new ArrayList<>();
        if (product.hasField("batch_stock_list")) {
            try {
                JSONArray batchArr = new JSONArray(product.getString("batch_stock_list"));
                for (int i = 0; i < batchArr.length(); i++) {
                    OEDataRow oe = new OEDataRow();
                    JSONObject batchJson = batchArr.getJSONObject(i);
                    oe.put("batch_date", batchJson.getString("batch_date"));
                    oe.put("qty", batchJson.getInt("qty"));
                    oe.put("uom_id", batchJson.getInt("uom_id"));
                    oe.put("reason", batchJson.getString("reason"));
                    oe.put("reason_id", batchJson.getInt("reason_id"));
                    oe.put("comments", batchJson.getString("comments"));
                    allbathces.add(oe);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RecyclerView batchesList = popupView.findViewById(R.id.batches_list);

        RetailerStockPopupAdapter retailerStockPopupAdapter = new RetailerStockPopupAdapter(allbathces, ctx, retailer.getInt("id"), retailer, "s");
        batchesList.setAdapter(retailerStockPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);
        retailerStockPopupAdapter.notifyDataSetChanged();
        batchesList.setLayoutManager(new LinearLayoutManager(ctx));
        // The list is taken back from the popup adapter, so rows it creates or edits are what OK
        // later reads.
        retailerStocks = retailerStockPopupAdapter.getRetailerStocks();

        if (retailerStocks.size() == 0) {
            OEDataRow item = createNewStock(product);
            retailerStocks.add(retailerStocks.size(), item);
            retailerStockPopupAdapter.setData(retailerStocks);
        }


        final PopupWindow window = popupWindow;
        addMoreTxv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                retailerStocks = retailerStockPopupAdapter.getRetailerStocks();
                if (retailerStocks.size() > 0) {
                    // A new batch is added only after the last one has a quantity above zero. With
                    // strict batch dates, a last row still dated "N/A" is rejected first.
                    if (product.hasField("strict_batch_date") && product.getBoolean("strict_batch_date") && retailerStocks.get(retailerStocks.size() - 1).getString("batch_date").equalsIgnoreCase("N/A")) {
                        Toast.makeText(ctx, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
                    } else if (retailerStocks.get(retailerStocks.size() - 1).hasField("qty") && retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") > 0) {
                        OEDataRow item = createNewStock(product);
                        retailerStocks.add(retailerStocks.size(), item);
                        retailerStockPopupAdapter.setData(retailerStocks);
                    } else {
                        Toast.makeText(ctx, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();

                    }
                } else {
                    OEDataRow item = createNewStock(product);
                    retailerStocks.add(retailerStocks.size(), item);
                    retailerStockPopupAdapter.setData(retailerStocks);
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Quantities are summed as integers for the check against the absolute ordered
                // quantity.
                int totalQty = 0;
                for (OEDataRow data : retailerStocks) {
                    totalQty += data.getInt("qty");
                }
                if (totalQty <= Math.abs(product.getInt("product_uom_qty"))) {
                    for (OEDataRow data : retailerStocks) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", product.getString("name"));
                            jsonObject.put("batch_date", data.getString("batch_date"));
                            jsonObject.put("qty", data.getInt("qty"));
                            jsonObject.put("uom_id", data.getInt("uom_id"));
                            jsonObject.put("reason_id", data.getInt("reason_id"));
                            jsonObject.put("reason", data.getString("reason"));
                            jsonObject.put("comments", data.getString("comments"));
                            stocksArray.put(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Replaces any earlier batches. notifyDataSetChanged then rebinds the row so
                    // its link shows the new count.
                    product.put("batch_stock_list", stocksArray);
                    notifyDataSetChanged();
                    // This popup dims and restores the passed parentLayout's foreground, not the
                    // main frame that the other popups use.
                    parentLayout.getForeground().setAlpha(0);
                    window.dismiss();
                } else {
                    Toast.makeText(ctx, "Invalid Quantity. Batch stock quantity is more than Order Quantity.", Toast.LENGTH_LONG).show();
                }
            }
        });

        PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                parentLayout.getForeground().setAlpha(0);
            }
        };
        popupWindow.setOnDismissListener(dismissListener);
        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                parentLayout.getForeground().setAlpha(0);
                window.dismiss();
            }
        });
        window.setFocusable(true);
        parentLayout.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                window.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Records plain delivery batches with only a date and quantity, saved into batch_json. It
     * works like the dispute picker but starts from an empty row and always rejects a last row
     * dated "N/A" when adding more. OK requires the batch total to stay within the absolute
     * ordered quantity.
     */
    public void ShowBatchPopup(Context ctx, OEDataRow product, View parentLayout) throws Exception {
        if (product == null) {
            BaseFragment.ShowCustomAlertDialogInfo(ctx, "Product Unavailable", "This Product is No Longer Available, Please Do Master Data Sync And Try Again", "OK");
            return;
        }

        JSONArray stocksArray = new JSONArray();
        OEDataRow retailer = cart.retailerObject;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.retailer_stock_batch_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        TextView productname = (TextView) popupView.findViewById(R.id.productname);
        String sproductname = product.getString("name");
        if (product.hasField("default_code")) {
            sproductname = sproductname + " (" + product.getString("default_code") + ")";
        }
        productname.setText(sproductname);
        TextView addMoreTxv = popupView.findViewById(R.id.add_more_txv);
        TextView currentStock = popupView.findViewById(R.id.current_stock);
        Button okButton = (Button) popupView.findViewById(R.id.okNumButton);
        currentStock.setVisibility(View.GONE);
        currentStock.setText(product.getString("product_uom_qty"));
        CheckBox discardCheck = (CheckBox) popupView.findViewById(R.id.discard_chk);
        LinearLayout mismatchLayout = (LinearLayout) popupView.findViewById(R.id.mismatch_lyt);
        discardCheck.setChecked(true);
        LinearLayout pricecheckLayout = (LinearLayout) popupView.findViewById(R.id.pricecheck_lyt);
        pricecheckLayout.setVisibility(View.GONE);
        mismatchLayout.setVisibility(View.GONE);
        discardCheck.setVisibility(View.GONE);
        List<OEDataRow> allbathces = new ArrayList<>();
        if (product.hasField("batch_json")) {
            try {
                JSONArray batchArr = new JSONArray(product.getString("batch_json"));
                for (int i = 0; i < batchArr.length(); i++) {
                    OEDataRow oe = new OEDataRow();
                    JSONObject batchJson = batchArr.getJSONObject(i);
                    oe.put("batch_date", batchJson.getString("batch_date"));
                    oe.put("qty", batchJson.getInt("qty"));
                    allbathces.add(oe);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RecyclerView batchesList = (RecyclerView) popupView.findViewById(R.id.batches_list);

        BatchPopupAdapter batchPopupAdapter = new BatchPopupAdapter(allbathces, ctx, retailer.getInt("id"), true);
        batchesList.setAdapter(batchPopupAdapter);
        batchesList.setHasFixedSize(true);
        batchesList.setNestedScrollingEnabled(false);
        batchPopupAdapter.notifyDataSetChanged();
        batchesList.setLayoutManager(new LinearLayoutManager(ctx));
        retailerStocks = batchPopupAdapter.getBatchData();

        if (retailerStocks.size() == 0) {
            OEDataRow item = new OEDataRow();
            retailerStocks.add(retailerStocks.size(), item);
            batchPopupAdapter.setData(retailerStocks);
        }

        final PopupWindow window = popupWindow;
        addMoreTxv.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                retailerStocks = batchPopupAdapter.getBatchData();
                if (retailerStocks.size() > 0) {
                    if (retailerStocks.get(retailerStocks.size() - 1).getString("batch_date").equalsIgnoreCase("N/A")) {
                        Toast.makeText(ctx, "Kindly Enter a Valid Date", Toast.LENGTH_SHORT).show();
                    } else if (retailerStocks.get(retailerStocks.size() - 1).hasField("qty") && retailerStocks.get(retailerStocks.size() - 1).getDouble("qty") > 0) {
                        OEDataRow item = new OEDataRow();
                        retailerStocks.add(retailerStocks.size(), item);
                        batchPopupAdapter.setData(retailerStocks);
                    } else {
                        Toast.makeText(ctx, "Please Enter a Valid Quantity", Toast.LENGTH_SHORT).show();

                    }
                } else {
                    OEDataRow item = new OEDataRow();
                    retailerStocks.add(retailerStocks.size(), item);
                    batchPopupAdapter.setData(retailerStocks);
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int totalQty = 0;
                for (OEDataRow data : retailerStocks) {
                    totalQty += data.getInt("qty");
                }
                if (totalQty <= Math.abs(product.getInt("product_uom_qty"))) {
                    for (OEDataRow data : retailerStocks) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("batch_date", data.getString("batch_date"));
                            jsonObject.put("qty", data.getInt("qty"));
                            stocksArray.put(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    product.put("batch_json", stocksArray);
                    notifyDataSetChanged();
                    parentLayout.getForeground().setAlpha(0);
                    window.dismiss();
                } else {
                    Toast.makeText(ctx, "Invalid Quantity. Batch stock quantity is more than Order Quantity.", Toast.LENGTH_LONG).show();
                }
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                parentLayout.getForeground().setAlpha(0);
            }
        });
        Button cancelButton = popupView.findViewById(R.id.cancelNumButton);

        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                parentLayout.getForeground().setAlpha(0);
                window.dismiss();
            }
        });
        window.setFocusable(true);
        parentLayout.getForeground().setAlpha(220);
        new AppScope(ctx).main().mDrawerLayout.post(new Runnable() {
            public void run() {
                window.showAtLocation(new AppScope(ctx).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Builds a default dispute batch row for the cart's retailer and this product with quantity 0
     * and the row's unit. Its date comes from OEDate.getDateBefore with the product's expiry_days,
     * or 0 when that is missing or not positive. Its reason is the first "Stock Deviation"
     * activity type found. If anything fails, the fields set so far are returned.
     */
    private OEDataRow createNewStock(OEDataRow product) {
        OEDataRow newRetailerStock = new OEDataRow();
        try {
            OEDataRow productObj = new ProductsDB(mContext).select(product.getInt("product_id"));
            int expiryDays = 0;
            if (productObj.hasField("expiry_days") && productObj.getInt("expiry_days") > 0) {
                expiryDays = productObj.getInt("expiry_days");
            }
            newRetailerStock.put("retailer_id", cart.retailerObject.getInt("id"));
            newRetailerStock.put("product_id", product.getInt("product_id"));
            newRetailerStock.put("qty", 0);
            newRetailerStock.put("uom_id", product.getInt("product_uom"));
            newRetailerStock.put("uom", product.getString("uom_name"));
            newRetailerStock.put("batch_date", OEDate.getDateBefore(expiryDays));
            List<OEDataRow> deviationResons;
            deviationResons = new BeatActivityTypeDB(mContext).selectRaw("action_type IN ('Stock Deviation')");
            if (deviationResons.size() > 0) {
                newRetailerStock.put("reason_id", deviationResons.get(0).getInt("id"));
                newRetailerStock.put("reason", deviationResons.get(0).getString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newRetailerStock;
    }

    /**
     * Makes an edit box display-only: no focus, no key input and no cursor, with a transparent
     * background so it reads as plain text.
     */
    private void disableEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setEnabled(false);
        editText.setCursorVisible(false);
        editText.setKeyListener(null);
        editText.setBackgroundColor(Color.TRANSPARENT);
    }
}
