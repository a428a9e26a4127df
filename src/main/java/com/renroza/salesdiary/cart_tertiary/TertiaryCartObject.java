/*
 * Keeps one shared cart for a retailer order and turns it into local order records. Either static
 * Initialize overload replaces the single instance: one starts empty, the other rebuilds an
 * existing order and its item rows. Item rows are built through AddProduct and then priced by
 * CalculateAllTaxes. That method fills each row's subtotal, tax and total, applies any order-level
 * scheme reward and refreshes whichever views callers have attached. ConfirmOrder recalculates and
 * writes the rows, creating one order per distributor for a new cart or updating the loaded order
 * in edit mode. It then broadcasts the change and starts a background sync, while PrintOrder and
 * getProductList hand the same rows to print previews.
 */
package com.renroza.salesdiary.cart_tertiary;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.RetailerStock.RetailerProductStockService;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.print.TertiaryPrintPreview;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.util.PreferenceManager;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Mutable cart state shared through a static instance; callers attach optional views and flags as
 * public fields and then call the pricing and confirm methods on the instance returned by
 * Initialize.
 */
public class TertiaryCartObject{

    public static final String TAG = TertiaryCartObject.class.getSimpleName();
    public static final BaseLogger aLog = BaseLogger.getLogger(TertiaryCartObject.class);
    /**
     * Replaced by every Initialize call and cleared by NullifyCartObject, so getInstance returns
     * null before the first Initialize and after clearing.
     */
    private static TertiaryCartObject singleCartInstance = null;
    /**
     * Set true only when ConfirmOrder finishes writing; the early failure paths that throw set it
     * false.
     */
    public boolean OrderConfirmed = false;
    public Context context = null;
    public OEDataRow retailerObject = null;
    public OEDataRow orderObject = null;
    public int partner_id = 0;
    public String partner_name = "";

    public OEDataRow manufacturer_obj;
    public int order_id = 0;
    /**
     * In-memory item rows built by AddProduct; CalculateAllTaxes later adds price_subtotal,
     * price_tax and price_total to each row, and ConfirmOrder reads those three keys back.
     */
    public List<OEDataRow> cartItemList;
    public String confirmation_status = "new";
    public String time = null;
    public int beatplanid = 0;
    public int beatscheduleid = 0;
    public long territory_id = 0;
    public TertiaryOrderItemsDB itemsDB = null;
    /**
     * True only after the edit-mode Initialize finishes; it selects the update branch of
     * ConfirmOrder, enables the distributor check in AddProduct, turns off cash discount in
     * setupPricelist and zeroes rather than removes scheme product rows.
     */
    public boolean editmode = false;
    public TertiaryOrdersDB ordersdb = null;
    /**
     * Re-entry guard for ConfirmOrder; a second call while it is true returns without doing
     * anything.
     */
    public boolean ConfirmOrderInProgress = false;
    /**
     * Switches order and item rows to the delivered/sale state during ConfirmOrder; ConfirmOrder
     * resets it to false on entry.
     */
    public boolean MarkDelivered = false;
    /**
     * Grand total after tax minus the order-level scheme discount, rounded to two decimals by
     * CalculateAllTaxes; ComputeTotal overwrites it with a tax-free sum.
     */
    public double TotalAmount = 0;
    public double discount = 0;
    public double subtotal = 0;
    /**
     * Sum of line subtotals after scheme discounts and price-included taxes, set by
     * CalculateAllTaxes.
     */
    public double UntaxedAmount;
    /**
     * Count of lines of type "normal" with a non-zero quantity, recounted by both
     * CalculateAllTaxes and ComputeTotal.
     */
    public int TotalItemCount = 0;
    public int pricelist_id = 0;
    public int scheme_id = 0;
    public boolean allowCashDiscount = false;
    /**
     * When true, updateCashDiscountPrices lowers unit prices by CashDiscountPercentage; when false
     * it restores the reference price.
     */
    public boolean CashDiscountApplied = false;
    /**
     * Average bill value target compared with TotalAmount in CalculateGreenCall; retailer_als
     * below is the matching item-count target.
     */
    public double retailer_abv = 0;
    public double retailer_als = 0;
    /**
     * Shows the green-call panel in CalculateGreenCall when true, hides it when false.
     */
    public boolean check_greencall = false;
    public LinearLayout greencall_layout = null;
    public AppScope scope;
    public LinearLayout layoutAppliedSaleScheme, layoutSaleScheme;
    public TextView scheme_desc, scheme_code;
    public ModifiedSearchableSpinner spn_scheme;
    public TextView label_totalprice;
    public LinearLayout cart_tax_holder;
    public long manufacturer_id;
    public String comments;
    /**
     * Per-line scheme discounts keyed by scheme code plus " Discount" (or scheme name), rebuilt on
     * each CalculateAllTaxes; a later line with the same key replaces the earlier value, and the
     * sorted keys give the display order.
     */
    TreeMap<String, Double> qps_discounts;
    OEDataRow pricelist_row;
    /**
     * Tax totals keyed by tax description, summed across lines and rebuilt on each
     * CalculateAllTaxes; PrintOrder passes this map to the print views.
     */
    TreeMap<String, Double> taxes = new TreeMap<String, Double>();
    /**
     * Percentage from the pricelist's cash_discount_amt, taken only by setupPricelist while
     * editmode is false.
     */
    double CashDiscountPercentage = 0;
    /**
     * Order-level scheme discount, reset to 0 at each CalculateAllTaxes and set again only by
     * updateVPSSchemeReward when the scheme threshold is met.
     */
    double vps_discount = 0;
    public String special_instructions = "";
    public String customer_name, customer_mobile, local_file_path;
    private String vansale_mid = "";
    /**
     * Tax total of the last CalculateAllTaxes, written as amount_tax when an edited order is
     * confirmed.
     */
    private double TaxAmount;

    public static void NullifyCartObject() {
        singleCartInstance = null;
    }

    /**
     * Returns the shared cart without creating it; callers must handle null when no Initialize has
     * run.
     */
    public static synchronized TertiaryCartObject getInstance() {
        return singleCartInstance;
    }

    /**
     * Loads an existing order into the cart for editing.
     */
    public static synchronized TertiaryCartObject Initialize(Context context, OEDataRow retailerObject, int beatplanid, int beatscheduleid, String vansale_mid, int order_id,
                                                             int manufacturer_id, int territory_id, int pricelist_id) throws Exception {
        // Edit-mode setup: the order row and its items are loaded before editmode is set true at
        // the end, so AddProduct skips its distributor check and setupPricelist still takes the
        // non-edit cash discount path while loading.
        singleCartInstance = new TertiaryCartObject();
        singleCartInstance.retailerObject = retailerObject;
        singleCartInstance.context = context;
        singleCartInstance.beatplanid = beatplanid;
        singleCartInstance.beatscheduleid = beatscheduleid;
        singleCartInstance.vansale_mid = vansale_mid;
        singleCartInstance.partner_id = retailerObject.getInt("id");
        singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
        singleCartInstance.ordersdb = new TertiaryOrdersDB(context);
        singleCartInstance.itemsDB = new TertiaryOrderItemsDB(context);
        // Must be set before the items are populated, because AddProduct copies the order_id field
        // into every row it builds.
        singleCartInstance.order_id = order_id;
        singleCartInstance.confirmation_status = "new";
        singleCartInstance.time = OEDate.getDate();
        singleCartInstance.orderObject = singleCartInstance.ordersdb.select(order_id);
        singleCartInstance.special_instructions = singleCartInstance.orderObject.getString("note");
        singleCartInstance.customer_name = singleCartInstance.orderObject.getString("customer_name");
        singleCartInstance.customer_mobile = singleCartInstance.orderObject.getString("customer_mobile");
        singleCartInstance.local_file_path = singleCartInstance.orderObject.getString("bill_local_path");
        // Rebuilds the cart from the stored item rows of this order; every loaded line is tagged
        // with the manufacturer_id argument as its distributor.
        singleCartInstance.populateCartItemlist(singleCartInstance.itemsDB.selectRaw("order_id="+order_id),manufacturer_id);
        // The stored territory wins whenever it differs from the argument, e.g. stored 7 and
        // argument 3 gives 7; the argument is used only when the order has no territory field or
        // both match.
        if (singleCartInstance.orderObject.hasField("territory_id") && singleCartInstance.orderObject.getM2ORecord("territory_id").getID() != territory_id) {
            singleCartInstance.territory_id = singleCartInstance.orderObject.getM2ORecord("territory_id").getID();
        }else {
            singleCartInstance.territory_id = territory_id;
        }
        singleCartInstance.manufacturer_id = manufacturer_id;
        if (manufacturer_id > 0)
            singleCartInstance.manufacturer_obj = new DistributorDB(context).select(manufacturer_id);
        // The order-level scheme is taken from the stored order so CalculateAllTaxes below can
        // re-evaluate its reward.
        if (singleCartInstance.orderObject.hasField("scheme_id")) {
            singleCartInstance.scheme_id = singleCartInstance.orderObject.getM2ORecord("scheme_id").getID();
        } else
            singleCartInstance.scheme_id = 0;
        singleCartInstance.setupPricelist(pricelist_id);
        // Gives loaded lines their price fields and sets the totals before the cart is shown or
        // confirmed.
        singleCartInstance.CalculateAllTaxes();
        singleCartInstance.editmode = true;
        return singleCartInstance;
    }

    /**
     * Starts an empty cart for a new order.
     */
    public static synchronized TertiaryCartObject Initialize(Context context, OEDataRow retailerObject, int beatplanid, int beatscheduleid, String vansale_mid, int territory_id, int manufacturer_id, int pricelist_id) throws Exception {
        // New-cart setup: order_id and scheme_id stay 0, so added rows carry order_id 0 until
        // ConfirmOrder creates the orders, and no totals exist until a CalculateAllTaxes call.
        singleCartInstance = new TertiaryCartObject();
        singleCartInstance.retailerObject = retailerObject;
        singleCartInstance.context = context;
        singleCartInstance.beatplanid = beatplanid;
        singleCartInstance.beatscheduleid = beatscheduleid;
        singleCartInstance.vansale_mid = vansale_mid;
        singleCartInstance.partner_id = retailerObject.getInt("id");
        singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
        singleCartInstance.ordersdb = new TertiaryOrdersDB(context);
        singleCartInstance.itemsDB = new TertiaryOrderItemsDB(context);
        singleCartInstance.confirmation_status = "new";
        singleCartInstance.time = OEDate.getDate();
        singleCartInstance.cartItemList = new ArrayList<>();
        singleCartInstance.territory_id = territory_id;
        singleCartInstance.manufacturer_id = manufacturer_id;
        if (manufacturer_id > 0) {
            // New carts look the manufacturer up through SupplierDB, while the edit-mode
            // initializer uses DistributorDB.
            singleCartInstance.manufacturer_obj = new SupplierDB(context).select(manufacturer_id);
        }
        singleCartInstance.setupPricelist(pricelist_id);
        return singleCartInstance;
    }

    /**
     * Fetches an order row by its string mid through the mid overload of select, without touching
     * the shared cart.
     */
    public static OEDataRow GetOrderFromMID(Context context, String mid) throws Exception {

        TertiaryOrdersDB ordersdb = new TertiaryOrdersDB(context);
        OEDataRow order = ordersdb.select(mid);

        return order;
    }

    /**
     * Converts stored item rows into cart rows; the parameter shadows the field, and the field is
     * replaced by a fresh list so repeated calls do not duplicate lines.
     */
    public void populateCartItemlist(List<OEDataRow> cartItemList, int manufacturer_id) {
        this.cartItemList = new ArrayList<>();
        for (OEDataRow item : cartItemList) {
            OEDataRow product = item.getM2ORecord("product_id").browse();
            int foc_product_id = 0;
            // A failure reading the linked free-of-charge product leaves foc_product_id at 0 for
            // this line.
            try {
                if(item.hasField("foc_product_id"))
                    foc_product_id = item.getM2ORecord("foc_product_id").getID();
            } catch (Exception e) {
                e.printStackTrace();
            }

            int taxmaster_id = 0;
            // The tax setup is read from the product record, not from the stored item row.
            if (product.hasField("taxmaster_id")) {
                taxmaster_id = product.getM2ORecord("taxmaster_id").getID();
            }
            int commission_id = 0;
            if (item.hasField("scheme_id")) {
                commission_id = item.getM2ORecord("scheme_id").getID();
            }

            // Prefers the small image, then the full image; any read failure leaves an empty
            // string.
            String image = "";
            try{
                if(product.hasField("image_small"))
                    image = product.getString("image_small");
                else if(product.hasField("image"))
                    image = product.getString("image");
            }catch (Exception ex){
                ex.printStackTrace();
            }

            // Stored return lines are negated here and negated again by the private AddProduct, so
            // the cart keeps the stored value: stored -3 becomes 3 here and -3 in the row.
            int qty = item.getInt("product_uom_qty");
            if (item.hasField("type") && item.getString("type").equalsIgnoreCase("return")){
                qty = qty * -1;
            }

            // Passing the stored item id makes ConfirmOrder update this row instead of creating a
            // new one.
            AddProduct(item.getInt("id"),image,item.getString("name"),product.getInt("id"),product.getString("default_code"),
                    item.getDouble("price_unit"), item.getM2ORecord("product_uom").getID(), qty,
                    manufacturer_id, item.getBoolean("foc"), foc_product_id, item.getString("type"), taxmaster_id, item.getFloat("discount"), commission_id);
        }
    }

    /**
     * Adds a product picked from the catalogue as a new line (item id 0), taking its tax setup
     * from the product row or 0 when it has none.
     */
    public void AddProduct(OEDataRow item, Float item_price, int uom_id, int qty, boolean isFOC, int foc_product_id, int distributor_id, String type, Float qps_discount, int commission_id) {
        String image = "";
        try{
            if(item.hasField("image_small"))
                image = item.getString("image_small");
            else if(item.hasField("image"))
                image = item.getString("image");
        }catch (Exception e){
            e.printStackTrace();
        }
        if (item.hasField("taxmaster_id")) {
            AddProduct(0,image,item.getString("name"), item.getInt("id"), item.getString("default_code"),
                    item_price, uom_id, qty, distributor_id, isFOC, foc_product_id, type, item.getM2ORecord("taxmaster_id").getID(), qps_discount, commission_id);
        } else
            AddProduct(0,image,item.getString("name"), item.getInt("id"), item.getString("default_code"),
                    item_price, uom_id, qty, distributor_id, isFOC, foc_product_id, type, 0, qps_discount, commission_id);
    }

    /**
     * Builds one draft cart row and appends it, or shows a toast and adds nothing when a rule
     * fails; any exception, such as a null type, is logged and also adds nothing.
     */
    private void AddProduct(int item_id,String image, String name, int product_id, String default_code, double price, int product_uom, int product_uom_qty,
                            long distributor_id, boolean isFOC, int foc_product_id, String type, int taxmaster_id, Float qps_discount, int commission_id) {
        if (BaseLogger.isDebugEnabled()) {
            aLog.info(TAG + ".Add Product()");
        }
        try {

            // A free-of-charge line needs either a scheme or a linked paid product; without both
            // it is refused.
            if(commission_id == 0 && isFOC && foc_product_id == 0){
                Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
                return;
            }
            // In edit mode a product tied to a different distributor than the loaded order is
            // refused, because the edit path writes every line into that one order.
            if (editmode && distributor_id > 0 && orderObject != null && orderObject.hasField("distributor_id") && orderObject.getM2ORecord("distributor_id").getID() != distributor_id) {
                Toast.makeText(context, "The product you have selected does not belong to the distributor of this order", Toast.LENGTH_LONG).show();
                return;
            }
            OEDataRow itemrow = new OEDataRow();
            // The id key is present only for lines loaded from storage; ConfirmOrder uses its
            // presence to choose update over create.
            if (item_id != 0){
                itemrow.put("id", item_id);
            }
            itemrow.put("product_uom_qty", product_uom_qty);
            itemrow.put("name", name);
            itemrow.put("type",type);

            // Return lines keep their price but store a negative quantity, e.g. 2 units returned
            // become -2, so their line total reduces the order total.
            if(type.equalsIgnoreCase("return")) {
                itemrow.put("product_uom_qty", product_uom_qty * -1);
                itemrow.put("price_unit", price);
            }
            else if (type.equalsIgnoreCase("sample") || type.equalsIgnoreCase("doctor") || type.equalsIgnoreCase("damaged"))
                itemrow.put("price_unit", 0);
            else
                itemrow.put("price_unit", price);

            // Unchanged list price kept alongside price_unit so updateCashDiscountPrices can
            // recompute from it, and sample lines keep the original price here even though their
            // unit price is 0.
            itemrow.put("reference_price", price);
            itemrow.put("image", image);
            itemrow.put("state", "draft");
            itemrow.put("order_id", order_id);
            itemrow.put("product_id", product_id);
            itemrow.put("product_uom", product_uom);
            itemrow.put("default_code", default_code);
            itemrow.put("foc",  isFOC);
            itemrow.put("distributor_id", distributor_id);
            if (isFOC)
                itemrow.put("foc_product_id", foc_product_id);
            else
                itemrow.put("foc_product_id", 0);
            // Per-line scheme discount as an absolute amount; CalculateAllTaxes subtracts it from
            // the line total only when scheme_id is non-zero and the value is positive.
            itemrow.put("discount", qps_discount);
            itemrow.put("scheme_id", commission_id);
            // The scheme code is added for display when the scheme row loads; a lookup failure
            // leaves the row without it.
            if (commission_id != 0) {
                try {
                    OEDataRow commissionRow = new SaleSchemeDB(context).select(commission_id);
                    if (commissionRow != null) {
                        itemrow.put("scheme_code", commissionRow.getString("code"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            cartItemList.add(itemrow);

        } catch (Exception e) {
            aLog.error(TAG, e);
        }
    }

    /**
     * Writes the cart to the local database; on success it sets OrderConfirmed and syncs in the
     * background, and failures before any write throw after clearing the flags.
     */
    public void ConfirmOrder() throws Exception {
        if (ConfirmOrderInProgress)
            return;

        // Refreshes each row's price_subtotal, price_tax and price_total, which the item writes
        // below copy.
        CalculateAllTaxes();

        ConfirmOrderInProgress = true;
        // Maps distributor id to the order created for it, so lines of the same distributor share
        // one order.
        HashMap<Integer, Long> orders = new HashMap<>();

        // Per-order sums keyed by created order id; this local taxes map shadows the field of the
        // same name.
        HashMap<Long, Double> taxes = new HashMap<>();
        HashMap<Long, Double> subtotol = new HashMap<>();
        HashMap<Long, Double> total = new HashMap<>();
        MarkDelivered = false;

        if (BaseLogger.isDebugEnabled()) {
            aLog.info(TAG + ".ConfirmOrder()");
        }

        // Becomes true only when one of the two write paths completes, and gates OrderConfirmed
        // and the background sync.
        boolean loop_return = false;
        int activity_id = 0;
        if(!editmode) {
            // New orders need a beat activity type named 'Tertiary Order'; without it the flags
            // are reset and an exception is thrown before anything is written.
            List<OEDataRow> beatActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Tertiary Order'");
            if (beatActivity.size() <= 0) {
                ConfirmOrderInProgress = false;
                OrderConfirmed = false;
                throw new Exception("Could Not Find Beat Activity - Tertiary Order!!");
            }

            // Records the visit activity with the rounded cart total in its text; the returned id
            // is stored on every order created below.
            activity_id = new BeatOrdersDB(context).CreateManagerBeatActivity("Order Value : "+MainActivity.currency_symbol+" "+MathHelper.round(TotalAmount,2).floatValue(), retailerObject.getInt("id"),
                    beatplanid, beatscheduleid, beatActivity.get(0).getInt("id"), false, 0);

            if (activity_id == 0) {
                ConfirmOrderInProgress = false;
                OrderConfirmed = false;
                throw new Exception("Could Not Find Beat Activity!!");
            }

            // Local id of the order being filled; it shadows the order_id field, which is assigned
            // separately after each create.
            long order_id = 0;

            for (OEDataRow item : cartItemList) {
                try {
                    int distributor_id = 0;
                    // Lines with no distributor or a non-positive one all fall under key 0, giving
                    // one order for them.
                    if(item.hasField("distributor_id") && item.getInt("distributor_id")>0){
                        distributor_id = item.getInt("distributor_id");
                    }

                    // Example: lines for distributors 5, 5 and 9 create two orders; the second
                    // line of distributor 5 reuses the first order's id.
                    if (orders.containsKey(distributor_id) == true) {

                        order_id = orders.get(distributor_id);

                    } else {

                        // Provisional id placed in the values; the id returned by create below
                        // replaces it.
                        order_id = ordersdb.getNewId();

                        OEValues order = ordersdb.GetLocation();
                        order.put("state", "draft");
                        order.put("d_status", "new");
                        order.put("p_status", "new");
                        if (MarkDelivered) {
                            order.put("d_status", "delivered");
                            order.put("state", "sale");
                            order.put("date_delivered",OEDate.getDate());
                        }

                        // Placeholder; the real totals are written after all lines are processed.
                        order.put("amount_total", 0);
                        // An empty instruction text is replaced by a fixed note.
                        if(special_instructions.equalsIgnoreCase(""))
                            order.put("note","Order Delivered");
                        else
                            order.put("note",special_instructions);
                        order.put("type", "T");
                        order.put("id", order_id);
                        // Order name combines the partner id with the current time in
                        // milliseconds.
                        order.put("name", "O-" + partner_id + "-" + (new Date()).getTime());
                        order.put("date_order", OEDate.getDate());
                        order.put("partner_id", partner_id);
                        order.put("user_id", OEUser.current(context).getUserId());
                        order.put("customer_name",customer_name);
                        order.put("customer_mobile",customer_mobile);
                        if(local_file_path!=null)
                            order.put("bill_local_path", local_file_path);
                        // Without a pricelist the order falls back to pricelist 1.
                        if (pricelist_id > 0)
                            order.put("pricelist_id", pricelist_id);
                        else
                            order.put("pricelist_id", 1);

                        order.put("team_id", OEUser.current(context).getDefaultTeam());
                        if (beatscheduleid != 0)
                            order.put("schedule_id", beatscheduleid);
                        if (beatplanid != 0)
                            order.put("beat_plan_id", beatplanid);
                        order.put("activity_id", activity_id);

                        if(territory_id!=0)
                            order.put("territory_id", territory_id);

                        order.put("distributor_id", distributor_id);
                        // The order belongs to the distributor's company when the distributor row
                        // exists, otherwise to the current user's company.
                        List<OEDataRow> distribRow = new DistributorDB(context).select("id = ?", new String[]{distributor_id+""});
                        if(distribRow.size()>0) {
                            order.put("company_id",distribRow.get(0).getM2ORecord("company_id").getValue());
                        }else
                            order.put("company_id",OEUser.current(context).getCompanyId());

                        order.put("scheme_id", scheme_id);

                        order.put("discount", vps_discount);

                        // The period is attached only when a current period id is found.
                        int current_pid = JcPeriodDB.getPeriodId(context);
                        if(current_pid>0)
                            order.put("period_id",current_pid);

                        // Created as synced; the totals update below marks it unsynced again.
                        order_id = ordersdb.create(order, OEDatabase.SYNC_STATUS.SYNCED);
                        // With several distributors the field ends up holding the last order
                        // created, which PrintOrder later reloads.
                        this.order_id = (int) order_id;

                        orders.put(distributor_id, order_id);

                    }

                    // Item values copied from the cart row; qty_delivered and the sale state are
                    // added only when MarkDelivered is set.
                    OEValues itemrow = new OEValues();
                    itemrow.put("state", "draft");
                    if (MarkDelivered) {
                        itemrow.put("qty_delivered", item.getInt("product_uom_qty"));
                        itemrow.put("state", "sale");
                    }
                    itemrow.put("product_uom_qty", item.getInt("product_uom_qty"));
                    itemrow.put("name", item.getString("name"));
                    itemrow.put("price_unit", item.getString("price_unit"));
                    itemrow.put("price_total", item.getDouble("price_total"));
                    itemrow.put("price_tax", item.getDouble("price_tax"));
                    itemrow.put("price_subtotal", item.getDouble("price_subtotal"));
                    itemrow.put("order_id", order_id);

                    itemrow.put("product_id", item.getInt("product_id"));
                    itemrow.put("product_uom", item.getInt("product_uom"));
                    itemrow.put("type", item.getString("type"));
                    itemrow.put("foc",  item.getBoolean("foc"));


                    if (item.hasField("taxmaster_id")) {
                        itemrow.put("taxmaster_id", item.getInt("taxmaster_id"));
                    }

                    if (MainActivity.currency_id > 0) {
                        itemrow.put("currency_id", MainActivity.currency_id);
                    }

                    if(item.getBoolean("foc")){
                        itemrow.put("foc_product_id", item.getInt("foc_product_id"));
                    }else
                        itemrow.put("foc_product_id", 0);

                    if (item.hasField("discount")) {
                        itemrow.put("discount", item.getInt("discount"));
                    }

                    if (item.hasField("scheme_id")) {
                        itemrow.put("scheme_id", item.getInt("scheme_id"));
                    }

                    // Rows loaded from storage are updated in place; rows added in this session
                    // are created.
                    if (item.hasField("id")) {
                        itemsDB.update(itemrow, item.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    } else {
                        itemsDB.create(itemrow);
                    }


                    // Sums are rounded to two decimals after each line, e.g. 10.004 then 5.004
                    // gives 10.0 and then 15.0.
                    if (!taxes.containsKey(order_id)) {
                        taxes.put(order_id, TertiaryProductSelector.round(item.getDouble("price_tax"), 2).doubleValue());
                        subtotol.put(order_id, TertiaryProductSelector.round(item.getDouble("price_subtotal"), 2).doubleValue());
                        total.put(order_id, TertiaryProductSelector.round(item.getDouble("price_total"), 2).doubleValue());

                    } else {
                        double _tax = taxes.get(order_id);
                        double _subtotol = subtotol.get(order_id);
                        double _total = total.get(order_id);

                        _total = _total + item.getDouble("price_total");
                        _tax = _tax + item.getDouble("price_tax");
                        _subtotol = _subtotol + item.getDouble("price_subtotal");

                        taxes.put(order_id, TertiaryProductSelector.round(_tax, 2).doubleValue());
                        subtotol.put(order_id, TertiaryProductSelector.round(_subtotol, 2).doubleValue());
                        total.put(order_id, TertiaryProductSelector.round(_total, 2).doubleValue());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each created order gets its own totals, and the whole scheme discount is taken from
            // each one, e.g. totals 200 and 150 with a discount of 20 become 180 and 130.
            for (Object o : total.keySet().toArray()) {

                OEValues order = ordersdb.GetLocation();
                order.put("amount_total", MathHelper.round(Double.valueOf(total.get(o).toString())-vps_discount, 2).floatValue());
                order.put("amount_tax", MathHelper.round(Double.valueOf(taxes.get(o).toString()), 2).floatValue());
                order.put("amount_untaxed", MathHelper.round(Double.valueOf(subtotol.get(o).toString()), 2).floatValue());

                ordersdb.update(order, Integer.parseInt(o.toString()), OEDatabase.SYNC_STATUS.UN_SYNCED);

            }
        loop_return = true;
        }else{
            // Edit path: every line is written into the one loaded order, unless the delivery
            // distance check refuses.
            boolean allowed_delivery = true;
            OEValues order = ordersdb.GetLocation();
            if (MarkDelivered) {

                // The distance check runs only when the feature module is installed; the allowed
                // distance is the app setting when at least 500, otherwise 500, e.g. 300 becomes
                // 500.
                if(ModulesConfig.IsInstalled("feature_primary_delivery_distance",context)) {
                    OEDataRow appObject = new ApplicationDB(context).select().get(0);
                    if (appObject.hasField("delivery_distance") && appObject.getInt("delivery_distance")>=500) {
                        LocationTracker.delivery_distance = appObject.getInt("delivery_distance");
                    } else {
                        LocationTracker.delivery_distance = 500;
                    }

                    // Retailer coordinates are parsed from strings, longitude first, then
                    // latitude.
                    allowed_delivery = MainActivity.getLocationTracker().deliveryAllowedDistance(Double.parseDouble(retailerObject.getString("partner_longitude")),
                            Double.parseDouble(retailerObject.getString("partner_latitude")));
                }

                order.put("d_status", "delivered");
                order.put("state", "sale");
                order.put("date_delivered",OEDate.getDate());

                // Marking delivery needs a beat activity type named 'Tertiary Order Delivery';
                // without it the flags are reset and an exception is thrown.
                List<OEDataRow> beatActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Tertiary Order Delivery'");
                if (beatActivity.size() <= 0) {
                    ConfirmOrderInProgress = false;
                    OrderConfirmed = false;
                    throw new Exception("Could Not Find Beat Activity - Primary Order Delivery!!");
                }
                new BeatOrdersDB(context).CreateManagerBeatActivity("Tertiary Order Delivery - : " + retailerObject.getString("name"),0,0,0,beatActivity.get(0).getInt("id"), false, 0);
            }else{
                order.put("state", "draft");
            }
            // When delivery is refused, the in-progress flag is cleared and an alert shown; no
            // order or item is written and loop_return stays false.
            if(!allowed_delivery){
                ConfirmOrderInProgress = false;
                BaseFragment.ShowAlertDialog(context, "Oops. . .","Retailer Location is too far from your current location.");
            }
            else {

                // Totals come from the CalculateAllTaxes call at the top of this method.
                order.put("amount_total", TotalAmount);
                order.put("amount_untaxed", UntaxedAmount);
                order.put("amount_tax", TaxAmount);
                order.put("note",special_instructions);
                order.put("id", order_id);
                order.put("partner_id", partner_id);
                order.put("customer_name",customer_name);
                order.put("customer_mobile",customer_mobile);
                if(local_file_path!=null)
                order.put("bill_local_path", local_file_path);
                if (pricelist_id > 0)
                    order.put("pricelist_id", pricelist_id);
                else
                    order.put("pricelist_id", 1);

                order.put("team_id", OEUser.current(context).getDefaultTeam());
                order.put("scheme_id", scheme_id);

                order.put("discount", vps_discount);

                // Same item copy as the new-order path, but every line points at the loaded order
                // id.
                for (OEDataRow item : cartItemList) {
                    try {
                        OEValues itemrow = new OEValues();
                        itemrow.put("product_uom_qty", item.getInt("product_uom_qty"));
                        itemrow.put("state", "draft");
                        if (MarkDelivered) {
                            itemrow.put("qty_delivered", item.getInt("product_uom_qty"));
                            itemrow.put("state", "sale");
                        }
                        itemrow.put("name", item.getString("name"));
                        itemrow.put("price_unit", item.getString("price_unit"));
                        itemrow.put("price_total", item.getDouble("price_total"));
                        itemrow.put("price_tax", item.getDouble("price_tax"));
                        itemrow.put("price_subtotal", item.getDouble("price_subtotal"));
                        itemrow.put("order_id", order_id);
                        itemrow.put("product_id", item.getInt("product_id"));
                        itemrow.put("product_uom", item.getInt("product_uom"));
                        itemrow.put("type", item.getString("type"));
                        itemrow.put("foc",  item.getBoolean("foc"));


                        if (item.hasField("taxmaster_id")) {
                            itemrow.put("taxmaster_id", item.getInt("taxmaster_id"));
                        }

                        if (MainActivity.currency_id > 0) {
                            itemrow.put("currency_id", MainActivity.currency_id);
                        }

                        if(item.getBoolean("foc")){
                            itemrow.put("foc_product_id", item.getInt("foc_product_id"));
                        }else
                            itemrow.put("foc_product_id", 0);

                        if (item.hasField("discount")) {
                            itemrow.put("discount", item.getInt("discount"));
                        }

                        if (item.hasField("scheme_id")) {
                            itemrow.put("scheme_id", item.getInt("scheme_id"));
                        }

                        if (item.hasField("id")) {
                            itemsDB.update(itemrow, item.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        } else {
                            itemsDB.create(itemrow);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Error confirming order : invalid product data, contact support team !", Toast.LENGTH_SHORT).show();
                    }
                }

                ordersdb.update(order, order_id, OEDatabase.SYNC_STATUS.UN_SYNCED);

                // When the loaded order has a linked activity, its comment is rewritten with the
                // new total and it is marked unsynced so the change is sent again.
                if (orderObject.getM2ORecord("activity_id") != null && orderObject.getM2ORecord("activity_id").getValue() != null) {
                   int activityID = orderObject.getM2ORecord("activity_id").getID();
                   String sql = " Update beat_orders SET sync_status = "+ OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal()
                           +", comments = 'Order Value : "+ MainActivity.currency_symbol+" " + MathHelper.round(TotalAmount,2).floatValue()+"'  WHERE id = "+activityID+" ";
                   ordersdb.ExecuteQuery(sql);
                }

                loop_return = true;

            }
        }
        // Sent on both paths, including a refused delivery, whenever no exception was thrown.
        context.sendBroadcast(new Intent("com.renroza.salesdiary.SYNC_FINISH").putExtra("status","primary_order_updated"));
        
        if (loop_return) {
            OrderConfirmed = true;
            ConfirmOrderInProgress = false;
            // Stock and officer-tracking sync run as a background task after the flags are set.
            BaseFragment.PerformBackGroundTask(
                    context,
                    "Syncing Tertiary Order",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception{

                            RetailerProductStockService.performSyncData(context);
                            SalesOfficerTrackService.performSync(context);
                            return null;
                        }
                    });

        }
    }

    /**
     * Stores the argument in comments and shows the cart popup's shared instance.
     */
    public void DisplayCart(String checked_tax_components) throws Exception {
        this.comments = checked_tax_components;
        TertiaryCartPopup.getInstance(context).show();
    }

    /**
     * Quick total without taxes or the order-level scheme discount: sum of price × quantity minus
     * line discount, e.g. 10×3−1 plus 5×2−0 gives 39.
     */
    public void ComputeTotal() {
        double sub_total = 0;
        int order_lines = 0;
        try {
            if (cartItemList.size() > 0) {
                for (OEDataRow item : cartItemList) {
                    sub_total = sub_total + (item.getDouble("price_unit") * item.getInt("product_uom_qty")) - item.getDouble("discount");
                    if(item.getInt("product_uom_qty")!=0 && item.getString("type").equalsIgnoreCase("normal"))
                        order_lines++;
                }
            }
            // Both fields are assigned after the loop, so an exception in any line leaves them
            // unchanged.
            TotalAmount = TertiaryProductSelector.round(sub_total, 2).doubleValue();
            TotalItemCount = order_lines;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Prices must be updated before taxes, because CalculateAllTaxes reads price_unit.
     */
    public void RecomputePricing() {
        updateCashDiscountPrices();
        CalculateAllTaxes();
    }

    /**
     * Applies the order-level scheme when the untaxed total reaches vps_amount; a "discount"
     * reward is a percentage, e.g. margin 5 on 2000 gives 100, and an "amount" reward is a fixed
     * value.
     */
    private void updateVPSSchemeReward(OEDataRow scheme, double totalAmount) {
        try{
            if(totalAmount >= scheme.getDouble("vps_amount")){
                if(scheme.getString("reward_type").equals("product")){
                    addSchemeProduct(scheme,totalAmount);
                }else if(scheme.getString("reward_type").equals("discount")){
                    vps_discount = (totalAmount*scheme.getDouble("margin"))/100;
                }else if(scheme.getString("reward_type").equals("amount")){
                    vps_discount = scheme.getDouble("reward_amount");
                }
                // Shows the applied-scheme panel with the scheme name only when the panel view has
                // been attached.
                if (layoutAppliedSaleScheme != null) {
                    layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
                    layoutSaleScheme.setVisibility(View.GONE);
                    String code = "";
                    if (scheme.hasField("name").booleanValue()) {
                        code = scheme.getString("name");
                    }
                    scheme_code.setText(code);

                }
            }else{
                // Below the threshold a product reward is withdrawn: its free line is zeroed in
                // edit mode so the stored row is updated to quantity 0, or removed from a new
                // cart.
                if (scheme != null && scheme.hasField("reward_type") &&
                        scheme.getString("reward_type").equals("product")) {
                    Iterator<OEDataRow> iterator = cartItemList.iterator();
                    while (iterator.hasNext()) {
                        OEDataRow item = iterator.next();
                        if (item.getBoolean("foc")  && item.hasField("scheme_id") &&
                                item.getInt("scheme_id").equals(scheme_id) &&
                                item.getInt("product_id").equals(scheme.getM2ORecord("promo_product_id").getID())) {
                            if(editmode){
                                cartItemList.get(cartItemList.indexOf(item)).put("product_uom_qty", 0);
                            }else
                                iterator.remove();
                        }
                    }
                }
                // Clearing scheme_id means later recalculations stop evaluating this scheme until
                // a caller sets it again.
                vps_discount = 0;
                scheme_id = 0;
                layoutSaleScheme.setVisibility(View.VISIBLE);
                layoutAppliedSaleScheme.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            aLog.error(e);
        }
    }


    /**
     * Keeps exactly one reward line for the current scheme: matching free lines are reset to the
     * promo quantity, and a new one is added only when none exists and the threshold is met.
     */
    public void addSchemeProduct(OEDataRow scheme, double totalAmount) {
        try {
            boolean exists = false;

            for (OEDataRow item : cartItemList) {
                if (item.getBoolean("foc")  && item.hasField("scheme_id") && item.getInt("scheme_id").intValue() == scheme_id) {
                    if (item.getInt("product_id").intValue() == scheme.getM2ORecord("promo_product_id").getID()) {
                        exists = true;
                        cartItemList.get(cartItemList.indexOf(item)).put("product_uom_qty", scheme.getInt("promo_uom_qty"));
                    }
                }
            }
            if(scheme!=null && scheme.hasField("vps_amount") &&
                    totalAmount >= scheme.getDouble("vps_amount") && !exists) {
                OEDataRow product = new ProductsDB(context).select(scheme.getM2ORecord("promo_product_id").getID());
                int promo_uom_id = 0;
                if (scheme.hasField("promo_uom_id").booleanValue()) {
                    promo_uom_id = scheme.getM2ORecord("promo_uom_id").getID();
                }
                String image = "";
                try {
                    if (product.hasField("image_small"))
                        image = product.getString("image_small");
                    else if (product.hasField("image"))
                        image = product.getString("image");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The reward line is free of charge with price 0 and type "normal"; its non-zero
                // scheme id lets it pass the sample-item rule in AddProduct.
                AddProduct(0,image, product.getString("name"), product.getInt("id"), product.getString("default_code"), 0,
                        promo_uom_id, scheme.getInt("promo_uom_qty"), manufacturer_id, true, 0, "normal", 0, 0f,scheme_id);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /***
     * Calculate all taxes globally
     */
    public void CalculateAllTaxes() {


        // Rebuilt on every call so earlier results do not accumulate.
        taxes = new TreeMap<String, Double>();

        try {
            TaxMasterDB taxmasterdb = new TaxMasterDB(context);
            AccountTaxMappingDB accounttaxmappingdb = new AccountTaxMappingDB(context);
            AccountTaxDB accounttaxdb = new AccountTaxDB(context);

            double _subtotal = 0;
            double _untaxedamount = 0;
            double _taxamount = 0;
            TotalItemCount=0;
            qps_discounts = new TreeMap<>();

            SaleSchemeDB saleSchemeDB = null;

            for (OEDataRow item : cartItemList) {
                try {
                    double __subtotal = 0;
                    double __taxamount = 0;
                    double price = item.getDouble("price_unit");
                    // Line total before discounts and taxes is price × quantity rounded to two
                    // decimals; return lines give a negative value.
                    double __pricetotal = price * item.getInt("product_uom_qty");
                    __pricetotal = TertiaryProductSelector.round(__pricetotal, 2).doubleValue();
                    double qps_discount = 0;
                    // Scheme discounts are looked up lazily, opening the scheme table only for the
                    // first line that needs it.
                    if (item.hasField("scheme_id") && item.getInt("scheme_id") != 0 && item.hasField("discount") && item.getDouble("discount")>0) {
                        if(saleSchemeDB==null)
                            saleSchemeDB = new SaleSchemeDB(context);
                        OEDataRow scheme = saleSchemeDB.select(item.getInt("scheme_id").intValue());
                        String name = "";
                        if (scheme.hasField("code"))
                            name = scheme.getString("code")+" Discount";
                        else
                            name = scheme.getString("name");

                        qps_discount = MathHelper.round(item.getDouble("discount"),2).doubleValue();
                        qps_discounts.put(name,qps_discount);
                    }
                    __subtotal = __pricetotal - qps_discount;

                    if(item.hasField("type") && item.getString("type").equalsIgnoreCase("normal") && item.hasField("product_uom_qty") && item.getInt("product_uom_qty")!= 0)
                        TotalItemCount++;

                    // Taxes apply only to lines with a tax setup and a non-zero quantity, and only
                    // when that setup is active.
                    if (item.hasField("taxmaster_id") && item.getInt("product_uom_qty")!= 0) {
                        // A failure while reading the tax setup keeps the amounts computed so far
                        try {
                            int mid = item.getInt("taxmaster_id");
                            OEDataRow taxmaster_obj = taxmasterdb.select(mid);

                            if (taxmaster_obj.hasField("active") && taxmaster_obj.getBoolean("active")) {

                                String taxmaster_filter = "taxmaster_id = "+mid;

                                List<OEDataRow> ats = accounttaxmappingdb.selectRaw(taxmaster_filter);
                                for (OEDataRow at : ats) {
                                    if (at.hasField("tax_id")) {

                                        OEDataRow tax = accounttaxdb.select(at.getM2ORecord("tax_id").getID());

                                        double tax_amount = 0;

                                        if (tax.hasField("active") && tax.getBoolean("active")) {

                                            // A "fixed" tax is amount per unit, e.g. 3 units × 2 =
                                            // 6; any other type is a percentage of the running
                                            // line subtotal.
                                            if(tax.hasField("amount_type"))
                                                if(tax.getString("amount_type").equalsIgnoreCase("fixed"))
                                                    tax_amount = TertiaryProductSelector.round(item.getInt("product_uom_qty")*tax.getDouble("amount"), 2).doubleValue();
                                                else
                                                    tax_amount = TertiaryProductSelector.round(tax.getDouble("amount") * (__subtotal) / 100, 2).doubleValue();

                                            // A price-included tax is taken out of the subtotal,
                                            // e.g. 100 with 18% included gives subtotal 82, tax 18
                                            // and line total 100; a later percentage tax on the
                                            // same line uses 82 as its base.
                                            if(tax.hasField("price_include") && tax.getBoolean("price_include"))
                                                __subtotal -= tax_amount;

                                            __taxamount +=tax_amount;

                                        }

                                        // Every mapped tax adds an entry by description, inactive
                                        // ones with 0; entries that round to zero are skipped when
                                        // displayed.
                                        if (taxes.containsKey(tax.getString("description")) == true) {
                                            double tax_amount_ = taxes.get(tax.getString("description"));
                                            tax_amount_ += tax_amount;
                                            taxes.put(tax.getString("description"), tax_amount_);
                                        } else {
                                            taxes.put(tax.getString("description"), tax_amount);
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The line total is the subtotal after price-included taxes plus all taxes,
                    // e.g. 100 with 18% not included gives 118.
                    double pricetotal = __subtotal + __taxamount;
                    item.put("price_subtotal", __subtotal);
                    item.put("price_tax", __taxamount);
                    item.put("price_total", pricetotal);

                    _untaxedamount+=__subtotal;

                    _subtotal = _subtotal + pricetotal;
                    _taxamount = _taxamount + __taxamount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The scheme reward is re-evaluated on the untaxed sum each time and may set
            // vps_discount again.
            vps_discount = 0;
            OEDataRow scheme = null;
            if (scheme_id != 0) {
                SaleSchemeDB scheme_db = new SaleSchemeDB(context);
                scheme = scheme_db.select(scheme_id);
                updateVPSSchemeReward(scheme, _untaxedamount);
            } else {
                if (layoutAppliedSaleScheme != null)
                    layoutAppliedSaleScheme.setVisibility(View.GONE);
            }

            // Tax holder contents, in order: per-line scheme discounts shown negative, subtotal,
            // order scheme discount shown negative, then non-zero taxes.
            if (cart_tax_holder != null) {
                cart_tax_holder.removeAllViews();

                if(qps_discounts.size()>0){
                    for (Map.Entry<String, Double> entry : qps_discounts.entrySet()) {
                        AddPriceComponent(cart_tax_holder, entry.getKey() + " :", entry.getValue()*-1);
                    }
                }
                _untaxedamount = TertiaryProductSelector.round(_untaxedamount, 2).doubleValue();
                // When the holder is attached and the untaxed sum is zero or less while the
                // subtotal field is positive, that field replaces it, and UntaxedAmount below
                // receives the replaced value.
                if (_untaxedamount <= 0 && subtotal > 0)
                    _untaxedamount = subtotal;
                AddPriceComponent(cart_tax_holder, "Subtotal :", _untaxedamount);
                if (vps_discount > 0) {
                    String title = "Discount :";
                    if (scheme != null && scheme.hasField("code")) {
                        title = scheme.getString("code") + " Discount :";
                    }
                    AddPriceComponent(cart_tax_holder, title, vps_discount * -1);
                }
                if (taxes.size() > 0) {
                    for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                        double tax_amount__ = TertiaryProductSelector.round(entry.getValue(), 2).doubleValue();
                        if (tax_amount__ != 0) {
                            AddPriceComponent(cart_tax_holder, entry.getKey() + " :", tax_amount__);
                        }

                    }
                }
            }
            // Grand total equals the sum of line totals minus the scheme discount, e.g. 118 + 59 −
            // 10 = 167.
            _subtotal = TertiaryProductSelector.round(_subtotal - vps_discount, 2).doubleValue();
            _untaxedamount = TertiaryProductSelector.round(_untaxedamount, 2).doubleValue();
            _taxamount = TertiaryProductSelector.round(_taxamount, 2).doubleValue();

            this.TotalAmount = _subtotal;
            this.TaxAmount = _taxamount;
            this.UntaxedAmount = _untaxedamount;
            if(label_totalprice!=null)
                label_totalprice.setText(MainActivity.currency_symbol + " " + _subtotal);


            // Runs after the totals are stored, because the green-call panel reads TotalAmount and
            // TotalItemCount.
            CalculateGreenCall();

        }catch (Exception e){
            e.printStackTrace();
        }
        
    }

    /**
     * Adds one label/value row to the layout; positive values are shown green, and zero or
     * negative values, as discounts are passed, are shown pink.
     */
    private void AddPriceComponent(LinearLayout layout, String title, Double value) {
        LinearLayout _layout = new LinearLayout(context);
        _layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        _layout.setGravity(Gravity.CENTER);

        TextView label_ = new TextView(context);
        label_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        label_.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        label_.setTextColor(context.getResources().getColor(R.color.greysubheading));
        label_.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        label_.setText(title);

        TextView value_ = new TextView(context);
        value_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        value_.setGravity(Gravity.CENTER);
        value_.setTextColor(context.getResources().getColor(R.color.greysubheading));
        value_.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        
        value_.setText(MainActivity.currency_symbol+" "+TertiaryProductSelector.round(value,2).doubleValue());

        if(value>0)
            value_.setTextColor(context.getResources().getColor(R.color.textColorGreen));
        else
            value_.setTextColor(context.getResources().getColor(R.color.colorPink));

        _layout.addView(label_);
        _layout.addView(value_);
        layout.addView(_layout);
    }

    /**
     * Only normal lines with a non-zero quantity change, so returns and samples keep their prices;
     * e.g. reference 200 with 2% gives 196.
     */
    public void updateCashDiscountPrices() {
        for (OEDataRow item : cartItemList) {
            try {
                if(item.hasField("type") && item.getString("type").equalsIgnoreCase("normal") && item.hasField("product_uom_qty") && item.getInt("product_uom_qty")!= 0){
                    double price = item.getDouble("reference_price");

                    if(CashDiscountApplied)
                        item.put("price_unit", price-((CashDiscountPercentage*item.getDouble("reference_price"))/100));
                    else
                        item.put("price_unit", price);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An unset or inactive pricelist is ignored and pricelist_id keeps its value, which for a new
     * cart is 0 and makes ConfirmOrder write pricelist 1.
     */
    public void setupPricelist(int pricelistid) throws Exception {
        if (pricelistid > 0) {

            PricelistDB pricelistdb = new PricelistDB(context);
            OEDataRow pricelist_obj = pricelistdb.select(pricelistid);

            if(!pricelist_obj.hasField("active") || !pricelist_obj.getBoolean("active"))
                return;

            pricelist_id = pricelistid;
            pricelist_row = pricelist_obj;

            // Cash discount is enabled only when the pricelist allows it with a positive
            // percentage; the edit-mode initializer calls this before editmode is set, so loaded
            // orders also reach this branch.
            if(!editmode) {
                if (pricelist_obj.hasField("cash_discount") && pricelist_obj.getBoolean("cash_discount") && pricelist_obj.hasField("cash_discount_amt") && pricelist_obj.getDouble("cash_discount_amt") > 0) {

                    allowCashDiscount = true;
                    CashDiscountPercentage = pricelist_obj.getDouble("cash_discount_amt");
                }
            }else{
                allowCashDiscount = false;
                CashDiscountPercentage = 0;
            }
        }
    }

    /**
     * Compares the cart with the retailer's average value and item targets; differences are
     * rounded and truncated to whole numbers, and any positive gap shows the failed panel.
     */
    public void CalculateGreenCall() {
        if (greencall_layout != null) {
            int total_items = 0;

            double total_price = 0;

            LinearLayout achieved = (LinearLayout) greencall_layout.findViewById(R.id.greencall_achieved);
            LinearLayout failed = (LinearLayout) greencall_layout.findViewById(R.id.greencall_failed);

            ImageView cart_img = (ImageView) greencall_layout.findViewById(R.id.greencall_cart_img);

            TextView _item_price = (TextView) greencall_layout.findViewById(R.id.greencall_total_price);
            TextView _item_count = (TextView) greencall_layout.findViewById(R.id.greencall_total_items);
            TextView _failed_request = (TextView) greencall_layout.findViewById(R.id.greencall_description);
            TextView _retailer_abv = (TextView) greencall_layout.findViewById(R.id.greencall_avg_value);
            TextView _retailer_als = (TextView) greencall_layout.findViewById(R.id.greencall_avg_items);

            if (check_greencall) {
                greencall_layout.setVisibility(View.VISIBLE);

                total_price = TotalAmount;
                total_items = TotalItemCount;

                _retailer_als.setText(TertiaryProductSelector.round(retailer_als, 2).intValue() + "");
                _retailer_abv.setText(TertiaryProductSelector.round(retailer_abv, 2).intValue() + "");

                _item_count.setText(total_items + " items");
                _item_price.setText(MainActivity.currency_symbol + " " + total_price);

                // Example: target 500 and total 430.5 give 69, and target 5 items with 5 in the
                // cart gives 0, so the text reads "Add items worth 69 for GREEN CALL".
                int ugly_hack_diff_price = TertiaryProductSelector.round(retailer_abv - total_price, 2).intValue();
                int ugly_hack_diff_count = TertiaryProductSelector.round(retailer_als - total_items, 2).intValue();

                if (ugly_hack_diff_price > 0 || ugly_hack_diff_count > 0) {

                    failed.setVisibility(View.VISIBLE);
                    achieved.setVisibility(View.GONE);

                    cart_img.setColorFilter(context.getResources().getColor(R.color.colorYellow));

                    String display_text = "Add ";

                    // A count gap of 2 with no value gap gives "Add 2 more items for GREEN CALL";
                    // the font tags are rendered by Html.fromHtml.
                    if (ugly_hack_diff_count <= 0) {
                        _item_count.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    } else {

                        _item_count.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        display_text += "<font color=#41718c>" + ugly_hack_diff_count + "</font>";
                        display_text += " more ";
                    }

                    if (ugly_hack_diff_price <= 0) {
                        _item_price.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        display_text += "items ";
                    } else {
                        _item_price.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        display_text += "items worth ";
                        display_text += "<font color=#41718c>" + ugly_hack_diff_price + "</font>";
                        display_text += " ";
                    }
                    display_text += "for GREEN CALL";

                    _failed_request.setText(Html.fromHtml(display_text));
                } else {

                    achieved.setVisibility(View.VISIBLE);
                    failed.setVisibility(View.GONE);

                    cart_img.setColorFilter(context.getResources().getColor(R.color.colorGreen));
                    _item_count.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    _item_price.setTextColor(context.getResources().getColor(R.color.colorGreen));
                }
            } else {
                greencall_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prints or previews the order identified by the order_id field, using the taxes, scheme
     * discounts and untaxed amount from the last CalculateAllTaxes; the total argument passed on
     * is 0.
     */
    public void PrintOrder(String type , String companyImage , String companyAddress , int companyDescriptionFlag, String companyCompanyRegistry, String companyTaxRegistry,
                           String footerText, String reportFlag, Date sep_date) {


        String user= new AppScope(context).User().getUsername();
        PreferenceManager pref = new PreferenceManager(context);
        pref.getPrinter();
        double total=0;
        String order_mid = "";
        OEDataRow orderObject = null;
        // The order is reloaded only to read its mid for thermal printing; a failure leaves the
        // mid empty.
        try {
            orderObject = new TertiaryOrdersDB(context).select(order_id);
            order_mid = orderObject.getString("mid");
        }catch (Exception e){
            e.printStackTrace();
        }
        TertiaryPrintPreview stockmovement=null;
        // "android" and "share" open the same preview fragment and differ only in the mode string
        // passed; "thermal" prints at once and shows any error in a dialog.
        if(type.equalsIgnoreCase("android"))
        {
            stockmovement = new TertiaryPrintPreview(getProductList(),user,this.partner_name,sep_date, order_id,
                    total,context,"",reportFlag,
                    String.valueOf(this.UntaxedAmount), taxes, companyImage, companyAddress,companyDescriptionFlag,
                    companyCompanyRegistry ,companyTaxRegistry, footerText,qps_discounts,vps_discount) ;
            AppScope scope = new AppScope(context);
            scope.main().startChildFragment(stockmovement,null,true);
        }
        else if(type.equalsIgnoreCase("share"))
        {
            stockmovement = new TertiaryPrintPreview(getProductList(),user,this.partner_name,sep_date, order_id,
                    total,context,"share",reportFlag,
                    String.valueOf(this.UntaxedAmount), taxes, companyImage, companyAddress,companyDescriptionFlag,
                    companyCompanyRegistry ,companyTaxRegistry, footerText,qps_discounts,vps_discount) ;
            AppScope scope = new AppScope(context);
            scope.main().startChildFragment(stockmovement,null,true);
        }
        else if(type.equalsIgnoreCase("thermal"))
        {
            try {
            ThermalPrint thermal=new ThermalPrint(getProductList(),user,this.partner_name,sep_date, order_mid,
                    total,context,"thermal",reportFlag,
                    String.valueOf(this.UntaxedAmount),taxes,companyImage, companyAddress,companyDescriptionFlag,companyCompanyRegistry ,companyTaxRegistry, footerText,qps_discounts,vps_discount,"T");
            thermal.print();
            } catch (Exception e) {
                BaseFragment.ShowAlertDialog(context, "Error", e.getMessage());
            }

        }  else
            BaseFragment.ShowAlertDialog(context, "Error", "Printer not Found Please Check Your connectivity");
    }


    /**
     * Builds print lines of name, unit price as text, quantity and the product's mrp; any failure
     * is logged and the lines built so far are returned.
     */
    public ArrayList<Products> getProductList(){

        ArrayList<Products> pro_list = new ArrayList<>();
        try{
            if(this.cartItemList!=null && this.cartItemList.size()>0){

                for(OEDataRow item : this.cartItemList){

                    ProductsDB productsDB = new ProductsDB(context);

                    OEDataRow productObj = productsDB.select(item.getInt("product_id").intValue());

                    pro_list.add(new Products(item.getString("name")
                            ,item.getString("price_unit")
                            , item.getInt("product_uom_qty").intValue()
                            , productObj.getString("mrp")));

                }
            }
        }catch(Exception e){
            aLog.error(e);
        }
        return pro_list;
    }

    /**
     * True when any cart line carries the given scheme id; the parameter shadows the scheme_id
     * field, and an empty or null list gives false.
     */
    public boolean CheckSchemeUsed(int scheme_id){

        boolean is_used = false;

        try{
            if(this.cartItemList!=null && this.cartItemList.size()>0){
                for(OEDataRow item : this.cartItemList){
                    if (item.hasField("scheme_id") && item.getInt("scheme_id").equals(scheme_id)) {
                        is_used =  true;
                        break;

                    }
                }

            }
        }catch(Exception e){
            aLog.error(e);
        }
        return is_used;
    }

}
