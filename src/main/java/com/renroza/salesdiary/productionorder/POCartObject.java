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

/**
 * Holds the one production-order cart in use, kept in a static field. Each Initialize call
 * replaces it, and the totals, tax maps and view references hang off that single instance.
 */
public class POCartObject {

    public static final String TAG = "POCartObject";
    public static final BaseLogger aLog = BaseLogger.getLogger(POCartObject.class);
    public static PrintBixolonData bixolonPrinter = null;
    public static ThermalPrint thermalPrint = null;
    public static PrintThermalData printThermalData = null;
    private static POCartObject singleCartInstance = null;

    public static void NullifyCartObject() {
        singleCartInstance = null;
    }

    /**
     * Returns null before any Initialize call and after NullifyCartObject, so callers must handle
     * a missing cart.
     */
    public static synchronized POCartObject getInstance() {
        return singleCartInstance;
    }
    public Context context = null;

    /**
     * Starts a fresh cart for a new order and discards any previous one. Any exception below is
     * only logged, so the returned instance can be partly filled. For example, a failing
     * distributor lookup leaves the price list unset.
     */
    public static synchronized POCartObject Initialize(Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, int territoryId, int distributor_id, int pricelist_id, Bundle bundle, boolean uv, String Type) {

        singleCartInstance = new POCartObject();
        try {

            singleCartInstance.retailerObject = retailerObject;
            singleCartInstance.context = context;
            singleCartInstance.beatplanid = beatplan_id;
            singleCartInstance.beatscheduleid = beatscheduleid;
            singleCartInstance.vansale_mid = vansale_mid;
            singleCartInstance.partner_id = retailerObject.getInt("id");
            singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
            singleCartInstance.poOrderDB = new ProductionOrdersDB(context);
            singleCartInstance.poOrderItemsDB = new ProductionOrderItemsDB(context);
            singleCartInstance.confirmation_status = "new";
            singleCartInstance.time = OEDate.getDate();
            singleCartInstance.cartItemList = new ArrayList<>();
            singleCartInstance.stockItemList = new ArrayList<>();
            singleCartInstance.territory_id = (long) territoryId;
            singleCartInstance.distributor_id = distributor_id;
            singleCartInstance.bundle = bundle;
            singleCartInstance.uv = uv;
            singleCartInstance.type = Type;
            // Strict tax handling applies only to type "S" carts. Type must be non-null here, or
            // the outer catch skips every later step.
            singleCartInstance.TAX_MASTER_STRICT = ModulesConfig.IsInstalled("feature_secondary_tax_strict", context) && singleCartInstance.type.equalsIgnoreCase("S");

            // Type "P" reads the distributor from the supplier table and type "S" from the
            // distributor table. Any other type leaves distributor_obj null even when an id is
            // given.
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
                try {
                    // Missing or unreadable configuration leaves the margin at 0, which keeps the
                    // targets unscaled. The first configuration row is the only one read.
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
                    double percent = 0;
                    // Turns a whole-number percentage into a multiplier. A margin of 0 gives 1.0,
                    // and a margin of 15 gives (15 + 100) / 100 = 1.15, so an ABV of 2000 becomes
                    // 2300.
                    if (green_cal_margin == 0) {
                        percent = 1;
                    } else {
                        green_cal_margin += 100;
                        percent = (green_cal_margin) / 100;
                    }
                    BeatPlanRetailerDB beatPlanRetailerDB = new BeatPlanRetailerDB(context);
                    List<OEDataRow> data = beatPlanRetailerDB.selectRaw("retailer_id=" + singleCartInstance.partner_id + " and beat_plan_id=" + singleCartInstance.beatplanid);
                    // With no beat plan row for this retailer, get(0) throws and the inner catch
                    // leaves check_greencall false. The rest of initialization still runs.
                    OEDataRow retailerRow = data.get(0);
                    if (retailerRow.hasField("abv") && retailerRow.hasField("als")) {
                        singleCartInstance.retailer_abv = retailerRow.getDouble("abv") * percent;
                        singleCartInstance.retailer_als = retailerRow.getDouble("als") * percent;
                        // Green call checking switches on only when both scaled targets are
                        // positive.
                        if (singleCartInstance.retailer_als > 0 && singleCartInstance.retailer_abv > 0) {
                            singleCartInstance.check_greencall = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            singleCartInstance.setupPricelist(pricelist_id);
        } catch (Exception ex) {
            aLog.performLogging("Cart Initialize", "Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return singleCartInstance;
    }

    /**
     * Reopens a saved order by its mid. Unlike the other overload, this one reads territory,
     * notes, PO number, schemes, paths, dates and the uv flag from the stored row. With an empty
     * mid or a type other than "M", no row is found and the defaults apply.
     */
    public static synchronized POCartObject Initialize(Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, String order_mid, int distributor_id, int territoryId, int pricelist_id, String Type) {

        singleCartInstance = new POCartObject();
        try {

            singleCartInstance.editmode = false;
            singleCartInstance.role_vansales = ModulesConfig.IsInstalled("role_vansales", context);
            singleCartInstance.retailerObject = retailerObject;
            singleCartInstance.context = context;
            singleCartInstance.beatplanid = beatplan_id;
            singleCartInstance.beatscheduleid = beatscheduleid;
            singleCartInstance.vansale_mid = vansale_mid;
            singleCartInstance.partner_id = retailerObject.getInt("id");
            singleCartInstance.partner_name = singleCartInstance.retailerObject.getString("name");
            singleCartInstance.poOrderDB = new ProductionOrdersDB(context);
            singleCartInstance.poOrderItemsDB = new ProductionOrderItemsDB(context);
            singleCartInstance.order_mid = order_mid;
            singleCartInstance.confirmation_status = "new";
            singleCartInstance.time = OEDate.getDate();
            singleCartInstance.stockItemList = new ArrayList<>();
            singleCartInstance.type = Type;
            singleCartInstance.TAX_MASTER_STRICT = ModulesConfig.IsInstalled("feature_secondary_tax_strict", context) && singleCartInstance.type.equalsIgnoreCase("S");
            // Row stays null unless the type is "M" and a stored order matches the mid, so every
            // later read checks for null first.
            OEDataRow row = GetOrderFromMID(context, order_mid, Type);
            // A territory saved on the order takes priority over the one passed in.
            if (row != null && row.hasField("territory_id") && row.getM2ORecord("territory_id").getID() != territoryId) {
                singleCartInstance.territory_id = row.getM2ORecord("territory_id").getID();
            } else {
                singleCartInstance.territory_id = territoryId;
            }
            if (row != null && row.hasField("supplier_territory_id")) {
                singleCartInstance.supplier_territory_id = row.getM2ORecord("supplier_territory_id").getID();
            }
            if (row != null) {
                singleCartInstance.special_instructions = row.getString("note");
                singleCartInstance.poNumber = row.getString("po");
                // Stored line items are loaded only for type "M" orders. They are filtered by the
                // order's id, not its mid.
                if (Type.equalsIgnoreCase("M")) {
                    singleCartInstance.populateCartItemlist(singleCartInstance.poOrderItemsDB.selectRaw("order_id=" + row.getInt("id")), distributor_id);
                }

                singleCartInstance.order_type = row.getString("order_type");
            }

            // With either visit feature installed, uv comes from the saved order and defaults to
            // true. Otherwise it is false only when a beat schedule is attached.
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
            singleCartInstance.distributor_id = distributor_id;
            // This overload always uses the distributor table, whatever the type.
            if (distributor_id > 0) {
                DistributorDB distributorDB = new DistributorDB(context);
                singleCartInstance.distributor_obj = distributorDB.select(distributor_id);
            }

            // A scheme_id field on the saved order means a value scheme was applied, so the flag
            // and discount are restored together with it.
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

            // The scheme discount is restored whenever the field is present, even without a scheme
            // id.
            if(row != null && row.hasField("scheme_discount")){
                singleCartInstance.vps_discount =  row.getDouble("scheme_discount");
            }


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
                        OEDataRow row2 = configurations.get(0);
                        if (row2.hasField("activity_deviation")) {
                            green_cal_margin = row2.getInt("activity_deviation");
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
            // Totals are recalculated here because the cart may already hold stored items. The
            // price list is set up just before this call.
            singleCartInstance.CalculateAllTaxes(false);
        } catch (Exception ex) {
            aLog.performLogging("Cart Initialize", "Error : " + ex.getMessage() + " : " + ex.getStackTrace()[0].getMethodName() + " : " + ex.getStackTrace()[0].getLineNumber(), Level.SEVERE);
        }

        return singleCartInstance;
    }

    /**
     * Only type "M" orders are looked up. An empty mid returns null, and a null mid throws before
     * the type check.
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
     * Strips every quantity and value scheme effect from the cart. Promo lines that already have a
     * saved id are kept with quantity 0, and unsaved promo lines (id missing or "0") are dropped.
     * All other lines lose their scheme discount and link.
     */
    public void clearQPSandVPS() {
        List<OEDataRow> toRemove = new ArrayList<>();
        for (OEDataRow row : cartItemList) {
            if (row.hasField("type") && row.getString("type").equalsIgnoreCase("promo")) {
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
        // Rows are removed after the loop, because removing during a for-each over the same list
        // would throw ConcurrentModificationException.
        if (toRemove.size() > 0) {
            cartItemList.removeAll(toRemove);
        }
        // Line discounts are cleared only when the applied scheme is marked non-taxable. If the
        // scheme lookup fails, the line discounts are left unchanged.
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

        // The cart-level scheme state is reset even when the scheme lookup above failed.
        scheme_id = 0;
        vpsApplied = false;
        vps_discount = 0;
    }

    public AppScope scope;
    public OEDataRow retailerObject;
    public OEDataRow distributor_obj;
    OEDataRow pricelist_row;
    public int distributor_id;
    public Bundle bundle;
    private boolean role_vansales;
    int selectedTemplateID;
    Bitmap sign;
    public String expiryDate;
    public Integer productCreditDays;
    String percent_price = "";
    public List<OEDataRow> territoryProductList;
    String schemesIDsAvailable = "";
    public boolean OrderConfirmed = false;
    public String comments;
    public int supplier_territory_id;
    public int partner_id = 0;
    boolean vpsApplied = false;
    public boolean salePresentInCart = false;
    public String partner_name = "";
    public List<OEDataRow> cartItemList = new ArrayList<OEDataRow>();
    public String confirmation_status = "new";
    public boolean MarkRecieved = false;
    public boolean podRequired = false;
    public List<OEDataRow> availableSchemes = new ArrayList<>();
    public String time = null;
    public boolean uv = true;
    public int beatplanid = 0;
    public OEDataRow freeItemInCart = new OEDataRow();
    public int beatscheduleid = 0;
    public String delivery_date;
    public String delivered_date;
    public long territory_id = 0;
    public ProductionOrdersDB poOrderDB = null;
    public ProductionOrderItemsDB poOrderItemsDB = null;
    public boolean editmode = false;
    public String type = "";
    public boolean ConfirmOrderInProgress = false;
    public boolean MarkDelivered = false;
    public double TotalAmount = 0.0;
    public double discount = 0.0;
    public double subtotal = 0.0;
    public double returnTotalAmount = 0.0;
    public double returndiscount = 0.0;
    public double returnsubtotal = 0.0;
    public JSONObject orderTaxObj = new JSONObject();
    public int TotalItemCount = 0;
    public int pricelist_id = 0;
    public int scheme_id = 0;
    public boolean allowCashDiscount = false;
    public boolean CashDiscountApplied = false;
    public boolean addVPSProduct = false;
    public String selectedIncoTerm = "";
    public String selectedPlant = "";
    boolean orderDeliveryVerifiedViaOTP = false;
    boolean feature_secondary_product_credit_days = false;
    boolean feature_raise_stock_dispute = false;
    int partner_invoice_id = 0;
    int partner_shipping_id = 0;
    int inv_supplier_id = 0;
    public String poNumber = "";
    public String order_type = "";
    public double retailer_abv = 0.0;
    public double retailer_als = 0.0;
    public boolean check_greencall = false;
    public LinearLayout greencall_layout = null;
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> return_taxes = new TreeMap<>();
    TreeMap<String, Double> qps_discounts = new TreeMap<>();
    TreeMap<String, Double> return_qps_discounts = new TreeMap<>();
    double CashDiscountPercentage = 0.0;
    double vps_discount = 0.0;
    public String special_instructions = "";
    boolean TAX_MASTER_STRICT;
    private double TaxAmount;
    public double UntaxedAmount;
    private double returnTaxAmount;
    public double returnUntaxedAmount;
    private boolean feature_disable_grv_stock_update;
    private boolean feature_live_stock;
    private boolean AutoPayment = false;
    boolean feature_stock_restrict = false;
    int visitID = 0;
    int saleActivityID = 0;
    int returnActivityID = 0;
    int replaceActivityID = 0;
    int sampleActivityID = 0;
    public HashMap<String, List<OEDataRow>> vpsSchemes;

    private String vansale_mid = "";
    public String order_mid = "";
    public String deliveryConfirmationType = "";
    public String otpContact = "";
    public String customer_mobile;
    public String customer_name;
    public String local_file_path;
    public String return_local_path;
    public String sign_local_path;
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


}
