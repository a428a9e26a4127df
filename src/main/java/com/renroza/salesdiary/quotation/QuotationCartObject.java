/*
 * Keeps one shared quotation cart. An Initialize overload builds it for a fresh quotation or
 * reloads a saved one by its mid, and getInstance returns that same object to every caller. The
 * AddProduct overloads turn product or order rows into cart rows in cartItemList, resolving price,
 * discount, tax master and extra attributes. ComputeTotal and CalculateAllTaxes derive line
 * subtotals and the sale and return totals, and refresh whichever total labels callers have
 * attached. ConfirmOrder saves the cart as a draft quotation with a beat activity and syncs it in
 * the background. PrintOrder sends the rows and totals to the print path that matches the print
 * type.
 */
package com.renroza.salesdiary.quotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.CurrencyHelper;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.bixolon.PrintBixolonData;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.escposprinter.PrintThermalData;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.print.BillOfSupplyPrintWebView;
import com.renroza.salesdiary.print.CustomPrintWebview;
import com.renroza.salesdiary.print.QuotationPrintWebView;
import com.renroza.salesdiary.print.ThermalBluetooth;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.productionorder.ProductionOrderItemsDB;
import com.renroza.salesdiary.productionorder.ProductionOrdersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.util.MathHelper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to Track order in creation time
 *
 */

public class QuotationCartObject {
    /**
     * Prefix for the debug log line written at the start of the full AddProduct.
     */
    public static final String TAG = "QuotationCartObject";
    /**
     * The catch blocks that report through this logger pass the exception message plus the method
     * name and line number of the first stack frame.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(QuotationCartObject.class);

    /**
     * Set by both Initialize overloads. Used for every database object, feature check, toast and
     * inflater in the cart, so it must be set before any other method runs.
     */
    public Context context = null;

    /**
     * These printer helpers are static so the popups can reach them. PrintOrder clears all three
     * and then builds the ones its branch needs, and sharePopup calls the static PrintBixolonData
     * helper directly when a template names that printer.
     */
    public static PrintBixolonData bixolonPrinter;
    public static PrintThermalData printThermalData;
    public static ThermalPrint thermalPrint;

    // Static Object to track order creation.
    private static QuotationCartObject singleCartInstance = null;

    /**
     * GETTER OF STATIC OBJECT
     */
    public static synchronized QuotationCartObject getInstance() {
        // Returns null until one of the Initialize overloads has run, and again after
        // NullifyCartObject.
        return singleCartInstance;
    }

    /**
     * Drops the shared cart so getInstance returns null; unlike getInstance and Initialize it is
     * not synchronized.
     */
    public static void NullifyCartObject() {
        singleCartInstance = null;
    }

    /**
     * Starts a new quotation cart for a retailer. order_mid stays empty, so later GetOrderFromMID
     * calls return null and ConfirmOrder creates a new row. The whole body is wrapped in one try,
     * so a setup failure is only logged and the partly filled instance is still returned.
     */
    public static synchronized QuotationCartObject Initialize(Context context, OEDataRow retailerObject, int beatplanid,
                                                         int beatscheduleid, String mid, int territoryId, int macrodavisionID, int beatScheduleID,
                                                         Bundle bundle, boolean uv, String type) {
        // Each call replaces the shared cart with a new instance; code still holding the previous
        // reference no longer sees the cart that getInstance returns.
        singleCartInstance = new QuotationCartObject();
        try {
            singleCartInstance.retailerObject = retailerObject;
            singleCartInstance.context = context;
            singleCartInstance.beatplanid = beatplanid;
            singleCartInstance.beatscheduleid = beatscheduleid;
            singleCartInstance.vansale_mid = mid;
            // A failure reading the retailer's id or name jumps to the outer catch, and every
            // field below keeps its default value.
            singleCartInstance.partner_id = retailerObject.getInt("id");
            // This retailer Name
            singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
            //production order db init
            singleCartInstance.poOrderDB = new ProductionOrdersDB(context);
            singleCartInstance.poOrderItemsDB = new ProductionOrderItemsDB(context);

            singleCartInstance.confirmation_status = "new";
            singleCartInstance.time = OEDate.getDate();
            singleCartInstance.cartItemList = new ArrayList<>();
            singleCartInstance.stockItemList = new ArrayList<>();
            singleCartInstance.territory_id = territoryId;
            singleCartInstance.distributor_id = macrodavisionID;
            singleCartInstance.bundle = bundle;
            singleCartInstance.uv = uv;
            singleCartInstance.type = type;
            // type is assigned on the line before, which this check depends on; strict tax master
            // mode is on only for type S with the strict-tax feature installed.
            singleCartInstance.TAX_MASTER_STRICT = ModulesConfig.IsInstalled("feature_secondary_tax_strict", context) && singleCartInstance.type.equalsIgnoreCase("S");

            // A distributor row is loaded only for a positive id; with zero or less,
            // distributor_obj stays null.
            if (macrodavisionID > 0) {
                DistributorDB macroMasterDB = new DistributorDB(context);
                singleCartInstance.distributor_obj = macroMasterDB.select(macrodavisionID);
            }

            // Green-call targets are read only when that feature is installed and the cart belongs
            // to a beat plan.
            if (ModulesConfig.IsInstalled("feature_greencall", context) && beatplanid > 0) {
                double deviation = 0;
                try {
                    OEDataRow appConfig = new ApplicationDB(context).select().get(0);
                    // This overload takes the increment from greencall_increment; the edit
                    // overload reads activity_deviation instead.
                    if (appConfig.hasField("greencall_increment")) {
                        deviation = appConfig.getInt("greencall_increment");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Turns the increment percentage into a multiplier: an increment of 10 gives
                    // (10 + 100) / 100 = 1.1, so an abv of 500 becomes 550. An increment of zero
                    // keeps the multiplier at 1.
                    double deviationPercentage = 1;
                    if (deviation != 0) {
                        deviationPercentage = (deviation + 100) / 100;
                    }

                    // Reads the beat-plan retailer row for this retailer and plan. An empty result
                    // makes get(0) throw, which the surrounding catch absorbs, leaving green-call
                    // checking off.
                    List<OEDataRow> bprLst = new BeatPlanRetailerDB(context).selectRaw("retailer_id="+singleCartInstance.partner_id+" and beat_plan_id="+singleCartInstance.beatplanid);
                    OEDataRow bpr = bprLst.get(0);
                    if (bpr.hasField("abv") && bpr.hasField("als")) {
                        singleCartInstance.retailer_abv = bpr.getDouble("abv") * deviationPercentage;
                        singleCartInstance.retailer_als = bpr.getDouble("als") * deviationPercentage;
                        // Green-call checking is switched on only when both scaled targets are
                        // above zero.
                        if (singleCartInstance.retailer_als > 0 && singleCartInstance.retailer_abv > 0) {
                            singleCartInstance.check_greencall = true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // getStackTrace()[0] names the method and line where the exception was raised.
            aLog.performLogging("Cart Initialize", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
        return singleCartInstance;
    }

    /**
     * Reopens a saved quotation identified by orderMID for editing. The order header values, saved
     * lines and scheme state are copied into a fresh shared instance. Setup failures are logged,
     * and the partly filled instance is still returned.
     */
    public static synchronized QuotationCartObject Initialize(Context context, OEDataRow retailerObject, int beatplanid,
                                                         int beatscheduleid, String vansaleMID, String orderMID, int macrodavisionsID, int territoryId) {
        singleCartInstance = new QuotationCartObject();
        try {
            // editmode starts false here, so the distributor check in the full AddProduct stays
            // off unless a caller turns it on.
            singleCartInstance.editmode = false;
            singleCartInstance.role_vansales = ModulesConfig.IsInstalled("role_vansales", context);
            singleCartInstance.retailerObject = retailerObject;
            singleCartInstance.context = context;
            singleCartInstance.beatplanid = beatplanid;
            singleCartInstance.beatscheduleid = beatscheduleid;
            singleCartInstance.vansale_mid = vansaleMID;
            singleCartInstance.partner_id = retailerObject.getInt("id");
            singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
            //production order db init
            singleCartInstance.poOrderDB = new ProductionOrdersDB(context);
            singleCartInstance.poOrderItemsDB = new ProductionOrderItemsDB(context);
            singleCartInstance.order_mid = orderMID;
            singleCartInstance.confirmation_status = "new";
            singleCartInstance.time = OEDate.getDate();
            singleCartInstance.stockItemList = new ArrayList<>();
            // An empty Bundle is used, so the reorder branches in the row-based AddProduct and the
            // called_from and visit_id checks in ConfirmOrder find none of their keys.
            singleCartInstance.bundle = new Bundle();
            singleCartInstance.TAX_MASTER_STRICT = ModulesConfig.IsInstalled("feature_secondary_tax_strict", context) && singleCartInstance.type.equalsIgnoreCase("S");

            // GetOrderFromMID returns null for an empty mid, and every read of order below guards
            // against that null.
            OEDataRow order = GetOrderFromMID(context, orderMID);
            // The saved order's territory wins when it differs from the one passed in; otherwise
            // the passed territoryId is used.
            if (order != null && order.hasField("territory_id") && order.getM2ORecord("territory_id").getID() != territoryId) {
                singleCartInstance.territory_id = order.getM2ORecord("territory_id").getID();
            } else {
                singleCartInstance.territory_id = territoryId;
            }

            if (order != null && order.hasField("supplier_territory_id")) {
                singleCartInstance.supplier_territory_id = order.getM2ORecord("supplier_territory_id").getID();
            }

            if (order != null) {
                singleCartInstance.special_instructions = order.getString("note");
                singleCartInstance.poNumber = order.getString("po");
                singleCartInstance.order_type = order.getString("order_type");
                // the saved lines, as the selector puts them in the cart: one unit at the quote
                JSONArray lines = order.hasField("line_json") ? order.getJSONArray("line_json") : new JSONArray();
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject saved = lines.getJSONObject(i);
                    OEDataRow line = new OEDataRow();
                    line.put("type", "normal");
                    line.put("product_uom_qty", 1);
                    line.put("price_unit", saved.getString("quote_amount"));
                    line.put("quote_amount", saved.getString("quote_amount"));
                    // A missing discount is stored as the string 0, so these restored lines always
                    // have a parseable discount for the BigDecimal arithmetic in ComputeTotal and
                    // CalculateAllTaxes.
                    line.put("discount", saved.optString("discount", "0"));
                    singleCartInstance.cartItemList.add(line);
                }
            }

            // With the visit-frequency or must-visit feature, uv comes from the saved order and
            // defaults to true. Otherwise uv is false for a scheduled visit (a non-zero
            // beatscheduleid) and true for an unscheduled one.
            if (ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context) || ModulesConfig.IsInstalled("feature_show_must_visit", context)) {
                if (order != null && order.hasField("uv")) {
                    singleCartInstance.uv = order.getBoolean("uv");
                }else{
                    singleCartInstance.uv = true;
                }
            } else {
                if(singleCartInstance.beatscheduleid != 0 ) {
                    singleCartInstance.uv = false;
                }else{
                    singleCartInstance.uv = true;
                }
            }

            singleCartInstance.distributor_id = macrodavisionsID;
            if (macrodavisionsID > 0) {
                singleCartInstance.distributor_obj = new DistributorDB(context).select(macrodavisionsID);
            }

            // A saved scheme_id marks the scheme as applied and restores its discount. Without
            // one, all three scheme fields are reset.
            if (order != null && order.hasField("scheme_id")) {
                singleCartInstance.scheme_id = order.getM2ORecord("scheme_id").getID();
                singleCartInstance.vpsApplied = true;
                singleCartInstance.vps_discount = order.getDouble("scheme_discount");
            } else {
                singleCartInstance.scheme_id = 0;
                singleCartInstance.vpsApplied = false;
                singleCartInstance.vps_discount = 0;
            }

            // The stored bill and return file paths are carried over only when the saved order has
            // them.
            if (order != null && order.hasField("bill_local_path")) {
                singleCartInstance.local_file_path = order.getString("bill_local_path");
            }

            if (order != null && order.hasField("return_local_path")) {
                singleCartInstance.return_local_path = order.getString("return_local_path");
            }

            // scheme_discount is read again on its own, so the stored discount is restored even
            // when the order has no scheme_id.
            if(order != null && order.hasField("scheme_discount")){
                singleCartInstance.vps_discount = order.getDouble("scheme_discount");
            }

            // The delivery and delivered dates are restored only when their features are installed
            // and the order holds the field.
            if (ModulesConfig.IsInstalled("feature_delivery_date", context) && order != null && order.hasField("date_delivery")){
                singleCartInstance.delivery_date = order.getString("date_delivery");
            }

            if(ModulesConfig.IsInstalled("feature_pick_delivered_date", context) && order != null && order.hasField("date_delivered")){
                singleCartInstance.delivered_date = order.getString("date_delivered");
            }

            // Same green-call setup as the new-cart overload, except that the increment comes from
            // activity_deviation.
            if (ModulesConfig.IsInstalled("feature_greencall", context) && beatplanid > 0) {
                double deviation = 0;
                try {
                    OEDataRow appConfig = new ApplicationDB(context).select().get(0);
                    if (appConfig.hasField("activity_deviation")) {
                        deviation = appConfig.getInt("activity_deviation");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    double deviationPercentage = 1;
                    if (deviation != 0) {
                        deviationPercentage = (deviation + 100) / 100;
                    }

                    List<OEDataRow> bprLst = new BeatPlanRetailerDB(context).selectRaw("retailer_id="+singleCartInstance.partner_id+" and beat_plan_id="+singleCartInstance.beatplanid);
                    OEDataRow bpr = bprLst.get(0);
                    if (bpr.hasField("abv") && bpr.hasField("als")) {
                        singleCartInstance.retailer_abv = bpr.getDouble("abv") * deviationPercentage;
                        singleCartInstance.retailer_als = bpr.getDouble("als") * deviationPercentage;
                        if (singleCartInstance.retailer_als > 0 && singleCartInstance.retailer_abv > 0) {
                            singleCartInstance.check_greencall = true;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Computes line subtotals and totals for the restored lines at once, so TotalAmount
            // and TotalItemCount match the cart before it is shown.
            singleCartInstance.CalculateAllTaxes(false);
        } catch (Exception e) {
            aLog.performLogging("Cart Initialize", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
        return singleCartInstance;
    }

    /**
     * Looks up a saved quotation by mid. An empty mid skips the query and returns null, while a
     * null mid throws, because equalsIgnoreCase is called on it.
     */
    public static OEDataRow GetOrderFromMID(Context context, String MID) throws Exception {

        OEDataRow order = null;
        if (!MID.equalsIgnoreCase("")) {
            QuotationDB orderDB = new QuotationDB(context);
            order = orderDB.select(MID);
        }
        return order;
    }

    /**
     * Removes all Promotional and VPS related items from the cart.
     */
    public void clearQPSandVPS() {
        // Promo lines that already carry a saved id other than 0 are kept with quantity 0, and
        // unsaved promo lines are dropped. Every other line loses its scheme discount, scheme id
        // and used flag.
        List<OEDataRow> itemsToBeRemoved = new ArrayList<>();
        for (OEDataRow item : cartItemList) {
            if (item.hasField("type") && item.getString("type").equalsIgnoreCase("promo")) {
                if (item.hasField("id") && !item.getString("id").equalsIgnoreCase("0")) {
                    item.put("product_uom_qty", 0);
                } else {
                    itemsToBeRemoved.add(item);
                }
            } else {
                item.put("scheme_discount", 0);
                item.put("scheme_id", 0);
                item.put("scheme_used", false);
            }
        }
        if (itemsToBeRemoved.size() > 0) {
            cartItemList.removeAll(itemsToBeRemoved);
            //IMP : DONT TRY TO REMOVE THE ITEM USING A LOOP AS IT WILL CAUSE ConcurrentModificationException
        }
        // When the applied scheme is marked non-taxable, every line's discount is also set to
        // zero. A failed scheme lookup leaves the discounts as they are.
        if (scheme_id > 0 && vpsApplied) {
            try {
                OEDataRow scheme = new SaleSchemeDB(context).select(scheme_id);
                if (scheme.hasField("taxable") && !scheme.getBoolean("taxable")) {
                    for (OEDataRow row : cartItemList) {
                        row.put("discount", 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The cart-level scheme state is cleared whether or not the scheme lookup above succeeded.
        scheme_id = 0;
        vpsApplied = false;
        vps_discount = 0;
    }

    /**
     * The cart rows. The pricing, printing and saving methods read and change these OEDataRow
     * objects in place, and treat them differently by their type field: normal, return, promo or
     * damaged.
     */
    public List<OEDataRow> cartItemList = new ArrayList<>();
    public String confirmation_status = "new";
    public Integer productCreditDays;

    /**
     * Populate Products based on an order row
     */
    public void populateCartItemlist(List<OEDataRow> orderRows, int macrodavisionID) {
        // Replaces the cart with rows rebuilt from saved order lines. Each line is reloaded
        // through its product and passed to the full AddProduct, which appends it; lines that
        // AddProduct refuses are not added.
        cartItemList = new ArrayList<>();
        for (OEDataRow item : orderRows) {
            OEDataRow orderItem = item;
            OEDataRow product = orderItem.getM2ORecord("product_id").browse();
            int foc_product_id = 0;
            try {
                if (orderItem.hasField("foc_product_id")) {
                    foc_product_id = orderItem.getM2ORecord("foc_product_id").getID();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            float scheme_discount = 0;
            if (orderItem.hasField("scheme_discount")) {
                scheme_discount = orderItem.getFloat("scheme_discount");
            }
            int taxmaster_id = 0;
            int scheme_id = 0;
            // Tax master priority: the order line's own value first; else the territory product
            // row, when exactly one row matches this territory and product; else the product's
            // default. A lookup failure leaves 0.
            if (orderItem.hasField("taxmaster_id")) {
                taxmaster_id = orderItem.getM2ORecord("taxmaster_id").getID();
            } else {
                OEDataRow territoryDetailItem = new OEDataRow();
                try {
                    List<OEDataRow> territoryDetailItems = new TerritoryProductDB(context).selectRaw("territory_id = " + territory_id + " and product_id = " + orderItem.getM2ORecord("product_id").getValue());
                    if (territoryDetailItems != null && territoryDetailItems.size() == 1) {
                        territoryDetailItem = territoryDetailItems.get(0);
                    }
                    if (territoryDetailItem != null && territoryDetailItem.hasField("taxmaster_id")) {
                        taxmaster_id = territoryDetailItem.getM2ORecord("taxmaster_id").getID();
                    } else {
                        if (product.hasField("taxmaster_id")) {
                            taxmaster_id = product.getM2ORecord("taxmaster_id").getID();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (orderItem.hasField("scheme_id")) {
                scheme_id = orderItem.getM2ORecord("scheme_id").getID();
            }

            String image = "";
            try {
                if (product.hasField("image_small")) {
                    image = product.getString("image_small");
                } else if (product.hasField("image")) {
                    image = product.getString("image");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For a return line the quantity sign is flipped here. The full AddProduct flips
            // return quantities again when storing them, so a saved value of 3 is passed as -3 and
            // stored as 3.
            int qty = orderItem.getInt("product_uom_qty");
            if (orderItem.hasField("type")) {
                if (orderItem.getString("type").equalsIgnoreCase("return")) {
                    qty = qty * -1;
                }
            }

            int replacement_reason_id = 0;
            if (orderItem.hasField("replacement_reason_id"))
                replacement_reason_id = orderItem.getM2ORecord("replacement_reason_id").getID();

            double extra_margin = 0;
            if (product.hasField("extra_margin")) {
                extra_margin = product.getDouble("extra_margin");
            }

            double spr_margin = 0;
            double fixed_cost = 0;
            if (orderItem.hasField("fixed_cost")) {
                fixed_cost = orderItem.getDouble("fixed_cost");
            }

            // t_mrp is used when it is present and positive; otherwise the plain mrp is used.
            double total_mrp = 0;
            if (product.hasField("t_mrp") && product.getDouble("t_mrp") > 0) {
                total_mrp = product.getDouble("t_mrp");
            } else {
                total_mrp = product.getDouble("mrp");
            }
            double tax_source = 0;
            if (product.hasField("tax_source")) {
                tax_source = product.getDouble("tax_source");
            }

            double purchase_price = 0;
            if (product.hasField("purchase_price")) {
                purchase_price = product.getDouble("purchase_price");
            }

            // With the SPR module installed, the product's spr_margin wins. Otherwise the d_com
            // entry of the line's config_json is used, and a parse error leaves 0.
            if (ModulesConfig.IsInstalled("module_spr", context)) {
                if (product.hasField("spr_margin")) {
                    spr_margin = product.getDouble("spr_margin");
                } else {
                    if(orderItem.hasField("config_json")) {
                        try {
                            JSONObject object = new JSONObject(orderItem.getString("config_json"));
                            if(object.has("d_com")){
                                spr_margin = object.getDouble("d_com");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            int prod_template_id = product.getM2ORecord("product_tmpl_id").getID();

            // The extra attributes start from the line's saved config_json and end up in the cart
            // row under others.
            JSONObject object = new JSONObject();
            if (orderItem.hasField("config_json"))
                object = orderItem.getJSON("config_json");

            if(product.hasField("attribute_json")){
                try {
                    JSONObject attributeObject = new JSONObject(product.getString("attribute_json"));
                    double unitMeasure = 1.0;
                    if(attributeObject.has("Unit Measure")){
                        unitMeasure = attributeObject.getDouble("Unit Measure");
                    }
                    // The card rate is the price per unit measure: a lst_price of 120 with a Unit
                    // Measure of 4 gives 30. A cardRate already in config_json takes precedence,
                    // and unitMeasure is stored only when the attribute exists.
                    double cardRate = product.getDouble("lst_price") / unitMeasure;
                    if(object.has("cardRate")){
                        cardRate = object.getDouble("cardRate");
                    }

                    object.put("cardRate", cardRate);
                    if(attributeObject.has("Unit Measure")){
                        object.put("unitMeasure", attributeObject.getDouble("Unit Measure"));
                    }

                    if(product.hasField("updatedCardRate")){
                        // The updated card rate is only applied when a unit measure is present
                        attributeObject.getDouble("Unit Measure");
                        object.put("cardRate", product.getDouble("updatedCardRate"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            try {
                if(product.hasField("volume"))
                    object.put("volume", product.getDouble("volume"));

                if(product.hasField("weight"))
                    object.put("weight", product.getDouble("weight"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reward lines pass their rewards value, so the full AddProduct stores the scheme
            // under reward_scheme_id. Ordinary lines pass 0 and keep the scheme as scheme_id.
            if (orderItem.hasField("rewards") && orderItem.getInt("rewards") > 0) {
                AddProduct(orderItem.getString("mid"), orderItem.getInt("id"), image, orderItem.getString("name"),
                        product.getInt("id"), product.getString("default_code"),
                        orderItem.getDouble("price_unit"), orderItem.getM2ORecord("product_uom").getID(), qty,
                        macrodavisionID, orderItem.getBoolean("foc"), foc_product_id, orderItem.getString("type"), taxmaster_id, orderItem.getFloat("discount"),
                        scheme_id, replacement_reason_id, orderItem.getInt("rewards"), orderItem.getString("UOMName"), scheme_discount,
                        extra_margin, fixed_cost, total_mrp, tax_source, prod_template_id, purchase_price, spr_margin, object);
            } else {
                AddProduct(orderItem.getString("mid"), orderItem.getInt("id"), image, orderItem.getString("name"),
                        product.getInt("id"), product.getString("default_code"),
                        orderItem.getDouble("price_unit"), orderItem.getM2ORecord("product_uom").getID(), qty,
                        macrodavisionID, orderItem.getBoolean("foc"), foc_product_id, orderItem.getString("type"), taxmaster_id, orderItem.getFloat("discount"),
                        scheme_id, replacement_reason_id, 0, orderItem.getString("UOMName"), scheme_discount,
                        extra_margin, fixed_cost, total_mrp, tax_source, prod_template_id, purchase_price, spr_margin, object);
            }
        }
    }

    /**
     * Added a Product to the Cart
     */
    public void AddProduct(OEDataRow orderItem, Float price, int uomID, int qty, boolean foc, int focID, int distributorID,
                           String type, Float discount, int schemeID, int replacementReasonID, String uomName, Float schemeDiscount) {
        // Builds a cart row from a product record. It takes the image, percent_price and cost
        // fields from the row, picks the price and discount for the active discount feature,
        // assembles the others JSON and picks a tax master. It then delegates to the full
        // AddProduct with an empty order mid and line id 0. percent_price is stored on the cart
        // object here and copied onto the row by the full AddProduct, so it must be set before
        // that call.
        String image = "";
        try {
            if (orderItem.hasField("image_small")) {
                image = orderItem.getString("image_small");
            } else if (orderItem.hasField("image")) {
                image = orderItem.getString("image");
            }

            if (orderItem.hasField("percent_price")) {
                this.percent_price = orderItem.getString("percent_price");
            } else {
                this.percent_price = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        double extra_margin = 0;
        if (orderItem.hasField("extra_margin")) {
            extra_margin = orderItem.getDouble("extra_margin");
        }

        double fixed_cost = 0;
        if (orderItem.hasField("fixed_cost")) {
            fixed_cost = orderItem.getDouble("fixed_cost");
        }

        double total_mrp = 0;
        if (orderItem.hasField("t_mrp") && orderItem.getDouble("t_mrp") > 0) {
            total_mrp = orderItem.getDouble("t_mrp");
        } else {
            total_mrp = orderItem.getDouble("mrp");
        }

        double tax_source = 0;
        if (orderItem.hasField("tax_source")) {
            tax_source = orderItem.getDouble("tax_source");
        }

        double purchase_price = 0;
        if (orderItem.hasField("purchase_price")) {
            purchase_price = orderItem.getDouble("purchase_price");
        }

        // Price and discount actually added to the cart, depending on the discount features
        Float cartPrice;
        Float cartDiscount;
        // With feature_mrp_discount, an mrp_discount on the product prices the row at MRP with
        // that discount. A reorder (bundle key reorder) whose product has a discount also prices
        // at MRP, using that discount. Otherwise the caller's price and discount are used. bundle
        // must be non-null on these paths.
        if (ModulesConfig.IsInstalled("feature_mrp_discount", context)) {
            if (orderItem.hasField("mrp_discount")) {
                cartDiscount = orderItem.getFloat("mrp_discount");
                cartPrice = (float) total_mrp;
            } else if (!bundle.containsKey("reorder") || !orderItem.hasField("discount")) {
                cartPrice = price;
                cartDiscount = discount;
            } else {
                cartDiscount = orderItem.getFloat("discount");
                cartPrice = (float) total_mrp;
            }
        } else if (ModulesConfig.IsInstalled("feature_price_value_discount", context)) {
            if (orderItem.hasField("mrp_discount")) {
                float unitMeasure;
                try {
                    if (orderItem.hasField("attribute_json")) {
                        JSONObject attributeObject = orderItem.getJSON("attribute_json");
                        if (attributeObject != null && attributeObject.has("Unit Measure")) {
                            unitMeasure = Float.parseFloat(attributeObject.getDouble("Unit Measure") + "");
                        } else {
                            unitMeasure = 1.0f;
                        }
                    } else {
                        unitMeasure = 1.0f;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    unitMeasure = 1.0f;
                }
                // Turns a value discount per unit measure into a percentage of the list price: an
                // mrp_discount of 3, a Unit Measure of 2 and a lst_price of 60 give 3 × 2 × 100 /
                // 60 = 10 percent. The price stays as passed.
                cartDiscount = orderItem.getFloat("mrp_discount") * unitMeasure * 100.0f / orderItem.getFloat("lst_price");
                cartPrice = price;
            } else if (!bundle.containsKey("reorder") || !orderItem.hasField("discount")) {
                cartPrice = price;
                cartDiscount = discount;
            } else {
                cartDiscount = orderItem.getFloat("discount");
                cartPrice = price;
            }
        } else {
            cartPrice = price;
            cartDiscount = discount;
        }

        double spr_margin = 0;
        if (orderItem.hasField("spr_margin") && ModulesConfig.IsInstalled("module_spr", context)) {
            spr_margin = orderItem.getDouble("spr_margin");
        }

        int prod_template_id = orderItem.getM2ORecord("product_tmpl_id").getID();

        JSONObject object = new JSONObject();
        try {
            double unitMeasure = 1.0;
            if(orderItem.hasField("attribute_json")){
                JSONObject attributeObject = new JSONObject(orderItem.getString("attribute_json"));
                if(attributeObject.has("Unit Measure")){
                    unitMeasure = attributeObject.getDouble("Unit Measure");
                }
            }
            // The card rate here is lst_price divided by Unit Measure (1 when absent).
            // updatedCardRate is stored under its own key instead of replacing cardRate as
            // populateCartItemlist does.
            double cardRate = orderItem.getDouble("lst_price") / unitMeasure;

            object.put("cardRate", cardRate);
            object.put("unitMeasure", unitMeasure);
            if(orderItem.hasField("updatedCardRate")){
                object.put("updatedCardRate", orderItem.getDouble("updatedCardRate"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            if(orderItem.hasField("volume"))
                object.put("volume", orderItem.getDouble("volume"));

            if(orderItem.hasField("weight"))
                object.put("weight", orderItem.getDouble("weight"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tax master priority: a positive territory_taxmaster_id, then a positive taxmaster_id
        // relation, else 0. The full AddProduct can still reset it to 0, depending on the cart
        // type and tax feature.
        if (orderItem.hasField("territory_taxmaster_id") && orderItem.getInt("territory_taxmaster_id") > 0) {
            AddProduct("", 0, image, orderItem.getString("name"),
                    orderItem.getInt("id"), orderItem.getString("default_code"),
                    cartPrice, uomID, qty, distributorID, foc, focID, type, orderItem.getInt("territory_taxmaster_id"), cartDiscount,
                    schemeID, replacementReasonID,0, uomName, schemeDiscount,
                    extra_margin, fixed_cost, total_mrp, tax_source, prod_template_id, purchase_price, spr_margin, object);
        } else if (orderItem.hasField("taxmaster_id") && orderItem.getM2ORecord("taxmaster_id").getID() > 0) {
            AddProduct("", 0, image, orderItem.getString("name"),
                    orderItem.getInt("id"), orderItem.getString("default_code"),
                    cartPrice, uomID, qty, distributorID, foc, focID, type, orderItem.getM2ORecord("taxmaster_id").getID(), cartDiscount,
                    schemeID, replacementReasonID,0, uomName, schemeDiscount,
                    extra_margin, fixed_cost, total_mrp, tax_source, prod_template_id, purchase_price, spr_margin, object);
        } else {
            AddProduct("", 0, image, orderItem.getString("name"),
                    orderItem.getInt("id"), orderItem.getString("default_code"),
                    cartPrice, uomID, qty, distributorID, foc, focID, type, 0, cartDiscount,
                    schemeID, replacementReasonID,0, uomName, schemeDiscount,
                    extra_margin, fixed_cost, total_mrp, tax_source, prod_template_id, purchase_price, spr_margin, object);
        }

    }

    /**
     * Appends one fully resolved row to cartItemList, or shows a toast and returns without adding
     * anything. Rows get price_unit, quote_amount and reference_price all equal to price, zero
     * totals until CalculateAllTaxes runs, and category, template and brand ids from the product
     * table. Any exception is logged and the row is not added.
     */
    public void AddProduct(String orderID, int orderLineID, String image, String productName,
                           int id, String defaultCode,
                           double price, int uomID, int quantity,
                           long macroMasterID, boolean foc, int focID, String type,
                           int taxID, Float discount,int schemeID, int replacementReasonID, int reardsId, String uomName, float schemeDiscount,
                           double extra_margin, double fixed_cost, double total_mrp, double tax_source, int prod_template_id, double purchase_price, double spr_margin, JSONObject object) {
        if (BaseLogger.isDebugEnabled()) aLog.info(TAG + ".Add Product()");
        try {

            // When the sample-parent feature for the cart type is installed, a free (foc) row
            // needs a parent item in focID. Type S uses feature_sample_parent_link and type P uses
            // feature_primary_sample_parent_link; the type is read from the shared instance.
            if(singleCartInstance.type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_sample_parent_link", context)) {
                if (foc) {
                    if (focID == 0) {
                        //user chose this item as a sample item but didnt relate a parent item
                        Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            } else {
                if(singleCartInstance.type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_primary_sample_parent_link", context)) {
                    if (foc) {
                        if (focID == 0) {
                            //user chose this item as a sample item but didnt relate a parent item
                            Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }

            // In edit mode, a product whose distributor differs from the saved order's distributor
            // is refused. With an empty order_mid the order is null and the check is skipped.
            OEDataRow order = GetOrderFromMID(context, order_mid);
            if (editmode && macroMasterID > 0 && order != null) {
                if (order.hasField("distributor_id")) {
                    if (order.getM2ORecord("distributor_id").getID() != macroMasterID) {
                        Toast.makeText(context, "The product you have selected does not belong to the distributor of this order", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            OEDataRow orderItem = new OEDataRow();
            OEDataRow orderObject = null;
            // A non-zero line id marks a row being reloaded. The saved line is fetched from the
            // item table for the cart type (P, T, M, otherwise the secondary order items) to carry
            // over reusable and delivered quantities and, further down, its discount.
            if (orderLineID != 0) {
                orderItem.put("id", orderLineID);
                if(singleCartInstance.type.equalsIgnoreCase("P")) {
                    orderObject = (new PrimaryOrderItemsDB(context).select(orderLineID));
                } else if(singleCartInstance.type.equalsIgnoreCase("T")) {
                    orderObject = (new TertiaryOrderItemsDB(context).select(orderLineID));
                } else if(singleCartInstance.type.equalsIgnoreCase("M")) {
                    orderObject = (new ProductionOrderItemsDB(context).select(orderLineID));
                }else {
                    orderObject = (new OrderItemDB(context).select(orderLineID));
                }

                if (orderObject.hasField("reusable_qty") && orderObject.getInt("reusable_qty") > 0)
                    orderItem.put("reusable_qty", orderObject.getInt("reusable_qty"));

                if (orderObject.hasField("qty_delivered")) {
                    orderItem.put("qty_delivered", orderObject.getInt("qty_delivered"));
                }
            }
            ProductUomDB productUomDB = new ProductUomDB(context);
            OEDataRow uom = productUomDB.select(uomID);
            ProductsDB productsDB = new ProductsDB(context);
            OEDataRow prod = productsDB.select(id);

            if (!orderID.equalsIgnoreCase(""))
                orderItem.put("mid", orderID);
            orderItem.put("product_uom_qty", quantity);
            // correct_uom holds the factor_inv of the chosen UOM for this row.
            orderItem.put("correct_uom", uom.getInt("factor_inv"));
            orderItem.put("name", productName);
            orderItem.put("type", type);

            if (type.equalsIgnoreCase("return")) {
                orderItem.put("product_uom_qty", quantity * -1);
                orderItem.put("price_unit", price);
            } else {
                orderItem.put("price_unit", price);
            }
            orderItem.put("quote_amount", price);
            orderItem.put("price_total", 0);
            orderItem.put("price_subtotal", 0);
            orderItem.put("reference_price", price);

            orderItem.put("categ_id", prod.getM2ORecord("categ_id").getID());
            orderItem.put("product_tmpl_id", prod.getM2ORecord("product_tmpl_id").getID());
            orderItem.put("brand_id", prod.getM2ORecord("brand_id").getID());

            orderItem.put("image", image);
            orderItem.put("UOMName", uomName);
            orderItem.put("state", "draft");
            OEDataRow currentOrder = GetOrderFromMID(context, order_mid);
            if (currentOrder != null)
                orderItem.put("order_id", currentOrder.getInt("id"));
            orderItem.put("product_id", id);
            orderItem.put("product_uom", uomID);
            orderItem.put("default_code", defaultCode);
            orderItem.put("foc", foc);

            orderItem.put("distributor_id", macroMasterID);

            if (object != null) {
                orderItem.put("others", object);
            }

            // The tax master is kept only when the cart type and its tax feature match and the id
            // is positive: S needs feature_secondary_tax and P needs feature_primary_tax. Every
            // other case stores 0.
            if (!singleCartInstance.type.equalsIgnoreCase("S") || !ModulesConfig.IsInstalled("feature_secondary_tax", context) || taxID <= 0) {
                //taxmaster when there's no tax module is simply set to 0
                if (!singleCartInstance.type.equalsIgnoreCase("P") || !ModulesConfig.IsInstalled("feature_primary_tax", context) || taxID <= 0) {
                    orderItem.put("taxmaster_id", 0);
                } else {
                    orderItem.put("taxmaster_id", taxID);
                }
            } else {
                orderItem.put("taxmaster_id", taxID);
            }

            if (prod_template_id > 0)
                orderItem.put("prod_template_id", prod_template_id);

            /**
             * Check Condition for Foc and replacement
             */
            if (foc || replacementReasonID > 0) {
                // foc_product_id keeps focID only for free items or replacements; all other rows
                // store 0.
                orderItem.put("foc_product_id", focID);
            } else {
                orderItem.put("foc_product_id", 0);
            }

            if (type.equalsIgnoreCase("damaged") && replacementReasonID != 0)
                orderItem.put("replacement_reason_id", replacementReasonID);

            if (reardsId > 0) {
                orderItem.put("reward", reardsId);
            }

            // A positive discount wins; with none, the product's extra_margin becomes the
            // discount, so a discount of 0 with an extra_margin of 5 stores 5. discount must not
            // be null, because it is unboxed here.
            if (discount > 0) {
                orderItem.put("discount",discount);
            } else {
                orderItem.put("discount", extra_margin);
            }

            orderItem.put("fixed_cost", fixed_cost);
            orderItem.put("mrp", total_mrp);
            orderItem.put("tax_source", tax_source);
            orderItem.put("scheme_discount", schemeDiscount);

            // Reward rows keep the scheme under reward_scheme_id and get no scheme_id, so
            // CheckSchemeUsed and promoProductInCart do not match them by scheme.
            if (reardsId > 0)
                orderItem.put("reward_scheme_id", schemeID);
            else
                orderItem.put("scheme_id", schemeID);

            // scheme_code is added only for a non-zero scheme that the lookup finds; a failed
            // lookup leaves it unset.
            if(schemeID != 0) {
                try {
                    SaleSchemeDB schemeDB = new SaleSchemeDB(this.context);
                    OEDataRow scheme = schemeDB.select(schemeID);
                    if(scheme != null) {
                        orderItem.put("scheme_code", scheme.getString("code"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            orderItem.put("percent_price", percent_price);
            orderItem.put("purchase_price", purchase_price);

            // With feature_mrp_discount, a positive discount on the reloaded saved line overrides
            // the discount chosen above.
            if (ModulesConfig.IsInstalled("feature_mrp_discount", context) && orderObject != null && orderObject.hasField("discount") && orderObject.getDouble("discount") > 0) {
                orderItem.put("discount", orderObject.getFloat("discount"));
            }

            if (spr_margin > 0 && ModulesConfig.IsInstalled("module_spr",context)) {
                orderItem.put("spr_margin", spr_margin);
            }

            this.cartItemList.add(orderItem);
        } catch (Exception e) {
            aLog.performLogging("Add product to cart", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
    }

    /**
     * Sale total label. CalculateAllTaxes writes the formatted total into it whenever a caller has
     * attached it.
     */
    public TextView label_totalprice;

    /**
     * Picks up the server id of a retailer created offline. Only when partner_id is zero or less
     * is the retailer reloaded by mid; payment_mode defaults to cash, and partner_id and
     * retailerObject take the stored values when the id has changed.
     */
    public void UPDATE_ID_FROM_MID() {
        try {
            // Only looked up when the partner has no server ID yet
            OEDataRow retailer;
            if(singleCartInstance.partner_id <= 0) {
                RetailerDB retailerDB = new RetailerDB(context);
                retailer = retailerDB.select(this.retailerObject.getString("mid"));
                if(!retailer.hasField("payment_mode")) {
                    retailer.put("payment_mode", "cash");
                }
                if (retailer != null) {
                    if (partner_id != retailer.getInt("id")) {
                        partner_id = retailer.getInt("id");
                        this.retailerObject = retailer;
                    }
                }
            }
        } catch (Exception e) {
            aLog.performLogging("Update ID from MID", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
    }

    /**
     * Adds totalAmount to the retailer's stored calculated_out_balance, or starts it at
     * totalAmount when the field is missing: a balance of 1000 and an amount of 250 become 1250.
     * Failures are only printed.
     */
    public static void updateOutstanding(Context context, double totalAmount, OEDataRow retailer) {
        try {
            OEDataRow dbDetail = new RetailerDB(context).select(retailer.getInt("id"));
            OEValues values = new OEValues();
            if(dbDetail.hasField("calculated_out_balance")) {
                values.put("calculated_out_balance", dbDetail.getDouble("calculated_out_balance") + totalAmount);
            } else {
                values.put("calculated_out_balance", totalAmount);
            }
            RetailerDB retailerDB = new RetailerDB(context);
            retailerDB.update(values, dbDetail.getInt("id"), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String comments;

    /**
     * Stores comments on the cart and shows the shared combo cart popup, which runs callable when
     * it is dismissed. On failure the user sees an alert to restart or contact support.
     */
    public void DisplayCart(String comments, Callable<String> callable) {
        try {
            this.comments = comments;
            ComboCartPopup popup = ComboCartPopup.getInstance(this.context);
            popup.setCartDismissAction(callable);
            popup.show();
        } catch (Exception e) {
            aLog.performLogging("Display Cart", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            BaseFragment.ShowAlertDialog(this.context, "Error displaying cart", "Kindly exit and restart the application or Contact support team.");
            e.printStackTrace();
        }
    }

    /**
     * Sale total. ComputeTotal sets it, CalculateAllTaxes overwrites it with a figure that also
     * covers promo rows and fixed costs, and ConfirmOrder writes it to amount_total.
     */
    public BigDecimal TotalAmount = new BigDecimal(0);
    public int TotalItemCount = 0;

    /**
     * Sums, over normal rows with a non-zero quantity, price_unit minus the row discount, where
     * the discount is quote_amount × discount / 100. Each such row adds its amount once, whatever
     * its quantity: price_unit 100, quote_amount 100 and discount 10 add 90. Dividing by 100
     * always gives a finite decimal, so the unscaled BigDecimal divide does not throw.
     */
    public void ComputeTotal() {
        try {
            BigDecimal discount = new BigDecimal(0);
            BigDecimal sold = new BigDecimal(0);
            double schemeDiscount = 0;
            int i = 0;
            if (cartItemList.size() > 0) {
                for (OEDataRow row : cartItemList) {
                    if (row.hasField("type") && row.getString("type").equalsIgnoreCase("normal") && row.hasField("product_uom_qty") && row.getInt("product_uom_qty") != 0) {
                        discount = new BigDecimal(0);
                        if (row.hasField("discount")) {
                            discount = discount.add(new BigDecimal(row.getString("quote_amount")).multiply(new BigDecimal(row.getString("discount"))).divide(new BigDecimal("100")));
                        }
                        if (row.hasField("scheme_discount")) {
                            schemeDiscount += row.getDouble("scheme_discount");
                        }
                        sold = sold.add(new BigDecimal(row.getString("price_unit")).subtract(discount));
                        if (row.getInt("product_uom_qty") != 0 && row.getString("type").equalsIgnoreCase("normal"))
                            i++;
                    }
                }
            }
            this.TotalAmount = sold;
            this.TotalItemCount = i;
        } catch (Exception e) {
            e.printStackTrace();
            aLog.performLogging("Compute Price", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            // On failure the totals keep their previous values, and comments is overwritten with
            // the name of the failing step.
            this.comments = "Compute Price";
        }
    }

    /**
     * Checks available stock for the product based on type and quantity
     *
     * @return Empty String if stock available, else error message
     */
    private String PerformStockCheck(String type, int quantity, OEDataRow product, int defaultUOMID) {
        // Runs only when feature_stock_restrict is set and the type is not return. Reserved stock
        // is each non-return cart row of this product times the factor_inv of the product's own
        // uom_id. If quantity plus that exceeds avail_qty, the message shows avail_qty converted
        // back by factor_inv. Example: a row of 5 with factor 12 reserves 60, so adding 10 against
        // 65 available fails and reports round(65 / 12) = 5.
        try {
            /**
             * Stock Check feature, skipped for returns
             */
            if (feature_stock_restrict && !type.equalsIgnoreCase("return")) {
                ProductUomDB uomDB = new ProductUomDB(context);
                float reservedQuantity = 0;
                for (OEDataRow item : cartItemList) {
                    if (product.getInt("id").equals(item.getInt("product_id")) && !item.getString("type").equalsIgnoreCase("return")) {
                        OEDataRow uom = uomDB.select(product.getM2ORecord("uom_id").getID());
                        reservedQuantity += (item.getInt("product_uom_qty") * uom.getFloat("factor_inv"));
                    }
                }
                if ((quantity + reservedQuantity) > product.getInt("avail_qty")) {
                    return "Available stock of " + product.getString("name") + " is only " + Math.round((product.getInt("avail_qty") / product.getFloat("factor_inv"))) + " " + product.getString("default_uom_name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Failed to add product to cart!!!";
        }
        return "";
    }

    /**
     * Returns the first row that matches type, product, scheme, UOM and free-item parent all
     * together, or null when none matches. Rows missing any of those fields never match.
     */
    private OEDataRow promoProductInCart(String type, int productID, int uomID, int schemeID, int foc_id) {
        for (OEDataRow obj : cartItemList) {
            if (obj.hasField("type") && obj.getString("type").equalsIgnoreCase(type)
                    && obj.getInt("product_id").equals(productID)
                    && obj.hasField("scheme_id") && obj.getInt("scheme_id") == schemeID
                    && obj.hasField("product_uom") && obj.getInt("product_uom") == uomID
                    && obj.hasField("foc_product_id") && obj.getInt("foc_product_id") == foc_id) {
                return obj;
            }
        }
        return null;
    }

    /**
     * ComputeTotal runs first, but CalculateAllTaxes then rewrites TotalAmount and TotalItemCount,
     * so the second method's figures are the ones left on the cart.
     */
    public void RecomputePricing(boolean isSchemeUpdate) {
        ComputeTotal();
        CalculateAllTaxes(isSchemeUpdate);
    }

    public TextView label_returntotalprice;
    public ImageView returnImage;

    /**
     * Name-keyed tax and discount maps passed to the print helpers. CalculateAllTaxes replaces
     * taxes, return_taxes and qps_discounts with empty maps on each run.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> return_taxes = new TreeMap<>();
    TreeMap<String, Double> qps_discounts = new TreeMap<>();
    TreeMap<String, Double> return_qps_discounts = new TreeMap<>();
    double CashDiscountPercentage = 0;
    double vps_discount = 0;
    private double TaxAmount;
    private double returnTaxAmount;
    public double UntaxedAmount;
    public double returnUntaxedAmount;
    /**
     * CalculateAllTaxes stores the return figures as negative values; the labels show their
     * absolute value.
     */
    public double returnTotalAmount = 0;
    public double returndiscount = 0;
    public double returnsubtotal = 0;

    public LinearLayout tcsLayout;
    public TextView tcsText, tcsValue, totalWithTCS;

    public JSONObject orderTaxObj = new JSONObject();
    public LinearLayout cart_tax_holder, cart_return_tax_holder;

    /**
     * Recomputes the line subtotals and cart totals and updates the total labels.
     *
     * @return always an empty string
     */

    public String CalculateAllTaxes(boolean isSchemeUpdate) {

        // reset the tax maps
        taxes = new TreeMap<>();
        return_taxes = new TreeMap<>();
        try {
            TaxMasterDB taxMasterDB = new TaxMasterDB(context);
            AccountTaxMappingDB accountTaxMappingDB = new AccountTaxMappingDB(context);
            AccountTaxDB accountTaxDB = new AccountTaxDB(context);

            BigDecimal total_amt = new BigDecimal(0);
            BigDecimal untaxedAmount = new BigDecimal(0);
            double taxAmount = 0;
            double returnTotal = 0;
            double returnUntaxedAmount = 0;
            double returnTaxAmount = 0;
            // TotalItemCount is rebuilt from zero on each run and counts normal rows with a
            // non-zero quantity.
            this.TotalItemCount = 0;
            qps_discounts = new TreeMap<>();

            for (OEDataRow item : cartItemList) {
                // a failing line is skipped, the rest of the cart is still computed
                try {
                    if (item.hasField("type")) {
                        // Rows of any other type, or without a quantity, get zero amounts and stay
                        // out of every total.
                        if ((!item.getString("type").equalsIgnoreCase("normal")
                                && !item.getString("type").equalsIgnoreCase("return")
                                && !item.getString("type").equalsIgnoreCase("promo")
                                && !item.getString("type").equalsIgnoreCase("damaged"))
                                || !item.hasField("product_uom_qty")) {
                            item.put("price_subtotal", 0);
                            item.put("price_tax", 0);
                            item.put("price_total", 0);
                            item.put("tax_details", "");
                            continue;
                        }

                        BigDecimal displayed_price = new BigDecimal(item.getString("price_unit"));
                        double fixed_cost = 0;
                        if (item.hasField("fixed_cost")) {
                            // fixed_cost is per unit, so it is multiplied by the quantity: a fixed
                            // cost of 3 on 2 units adds 6.
                            fixed_cost = (item.getDouble("fixed_cost") * item.getInt("product_uom_qty"));
                        }

                        BigDecimal discount = new BigDecimal(0);
                        BigDecimal subtotal = new BigDecimal(0);

                        if (item.hasField("discount")) {
                            // price_unit, quote_amount and discount must hold numeric text.
                            // Otherwise the BigDecimal constructor throws, and the per-row catch
                            // skips the row, which keeps the amounts it held before.
                            discount = discount.add(new BigDecimal(item.getString("quote_amount")).multiply(new BigDecimal(item.getString("discount"))).divide(new BigDecimal("100")));
                        }

                        // Example subtotal: price_unit 200, quote_amount 200, discount 5 and fixed
                        // cost 3 on 2 units give 200 − 10 + 6 = 196. Unlike ComputeTotal, this
                        // counts fixed costs, and promo rows also reach the sale total.
                        subtotal = displayed_price.subtract(discount).add(new BigDecimal(fixed_cost));
                        if (item.hasField("type") && item.getString("type").equalsIgnoreCase("normal") && item.hasField("product_uom_qty") && item.getInt("product_uom_qty") != 0) {
                            this.TotalItemCount = this.TotalItemCount + 1;
                        }

                        JSONObject taxNotes = new JSONObject();
                        // Damaged rows store zero amounts and stay out of both the sale and the
                        // return totals.
                        if (item.getString("type").equalsIgnoreCase("damaged")) {
                            item.put("price_subtotal", 0);
                            item.put("price_tax", 0);
                            item.put("price_total", 0);

                        } else {
                            item.put("price_subtotal", subtotal);
                            item.put("price_total", subtotal);
                        }
                        item.put("tax_details", "");
                        item.put("tax_notes", taxNotes);

                        // Normal and promo rows add to the sale totals; return rows are subtracted
                        // from the return totals.
                        if (!(item.getString("type").equalsIgnoreCase("return") || item.getString("type").equalsIgnoreCase("damaged")) ) {
                            untaxedAmount = untaxedAmount.add(subtotal);
                            total_amt = total_amt.add(subtotal);
                        } else if (item.getString("type").equalsIgnoreCase("return")) {
                            // Return totals are negative, as the TCS note below expects.
                            returnUntaxedAmount -= subtotal.doubleValue();
                            returnTotal -= subtotal.doubleValue();
                        }
                    } else {
                        item.put("price_subtotal", 0);
                        item.put("price_tax", 0);
                        item.put("price_total", 0);
                        item.put("tax_details", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The totals are stored only after every row has been processed. An exception outside
            // the per-row catch leaves the previous totals in place.
            this.TotalAmount = total_amt;
            this.TaxAmount = taxAmount;
            this.UntaxedAmount = untaxedAmount.doubleValue();
            this.returnTotalAmount = returnTotal;
            this.returnTaxAmount = returnTaxAmount;
            this.returnUntaxedAmount = returnUntaxedAmount;

            // The return tax section is hidden after every successful recompute.
            if (cart_return_tax_holder != null)
                cart_return_tax_holder.setVisibility(View.GONE);
            // Each label update is skipped while its view is not attached.
            if (label_totalprice != null) {
                label_totalprice.setText(MainActivity.currency_symbol + " " + CurrencyHelper.getTwoDecimalCompactDisplay("" +total_amt));
            }

            if (label_returntotalprice != null) {
                // The return label shows the absolute return total, coloured pink.
                label_returntotalprice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + Math.abs(returnTotal)));
                label_returntotalprice.setTextColor(context.getResources().getColor(R.color.pinkProgress));

                // The return TCS row is shown only when there is a return total, the retailer's
                // tax_source is missing or non-zero, and TCS on returns is installed with
                // tax_source present. returnTcsLayout, returnTcsText, returnTcsValue and
                // returnTotalWithTCS must then be set, since only label_returntotalprice is
                // null-checked.
                if (returnTotal != 0 && (!retailerObject.hasField("tax_source") || retailerObject.getDouble("tax_source") != 0)) {
                    if(ModulesConfig.IsInstalled("feature_calculate_tcs_return", context) && retailerObject.hasField("tax_source") ){

                        returnTcsLayout.setVisibility(View.VISIBLE);
                        // With a return total of -200 and a tax_source of 1, valueOfTCS is -2, so
                        // the text reads TCS, the value shows -2 and the total shows |-200 + -2| =
                        // 202. A positive value is labelled TDS, and zero keeps the earlier text.
                        double valueOfTCS = (this.returnTotalAmount * retailerObject.getDouble("tax_source")) / 100;
                        if (valueOfTCS < 0) {
                            returnTcsText.setText("TCS : ");
                        }else if(valueOfTCS > 0){
                            returnTcsText.setText("TDS : ");
                        }

                        returnTcsValue.setText("" + MathHelper.round("" + valueOfTCS));
                        returnTotalWithTCS.setText("" + MathHelper.round("" + Math.abs(this.returnTotalAmount + valueOfTCS)));
                    }else{
                        returnTcsLayout.setVisibility(View.GONE);
                        returnTotalWithTCS.setText("" + MathHelper.round("" + Math.abs(this.returnTotalAmount)));
                    }
                } else {
                    returnTcsLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            aLog.performLogging("Calculate All Taxes", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            return "";
        }
        return "";
    }

    /**
     * Appends a row with a title and an amount, both weighted equally, to mainLayout. The amount
     * is rounded to two decimals and coloured green when above zero, pink otherwise.
     */
    private void AddPriceComponent(LinearLayout mainLayout, String titleString, Double price) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setGravity(Gravity.CENTER);

        TextView title = new TextView(context);
        title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        title.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        title.setTextColor(context.getResources().getColor(R.color.greysubheading));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        title.setText(titleString);

        TextView tax_value = new TextView(context);
        tax_value.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        tax_value.setGravity(Gravity.CENTER);
        tax_value.setTextColor(context.getResources().getColor(R.color.greysubheading));
        tax_value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        tax_value.setText(MainActivity.currency_symbol + " " + MathHelper.round(price, 2));
        if (price > 0)
            tax_value.setTextColor(context.getResources().getColor(R.color.textColorGreen));
        else
            tax_value.setTextColor(context.getResources().getColor(R.color.colorPink));

        layout.addView(title);
        layout.addView(tax_value);
        mainLayout.addView(layout);
    }

    public HashMap<String,List<OEDataRow>> vpsSchemes;

    /**
     * Sends the cart to a print path chosen by printType. android, custom and bill_of_supply open
     * a web view fragment; share, thermal, usb and tcp build thermal printer helpers; anything
     * else shows a printer error. Each helper gets getProductList() and the totals and tax maps as
     * last computed. Errors are only printed.
     */
    public void PrintOrder(String printType, String po, String note, int id, String scheme_obj, String order_type, String order_type_id, String UOMName, Date time) {
        try {
            String username = new AppScope(context).User().getUsername();

            // The static helpers are cleared first, so helpers from an earlier print are not
            // reused by this one.
            printThermalData = null;
            thermalPrint = null;
            bixolonPrinter = null;
            QuotationDB orderDB = new QuotationDB(context);
            OEDataRow order = orderDB.select(order_mid);
            // A saved quotation whose order_type is return prints as a credit note: the web view
            // paths then use the return untaxed amount and the return taxes.
            boolean creditNote = false;
            if(order != null) {
                if(order.getString("order_type").equalsIgnoreCase("return")) {
                    creditNote = true;
                }
            }
            if (printType.equalsIgnoreCase("android")) {
                QuotationPrintWebView printWebView = new QuotationPrintWebView(getProductList(), username, partner_name,
                        time, order_mid, 0.0, this.context, singleCartInstance.type, UOMName, String.valueOf(creditNote ? returnUntaxedAmount : this.UntaxedAmount), creditNote ? return_taxes : taxes, po, note, id, scheme_obj
                , order_type, order_type_id, qps_discounts, vps_discount);
                new AppScope(this.context).main().startChildFragment(printWebView, null, true);
            }else if (printType.equalsIgnoreCase("custom")) {
                // Custom print looks for Secondary Print PDF templates. Exactly one is used
                // directly; several open the template chooser with the web view already built;
                // none shows a toast.
                List<OEDataRow> shareTemplateDBList = new ShareTemplateDB(context).selectRaw("type = 'Secondary Print PDF'");
                if (shareTemplateDBList.size() == 1) {
                    selectedTemplateID = shareTemplateDBList.get(0).getInt("id");
                    CustomPrintWebview printWebView = new CustomPrintWebview(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, singleCartInstance.type, UOMName, String.valueOf(creditNote ? returnUntaxedAmount : this.UntaxedAmount), creditNote ? return_taxes : taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, selectedTemplateID);
                    new AppScope(this.context).main().startChildFragment(printWebView, null, true);
                } else if(shareTemplateDBList.size() > 1){
                    CustomPrintWebview printWebViewForSharingOnly;
                    printWebViewForSharingOnly = new CustomPrintWebview(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, singleCartInstance.type, UOMName, String.valueOf(creditNote ? returnUntaxedAmount : this.UntaxedAmount), creditNote ? return_taxes : taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, selectedTemplateID);
                    shareCustomTemplatePopup(context,printType,shareTemplateDBList,printWebViewForSharingOnly);
                }else{
                    Toast.makeText(context, "No Templates found. Kindly configure a template.", Toast.LENGTH_SHORT).show();
                }
            }else if (printType.equalsIgnoreCase("share")) {
                if (singleCartInstance.type.equalsIgnoreCase("S")) {
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "share");

                    thermalPrint = new ThermalPrint(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount),
                            taxes, po, note, id, scheme_obj, order_type, order_type_id, qps_discounts, vps_discount, "S");
                    List<OEDataRow> shareTemplateDBList = new ShareTemplateDB(context).selectRaw("type = 'Secondary POS Print'");
                    // With one secondary POS template that names a printer, the print uses it
                    // directly. Several templates open the chooser, and none uses the plain print.
                    if(shareTemplateDBList.size() ==1  && shareTemplateDBList.get(0).hasField("printer"))
                        printThermalData.printCustom(shareTemplateDBList.get(0).getInt("id"));
                    else if(shareTemplateDBList.size() > 1){
                        sharePopup(context,printThermalData,thermalPrint,printType);
                    }else if(shareTemplateDBList.size() == 1){
                        printThermalData.printCustom(shareTemplateDBList.get(0).getInt("id"));
                    }else{
                        printThermalData.print();
                    }
                } else {
                    // Non-S cart types print as type P and pass partner_id where the S path passes
                    // id.
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, singleCartInstance.partner_id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "P", String.valueOf(TaxAmount), "share");
                    printThermalData.print();
                }
            }else if (printType.equalsIgnoreCase("bill_of_supply")) {
                BillOfSupplyPrintWebView printWebView = new BillOfSupplyPrintWebView(getProductList(), username, partner_name,
                        time, order_mid, 0.0, this.context, singleCartInstance.type, UOMName, String.valueOf(creditNote ? returnUntaxedAmount : this.UntaxedAmount), creditNote ? return_taxes : taxes, po, note, id, scheme_obj
                        , order_type, order_type_id, qps_discounts, vps_discount);
                new AppScope(this.context).main().startChildFragment(printWebView, null, true);
            } else if (printType.equalsIgnoreCase("thermal")) {
                if (singleCartInstance.type.equalsIgnoreCase("S")) {

                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "thermal");

                    thermalPrint = new ThermalPrint(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S");

                    bixolonPrinter = new PrintBixolonData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "thermal");

                    List<OEDataRow> shareTemplateDBList = new ShareTemplateDB(context).selectRaw("type = 'Secondary POS Print'");
                    // With exactly one POS template, its printer field picks the helper:
                    // PrintBixolonData, PrintThermalData, or, for Default, ThermalPrint when
                    // connected and the Bluetooth printer chooser otherwise. A single template
                    // with any other printer value falls to the last branch and prints without a
                    // template.
                    if(shareTemplateDBList.size() == 1 && shareTemplateDBList.get(0).hasField("printer") && shareTemplateDBList.get(0).getString("printer").equalsIgnoreCase("Bixolon")) {
                        bixolonPrinter.printCustom(shareTemplateDBList.get(0).getInt("id"));
                    }else if(shareTemplateDBList.size() == 1 && shareTemplateDBList.get(0).hasField("printer") && shareTemplateDBList.get(0).getString("printer").equalsIgnoreCase("ESCPOS")){
                        printThermalData.printCustom(shareTemplateDBList.get(0).getInt("id"));
                    }else if(shareTemplateDBList.size() == 1 && shareTemplateDBList.get(0).hasField("printer") && shareTemplateDBList.get(0).getString("printer").equalsIgnoreCase("Default")) {
                        if (ThermalPrint.isConnect){
                            thermalPrint.printCustom(shareTemplateDBList.get(0).getInt("id"));
                        } else {
                            ThermalBluetooth.showPrinterSelectionPopup(QuotationCartObject.this.context, thermalPrint, shareTemplateDBList.get(0).getInt("id"));
                        }
                    }else if(shareTemplateDBList.size() > 1) {
                        sharePopup(context, printThermalData, thermalPrint, printType);
                    }else {
                        if (ThermalPrint.isConnect) {
                            thermalPrint.print();
                        } else {
                            ThermalBluetooth.showPrinterSelectionPopup(QuotationCartObject.this.context, thermalPrint, 0);
                        }
                    }
                } else {
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, singleCartInstance.partner_id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "P", String.valueOf(TaxAmount), "thermal");
                    printThermalData.print();
                }
            }else if (printType.equalsIgnoreCase("usb")) {
                if (singleCartInstance.type.equalsIgnoreCase("S")) {
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "usb", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "usb");
                    thermalPrint = new ThermalPrint(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S");
                    bixolonPrinter = new PrintBixolonData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "thermal");
                    List<OEDataRow> shareTemplateDBList = new ShareTemplateDB(context).selectRaw("type = 'Secondary POS Print'");
                    // USB printing uses the template whenever exactly one exists, without checking
                    // its printer field.
                    if(shareTemplateDBList.size() ==1)
                        printThermalData.printCustom(shareTemplateDBList.get(0).getInt("id"));
                    else if(shareTemplateDBList.size() > 1){
                        sharePopup(context,printThermalData,thermalPrint,printType);
                    }else{
                        printThermalData.print();
                    }
                } else {
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, singleCartInstance.partner_id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "P", String.valueOf(TaxAmount), "thermal");
                    printThermalData.print();
                }
            }else if (printType.equalsIgnoreCase("tcp")) {
                if (singleCartInstance.type.equalsIgnoreCase("S")) {
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "tcp");
                    thermalPrint = new ThermalPrint(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S");
                    bixolonPrinter = new PrintBixolonData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "S", String.valueOf(TaxAmount), "thermal");
                    } else {
                    printThermalData = new PrintThermalData(getProductList(), username, partner_name,
                            time, order_mid, 0.0, this.context, "thermal", UOMName, String.valueOf(UntaxedAmount), taxes, po, note, singleCartInstance.partner_id, scheme_obj
                            , order_type, order_type_id, qps_discounts, vps_discount, "P", String.valueOf(TaxAmount), "tcp");
                }
                // TCP printing always opens the popup, so the IP address and port can be confirmed
                // before printing.
                sharePopup(context,printThermalData,thermalPrint,printType);

            }else{
                BaseFragment.ShowAlertDialog(context, "Error", "Printer not Found Please Check Your connectivity");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Template id chosen in shareCustomTemplatePopup and applied when its OK button opens the
     * custom web view. PrintOrder sets it directly when only one custom template exists.
     */
    int selectedTemplateID;
    /**
     * Shows the POS template chooser over the main frame. For tcp, the IP and port fields are
     * prefilled from MainActivity. The template spinner gets an adapter only when more than one
     * Secondary POS Print template exists. isDismiss is a one-element array so the click handler
     * can change what the dismiss listener sees.
     */
    public void sharePopup(Context mContext,PrintThermalData printThermalData,ThermalPrint thermalPrint,String printType){
        try {
            boolean[] isDismiss = {true};
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.share_selection_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The foreground alpha is reset on dismiss unless the OK handler has opened
                    // the Bluetooth chooser, which sets the flag to false.
                    if(isDismiss[0])
                        new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
            EditText edittext_tcp_ip = (EditText)popupView.findViewById(R.id.edittext_tcp_ip);
            EditText edittext_tcp_port = (EditText)popupView.findViewById(R.id.edittext_tcp_port);
            Spinner spnShareTemplate = (Spinner)popupView.findViewById(R.id.spnShareTemplate);
            Button btn_share_cancel = popupView.findViewById(R.id.btn_share_cancel);
            Button btn_share_ok = popupView.findViewById(R.id.btn_share_ok);
            LinearLayout tcpDetailsLyt = popupView.findViewById(R.id.tcpDetailsLyt);
            LinearLayout multishareLyt = popupView.findViewById(R.id.multishareLyt);
            if(printType.equalsIgnoreCase("tcp")){
                tcpDetailsLyt.setVisibility(View.VISIBLE);
                edittext_tcp_ip.setText(MainActivity.ipAddress);
                edittext_tcp_port.setText(MainActivity.portAddress);
            }else{
                tcpDetailsLyt.setVisibility(View.GONE);
            }
            // Templates are read again here instead of being passed in, so the chooser reflects
            // the table when it opens.
            List<OEDataRow> shareTemplateDBList = new ShareTemplateDB(context).selectRaw("type = 'Secondary POS Print'");
            if(shareTemplateDBList.size() > 1) {
                multishareLyt.setVisibility(View.VISIBLE);
                List<SpinnerObject> shareTeplateObj = new ArrayList<>();
                for (OEDataRow oeDataRow : shareTemplateDBList) {
                    shareTeplateObj.add(new SpinnerObject(oeDataRow.getInt("id"), oeDataRow.getString("name")));
                }
                ArrayAdapter<SpinnerObject> shareTemplateAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, shareTeplateObj);
                spnShareTemplate.setAdapter(shareTemplateAdapter);
            }else{
                multishareLyt.setVisibility(View.GONE);
            }

            btn_share_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            btn_share_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(printType.equalsIgnoreCase("tcp")){
                            // Both fields must be non-empty to replace the stored IP and port.
                            // Otherwise a toast is shown and printing carries on with the previous
                            // values.
                            if(!edittext_tcp_ip.getText().toString().equalsIgnoreCase("") && !edittext_tcp_port.getText().toString().equalsIgnoreCase("")) {
                                MainActivity.ipAddress = edittext_tcp_ip.getText().toString();
                                MainActivity.portAddress = edittext_tcp_port.getText().toString();
                            }else {
                                Toast.makeText(mContext, "IP Address and Port Address Cannot be empty", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // With fewer than two templates the spinner has no adapter: the one template
                        // is used, and with none the plain print.
                        OEDataRow ShareTeplateObj;
                        if (spnShareTemplate.getSelectedItem() != null) {
                            ShareTeplateObj = new ShareTemplateDB(mContext).select((Integer) ((SpinnerObject) spnShareTemplate.getSelectedItem()).getId());
                        } else if (shareTemplateDBList.size() == 1) {
                            ShareTeplateObj = shareTemplateDBList.get(0);
                        } else {
                            printThermalData.print();
                            popupWindow.dismiss();
                            return;
                        }
                        // share prints the chosen template through PrintThermalData; other types
                        // pick the helper by the template's printer field, the same way PrintOrder
                        // does for a single template.
                        if (printType.equalsIgnoreCase("share")) {
                            printThermalData.printCustom(ShareTeplateObj.getInt("id"));
                            isDismiss[0] = true;
                            popupWindow.dismiss();
                        } else {
                            if(ShareTeplateObj.getString("printer").equalsIgnoreCase("Bixolon")) {
                                QuotationCartObject.bixolonPrinter.printCustom(ShareTeplateObj.getInt("id"));
                            }else if(ShareTeplateObj.getString("printer").equalsIgnoreCase("ESCPOS")){
                                printThermalData.printCustom(ShareTeplateObj.getInt("id"));
                            }else if (ThermalPrint.isConnect) {
                                thermalPrint.printCustom(ShareTeplateObj.getInt("id"));
                            } else {
                                isDismiss[0] = false;
                                ThermalBluetooth.showPrinterSelectionPopup(QuotationCartObject.this.context, thermalPrint, ShareTeplateObj.getInt("id"));
                            }
                            popupWindow.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // show the popup window
            popupWindow.setFocusable(true);
            // The main frame's foreground alpha is raised while the popup shows; the dismiss
            // listener sets it back to 0.
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0,0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user pick one of several custom PDF templates. The spinner listener keeps
     * selectedTemplateID current, and OK sets that id on the prepared web view and opens it as a
     * child fragment.
     */
    public void shareCustomTemplatePopup(Context mContext, String printType, List<OEDataRow> shareTemplateDBList, CustomPrintWebview printWebView) {
        try {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.share_selection_popup, null);
            final PopupWindow popupWindow = new PopupWindow(popupView, width, height);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });
            EditText edittext_tcp_ip = (EditText) popupView.findViewById(R.id.edittext_tcp_ip);
            EditText edittext_tcp_port = (EditText) popupView.findViewById(R.id.edittext_tcp_port);
            Spinner spnShareTemplate = (Spinner) popupView.findViewById(R.id.spnShareTemplate);
            Button btn_share_cancel = popupView.findViewById(R.id.btn_share_cancel);
            Button btn_share_ok = popupView.findViewById(R.id.btn_share_ok);
            LinearLayout tcpDetailsLyt = popupView.findViewById(R.id.tcpDetailsLyt);
            LinearLayout multishareLyt = popupView.findViewById(R.id.multishareLyt);
            if (printType.equalsIgnoreCase("tcp")) {
                tcpDetailsLyt.setVisibility(View.VISIBLE);
                edittext_tcp_ip.setText(MainActivity.ipAddress);
                edittext_tcp_port.setText(MainActivity.portAddress);
            } else {
                tcpDetailsLyt.setVisibility(View.GONE);
            }
            List<SpinnerObject> shareTeplateObj = new ArrayList<>();
            if (shareTemplateDBList.size() > 1) {
                multishareLyt.setVisibility(View.VISIBLE);
                for (OEDataRow oeDataRow : shareTemplateDBList) {
                    shareTeplateObj.add(new SpinnerObject(oeDataRow.getInt("id"), oeDataRow.getString("name")));
                }
                ArrayAdapter<SpinnerObject> shareTemplateAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, shareTeplateObj);
                spnShareTemplate.setAdapter(shareTemplateAdapter);
            } else {
                multishareLyt.setVisibility(View.GONE);
            }

            spnShareTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes shareTeplateObj, which is in the same order as the
                    // adapter's items.
                    selectedTemplateID = (Integer) shareTeplateObj.get(i).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            btn_share_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            btn_share_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        printWebView.setTemplateID(selectedTemplateID);
                        new AppScope(QuotationCartObject.this.context).main().startChildFragment(printWebView, null, true);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // show the popup window
            popupWindow.setFocusable(true);
            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
            popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the print product list from every cart row, whatever its type. The net unit price is
     * price_unit less price_unit × discount / 100, rounded to two decimals, so 250 at 8 percent
     * gives 230. The mrp comes from the product table. If any row fails, the rows gathered so far
     * are returned.
     */
    public ArrayList<Products> getProductList() {
        ArrayList<Products> products = new ArrayList<>();
        try {
            if (cartItemList != null && cartItemList.size() > 0) {
                for (OEDataRow item : cartItemList) {
                    ProductsDB productsDB = new ProductsDB(this.context);

                    OEDataRow product = productsDB.select(item.getInt("product_id"));
                    products.add(new Products(item.getString("name"),
                            "" + MathHelper.round(item.getDouble("price_unit") - (item.getDouble("price_unit") * item.getDouble("discount")) / 100,
                                    2), item.getInt("product_uom_qty"), product.getString("mrp")));

                }
            }
        } catch (Exception e) {
            aLog.performLogging("Fetch Products List", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
        return products;
    }

    /**
     * Returns true at the first row whose scheme_id equals id. Rows that store the scheme as
     * reward_scheme_id do not count.
     */
    public boolean CheckSchemeUsed(int id) {
        try {
            if (cartItemList != null && cartItemList.size() > 0) {
                for (OEDataRow item : cartItemList) {
                    if (item.hasField("scheme_id") && item.getInt("scheme_id").equals(id)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            aLog.performLogging("Check Scheme Used", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
        return false;
    }

    public OEDataRow freeItemInCart = new OEDataRow();

    /**
     * Resets freeItemInCart on every call, then stores the first free (foc) row under scheme id
     * and returns true. When none is found it stays an empty row.
     */
    public boolean CheckFreeItemAdded(int id) {
        freeItemInCart = new OEDataRow();
        try {
            if (cartItemList != null && cartItemList.size() > 0) {
                for (OEDataRow item : cartItemList) {
                    if (item.hasField("scheme_id") && item.getInt("scheme_id").equals(id) && item.hasField("foc") && item.getBoolean("foc")) {
                        this.freeItemInCart = item;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            aLog.performLogging("Check free item added", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }
        return false;
    }

    public boolean OrderConfirmed = false;
    public int partner_id = 0;
    public String partner_name = "";
    /**
     * Mid of the saved quotation being edited; it is empty for a new cart, which makes
     * GetOrderFromMID return null in AddProduct.
     */
    public String order_mid = "";
    public String time = null;
    /**
     * Visit flag passed to CreateBeatActivity when the quotation is confirmed.
     */
    public boolean uv = true;
    public int beatplanid = 0;
    public int beatscheduleid = 0;
    public long territory_id = 0;
    public ProductionOrdersDB poOrderDB = null;
    public ProductionOrderItemsDB poOrderItemsDB = null;

    public AppScope scope;

    /**
     * When true, the full AddProduct refuses products from a distributor other than the saved
     * order's.
     */
    public boolean editmode = false;
    public OEDataRow retailerObject;

    /**
     * Cart type letter, compared case-insensitively: S, P, T and M select the tax, sample and
     * item-table rules in AddProduct and the print type in PrintOrder.
     */
    public String type = "";

    /**
     * ConfirmOrder checks this first and returns at once while it is true.
     */
    public boolean ConfirmOrderInProgress = false;

    public String deliveryConfirmationType = "";
    public String otpContact = "";
    private boolean AutoPayment = false;
    public int distributor_id;
    public OEDataRow distributor_obj;
    /**
     * Written to valid_to on the quotation header and on every saved line.
     */
    public String expiryDate;

    /**
     * Creates the Quotation in the local DB and syncs it in the background
     */
    public void ConfirmOrder() throws Exception {
        // Saves a draft quotation named Q-, partner id, dash and the current time in milliseconds.
        // A caller that passes called_from sale_lead stores the partner as lead_id instead of
        // customer_id. Each cart row becomes one line_json entry, with missing discounts written
        // as the string 0. Failures are logged with the cart contents and then rethrown.
        if (ConfirmOrderInProgress)
            return;

        try {
            OEValues mainValues = new OEValues();

            mainValues.put("name", "Q-"+ partner_id + "-" + new Date().getTime());

            mainValues.put("date", OEDate.getDate());

            mainValues.put("valid_from", OEDate.getLocalDay());

            mainValues.put("valid_to", expiryDate);

            mainValues.put("user_id", OEUser.current(context).getUserId());

            mainValues.put("territory_id", territory_id);

            mainValues.put("supplier_id", distributor_id);

            if(bundle != null && bundle.containsKey("called_from") && bundle.getString("called_from").equalsIgnoreCase("sale_lead")){
                mainValues.put("lead_id", partner_id);
            }else {
                mainValues.put("customer_id", partner_id);
            }

            mainValues.put("partner_type", "project"); // project

            mainValues.put("period_id", JcPeriodDB.getMonthPeriodId(context));

            // amount_total takes TotalAmount as last computed by ComputeTotal or
            // CalculateAllTaxes.
            mainValues.put("amount_total", this.TotalAmount);

            mainValues.put("state", "draft");

            if (this.special_instructions != "") {
                mainValues.put("note", this.special_instructions);
            }


            JSONArray productArray = new JSONArray();
            for (OEDataRow item : cartItemList) {
                JSONObject product = new JSONObject();
                if(item.hasField("product_group")) product.put("product_group", item.getString("product_group"));
                if(item.hasField("quote_amount")) product.put("quote_amount", item.getString("quote_amount"));
                if(item.hasField("discount")) product.put("discount", item.getString("discount"));
                else product.put("discount", "0");
                if(item.hasField("original_discount")) product.put("original_discount",item.getString("original_discount"));
                else product.put("original_discount", "0");
                if(item.hasField("categ_id")) product.put("categ_id", item.getM2ORecord("categ_id").getID());
                if(item.hasField("id")) product.put("product_id", item.getInt("id"));
                product.put("valid_to",expiryDate);
                if(item.hasField("product_tmpl_id")) product.put("product_tmpl_id",item.getM2ORecord("product_tmpl_id").getID());
                if(item.hasField("commission")) product.put("commission", item.getString("commission"));
                if(item.hasField("price_total")) product.put("price_total", item.getString("price_total"));
                productArray.put(product);
            }
            mainValues.put("line_json", productArray);
            String name = "Quotation Placed";
            if(!partner_name.equalsIgnoreCase("")){
                name = partner_name;
            }
            int visit_id = 0;
            if(bundle != null && bundle.containsKey("visit_id")){
                visit_id = bundle.getInt("visit_id");
            }
            // The beat activity is created before the quotation, so its id can go into
            // activity_id; visit_id defaults to 0 when the bundle has none.
            Long activityId = new Long(new BeatOrdersDB(context).CreateBeatActivity(name, partner_id, beatplanid, beatscheduleid, "Partner Quotation", uv, visit_id));

            mainValues.put("activity_id", activityId);

            QuotationDB mainOrderDB = new QuotationDB(context);
            mainOrderDB.create(mainValues);

            // The sync runs through PerformAsyncTask, and the second callable shows the created
            // toast.
            BaseFragment.PerformAsyncTask(context, "Syncing " + LabelConfigModel.Quote + " . . . ", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    QuotationDB.PerformSyncData(QuotationCartObject.this.context);
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Toast.makeText(QuotationCartObject.this.context, LabelConfigModel.Quote + " created", Toast.LENGTH_SHORT).show();
                    return null;
                }
            });
        } catch (Exception e) {
            aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Error : " + e.getMessage() + " , Data : " + cartItemList.toString(), Level.SEVERE);
            throw e;
        }
    }

    /**
     * Set by both Initialize overloads from the strict-tax feature and the cart type.
     */
    boolean TAX_MASTER_STRICT;

    public LinearLayout returnTcsLayout;
    public TextView returnTcsText, returnTcsValue, returnTotalWithTCS;
    public RelativeLayout return_upload_lyt;
    /**
     * Restored from the saved order's return_local_path when editing.
     */
    public String return_local_path;
    public LinearLayout layoutAppliedSaleScheme;
    public TextView scheme_code, scheme_desc;
    /**
     * Restored from the saved order's bill_local_path when editing.
     */
    public String local_file_path;
    OEDataRow pricelist_row;
    public int pricelist_id = 0;
    /**
     * Scheme applied to the whole cart; restored from the saved order and cleared by
     * clearQPSandVPS together with vpsApplied and vps_discount.
     */
    public int scheme_id = 0;
    public boolean allowCashDiscount = false;
    public boolean CashDiscountApplied = false;
    public boolean addVPSProduct = false;
    public String selectedIncoTerm = "";
    public String selectedPlant = "";
    boolean orderDeliveryVerifiedViaOTP = false;
    boolean feature_secondary_product_credit_days = false;
    boolean feature_raise_stock_dispute = false;
    public String delivery_date, delivered_date;
    /**
     * Restored from the saved order's note and written back as note in ConfirmOrder.
     */
    public String special_instructions = "";
    int partner_invoice_id = 0, partner_shipping_id = 0,inv_supplier_id=0;
    public int supplier_territory_id;
    public String poNumber = "";
    public String order_type = "";
    public ModifiedSearchableSpinner spn_scheme;
    public boolean podRequired = false;
    public ImageView signatureImage;
    public String sign_local_path;
    Bitmap sign;
    private boolean role_vansales;
    public List<OEDataRow> stockItemList = new ArrayList<>();
    private boolean feature_live_stock;
    private boolean feature_disable_grv_stock_update;
    /**
     * Caller extras: the key reorder switches discount handling in the row-based AddProduct, and
     * called_from and visit_id shape ConfirmOrder.
     */
    public Bundle bundle;
    /**
     * Green-call flag and targets set in Initialize; the targets are already scaled by the
     * configured increment.
     */
    public boolean check_greencall = false;
    public double retailer_abv = 0,retailer_als = 0;
    public LinearLayout greencall_layout = null;
    public String customer_mobile;
    public String customer_name;
    public List<OEDataRow> territoryProductList;
    /**
     * Set by the row-based AddProduct from the product record and copied onto each row by the full
     * AddProduct.
     */
    String percent_price = "";
    String schemesIDsAvailable = "";
    /**
     * True while a cart-level scheme is applied; clearQPSandVPS checks it before resetting
     * discounts for a non-taxable scheme.
     */
    boolean vpsApplied = false;
    public boolean salePresentInCart = false;
    public boolean MarkRecieved = false;
    public List<OEDataRow> availableSchemes = new ArrayList<>();
    public boolean MarkDelivered = false;
    private String vansale_mid = "";
    /**
     * Gates PerformStockCheck; while it is false, every quantity passes the stock check.
     */
    boolean feature_stock_restrict = false;
    int saleActivityID = 0;
    int returnActivityID = 0;
    int replaceActivityID = 0;
    int sampleActivityID = 0;

}
