/*
 * Keeps one live cart of order lines per class and turns it into saved orders. Initialize creates
 * the cart and stores it in a static field before init fills it from a retailer row and beat plan,
 * and in the second overload from a saved order whose lines populateCartItemlist reloads through
 * AddProduct. Pricing runs ComputeTotal, updateCashDiscountPrices and CalculateAllTaxes over
 * cartItemList, filling per-line price fields, tax and scheme maps, totals and any attached
 * summary views. ConfirmOrder recomputes taxes, writes headers and lines through the overridable
 * orderDB, orderItemsDB and orderFromMID hooks, records payments and syncs in the background,
 * reporting outcomes in comments. PrintOrder hands the same lines to print and share views.
 */
package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.bixolon.PrintBixolonData;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.escposprinter.PrintThermalData;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.print.ThermalPrint;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import org.json.JSONObject;
import android.widget.Toast;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import org.json.JSONException;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEValues;
import java.util.concurrent.Callable;
import android.view.View;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.tax.AccountTaxDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import java.util.Iterator;
import java.util.Map;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import com.renroza.salesdiary.SaleScheme.SchemeProductMappingDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.print.BillOfSupplyPrintWebView;
import com.renroza.salesdiary.print.CustomPrintWebview;
import com.renroza.salesdiary.print.PrintWebView;
import com.renroza.salesdiary.print.ThermalBluetooth;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import java.util.Date;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import com.renroza.salesdiary.evoluteprinter.Products;
import in.renroza.base.support.SpinnerObject;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.user.OEUser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import android.content.DialogInterface;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import org.json.JSONArray;
import java.math.BigDecimal;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.support.BaseFields;

/**
 * Cart lines are OEDataRow maps keyed by field name: product_id, product_uom, product_uom_qty,
 * price_unit, reference_price, type, discount, scheme_id, scheme_discount, taxmaster_id,
 * distributor_id, others, and the computed price_subtotal, price_tax and price_total. The adding,
 * pricing, confirming, printing and e-invoice methods all read and write those same keys on the
 * shared cartItemList, so a key renamed in AddProduct has to be renamed everywhere else too. The
 * line type values the code tests are normal, promo, return, damaged and sample.
 */
public class POCartObject {

    public static final String TAG = "POCartObject";
    /**
     * Every catch that logs through aLog builds the same message: the exception message, then the
     * method name and source position of the first stack frame, joined with colons, logged at
     * SEVERE. The error is then swallowed unless the method rethrows it, as ConfirmOrder does at
     * its end.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger(POCartObject.class);
    /**
     * Static printer handles shared by every cart object. PrintOrder sets printThermalData and
     * thermalPrint to null at its start and then builds the ones the chosen print part needs.
     * bixolonPrinter is only assigned, by the thermal path for S carts, so sharePopup's Bixolon
     * choice prints with whichever Bixolon job that path built last.
     */
    public static PrintBixolonData bixolonPrinter = null;
    public static ThermalPrint thermalPrint = null;
    public static PrintThermalData printThermalData = null;
    /**
     * The live cart of this class. Initialize replaces it with a new object, NullifyCartObject
     * clears it, and getInstance and current() read it. Before the first Initialize, or after a
     * clear, getInstance returns null, so callers have to check for that.
     */
    private static POCartObject singleCartInstance = null;

    /**
     * Only drops the static reference. An object already handed out keeps its lines and fields and
     * can still be used, but the next getInstance returns null until Initialize runs again. Unlike
     * getInstance and Initialize, this method is not synchronized.
     */
    public static void NullifyCartObject() {
        singleCartInstance = null;
    }

    public static synchronized POCartObject getInstance() {
        return singleCartInstance;
    }

    public Context context = null;

    /**
     * Starts a cart for a new order. The new object is assigned to the static field while the
     * argument is evaluated, so it is already the live cart, and current() already returns it,
     * while init fills it. In this overload territoryId comes before distributor_id; the
     * saved-order overload takes them the other way round, so callers must pass them in the order
     * of the overload they call.
     */
    public static synchronized POCartObject Initialize(Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, int territoryId, int distributor_id, int pricelist_id, Bundle bundle, boolean uv, String Type) {
        return init(singleCartInstance = new POCartObject(), context, retailerObject, beatplan_id, beatscheduleid, vansale_mid, territoryId, distributor_id, pricelist_id, bundle, uv, Type);
    }

    /** Fills a new cart, already set as the cart in use of its class (the parameter hides the field). */
    protected static POCartObject init(POCartObject singleCartInstance, Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, int territoryId, int distributor_id, int pricelist_id, Bundle bundle, boolean uv, String Type) {
        // Any exception in the setup below is logged and swallowed, so the caller always receives
        // the object back, possibly with only the fields that were assigned before the failure and
        // the rest at their declared defaults.
        try {

            singleCartInstance.retailerObject = retailerObject;
            singleCartInstance.context = context;
            singleCartInstance.beatplanid = beatplan_id;
            singleCartInstance.beatscheduleid = beatscheduleid;
            singleCartInstance.vansale_mid = vansale_mid;
            // partner_id and partner_name come from the retailer row's id and name fields. A null
            // retailerObject fails here, before context tables or lists are set, and the outer
            // catch then returns a cart with mostly default fields.
            singleCartInstance.partner_id = retailerObject.getInt("id");
            singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
            // Opens the order and order-line tables through the overridable hook. In this class
            // orderDB and orderItemsDB hand those tables out only when the cart type is M, so
            // other types open them but never write through them.
            singleCartInstance.openOrderTables(context);
            singleCartInstance.confirmation_status = "new";
            singleCartInstance.time = OEDate.getDate();
            // A new order starts with empty line lists; the saved-order overload instead rebuilds
            // cartItemList from the stored lines of the order.
            singleCartInstance.cartItemList = new ArrayList<>();
            singleCartInstance.stockItemList = new ArrayList<>();
            singleCartInstance.territory_id = (long) territoryId;
            singleCartInstance.distributor_id = distributor_id;
            singleCartInstance.bundle = bundle;
            singleCartInstance.uv = uv;
            singleCartInstance.type = Type;
            // Strict tax checking needs both the feature and a cart of type S, so any other type,
            // including M, gets false here. The strict checks in CalculateAllTaxes and
            // ConfirmOrder also test for type S themselves, so they never stop a cart of another
            // type.
            singleCartInstance.TAX_MASTER_STRICT = ModulesConfig.IsInstalled("feature_secondary_tax_strict", context) && singleCartInstance.type.equalsIgnoreCase("S");

            // The distributor row comes from the supplier table for type P and from the
            // distributor table for type S. For any other type, or a distributor_id of 0 or less,
            // distributor_obj stays null, which is fine for the tax pass because it reads
            // distributor_obj only for S and P carts with their tax features.
            if (distributor_id > 0) {
                if (singleCartInstance.type.equalsIgnoreCase("P")) {
                    SupplierDB distributorDB = new SupplierDB(context);
                    singleCartInstance.distributor_obj = distributorDB.select(distributor_id);
                } else if (singleCartInstance.type.equalsIgnoreCase("S")) {
                    DistributorDB distributorDB = new DistributorDB(context);
                    singleCartInstance.distributor_obj = distributorDB.select(distributor_id);
                }
            }

            // Green call targets: retailer ABV/ALS scaled by the configured margin
            if (ModulesConfig.IsInstalled("feature_greencall", context) && beatplan_id > 0) {
                // The inner try only guards the configuration read, so a missing configuration row
                // or field leaves the margin at 0. The outer try covers the beat plan lookup: when
                // the retailer has no row for this beat plan, data.get(0) throws, the catch prints
                // it, and check_greencall stays false with both targets at 0.
                try {
                    double green_cal_margin = 0;
                    try {
                        ApplicationDB applicationDB = new ApplicationDB(context);
                        List<OEDataRow> configurations = applicationDB.select();
                        OEDataRow row = configurations.get(0);
                        if (row.hasField("greencall_increment")) {
                            green_cal_margin = row.getInt("greencall_increment");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Turning the margin into a multiplier: greencall_increment 20 gives (20 +
                    // 100) / 100 = 1.2, so a retailer ABV of 5000 becomes a target of 6000 and an
                    // ALS of 10 becomes 12. A margin of 0 keeps the multiplier at 1, and a
                    // negative margin such as -10 gives 0.9, lowering the targets.
                    double percent = 0;
                    if (green_cal_margin == 0) {
                        percent = 1;
                    } else {
                        green_cal_margin += 100;
                        percent = (green_cal_margin) / 100;
                    }
                    BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                    List<OEDataRow> data = beatPlanRetailerDB.selectRaw("retailer_id=" + singleCartInstance.partner_id + " and beat_plan_id=" + singleCartInstance.beatplanid);
                    OEDataRow retailerRow = data.get(0);
                    if (retailerRow.hasField("abv") && retailerRow.hasField("als")) {
                        singleCartInstance.retailer_abv = retailerRow.getDouble("abv") * percent;
                        singleCartInstance.retailer_als = retailerRow.getDouble("als") * percent;
                        // Green call tracking turns on only when both scaled targets are above
                        // zero. A retailer row with a zero ABV or ALS leaves check_greencall
                        // false, and CalculateGreenCall then hides its layout and ConfirmOrder's
                        // green_call flags can never become true for that target.
                        if (singleCartInstance.retailer_als > 0 && singleCartInstance.retailer_abv > 0) {
                            singleCartInstance.check_greencall = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Runs last, after context and type are set. editmode is still false in this overload,
            // so an active pricelist that allows cash discount switches it on here.
            singleCartInstance.setupPricelist(pricelist_id);
        } catch (Exception ex) {
            aLog.performLogging("Cart Initialize", "Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return singleCartInstance;
    }

    /**
     * Opens a cart on a saved order identified by order_mid. Mind the parameter order:
     * distributor_id comes before territoryId here, the reverse of the new-order overload. This
     * overload takes no Bundle and its init does not set one, so bundle stays null unless the
     * caller assigns it before using code that reads it.
     */
    public static synchronized POCartObject Initialize(Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, String order_mid, int distributor_id, int territoryId, int pricelist_id, String Type) {
        return init(singleCartInstance = new POCartObject(), context, retailerObject, beatplan_id, beatscheduleid, vansale_mid, order_mid, distributor_id, territoryId, pricelist_id, Type);
    }

    /**
     * Fills the cart from the saved order: the header supplies territory, supplier territory,
     * note, PO number, order type, scheme, stored file paths and dates, and its lines are reloaded
     * through populateCartItemlist. Then the pricelist is set up and CalculateAllTaxes(false)
     * recomputes each line's prices and the totals without trying a new VPS scheme, so the scheme
     * read from the header stays applied.
     */
    protected static POCartObject init(POCartObject singleCartInstance, Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, String order_mid, int distributor_id, int territoryId, int pricelist_id, String Type) {
        try {

            // editmode starts false even though a saved order is being opened. ConfirmOrder takes
            // its update-in-place branch only once something sets editmode true; left false,
            // confirming this cart creates new orders.
            singleCartInstance.editmode = false;
            // Read here so the pricing state reflects the module. ConfirmOrder reads the module
            // again and, when keepsDeliveryFlags returns false as it does in this class, forces
            // the flag off before its vansale checks.
            singleCartInstance.role_vansales = ModulesConfig.IsInstalled("role_vansales", context);
            singleCartInstance.retailerObject = retailerObject;
            singleCartInstance.context = context;
            singleCartInstance.beatplanid = beatplan_id;
            singleCartInstance.beatscheduleid = beatscheduleid;
            singleCartInstance.vansale_mid = vansale_mid;
            singleCartInstance.partner_id = retailerObject.getInt("id");
            singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
            singleCartInstance.openOrderTables(context);
            singleCartInstance.order_mid = order_mid;
            singleCartInstance.confirmation_status = "new";
            singleCartInstance.time = OEDate.getDate();
            singleCartInstance.stockItemList = new ArrayList<>();
            singleCartInstance.type = Type;
            singleCartInstance.TAX_MASTER_STRICT = ModulesConfig.IsInstalled("feature_secondary_tax_strict", context) && singleCartInstance.type.equalsIgnoreCase("S");
            // orderFromMID goes through GetOrderFromMID, which returns null for an empty mid or
            // for a type other than M. Every use of row below checks for null first, so an unknown
            // mid leaves the header-derived fields at their defaults and the cart with no lines.
            OEDataRow row = singleCartInstance.orderFromMID(context, order_mid, Type);
            // The saved order's territory wins whenever it differs from the argument: an argument
            // of 5 with a saved territory_id of 7 gives 7, while a saved order without a territory
            // field, or with the same one, keeps 5.
            if (row != null && row.hasField("territory_id") && row.getM2ORecord("territory_id").getID() != territoryId) {
                singleCartInstance.territory_id = row.getM2ORecord("territory_id").getID();
            } else {
                singleCartInstance.territory_id = territoryId;
            }
            // supplier_territory_id is taken from the header only; the primary product query
            // filters on it, and the primary stock logs debit the distributor in that territory.
            if (row != null && row.hasField("supplier_territory_id")) {
                singleCartInstance.supplier_territory_id = row.getM2ORecord("supplier_territory_id").getID();
            }
            if (row != null) {
                singleCartInstance.special_instructions = row.getString("note");
                singleCartInstance.poNumber = row.getString("po");
                if (singleCartInstance.orderItemsDB() != null) {
                    // The lines are selected with order_id equal to the saved header's id, and
                    // only when orderItemsDB is available for this type. distributor_id is passed
                    // in the order_id position; AddProduct stores that value as each line's
                    // distributor_id.
                    singleCartInstance.populateCartItemlist(singleCartInstance.orderItemsDB().selectRaw("order_id=" + row.getInt("id")), distributor_id);
                }

                // Kept as stored on the header. When saving an edit, ConfirmOrder rebuilds it from
                // the first line if it is empty and then checks every line's type against it.
                singleCartInstance.order_type = row.getString("order_type");
            }

            // Two rules set uv. With either visit feature installed, the saved header's uv is
            // used, and a header without that field gives true. Otherwise uv follows the schedule:
            // a beatscheduleid of 12 gives false, while 0 gives true. ConfirmOrder may later force
            // it true when no schedule is found.
            if ((ModulesConfig.IsInstalled("feature_retailer_visit_frequency", context) || ModulesConfig.IsInstalled("feature_show_must_visit", context))) {

                if (row != null && row.hasField("uv")) {
                    singleCartInstance.uv = row.getBoolean("uv");
                } else {
                    singleCartInstance.uv = true;
                }
            } else {
                if (singleCartInstance.beatscheduleid != 0) {
                    singleCartInstance.uv = false;
                } else {
                    singleCartInstance.uv = true;
                }

            }
            // Unlike the new-order overload, the distributor row always comes from the distributor
            // table here, whatever the cart type, whenever distributor_id is positive.
            singleCartInstance.distributor_id = distributor_id;
            if (distributor_id > 0) {
                DistributorDB distributorDB = new DistributorDB(context);
                singleCartInstance.distributor_obj = distributorDB.select(distributor_id);
            }

            // A saved scheme_id marks the VPS scheme as already applied, so ComputeVPS will not
            // try to pick another one for this cart; without a scheme on the header, all three
            // scheme fields are reset to 0 and false.
            if (row != null && row.hasField("scheme_id")) {
                singleCartInstance.scheme_id = row.getM2ORecord("scheme_id").getID();
                singleCartInstance.vpsApplied = true;
                singleCartInstance.vps_discount = row.getDouble("scheme_discount");
            } else {
                singleCartInstance.scheme_id = 0;
                singleCartInstance.vpsApplied = false;
                singleCartInstance.vps_discount = 0;
            }

            if (row != null && row.hasField("bill_local_path")) {
                singleCartInstance.local_file_path = row.getString("bill_local_path");
            }
            if (row != null && row.hasField("return_local_path")) {
                singleCartInstance.return_local_path = row.getString("return_local_path");
            }

            // scheme_discount is read again on its own, so a header that stores a discount but no
            // scheme still sets vps_discount, while vpsApplied stays false and ComputeVPS may
            // still choose a scheme later.
            if(row != null && row.hasField("scheme_discount")){
                singleCartInstance.vps_discount =  row.getDouble("scheme_discount");
            }


            // The stored delivery and delivered dates are carried only when their features are
            // installed; ConfirmOrder writes delivery_date and, for delivered non-P orders with
            // the pick feature, delivered_date back to the header.
            if (ModulesConfig.IsInstalled("feature_delivery_date", context) && row != null && row.hasField("date_delivery")) {
                singleCartInstance.delivery_date = row.getString("date_delivery");
            }


            if (ModulesConfig.IsInstalled("feature_pick_delivered_date", context) && row != null && row.hasField("date_delivered")) {
                singleCartInstance.delivered_date = row.getString("date_delivered");
            }

            // Green call targets: retailer ABV/ALS scaled by the configured deviation
            if (ModulesConfig.IsInstalled("feature_greencall", context) && beatplan_id > 0) {
                try {
                    double green_cal_margin = 0;
                    try {
                        ApplicationDB applicationDB = new ApplicationDB(context);
                        List<OEDataRow> configurations = applicationDB.select();
                        OEDataRow configRow = configurations.get(0);
                        // This overload scales the targets by activity_deviation rather than
                        // greencall_increment: a value of 10 gives (10 + 100) / 100 = 1.1, so an
                        // ALS of 20 becomes 22 and an ABV of 3000 becomes 3300.
                        if (configRow.hasField("activity_deviation")) {
                            green_cal_margin = configRow.getInt("activity_deviation");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    double percent = 0;
                    if (green_cal_margin == 0) {
                        percent = 1;
                    } else {
                        green_cal_margin += 100;
                        percent = (green_cal_margin) / 100;
                    }
                    BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                    List<OEDataRow> data = beatPlanRetailerDB.selectRaw("retailer_id=" + singleCartInstance.partner_id + " and beat_plan_id=" + singleCartInstance.beatplanid);
                    OEDataRow retailerRow = data.get(0);
                    if (retailerRow.hasField("abv") && retailerRow.hasField("als")) {
                        singleCartInstance.retailer_abv = retailerRow.getDouble("abv") * percent;
                        singleCartInstance.retailer_als = retailerRow.getDouble("als") * percent;
                        if (singleCartInstance.retailer_als > 0 && singleCartInstance.retailer_abv > 0) {
                            singleCartInstance.check_greencall = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            singleCartInstance.setupPricelist(pricelist_id);
            // Recomputes every reloaded line so TotalAmount, the tax maps and the per-line price
            // fields are current before the cart is shown or confirmed. Passing false skips
            // ComputeVPS, so no automatic scheme is applied on opening.
            singleCartInstance.CalculateAllTaxes(false);
        } catch (Exception ex) {
            aLog.performLogging("Cart Initialize", "Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return singleCartInstance;
    }

    /**
     * Static lookup behind the orderFromMID hook. An empty mid, compared case-insensitively, or
     * any Type other than M gives null without touching the database; for M the production order
     * row with that mid is selected. A null mid throws at the first comparison.
     */
    public static OEDataRow GetOrderFromMID(Context context, String mid, String Type) throws Exception {
        OEDataRow row = null;
        if (!mid.equalsIgnoreCase("")) {
            if (Type.equalsIgnoreCase("M")) {
                ProductionOrdersDB orderDB = new ProductionOrdersDB(context);
                row = orderDB.select(mid);
            }
        }
        return row;
    }

    public List<OEDataRow> stockItemList = new ArrayList<>();

    /**
     * Removes scheme effects from the cart. Promo lines that already have a saved id keep their
     * row with quantity 0, so the saved line can still be updated on confirm; unsaved promo lines
     * are dropped. Every other line loses its scheme discount, scheme id and scheme_used flag.
     * Rows to drop are collected first because removing them from cartItemList inside the for-each
     * would throw ConcurrentModificationException.
     */
    public void clearQPSandVPS() {
        List<OEDataRow> toRemove = new ArrayList<>();
        for (OEDataRow row : cartItemList) {
            if (row.hasField("type") && row.getString("type").equalsIgnoreCase("promo")) {
                // The saved id is compared as text, so a row whose id reads 0 is treated like a
                // row without an id and removed.
                if (row.hasField("id") && !row.getString("id").equalsIgnoreCase("0")) {
                    row.put("product_uom_qty", 0);
                } else {
                    toRemove.add(row);
                }
            } else {
                row.put("scheme_discount", 0);
                row.put("scheme_id", 0);
                row.put("scheme_used", false);
            }
        }
        if (toRemove.size() > 0) {
            cartItemList.removeAll(toRemove);
        }
        // When the applied VPS scheme is marked non-taxable, the percentage discount of every
        // remaining line is cleared as well. A failed scheme lookup is only printed, and the reset
        // of the scheme fields below still runs.
        if (scheme_id > 0 && vpsApplied) {
            try {
                SaleSchemeDB saleSchemeDB = new SaleSchemeDB(context);
                OEDataRow scheme = saleSchemeDB.select(scheme_id);
                if (scheme.hasField("taxable") && !scheme.getBoolean("taxable")) {
                    for (OEDataRow row : cartItemList) {
                        row.put("discount", 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These three fields are reset last, so a later ComputeVPS sees vpsApplied false and may
        // pick a scheme again from vpsSchemes.
        scheme_id = 0;
        vpsApplied = false;
        vps_discount = 0;
    }

    public AppScope scope;
    public OEDataRow retailerObject;
    public OEDataRow distributor_obj;
    /**
     * Set by setupPricelist only for an active pricelist. Both product queries read its p_mode,
     * name and, for the primary list, hide_products.
     */
    OEDataRow pricelist_row;
    public int distributor_id;
    public Bundle bundle;
    private boolean role_vansales;
    /**
     * Template id used for custom PDF prints. shareCustomTemplatePopup updates it from the spinner
     * selection, and it keeps its value between prints, so PrintOrder passes the last chosen id
     * when several templates exist.
     */
    int selectedTemplateID;
    /**
     * Signature bitmap; ConfirmOrder saves it as an image when deliveryConfirmationType is
     * signature.
     */
    public Bitmap sign;
    /**
     * Written to new headers as validity_date, keeping only the part before the first space.
     */
    public String expiryDate;
    /**
     * Days ahead for the due date of sale orders when feature_secondary_product_credit_days is on
     * and the value is positive.
     */
    public Integer productCreditDays;
    /**
     * Carries the last product's percent_price from the short AddProduct overload to the long one,
     * which copies it onto the new line. Lines added directly through the long overload, such as
     * reloaded ones, get whatever value the last short call left.
     */
    String percent_price = "";
    public List<OEDataRow> territoryProductList;
    /**
     * Spliced as text into the scheme_id IN lists of both product queries; it has to hold a
     * comma-separated list of scheme ids for those joins to count scheme mappings per product,
     * category, brand and template.
     */
    String schemesIDsAvailable = "";
    /**
     * Set true after the lines are written in ConfirmOrder, and false just before it throws for a
     * missing beat activity.
     */
    public boolean OrderConfirmed = false;
    /**
     * Doubles as input and result of ConfirmOrder. DisplayCart stores the caller's mode here, and
     * ConfirmOrder reads delivery and receive from it; on failure it overwrites the field with a
     * reason such as tax+ followed by the message, failed, territoryID, Order Edit, Unscheduled
     * Order, Order type mismatch, einvoice_failed or order_error. ComputeTotal also writes Compute
     * Price on an error.
     */
    public String comments;
    public int supplier_territory_id;
    public int partner_id = 0;
    public boolean vpsApplied = false;
    public boolean salePresentInCart = false;
    public String partner_name = "";
    /**
     * The cart lines in insertion order. AddProduct appends, populateCartItemlist replaces the
     * whole list, and clearQPSandVPS removes unsaved promo rows. Adding the same product twice
     * keeps two rows.
     */
    public List<OEDataRow> cartItemList = new ArrayList<OEDataRow>();
    public String confirmation_status = "new";
    public boolean MarkRecieved = false;
    public boolean podRequired = false;
    public List<OEDataRow> availableSchemes = new ArrayList<>();
    public String time = null;
    /**
     * Passed to every CreateBeatActivity call. init sets it, and ConfirmOrder forces it true when
     * no beat schedule is found and scheduled orders are not required.
     */
    public boolean uv = true;
    public int beatplanid = 0;
    /**
     * Set by CheckFreeItemAdded to the matching free line, or to a new empty row when none
     * matches.
     */
    public OEDataRow freeItemInCart = new OEDataRow();
    public int beatscheduleid = 0;
    public String delivery_date;
    public String delivered_date;
    /**
     * Territory used to pick the tax record in populateCartItemlist, to filter the secondary
     * product query, to tag new order headers and to log stock.
     */
    public long territory_id = 0;
    /**
     * Opened by openOrderTables; reached through orderDB and orderItemsDB, which hand them out
     * only for type M.
     */
    public ProductionOrdersDB poOrderDB = null;
    public ProductionOrderItemsDB poOrderItemsDB = null;

    /** The cart in use of this cart's class; subclasses keep their own. */
    protected POCartObject current() {
        return singleCartInstance;
    }

    /**
     * Hook called by both init overloads before any order lookup; a subclass opens its own tables
     * here and returns them from orderDB and orderItemsDB.
     */
    protected void openOrderTables(Context context) throws Exception {
        poOrderDB = new ProductionOrdersDB(context);
        poOrderItemsDB = new ProductionOrderItemsDB(context);
    }

    /** The order table of this cart's type: the production orders for "M", else null (nothing written). */
    protected TrackEventDB orderDB() {
        return type.equalsIgnoreCase("M") ? poOrderDB : null;
    }

    /**
     * Same rule as orderDB: the line table for type M, else null. ConfirmOrder checks orderDB
     * before writing lines and then calls orderItemsDB, so an override has to keep the two in
     * step.
     */
    protected OEDatabase orderItemsDB() {
        return type.equalsIgnoreCase("M") ? poOrderItemsDB : null;
    }

    /**
     * Every order lookup in the class goes through this hook, so a subclass can point all of them,
     * including the ones in AddProduct, ConfirmOrder and showPaymentDialog, at its own table.
     */
    protected OEDataRow orderFromMID(Context context, String mid, String Type) throws Exception {
        return GetOrderFromMID(context, mid, Type);
    }

    /**
     * Stores the codes scanned for a cart line with its saved line; the purchase order keeps none.
     */
    protected void saveLineCodes(OEDataRow row, int orderId, long lineId) throws Exception {
    }

    /**
     * Called from ConfirmOrder's background task; its result decides whether the newly created
     * orders are downloaded again or a Sync Failed toast is shown.
     */
    protected boolean uploadOrders() throws Exception {
        return ProductionOrdersDB.uploadPOs(context);
    }

    /**
     * Called once per newly created order after a successful upload, with the header found by the
     * mid stored in order_list.
     */
    protected void downloadOrder(OEDataRow row) throws Exception {
        ProductionOrdersDB.DownloadIndividualOrder(context, row);
    }

    /** Whether ConfirmOrder keeps the delivery and van-sale flags it set; a production order is never delivered or a van sale. */
    protected boolean keepsDeliveryFlags() {
        return false;
    }
    /**
     * Chooses ConfirmOrder's branch: true updates the order named by order_mid in place, false
     * creates new orders grouped by line type. setupPricelist also turns cash discount off when it
     * is true, and AddProduct checks line distributors against the saved order only in edit mode.
     */
    public boolean editmode = false;
    public String type = "";
    /**
     * Blocks a second ConfirmOrder while one is running; ConfirmOrder sets it after the tax check
     * and clears it in its finally block.
     */
    public boolean ConfirmOrderInProgress = false;
    /**
     * ConfirmOrder may set it from comments and then resets it through keepsDeliveryFlags. When
     * true, headers and lines are written as delivered, a delivery beat activity is created and
     * payment records follow.
     */
    public boolean MarkDelivered = false;
    /**
     * Sale total after taxes and the VPS discount. CalculateAllTaxes writes it at the end of a
     * successful pass, and ComputeTotal writes its simpler sum; the return side is kept separately
     * in returnTotalAmount.
     */
    public double TotalAmount = 0.0;
    public double discount = 0.0;
    public double subtotal = 0.0;
    public double returnTotalAmount = 0.0;
    public double returndiscount = 0.0;
    public double returnsubtotal = 0.0;
    /**
     * Tax totals by description written to new order headers as tax_notes. CalculateAllTaxes
     * rebuilds it only when a summary holder is attached and the tax map is not empty, and the
     * return holder pass replaces it with the return taxes.
     */
    public JSONObject orderTaxObj = new JSONObject();
    /**
     * Count of normal lines with a nonzero quantity, recounted by CalculateAllTaxes and compared
     * with the ALS target for green call.
     */
    public int TotalItemCount = 0;
    public int pricelist_id = 0;
    public int scheme_id = 0;
    public boolean allowCashDiscount = false;
    /**
     * When true, updateCashDiscountPrices lowers each normal line's price by
     * CashDiscountPercentage of its reference_price; allowCashDiscount only records that the
     * pricelist permits it.
     */
    public boolean CashDiscountApplied = false;
    public boolean addVPSProduct = false;
    /**
     * Both selections are newline-separated text: the first line is stored for the inco term, and
     * for the plant the first two lines give code and name.
     */
    public String selectedIncoTerm = "";
    public String selectedPlant = "";
    /**
     * With deliveryConfirmationType otp, only a verified delivery stores the OTP contact in the
     * proof-of-delivery JSON.
     */
    public boolean orderDeliveryVerifiedViaOTP = false;
    boolean feature_secondary_product_credit_days = false;
    boolean feature_raise_stock_dispute = false;
    /**
     * Copied onto each new order header; generateEInvoicePayload adds ship-to details when
     * partner_shipping_id is set and differs from partner_id.
     */
    public int partner_invoice_id = 0;
    public int partner_shipping_id = 0;
    public int inv_supplier_id = 0;
    public String poNumber = "";
    public String order_type = "";
    /**
     * Green call targets after scaling in init; both must be above zero for check_greencall, and
     * ConfirmOrder compares the totals with them again.
     */
    public double retailer_abv = 0.0;
    public double retailer_als = 0.0;
    public boolean check_greencall = false;
    /**
     * Panel updated by CalculateGreenCall; nothing is drawn while it is null.
     */
    public LinearLayout greencall_layout = null;
    /**
     * TreeMaps keyed by tax description or scheme label, so the summary rows come out in key
     * order. CalculateAllTaxes creates all four anew on each call.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> return_taxes = new TreeMap<>();
    TreeMap<String, Double> qps_discounts = new TreeMap<>();
    TreeMap<String, Double> return_qps_discounts = new TreeMap<>();
    /**
     * Percent taken off reference_price when cash discount is applied; setupPricelist sets it from
     * the pricelist's cash_discount_amt.
     */
    double CashDiscountPercentage = 0.0;
    /**
     * Order-level scheme discount. It is taken off TotalAmount once in CalculateAllTaxes and off
     * the first line total of each sale order, and it is written to headers as scheme_discount.
     */
    public double vps_discount = 0.0;
    public String special_instructions = "";
    /**
     * True only for type S carts with feature_secondary_tax_strict. Then a priced line without a
     * tax master id, or with a tax rate but no computed tax, stops pricing and confirmation.
     */
    boolean TAX_MASTER_STRICT;
    /**
     * Set only at the end of a successful CalculateAllTaxes. The sale amounts are rounded to two
     * places; the return amounts are stored unrounded.
     */
    private double TaxAmount;
    public double UntaxedAmount;
    private double returnTaxAmount;
    public double returnUntaxedAmount;
    private boolean feature_disable_grv_stock_update;
    private boolean feature_live_stock;
    private boolean AutoPayment = false;
    boolean feature_stock_restrict = false;
    /**
     * Beat activity ids created by the new-order branch of ConfirmOrder; rollBackOrders deletes
     * those that are nonzero. visitID is read from the bundle's visit_id and passed to every
     * activity created.
     */
    int visitID = 0;
    int saleActivityID = 0;
    int returnActivityID = 0;
    int replaceActivityID = 0;
    int sampleActivityID = 0;
    /**
     * Read by autoApplyVPSScheme under the key schemeIds.
     */
    public HashMap<String, List<OEDataRow>> vpsSchemes;

    private String vansale_mid = "";
    /**
     * Mid of the saved order this cart edits; orderFromMID with it gives the header for edits,
     * prints, totals lookups and the payment dialog.
     */
    public String order_mid = "";
    /**
     * Empty means no delivery proof. Any other value writes a pod block into config_json, and
     * signature also stores the sign bitmap as an image with a gallery row.
     */
    public String deliveryConfirmationType = "";
    public String otpContact = "";
    public String customer_mobile;
    public String customer_name;
    /**
     * Stored file paths written back to order headers whenever they are not null.
     */
    public String local_file_path;
    public String return_local_path;
    public String sign_local_path;
    /**
     * View references set by the cart screen. CalculateAllTaxes and CalculateGreenCall write into
     * them, and they stay null when no screen is attached, in which case the summary drawing is
     * skipped.
     */
    public ImageView signatureImage;
    public ImageView returnImage;
    public RelativeLayout return_upload_lyt;
    public LinearLayout cart_return_tax_holder;
    public LinearLayout cart_tax_holder;
    public LinearLayout layoutAppliedSaleScheme;
    public TextView label_returntotalprice;
    public TextView label_totalprice;
    public LinearLayout returnTcsLayout;
    public TextView returnTcsText;
    public TextView returnTcsValue;
    public TextView returnTotalWithTCS;
    public TextView scheme_code;
    public TextView scheme_desc;
    public ModifiedSearchableSpinner spn_scheme;
    public LinearLayout tcsLayout;
    public TextView tcsText;
    public TextView tcsValue;
    public TextView totalWithTCS;

	/**
	 * Rebuilds cartItemList from saved line rows. For each line it resolves the product, tax
	 * master id, image, quantity sign, margins, MRP, spr margin and the others JSON, then calls
	 * the long AddProduct with the line's mid and id so the cart row keeps its saved identity. The
	 * order_id parameter is passed on as each row's distributor_id.
	 */
	public void populateCartItemlist(List<OEDataRow> product_list, int order_id) {
		cartItemList = new ArrayList<OEDataRow>();
		for (OEDataRow item : product_list) {
			// browse loads the full product record behind the line's product_id reference; its
			// fields feed image, margins, MRP, template and card rate below.
			OEDataRow product = item.getM2ORecord("product_id").browse();
			int foc_product_id = 0;
			try {
				if(item .hasField ("foc_product_id") ) {
					foc_product_id = item.getM2ORecord("foc_product_id").getID();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			float scheme_discount = 0;
			if(item.hasField("scheme_discount")){
				scheme_discount = item.getFloat("scheme_discount");
			}

			
			// The tax master id comes from the line itself first, then from the territory product
			// record, then from the product; it stays 0 when none of them has it or the lookup
			// throws.
			int tax = 0;
			if (item .hasField ("taxmaster_id") ) {
				tax = item .getM2ORecord ("taxmaster_id").getID();
			}
			else {				
				OEDataRow taxrecord = new OEDataRow();
				try {
					TerritoryProductDB terrProdDB = new TerritoryProductDB(context);
					List<OEDataRow> prodTaxes = terrProdDB.selectRaw("territory_id = " 
						+ territory_id + " and product_id = " 
						+ item.getM2ORecord("product_id").getValue());
					
					// The territory record is used only when exactly one matches
					if( prodTaxes != null && prodTaxes.size() == 1 ) {
						taxrecord = prodTaxes.get(0);
					}
					
					if(taxrecord != null &&  taxrecord .hasField ("taxmaster_id") ) {
						tax = taxrecord .getM2ORecord ("taxmaster_id").getID();
					}
					else if (product.hasField("taxmaster_id") ) {
						tax = product.getM2ORecord("taxmaster_id").getID();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			int scheme_id = 0;
			if(item.hasField("scheme_id")){
				scheme_id = item.getM2ORecord("scheme_id").getID();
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
			
			// Return quantities are negated here and negated again by the long AddProduct, so the
			// cart row keeps the sign the line was stored with: a stored -3 becomes 3 here and -3
			// again in the cart.
			int quantity = item.getInt("product_uom_qty");
			if(item.hasField("type") && item.getString("type").equalsIgnoreCase("return")){				
				quantity = quantity * -1;
			}
			
			int reason_id = 0;
			if(item.hasField("replacement_reason_id") ){
				reason_id = item.getM2ORecord("replacement_reason_id").getID();
			}
			// extra_margin becomes the line discount in AddProduct when the stored discount is not
			// above zero.
			double extra_margin = 0;
			if(product .hasField ("extra_margin") ) {
				extra_margin = product.getDouble("extra_margin");
			}
			
			double fixed_cost = 0;
			if(item.hasField("fixed_cost")){
				fixed_cost = item.getDouble("fixed_cost");
			}
			// MRP prefers the product's t_mrp when positive, else its mrp field.
			double mrp = 0.0;
			if(product .hasField ("t_mrp") && product.getDouble("t_mrp") > 0 ) {
				mrp = product.getDouble ("t_mrp");
			}
			else {
				mrp = product.getDouble("mrp");
			}
			
			double tax_source = 0;
			if(product.hasField("tax_source")){
				tax_source = product.getDouble("tax_source");
			}
			double purchase_price = 0;
			if(product.hasField("purchase_price")){
				purchase_price = product.getDouble("purchase_price");
			}
			double spr_margin=0;
			// With module_spr, the product's spr_margin wins; otherwise the d_com value saved in
			// the line's config_json is used, and a parse failure leaves 0. Without the module the
			// margin is 0.
			if( ModulesConfig.IsInstalled("module_spr", context ) ) {
				if(product .hasField ("spr_margin") ) {
					spr_margin = product.getDouble("spr_margin");
				} else if(item .hasField ("config_json") ){
					try {
				        JSONObject json = new JSONObject(item .getString("config_json"));
				        if(json.has("d_com")) {
				        	spr_margin = json.getDouble("d_com");
				        }
				        
				    } catch (Exception e) {
				    	e.printStackTrace();
				    }
				}
				
			}
			int product_tmpl_id = product.getM2ORecord("product_tmpl_id").getID();
			// others starts from the line's saved config_json, so card rates and other values
			// stored with the line survive a reload.
			JSONObject others = new JSONObject();
			if(item .hasField ("config_json") ) {
				others = item .getJSON ("config_json");
			}
			// Card rate is list price per unit measure: lst_price 240 with Unit Measure 12 gives
			// 20. A cardRate already saved on the line replaces that, and a product
			// updatedCardRate replaces both.
			if(product .hasField ("attribute_json") ) {
				try {
					JSONObject json = new JSONObject(product .getString ("attribute_json") );
					double unitMeasure = 1;
					if(json.has("Unit Measure")) {
						unitMeasure = json.getDouble("Unit Measure");
				    }
					
					double cardRate = product.getDouble("lst_price") / unitMeasure;
					if(others.has("cardRate")) {
						cardRate = others.getDouble("cardRate");
					}
					
					others.put("cardRate", cardRate);
					others.put("unitMeasure", json.getDouble("Unit Measure"));
					if(product.hasField ("updatedCardRate") ) {
						unitMeasure=json.getDouble("Unit Measure");
						cardRate = product.getDouble("updatedCardRate");
						others.put("cardRate", product .getDouble("updatedCardRate"));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// Volume and weight per unit go into others; CalculateAllTaxes and ConfirmOrder
			// multiply them by the quantity for totals.
			try {
				if(product .hasField ("volume") ) {
					others.put("volume", product .getDouble ("volume"));
				}
				
				if(product .hasField ("weight") ) {
					others.put("weight", product .getDouble ("weight"));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Only reward lines pass their rewards count; all other lines pass 0, and the long
			// AddProduct then files the scheme under scheme_id instead of reward_scheme_id.
			if(item .hasField ("rewards")  && item.getInt("rewards")> 0 ) {
				
				AddProduct(item.getString("mid"), item.getInt("id"),
						image, item.getString("name"),
						product.getInt("id"), product.getString("default_code"),
						item.getDouble("price_unit"), item
								.getM2ORecord("product_uom").getID(),
						quantity, order_id, item.getBoolean("foc"), foc_product_id,
						item.getString("type"), tax, item.getFloat("discount"), scheme_id, reason_id, item.getInt("rewards"), item.getString("UOMName"),
						scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
			}
			else {
				AddProduct(item.getString("mid"), item.getInt("id"),
						image, item.getString("name"),
						product.getInt("id"), product.getString("default_code"),
						item.getDouble("price_unit"), item
								.getM2ORecord("product_uom").getID(),
						quantity, order_id, item.getBoolean("foc"), foc_product_id,
						item.getString("type"), tax, item.getFloat("discount"), scheme_id, reason_id, 0, item.getString("UOMName"),
						scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
			}
		}
	}

	/**
	 * Adds a new line from a product row such as those built by the product queries. It sets
	 * percent_price, chooses the discount and, for MRP discount, the unit price, builds the others
	 * JSON, picks the tax master id (territory_taxmaster_id if positive, else taxmaster_id if
	 * positive, else 0) and hands everything to the long overload with an empty mid and id 0,
	 * which mark the line as unsaved.
	 */
	public void AddProduct(OEDataRow product, Float price_unit,
			int product_uom, int product_uom_qty, boolean foc, int foc_product_id,
			int order_id, String type, Float discount, int scheme_id, int reason_id, String UOMName,
			Float scheme_discount) {

		String image = "";
		try {

			if (product.hasField("image_small")) {
				image = product.getString("image_small");
			} else if (product.hasField("image")) {
				image = product.getString("image");
			}
			
			// Stored on the cart object rather than on the line; the long overload copies it onto
			// the line it builds.
			if (product .hasField ("percent_price")) {
				percent_price = product .getString ("percent_price");
			}
			else {
				percent_price = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		double extra_margin = 0;
		if(product .hasField ("extra_margin") ) {
			extra_margin = product.getDouble("extra_margin");
		}
		
		double fixed_cost = 0;
		if(product.hasField("fixed_cost")){
			fixed_cost = product.getDouble("fixed_cost");
		}

		double mrp = 0.0;
		if(product .hasField ("t_mrp") && product.getDouble("t_mrp") > 0 ) {
			mrp = product.getDouble ("t_mrp");
		}
		else {
			mrp = product.getDouble("mrp");
		}
		
		double tax_source = 0;
		if(product.hasField("tax_source")){
			tax_source = product.getDouble("tax_source");
		}
		
		double purchase_price = 0;
		if(product.hasField("purchase_price")){
			purchase_price = product.getDouble("purchase_price");
		}
		// With feature_mrp_discount, a product mrp_discount becomes the line discount and the unit
		// price switches to MRP: MRP 100 with mrp_discount 10 gives price 100 less 10 percent. A
		// reorder bundle uses the product's discount the same way; otherwise the caller's discount
		// is kept. The bundle has to be set for this check.
		Float tdiscount=0.0f;
		if(ModulesConfig.IsInstalled("feature_mrp_discount", context)){
			if(product.hasField("mrp_discount")){
				tdiscount = product.getFloat("mrp_discount");
				price_unit = (float) mrp;
			}
			else if(bundle .containsKey ("reorder") && product .hasField ("discount") ) {
				tdiscount = product.getFloat("discount");
				price_unit = (float) mrp;
			}
			else {
				tdiscount=discount;
			}
		}
		else if(ModulesConfig.IsInstalled("feature_price_value_discount", context)){
			if(product .hasField ("mrp_discount") ){
				float attr = 1;
				try {
					if(product .hasField("attribute_json")) {
						JSONObject json_obj = product .getJSON("attribute_json");
						if(json_obj != null && json_obj.has("Unit Measure")){
							attr = Float.parseFloat(json_obj.getDouble("Unit Measure") + "");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					attr = 1;
				}
				tdiscount = product .getFloat ("mrp_discount") * attr * 100.0f / product.getFloat("lst_price");
			}
			else if(bundle .containsKey ("reorder") && product .hasField ("discount") ) {
				tdiscount = product.getFloat("discount");
			}
			else {
				tdiscount=discount;
			}
		}
		else{
			tdiscount=discount;
		}
		double spr_margin=0;
		if( product .hasField ("spr_margin") && ModulesConfig.IsInstalled("module_spr", context ) ) {
			spr_margin = product.getDouble("spr_margin");
		}
		// Unlike populateCartItemlist, updatedCardRate is kept as its own key next to cardRate;
		// ConfirmOrder turns the pair into a rate difference and a userDiscount percent on the
		// saved line.
		int product_tmpl_id = product.getM2ORecord("product_tmpl_id").getID();
		JSONObject others = new JSONObject();
		try {
			
			double unitMeasure = 1;
			if(product .hasField("attribute_json")) {
				JSONObject json = new JSONObject(product .getString("attribute_json") );
				if(json.has("Unit Measure")) {
					unitMeasure = json.getDouble("Unit Measure");
			    }
			}
			
			others.put("cardRate", product.getDouble("lst_price") / unitMeasure);
			others.put("unitMeasure", unitMeasure);
			
			if(product.hasField ("updatedCardRate") ) {
				others.put("updatedCardRate", product .getDouble ("updatedCardRate"));
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(product .hasField ("volume") ) {
				others.put("volume", product .getDouble ("volume"));
			}
			
			if(product .hasField ("weight") ) {
				others.put("weight", product .getDouble ("weight"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The three calls differ only in the tax master id passed on.
		if(product .hasField ("territory_taxmaster_id") && product .getInt ("territory_taxmaster_id") > 0) {
			AddProduct("", 0, image, product.getString("name"),
					product.getInt("id"), product.getString("default_code"),
					price_unit, product_uom, product_uom_qty, order_id, foc, foc_product_id,
					type, product .getInt ("territory_taxmaster_id"), tdiscount, scheme_id, reason_id, 0, UOMName,
					scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
		}
		else if(product .hasField ("taxmaster_id") && product .getM2ORecord ("taxmaster_id").getID() > 0) {
			AddProduct("", 0, image, product.getString("name"),
					product.getInt("id"), product.getString("default_code"),
					price_unit, product_uom, product_uom_qty, order_id, foc, foc_product_id,
					type, product .getM2ORecord ("taxmaster_id").getID(), tdiscount, scheme_id, reason_id, 0, UOMName,
					scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
		}
		else {		
			AddProduct("", 0, image, product.getString("name"),
					product.getInt("id"), product.getString("default_code"),
					price_unit, product_uom, product_uom_qty, order_id, foc, foc_product_id,
					type, 0, tdiscount, scheme_id, reason_id, 0, UOMName,
					scheme_discount, extra_margin, fixed_cost, mrp, tax_source, product_tmpl_id, purchase_price, spr_margin, others);
		}
	}

	/**
	 * The one place a line is appended. It rejects orphan sample lines and, in edit mode, lines of
	 * another distributor; for a saved line id it copies reusable and delivered quantities from
	 * the stored line; it then reads the unit and product records and builds the row. Any
	 * exception is logged and the line is not added.
	 */
	public void AddProduct(String mid, int id, String image,
			String name, int product_id, String default_code, double price_unit,
			int product_uom, int product_uom_qty, long order_id, boolean foc, int foc_product_id,
			String type, int tax_id, Float discount, int scheme_id, int reason_id, int reward, String UOMName,
			float scheme_discount, double extra_margin, double fixed_cost, double mrp,
			double tax_source, int product_tmpl_id, double purchase_price, double spr_margin, JSONObject others) {

	    if(BaseLogger.isDebugEnabled()){
		 aLog.info(TAG + ".Add Product()");
		}

		try {	
			// A free line with no parent product is refused when the sample-parent feature of the
			// live cart's type, S or P, is installed; the toast is the only signal to the caller,
			// which gets no return value.
			if(current().type .equalsIgnoreCase ("S") && ModulesConfig.IsInstalled ("feature_sample_parent_link", context)) {
				if(foc && foc_product_id == 0) {
					Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
					return;
				}
			}
			else if(current().type .equalsIgnoreCase ("P") && ModulesConfig.IsInstalled ("feature_primary_sample_parent_link", context)) {
				if(foc && foc_product_id == 0) {
					Toast.makeText(context, "Please add a non sample item before adding a sample item to cart", Toast.LENGTH_LONG).show();
					return;
				}
			}
			// order_id carries the distributor id of the line
			OEDataRow orderRow = orderFromMID(context, order_mid, type);
			// In edit mode a line whose distributor differs from the saved order's distributor is
			// refused; an order_id of 0 skips the check.
			if(editmode && order_id > 0 && orderRow != null) {
				if(orderRow .hasField ("distributor_id") && orderRow.getM2ORecord("distributor_id").getID() != order_id) {
					Toast.makeText(context, "The product you have selected does not belong to the distributor of this order", Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			
			
			OEDataRow cartData = new OEDataRow();
			OEDataRow poLine = null;
			// For a saved line, the stored row is read from the line table that matches the cart
			// type, P, T, M or else the secondary line table, to carry reusable_qty when positive
			// and qty_delivered.
			if (id != 0) {
				cartData.put("id", id);
				if(current().type .equalsIgnoreCase ("P") ) {
					poLine = new PrimaryOrderItemsDB (context).select(id);
				}
				else if(current().type .equalsIgnoreCase ("T") ) {
					poLine = new TertiaryOrderItemsDB (context).select(id);
				}
				else if(current().type .equalsIgnoreCase ("M") ) {
					poLine = new ProductionOrderItemsDB (context).select(id);
				}
				else {
					poLine = new OrderItemDB (context).select(id);
				}
				if(poLine .hasField ("reusable_qty") && poLine .getInt ("reusable_qty") > 0) {
					cartData.put("reusable_qty", poLine .getInt ("reusable_qty"));
				}
				
				if(poLine .hasField ("qty_delivered")) {
					cartData.put("qty_delivered", poLine .getInt ("qty_delivered"));
				}
				
			}
			// correct_uom is the unit's factor_inv; the product record supplies the category,
			// template and brand ids that the scheme checks compare.
			OEDataRow uomdata = new ProductUomDB(context).select(product_uom);
			OEDataRow productFields = new ProductsDB(context).select(product_id);
			if (!mid.equalsIgnoreCase(""))
				cartData.put("mid", mid);

			cartData.put("product_uom_qty", product_uom_qty);
			cartData.put("correct_uom", uomdata.getInt("factor_inv"));
			cartData.put("name", name);
			cartData.put("type", type);

			// Return quantities are stored negative; the price is the same in both branches.
			if (type.equalsIgnoreCase("return")) {
				cartData.put("product_uom_qty", product_uom_qty * -1);
				cartData.put("price_unit", price_unit);
			} else {
				cartData.put("price_unit", price_unit);
			}

			// Zero until CalculateAllTaxes fills them.
			cartData.put("price_total", 0);
			cartData.put("price_subtotal", 0);

			// reference_price keeps the undiscounted price, so updateCashDiscountPrices always
			// starts from it: 100 with 2 percent gives 98 on every call, rather than 98 and then
			// 96.04.
			cartData.put("reference_price", price_unit);
			cartData.put("categ_id", productFields.getM2ORecord("categ_id")
					.getID());
			cartData.put("product_tmpl_id", productFields.getM2ORecord("product_tmpl_id").getID());
			cartData.put("brand_id", productFields.getM2ORecord("brand_id")
					.getID());
			cartData.put("image", image);
			cartData.put("UOMName", UOMName);
			cartData.put("state", "draft");
			
			// Only an existing saved order gives the line an order_id.
			OEDataRow order = orderFromMID(context, order_mid, type);
			if(order != null)
			cartData.put("order_id", order .getInt ("id"));
			
			cartData.put("product_id", product_id);
			cartData.put("product_uom", product_uom);
			cartData.put("default_code", default_code);
			cartData.put("foc", foc);
			// The line's distributor_id is the order_id argument; ConfirmOrder uses it for the new
			// header's distributor and company.
			cartData.put("distributor_id",order_id);
			
			if(others != null) {
				cartData.put("others", others);
			}

			// The tax master id is kept only for S or P carts with their tax feature and a
			// positive id; everything else gets 0, which CalculateAllTaxes treats as untaxed.
			if(current().type .equalsIgnoreCase ("S") && ModulesConfig.IsInstalled ("feature_secondary_tax", context) && tax_id > 0) {
				cartData.put("taxmaster_id", tax_id);
			}
			else if(current().type .equalsIgnoreCase ("P") && ModulesConfig.IsInstalled ("feature_primary_tax", context) && tax_id > 0) {
				cartData.put("taxmaster_id", tax_id);
			}
			else {
				cartData.put("taxmaster_id", 0);
			}
			
			if(product_tmpl_id > 0) {
				cartData.put("prod_template_id", product_tmpl_id);
			}
			
			// A plain sale line has foc_product_id 0; free lines and lines with a replacement
			// reason keep the given parent id, which promoProductInCart and ConfirmOrder's sale
			// check read.
			if (!foc && reason_id <= 0) {
				cartData.put("foc_product_id", 0);
			} else {
				cartData.put("foc_product_id", foc_product_id);
			}

			if (type.equalsIgnoreCase("damaged")) {
				if (reason_id != 0)
					cartData.put("replacement_reason_id", reason_id);
			}
			
			if(reward > 0) {
				cartData.put("reward", reward);
			}
			
			
			
			// A positive discount is kept; otherwise extra_margin becomes the discount: discount 0
			// with extra_margin 3 gives 3 percent.
			if (discount > 0) {
				cartData.put("discount", discount);
			}
			else {
				cartData.put("discount", extra_margin);
			}
			
			cartData.put("fixed_cost", fixed_cost);
			cartData.put("mrp", mrp);
			
			cartData.put("tax_source", tax_source);
			
			cartData.put("scheme_discount", scheme_discount);
			
			// Reward lines record the scheme under reward_scheme_id and get no scheme_id, so
			// CheckSchemeUsed, CheckFreeItemAdded and the scheme branch of CalculateAllTaxes do
			// not see them.
			if(reward > 0) {
				cartData.put("reward_scheme_id", scheme_id);
			} else {				
				cartData.put("scheme_id", scheme_id);
			}
			
			// scheme_code is looked up only for display; a failed lookup just leaves it out.
			if(scheme_id != 0){
				try {
					OEDataRow orow = new SaleSchemeDB(context).select(scheme_id);
					if(orow != null){
						cartData.put("scheme_code", orow.getString("code"));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			cartData.put("percent_price", percent_price);
						
			cartData.put("purchase_price", purchase_price);
			// With the MRP discount feature, a positive discount on the saved line overrides the
			// discount chosen above.
			if(ModulesConfig.IsInstalled ("feature_mrp_discount", context) && poLine != null && poLine.hasField("discount") && poLine.getDouble("discount") >0){
				cartData.put("discount", poLine.getFloat("discount"));
			}
			if(spr_margin>0 && ModulesConfig.IsInstalled("module_spr", context )) {
				cartData.put("spr_margin", spr_margin);
				
			}		
			
			
			// Appended as is: adding the same product again makes a second row rather than raising
			// the first row's quantity.
			cartItemList.add(cartData);
		
		} catch (Exception e) {
			aLog.performLogging("Add product to cart", "Error : "
					+ e.getMessage() + " : "
					+ e.getStackTrace()[0].getMethodName() + " : "
					+ e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}
	}

	/**
	 * Both paths break, so the do-while body runs exactly once. When the live cart's partner_id is
	 * 0 or less, the retailer is read again by its mid; a found row gets payment_mode cash if it
	 * has none, and its id and row replace partner_id and retailerObject. Errors are logged only.
	 */
	public void UPDATE_ID_FROM_MID()
	{
		do
		{
            try
	        {
				if(current().partner_id <= 0) {
					RetailerDB rdb = new RetailerDB(context);
					OEDataRow partnerObj=rdb.select(retailerObject.getString("mid"));
					
					if(partnerObj != null && !partnerObj .hasField("payment_mode")){
						partnerObj .put("payment_mode", "cash");
					}
					if(partnerObj != null && partner_id != partnerObj.getInt("id")) {
						partner_id=partnerObj.getInt("id");
						retailerObject=partnerObj;

	            	}
				}	            
	        }
	        catch(Exception e)
	        {
	            aLog.performLogging("Update ID from MID", "Error : " + e.getMessage()+
	            		" : " + e.getStackTrace()[0].getMethodName() +
	            		" : " + e.getStackTrace()[0].getLineNumber(),
	            		Level.SEVERE)
	            		;
	            break;
	        }
        
	        
        	break;
        }
        while(true);
	}

    /**
     * Adds amount to the first balance row for the partner and supplier: a balance of 500 and an
     * amount of 120 give 620, and a payment passed as -120 gives 380. With no balance row nothing
     * is written. Errors are printed only.
     */
    public static void updateOutstanding(Context context,double amount,int partner_id,int supplier_id)
    {
        try{
            double outstanding = 0.0d;

            List<OEDataRow> balanceRecord = new CustomerSupplierBalanceDB(context).selectRaw(String.format("partner_id = %s and supplier_id = %s", partner_id,supplier_id));
            if(balanceRecord != null && balanceRecord.size() >0)
                if(balanceRecord.get(0).hasField("balance"))
                    outstanding = balanceRecord.get(0).getDouble("balance");

            outstanding = outstanding +amount;
            if(balanceRecord != null && balanceRecord.size() >0){
                OEValues values = new OEValues();
                values.put("balance", outstanding);

                new CustomerSupplierBalanceDB(context).update(values, balanceRecord.get(0).getInt("id"), null);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Stores the caller's comments, which ConfirmOrder later reads as its mode, then shows the
     * shared cart popup with the dismiss callback. A failure is logged and the user is told to
     * restart or contact support.
     */
    public void DisplayCart(String comments, Callable<String> onDismiss)
    {
        try {
            this.comments = comments;
            ComboCartPopup cartPopup = ComboCartPopup.getInstance(context);
            cartPopup.setCartDismissAction(onDismiss);
            cartPopup.show();

        }catch (Exception ex){
            aLog.performLogging("Display Cart","Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            BaseFragment.ShowAlertDialog(context,"Error displaying cart","Kindly exit and restart the application or Contact support team.");
            ex.printStackTrace();
        }
    }

    /**
     * Quick total over normal lines with a nonzero quantity: (price_unit + fixed_cost) * qty, less
     * the percentage discount on price_unit and less scheme_discount. Price 50, fixed cost 2, qty
     * 4, discount 10 and scheme discount 5 give 208 - 20 - 5 = 183. CalculateAllTaxes later
     * overwrites TotalAmount and TotalItemCount.
     */
    public void ComputeTotal(){
        try {

            double tot = 0.0d;
            int item_count = 0;
            if(cartItemList.size() > 0){
                double schemeDiscount = 0.0d;
                double discountAmount = 0.0d;
                for (OEDataRow row : cartItemList ) {
                    if (row.hasField("type"))
                    {
                        if (row.getString("type").equalsIgnoreCase("normal")) {
                            if (row.hasField("product_uom_qty") && row.getInt("product_uom_qty") != 0) {
                                discountAmount = 0.0d;
                                if (row.hasField("discount"))
                                    discountAmount = row.getInt("product_uom_qty") * ((row.getDouble("price_unit") * row.getDouble("discount")) / 100.0d);

                                schemeDiscount = 0.0d;
                                if (row.hasField("scheme_discount"))
                                    schemeDiscount = row.getDouble("scheme_discount");

                                tot +=( (row.getDouble("price_unit") + row.getDouble("fixed_cost"))* row.getInt("product_uom_qty")) - discountAmount - schemeDiscount;

                                if (row.getInt("product_uom_qty") != 0 && row.getString("type").equalsIgnoreCase("normal"))
                                    item_count++;
                            }
                        }
                    }
                }
            }
            TotalAmount = MathHelper.round(tot,2);
            TotalItemCount = item_count;
        }catch (Exception ex){
            ex.printStackTrace();
            aLog.performLogging("Compute Price","Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            comments = "Compute Price";
        }
    }

    /**
     * Returns an empty string when the request fits, else a message. With stock restriction on and
     * a non-return line, the requested qty plus every non-return cart row of the product,
     * converted by the product unit's factor_inv, must not exceed avail_qty: a request of 5 with a
     * cart row of 8 at factor 12 counts 5 + 96 = 101. Any exception returns a failure message.
     */
    private String PerformStockCheck(String type, int qty, OEDataRow product_data, int product_id) {
        try {
            String message = "";
            if (!feature_stock_restrict) {
            } else if (type.equalsIgnoreCase("return")){
            } else {
                ProductUomDB uomDB = new ProductUomDB(context);

                float count = (float) qty;
                for (OEDataRow cartItemRow : cartItemList) {
                    if (product_data.getInt("id").equals(cartItemRow.getInt("product_id"))) {
                        if (!cartItemRow.getString("type").equalsIgnoreCase("return")){
                            OEDataRow uomDetail = uomDB.select(product_data.getM2ORecord("uom_id").getID());
                            count += (cartItemRow.getInt("product_uom_qty") * uomDetail.getFloat("factor_inv"));
                        }
                    }
                }

                if (count > product_data.getInt("avail_qty")){
                    message = "Available stock of " + product_data.getString("name") + " is only ";
                    // Available stock is shown in the default unit: 120 base units at factor_inv
                    // 12 reads 10.
                    message = message + Math.round(product_data.getInt("avail_qty") / product_data.getFloat("factor_inv"));
                    message = message + " " + product_data.getString("default_uom_name");
                }
            }
            return message;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Failed to add product to cart!!!";
        }
    }

    /**
     * This method will return scheme product in cart.
     * @param type Type of product
     * @param product_id Product id
     * @param product_uom Product uom id
     * @param scheme_id Scheme id
     * @param FOC_product_id FOC product id
     * @return the matching cart row, or null if none matches
     */
    protected OEDataRow promoProductInCart(String type, int product_id, int product_uom, int scheme_id, int FOC_product_id) {
        // The first row matching all five keys is returned; rows without scheme_id, such as reward
        // lines, never match.
        for (OEDataRow cartItemRow : cartItemList) {
            if (cartItemRow.hasField("type") && cartItemRow.getString("type").equalsIgnoreCase(type) &&
                    cartItemRow.getInt("product_id").equals(product_id) &&
                    cartItemRow.hasField("scheme_id") && cartItemRow.getInt("scheme_id") == scheme_id &&
                    cartItemRow.hasField("product_uom") && cartItemRow.getInt("product_uom") == product_uom &&
                    cartItemRow.hasField("foc_product_id") && cartItemRow.getInt("foc_product_id") == FOC_product_id) {
                return cartItemRow;
            }
        }
        return null;
    }

    /**
     * The three steps run in this order: ComputeTotal, then line prices reset from reference_price
     * with any cash discount, then the full tax pass, whose totals replace ComputeTotal's.
     * isRegular is passed on as CalculateAllTaxes' calculateVps.
     */
    public void RecomputePricing(boolean isRegular)
    {
        ComputeTotal();
        updateCashDiscountPrices();
        CalculateAllTaxes(isRegular);
    }

    /**
     * Prices every line and rebuilds the totals. For a priced line, base = price_unit * qty -
     * scheme discount - qty * price_unit * discount / 100 + fixed_cost * qty; tax comes from the
     * tax master's account tax mapping; price_subtotal, price_tax and price_total are stored on
     * the line. Normal and promo lines add to sale totals, returns to return totals, damaged to
     * neither. Returns an empty string, or a message when a strict S check fails.
     */
    public String CalculateAllTaxes(boolean calculateVps){
        // Tax is looked up only for S carts with feature_secondary_tax or P carts with
        // feature_primary_tax; for any other type both stay false, so lines carry no tax and
        // price_total equals price_subtotal.
        boolean configTaxOnPrimary=false;
        boolean configTaxOnSecondary=false;
        if(type.equalsIgnoreCase("S")&& ModulesConfig.IsInstalled("feature_secondary_tax",context)){
            configTaxOnSecondary=true;
        }else if(type.equalsIgnoreCase("P")&&ModulesConfig.IsInstalled("feature_primary_tax",context)){
            configTaxOnPrimary=true;
        }

        // All accumulators are new on each call, so repeated pricing does not add up old amounts.
        taxes=new TreeMap<>();
        return_taxes=new TreeMap<>();
        try {
            TaxMasterDB taxDB=new TaxMasterDB(context);
            AccountTaxMappingDB accountTaxMappingDB=new AccountTaxMappingDB(context);
            AccountTaxDB accountTaxDB=new AccountTaxDB(context);

            double total=0.0;double untotal=0.0; double taxamt=0.0;
            double returntotal=0.0;double returnuntotal=0.0; double returntaxamt=0.0;
            TotalItemCount=0;
            SaleSchemeDB saleSchemeDB=null;
            qps_discounts=new TreeMap<>();
            return_qps_discounts=new TreeMap<>();
            for(OEDataRow item:cartItemList){
                try {
                    if(item.hasField("type") && (item.getString("type").equalsIgnoreCase("normal") || item.getString("type").equalsIgnoreCase("return")
                            || item.getString("type").equalsIgnoreCase("promo") || item.getString("type").equalsIgnoreCase("damaged"))) {
                        if(item.hasField("product_uom_qty")){
                            double nettotal=0.0;
                            // Worked line: price 100, qty 2, scheme discount 5, discount 10 and
                            // fixed cost 1 give 200 - 5 - 20 + 2 = 177.
                            double base_nettotal=item.getDouble("price_unit")*item.getInt("product_uom_qty");
                            double fixedCost=0.0;
                            if(item.hasField("fixed_cost")){
                                fixedCost=item.getDouble("fixed_cost")*item.getInt("product_uom_qty");
                            }
                            // A line's scheme discount is checked against its scheme.
                            // Product-reward schemes only reduce the base; other schemes also add
                            // the amount to the summary under the scheme code plus Discount, or
                            // the scheme name when it has no code, in the sale or return map.
                            if(item.hasField("scheme_id") && item.getInt("scheme_id")!=0 && item.hasField("scheme_discount") && item.getDouble("scheme_discount")>0){
                                if(saleSchemeDB==null)
                                    saleSchemeDB=new SaleSchemeDB(context);
                                OEDataRow saleSchemeObj=saleSchemeDB.select(item.getInt("scheme_id"));
                                double qps_discount=0.0;
                                if(saleSchemeObj.hasField("reward_type") && saleSchemeObj.getString("reward_type").equalsIgnoreCase("product")){
                                    if(item.hasField("scheme_discount")){
                                        qps_discount=item.getDouble("scheme_discount");
                                    }
                                }else{
                                    String schemename="";
                                    if(saleSchemeObj.hasField("code")){
                                        schemename=saleSchemeObj.getString("code")+" Discount";
                                    }else{
                                        schemename=saleSchemeObj.getString("name");
                                    }

                                    if(item.hasField("scheme_discount")){
                                        qps_discount=item.getDouble("scheme_discount");
                                        // running total per scheme, shown in the cart summary
                                        double schemeTotal=qps_discount;
                                        if(!item.getString("type").equalsIgnoreCase("return")){
                                            if(qps_discounts.containsKey(schemename)){
                                                schemeTotal+=qps_discounts.get(schemename);
                                            }
                                            qps_discounts.put(schemename,schemeTotal);
                                        }else{
                                            if(return_qps_discounts.containsKey(schemename)){
                                                schemeTotal+=return_qps_discounts.get(schemename);
                                            }
                                            return_qps_discounts.put(schemename,schemeTotal);
                                        }
                                    }

                                }
                                base_nettotal-=qps_discount;
                            }else if(item.hasField("scheme_discount")){
                                base_nettotal-=item.getDouble("scheme_discount");
                            }
                            if(item.hasField("discount")){
                                double discountvalue=item.getInt("product_uom_qty")*((item.getDouble("price_unit")*item.getDouble("discount"))/100);
                                base_nettotal-=discountvalue;
                            }
                            base_nettotal+=fixedCost;
                            JSONObject taxNotesTemp=new JSONObject();
                            String tax_details="";
                            double taxamount=0.0;
                            if(item.hasField("type") && item.getString("type").equalsIgnoreCase("normal") && item.hasField("product_uom_qty") && item.getInt("product_uom_qty")!=0)
                                TotalItemCount++;

                            if(configTaxOnSecondary || configTaxOnPrimary) {
                                // Only lines with a positive tax master id and a nonzero quantity
                                // are taxed; the quantity check also keeps the per-unit divisions
                                // below from dividing by zero.
                                if (item.hasField("taxmaster_id") && item.getInt("taxmaster_id") > 0 && item.getInt("product_uom_qty")!=0) {
                                    try {

                                    int groupID= item.getInt("taxmaster_id");
                                    OEDataRow taxObj = taxDB.select(groupID);
                                    // tax_amount is the master's rate; the strict check later
                                    // compares it with the computed tax.
                                    if(taxObj.hasField("amount")){
                                        item.put("tax_amount",taxObj.getDouble("amount"));
                                    }

                                    OEDataRow partnerObj;
                                    // The seller side for the state comparison is the supplier
                                    // behind the distributor for vansales S carts, else
                                    // distributor_obj.
                                    if(ModulesConfig.IsInstalled("role_vansales",context)&&type.equalsIgnoreCase("s")){
                                        partnerObj = new SupplierDB(context).select(distributor_obj.getM2ORecord("supplier_id").getID());
                                    } else
                                        partnerObj = distributor_obj;

                                        try {
                                        // When seller and retailer states differ and the master
                                        // has a positive interstate_tax_id, the line is retaxed
                                        // with that master and its id is written on the line, so
                                        // later calls start from it. States come straight from
                                        // state_id with feature_order_igst_retailer_state, else
                                        // from each side's zone. Failures here keep the original
                                        // master.
                                        if(ModulesConfig.IsInstalled("feature_order_igst_retailer_state",context)){

                                            if(taxObj==null){
                                                //if no tax id, no need to check below
                                            }else if(partnerObj.hasField("state_id")&&retailerObject.hasField("state_id")&&taxObj.hasField("interstate_tax_id")
                                                    && taxObj.getInt("interstate_tax_id") > 0
                                                    && retailerObject.hasField("state_id")&&partnerObj.hasField("state_id")
                                                    &&partnerObj.getM2ORecord("state_id").getID()
                                                    != retailerObject.getM2ORecord("state_id").getID()) {
                                                groupID = taxObj.getInt("interstate_tax_id");
                                                taxObj = taxDB.select(groupID);

                                                item.put("taxmaster_id", groupID);
                                                item.put("tax_amount",taxObj.getDouble("amount"));
                                            }
                                        }else if(taxObj==null){
                                            //if no tax id, no need to check below
                                        }else if(partnerObj.hasField("zone_id")&&retailerObject.hasField("zone_id") && taxObj.hasField("interstate_tax_id")
                                                && taxObj.getInt("interstate_tax_id") > 0
                                                && retailerObject.getM2ORecord("zone_id").browse().hasField("state_id")
                                                && partnerObj.getM2ORecord("zone_id").browse().hasField("state_id")
                                                && partnerObj.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID()
                                                != retailerObject.getM2ORecord("zone_id").browse().getM2ORecord("state_id").getID()) {
                                            groupID= taxObj.getInt("interstate_tax_id");
                                            taxObj=taxDB.select(groupID);

                                            item.put("taxmaster_id", groupID);
                                            item.put("tax_amount",taxObj.getDouble("amount"));
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    // An inactive or unreadable master leaves the line untaxed.
                                    if(taxObj != null && taxObj.hasField("active") && taxObj.getBoolean("active")) {

                                        // Tax-inclusive prices are backed out of the base first: a
                                        // percentage master of 18 turns 177 into 177 / 1.18 = 150,
                                        // while a fixed master subtracts its amount once.
                                        if(taxObj.getBoolean("price_include")){

                                            if(taxObj.hasField("amount_type")&&taxObj.getString("amount_type").equalsIgnoreCase("fixed")){
                                                base_nettotal = base_nettotal-taxObj.getDouble("amount");
                                            }else {
                                                base_nettotal = base_nettotal/(1+(taxObj.getDouble("amount")/100));
                                            }

                                        }
                                        // Each mapped account tax adds its amount per unit when
                                        // fixed, or its percent of the base: 18 percent of 177 is
                                        // 31.86, giving a total of 208.86. An inactive account tax
                                        // adds 0 but is still listed. Damaged lines are left out
                                        // of both maps.
                                        List<OEDataRow> tax_map_record = accountTaxMappingDB.selectRaw("taxmaster_id = "+groupID);
                                        for(OEDataRow map_record:tax_map_record){
                                            if(map_record.hasField("tax_id")){
                                                OEDataRow tax_row = accountTaxDB.select(map_record.getM2ORecord("tax_id").getID());
                                                double accountTax=0.0;
                                                if(tax_row.hasField("active") && tax_row.getBoolean("active")) {

                                                    if(tax_row.hasField("amount_type")){
                                                        if(tax_row.getString("amount_type").equalsIgnoreCase("fixed")){
                                                            accountTax=item.getInt("product_uom_qty")*tax_row.getDouble("amount");
                                                        }else {
                                                            accountTax = (tax_row.getDouble("amount") * base_nettotal) / 100;
                                                        }
                                                    }
                                                    taxamount+=accountTax;
                                                }
                                                if(item.getString("type").equalsIgnoreCase("return")){
                                                    if(return_taxes.containsKey(tax_row.getString("description"))){

                                                        Double t_amount = return_taxes.get(tax_row.getString("description"));
                                                        t_amount=t_amount+accountTax;
                                                        return_taxes.put(tax_row.getString("description"), t_amount);
                                                        // tax_details collects description and amount pairs
                                                        // separated by bars for display, and tax_notes maps
                                                        // each description to the rounded amount followed by
                                                        // the rate and a percent sign in brackets;
                                                        // generateEInvoicePayload reads the part before the
                                                        // bracket.
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");
                                                    }else{

                                                        return_taxes.put(tax_row.getString("description"), accountTax);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");
                                                    }
                                                }else if(!item.getString("type").equalsIgnoreCase("damaged")){
                                                    if(taxes.containsKey(tax_row.getString("description"))){

                                                        Double t_amount = taxes.get(tax_row.getString("description"));
                                                        t_amount=t_amount+accountTax;

                                                        taxes.put(tax_row.getString("description"), t_amount);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");
                                                    }else{

                                                        taxes.put(tax_row.getString("description"), accountTax);
                                                        tax_details+=tax_row.getString("description")+" : "+MathHelper.round(accountTax,2)+" | ";
                                                        taxNotesTemp.put(tax_row.getString("description"), MathHelper.round(accountTax,2)+"("+tax_row.getString("amount")+"%)");

                                                    }
                                                }
                                            }
                                        }

                                        // For inclusive taxes the per-unit pre-tax price is stored
                                        // as pre_tax and used as the e-invoice unit price: base
                                        // 150 over qty 2 gives 75. For exclusive taxes the details
                                        // start with the taxed per-unit price instead.
                                        if(tax_map_record.size()>0) {
                                            if(taxObj.getBoolean("price_include")){

                                                tax_details="Pre Tax : "+MathHelper.round(base_nettotal/item.getInt("product_uom_qty"),2)+" | "+tax_details;
                                                item.put("pre_tax",MathHelper.round(base_nettotal/item.getInt("product_uom_qty"),2));
                                            }else{

                                                tax_details="Taxed : "+MathHelper.round((base_nettotal+taxamount)/item.getInt("product_uom_qty"),2)+" | "+tax_details;
                                            }
                                        }
                                    }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // The two strict checks apply only to S carts with TAX_MASTER_STRICT
                            // and to priced non-promo lines: no tax master id, or a rate with no
                            // computed tax. They return at once, leaving later lines unpriced and
                            // the cart totals at their previous values.
                            if(type.equalsIgnoreCase("S") && item.hasField("type") && (!item.getString("type").equalsIgnoreCase("promo") && item.getDouble("price_unit") > 0) && configTaxOnSecondary&&TAX_MASTER_STRICT&&item.hasField("taxmaster_id")&&item.getInt("taxmaster_id") <= 0){
                                    if(item.hasField("name"))
                                        return "Tax ID not available for : "+item.getString("name");
                                    else
                                        return "Tax ID not available for some products in cart.";
                            }
                            if(type.equalsIgnoreCase("S") && item.hasField("type") && (!item.getString("type").equalsIgnoreCase("promo") && item.getDouble("price_unit") > 0) && configTaxOnSecondary&&TAX_MASTER_STRICT&&item.hasField("tax_amount")&&item.getDouble("tax_amount")>0&&taxamount==0.0){

                                return "Tax Amount not available for : "+item.getString("name");
                            }

                            // Damaged lines are stored with zero prices, whatever their quantity
                            // or price.
                            if(item.getString("type").equalsIgnoreCase("damaged")){
                                item.put("price_subtotal", 0);
                                item.put("price_tax", 0);
                                item.put("price_total", 0);
                            }else{
                                nettotal = base_nettotal+taxamount;
                                item.put("price_subtotal", base_nettotal);
                                item.put("price_tax", taxamount);
                                item.put("price_total", nettotal);
                            }
                            item.put("tax_details", tax_details);
                            item.put("tax_notes", taxNotesTemp);

                            // Return lines feed the return totals, damaged lines feed nothing, and
                            // all other priced lines feed the sale totals.
                            if(item.getString("type").equalsIgnoreCase("return") || item.getString("type").equalsIgnoreCase("damaged")) {
                                if (item.getString("type").equalsIgnoreCase("return")) {
                                    returnuntotal += base_nettotal;
                                    returntotal += nettotal;
                                    returntaxamt += taxamount;
                                }

                            }else {

                                untotal += base_nettotal;
                                total += nettotal;
                                taxamt += taxamount;
                            }

                        }else{
                            // Lines without a quantity get zero prices and no tax details.
                            item.put("price_subtotal", 0);
                            item.put("price_tax", 0);
                            item.put("price_total", 0);
                            item.put("tax_details","");
                        }

                    }else{
                        // Types outside normal, promo, return and damaged, such as sample, get
                        // zero prices and no tax details.
                        item.put("price_subtotal", 0);
                        item.put("price_tax", 0);
                        item.put("price_total", 0);
                        item.put("tax_details","");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The applied scheme row, used for the discount label below and passed to ComputeVPS.
            OEDataRow qpsM2O=new SaleSchemeDB(context).select(scheme_id);

            // The sale summary is rebuilt from scratch: scheme discounts shown negative, the
            // subtotal, the VPS discount shown negative, then each tax with a nonzero rounded
            // amount, which also goes into orderTaxObj.
            if(cart_tax_holder!=null) {
                cart_tax_holder.removeAllViews();

                if(qps_discounts.size()>0){
                    Iterator qps_discount_itr = qps_discounts.entrySet().iterator();
                    while (qps_discount_itr.hasNext()) {
                        Map.Entry pair = (Map.Entry) qps_discount_itr.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=t_amount*-1;
                        AddPriceComponent(cart_tax_holder, pair.getKey() + " :", t_amount);
                    }

                }
                untotal=MathHelper.round(untotal,2);
                // When the lines give no positive subtotal, a positive subtotal field is shown
                // instead.
                if(untotal<=0&&subtotal>0)
                    untotal=subtotal;
                AddPriceComponent(cart_tax_holder, "Subtotal :", untotal);
                if(vps_discount>0){
                    String vpsName="Discount :";
                    if(qpsM2O!=null&&qpsM2O.hasField("code"))
                        vpsName=qpsM2O.getString("code")+" Discount :";

                    AddPriceComponent(cart_tax_holder, vpsName, vps_discount*-1);
                }

                if (taxes.size() > 0) {
                    orderTaxObj=new JSONObject();
                    Iterator it = taxes.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=MathHelper.round(t_amount,2);
                        if(t_amount!=0) {
                            AddPriceComponent(cart_tax_holder, pair.getKey() + " :", t_amount);
                            orderTaxObj.put(pair.getKey().toString(), t_amount);
                        }
                    }
                }
            }

            if(cart_return_tax_holder!=null) {
                cart_return_tax_holder.removeAllViews();

                if(return_qps_discounts.size()>0){
                    Iterator qps_discount_itr = return_qps_discounts.entrySet().iterator();
                    while (qps_discount_itr.hasNext()) {
                        Map.Entry pair = (Map.Entry) qps_discount_itr.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=t_amount*-1;
                        AddPriceComponent(cart_return_tax_holder, pair.getKey() + " :", t_amount);
                    }
                }

                returnuntotal=MathHelper.round(returnuntotal,2);
                if(returnuntotal<=0&&returnsubtotal>0)
                    returnuntotal=returnsubtotal;
                AddPriceComponent(cart_return_tax_holder, "Subtotal :", returnuntotal);

                // The return pass replaces orderTaxObj with the return taxes.
                if (return_taxes.size() > 0) {
                    orderTaxObj=new JSONObject();
                    Iterator it = return_taxes.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        double t_amount = (double) pair.getValue();
                        t_amount=MathHelper.round(t_amount,2);
                        if(t_amount!=0) {
                            AddPriceComponent(cart_return_tax_holder, pair.getKey() + " :", t_amount);
                            orderTaxObj.put(pair.getKey().toString(), t_amount);
                        }
                    }
                }
            }

            // Volume, weight and measure totals are per-unit values from others times quantity:
            // volume 0.5 at qty 4 adds 2. When not editing, totals saved in the order's
            // config_json replace the computed ones. Any failure here is printed and pricing
            // carries on.
            try {

                double totalVolume = 0.0;
                double totalWeight = 0.0;
                double totalMeasure = 0.0;

                for (OEDataRow item : cartItemList) {
                    if (item.hasField("others")) {

                        JSONObject jsonObject = item.getJSON("others");

                        if (jsonObject.has("volume")) {
                            totalVolume += jsonObject.getDouble("volume") * item.getDouble("product_uom_qty");

                        }

                        if (jsonObject.has("weight")) {
                            totalWeight += jsonObject.getDouble("weight") * item.getDouble("product_uom_qty");

                        }

                        if (jsonObject.has("unitMeasure")) {
                            totalMeasure += jsonObject.getDouble("unitMeasure") * item.getDouble("product_uom_qty");

                        }
                    }
                }

                // Total measure is shown only with feature_card_rate.
                boolean flagMeasure = ModulesConfig.IsInstalled("feature_card_rate", context);

                if(!editmode){

                    OEDataRow poItem = orderDB().select(order_mid);

                    if (poItem != null && poItem.hasField("config_json")) {
                        JSONObject jsonObject = poItem.getJSON("config_json");

                        if(jsonObject.has("totalVolume")) {
                            totalVolume = jsonObject.getDouble("totalVolume");
                        }

                        if(jsonObject.has("totalWeight")) {
                            totalWeight = jsonObject.getDouble("totalWeight");
                        }

                        if(flagMeasure) {

                            if(jsonObject.has("totalMeasure")) {
                                totalMeasure = jsonObject.getDouble("totalMeasure");
                            }

                        }
                    }
                }
                if(totalVolume > 0.0) {
                    AddPriceComponent(cart_tax_holder,"Total Volume :", totalVolume);
                }

                if(totalWeight > 0.0) {
                    AddPriceComponent(cart_tax_holder,"Total Weight :", totalWeight);
                }

                if(totalMeasure > 0.0 && flagMeasure) {
                    AddPriceComponent(cart_tax_holder,"Total Measure :", totalMeasure);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The VPS discount is taken off the sale total once here: 208.86 less 8.86 gives 200.
            total = MathHelper.round(total-vps_discount,2);


            untotal=MathHelper.round(untotal,2);
            taxamt=MathHelper.round(taxamt,2);
            TotalAmount=total;
            this.TaxAmount = taxamt;
            this.UntaxedAmount = untotal;
            returnTotalAmount = returntotal;
            returnTaxAmount = returntaxamt;
            returnUntaxedAmount = returnuntotal;

            // The return summary is filled but then hidden.
            if(cart_return_tax_holder!=null)
                cart_return_tax_holder.setVisibility(View.GONE);

            if(label_totalprice!=null){
                label_totalprice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(""+total));

                // TCS shows for a nonzero total when the retailer's tax_source is present and
                // nonzero: total 200 at 0.1 gives 0.2 and 200.2 with TCS. A positive amount is
                // labelled TCS, a negative one TDS; a zero tax_source hides the row.
                if(total!=0 && (!retailerObject.hasField("tax_source")  || (retailerObject.hasField("tax_source") && retailerObject.getDouble("tax_source") != 0d))) {

                    if(retailerObject.hasField("tax_source")) {

                        if(tcsLayout != null)
                            tcsLayout.setVisibility(View.VISIBLE);

                        double tcsValueFinal = (TotalAmount * retailerObject.getDouble("tax_source") / 100);

                        if(tcsValueFinal > 0.0) {
                            this.tcsText.setText("TCS : ");
                        } else if(tcsValueFinal < 0.0) {
                            this.tcsText.setText("TDS : ");
                        }

                        this.tcsValue.setText(""+ MathHelper.round(tcsValueFinal+""));
                        this.totalWithTCS.setText(""+ MathHelper.round((TotalAmount + tcsValueFinal)+""));
                    }

                } else {
                    if(tcsLayout!=null)
                        tcsLayout.setVisibility(View.GONE);
                }
            }
            if(label_returntotalprice!=null){
                label_returntotalprice.setText(MainActivity.currency_symbol + " " + MathHelper.roundConfig(""+(Math.abs(returntotal))));
                label_returntotalprice.setTextColor(context.getResources().getColor(R.color.pinkProgress));

                // Return TCS needs feature_calculate_tcs_return; the labels are the reverse of the
                // sale side, with a negative amount reading TCS, and the total is shown as an
                // absolute value.
                if(returntotal!=0 && (!retailerObject.hasField("tax_source")  || (retailerObject.hasField("tax_source") && retailerObject.getDouble("tax_source") != 0d))) {

                    if(ModulesConfig.IsInstalled("feature_calculate_tcs_return",context) && retailerObject.hasField("tax_source")) {

                            returnTcsLayout.setVisibility(View.VISIBLE);

                            double tcsValueFinal = (returnTotalAmount * retailerObject.getDouble("tax_source") / 100);

                            if(tcsValueFinal < 0) {
                                returnTcsText.setText("TCS : ");
                            } else if(tcsValueFinal > 0) {
                                returnTcsText.setText("TDS : ");
                            }

                            returnTcsValue.setText(""+MathHelper.round(tcsValueFinal+""));
                            returnTotalWithTCS.setText(""+ MathHelper.round(Math.abs(returnTotalAmount + tcsValueFinal)+""));
                    } else {

                        returnTcsLayout.setVisibility(View.GONE);
                        returnTotalWithTCS.setText(""+ MathHelper.round(Math.abs(returnTotalAmount)+""));
                    }
                } else {
                    returnTcsLayout.setVisibility(View.GONE);
                }
            }

            // VPS is tried only when asked; the init overload and ConfirmOrder pass false.
            if(calculateVps){
                ComputeVPS(qpsM2O);
            }

            // Green call is refreshed after TotalAmount and TotalItemCount are updated, so it
            // shows this pass's figures.
            CalculateGreenCall();


            return "";
        } catch (Exception e) {
            e.printStackTrace();
            aLog.performLogging("Calculate All Taxes","Error : " + e.getMessage() + " : "
                    + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return "";
    }

    /**
     * Runs only while no VPS scheme is applied. autoApplyVPSScheme may set scheme_id; any nonzero
     * scheme_id then marks VPS as applied, and when the scheme has a mapping row with a value, its
     * measure_type and value (as vps_amount) are written on the scheme row. vps_discount is not
     * changed here.
     */
    public void ComputeVPS(OEDataRow scheme_res ){
        if (!vpsApplied){
            try {
                autoApplyVPSScheme(vpsSchemes);

                if (scheme_id!=0){
                    SchemeProductMappingDB schemeProductMappingDB = new SchemeProductMappingDB(context);
                    List<OEDataRow> mappedScheme = schemeProductMappingDB.selectRaw("scheme_id = "+scheme_id);
                    if (mappedScheme.size() > 0 && mappedScheme.get(0).hasField("value")) {
                        if (scheme_res==null){
                            SaleSchemeDB saleSchemeDB = new SaleSchemeDB(context);
                            OEDataRow scheme_row=saleSchemeDB.select(scheme_id);
                            scheme_res = scheme_row;
                        }
                        if (mappedScheme.get(0).hasField("measure_type")) {
                            scheme_res.put("measure_type", mappedScheme.get(0).getString("measure_type"));
                        }
                        scheme_res.put("vps_amount", mappedScheme.get(0).getDouble("value"));
                    }
                    vpsApplied = true;
                }
                if(layoutAppliedSaleScheme!=null && vpsApplied) {
                    layoutAppliedSaleScheme.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a summary row in which label and amount each take half the width; the amount is rounded
     * to two places and shown green when above zero, pink otherwise.
     */
    private void AddPriceComponent(LinearLayout summary_part,String label,Double Value){
        LinearLayout priceTag=new LinearLayout(context);
        priceTag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT ));
        priceTag.setGravity(Gravity.CENTER);

        TextView amtlbl=new TextView(context);
        amtlbl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        amtlbl.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        amtlbl.setTextColor(context.getResources().getColor(R.color.greysubheading));
        amtlbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        amtlbl.setText(label);

        TextView amtvalue=new TextView(context);
        amtvalue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        amtvalue.setGravity(Gravity.CENTER);
        amtvalue.setTextColor(context.getResources().getColor(R.color.greysubheading));
        amtvalue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        amtvalue.setText(MainActivity.currency_symbol + " "+MathHelper.round(Value,2).doubleValue());
        if (Value > 0) {
            amtvalue.setTextColor(context.getResources().getColor(R.color.textColorGreen));
        }else{
            amtvalue.setTextColor(context.getResources().getColor(R.color.colorPink));
        }

        priceTag.addView(amtlbl);
        priceTag.addView(amtvalue);
        summary_part.addView(priceTag);
    }

    /**
     * Updates the green call panel when attached. The shortfalls are abv - TotalAmount, rounded
     * and cut to an int, and als - TotalItemCount rounded up. Targets 6000 and 12 against 4500 and
     * 9 items give Add 3 more items worth 1500 for GREEN CALL; when both shortfalls are 0 or less,
     * the achieved view shows in green.
     */
    public void CalculateGreenCall(){
        if(greencall_layout!=null) {

            LinearLayout greencall_achieved = (LinearLayout) greencall_layout.findViewById(R.id.greencall_achieved);
            LinearLayout greencall_failed = (LinearLayout) greencall_layout.findViewById(R.id.greencall_failed);
            ImageView greencall_cart_img=(ImageView)greencall_layout.findViewById(R.id.greencall_cart_img);
            TextView greencall_total_price=(TextView)greencall_layout.findViewById(R.id.greencall_total_price);
            TextView greencall_total_items=(TextView)greencall_layout.findViewById(R.id.greencall_total_items);
            TextView greencall_description=(TextView)greencall_layout.findViewById(R.id.greencall_description);
            TextView greencall_avg_value=(TextView)greencall_layout.findViewById(R.id.greencall_avg_value);
            TextView greencall_avg_items=(TextView)greencall_layout.findViewById(R.id.greencall_avg_items);

            if(check_greencall) {
                greencall_layout.setVisibility(View.VISIBLE);
            }else{
                greencall_layout.setVisibility(View.GONE);
            }
            if(check_greencall){
                greencall_avg_items.setText(""+MathHelper.round(retailer_als,2).intValue());
                greencall_avg_value.setText(""+MathHelper.round(retailer_abv,2).intValue());
                greencall_total_items.setText(TotalItemCount+" items");
                greencall_total_price.setText(MainActivity.currency_symbol + " "+TotalAmount);
                int green_amt=MathHelper.round((retailer_abv-TotalAmount),2).intValue();
                int green_items=MathHelper.roundUP(String.valueOf((retailer_als-TotalItemCount)));
                if(green_amt<=0 && green_items<=0){
                    greencall_cart_img.setColorFilter(context.getResources().getColor(R.color.colorGreen));
                    greencall_total_price.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    greencall_total_items.setTextColor(context.getResources().getColor(R.color.colorGreen));
                    greencall_achieved.setVisibility(View.VISIBLE);
                    greencall_failed.setVisibility(View.GONE);
                }else{
                    greencall_failed.setVisibility(View.VISIBLE);
                    greencall_achieved.setVisibility(View.GONE);
                    greencall_cart_img.setColorFilter(context.getResources().getColor(R.color.colorYellow));
                    String description="";
                    /*-----------------Green call description calculation------------*/
                    if(green_items<=0){
                        greencall_total_items.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        description="Add ";
                    }else{
                        greencall_total_items.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        description="Add <font color=#41718c>"+MathHelper.roundUP(""+green_items)+"</font> more ";
                    }
                    if(green_amt<=0){
                        greencall_total_price.setTextColor(context.getResources().getColor(R.color.colorGreen));
                        description+="items ";
                    }else{
                        greencall_total_price.setTextColor(context.getResources().getColor(R.color.colorYellow));
                        description+="items worth <font color=#41718c>"+green_amt+"</font> ";
                    }
                    description+="for GREEN CALL";
                    greencall_description.setText(Html.fromHtml(description));
                }
            }
        }
    }

    /**
     * Resets each normal line with a nonzero quantity to its reference_price, less
     * CashDiscountPercentage of it when cash discount is applied: 100 at 2 percent gives 98. Other
     * lines are left as they are.
     */
    public void updateCashDiscountPrices(){
        for (OEDataRow item:cartItemList){
            try {
                if(item.hasField("type") && item.getString("type").equalsIgnoreCase("normal")){
                    if(item.hasField("product_uom_qty") && item.getInt("product_uom_qty")!=0){

                        Double PriceUnit=item.getDouble("reference_price");


                        if(CashDiscountApplied){
                            PriceUnit=item.getDouble("reference_price")-(CashDiscountPercentage*item.getDouble("reference_price")/100);
                            item.put("price_unit",PriceUnit);
                        }else{
                            item.put("price_unit",PriceUnit);
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a positive id naming an active pricelist is taken; otherwise pricelist_id and
     * pricelist_row keep their values. A new order turns on cash discount when the pricelist
     * allows it with a positive amount; an edit turns it off.
     */
    public void setupPricelist(int pricelist_id) throws Exception{
        if (pricelist_id>0){
            PricelistDB pricelistDB=new PricelistDB(context);
            OEDataRow pricelist_row=pricelistDB.select(pricelist_id);
            if (pricelist_row!=null){
                if(pricelist_row.hasField("active") && pricelist_row.getBoolean("active")){
                    this.pricelist_id=pricelist_id;
                    this.pricelist_row=pricelist_row ;

                    if(!editmode) {

                        if (pricelist_row.hasField("cash_discount") && pricelist_row.getBoolean("cash_discount") && pricelist_row.hasField("cash_discount_amt") && pricelist_row.getDouble("cash_discount_amt")>0) {
                            allowCashDiscount = true;
                            this.CashDiscountPercentage=pricelist_row.getDouble("cash_discount_amt");
                        }
                    }else{
                        allowCashDiscount = false;
                        this.CashDiscountPercentage=0;
                    }
                }
            }
        }
    }

    /**
     * Prints or shares the cart by print_part: android opens a web view, custom a PDF template
     * view, bill_of_supply its own view, and share, thermal, usb and tcp go through the thermal
     * printers and template choice. Any other part shows an error dialog. Failures are printed
     * only.
     */
    public void PrintOrder(String print_part,String order_category,String res_model,int which,String code,String ledger_name,String Footer,String Orderref,Date mDate){
        try {
            String username = new AppScope(context).User().getUsername();
        printThermalData = null;
        thermalPrint=null;

        boolean returnOrder=false;
            OEDataRow orderRow=null;
            if(current().type.equalsIgnoreCase("S")){
                OrdersDB ordersDB=new OrdersDB(context);
               orderRow=ordersDB.select(order_mid);
            }else if(current().type.equalsIgnoreCase("P")){
                PrimaryOrdersDB primaryOrdersDB=new PrimaryOrdersDB(context);
                orderRow=primaryOrdersDB.select(order_mid);
            }else if(current().type.equalsIgnoreCase("T")){
                TertiaryOrdersDB tertiaryOrdersDB=new TertiaryOrdersDB(context);
                orderRow=tertiaryOrdersDB.select(order_mid);
            }else if(current().type.equalsIgnoreCase("M")){
                ProductionOrdersDB productionOrdersDB=new ProductionOrdersDB(context);
                orderRow=productionOrdersDB.select(order_mid);
            }
            // return orders are printed with their own untaxed amount and taxes
            if(orderRow!=null && orderRow.getString("order_type").equalsIgnoreCase("return")){
                  returnOrder=true;
            }

            //print default view
            if (print_part.equalsIgnoreCase("android")) {
            if (current().type.equalsIgnoreCase("S") || current().type.equalsIgnoreCase("T")
                    || current().type.equalsIgnoreCase("M")) {

        // S, T and M carts pass which; P carts pass partner_id in that position and always use the
        // sale amounts.
        PrintWebView sale_view = new PrintWebView(this.getProductList(), username, this.partner_name, mDate,
                this.order_mid, 0, this.context, current().type,Orderref,
                String.valueOf(returnOrder ? this.returnUntaxedAmount : this.UntaxedAmount), returnOrder ? this.return_taxes : this.taxes,
                order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount);
        new AppScope(context).main().startChildFragment(sale_view, null,true);
    }
    else if (current().type.equalsIgnoreCase("P")) {
        PrintWebView primaryorder_webview = new PrintWebView(getProductList(), username, partner_name, mDate, order_mid,
                0, context, current().type,Orderref,
                String.valueOf(this.UntaxedAmount), this.taxes,
                order_category, res_model, current().partner_id,code,ledger_name,Footer,qps_discounts,vps_discount);
        new AppScope(context).main().startChildFragment(primaryorder_webview, null,true);

    }

} else if (print_part.equalsIgnoreCase("custom")){


            ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
            List<OEDataRow> list=null;
            list=sharetemplate.selectRaw("type = 'Secondary Print PDF'");
            // One template prints directly with its id; several open the chooser with the last
            // chosen id; none shows a toast.
            if(list.size()==1){
                selectedTemplateID=list.get(0).getInt("id");
                CustomPrintWebview custom_view = new CustomPrintWebview(this.getProductList(), username, this.partner_name, mDate,
                        this.order_mid, 0, this.context, current().type, Orderref,
                        String.valueOf(returnOrder?returnUntaxedAmount:this.UntaxedAmount), returnOrder ? this.return_taxes : this.taxes,
                        order_category, res_model, which, code, ledger_name, Footer,qps_discounts,vps_discount,selectedTemplateID);
                new AppScope(context).main().startChildFragment(custom_view, null,true);

            }else if(list.size()>1){
                CustomPrintWebview custom_view = new CustomPrintWebview(this.getProductList(), username, this.partner_name, mDate,
                        this.order_mid, 0, this.context, current().type, Orderref,
                        String.valueOf(returnOrder?returnUntaxedAmount:this.UntaxedAmount), returnOrder?this.return_taxes : this.taxes,
                        order_category, res_model, which, code, ledger_name, Footer,qps_discounts,vps_discount,selectedTemplateID);
                shareCustomTemplatePopup(this.context, "custom",list,custom_view);
            }else{
                Toast.makeText(context,"No Templates found. Kindly configure a template.",Toast.LENGTH_SHORT).show();
            }


        }else if (print_part.equalsIgnoreCase("share")){
            if (current().type.equalsIgnoreCase("S")){
                // For S carts, both an ESC/POS job and a Bluetooth thermal job are built; the
                // number of POS templates then decides between a custom print, the chooser and the
                // default print. Other types print the default layout.
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal",Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"share");

             thermalPrint = new ThermalPrint(this.getProductList(), username, this.partner_name, mDate,this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S");

                ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
                List<OEDataRow> list = sharetemplate.selectRaw("type = 'Secondary POS Print'");
                // A single template prints with that template id.
                if(list.size()==1){
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }else if (list.size()>1){
                    sharePopup(this.context, printThermalData,thermalPrint,print_part);
                }else{
                    printThermalData.print();
                }
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, current().partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,current().type,String.valueOf(this.TaxAmount),"share");
                printThermalData.print();
            }
        }else if(print_part.equalsIgnoreCase("bill_of_supply")){
            BillOfSupplyPrintWebView bill_of_supply_view = new BillOfSupplyPrintWebView(this.getProductList(), username, this.partner_name, mDate,
                    this.order_mid, 0, this.context, current().type,Orderref,
                    String.valueOf(returnOrder?returnUntaxedAmount:this.UntaxedAmount), returnOrder ? this.return_taxes : this.taxes,
                    order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount);
            new AppScope(context).main().startChildFragment(bill_of_supply_view, null,true);
        } else if (print_part.equalsIgnoreCase("thermal")){

            if (current().type.equalsIgnoreCase("S")){

                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"thermal");

             thermalPrint = new ThermalPrint(this.getProductList(), username, this.partner_name, mDate,this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S");

                 bixolonPrinter = new PrintBixolonData(this.getProductList(), username, this.partner_name, mDate,this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"thermal");

                ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
                List<OEDataRow> list = sharetemplate.selectRaw("type = 'Secondary POS Print'");
                // A single template's printer field picks Bixolon, ESCPOS or Default; Default
                // prints if connected, else asks for a printer. A single template with any other
                // printer value falls through to the default print below, as does an empty list.
                if(list.size()==1 && list.get(0).hasField("printer") && list.get(0).getString("printer").equalsIgnoreCase("Bixolon")){
                    bixolonPrinter.printCustom(list.get(0).getInt("id"));
                }else if(list.size()==1 && list.get(0).hasField("printer") && list.get(0).getString("printer").equalsIgnoreCase("ESCPOS")){
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }else if(list.size()==1 && list.get(0).hasField("printer") && list.get(0).getString("printer").equalsIgnoreCase("Default")){
                    if(thermalPrint.isConnect) {
                        thermalPrint.printCustom(list.get(0).getInt("id"));
                    }
                    else{

                        ThermalBluetooth.showPrinterSelectionPopup(context,thermalPrint,list.get(0).getInt("id"));
                    }

                }else if (list.size()>1){
                    sharePopup(this.context, printThermalData,thermalPrint,print_part);
                }else{
                    if(ThermalPrint.isConnect) {
                        thermalPrint.print();
                    }
                    else{
                        ThermalBluetooth.showPrinterSelectionPopup(context,thermalPrint,0);
                    }

                }
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, current().partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,current().type,String.valueOf(this.TaxAmount),"thermal");
                printThermalData.print();
            }
        }else if (print_part.equalsIgnoreCase("usb")){

            if (current().type.equalsIgnoreCase("S")){
                // USB follows the share rules, using the usb job for S carts.
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "usb", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"usb");
                ShareTemplateDB sharetemplate=new ShareTemplateDB(context);
                List<OEDataRow> list = sharetemplate.selectRaw("type = 'Secondary POS Print'");
                if(list.size()==1){
                    printThermalData.printCustom(list.get(0).getInt("id"));
                }else if (list.size()>1){
                    sharePopup(this.context, printThermalData,thermalPrint,print_part);
                }else{
                    printThermalData.print();
                }
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, current().partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,current().type,String.valueOf(this.TaxAmount),"thermal");
                printThermalData.print();
            }
         }
            else if (print_part.equalsIgnoreCase("tcp")){
           // TCP always opens the chooser, which also asks for the IP address and port.
           if (current().type.equalsIgnoreCase("S")){
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(this.UntaxedAmount), this.taxes,
                        order_category, res_model, which,code,ledger_name,Footer,qps_discounts,vps_discount,"S",String.valueOf(this.TaxAmount),"tcp");
            }else{
                printThermalData = new PrintThermalData(this.getProductList(), username, this.partner_name, mDate, this.order_mid,
                        0, this.context, "thermal", Orderref,
                        String.valueOf(UntaxedAmount), this.taxes,
                        order_category, res_model, current().partner_id,code,ledger_name,Footer,qps_discounts,vps_discount,current().type,String.valueOf(this.TaxAmount),"tcp");
            }
            sharePopup(this.context, printThermalData,thermalPrint,print_part);
        }
        else{
        BaseFragment.ShowAlertDialog(context,"Error","Printer not Found Please Check Your connectivity");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Shows the printer chooser. The IP and port fields appear only for tcp; the template spinner
	 * appears only when more than one POS template exists. OK prints with the picked template, the
	 * single template, or the default layout when there is none. dismissBackground is an array so
	 * the listeners can change it; it is cleared when a Bluetooth picker opens so the background
	 * stays dimmed.
	 */
	public void sharePopup(final Context mContext, final PrintThermalData printThermalData, final ThermalPrint thermalPrint,
			final String type) {
		try {
			final boolean[] dismissBackground = new boolean[1];
			dismissBackground[0] = true;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.share_selection_popup, null);
			final PopupWindow popupWindow = new PopupWindow(layout,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (dismissBackground[0]) {
						new AppScope(mContext).main().mainframe.getForeground()
								.setAlpha(0);
					}
				}
			});

			final EditText edittext_tcp_ip = (EditText) layout
					.findViewById(R.id.edittext_tcp_ip);
			final EditText edittext_tcp_port = (EditText) layout
					.findViewById(R.id.edittext_tcp_port);
			final Spinner spnShareTemplate = (Spinner) layout.findViewById(R.id.spnShareTemplate);

			Button btnShareCancel = (Button) layout.findViewById(R.id.btn_share_cancel);
			Button btnShareOk = (Button) layout.findViewById(R.id.btn_share_ok);
			LinearLayout tcpDetailsLyt = (LinearLayout) layout
					.findViewById(R.id.tcpDetailsLyt);
			LinearLayout multishareLyt = (LinearLayout) layout.findViewById(R.id.multishareLyt);

			if (type.equalsIgnoreCase("tcp")) {
				tcpDetailsLyt.setVisibility(View.VISIBLE);
				edittext_tcp_ip.setText(MainActivity.ipAddress);
				edittext_tcp_port.setText(MainActivity.portAddress);
			} else {
				tcpDetailsLyt.setVisibility(View.GONE);
			}

			// Templates are read again here, so the chooser reflects the table at the moment it
			// opens.
			final List<OEDataRow> shareTeplateList = new ShareTemplateDB(context)
					.selectRaw("type = 'Secondary POS Print'");
			if (shareTeplateList.size() > 1) {
				// Show Spinner if multi templates...
				multishareLyt.setVisibility(View.VISIBLE);
				List<SpinnerObject> shareTeplateObj = new ArrayList<SpinnerObject>();
				for (OEDataRow row : shareTeplateList) {
					shareTeplateObj.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
				}
				spnShareTemplate.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, shareTeplateObj));
			} else {
				multishareLyt.setVisibility(View.GONE);
			}

			btnShareCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			btnShareOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (type.equalsIgnoreCase("tcp")) {
							if (!edittext_tcp_ip.getText().toString()
									.equalsIgnoreCase("")
									&& !edittext_tcp_port.getText().toString()
									.equalsIgnoreCase("")) {
								// Both fields must be filled to replace the saved address; with
								// either empty a toast is shown, but printing still goes on with
								// the previous address.
								MainActivity.ipAddress = edittext_tcp_ip
										.getText().toString();
								MainActivity.portAddress = edittext_tcp_port
										.getText().toString();
							} else {
								Toast.makeText(
										mContext,
										"IP Address and Port Address Cannot be empty",
										Toast.LENGTH_SHORT).show();
							}
						}

						OEDataRow selectedRow = null;
						// The spinner has an adapter only when there are several templates, so
						// with one or none getSelectedItem is null and the fallbacks below apply.
						if (spnShareTemplate.getSelectedItem() != null) {
							selectedRow = new ShareTemplateDB(mContext)
									.select(((Integer) ((SpinnerObject)spnShareTemplate.getSelectedItem()).getId()));
						} else if (shareTeplateList.size() == 1) {
							selectedRow = shareTeplateList.get(0);
						} else {
							printThermalData.print();
							popupWindow.dismiss();
							return;
						}

						if (type.equalsIgnoreCase("share")) {
							printThermalData.printCustom(selectedRow.getInt("id"));
							dismissBackground[0] = true;
							popupWindow.dismiss();
						} else {
							// The template's printer field picks the device; anything other than
							// Bixolon or ESCPOS goes to the Bluetooth printer.
							if (selectedRow.getString("printer").equalsIgnoreCase("Bixolon")) {
								bixolonPrinter.printCustom(selectedRow.getInt("id"));
							} else if (selectedRow.getString("printer").equalsIgnoreCase("ESCPOS")) {
								printThermalData.printCustom(selectedRow.getInt("id"));
							} else {
								if (ThermalPrint.isConnect) {
									thermalPrint.printCustom(selectedRow.getInt("id"));
								} else {
									dismissBackground[0] = false;
									ThermalBluetooth.showPrinterSelectionPopup(context, thermalPrint,
											selectedRow.getInt("id"));
								}
							}

							popupWindow.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			popupWindow.setFocusable(true);
			// The main frame is dimmed while the popup shows, and restored on dismiss.
			new AppScope(mContext).main().mainframe.getForeground()
			.setAlpha(220);
			popupWindow.showAtLocation(
					new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooser for custom PDF templates. Selecting a spinner item stores its id in
	 * selectedTemplateID; OK passes that id to the prepared web view and opens it.
	 */
	public void shareCustomTemplatePopup(final Context mContext, final String type,
			List<OEDataRow> shareTeplateList, final CustomPrintWebview customPrintWebview) {
		try {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.share_selection_popup, null);
			final PopupWindow popupWindow = new PopupWindow(layout,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					new AppScope(mContext).main().mainframe.getForeground()
					.setAlpha(0);
				}
			});
			final EditText edittext_tcp_ip = (EditText) layout
					.findViewById(R.id.edittext_tcp_ip);
			final EditText edittext_tcp_port = (EditText) layout
					.findViewById(R.id.edittext_tcp_port);

			final Spinner spnShareTemplate = (Spinner) layout.findViewById(R.id.spnShareTemplate);
			Button btnShareCancel = (Button) layout.findViewById(R.id.btn_share_cancel);
			Button btnShareOk = (Button) layout.findViewById(R.id.btn_share_ok);
			LinearLayout tcpDetailsLyt = (LinearLayout) layout
					.findViewById(R.id.tcpDetailsLyt);
			LinearLayout multishareLyt = (LinearLayout) layout.findViewById(R.id.multishareLyt);
			if (type.equalsIgnoreCase("tcp")) {
				tcpDetailsLyt.setVisibility(View.VISIBLE);
				edittext_tcp_ip.setText(MainActivity.ipAddress);
				edittext_tcp_port.setText(MainActivity.portAddress);
			} else {
				tcpDetailsLyt.setVisibility(View.GONE);
			}

			final List<SpinnerObject> shareTeplateObj = new ArrayList<SpinnerObject>();
			if (shareTeplateList.size() > 1) {
				// Show Spinner if multi templates...
				multishareLyt.setVisibility(View.VISIBLE);
				for (OEDataRow row : shareTeplateList) {
					shareTeplateObj.add(new SpinnerObject(row.getInt("id"), row
							.getString("name")));
				}

				spnShareTemplate.setAdapter(new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, shareTeplateObj));
			} else {
				multishareLyt.setVisibility(View.GONE);
			}

			spnShareTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView,
						View selectedItemView, int position, long id) {
					selectedTemplateID = (Integer) shareTeplateObj.get(position).getId();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {

				}

			});

			btnShareCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
			btnShareOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						customPrintWebview.setTemplateID(selectedTemplateID);
						new AppScope(context).main().startChildFragment(
								customPrintWebview, null, true);
						popupWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			popupWindow.setFocusable(true);
			new AppScope(mContext).main().mainframe.getForeground()
			.setAlpha(220);
			popupWindow.showAtLocation(
					new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One print row per cart line: name, unit price after the percentage discount rounded to two
	 * places (50 at 10 percent gives 45), quantity and the product's mrp. A failure is logged and
	 * the rows built so far are returned.
	 */
	public ArrayList<Products> getProductList() {
		final ArrayList<Products> productsList = new ArrayList<Products>();

		try{
			if (cartItemList != null && cartItemList.size() > 0) {
				for (OEDataRow row : cartItemList) {
					OEDataRow productRow = new ProductsDB(context).select(row.getInt("product_id"));
					productsList.add(new Products(row.getString("name"), ""+MathHelper.round(
							(row.getDouble("price_unit") - ((row
									.getDouble("price_unit") * row
									.getDouble("discount")) / 100)), 2), row
									.getInt("product_uom_qty"),productRow.getString("mrp")));
				}
			}
		}catch(Exception ex){
			aLog.performLogging("Fetch Products List", "Error : "+ex.getMessage()
					+" : "+ex.getStackTrace()[0].getMethodName()
					+" : "+ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}
		return productsList;
	}

	/**
	 * True when any line's scheme_id equals the id; reward lines store theirs elsewhere and do not
	 * count.
	 */
	public boolean CheckSchemeUsed(int schemeId) {
		try {
			if (cartItemList != null && cartItemList.size() > 0) {
				for (OEDataRow row : cartItemList) {
					if (row.hasField("scheme_id") && row.getInt("scheme_id").equals(schemeId))
						return true;
				}
			}
		} catch (Exception ex) {
			aLog.performLogging("Check Scheme Used", "Error : "+ex.getMessage()
					+" : "+ex.getStackTrace()[0].getMethodName()
					+" : "+ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}

		return false;
	}

	/**
	 * Records the first free line of the scheme in freeItemInCart; the field is reset to an empty
	 * row first, so it never keeps a result from a previous call.
	 */
	public boolean CheckFreeItemAdded(int schemeId){
		freeItemInCart = new OEDataRow();
		try {
			if (cartItemList != null && cartItemList.size() > 0) {
				for (OEDataRow row : cartItemList) {
					if (row.hasField("scheme_id") && row.getInt("scheme_id").equals(schemeId)
							&& row.hasField("foc") && row.getBoolean("foc")){
						freeItemInCart = row;
						return true;
					}
				}
			}
		} catch (Exception ex) {
			aLog.performLogging("Check free item added", "Error : "+ex.getMessage()
					+" : "+ex.getStackTrace()[0].getMethodName()
					+" : "+ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
		}

		return false;
	}

    /**
     * Saves the cart. Taxes are recomputed first; delivery flags come from comments; in edit mode
     * the saved order and its lines are updated, while a new order gets one header per line group
     * (sale, return, replace, sample) with its lines. Payments, credit notes, retailer status and
     * the beat schedule follow, and a background task uploads the orders. Outcomes come back
     * through comments and OrderConfirmed; only unexpected errors are rethrown.
     */
    public void ConfirmOrder() throws Exception {

        if (ConfirmOrderInProgress) return;
        try {
            feature_secondary_product_credit_days = ModulesConfig.IsInstalled("feature_secondary_product_credit_days", context);

            feature_raise_stock_dispute = ModulesConfig.IsInstalled("feature_raise_stock_dispute", context);
            // Calculate Tax for Invoice
            String taxmsg = CalculateAllTaxes(false);
            // A failed strict tax check returns before anything is written, with comments set to
            // tax+ followed by the message.
            if (!taxmsg.equalsIgnoreCase("")) {
                comments = "tax+" + taxmsg;
                return;
            }
            // The flag is set only after the tax check passes, so a tax failure can be retried
            // straight away. It is cleared after the write phase, and again whenever the method
            // ends, by return or throw.
            ConfirmOrderInProgress = true; // To restrict multiple clicks from the user
            // order_list maps each order group to the mid of the header created for it; the three
            // total maps keep running amounts per mid.
            HashMap<String, String> order_list = new HashMap<>();
            HashMap<String, Double> order_total_list = new HashMap<>();
            HashMap<String, Double> order_tax_list = new HashMap<>();
            HashMap<String, Double> order_untaxed_list = new HashMap<>();

            role_vansales = ModulesConfig.IsInstalled("role_vansales", context);

            feature_live_stock = false;
            feature_disable_grv_stock_update = ModulesConfig.IsInstalled("feature_disable_grv_stock_update", context);

            // P carts are delivered for comments delivery or receive and received for receive; S
            // carts are delivered for delivery; T carts never are. For P and S a MarkDelivered
            // that is already true stays true.
            if (type.equalsIgnoreCase("p")) {
                MarkDelivered = MarkDelivered || comments.equalsIgnoreCase("delivery") || comments.equalsIgnoreCase("receive");
                MarkRecieved = comments.equalsIgnoreCase("receive");
            } else if (type.equalsIgnoreCase("S")) {
                MarkDelivered = MarkDelivered || comments.equalsIgnoreCase("delivery");
            } else if (type.equalsIgnoreCase("T")) {
                MarkDelivered = false;
            }

            // With keepsDeliveryFlags false, as in this class, delivery and the vansale checks are
            // switched off whatever was set above; MarkRecieved is left as set.
            if (!keepsDeliveryFlags()) MarkDelivered = false;

            if (!keepsDeliveryFlags()) this.role_vansales = false;
            TerritoryProductStockDB tRepo = null;
            ProductUomDB pUoM = null;
            // The stock repositories are created only when live stock logging is on; the stock
            // blocks below use them.
            if (feature_live_stock) {
                tRepo = new TerritoryProductStockDB(context);
                pUoM = new ProductUomDB(context);
            }

            if (bundle.containsKey("visit_id")) {
                visitID = bundle.getInt("visit_id");
            }

            if (BaseLogger.isDebugEnabled()) {
                aLog.info(TAG + ".ConfirmOrder()");
            }

            // Vansale parent check
            int vansale_id = 0;
            try {
                // Vansales require a known vansale mid whose row has a nonzero id, and a
                // territory; each failure sets comments and returns before anything is written.
                if (this.role_vansales) {
                    if (this.vansale_mid.equalsIgnoreCase("") || this.vansale_mid.equalsIgnoreCase("null")) {
                        this.comments = "failed";
                        return;
                    }
                    try {
                        vansale_id = new VanSaleDB(this.context).select(this.vansale_mid).getInt("id");
                    } catch (Exception e) {
                        this.comments = "failed";
                        return;
                    }
                    if (vansale_id == 0) {
                        this.comments = "failed";
                        return;
                    }
                    if (this.territory_id == 0) {
                        this.comments = "territoryID";
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs before the payment mode is read, because it can replace retailerObject with a
            // fresh row.
            UPDATE_ID_FROM_MID();

            String payment_mode = "";
            // Payment mode precedence: the bundle's payment_mode, then the retailer's; an S cart
            // with neither gets cash.
            if (this.bundle.containsKey("payment_mode") && this.bundle.getString("payment_mode") != null) {
                payment_mode = this.bundle.getString("payment_mode");
            } else if (this.retailerObject.hasField("payment_mode")) {
                payment_mode = this.retailerObject.getString("payment_mode");
            }
            if (type.equalsIgnoreCase("s") && payment_mode.equalsIgnoreCase("")) {
                payment_mode = "cash";
            }

            this.AutoPayment = false;

            // Set when a sale line with a positive total is placed
            boolean secondary_sale = false;

            if (editmode) {
                // If state is NOT DELIVERED then strict on delivery modules
                if (!comments.equalsIgnoreCase("delivery")) {
                    // The edit-disable features apply only outside delivery mode.
                    if (type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("feature_disable_secondary_edit", context)) {
                        comments = "Order Edit";
                        return;
                    }

                    if (type.equalsIgnoreCase("P") && ModulesConfig.IsInstalled("feature_disable_primary_edit", context)) {
                        comments = "Order Edit";
                        return;
                    }
                }

                OEValues values = null;

                // values starts from the order table's GetLocation result.
                if (orderDB() != null) {
                    values = orderDB().GetLocation();
                }

                // No text (a JSON null) stands for an unset order type. It is rebuilt from the
                // first cart row: normal or promo gives "sale", damaged gives "replace", and any
                // other value is used as it is. If the cart is empty or the first row has no type
                // field, the result is "sale".
                if (order_type.isEmpty()) {
                    order_type = "sale";
                    if (cartItemList.size() > 0) {
                        OEDataRow item = cartItemList.get(0);
                        if (item.hasField("type")) {
                            if (!item.getString("type").equalsIgnoreCase("normal") && !item.getString("type").equalsIgnoreCase("promo")) {
                                if (item.getString("type").equalsIgnoreCase("damaged")) {
                                    order_type = "replace";
                                } else {
                                    order_type = item.getString("type");
                                }
                            } else {
                                order_type = "sale";
                            }
                        }
                    }
                }

                OEDataRow oOrder = orderFromMID(context, order_mid, type);

                // If there is no schedule, look up today's schedule id
                if (beatplanid != 0 && beatscheduleid == 0) {
                    // The plan's schedule for today and the current salesman is used when found.
                    String query = "select id from beat_schedule where beat_plan_id = " + beatplanid + " and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                    BeatPlanDB bpdb = new BeatPlanDB(context);
                    Cursor cursor = bpdb.RawQuery(query);
                    if (cursor.moveToFirst()) {
                        beatscheduleid = cursor.getInt(0);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } else if (beatscheduleid == 0 && beatplanid == 0) {
                    // Check if today is his beat plan
                    BeatPlanDB bpdb = new BeatPlanDB(context);
                    // Beat plan ids are joined with a leading comma that replaceFirst removes:
                    // ,3,7 becomes 3,7. The first schedule found gives both schedule and plan.
                    BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                    List<OEDataRow> retailerBeatList = bprdb.select(" retailer_id = ? ", new String[]{"" + this.partner_id});
                    if (retailerBeatList.size() > 0) {
                        String all_retailer_beatids = "";
                        for (OEDataRow beatRow : retailerBeatList) {
                            all_retailer_beatids += "," + beatRow.getM2ORecord("beat_plan_id").getID();
                        }
                        String query = "select id, beat_plan_id from beat_schedule where beat_plan_id IN (" + all_retailer_beatids.replaceFirst(",", "") + ") and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                        Cursor cursor = bpdb.RawQuery(query);
                        if (cursor.moveToFirst()) {
                            beatscheduleid = cursor.getInt(0);
                            beatplanid = cursor.getInt(1);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // An S cart with feature_scheduled_orders cannot be saved without a schedule;
                // other carts are saved with uv true.
                if (beatscheduleid == 0) {
                    if (ModulesConfig.IsInstalled("feature_scheduled_orders", context) && type.equalsIgnoreCase("s")) {
                        comments = "Unscheduled Order";
                        return;
                    } else {
                        uv = true;
                    }
                }

                // Proof of delivery is stored as a pod object holding delivery_verified, type and,
                // for a verified OTP only, contact; any other type, including an unverified otp,
                // is recorded as it is. This replaces config_json.
                if (!deliveryConfirmationType.equalsIgnoreCase("")) {
                    if (deliveryConfirmationType.equalsIgnoreCase("otp") && orderDeliveryVerifiedViaOTP) {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("delivery_verified", true);
                            payload.put("type", "OTP");
                            payload.put("contact", otpContact);
                            JSONObject pod = new JSONObject();
                            pod.put("pod", payload);
                            values.put("config_json", pod);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject payload = new JSONObject();
                            payload.put("delivery_verified", true);
                            payload.put("type", deliveryConfirmationType);
                            JSONObject pod = new JSONObject();
                            pod.put("pod", payload);
                            values.put("config_json", pod);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!deliveryConfirmationType.equalsIgnoreCase("")) {
                    try {
                        // A signature is resized so its longer side is 400 pixels and saved under
                        // a pc_ file name; every confirmation type adds a gallery row linked to
                        // the saved order.
                        if (deliveryConfirmationType.equalsIgnoreCase("signature")) {
                            sign_local_path = "pc_" + (new Date()).getTime() + ".jpg";
                            Bitmap bm = getResizedBitmap(sign, 400);
                            FileHelper.StoreImage(this.context, bm, sign_local_path);
                        }
                        OEValues oVals = new OEValues();
                        oVals.put("order_id", oOrder.getInt("id"));
                        oVals.put("local_path", sign_local_path);
                        oVals.put("name", order_mid + "_sign");
                        oVals.put("type", deliveryConfirmationType);
                        oVals.put("transaction_type", "secondary_order");
                        new OrdersGalleryDB(context).create(oVals);
                    } catch (Exception image_error) {
                        Toast.makeText(context, "Error creating gallery image.", Toast.LENGTH_SHORT).show();
                    }
                }

                // Every line must fit the order type: a sale takes normal and promo lines, and
                // sample lines only with a positive foc_product_id; a replace takes damaged lines
                // only; any other type must equal the line type. The first mismatch sets Order
                // type mismatch and stops.
                for (OEDataRow row : cartItemList) {
                    if (order_type.equalsIgnoreCase("sale")) {
                        if (!row.hasField("type") || (!row.getString("type").equalsIgnoreCase("normal") && !row.getString("type").equalsIgnoreCase("promo"))) {
                            if (row.getString("type").equalsIgnoreCase("sample")) {
                                if (row.hasField("foc_product_id") && row.getInt("foc_product_id") > 0) {
                                    // Means it's a reward foc
                                } else {
                                    comments = "Order type mismatch";
                                    return;
                                }
                            } else {
                                comments = "Order type mismatch";
                                return;
                            }
                        }
                    } else if (order_type.equalsIgnoreCase("replace")) {
                        if (!row.hasField("type") || !row.getString("type").equalsIgnoreCase("damaged")) {
                            comments = "Order type mismatch";
                            return;
                        }
                    } else {
                        if (!order_type.equalsIgnoreCase(row.getString("type"))) {
                            comments = "Order type mismatch";
                            return;
                        }
                    }
                }

                // Unlike new orders, the edit writes the retailer's own payment mode, not the
                // bundle's.
                values.put("payment_mode", this.retailerObject.getString("payment_mode"));

                if (beatscheduleid != 0) {
                    values.put("schedule_id", beatscheduleid);
                }
                if (beatplanid != 0) {
                    values.put("beat_plan_id", beatplanid);
                }

                boolean dontproceed = false;
                // Delivery may be refused by distance when the delivery-distance feature of the
                // cart type is installed; an undelivered edit returns to draft, and every edit
                // clears approved.
                if (MarkDelivered) {
                    boolean checkDeliveryDistance = false;
                    if (type.equalsIgnoreCase("S")) {
                        checkDeliveryDistance = ModulesConfig.IsInstalled("feature_delivery_distance", context);
                    } else if (type.equalsIgnoreCase("P")) {
                        checkDeliveryDistance = ModulesConfig.IsInstalled("feature_primary_delivery_distance", context);
                    }
                    if (checkDeliveryDistance) {
                        // Check with location point
                        boolean distanceValidate = MainActivity.getLocationTracker().deliveryAllowedDistance(Double.parseDouble(retailerObject.getString("partner_longitude")), Double.parseDouble(retailerObject.getString("partner_latitude")));
                        if (!distanceValidate) {
                            dontproceed = true;
                        }
                    }
                } else {
                    values.put("state", "draft");
                }
                values.put("approved", false);

                if (dontproceed) {
                    BaseFragment.ShowAlertDialog(context, "Oops. . .", "Retailer Location is too far from your current location.");
                    return;
                }

                if (role_vansales) {
                    // Vansales edits need today's active vansale of the user in state started.
                    List<OEDataRow> vanSaleList = new VanSaleDB(context).selectRaw("user_id = " + OEUser.current(context).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'");
                    if (vanSaleList.size() > 0 && vanSaleList.get(0).hasField("state") && vanSaleList.get(0).getString("state").equalsIgnoreCase("started")) {
                        values.put("vansale_id", vanSaleList.get(0).getString("id"));
                    } else {
                        BaseFragment.ShowAlertDialog(context, "Oops", "Cannot alter order before starting vansale or after Marking EoD!!");
                        return;
                    }
                }

                // If state is DELIVERED add the state and mark delivery
                if (MarkDelivered) {
                    values.put("d_status", "delivered");
                    if (ModulesConfig.IsInstalled("feature_pick_delivered_date", context) && !type.equalsIgnoreCase("p")) {
                        values.put("date_delivered", delivered_date);
                    } else {
                        values.put("date_delivered", OEDate.getDate());
                    }
                    values.put("state", "sale");
                    values.put("date_delivery", delivery_date);

                    // Create Auto Beat Activity for Delivery
                    String orderTypeName = "Secondary";
                    if (type.equalsIgnoreCase("P")) {
                        orderTypeName = "Primary";
                    } else if (type.equalsIgnoreCase("T")) {
                        orderTypeName = "Tertiary";
                    }
                    List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = '" + orderTypeName + " Order Delivery'");
                    if (bActivity.size() > 0) {
                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                        bodb.CreateManagerBeatActivity(orderTypeName + " Order Delivery - : " + retailerObject.getString("name"), partner_id, beatplanid, 0, bActivity.get(0).getInt("id"), false, visitID);
                    } else {
                        OrderConfirmed = false;
                        throw new Exception("Could Not Find Beat Activity - " + orderTypeName + " Order Delivery!!");
                    }
                }

                // A return order keeps the return totals; every other order type keeps the sale
                // totals.
                if (!order_type.equalsIgnoreCase("return")) {
                    values.put("amount_total", TotalAmount);
                    values.put("amount_untaxed", UntaxedAmount);
                    values.put("amount_tax", TaxAmount);
                } else {
                    values.put("amount_total", returnTotalAmount);
                    values.put("amount_untaxed", returnUntaxedAmount);
                    values.put("amount_tax", returnTaxAmount);
                }

                if (local_file_path != null) {
                    values.put("bill_local_path", local_file_path);
                }

                if (return_local_path != null) {
                    values.put("return_local_path", return_local_path);
                }

                // grn and invoice_no are taken from the bundle when given.
                if (bundle != null && bundle.containsKey("grnNumber")) {
                    values.put("grn", this.bundle.getString("grnNumber"));
                }

                if (bundle != null && bundle.containsKey("invoiceNumber")) {
                    values.put("invoice_no", this.bundle.getString("invoiceNumber"));
                }

                // If no existing beat order create
                if (!oOrder.hasField("activity_id")) {
                    // A saved order without an activity gets one now: P and T need their Primary
                    // Order or Tertiary Order activity type, S uses CreateBeatActivity directly.
                    // Replace and sample show a value of 0. For any other cart type the stored
                    // activity_id is 0.
                    int activity_id = 0;
                    if (type.equalsIgnoreCase("p")) {
                        List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Primary Order'");
                        if (bActivity.size() > 0) {
                            if (order_type.equalsIgnoreCase("replace")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("return")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("sample")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            }
                        }
                    } else if (type.equalsIgnoreCase("S")) {
                        if (order_type.equalsIgnoreCase("replace")) {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Replace", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Replace]", uv, visitID);
                        } else if (order_type.equalsIgnoreCase("return")) {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Return", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(returnTotalAmount + "") + " [Return]", uv, visitID);
                        } else if (order_type.equalsIgnoreCase("sample")) {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Sample", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Sample]", uv, visitID);
                        } else {
                            BeatOrdersDB bodb = new BeatOrdersDB(context);
                            activity_id = bodb.CreateBeatActivity("Order", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(TotalAmount + "") + " ", uv, visitID);
                        }
                    } else if (type.equalsIgnoreCase("T")) {
                        List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Tertiary Order'");
                        if (bActivity.size() > 0) {
                            if (order_type.equalsIgnoreCase("replace")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("return")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else if (order_type.equalsIgnoreCase("sample")) {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            } else {
                                BeatOrdersDB bodb = new BeatOrdersDB(context);
                                activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                            }
                        }
                    }
                    values.put("activity_id", activity_id);
                }

                try {
                    if (AutoPayment) {
                        values.put("p_status", "paid");
                        values.put("state", "sale");
                    }

                    // A delivered order with a zero total is marked paid. An order saved as paid
                    // returns to new when the new total exceeds its payments: a total of 1000 with
                    // 600 paid leaves 400 due.
                    if (TotalAmount == 0 && MarkDelivered) {
                        values.put("p_status", "paid");
                    } else if (oOrder.getString("p_status").equalsIgnoreCase("paid")) {
                        // Reset the payment status if an amount is still due
                        List<OEDataRow> oPayments = new SaleOrderPaymentDB(context).selectRaw("order_id =" + oOrder.getInt("id"));
                        double dueAmount = TotalAmount;
                        if (oPayments.size() > 0) {
                            for (OEDataRow opyt : oPayments) {
                                double _a = opyt.getFloat("amount");
                                dueAmount = dueAmount - _a;
                            }
                        }
                        if (dueAmount > 0) {
                            values.put("p_status", "new");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (special_instructions.equalsIgnoreCase("")) {
                    values.put("note", "");
                } else {
                    values.put("note", special_instructions);
                }

                values.put("id", oOrder.getInt("id"));
                values.put("partner_id", partner_id);

                // Bundle.getString returns null for an absent key, so po and parent_id are written
                // as null when the bundle lacks them.
                if (bundle != null) {
                    values.put("po", this.bundle.getString("poNumber"));
                    values.put("parent_id", this.bundle.getString("parent_id"));
                }

                if (this.pricelist_id > 0) {
                    values.put("pricelist_id", this.pricelist_id);
                } else {
                    // Orders without a pricelist are saved with pricelist id 1.
                    values.put("pricelist_id", 1);
                }

                values.put("team_id", OEUser.current(context).getDefaultTeam());
                values.put("scheme_id", this.scheme_id);
                values.put("scheme_discount", this.vps_discount);

                // In delivery mode the header's previous totals, discounts and scheme are
                // snapshotted under order in config_json, beside any pod block.
                if (comments.equalsIgnoreCase("delivery")) {
                    try {
                        JSONObject pod = new JSONObject();
                        if (oOrder.hasField("amount_total"))
                            pod.put("total", oOrder.getDouble("amount_total"));
                        if (oOrder.hasField("amount_tax"))
                            pod.put("tax", oOrder.getDouble("amount_tax"));
                        if (oOrder.hasField("amount_untaxed"))
                            pod.put("sub_total", oOrder.getDouble("amount_untaxed"));
                        if (oOrder.hasField("discount"))
                            pod.put("dis", oOrder.getDouble("discount"));
                        if (oOrder.hasField("scheme_discount"))
                            pod.put("scheme_discount", oOrder.getDouble("scheme_discount"));
                        if (oOrder.hasField("scheme_id"))
                            pod.put("scheme_id", oOrder.getM2ORecord("scheme_id").getID());

                        JSONObject config_json_order = null;
                        if (values.contains("config_json")) {
                            config_json_order = new JSONObject(values.getString("config_json"));
                            config_json_order.put("order", pod);
                            values.put("config_json", config_json_order);
                        } else {
                            config_json_order = new JSONObject();
                            config_json_order.put("order", pod);
                            values.put("config_json", config_json_order);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Update the order lines of the order
                for (OEDataRow row : cartItemList) {
                    try {
                        OEValues orderlineValue = new OEValues();
                        // Each line is written in draft state with its cart quantity, and the
                        // saved line found by mid supplies the id to update.
                        orderlineValue.put("product_uom_qty", row.getInt("product_uom_qty"));
                        orderlineValue.put("state", "draft");
                        OEDataRow orderline = orderItemsDB().select(row.getString("mid"));
                        if (orderline != null && orderline.hasField("id")) {
                            row.put("id", orderline.getInt("id"));
                        }

                        // A delivered line records the cart quantity as delivered and keeps the
                        // ordered quantity from the saved line.
                        if (MarkDelivered) {
                            // Order line for Delivery
                            orderlineValue.put("qty_delivered", row.getInt("product_uom_qty"));
                            orderlineValue.put("state", "sale");
                            orderlineValue.put("product_uom_qty", orderline.getInt("product_uom_qty"));
                            orderlineValue.put("price_total", row.getDouble("price_total"));
                            orderlineValue.put("price_tax", row.getDouble("price_tax"));
                            orderlineValue.put("price_subtotal", row.getDouble("price_subtotal"));
                        } else {
                            orderlineValue.put("price_total", row.getDouble("price_total"));
                            orderlineValue.put("price_tax", row.getDouble("price_tax"));
                            orderlineValue.put("price_subtotal", row.getDouble("price_subtotal"));
                        }

                        // In delivery mode each saved line's previous prices and discounts are
                        // snapshotted under order in the line's config_json.
                        if (comments.equalsIgnoreCase("delivery")) {
                            try {
                                JSONObject pod = new JSONObject();
                                if (orderline.hasField("price_total"))
                                    pod.put("total", orderline.getDouble("price_total"));
                                if (orderline.hasField("price_tax"))
                                    pod.put("tax", orderline.getDouble("price_tax"));
                                if (orderline.hasField("price_subtotal"))
                                    pod.put("sub_total", orderline.getDouble("price_subtotal"));
                                if (orderline.hasField("discount"))
                                    pod.put("dis", orderline.getDouble("discount"));
                                if (orderline.hasField("scheme_discount"))
                                    pod.put("sch_dis", orderline.getDouble("scheme_discount"));
                                if (orderline.hasField("sch_id"))
                                    pod.put("scheme_id", orderline.getM2ORecord("scheme_id").getID());

                                JSONObject config_json_order = null;
                                config_json_order = new JSONObject();
                                config_json_order.put("order", pod);
                                orderlineValue.put("config_json", config_json_order);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // secondary_sale marks that a sale line with a positive total was written;
                        // it is checked before the payment record is made.
                        if (order_type.equalsIgnoreCase("sale") && row.getDouble("price_total") > 0) {
                            secondary_sale = true;
                        }

                        orderlineValue.put("name", row.getString("name"));
                        orderlineValue.put("price_unit", row.getString("price_unit"));

                        if (row.hasField("replacement_reason_id")) {
                            orderlineValue.put("replacement_reason_id", row.getInt("replacement_reason_id"));
                        }

                        if (oOrder != null) {
                            orderlineValue.put("order_id", oOrder.getInt("id"));
                        } else {
                            Toast.makeText(context, "Unable get Order Contact Admin", Toast.LENGTH_SHORT).show();
                        }
                        orderlineValue.put("product_id", row.getInt("product_id"));
                        orderlineValue.put("product_uom", row.getInt("product_uom"));
                        orderlineValue.put("type", row.getString("type"));
                        orderlineValue.put("foc", row.getBoolean("foc"));
                        if (row.hasField("taxmaster_id"))
                            orderlineValue.put("taxmaster_id", row.getInt("taxmaster_id"));
                        if (MainActivity.currency_id > 0) {
                            orderlineValue.put("currency_id", MainActivity.currency_id);
                        }
                        if (row.hasField("foc_product_id")) {
                            orderlineValue.put("foc_product_id", row.getInt("foc_product_id"));
                        } else {
                            orderlineValue.put("foc_product_id", 0);
                        }

                        if (row.hasField("reward")) {
                            orderlineValue.put("rewards", row.getInt("reward"));
                            orderlineValue.put("reward_scheme_id", row.getInt("reward_scheme_id"));
                        }

                        if (row.hasField("reusable_qty") && row.getDouble("reusable_qty") > 0) {
                            orderlineValue.put("reusable_qty", row.getDouble("reusable_qty"));
                        }

                        if (row.hasField("discount")) {
                            orderlineValue.put("discount", row.getDouble("discount"));
                        }
                        if (row.hasField("scheme_discount")) {
                            orderlineValue.put("scheme_discount", row.getDouble("scheme_discount"));
                        }
                        if (row.hasField("scheme_id")) {
                            orderlineValue.put("scheme_id", row.getInt("scheme_id"));
                        }

                        // Previously delivered quantity in the base unit; the value is not used
                        if (MarkDelivered && feature_live_stock && row.hasField("id")) {
                            OEDataRow deliveredLine = orderItemsDB().select(row.getString("mid"));
                            if (deliveredLine != null && deliveredLine.hasField("qty_delivered")) {
                                OEDataRow deliveredUom = pUoM.select(deliveredLine.getM2ORecord("product_uom").getID());
                                MathHelper.round(deliveredLine.getInt("qty_delivered") * deliveredUom.getDouble("factor_inv"), 0).intValue();
                            }
                        }

                        // Saved lines are updated and marked unsynced; lines without an id are
                        // created.
                        if (orderDB() != null) {
                            if (row.hasField("id")) {
                                orderItemsDB().update(orderlineValue, row.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            } else {
                                orderItemsDB().create(orderlineValue);
                            }
                        }

                        // Live Stock Order Update
                        if (MarkDelivered && feature_live_stock) {
                            // Convert to the base unit
                            int product_uom_id = orderlineValue.getInt("product_uom");
                            OEDataRow postUom = pUoM.select(product_uom_id);
                            int delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                            Integer line_id = null;
                            if (row.hasField("id") && row.getInt("id") > 0) {
                                line_id = row.getInt("id");
                            }
                            if (type.equalsIgnoreCase("s")) {
                                int primaryOrder_qty = delivered_qty * -1;

                                // If the Order is of return type and feature_disable_grv_stock_update is enabled, then stock will not be added.
                                boolean return_order_stock_addition = false;
                                if (feature_disable_grv_stock_update && orderlineValue.getString("type").equalsIgnoreCase("return")) {
                                    return_order_stock_addition = true;
                                }
                                if (!return_order_stock_addition) {
                                    tRepo.CreateStockLog(primaryOrder_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.distributor_id, "s", 0, "Order", line_id.intValue());
                                }
                            } else if (type.equalsIgnoreCase("p")) {
                                if (MarkDelivered && feature_live_stock) {
                                    product_uom_id = orderlineValue.getInt("product_uom");
                                    postUom = pUoM.select(product_uom_id);
                                    delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                                    tRepo.CreateStockLog(delivered_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.partner_id, "p", 0, "Order", line_id.intValue());
                                    tRepo.CreateStockLog(delivered_qty * -1, orderlineValue.getInt("product_id"), supplier_territory_id, this.distributor_id, "p", 0, "Order", line_id.intValue());
                                }
                            }
                        }

                    } catch (Exception e) {
                        aLog.performLogging("EDIT ORDER ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + " , Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
                        e.printStackTrace();
                    }
                }

                // Each target counts only when above zero: a total of 6100 meets an ABV of 6000,
                // but 10 items miss an ALS of 12, so green_call is false.
                if (ModulesConfig.IsInstalled("feature_greencall", context) && this.beatplanid != 0) {
                    Boolean bol_abv = false;
                    Boolean bol_als = false;
                    Boolean greencall = false;

                    if (this.retailer_abv > 0) {
                        if (TotalAmount >= this.retailer_abv) {
                            bol_abv = true;
                        }
                    }
                    if (this.retailer_als > 0) {
                        if (TotalItemCount >= this.retailer_als) {
                            bol_als = true;
                        }
                    }

                    if (bol_abv && bol_als) {
                        greencall = true;
                    }

                    values.put("green_call", greencall);
                    values.put("green_call_als", bol_als);
                    values.put("green_call_abv", bol_abv);
                }

                OEDataRow uOrder = orderFromMID(context, order_mid, type);
                if (uOrder != null) {
                    if (orderDB() != null) {
                        orderDB().update(values, uOrder.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    } else {
                        aLog.performLogging("EDIT TOTAL UPDATE", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + " , Error : " + cartItemList.toString(), Level.SEVERE);
                        Toast.makeText(context, "Unable to get Order Contact Admin", Toast.LENGTH_SHORT).show();
                    }
                }
                // The order's beat activity comment is rewritten with the new total and marked
                // unsynced.
                if (uOrder != null && uOrder.hasField("activity_id") && uOrder.getM2ORecord("activity_id").getValue() != null) {
                    int activity_id = uOrder.getM2ORecord("activity_id").getID();
                    String query = " Update beat_orders SET sync_status = " + OEDatabase.SYNC_STATUS.UN_SYNCED.ordinal() + ", comments = 'Order Value : " + MainActivity.currency_symbol + " " + MathHelper.round(TotalAmount, 2).floatValue() + "'  WHERE id = " + activity_id + "; ";
                    orderDB().ExecuteQuery(query);
                }
                // End of editmode
            } else {
                // If it's a new order
                try {
                    if ((beatplanid == 0 && beatscheduleid == 0)) {
                        // Fall back to the retailer's first beat plan
                        BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                        List<OEDataRow> retailerBeatList = bprdb.select(" retailer_id = ? ", new String[]{current().partner_id + ""});
                        if (retailerBeatList.size() > 0 && (beatscheduleid == 0 && beatplanid == 0)) {
                            beatplanid = retailerBeatList.get(0).getM2ORecord("beat_plan_id").getID();
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // With feature_sample_parent_link, free sample lines stay in the sale order
                // instead of forming their own sample order.
                boolean _logRemainingTotal = true;
                if (ModulesConfig.IsInstalled("feature_sample_parent_link", context)) {
                    _logRemainingTotal = false;
                }
                // The delivery confirmation image is stored once per confirmation
                boolean gallery_created = false;
                // Lines are grouped by order type: damaged into replace, return into return, free
                // samples into sale when they carry a scheme or sample otherwise, everything else
                // into sale. The first line of a group creates the header; later lines reuse its
                // mid. Three normal lines and one return give a sale order with three lines and a
                // return order with one.
                for (OEDataRow row : cartItemList) {
                    try {
                        String _mOrderType = "sale";
                        String type_string = row.getString("type");
                        if (type_string.equalsIgnoreCase("damaged")) {
                            _mOrderType = "replace";
                        } else if (row.getString("type").equalsIgnoreCase("return")) {
                            _mOrderType = "return";
                        } else if (_logRemainingTotal && row.getString("type").equalsIgnoreCase("sample") && row.getBoolean("foc")) {
                            if (row.hasField("scheme_id") && !row.getInt("scheme_id").equals(0)) {
                                _mOrderType = "sale";
                            } else {
                                _mOrderType = "sample";
                            }
                        } else {
                            _mOrderType = "sale";
                        }

                        String _mOrderid = "";
                        if (order_list.containsKey(_mOrderType)) {
                            _mOrderid = order_list.get(_mOrderType);
                        } else {
                            OEValues values = orderDB().GetLocation();
                            values.put("order_type", _mOrderType);
                            // Sale, return and replace headers carry the cart's scheme, VPS
                            // discount, file paths and payment mode; sample headers get no scheme
                            // and no discount.
                            if (_mOrderType.equalsIgnoreCase("sale") || _mOrderType.equalsIgnoreCase("return") || _mOrderType.equalsIgnoreCase("replace")) {
                                values.put("scheme_id", this.scheme_id);
                                values.put("scheme_discount", this.vps_discount);
                                if (local_file_path != null) {
                                    values.put("bill_local_path", local_file_path);
                                }
                                if (return_local_path != null) {
                                    values.put("return_local_path", return_local_path);
                                }
                                String order_payment_mode = "";
                                if (this.bundle.containsKey("payment_mode") && this.bundle.getString("payment_mode") != null) {
                                    order_payment_mode = this.bundle.getString("payment_mode");
                                } else if (this.retailerObject.hasField("payment_mode")) {
                                    order_payment_mode = this.retailerObject.getString("payment_mode");
                                }
                                if (type.equalsIgnoreCase("s") && order_payment_mode.equalsIgnoreCase("")) {
                                    order_payment_mode = "cash";
                                }
                                values.put("payment_mode", order_payment_mode);
                                if (AutoPayment) {
                                    values.put("p_status", "paid");
                                    values.put("state", "sale");
                                    values.put("approved", false);
                                } else {
                                    values.put("approved", false);
                                    values.put("state", "draft");
                                    values.put("d_status", "new");
                                    values.put("p_status", "new");
                                }
                            } else {
                                values.put("scheme_id", 0);
                                values.put("discount", 0);
                                values.put("approved", false);
                                values.put("state", "draft");
                                values.put("d_status", "new");
                                values.put("p_status", "new");
                            }
                            // With feature_auto_approve_reuse, return headers are saved approved.
                            if (ModulesConfig.IsInstalled("feature_auto_approve_reuse", context)) {
                                if (_mOrderType.equalsIgnoreCase("return")) {
                                    values.put("approved", true);
                                }
                            }
                            if (bundle != null) {
                                values.put("po", this.bundle.getString("poNumber"));
                                values.put("parent_id", this.bundle.getString("parent_id"));
                            }

                            if (MarkDelivered) {
                                values.put("d_status", "delivered");
                                values.put("state", "sale");
                                if (ModulesConfig.IsInstalled("feature_pick_delivered_date", context) && !type.equalsIgnoreCase("p")) {
                                    values.put("date_delivered", delivered_date);
                                } else {
                                    values.put("date_delivered", OEDate.getDate());
                                }
                            } else {
                                values.put("date_delivery", delivery_date);
                            }

                            // Overdue Handling
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                // Due date: product credit days when that feature is on and the
                                // value positive; else, with overdue days on, the retailer's
                                // cl_days or the app's overdue_limit, so 30 gives a due date 30
                                // days ahead. Other order types get none.
                                if (productCreditDays != null && (feature_secondary_product_credit_days && productCreditDays > 0)) {
                                    values.put("date_due", OEDate.getDayAfter(this.productCreditDays));
                                } else if (ModulesConfig.IsInstalled("feature_order_overdue_days", context)) {

                                    int _cldays = 0;
                                    if (this.retailerObject.hasField("cl_days") && this.retailerObject.getInt("cl_days") > 0) {
                                        _cldays = this.retailerObject.getInt("cl_days");
                                    } else {
                                        List<OEDataRow> appList = new ApplicationDB(context).select();
                                        if (appList.size() > 0) {
                                            OEDataRow app = appList.get(0);
                                            if (app.hasField("overdue_limit") && app.getInt("overdue_limit") > 0) {
                                                _cldays = app.getInt("overdue_limit");
                                            }
                                        }
                                    }
                                    if (_cldays > 0) {
                                        values.put("date_due", OEDate.getDayAfter(_cldays));
                                    }
                                }
                            }

                            // Sale headers take the cart's sale totals and return headers the
                            // return totals, rounded to two places; replace and sample headers are
                            // zero and paid when delivered.
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                values.put("amount_total", MathHelper.round(TotalAmount, 2).floatValue());
                                values.put("amount_tax", MathHelper.round(TaxAmount, 2).floatValue());
                                values.put("amount_untaxed", MathHelper.round(UntaxedAmount, 2).floatValue());
                            } else if (_mOrderType.equalsIgnoreCase("return")) {
                                values.put("amount_total", MathHelper.round(returnTotalAmount, 2).floatValue());
                                values.put("amount_tax", MathHelper.round(returnTaxAmount, 2).floatValue());
                                values.put("amount_untaxed", MathHelper.round(returnUntaxedAmount, 2).floatValue());
                            } else {
                                values.put("amount_total", 0);
                                values.put("amount_tax", 0);
                                values.put("amount_untaxed", 0);
                                if (MarkDelivered) {
                                    values.put("p_status", "paid");
                                }
                            }

                            // Header TCS is the total times tax_source percent: 10000 at 0.1 gives
                            // 10. Sale headers always get it when the retailer has tax_source;
                            // returns only with feature_calculate_tcs_return.
                            boolean calculate_tax_source = false;
                            if (this.retailerObject.hasField("tax_source")) {
                                if (_mOrderType.equalsIgnoreCase("return") && ModulesConfig.IsInstalled("feature_calculate_tcs_return", context)) {
                                    calculate_tax_source = true;
                                } else if (_mOrderType.equalsIgnoreCase("sale")) {
                                    calculate_tax_source = true;
                                }
                            }
                            // Tax Source - TCS
                            if (calculate_tax_source) {
                                double calculate_amount = TotalAmount;
                                if (_mOrderType.equalsIgnoreCase("return")) {
                                    calculate_amount = returnTotalAmount;
                                }
                                double tax_source_amount = calculate_amount * (this.retailerObject.getDouble("tax_source")) / 100;
                                values.put("tax_source", tax_source_amount);
                            }

                            // E-invoice payloads are built for sale and return headers of
                            // retailers flagged has_einvoice; a failure stops the confirmation
                            // with comments einvoice_failed.
                            if (this.retailerObject.getBoolean("has_einvoice")) {
                                if (_mOrderType.equalsIgnoreCase("sale") || _mOrderType.equalsIgnoreCase("return")) {
                                    values.put("has_einvoice", this.retailerObject.getBoolean("has_einvoice"));
                                    try {
                                        JSONObject invoice_payload = generateEInvoicePayload(cartItemList, values, _mOrderType);
                                        values.put("einvoice_payload", invoice_payload);
                                    } catch (Exception e) {
                                        comments = "einvoice_failed";
                                        return;
                                    }
                                }
                            }

                            if (ModulesConfig.IsInstalled("feature_greencall", context) && this.beatplanid != 0) {
                                Boolean bol_abv = false;
                                Boolean bol_als = false;
                                Boolean greencall = false;

                                if (this.retailer_abv > 0) {
                                    if (TotalAmount >= this.retailer_abv) {
                                        bol_abv = true;
                                    }
                                }
                                if (this.retailer_als > 0) {
                                    if (TotalItemCount >= this.retailer_als) {
                                        bol_als = true;
                                    }
                                }

                                if (bol_abv && bol_als) {
                                    greencall = true;
                                }

                                values.put("green_call", greencall);
                                values.put("green_call_als", bol_als);
                                values.put("green_call_abv", bol_abv);
                            }

                            // tax_notes holds the tax totals by description from the last pricing
                            // pass.
                            values.put("tax_notes", orderTaxObj);
                            values.put("partner_invoice_id", this.partner_invoice_id);
                            values.put("partner_shipping_id", this.partner_shipping_id);
                            values.put("inv_supplier_id", this.inv_supplier_id);

                            if (bundle != null && bundle.containsKey("invoiceNumber")) {
                                values.put("invoice_no", this.bundle.getString("invoiceNumber"));
                            }

                            // Sale headers use the bundle's grnNumber and return headers its
                            // grvNumber, both in the grn field.
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                if (bundle != null && bundle.containsKey("grnNumber")) {
                                    values.put("grn", this.bundle.getString("grnNumber"));
                                }
                            } else if (_mOrderType.equalsIgnoreCase("return")) {
                                if (bundle != null && bundle.containsKey("grvNumber")) {
                                    values.put("grn", this.bundle.getString("grvNumber"));
                                }
                            }

                            if (!special_instructions.equalsIgnoreCase(""))
                                values.put("note", special_instructions);

                            // The type code is stored in upper case; anything other than p, s or m
                            // is stored as T.
                            if (type.equalsIgnoreCase("p")) {
                                values.put("type", "P");
                            } else if (type.equalsIgnoreCase("s")) {
                                values.put("type", "S");
                            } else if (type.equalsIgnoreCase("m")) {
                                values.put("type", "M");
                            } else {
                                values.put("type", "T");
                            }

                            // The name is O-, the partner id, a dash and the current time in
                            // milliseconds.
                            values.put("name", "O-" + this.partner_id + "-" + (new Date()).getTime());

                            String sale_date = "";

                            // Only P headers may take primarysale_date from the bundle; all others
                            // use the current date, and sale_date stays empty for them.
                            if (!type.equalsIgnoreCase("P")) {
                                values.put("date_order", OEDate.getDate());
                            } else {
                                if (this.bundle != null && this.bundle.containsKey("primarysale_date") && !this.bundle.get("primarysale_date").toString().equalsIgnoreCase("")) {
                                    sale_date = this.bundle.getString("primarysale_date");

                                    // A date that does not parse gets midnight appended
                                    try {
                                        SimpleDateFormat sdfSend = new SimpleDateFormat(OEDate.androidFormat);
                                        sdfSend.parse(this.bundle.getString("primarysale_date")).getTime();
                                    } catch (Exception e) {
                                        sale_date = this.bundle.getString("primarysale_date") + " 00:00:00";
                                    }
                                    values.put("date_order", sale_date);
                                } else {
                                    values.put("date_order", OEDate.getDate());
                                }
                            }

                            if (this.expiryDate != null) {
                                // Only the part of expiryDate before the first space is kept.
                                values.put("validity_date", this.expiryDate.split(" ")[0]);
                            }

                            // A sale date from the bundle picks its own period; otherwise the
                            // current period is used. Neither is written when the id is not
                            // positive.
                            int valid_period_id = 0;
                            if (!sale_date.equalsIgnoreCase("")) {
                                valid_period_id = JcPeriodDB.getPeriodIdForDate(context, sale_date);
                                if (valid_period_id > 0) {
                                    values.put("period_id", valid_period_id);
                                }
                            } else {
                                valid_period_id = JcPeriodDB.getPeriodId(context);
                                if (valid_period_id > 0) {
                                    values.put("period_id", valid_period_id);
                                }
                            }

                            values.put("partner_id", this.partner_id);
                            values.put("user_id", OEUser.current(context).getUserId());
                            if (this.pricelist_id > 0) {
                                values.put("pricelist_id", this.pricelist_id);
                            } else {
                                values.put("pricelist_id", 1);
                            }
                            values.put("team_id", OEUser.current(context).getDefaultTeam());

                            // Same schedule search as in edit mode; once a first header finds a
                            // schedule, later headers skip it.
                            if (beatplanid != 0 && beatscheduleid == 0) {
                                String query = "select id from beat_schedule where beat_plan_id = " + beatplanid + " and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                                BeatPlanDB bpdb = new BeatPlanDB(context);
                                Cursor cursor = bpdb.RawQuery(query);
                                if (cursor.moveToFirst()) {
                                    beatscheduleid = cursor.getInt(0);
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } else if (beatscheduleid == 0 && beatplanid == 0) {
                                // Check if today is his beat plan
                                BeatPlanDB bpdb = new BeatPlanDB(context);
                                BeatPlanRetailerDB bprdb = new BeatPlanRetailerDB(context);
                                List<OEDataRow> retailerBeatList = bprdb.select(" retailer_id = ? ", new String[]{"" + this.partner_id});
                                if (retailerBeatList.size() > 0) {
                                    String all_retailer_beatids = "";
                                    for (OEDataRow beatRow : retailerBeatList) {
                                        all_retailer_beatids += "," + beatRow.getM2ORecord("beat_plan_id").getID();
                                    }
                                    String query = "select id, beat_plan_id from beat_schedule where beat_plan_id IN (" + all_retailer_beatids.replaceFirst(",", "") + ") and schedule_date LIKE '%" + OEDate.getDayBefore(0) + "%' and schedule_active='true' and salesman_id=" + OEUser.current(context).getUserId();
                                    Cursor cursor = bpdb.RawQuery(query);
                                    if (cursor.moveToFirst()) {
                                        beatscheduleid = cursor.getInt(0);
                                        beatplanid = cursor.getInt(1);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                }
                            }

                            if (beatscheduleid != 0) {
                                values.put("schedule_id", beatscheduleid);
                            }
                            if (beatplanid != 0) {
                                values.put("beat_plan_id", beatplanid);
                            }

                            // S carts with feature_scheduled_orders stop here when no schedule was
                            // found.
                            if (beatscheduleid == 0) {
                                if (ModulesConfig.IsInstalled("feature_scheduled_orders", context) && type.equalsIgnoreCase("s")) {
                                    comments = "Unscheduled Order";
                                    return;
                                } else {
                                    uv = true;
                                }
                            }

                            if (vansale_id != 0) {
                                values.put("vansale_id", vansale_id);
                            }

                            // The bundle's type is filled from the cart when absent, and the
                            // activity is chosen by that bundle type. M carts get a Purchase Order
                            // beat activity per group. Each id is kept for rollBackOrders.
                            if (!this.bundle.containsKey("type") && !type.equalsIgnoreCase("")) {
                                this.bundle.putString("type", this.type);
                            }
                            // Activity
                            int activity_id = 0;
                            if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("p")) {
                                List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Primary Order'");
                                if (bActivity.size() > 0) {
                                    if (_mOrderType.equalsIgnoreCase("replace")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.replaceActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("return")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.returnActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.sampleActivityID = activity_id;
                                    } else {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.saleActivityID = activity_id;
                                    }
                                }
                            } else if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("S")) {
                                if (_mOrderType.equalsIgnoreCase("replace")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Replace", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Replace]", uv, visitID);
                                    this.replaceActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("return")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Return", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(returnTotalAmount + "") + " [Return]", uv, visitID);
                                    this.returnActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Sample", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, " [Sample]", uv, visitID);
                                    this.sampleActivityID = activity_id;
                                } else {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Order", partner_id, beatplanid, beatscheduleid, "Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(TotalAmount + "") + " ", uv, visitID);
                                    this.saleActivityID = activity_id;
                                }
                            } else if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("T")) {
                                List<OEDataRow> bActivity = new BeatActivityTypeDB(context).selectRaw("name = 'Tertiary Order'");
                                if (bActivity.size() > 0) {
                                    if (_mOrderType.equalsIgnoreCase("replace")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Replace] ", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.replaceActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("return")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + returnTotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.returnActivityID = activity_id;
                                    } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " 0 [Sample]", partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.sampleActivityID = activity_id;
                                    } else {
                                        BeatOrdersDB bodb = new BeatOrdersDB(context);
                                        activity_id = bodb.CreateManagerBeatActivity(LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig("" + TotalAmount), partner_id, beatplanid, beatscheduleid, bActivity.get(0).getInt("id"), false, visitID);
                                        this.saleActivityID = activity_id;
                                    }
                                }
                            } else if (this.bundle.containsKey("type") && this.bundle.getString("type").equalsIgnoreCase("M")) {
                                if (_mOrderType.equalsIgnoreCase("replace")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Replace", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, " [Replace]", uv, visitID);
                                    this.replaceActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("return")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Return", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(returnTotalAmount + "") + " [Return]", uv, visitID);
                                    this.returnActivityID = activity_id;
                                } else if (_mOrderType.equalsIgnoreCase("sample")) {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Sample", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, " [Sample]", uv, visitID);
                                    this.sampleActivityID = activity_id;
                                } else {
                                    BeatOrdersDB bodb = new BeatOrdersDB(context);
                                    activity_id = bodb.CreateBeatActivity("Order", partner_id, beatplanid, beatscheduleid, "Purchase Order", 0, null, null, LabelConfigModel.SecondaryNewOrder + " Value : " + MainActivity.currency_symbol + " " + MathHelper.roundConfig(TotalAmount + "") + " ", uv, visitID);
                                    this.saleActivityID = activity_id;
                                }
                            }

                            // Without an activity the method throws inside the line loop, whose
                            // catch rolls back every order created so far.
                            if (activity_id == 0) {
                                OrderConfirmed = false;
                                throw new Exception("Could Not Find Beat Activity!!");
                            } else {
                                values.put("activity_id", activity_id);
                            }

                            if (territory_id != 0) {
                                values.put("territory_id", territory_id);
                            }

                            // Except for T, the header takes the line's distributor and that
                            // distributor's company, or the user's company when the distributor is
                            // unknown; T headers use the partner as distributor.
                            if (!type.equalsIgnoreCase("T")) {
                                values.put("distributor_id", row.getInt("distributor_id"));
                                List<OEDataRow> company_dis = new DistributorDB(context).select("id = ?", new String[]{"" + row.getInt("distributor_id")});
                                if (company_dis.size() > 0) {
                                    values.put("company_id", company_dis.get(0).getM2ORecord("company_id").getValue());
                                } else {
                                    values.put("company_id", OEUser.current(context).getCompanyId());
                                }
                            } else {
                                values.put("distributor_id", this.partner_id);
                            }

                            if (type.equalsIgnoreCase("T")) {
                                values.put("customer_name", customer_name);
                                values.put("customer_mobile", customer_mobile);
                            }

                            // A sale header with a zero total is marked paid.
                            if (_mOrderType.equalsIgnoreCase("sale")) {
                                if (TotalAmount == 0) {
                                    values.put("p_status", "paid");
                                }
                            }

                            if (!deliveryConfirmationType.equalsIgnoreCase("")) {
                                if (deliveryConfirmationType.equalsIgnoreCase("otp") && orderDeliveryVerifiedViaOTP) {
                                    try {
                                        JSONObject payload = new JSONObject();
                                        payload.put("delivery_verified", true);
                                        payload.put("type", "OTP");
                                        payload.put("contact", otpContact);
                                        JSONObject pod = new JSONObject();
                                        pod.put("pod", payload);
                                        values.put("config_json", pod);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        JSONObject payload = new JSONObject();
                                        payload.put("delivery_verified", true);
                                        payload.put("type", deliveryConfirmationType);
                                        JSONObject pod = new JSONObject();
                                        pod.put("pod", payload);
                                        values.put("config_json", pod);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Order totals summary
                            try {
                                // The header's own totals, discounts and scheme are copied as text
                                // under order in config_json, beside any pod block.
                                JSONObject pod = new JSONObject();
                                if (values.contains("amount_total"))
                                    pod.put("total", values.getString("amount_total"));
                                if (values.contains("amount_tax"))
                                    pod.put("tax", values.getString("amount_tax"));
                                if (values.contains("amount_untaxed"))
                                    pod.put("sub_total", values.getString("amount_untaxed"));
                                if (values.contains("discount"))
                                    pod.put("dis", values.getString("discount"));
                                if (values.contains("scheme_discount"))
                                    pod.put("sch_dis", values.getString("scheme_discount"));
                                if (values.contains("scheme_id"))
                                    pod.put("sch_id", values.getString("scheme_id"));

                                JSONObject config_json_order = null;
                                if (values.contains("config_json")) {
                                    config_json_order = new JSONObject(values.getString("config_json"));
                                    config_json_order.put("order", pod);
                                    values.put("config_json", config_json_order);
                                } else {
                                    config_json_order = new JSONObject();
                                    config_json_order.put("order", pod);
                                    values.put("config_json", config_json_order);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (ModulesConfig.IsInstalled("feature_select_spr_inco_terms", context) && !selectedIncoTerm.equalsIgnoreCase("")) {
                                // Only the first line of selectedIncoTerm is stored.
                                String[] _incoTerm = selectedIncoTerm.split("\n");
                                if (_incoTerm.length > 0) {
                                    String inco_term = _incoTerm[0];
                                    JSONObject config_json_order = null;
                                    if (values.contains("config_json")) {
                                        config_json_order = new JSONObject(values.getString("config_json"));
                                        config_json_order.put("inco_term", inco_term);
                                        values.put("config_json", config_json_order);
                                    } else {
                                        config_json_order = new JSONObject();
                                        config_json_order.put("inco_term", inco_term);
                                        values.put("config_json", config_json_order);
                                    }
                                }
                            }

                            if (ModulesConfig.IsInstalled("feature_select_spr_plant", context) && !selectedPlant.equalsIgnoreCase("")) {
                                // selectedPlant must hold the plant code and name on its first two
                                // lines; with a single line the second read throws, and the line
                                // loop's catch rolls the orders back.
                                String[] _incoPlant = selectedPlant.split("\n");
                                if (_incoPlant.length > 0) {
                                    String plant = _incoPlant[0];
                                    String plant_name = _incoPlant[1];
                                    JSONObject config_json_order = null;
                                    if (values.contains("config_json")) {
                                        config_json_order = new JSONObject(values.getString("config_json"));
                                        config_json_order.put("plant", plant);
                                        config_json_order.put("plant_name", plant_name);
                                        values.put("config_json", config_json_order);
                                    } else {
                                        config_json_order = new JSONObject();
                                        config_json_order.put("plant", plant);
                                        config_json_order.put("plant_name", plant_name);
                                        values.put("config_json", config_json_order);
                                    }
                                }
                            }

                            // Total volume, weight and measure of the cart
                            try {
                                // Whole-cart volume, weight and measure are stored on every new
                                // header, not just the lines of its group.
                                Iterator<OEDataRow> oLIter = cartItemList.iterator();
                                double _extraVolume = 0;
                                double _extraWeight = 0;
                                double _extraMeasurement = 0;
                                while (oLIter.hasNext()) {
                                    OEDataRow pRow = oLIter.next();
                                    if (pRow.hasField("others")) {
                                        JSONObject pJ = pRow.getJSON("others");
                                        if (pJ.has("volume")) {
                                            _extraVolume += ((pJ.getDouble("volume")) * pRow.getDouble("product_uom_qty"));
                                        }
                                        if (pJ.has("weight")) {
                                            _extraWeight += ((pJ.getDouble("weight")) * pRow.getDouble("product_uom_qty"));
                                        }
                                        if (pJ.has("unitMeasure")) {
                                            _extraMeasurement += ((pJ.getDouble("unitMeasure")) * pRow.getDouble("product_uom_qty"));
                                        }
                                    }
                                }
                                if (values.contains("config_json")) {
                                    JSONObject config_json = new JSONObject(values.getString("config_json"));
                                    config_json.put("totalVolume", _extraVolume);
                                    config_json.put("totalWeight", _extraWeight);
                                    config_json.put("totalMeasure", _extraMeasurement);
                                    values.put("config_json", config_json);
                                } else {
                                    JSONObject config_json = new JSONObject();
                                    config_json.put("totalVolume", _extraVolume);
                                    config_json.put("totalWeight", _extraWeight);
                                    config_json.put("totalMeasure", _extraMeasurement);
                                    values.put("config_json", config_json);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (orderDB() != null) {
                                // The header is created unsynced and read back to get its mid for
                                // the group.
                                long order_id = orderDB().create(values, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                OEDataRow ord = orderDB().select((int) order_id);
                                _mOrderid = ord.getString("mid");
                            }

                            order_list.put(_mOrderType, _mOrderid);
                        }

                        OEValues orderlineValue = new OEValues();
                        // Delivered lines record their quantity as delivered in state sale; others
                        // are drafts.
                        if (MarkDelivered) {
                            orderlineValue.put("qty_delivered", row.getInt("product_uom_qty"));
                            orderlineValue.put("state", "sale");
                        } else {
                            if (AutoPayment) {
                                orderlineValue.put("state", "sale");
                            } else {
                                orderlineValue.put("state", "draft");
                            }
                        }

                        orderlineValue.put("product_uom_qty", row.getInt("product_uom_qty"));
                        orderlineValue.put("name", row.getString("name"));
                        orderlineValue.put("price_unit", row.getString("price_unit"));
                        orderlineValue.put("price_total", row.getDouble("price_total"));

                        // For S carts with TAX_MASTER_STRICT, priced non-promo, non-damaged lines
                        // without a tax id, or with a rate but no tax, throw here; the loop's
                        // catch then rolls the orders back.
                        if (type.equalsIgnoreCase("S") && row.hasField("type") &&
                                !(row.getString("type").equalsIgnoreCase("promo")
                                        || row.getString("type").equalsIgnoreCase("damaged"))
                                && TAX_MASTER_STRICT && row.hasField("taxmaster_id") && row.getInt("taxmaster_id") <= 0) {
                            if (row.hasField("name")) {
                                throw new Exception("Tax ID not available for : " + row.getString("name"));
                            } else {
                                throw new Exception("Tax ID not available for some products in cart.");
                            }
                        }

                        if (type.equalsIgnoreCase("S") && row.hasField("type") &&
                                !(row.getString("type").equalsIgnoreCase("promo")
                                        || row.getString("type").equalsIgnoreCase("damaged"))
                                && TAX_MASTER_STRICT && row.getDouble("price_unit") > 0 && row.hasField("tax_amount") && (row.getDouble("tax_amount") > 0 && row.getDouble("price_tax") == 0)) {
                            throw new Exception("Tax Price not available for : " + row.getString("name"));
                        }

                        if (row.hasField("price_tax")) {
                            orderlineValue.put("price_tax", row.getDouble("price_tax"));
                        }
                        orderlineValue.put("price_subtotal", row.getDouble("price_subtotal"));

                        if (_mOrderType.equalsIgnoreCase("sale") && row.getDouble("price_total") > 0) {
                            secondary_sale = true;
                        }

                        if (row.hasField("tax_notes")) {
                            orderlineValue.put("tax_notes", row.getString("tax_notes"));
                        }

                        // Line TCS is the line total times the line's tax_source percent: 500 at 1
                        // gives 5.
                        boolean calculate_tax_source = false;
                        if (row.hasField("tax_source") && _mOrderType.equalsIgnoreCase("sale")) {
                            calculate_tax_source = true;
                        } else if (row.hasField("tax_source") && _mOrderType.equalsIgnoreCase("return") && ModulesConfig.IsInstalled("feature_calculate_tcs_return", context)) {
                            calculate_tax_source = true;
                        }
                        if (calculate_tax_source) {
                            double tax_source = row.getDouble("tax_source");
                            double tax_source_amount = ((row.getDouble("price_total")) * tax_source) / 100;
                            orderlineValue.put("tax_source", tax_source_amount);
                        }

                        if (row.hasField("reward")) {
                            orderlineValue.put("rewards", row.getInt("reward"));
                            orderlineValue.put("reward_scheme_id", row.getInt("reward_scheme_id"));

                            double reward_calculated = row.getDouble("reward");
                        }

                        if (row.hasField("fixed_cost")) {
                            orderlineValue.put("fixed_cost", row.getDouble("fixed_cost"));
                        }
                        if (row.hasField("spr_margin")) {
                            JSONObject datarow = new JSONObject();
                            datarow.put("d_com", row.getDouble("spr_margin"));
                            orderlineValue.put("config_json", datarow);
                        }
                        if (row.hasField("purchase_price")) {
                            orderlineValue.put("purchase_price", row.getDouble("purchase_price"));
                        }

                        // The header of this line's group gives the order id the line links to.
                        OEDataRow orderline = orderFromMID(context, _mOrderid, type);
                        int line_order_id = orderline.getInt("id");
                        orderlineValue.put("order_id", line_order_id);
                        orderlineValue.put("product_id", row.getInt("product_id"));
                        orderlineValue.put("type", row.getString("type"));
                        orderlineValue.put("product_uom", row.getInt("product_uom"));
                        orderlineValue.put("foc", row.getBoolean("foc"));
                        if (row.hasField("taxmaster_id"))
                            orderlineValue.put("taxmaster_id", row.getInt("taxmaster_id"));
                        if (MainActivity.currency_id > 0) {
                            orderlineValue.put("currency_id", MainActivity.currency_id);
                        }

                        if (row.hasField("foc_product_id")) {
                            orderlineValue.put("foc_product_id", row.getInt("foc_product_id"));
                        } else {
                            orderlineValue.put("foc_product_id", 0);
                        }

                        // With feature_auto_approve_reuse, the whole returned quantity is marked
                        // reusable.
                        if (row.hasField("reusable_qty") && row.getDouble("reusable_qty") > 0) {
                            orderlineValue.put("reusable_qty", row.getDouble("reusable_qty"));
                        } else {
                            orderlineValue.put("reusable_qty", 0);
                        }
                        // Auto Approve reusable
                        if (ModulesConfig.IsInstalled("feature_auto_approve_reuse", context)) {
                            if (_mOrderType.equalsIgnoreCase("return")) {
                                orderlineValue.put("reusable_qty", row.getInt("product_uom_qty"));
                            }
                        }

                        if (row.hasField("replacement_reason_id")) {
                            orderlineValue.put("replacement_reason_id", row.getInt("replacement_reason_id"));
                        }
                        if (row.hasField("discount")) {
                            orderlineValue.put("discount", row.getFloat("discount"));
                        }
                        if (row.hasField("scheme_discount")) {
                            orderlineValue.put("scheme_discount", row.getFloat("scheme_discount"));
                        }
                        if (row.hasField("scheme_id")) {
                            orderlineValue.put("scheme_id", row.getInt("scheme_id"));
                        }

                        // Delivered lines snapshot their prices and discounts under order in
                        // config_json.
                        if (MarkDelivered) {
                            try {
                                JSONObject pod = new JSONObject();
                                if (row.hasField("price_total"))
                                    pod.put("total", row.getDouble("price_total"));
                                if (row.hasField("price_tax"))
                                    pod.put("tax", row.getDouble("price_tax"));
                                if (row.hasField("price_subtotal"))
                                    pod.put("sub_total", row.getDouble("price_subtotal"));
                                if (row.hasField("discount"))
                                    pod.put("dis", row.getDouble("discount"));
                                if (row.hasField("scheme_discount"))
                                    pod.put("sch_dis", row.getDouble("scheme_discount"));
                                if (row.hasField("scheme_id"))
                                    pod.put("sch_id", row.getString("scheme_id"));

                                JSONObject config_json_order = null;
                                config_json_order = new JSONObject();
                                config_json_order.put("order", pod);
                                orderlineValue.put("config_json", config_json_order);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The others JSON is merged into the line's config_json. An
                        // updatedCardRate is stored as the difference from cardRate and as a
                        // percent of it: cardRate 20 and updated 18 give 2 and 90. Measure, volume
                        // and weight are multiplied by the quantity.
                        if (row.hasField("others")) {
                            JSONObject obj = new JSONObject(row.getString("others"));
                            if (orderlineValue.contains("config_json")) {
                                JSONObject config_json = new JSONObject(orderlineValue.getString("config_json"));
                                if (obj.has("cardRate")) {
                                    config_json.put("cardRate", obj.getDouble("cardRate"));
                                    if (obj.has("updatedCardRate") && obj.getDouble("updatedCardRate") > 0) {
                                        config_json.put("updatedCardRate", (obj.getDouble("cardRate") - obj.getDouble("updatedCardRate")));
                                        config_json.put("userDiscount", (obj.getDouble("updatedCardRate") * 100) / obj.getDouble("cardRate"));
                                    }
                                }
                                if (obj.has("unitMeasure")) {
                                    config_json.put("unitMeasure", obj.getDouble("unitMeasure"));
                                    config_json.put("totalMeasure", obj.getDouble("unitMeasure") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("volume")) {
                                    config_json.put("totalVolume", obj.getDouble("volume") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("weight")) {
                                    config_json.put("totalWeight", obj.getDouble("weight") * row.getDouble("product_uom_qty"));
                                }
                                orderlineValue.put("config_json", config_json);
                            } else {
                                JSONObject config_json = new JSONObject();
                                if (obj.has("cardRate")) {
                                    config_json.put("cardRate", obj.getDouble("cardRate"));
                                    if (obj.has("updatedCardRate") && obj.getDouble("updatedCardRate") > 0) {
                                        config_json.put("updatedCardRate", (obj.getDouble("cardRate") - obj.getDouble("updatedCardRate")));
                                        config_json.put("userDiscount", (obj.getDouble("updatedCardRate") * 100) / obj.getDouble("cardRate"));
                                    }
                                }
                                if (obj.has("unitMeasure")) {
                                    config_json.put("unitMeasure", obj.getDouble("unitMeasure"));
                                    config_json.put("totalMeasure", obj.getDouble("unitMeasure") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("volume")) {
                                    config_json.put("totalVolume", obj.getDouble("volume") * row.getDouble("product_uom_qty"));
                                }
                                if (obj.has("weight")) {
                                    config_json.put("totalWeight", obj.getDouble("weight") * row.getDouble("product_uom_qty"));
                                }
                                orderlineValue.put("config_json", config_json);
                            }
                        }

                        long order_line_id = 0;
                        if (orderDB() != null) {
                            // After the line is created, saveLineCodes receives the header id and
                            // the new line id.
                            order_line_id = orderItemsDB().create(orderlineValue);
                            saveLineCodes(row, line_order_id, order_line_id);
                        }

                        // The proof image is stored once per confirmation, linked to the order of
                        // the first line written; a signature is compressed to JPEG at quality 50
                        // first.
                        if (!gallery_created && !deliveryConfirmationType.equalsIgnoreCase("")) {
                            try {
                                if (deliveryConfirmationType.equalsIgnoreCase("signature")) {
                                    sign_local_path = "pc_" + (new Date()).getTime() + ".jpg";
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    sign.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                    Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray()));
                                    FileHelper.StoreImage(this.context, bm, sign_local_path);
                                }
                                OEValues oVals = new OEValues();
                                oVals.put("order_id", line_order_id);
                                oVals.put("local_path", sign_local_path);
                                oVals.put("name", order_mid + "_sign");
                                oVals.put("type", deliveryConfirmationType);
                                oVals.put("transaction_type", "secondary_order");
                                new OrdersGalleryDB(context).create(oVals);
                                gallery_created = true;
                            } catch (Exception image_error) {
                                Toast.makeText(context, "Error creating gallery image.", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Live Stock Order Update
                        if (MarkDelivered && feature_live_stock) {
                            // Convert to the base unit
                            int product_uom_id = orderlineValue.getInt("product_uom");
                            OEDataRow postUom = pUoM.select(product_uom_id);
                            // Same stock rules as in edit mode, keyed by the new line id.
                            int delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                            if (type.equalsIgnoreCase("s")) {

                                // If the Order is of return type and feature_disable_grv_stock_update is enabled, then stock will not be added.
                                boolean return_order_stock_addition = false;
                                if (feature_disable_grv_stock_update && orderlineValue.getString("type").equalsIgnoreCase("return")) {
                                    return_order_stock_addition = true;
                                }
                                if (!return_order_stock_addition) {
                                    int primaryOrder_qty = delivered_qty * -1;
                                    tRepo.CreateStockLog(primaryOrder_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.distributor_id, "s", 0, "Order", (int) order_line_id);
                                }
                            } else if (type.equalsIgnoreCase("p")) {
                                if (MarkDelivered && feature_live_stock) {
                                    product_uom_id = orderlineValue.getInt("product_uom");
                                    postUom = pUoM.select(product_uom_id);
                                    delivered_qty = MathHelper.round(orderlineValue.getInt("qty_delivered") * postUom.getDouble("factor_inv"), 0).intValue();
                                    tRepo.CreateStockLog(delivered_qty, orderlineValue.getInt("product_id"), (int) this.territory_id, this.partner_id, "p", 0, "Order", (int) order_line_id);
                                    tRepo.CreateStockLog(delivered_qty * -1, orderlineValue.getInt("product_id"), supplier_territory_id, this.distributor_id, "p", 0, "Order", (int) order_line_id);
                                }
                            }
                        }

                        // Running totals per order
                        if (order_total_list.containsKey(_mOrderid)) {
                            double _localTaxTotal = order_tax_list.get(_mOrderid);
                            double _localUntaxedTotal = order_untaxed_list.get(_mOrderid);
                            double _localTotal = order_total_list.get(_mOrderid);

                            if (!row.hasField("price_tax")) {
                                row.put("price_tax", 0);
                            }

                            _localTotal = _localTotal + row.getDouble("price_total");
                            _localTaxTotal = _localTaxTotal + row.getDouble("price_tax");
                            _localUntaxedTotal = _localUntaxedTotal + row.getDouble("price_subtotal");

                            order_tax_list.put(_mOrderid, MathHelper.round(_localTaxTotal, 2).doubleValue());
                            order_untaxed_list.put(_mOrderid, MathHelper.round(_localUntaxedTotal, 2).doubleValue());
                            order_total_list.put(_mOrderid, MathHelper.round(_localTotal, 2).doubleValue());
                        } else {
                            // The first line of a sale group starts from its total less
                            // vps_discount, and later lines add their totals: 100 with a discount
                            // of 10, then 50, gives 140.
                            double _localTotal = row.getDouble("price_total");
                            if (_mOrderType.equalsIgnoreCase("none") || _mOrderType.equalsIgnoreCase("sale"))
                                _localTotal = _localTotal - vps_discount;

                            if (!row.hasField("price_tax")) {
                                row.put("price_tax", 0);
                            }

                            order_tax_list.put(_mOrderid, MathHelper.round(row.getDouble("price_tax"), 2).doubleValue());
                            order_untaxed_list.put(_mOrderid, MathHelper.round(row.getDouble("price_subtotal"), 2).doubleValue());
                            order_total_list.put(_mOrderid, MathHelper.round(_localTotal, 2).doubleValue());
                        }
                    } catch (Exception e) {
                        // Any line failure removes every order created by this call and returns
                        // with order_error.
                        aLog.performLogging("ORDER LINE LOOP", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
                        this.rollBackOrders(order_list);
                        this.comments = "order_error";
                        return;
                    }
                }
            }

            int order_id = 0;
            int return_order_id = 0;
            // The retailer's order_taken is refreshed before the order ids are read.
            UpdateRetailerStatus(context, beatscheduleid, partner_id);
            OrderConfirmed = true;
            ConfirmOrderInProgress = false;

            // New orders report the ids of the sale and return headers created; an edit reports
            // the edited order's id.
            if (!editmode) {
                if (order_list.containsKey("sale")) {
                    String _currentOrderid = order_list.get("sale").toString();
                    OEDataRow sOrder = orderFromMID(context, _currentOrderid, type);
                    order_id = sOrder.getInt("id");
                }
                if (order_list.containsKey("return")) {
                    String r_currentOrderid = order_list.get("return").toString();
                    OEDataRow sOrder = orderFromMID(context, r_currentOrderid, type);
                    return_order_id = sOrder.getInt("id");
                }
            } else {
                OEDataRow rOrder = orderFromMID(context, order_mid, type);
                order_id = rOrder.getInt("id");
            }

            // A delivered order with feature_sale_payment gets a debit of total plus TCS: 1000 at
            // 0.1 gives 1001, added to the outstanding balance. A zero total with a positive sale
            // line is logged instead.
            if (MarkDelivered && ModulesConfig.IsInstalled("feature_sale_payment", context)) {
                if (TotalAmount == 0) {
                    if (secondary_sale) {
                        aLog.performLogging("PAYMENT TOTAL ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + " , Error : " + cartItemList.toString(), Level.SEVERE);
                    }
                } else {
                    try {
                        OEValues payment = new OEValues();
                        double payment_amount = TotalAmount + this.retailerObject.getDouble("tax_source") * TotalAmount / 100;
                        payment.put("amount", payment_amount);
                        payment.put("payment_date", OEDate.getDate());
                        payment.put("cd", "Dr");
                        payment.put("payment_type", "sale");
                        payment.put("state", "posted");
                        payment.put("user_id", OEUser.current(context).getUserId());
                        payment.put("type", type);
                        payment.put("partner_id", this.retailerObject.getInt("id"));
                        payment.put("order_id", (long) order_id);
                        new SaleOrderPaymentDB(context).create(payment);
                        updateOutstanding(context, payment_amount, this.retailerObject.getInt("id"), this.distributor_id);
                    } catch (Exception e) {
                        aLog.performLogging("CREATE DEBIT RECORD", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + ", " + this.retailerObject.getString("name") + " , Error : " + e.getMessage(), Level.SEVERE);
                    }
                }

                // Credit note for returns
                try {
                    // The credit note is negative, includes TCS only with
                    // feature_calculate_tcs_return, and points at the return order when one was
                    // created.
                    if (!AutoPayment && !ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", context) && returnTotalAmount != 0) {
                        OEValues payment = new OEValues();
                        double return_amount = returnTotalAmount;
                        if (ModulesConfig.IsInstalled("feature_calculate_tcs_return", context)) {
                            return_amount = returnTotalAmount + this.retailerObject.getDouble("tax_source") * returnTotalAmount / 100;
                        }
                        payment.put("amount", return_amount * -1);
                        payment.put("payment_date", OEDate.getDate());
                        payment.put("cd", "Cr Note");
                        payment.put("credit_completed", false);
                        payment.put("payment_type", "cash");
                        payment.put("state", "posted");
                        payment.put("user_id", OEUser.current(context).getUserId());
                        payment.put("type", type);
                        payment.put("partner_id", this.retailerObject.getInt("id"));
                        if (!editmode) {
                            if (order_list.size() > 0 && order_list.containsKey("return")) {
                                payment.put("order_id", (long) return_order_id);
                            } else {
                                payment.put("order_id", (long) order_id);
                            }
                        } else {
                            payment.put("order_id", (long) order_id);
                        }
                        new SaleOrderPaymentDB(context).create(payment);
                    }
                } catch (Exception e) {
                    aLog.performLogging("CREATE RETURN PYMT", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + ", " + this.retailerObject.getString("name") + " , Error : " + e.getMessage(), Level.SEVERE);
                }
            }

            // With credit limits, the payment mode falls back to cash for non-P carts. For modes
            // other than cash_and_credit, and cash only when automatic collection is on, delivered
            // or received orders get an automatic payment, else the payment dialog is offered
            // unless the retailer pays on credit; the remaining modes always get the dialog.
            if (ModulesConfig.IsInstalled("feature_credit_limit", context)) {
                String credit_payment_mode = "";
                if (this.bundle.containsKey("payment_mode") && this.bundle.getString("payment_mode") != null) {
                    credit_payment_mode = this.bundle.getString("payment_mode");
                } else if (this.retailerObject.hasField("payment_mode")) {
                    credit_payment_mode = this.retailerObject.getString("payment_mode");
                }
                if (!type.equalsIgnoreCase("P") && (credit_payment_mode == null || credit_payment_mode.equalsIgnoreCase(""))) {
                    credit_payment_mode = "cash";
                    Toast.makeText(context, "Payment mode not available for the outlet. Setting it to Cash by default.", Toast.LENGTH_SHORT).show();
                }

                if (!credit_payment_mode.equalsIgnoreCase("cash_and_credit") && (!credit_payment_mode.equalsIgnoreCase("cash") || ModulesConfig.IsInstalled("feature_collect_payment_automatically", context))) {
                    if (AutoPayment && (MarkDelivered || MarkRecieved)) {
                        // Automatic payment for the delivered order
                        try {
                            if (TotalAmount > 0) {
                                OEValues payment = new OEValues();
                                // The automatic payment is total plus TCS less the VPS discount,
                                // while the outstanding balance drops by total plus TCS.
                                double payment_amount = TotalAmount + this.retailerObject.getDouble("tax_source") * TotalAmount / 100;
                                payment.put("amount", (payment_amount) - vps_discount);
                                payment.put("payment_date", OEDate.getDate());
                                payment.put("cd", "Cr");
                                payment.put("credit_completed", true);
                                // Auto Payments
                                payment.put("payment_type", "cash");
                                payment.put("state", "posted");
                                payment.put("user_id", OEUser.current(context).getUserId());
                                payment.put("type", type);
                                payment.put("partner_id", this.retailerObject.getInt("id"));
                                payment.put("order_id", (long) order_id);
                                new SaleOrderPaymentDB(context).create(payment);
                                updateOutstanding(context, ((payment_amount) * -1), this.retailerObject.getInt("id"), this.distributor_id);
                            }

                            if (!ModulesConfig.IsInstalled("feature_dont_generate_return_credit_note", context) && returnTotalAmount != 0) {
                                OEValues payment = new OEValues();
                                payment.put("amount", ((returnTotalAmount + this.retailerObject.getDouble("tax_source") * returnTotalAmount / 100) * -1));
                                payment.put("payment_date", OEDate.getDate());
                                payment.put("cd", "Cr Note");
                                payment.put("credit_completed", false);
                                payment.put("payment_type", "cash");
                                payment.put("state", "posted");
                                payment.put("user_id", OEUser.current(context).getUserId());
                                payment.put("type", type);
                                payment.put("partner_id", this.retailerObject.getInt("id"));
                                if (!editmode) {
                                    if (order_list.size() > 0 && order_list.containsKey("return")) {
                                        payment.put("order_id", (long) return_order_id);
                                    } else {
                                        payment.put("order_id", (long) order_id);
                                    }
                                } else {
                                    payment.put("order_id", (long) order_id);
                                }
                                new SaleOrderPaymentDB(context).create(payment);
                            }
                        } catch (Exception e) {
                            aLog.performLogging("CREATE AUTO PAYMENT", "User : " + OEUser.current(context).getAndroidName() + " , Retailer : " + this.retailerObject.getInt("id") + ", " + this.retailerObject.getString("name") + " , Error : " + e.getMessage(), Level.SEVERE);
                        }
                    } else if (!this.retailerObject.getString("payment_mode").equalsIgnoreCase("credit")) {
                        showPaymentDialog();
                    }
                } else {
                    showPaymentDialog();
                }
            } else {
                if (MarkDelivered) {
                    showPaymentDialog();
                }
            }

            // Update retailer status only if it was inactive
            if (this.retailerObject.hasField("status") && !this.retailerObject.getString("status").equalsIgnoreCase("Active")) {
                OEValues retailer = new OEValues();
                retailer.put("status", "Active");
                RetailerDB rdb = new RetailerDB(context);
                rdb.update(retailer, this.retailerObject.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
            }
            if (beatscheduleid != 0) {
                // The beat schedule is updated whenever a schedule is known.
                BeatOrdersDB.updateBeatSchedule(this.context, beatscheduleid);
            }

            HashMap<String, String> order_type_list = order_list;

            // Syncing runs in the background under a performance trace. Edits upload orders, or
            // sync the tracks when the tracker has no track id; new orders upload pending tracks
            // first, then upload and, on success, download each created order again. A SYNC_FINISH
            // broadcast with status order_updated ends the task.
            BaseFragment.PerformBackGroundTask(context, "Syncing Order", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Start custom trace
                    Trace myTrace = FirebasePerformance.getInstance().newTrace("ConfirmOrderSync");
                    myTrace.start();

                    myTrace.putAttribute("editmode", String.valueOf(editmode));
                    myTrace.putAttribute("delivery", String.valueOf(MarkDelivered));
                    myTrace.putAttribute("vansale", String.valueOf(role_vansales));
                    myTrace.putAttribute("autopay", String.valueOf(AutoPayment));
                    myTrace.putAttribute("livestock", String.valueOf(feature_live_stock));
                    myTrace.putAttribute("type", type);
                    myTrace.putAttribute("order_types", order_type_list.entrySet().toString());
                    myTrace.putAttribute("ckey", OEUser.current(context).getCompanyKey());

                    if (editmode) {
                        // Edit Order
                        if (MainActivity.getLocationTracker().get_Track_Id() < 0) {
                            SalesOfficerTrackService.performSync(context);
                        } else {
                            boolean dataSyncSuccess = uploadOrders();
                            if (!dataSyncSuccess) {
                                Toast.makeText(context, "Sync Failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (MainActivity.getLocationTracker().get_Track_Id() < 0) {
                            SalesOfficerTrackDB trackCreate = new SalesOfficerTrackDB(context);
                            SalesOfficerTrackService.uploadTracks(trackCreate, context);
                        }

                        boolean dataSyncSuccess = uploadOrders();
                        if (dataSyncSuccess) {
                            // Resync Order
                            for (Map.Entry<String, String> entry : order_type_list.entrySet()) {
                                OEDataRow row = orderFromMID(context, entry.getValue().toString(), type);
                                downloadOrder(row);
                            }
                        } else {
                            Toast.makeText(context, "Sync Failed.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Territory products are downloaded again for live stock with frequent stock
                    // sync.
                    if (feature_live_stock && ModulesConfig.IsInstalled("feature_frequent_stock_sync", context)) {
                        List<Object> tids = new ArrayList<>();
                        tids.add(Long.valueOf(territory_id));
                        TerritoryProductDB.DownloadTerritoryProducts(context, tids);
                    }

                    Intent reply = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                    reply.putExtra("status", "order_updated");
                    context.sendBroadcast(reply);

                    myTrace.stop();
                    return null;
                }
            });
        } catch (Exception e) {
            // Unexpected errors are logged with the cart and rethrown; finally clears the
            // in-progress flag on every exit.
            aLog.performLogging("CREATE ORDER ERROR", "User : " + OEUser.current(context).getAndroidName() + " , Error : " + e.getMessage() + " , Data : " + cartItemList.toString(), Level.SEVERE);
            throw e;
        } finally {
            ConfirmOrderInProgress = false;
        }
    }

    /**
     * Deletes what a failed new-order confirmation created: stock logs of the lines, the lines,
     * the beat activities and the headers, children first. Mids are quoted and joined with commas.
     * An empty list makes its substring throw, so nothing after that point is removed.
     */
    private void rollBackOrders(HashMap<String, String> mids) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : mids.entrySet())
            stringBuilder.append("'" + entry.getValue() + "',");

        String act_ids = "";
        if (saleActivityID != 0)
            act_ids += saleActivityID + ",";
        if (returnActivityID != 0)
            act_ids += returnActivityID + ",";
        if (replaceActivityID != 0)
            act_ids += replaceActivityID + ",";
        if (sampleActivityID != 0)
            act_ids += sampleActivityID + ",";

        try {
            TrackEventDB ordersDB = orderDB();
            OEDatabase orderItemDB = orderItemsDB();

            List<OEDataRow> order_list = ordersDB.selectRaw("mid in (" + stringBuilder.substring(0, stringBuilder.length() - 1) + ")");
            StringBuilder order_ids = new StringBuilder();
            for (OEDataRow orderRow : order_list)
                if (orderRow.hasField("id"))
                    order_ids.append(orderRow.getInt("id") + ",");

            StringBuilder orderline_ids = new StringBuilder();
            List<OEDataRow> orderline_list = orderItemDB.selectRaw("order_id in (" + order_ids.substring(0, order_ids.length() - 1) + ")");
            for (OEDataRow orderline : orderline_list)
                if (orderline.hasField("id"))
                    orderline_ids.append(orderline.getInt("id") + ",");

            TerritoryProductStockDB territoryProductStockDB = new TerritoryProductStockDB(context);
            territoryProductStockDB.RemoveDataRaw("order_line_id in (" + orderline_ids.substring(0, orderline_ids.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
            orderItemDB.RemoveDataRaw("order_id in (" + order_ids.substring(0, order_ids.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
            new BeatOrdersDB(context).RemoveDataRaw("id in (" + act_ids.substring(0, act_ids.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
            ordersDB.RemoveDataRaw("mid in (" + stringBuilder.substring(0, stringBuilder.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers payment collection for delivered orders when both payment features are installed and
     * the order in order_mid has a positive total.
     */
    private void showPaymentDialog() {
        if (MarkDelivered && ModulesConfig.IsInstalled("feature_sale_payment", context) &&
                ModulesConfig.IsInstalled("feature_collect_secondary_payment", context)) {
            try {
                final OEDataRow orderObject = orderFromMID(context, order_mid, type);
                if (orderObject != null && orderObject.hasField("amount_total") && orderObject.getDouble("amount_total") > 0)
                    BaseFragment.ShowCustomAlertDialog(context, "Collect Payment", "Do You want to Collect Payment", false,
                            "yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ComboCartPopup.ShowPaymentDialog(context, orderObject.getM2ORecord("partner_id").getID(), orderObject.getInt("inv_supplier_id"), type);
                                }
                            }, "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Failed to Collect Payment", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the GST e-invoice JSON for one order: transaction, document type and date, seller,
     * buyer, optional ship-to, items and value totals. Return orders are typed CRN and use the
     * return tax map. The date comes from the beat schedule in dd/MM/yyyy, empty without one. Any
     * failure is printed and rethrown.
     */
    private JSONObject generateEInvoicePayload(List<OEDataRow> orderitems, OEValues order, String order_type) throws Exception {
        try {
            JSONObject JE = new JSONObject();
            JSONObject TranDtls = new JSONObject();
            TranDtls.put("TaxSch", "GST");
            TranDtls.put("SupTyp", "B2B");
            JE.put("TranDtls", TranDtls);

            String invoiceDate = "";
            OEDataRow beatSchedule = new OEDataRow();
            if (beatscheduleid > 0)
                beatSchedule = new BeatScheduleDB(context).select(beatscheduleid);

            if (beatSchedule.hasField("schedule_date")) {
                Date date = OEDate.convertToDate(beatSchedule.getString("schedule_date"), OEDate.androidDayFormat);
                invoiceDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
            }

            JSONObject DocDtls = new JSONObject();
            TreeMap<String, Double> tax = taxes;
            if (order_type.equalsIgnoreCase("return")) {
                DocDtls.put("Typ", "CRN");
                tax = return_taxes;
            } else
                DocDtls.put("Typ", "INV");
            DocDtls.put("Dt", invoiceDate);   //Format="DD/MM/YYYY"
            JE.put("DocDtls", DocDtls);

            OEDataRow distributor = new DistributorDB(context).select(distributor_id);
            // For vansales the seller is the distributor's supplier.
            if (role_vansales)
                distributor = new SupplierDB(context).select(distributor.getM2ORecord("supplier_id").getID());

            JSONObject SellerDtls = new JSONObject();
            SellerDtls.put("Gstin", distributor.getString("gst_id"));
            SellerDtls.put("LglNm", distributor.getString("name"));
            SellerDtls.put("Addr1", distributor.getString("street"));
            SellerDtls.put("Loc", distributor.getM2ORecord("zone_id").browse().getString("name"));
            SellerDtls.put("Pin", distributor.getDouble("zip"));
            // State codes are the first two characters of the GSTIN; a phone is sent only when
            // mobile, else phone, has exactly ten characters.
            SellerDtls.put("Stcd", distributor.getString("gst_id").substring(0, 2));
            if (distributor.hasField("mobile") && distributor.getString("mobile").length() == 10)
                SellerDtls.put("Ph", distributor.getString("mobile"));
            else if (distributor.hasField("phone") && distributor.getString("phone").length() == 10)
                SellerDtls.put("Ph", distributor.getString("phone"));
            SellerDtls.put("Em", distributor.getString("email"));
            JE.put("SellerDtls", SellerDtls);

            OEDataRow retailer = new RetailerDB(context).select(partner_id);
            JSONObject BuyerDtls = new JSONObject();
            BuyerDtls.put("Gstin", retailer.getString("gst_id"));
            BuyerDtls.put("LglNm", retailer.getString("name"));
            BuyerDtls.put("Pos", retailer.getString("gst_id").substring(0, 2));
            BuyerDtls.put("Addr1", retailer.getString("street"));
            BuyerDtls.put("Loc", retailer.getM2ORecord("zone_id").browse().getString("name"));
            BuyerDtls.put("Pin", retailer.getDouble("zip"));
            BuyerDtls.put("Stcd", retailer.getString("gst_id").substring(0, 2));
            if (retailer.hasField("mobile") && retailer.getString("mobile").length() == 10)
                BuyerDtls.put("Ph", retailer.getString("mobile"));
            else if (retailer.hasField("phone") && retailer.getString("phone").length() == 10)
                BuyerDtls.put("Ph", retailer.getString("phone"));
            BuyerDtls.put("Em", retailer.getString("email"));
            JE.put("BuyerDtls", BuyerDtls);

            // Ship-to details are added only for a separate shipping partner.
            if (partner_shipping_id != 0 && partner_id != partner_shipping_id) {
                retailer = new RetailerDB(context).select(partner_shipping_id);
                JSONObject ShipDtls = new JSONObject();
                ShipDtls.put("LglNm", retailer.getString("name"));
                ShipDtls.put("Addr1", retailer.getString("street"));
                ShipDtls.put("Loc", retailer.getM2ORecord("zone_id").browse().getString("name"));
                ShipDtls.put("Pin", retailer.getDouble("zip"));
                ShipDtls.put("Stcd", retailer.getString("gst_id").substring(0, 2));
                if (retailer.hasField("mobile") && retailer.getString("mobile").length() == 10)
                    ShipDtls.put("Ph", retailer.getString("mobile"));
                else if (retailer.hasField("phone") && retailer.getString("phone").length() == 10)
                    ShipDtls.put("Ph", retailer.getString("phone"));
                ShipDtls.put("Em", retailer.getString("email"));
                JE.put("ShipDtls", ShipDtls);
            }

            JSONArray itemList = new JSONArray();
            String order_line_type = "";
            if (order_type.equalsIgnoreCase("return"))
                order_line_type = "return";
            else
                order_line_type = "normal";

            int i = 0;
            for (OEDataRow orderitem : orderitems) {
                // Sale orders take normal and promo lines; return orders take return lines, since
                // the && binds before the ||.
                if (orderitem.getString("type").equalsIgnoreCase(order_line_type) ||
                        orderitem.getString("type").equalsIgnoreCase("promo") &&
                                order_type.equalsIgnoreCase("sale")) {
                    i += 1;
                    OEDataRow product = new ProductsDB(context).select(orderitem.getInt("product_id"));

                    JSONObject itemObj = new JSONObject();
                    itemObj.put("SlNo", "" + i);

                    itemObj.put("PrdDesc", orderitem.getString("name"));
                    itemObj.put("IsServc", "N");
                    itemObj.put("HsnCd", product.getString("hsn"));
                    // Amounts are sent as absolute values, so negative return quantities and
                    // prices appear positive in the payload.
                    itemObj.put("Qty", Math.abs(orderitem.getDouble("product_uom_qty")));

                    itemObj.put("Unit", "UNT");
                    // Tax-inclusive lines send their pre_tax unit price.
                    if (orderitem.hasField("pre_tax"))
                        itemObj.put("UnitPrice", Math.abs(roundConfigToTwoDigits(orderitem.getString("pre_tax")).doubleValue()));
                    else
                        itemObj.put("UnitPrice", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_unit")).doubleValue()));

                    itemObj.put("TotAmt", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_subtotal")).doubleValue()));
                    itemObj.put("AssAmt", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_subtotal")).doubleValue()));
                    itemObj.put("GstRt", Math.abs(new TaxMasterDB(context).select(orderitem.getInt("taxmaster_id")).getDouble("amount")));

                    List<OEDataRow> account_taxes = new AccountTaxMappingDB(context).selectRaw("taxmaster_id = " + orderitem.getInt("taxmaster_id"));
                    // The tax breakdown is read from the line's tax_notes only when the line has
                    // tax_source. SCESS is tested before CESS because its name contains CESS.
                    if (orderitem.hasField("tax_source")) {
                        JSONObject JTaxNotes = new JSONObject(orderitem.getString("tax_notes"));
                        double cgst = 0, sgst = 0, igst = 0, cess = 0, state_cess = 0;
                        if (JTaxNotes.length() > 0) {
                            // tax note values look like "<amount>(...)"; only the leading amount is used
                            for (int j = 0; j < JTaxNotes.names().length(); j++) {
                                if (JTaxNotes.names().get(j).toString().contains("CGST")) {
                                    String[] split_gst = JTaxNotes.getString(JTaxNotes.names().get(j).toString()).split("\\(");
                                    cgst = split_gst.length > 0 ? Double.parseDouble(split_gst[0]) : 0;
                                } else if (JTaxNotes.names().get(j).toString().contains("SGST")) {
                                    String[] split_gst = JTaxNotes.getString(JTaxNotes.names().get(j).toString()).split("\\(");
                                    sgst = split_gst.length > 0 ? Double.parseDouble(split_gst[0]) : 0;
                                } else if (JTaxNotes.names().get(j).toString().contains("IGST")) {
                                    String[] split_gst = JTaxNotes.getString(JTaxNotes.names().get(j).toString()).split("\\(");
                                    igst = split_gst.length > 0 ? Double.parseDouble(split_gst[0]) : 0;
                                } else if (JTaxNotes.names().get(j).toString().contains("SCESS")) {
                                    String[] split_gst = JTaxNotes.getString(JTaxNotes.names().get(j).toString()).split("\\(");
                                    state_cess = split_gst.length > 0 ? Double.parseDouble(split_gst[0]) : 0;
                                } else if (JTaxNotes.names().get(j).toString().contains("CESS")) {
                                    String[] split_gst = JTaxNotes.getString(JTaxNotes.names().get(j).toString()).split("\\(");
                                    cess = split_gst.length > 0 ? Double.parseDouble(split_gst[0]) : 0;
                                }
                            }

                            if (JTaxNotes.has("IGST"))
                                itemObj.put("IgstAmt", Math.abs(roundConfigToTwoDigits("" + igst).doubleValue()));
                            if (JTaxNotes.has("CGST"))
                                itemObj.put("CgstAmt", Math.abs(roundConfigToTwoDigits("" + cgst).doubleValue()));
                            if (JTaxNotes.has("SGST"))
                                itemObj.put("SgstAmt", Math.abs(roundConfigToTwoDigits("" + sgst).doubleValue()));
                            // Cess amounts are sent only when the note key is exactly CESS or
                            // SCESS and a mapped account tax has that description.
                            if (JTaxNotes.has("CESS")) {
                                for (OEDataRow currTax : account_taxes)
                                    if (currTax.getM2ORecord("tax_id").browse().getString("description").equalsIgnoreCase("CESS")) {
                                        itemObj.put("CesRt", Math.abs(roundConfigToTwoDigits("" + cess).doubleValue()));
                                        itemObj.put("CesAmt", Math.abs(roundConfigToTwoDigits(new JSONObject(orderitem.getString("tax_notes")).getString("CESS")).doubleValue()));
                                    }
                            }
                            if (JTaxNotes.has("SCESS"))
                                for (OEDataRow currTax : account_taxes)
                                    if (currTax.getM2ORecord("tax_id").browse().getString("description").equalsIgnoreCase("SCESS")) {
                                        itemObj.put("StateCesRt", Math.abs(roundConfigToTwoDigits("" + state_cess).doubleValue()));
                                        itemObj.put("StateCesAmt", Math.abs(roundConfigToTwoDigits(new JSONObject(orderitem.getString("tax_notes")).getString("SCESS")).doubleValue()));
                                    }
                        }
                    }

                    itemObj.put("TotItemVal", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_total")).doubleValue()));

                    itemList.put(itemObj);
                }
            }

            JE.put("ItemList", itemList);

            JSONObject ValDtls = new JSONObject();
            // Order totals come from the header values; tax totals come from the tax map keys
            // named exactly CGST, SGST, IGST, CESS and SCESS.
            ValDtls.put("AssVal", Math.abs(roundConfigToTwoDigits(order.getString("amount_untaxed")).doubleValue()));
            if (tax.containsKey("CGST"))
                ValDtls.put("CgstVal", Math.abs(roundConfigToTwoDigits(tax.get("CGST").toString()).doubleValue()));
            if (tax.containsKey("SGST"))
                ValDtls.put("SgstVal", Math.abs(roundConfigToTwoDigits(tax.get("SGST").toString()).doubleValue()));
            if (tax.containsKey("IGST"))
                ValDtls.put("IgstVal", Math.abs(roundConfigToTwoDigits(tax.get("IGST").toString()).doubleValue()));
            if (tax.containsKey("CESS"))
                ValDtls.put("CesVal", Math.abs(roundConfigToTwoDigits(tax.get("CESS").toString()).doubleValue()));
            if (tax.containsKey("SCESS"))
                ValDtls.put("StCesVal", Math.abs(roundConfigToTwoDigits(tax.get("SCESS").toString()).doubleValue()));

            if (vps_discount > 0)
                ValDtls.put("Discount", Math.abs(roundConfigToTwoDigits("" + vps_discount).doubleValue()));

            ValDtls.put("TotInvVal", Math.abs(roundConfigToTwoDigits(order.getString("amount_total")).doubleValue()));

            JE.put("ValDtls", ValDtls);

            return JE;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Tries scheme ids from the first row's comma list in order: 4,9 checks 4 then 9, and the
     * first eligible id becomes scheme_id. Unparsable ids are skipped. It never marks VPS applied;
     * ComputeVPS does.
     */
    public void autoApplyVPSScheme(HashMap<String, List<OEDataRow>> map) {
        if (map != null) {
            List<OEDataRow> schemeIdList = map.containsKey("schemeIds") ? map.get("schemeIds") : new ArrayList<OEDataRow>();
            if (schemeIdList.size() > 0) {
                String schemeIdsStr = schemeIdList.get(0).get("scheme_id").toString();
                String[] schemeIds = schemeIdsStr.split(",");
                for (String schemeId : schemeIds) {
                    try {
                        int id = Integer.parseInt(schemeId);
                        if (checkSchemeEligibility(id, new SaleSchemeDB(context).select(id))) {
                            scheme_id = id;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each mapping row must match: a bill_value row needs UntaxedAmount at least its value; a
     * category row sums quantity times price of lines in the category against the value or a
     * percent of UntaxedAmount; an and_combo scheme checks product, category, template and brand
     * rows against normal lines. Matches of rows not yet criteria_matched add to a count, and the
     * scheme passes when the count reaches the number of rows. No rows, or an error, gives false.
     */
    protected boolean checkSchemeEligibility(int scheme_id, OEDataRow sd) {
        List<OEDataRow> schemeProductMappingRowRows;
        SchemeProductMappingDB mappingDB;
        int scheme_criteria_count = 0;
        int total_schemes = 0;
        // every mapping row has to match something, otherwise the scheme is not eligible
        boolean eligible = false;
        try {
            mappingDB = new SchemeProductMappingDB(context);
            schemeProductMappingRowRows = mappingDB.selectRaw("scheme_id = " + scheme_id);
            total_schemes = schemeProductMappingRowRows.size();
            for (OEDataRow smr : schemeProductMappingRowRows) {
                double total = 0.0;
                if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("bill_value")) {
                    if (UntaxedAmount >= smr.getInt("value")) {
                        if (!smr.getBoolean("criteria_matched")) {
                            scheme_criteria_count++;
                        }
                        eligible = true;
                    }
                } else if (sd.hasField("criteria_mode") && (!sd.getString("criteria_mode").equalsIgnoreCase("and_combo")) && (smr.hasField("criteria_type")
                        && smr.getString("criteria_type").equalsIgnoreCase("category"))) {
                    for (OEDataRow scp : cartItemList) {
                        if (smr.hasField("category_id") && smr.getM2ORecord("category_id").getID() == scp.getInt("categ_id")) {
                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                if (total >= smr.getInt("value")) {
                                    if (!smr.getBoolean("criteria_matched")) {
                                        scheme_criteria_count++;
                                    }
                                    eligible = true;
                                }
                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                    if (!smr.getBoolean("criteria_matched")) {
                                        scheme_criteria_count++;
                                    }
                                    eligible = true;
                                }
                            }
                        }
                    }
                } else {
                    for (OEDataRow scp : cartItemList) {
                        if (sd.hasField("criteria_mode") && sd.getString("criteria_mode").equalsIgnoreCase("and_combo")) {
                            if (scp.getString("type").equalsIgnoreCase("normal")) {
                                if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("product")) {
                                    if (smr.hasField("product_id")) {
                                        if (smr.getM2ORecord("product_id").getID() == scp.getInt("product_id")) {
                                            if (smr.hasField("measure_type")) {
                                                if (smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                    total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                    if (total >= smr.getInt("value")) {
                                                        if (!smr.getBoolean("criteria_matched")) {
                                                            scheme_criteria_count++;
                                                        }
                                                    }
                                                } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                    total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                    if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                                        if (!smr.getBoolean("criteria_matched")) {
                                                            scheme_criteria_count++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("category")) {
                                    if (smr.hasField("category_id")) {
                                        if (smr.getM2ORecord("category_id").getID() == scp.getInt("categ_id")) {
                                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= smr.getInt("value")) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("template")) {
                                    if (smr.hasField("template_id")) {
                                        if (smr.getM2ORecord("template_id").getID() == scp.getInt("product_tmpl_id")) {
                                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= smr.getInt("value")) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= ((UntaxedAmount * smr.getInt("value")) / 100)) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (smr.hasField("criteria_type") && smr.getString("criteria_type").equalsIgnoreCase("brand")) {
                                    if (smr.hasField("brand_id")) {
                                        if (smr.getM2ORecord("brand_id").getID() == scp.getInt("brand_id")) {
                                            if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("saleprice")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= smr.getInt("value")) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            } else if (smr.hasField("measure_type") && smr.getString("measure_type").equalsIgnoreCase("percentage")) {
                                                total += scp.getDouble("product_uom_qty") * scp.getDouble("price_unit");
                                                if (total >= (UntaxedAmount * smr.getInt("value")) / 100) {
                                                    if (!smr.getBoolean("criteria_matched")) {
                                                        scheme_criteria_count++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // In an and_combo scheme any normal line sets eligible, so only
                                // the count decides for those rows.
                                eligible = true;
                            }
                        }
                    }
                }
                // An unmatched row rejects at once; otherwise eligibility is reset to whether the
                // count covers all rows. With rows for bill value 1000 and category value 500,
                // untaxed 1500 counts 1 (false), then 600 in that category counts 2 (true).
                if (!eligible) {
                    return false;
                }
                eligible = scheme_criteria_count >= total_schemes;
            }
            return eligible;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong while applying Scheme. Kindly contact support team.", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Sets the retailer's order_taken to the sum of amount_total over its draft sale_order rows
     * for the schedule, NULL when none; skipped when either id is 0, and errors are logged.
     */
    public static void UpdateRetailerStatus(Context context, int scheduleId, int partnerId) {
        if (scheduleId != 0 && partnerId != 0) {
            try {
                BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                String sql = "UPDATE  res_retailer SET order_taken = (SELECT  ifnull(SUM(O.amount_total),null)  FROM sale_order O            WHERE O.partner_id = " + partnerId + " and O.state = 'draft'  AND O.schedule_id=" + scheduleId + ")  WHERE id=" + partnerId;
                beatPlanRetailerDB.ExecuteQuery(sql);
            } catch (Exception e) {
                aLog.performLogging("Update Retailer Status", "Error : " + e.getMessage() + " : " + e.getStackTrace()[0].getMethodName() + " : " + e.getStackTrace()[0].getLineNumber(), Level.SEVERE);
            }
        }
    }

    /**
     * The configured rounding lives in MathHelper.roundConfig.
     */
    private BigDecimal roundConfigToTwoDigits(String val) {
        return MathHelper.roundConfig(val);
    }

    /**
     * Lists the secondary territory's active products for this partner with scheme counts, outlet
     * mapping, recommendations and unit data, then applies the pricelist. Exclusive products
     * appear only when mapped to the outlet. Order: last ordered quantity and stock when those
     * features are on, then exclusive, mapped, priority, focus target and sequence. On failure it
     * shows a toast and returns the rows read so far.
     */
    private List<OEDataRow> selectSecondaryTerritoryProductInSequence() throws Exception {
        String fieldAdd = " ,(coalesce(A.qty, 0)) " + " as order_count ";
        String table = " left join ( " +
                " select " +
                " sol.product_uom_qty as qty, sol.product_id " +
                " from sale_order_line sol " +
                " left join sale_order so on sol.order_id = so.id   " +
                " where so.partner_id = " + partner_id + " " +
                " group by sol.product_id " +
                " order by date_order desc  )A ON A.product_id = p.id ";
        String sort = "  A.qty  desc, ";


        // The last-ordered join, its column and its sort term are dropped together when the
        // feature is off.
        if (!ModulesConfig.IsInstalled("feature_secondary_last_ordered_sku", context)) {
            fieldAdd = "";
            sort = "";
            table = "";
        }
        String live_stockSort = "";
        if (ModulesConfig.IsInstalled("feature_live_stock", context)) {
            live_stockSort = "";
        }
        if (ModulesConfig.IsInstalled("feature_stockwise_sort", context)) {
            sort += "avail_qty desc, ";
        }

        List<OEDataRow> recordSet = new ArrayList<OEDataRow>();


        ProductsDB productDb = new ProductsDB(context);
        String query = "select " +
                "coalesce (T.category_scheme, 0) as category_scheme ," +
                "coalesce( S.product_scheme, 0) as product_scheme," +
                "coalesce( U.brand_scheme, 0) as brand_scheme ," +
                "coalesce(V.template_scheme,0) as template_scheme, " +
                "tp.taxmaster_id as territory_taxmaster_id, " +
                "rpr.type as mbqType, rpr.config as mbqConfig,  p.*,tp.mrp as t_mrp, tp.purchase_price as purchase_price," +
                "tp.priority, tp.price as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, " +
                "tp.distributor_id, CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom,  " +
                "tp.total_quantity as avail_qty, 2 as territory_variant_count , pavg.name as group_name, pavv.name as variant_name " +
                fieldAdd +
                " from territory_product tp " +
                "  INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " + ((territory_id != 0) ? " and tp.territory_id = " + territory_id : "") + ((distributor_id != 0) ? " and tp.distributor_id = " + distributor_id : "") +
                " " +
                "  LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                "  LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + partner_id +
                "  LEFT JOIN retailer_product_recommendation rpr on tp.product_id = rpr.product_id and rpr.retailer_id = " + partner_id +
                " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id " +
                " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id " +
                " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by brand_id) U on U.brand_id = p.brand_id " +
                " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ")  group by template_id) V on V.template_id = p.product_tmpl_id " +
                table +
                "left join product_attribute_value pavg on p.group_attr_id = pavg.id " +
                "left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +
                "  WHERE  p.active = 'true' and ((p.exclusive is null or p.exclusive ='false') or custom='true') " +
                "  group by p.id " +
                "  order by " +
                sort + " p.exclusive DESC, custom DESC,tp.priority DESC, p.focus_target DESC, tp.sequence";


        Cursor products = null;
        try {
            products = new ProductsDB(context).RawQuery(query);
            // Every listed column is read from the cursor by name, so each extra alias in the
            // query needs a column here.
            List<OEColumn> cols = new ProductsDB(context).getModelColumns();
            cols.addAll(new ProductsDB(context).getDefaultCols());
            cols.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
            cols.add(new OEColumn("priority", "Priority", BaseFields.integer(0)));
            cols.add(new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0)));
            cols.add(new OEColumn("t_mrp", "t_mrp", BaseFields.numeric()));
            cols.add(new OEColumn("purchase_price", "purchase_price", BaseFields.numeric()));
            cols.add(new OEColumn("price", "Territory Price", BaseFields.integer(0)));
            cols.add(new OEColumn("avail_qty", "avail_qty", BaseFields.integer()));
            cols.add(new OEColumn("category_scheme", "category_scheme", BaseFields.integer()));
            cols.add(new OEColumn("product_scheme", "product_scheme", BaseFields.integer()));
            cols.add(new OEColumn("template_scheme", "template_scheme", BaseFields.integer()));
            cols.add(new OEColumn("brand_scheme", "brand_scheme", BaseFields.integer()));
            cols.add(new OEColumn("factor_inv", "factor_inv", BaseFields.numeric()));
            cols.add(new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50)));
            cols.add(new OEColumn("group_name", "group_name", BaseFields.varchar(100)));
            cols.add(new OEColumn("variant_name", "variant_name", BaseFields.varchar(100)));
            cols.add(new OEColumn("custom", "custom", BaseFields.bool(false)));
            cols.add(new OEColumn("mbqConfig", "mbq config", BaseFields.text("")));
            cols.add(new OEColumn("mbqType", "mbq type", BaseFields.varchar(20)));
            cols.add(new OEColumn("territory_variant_count", "territory variant count", BaseFields.integer(1)));
            cols.add(new OEColumn("ordered_stock", "avail_qty", BaseFields.integer()));
            cols.add(new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer()));
            List<OEDataRow> pricelist_rows = null;

            pricelist_rows = new PricelistItemDB(context).selectRaw("pricelist_id = " + pricelist_id);
            if (products.moveToFirst()) {
                do {
                    OEDataRow row = new OEDataRow();
                    for (OEColumn column : cols) {
                        row.put(column.getName(), new ProductsDB(context).createRowData(column, products));
                    }
                    // apply the pricelist's price mode to the matching product
                    if (pricelist_id > 0) {
                        try {
                            String p_mode = "from_pricelist";
                            if (pricelist_row.hasField("p_mode").booleanValue()) {
                                p_mode = pricelist_row.getString("p_mode");
                            }
                            for (OEDataRow pricelist_item : pricelist_rows) {
                                try {
                                    if (!pricelist_item.hasField("product_id"))
                                        continue;


                                    if (pricelist_item.getM2ORecord("product_id").getID() == row.getInt("id")) {
                                        OEDataRow rowProduct = new ProductsDB(context).select(row.getInt("id"));
                                        row.put("old_lst_price", row.getDouble("lst_price"));
                                        if (p_mode.equalsIgnoreCase("from_pricelist")) {
                                            if (pricelist_item.hasField("final_price")) {
                                                row.put("lst_price", pricelist_item.getDouble("final_price"));
                                                row.put("old_lst_price", pricelist_item.getDouble("lst_price"));
                                            }

                                        } else if (p_mode.equalsIgnoreCase("from_mrp")) {
                                            if (row.hasField("t_mrp") && row.getDouble("t_mrp") > 0) {
                                                row.put("lst_price", row.getDouble("t_mrp") * (1 - (pricelist_item.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("t_mrp"));
                                            } else if (rowProduct.hasField("mrp")) {
                                                row.put("lst_price", rowProduct.getDouble("mrp") * (1 - (pricelist_item.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("mrp"));
                                            } else {
                                                row.put("lst_price", pricelist_item.getDouble("final_price"));
                                            }

                                        } else if (p_mode.equalsIgnoreCase("from_sale_price")) {
                                            if (row.hasField("price") && (row.getDouble("price") > 0)) {
                                                row.put("lst_price", row.getDouble("price") * (1 - (pricelist_item.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", row.getDouble("price"));
                                            } else if (rowProduct.hasField("lst_price")) {
                                                row.put("lst_price", rowProduct.getDouble("lst_price") * (1 - (pricelist_item.getDouble("percent_price") / 100)));
                                                row.put("old_lst_price", rowProduct.getDouble("lst_price"));

                                            } else {
                                                row.put("lst_price", pricelist_item.getDouble("final_price"));
                                            }
                                        }


                                        row.put("percent_price", pricelist_item.getDouble("percent_price"));
                                        row.put("final_price", pricelist_item.getDouble("final_price"));
                                        row.put("margin_variable", pricelist_item.getBoolean("margin_variable"));
                                        row.put("price_min_margin", pricelist_item.getDouble("price_min_margin"));
                                        row.put("price_max_margin", pricelist_item.getDouble("price_max_margin"));
                                        row.put("hide", pricelist_item.getBoolean("hide"));

                                        if (pricelist_item.hasField("extra_margin"))
                                            row.put("extra_margin", pricelist_item.getDouble("extra_margin"));
                                        if (pricelist_item.hasField("fixed_cost"))
                                            row.put("fixed_cost", pricelist_item.getDouble("fixed_cost"));
                                        else
                                            row.put("fixed_cost", 0);
                                        row.put("pricelist_name", pricelist_row.getString("name"));

                                        break;
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    recordSet.add(row);
                } while (products.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();
            return recordSet;
        }

        try {
            products.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();
        }

        return recordSet;
    }

    /**
     * Lists products carried by both the distributor and the partner, optionally limited to the
     * distributor and supplier territory, with scheme counts and unit data, ordered by last
     * ordered quantity when that feature is on, then priority, primary focus and sequence. The
     * pricelist is applied as in the secondary list.
     */
    private List<OEDataRow> selectPrimaryTerritoryProductInSequence() throws Exception {

        List<OEDataRow> rows = new ArrayList<>();
        rows = new ArrayList<>();
        new ProductsDB(context);

        String raw_query = "";
        String distributor_cond = "";
        String territiory_cond = "";

        String order_by = "";
        String order_count = "";
        String order_by_query = "";

        if (distributor_id != 0) {
            distributor_cond = " and tp.distributor_id = " + distributor_id;

            // LAST ORDERED LINE
            if (ModulesConfig.IsInstalled("feature_primary_last_ordered_sku", context)) {
                order_by_query = " left join (  select  sol.product_uom_qty as qty," +
                        " sol.product_id  from primary_order_line sol " +
                        "  left join primary_order so on sol.order_id = so.id " +
                        "  where so.state != 'cancel' and so.partner_id = " + distributor_id + " group by sol.product_id  " +
                        "order by date_order desc  )A ON A.product_id = p.id ";

                order_count = ", (coalesce(A.qty, 0))  as order_count ";
                order_by = " A.qty  desc, ";
            }


        }


        // supplier_territory_id comes from the saved order in the edit init.
        if (supplier_territory_id != 0) {
            territiory_cond = " and tp.territory_id = " + supplier_territory_id;
        }

        Cursor product_cursor = null;

        try {

            raw_query = "select coalesce (T.category_scheme, 0) as category_scheme " +
                    ",coalesce( S.product_scheme, 0) as product_scheme" +
                    ",coalesce( U.brand_scheme, 0) as brand_scheme " +
                    ",coalesce(V.template_scheme,0) as template_scheme" +
                    ", tp.taxmaster_id as territory_taxmaster_id," +
                    " rpr.type as mbqType, rpr.config as mbqConfig," +
                    " " +
                    " p.*,tp.mrp as t_mrp," +
                    "tp.priority, tp.price as price, tp.sequence,uom.factor_inv,uom.name as default_uom_name,tp.ordered_stock, tp.distributor_id," +
                    " CASE WHEN pm.id is null THEN 'false' ELSE 'true' END custom, " +
                    " tp.total_quantity as avail_qty, 2 as territory_variant_count " +
                    ", pavg.name as group_name, pavv.name as variant_name " + order_count +
                    "  from territory_product tp " +
                    " INNER JOIN product_product p on tp.product_id = p.id and tp.active = 'true' " +

                    "                       LEFT OUTER JOIN res_distributor d on tp.distributor_id = d.id " +
                    "                      LEFT JOIN product_uom as uom on uom.id = p.uom_id " +
                    "  LEFT JOIN product_mapping pm on tp.product_id = pm.product_id and pm.outlet_id = " + partner_id +
                    "  LEFT JOIN retailer_product_recommendation rpr on tp.product_id = rpr.product_id and rpr.retailer_id = " + partner_id +
                    " Left join (select product_id, count(id) as product_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by product_id) S on S.product_id = p.id " +
                    " Left join (select category_id, count(id) as category_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") group by category_id) T on T.category_id = p.categ_id " +
                    " Left join (select brand_id, count(id) as brand_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") " +
                    " group by brand_id) U on U.brand_id = p.brand_id " +
                    " Left join (select template_id, count(id) as template_scheme from scheme_product_mapping where scheme_id in (" + schemesIDsAvailable + ") " +
                    " group by template_id) V on V.template_id = p.product_tmpl_id " +
                    order_by_query +
                    "left join product_attribute_value pavg on p.group_attr_id = pavg.id left join product_attribute_value pavv on p.variant_attr_id = pavv.id " +
                    " WHERE tp.product_id in (" +
                    "  select product_id from territory_product where distributor_id =  " + distributor_id + " INTERSECT " +
                    " select product_id from territory_product where distributor_id = " + partner_id +
                    ")  " + distributor_cond + territiory_cond + " and p.active = 'true' ";

            raw_query += " order by " + order_by + " CAST(tp.priority AS FLOAT) DESC, p.primary_focus_target DESC, tp.sequence";

            product_cursor = new ProductsDB(context).RawQuery(raw_query);
            List<OEColumn> product_columns = new ProductsDB(context).getModelColumns();
            product_columns.addAll( new TerritoryProductDB(context).getDefaultCols());

            OEColumn territory_seq_col = new OEColumn("sequence", "Sequence", BaseFields.integer(0));
            product_columns.add(territory_seq_col);

            OEColumn priority_col = new OEColumn("priority", "Priority", BaseFields.integer(0));
            product_columns.add(priority_col);

            OEColumn distId_col = new OEColumn("distributor_id", "distributor_id", BaseFields.integer(0));
            product_columns.add(distId_col);

            OEColumn territory_mrp = new OEColumn("t_mrp", "t_mrp", BaseFields.numeric());
            product_columns.add(territory_mrp);

            OEColumn territory_price = new OEColumn("price", "Territory Price", BaseFields.integer(0));
            product_columns.add(territory_price);

            OEColumn terpcol = new OEColumn("avail_qty", "avail_qty", BaseFields.integer());
            product_columns.add(terpcol);

            // Primary schemes found
            terpcol = new OEColumn("category_scheme", "category_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("product_scheme", "product_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("template_scheme", "template_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("brand_scheme", "brand_scheme", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("factor_inv", "factor_inv", BaseFields.numeric());
            product_columns.add(terpcol);

            terpcol = new OEColumn("default_uom_name", "default_uom_name", BaseFields.varchar(50));
            product_columns.add(terpcol);

            terpcol = new OEColumn("group_name", "group_name", BaseFields.varchar(100));
            product_columns.add(terpcol);

            terpcol = new OEColumn("variant_name", "variant_name", BaseFields.varchar(100));
            product_columns.add(terpcol);


            terpcol = new OEColumn("custom", "custom", BaseFields.bool(false));
            product_columns.add(terpcol);

            terpcol = new OEColumn("mbqConfig", "mbq config", BaseFields.text(""));
            product_columns.add(terpcol);
            terpcol = new OEColumn("mbqType", "mbq type", BaseFields.varchar(20));
            product_columns.add(terpcol);

            terpcol = new OEColumn("ordered_stock", "avail_qty", BaseFields.integer());
            product_columns.add(terpcol);

            terpcol = new OEColumn("territory_variant_count", "territory_variant_count", BaseFields.integer(1));
            product_columns.add(terpcol);

            terpcol = new OEColumn("territory_taxmaster_id", "Taxmaster ID", BaseFields.integer());
            product_columns.add(terpcol);

            // Pricelist lines are read once and reused for every product.
            List<OEDataRow> rowsPricelistLine = new PricelistItemDB(context).selectRaw("pricelist_id = " + pricelist_id);

            if (product_cursor.moveToFirst()) {
                do {
                    OEDataRow orow = new OEDataRow();
                    try {
                        for (OEColumn col : product_columns) {
                            orow.put(col.getName(), new ProductsDB(context).createRowData(col, product_cursor));
                        }

                        // Products with no pricelist line take the territory price when positive;
                        // with hide_products they end up hidden, while a matched product takes the
                        // hide flag of its line. An empty pricelist hides nothing.
                        if (pricelist_id  > 0) {
                            try {
                                String p_mode = "from_pricelist";
                                if (pricelist_row.hasField("p_mode")) {
                                    p_mode = pricelist_row.getString("p_mode");
                                }

                                boolean isContinue = false;
                                for (OEDataRow plrow : rowsPricelistLine) {
                                    try {
                                        if (plrow.hasField("product_id") && plrow.getM2ORecord("product_id").getID() == orow.getInt("id")) {
                                            try {
                                                OEDataRow row = new ProductsDB(context).select(orow.getInt("id"));
                                                orow.put("old_lst_price", orow.getDouble("lst_price"));

                                                if (p_mode.equalsIgnoreCase("from_pricelist")) {
                                                    if (plrow.hasField("final_price")) {
                                                        orow.put("lst_price", plrow.getDouble("final_price"));
                                                        orow.put("old_lst_price", plrow.getDouble("lst_price"));
                                                    }

                                                } else if (p_mode.equalsIgnoreCase("from_mrp")) {
                                                    if (orow.hasField("t_mrp") && orow.getDouble("t_mrp") > 0) {
                                                        orow.put("lst_price", orow.getDouble("t_mrp") * (1 - plrow.getDouble("percent_price") / 100));
                                                        orow.put("old_lst_price", orow.getDouble("t_mrp"));

                                                    } else if (row.hasField("mrp")) {
                                                        orow.put("lst_price", row.getDouble("mrp") * (1 - plrow.getDouble("percent_price") / 100));
                                                        orow.put("old_lst_price", orow.getDouble("mrp"));

                                                    } else {
                                                        orow.put("lst_price", plrow.getDouble("final_price"));
                                                    }
                                                } else if (p_mode.equalsIgnoreCase("from_sale_price")) {
                                                    if (orow.hasField("price") && orow.getDouble("price") > 0) {
                                                        orow.put("lst_price", orow.getDouble("price") * (1 - plrow.getDouble("percent_price") / 100));
                                                        orow.put("old_lst_price", orow.getDouble("price"));

                                                    } else {

                                                        if (row.hasField("lst_price")) {
                                                            orow.put("lst_price", row.getDouble("lst_price") * (1 - plrow.getDouble("percent_price") / 100));
                                                            orow.put("old_lst_price", row.getDouble("lst_price"));

                                                        } else {
                                                            orow.put("lst_price", plrow.getDouble("final_price"));
                                                        }
                                                    }
                                                }

                                                orow.put("percent_price", plrow.getDouble("percent_price"));
                                                orow.put("final_price", plrow.getDouble("final_price"));
                                                orow.put("margin_variable", plrow.getBoolean("margin_variable"));
                                                orow.put("price_min_margin", plrow.getDouble("price_min_margin"));
                                                orow.put("price_max_margin", plrow.getDouble("price_max_margin"));
                                                orow.put("hide", plrow.getBoolean("hide"));
                                                if (plrow.hasField("extra_margin"))
                                                    orow.put("extra_margin", plrow.getDouble("extra_margin"));
                                                if (plrow.hasField("fixed_cost"))
                                                    orow.put("fixed_cost", plrow.getDouble("fixed_cost"));
                                                else
                                                    orow.put("fixed_cost", 0);
                                                orow.put("pricelist_name", pricelist_row.getString("name"));

                                                break;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                isContinue = true;
                                            }
                                        } else if (orow.hasField("price") && orow.getDouble("price") > 0) {
                                            // No pricelist line for this product: use the territory price
                                            orow.put("lst_price", orow.getDouble("price"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // product price not found in pricelist lines so far
                                    if (!isContinue && pricelist_row.hasField("hide_products") && pricelist_row.getBoolean("hide_products")) {
                                        orow.put("hide", true);

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        rows.add(orow);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();
                        // A row that cannot be read stops the list with a toast and returns the
                        // rows read so far.
                        return rows;
                    }
                } while (product_cursor.moveToNext());
            }

            product_cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load product sequence", Toast.LENGTH_SHORT).show();

        }

        return rows;
    }

    /**
     * Scales so the longer side equals maxSize and the ratio is kept: 800 by 600 at 400 gives 400
     * by 300, 600 by 800 gives 300 by 400, and a square gives 400 by 400.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float) width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }


}
