package com.renroza.salesdiary.combo_cart;

import android.content.Context;
import android.os.Bundle;

import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.OrdersService;
import com.renroza.salesdiary.orders.SaleItemsSerialDB;
import com.renroza.salesdiary.payment.CustomerSupplierBalanceDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersService;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;

/**
 * Holds the one combo cart in use (secondary "S" orders into sale_order, primary "P" orders into the
 * primary order tables), kept in a static field apart from the production-order cart. Each
 * Initialize call replaces it. The cart itself is POCartObject's; this class only swaps the tables,
 * lookups and services of its types and adds the scheme and delivery members its screens use.
 */
public class ComboCartObject extends POCartObject {

    private static ComboCartObject singleCartInstance = null;

    public static void NullifyCartObject() {
        singleCartInstance = null;
    }

    /**
     * Returns null before any Initialize call and after NullifyCartObject, so callers must handle
     * a missing cart.
     */
    public static synchronized ComboCartObject getInstance() {
        return singleCartInstance;
    }

    /**
     * Starts a fresh cart for a new order and discards any previous one. Any exception below is
     * only logged, so the returned instance can be partly filled.
     */
    public static synchronized ComboCartObject Initialize(Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, int territoryId, int distributor_id, int pricelist_id, Bundle bundle, boolean uv, String Type) {
        return (ComboCartObject) init(singleCartInstance = new ComboCartObject(), context, retailerObject, beatplan_id, beatscheduleid, vansale_mid, territoryId, distributor_id, pricelist_id, bundle, uv, Type);
    }

    /**
     * Reopens a saved S or P order by its mid, with its stored lines, in edit mode (set last, so
     * the loading steps behave as they do for a new cart).
     */
    public static synchronized ComboCartObject Initialize(Context context, OEDataRow retailerObject, int beatplan_id, int beatscheduleid, String vansale_mid, String order_mid, int distributor_id, int territoryId, int pricelist_id, String Type) {
        init(singleCartInstance = new ComboCartObject(), context, retailerObject, beatplan_id, beatscheduleid, vansale_mid, order_mid, distributor_id, territoryId, pricelist_id, Type);
        singleCartInstance.editmode = true;
        return singleCartInstance;
    }

    /**
     * "S" reads sale_order, "P" the primary orders and "T" the tertiary orders; any other type
     * gives null. An empty mid returns null, and a null mid throws before the type check.
     */
    public static OEDataRow GetOrderFromMID(Context context, String mid, String Type) throws Exception {
        OEDataRow row = null;
        if (!mid.equalsIgnoreCase("")) {
            if (Type.equalsIgnoreCase("S")) {
                row = new OrdersDB(context).select(mid);
            } else if (Type.equalsIgnoreCase("P")) {
                row = new PrimaryOrdersDB(context).select(mid);
            } else if (Type.equalsIgnoreCase("T")) {
                row = new TertiaryOrdersDB(context).select(mid);
            }
        }
        return row;
    }

    @Override
    protected POCartObject current() {
        return singleCartInstance;
    }

    @Override
    protected OEDataRow orderFromMID(Context context, String mid, String Type) throws Exception {
        return GetOrderFromMID(context, mid, Type);
    }

    public OrdersDB ordersdb = null;
    OrderItemDB orderItemDB = null;
    public PrimaryOrdersDB primaryOrdersDB = null;
    PrimaryOrderItemsDB primaryOrderItemsDB = null;

    @Override
    protected void openOrderTables(Context context) throws Exception {
        ordersdb = new OrdersDB(context);
        orderItemDB = new OrderItemDB(context);
        primaryOrdersDB = new PrimaryOrdersDB(context);
        primaryOrderItemsDB = new PrimaryOrderItemsDB(context);
    }

    /**
     * The order table of this cart's type: sale_order for "S", the primary orders for "P", and
     * null for any other type, which then writes nothing.
     */
    @Override
    protected TrackEventDB orderDB() {
        if (type.equalsIgnoreCase("S")) return ordersdb;
        if (type.equalsIgnoreCase("P")) return primaryOrdersDB;
        return null;
    }

    @Override
    protected OEDatabase orderItemsDB() {
        if (type.equalsIgnoreCase("S")) return orderItemDB;
        if (type.equalsIgnoreCase("P")) return primaryOrderItemsDB;
        return null;
    }

    /**
     * Opens the cart popup with no action on dismiss; comments selects the mode, e.g. "delivery"
     * or "receive".
     */
    public void DisplayCart(String comments) {
        DisplayCart(comments, null);
    }


    /**
     * Cash discount percentage the user applied to every line from the cart popup; 0 when none.
     */
    public int additionalDiscount = 0;
    public boolean manualVpsApplied = false;
    /**
     * Set by the cart popup once a captured proof of delivery matched the invoice.
     */
    public boolean podValid = false;
    /**
     * Manual-mode quantity schemes the cart qualifies for but that are not applied yet.
     */
    public List<OEDataRow> qualifiedManualSchemesData = new ArrayList<>();
    /**
     * Manual-mode value schemes (sale_scheme rows) the cart qualifies for but that are not applied.
     */
    public List<OEDataRow> qualifiedVPSManualSchemesData = new ArrayList<>();

    /**
     * Applies the quantity schemes (rows of SaleSchemeDB.FetchAdvancedSchemes, one per scheme and
     * criteria) to the sale lines. Manual-mode schemes are only listed in
     * qualifiedManualSchemesData unless manual is true, which is how the popup applies the one
     * scheme the user picked. The list of manual schemes still on offer is then rebuilt from all
     * available schemes.
     */
    public void ComputeQPS(List<OEDataRow> schemes, boolean manual) {
        if (schemes == null) return;
        for (List<OEDataRow> scheme : groupBySchemeId(schemes, manual).values()) {
            try {
                if (!manual && isManual(scheme.get(0))) {
                    continue;
                }
                applyQPS(scheme, "normal", "promo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ComputeManualSchemes(availableSchemes);
    }

    /**
     * The same automatic quantity schemes applied to the return lines, so a return gives back the
     * reward its sale earned. Free goods come back as return_promo lines.
     */
    public void ComputeReturnQPS() {
        if (availableSchemes == null) return;
        for (List<OEDataRow> scheme : groupBySchemeId(availableSchemes, false).values()) {
            try {
                if (isManual(scheme.get(0))) {
                    continue;
                }
                applyQPS(scheme, "return", "return_promo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the manual-mode schemes the cart qualifies for and has not used yet: quantity schemes
     * from schemes (one row per scheme), value schemes from vpsSchemes (only when no value scheme
     * was picked by hand).
     */
    public void ComputeManualSchemes(List<OEDataRow> schemes) {
        qualifiedManualSchemesData = new ArrayList<>();
        qualifiedVPSManualSchemesData = new ArrayList<>();
        try {
            if (schemes != null) {
                for (List<OEDataRow> scheme : groupBySchemeId(schemes, false).values()) {
                    if (isManual(scheme.get(0)) && !CheckSchemeUsed(scheme.get(0).getInt("scheme_id")) && qualifyingTimes(scheme, "normal") > 0) {
                        qualifiedManualSchemesData.add(scheme.get(0));
                    }
                }
            }
            if (!manualVpsApplied && vpsSchemes != null && vpsSchemes.containsKey("schemeIds") && vpsSchemes.get("schemeIds").size() > 0) {
                SaleSchemeDB saleSchemeDB = new SaleSchemeDB(context);
                for (String schemeId : vpsSchemes.get("schemeIds").get(0).getString("scheme_id").split(",")) {
                    if (schemeId.trim().isEmpty()) continue;
                    OEDataRow sd = saleSchemeDB.select(Integer.parseInt(schemeId.trim()));
                    if (sd != null && isManual(sd) && sd.getInt("id") != scheme_id && checkSchemeEligibility(sd.getInt("id"), sd)) {
                        qualifiedVPSManualSchemesData.add(sd);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isManual(OEDataRow scheme) {
        return scheme.hasField("reward_mode") && scheme.getString("reward_mode").equalsIgnoreCase("manual");
    }

    /**
     * Criteria rows by scheme id, in the order given. With allRows, every row of a listed scheme
     * is taken from availableSchemes, so a scheme picked as one row is checked on all its criteria.
     */
    private LinkedHashMap<Integer, List<OEDataRow>> groupBySchemeId(List<OEDataRow> schemes, boolean allRows) {
        LinkedHashMap<Integer, List<OEDataRow>> groups = new LinkedHashMap<>();
        for (OEDataRow row : schemes) {
            if (!groups.containsKey(row.getInt("scheme_id"))) groups.put(row.getInt("scheme_id"), new ArrayList<OEDataRow>());
            groups.get(row.getInt("scheme_id")).add(row);
        }
        if (allRows && availableSchemes != null) {
            for (Integer id : groups.keySet()) {
                List<OEDataRow> rows = new ArrayList<>();
                for (OEDataRow row : availableSchemes) {
                    if (row.getInt("scheme_id").equals(id)) rows.add(row);
                }
                if (!rows.isEmpty()) groups.put(id, rows);
            }
        }
        return groups;
    }

    /**
     * Lines of lineType that meet one criteria row (product, category, brand or template).
     */
    private List<OEDataRow> matchingLines(OEDataRow scheme, String lineType) {
        List<OEDataRow> lines = new ArrayList<>();
        String criteria = scheme.hasField("criteria_type") ? scheme.getString("criteria_type") : "product";
        for (OEDataRow line : cartItemList) {
            if (!line.hasField("type") || !line.getString("type").equalsIgnoreCase(lineType)) continue;
            boolean match = false;
            if (criteria.equalsIgnoreCase("product")) {
                match = line.getInt("product_id").equals(scheme.getInt("criteria_product_id"));
            } else if (criteria.equalsIgnoreCase("category")) {
                match = line.hasField("categ_id") && line.getInt("categ_id").equals(scheme.getInt("criteria_category_id"));
            } else if (criteria.equalsIgnoreCase("brand")) {
                match = line.hasField("brand_id") && line.getInt("brand_id").equals(scheme.getInt("criteria_brand_id"));
            } else if (criteria.equalsIgnoreCase("template")) {
                match = line.hasField("product_tmpl_id") && line.getInt("product_tmpl_id").equals(scheme.getInt("criteria_template_id"));
            }
            if (match) lines.add(line);
        }
        return lines;
    }

    /**
     * How many times one criteria row is met: the quantity (or the sale value for measure_type
     * saleprice) of its lines divided by scheme_criteria. For example 25 units against 10 give 2.
     */
    private int qpsTimes(List<OEDataRow> lines, OEDataRow scheme) {
        int criteria = scheme.getInt("scheme_criteria");
        if (criteria <= 0 || lines.isEmpty()) return 0;
        boolean byValue = scheme.hasField("measure_type") && scheme.getString("measure_type").equalsIgnoreCase("saleprice");
        double total = 0;
        for (OEDataRow line : lines) {
            total += byValue ? line.getDouble("price_unit") * line.getInt("product_uom_qty") : line.getInt("product_uom_qty");
        }
        return (int) (total / criteria);
    }

    /**
     * How many times a scheme is earned: with criteria_mode and_combo every criteria row must be
     * met and the smallest count wins (10 of A and 4 of B against 5 and 2 give 2); otherwise the
     * best row counts.
     */
    private int qualifyingTimes(List<OEDataRow> scheme, String lineType) {
        boolean andCombo = scheme.get(0).hasField("criteria_mode") && scheme.get(0).getString("criteria_mode").equalsIgnoreCase("and_combo");
        int times = andCombo ? Integer.MAX_VALUE : 0;
        for (OEDataRow row : scheme) {
            int rowTimes = qpsTimes(matchingLines(row, lineType), row);
            times = andCombo ? Math.min(times, rowTimes) : Math.max(times, rowTimes);
        }
        return times == Integer.MAX_VALUE ? 0 : times;
    }

    /**
     * Gives the scheme's reward. With and_combo the reward is given once for all criteria lines;
     * otherwise each criteria row that is met gives its own. Free goods become a promo line linked
     * to the first matching product; else a discount goes on the lines (margin percent of each
     * line's value, or reward_amount for each time the criteria is met, taken on the first line).
     */
    private void applyQPS(List<OEDataRow> scheme, String lineType, String promoType) throws Exception {
        boolean andCombo = scheme.get(0).hasField("criteria_mode") && scheme.get(0).getString("criteria_mode").equalsIgnoreCase("and_combo");
        if (andCombo) {
            int times = qualifyingTimes(scheme, lineType);
            List<OEDataRow> lines = new ArrayList<>();
            for (OEDataRow row : scheme) {
                for (OEDataRow line : matchingLines(row, lineType)) {
                    if (!lines.contains(line)) lines.add(line);
                }
            }
            if (times > 0) reward(scheme.get(0), lines, times, promoType);
        } else {
            for (OEDataRow row : scheme) {
                List<OEDataRow> lines = matchingLines(row, lineType);
                int times = qpsTimes(lines, row);
                if (times > 0) reward(row, lines, times, promoType);
            }
        }
    }

    private void reward(OEDataRow scheme, List<OEDataRow> lines, int times, String promoType) throws Exception {
        int scheme_id = scheme.getInt("scheme_id");
        if (scheme.getInt("promo_product_id") > 0) {
            int promo_product_id = scheme.getInt("promo_product_id");
            int promo_uom_id = scheme.getInt("promo_uom_id");
            int qty = times * scheme.getInt("promo_uom_qty");
            int foc_product_id = lines.get(0).getInt("product_id");
            OEDataRow promo = promoProductInCart(promoType, promo_product_id, promo_uom_id, scheme_id, foc_product_id);
            if (promo != null) {
                promo.put("product_uom_qty", qty);
            } else {
                OEDataRow product = new ProductsDB(context).select(promo_product_id);
                OEDataRow uom = new ProductUomDB(context).select(promo_uom_id);
                AddProduct(product, 0f, promo_uom_id, qty, true, foc_product_id, distributor_id, promoType, 0f,
                        scheme_id, 0, uom != null ? uom.getString("name") : "", 0f);
            }
            for (OEDataRow line : lines) {
                line.put("scheme_id", scheme_id);
                line.put("scheme_used", true);
            }
        } else {
            double margin = scheme.hasField("margin") ? scheme.getDouble("margin") : 0;
            for (OEDataRow line : lines) {
                double discount = margin > 0 ? line.getDouble("price_unit") * line.getInt("product_uom_qty") * margin / 100
                        : (line == lines.get(0) ? scheme.getDouble("reward_amount") * times : 0);
                line.put("scheme_id", scheme_id);
                line.put("scheme_discount", MathHelper.round(discount, 2).doubleValue());
                line.put("scheme_used", true);
            }
        }
    }

    /**
     * Applies a value scheme picked by the user: at or above its vps_amount it gives a free
     * product line, a margin percent or a fixed amount as vps_discount; below it the reward line
     * is withdrawn (zeroed when editing a saved order) and the scheme is cleared.
     */
    public void updateVPSSchemeReward(OEDataRow scheme, double totalAmount) {
        try {
            if (totalAmount >= scheme.getDouble("vps_amount")) {
                if (scheme.getString("reward_type").equals("product")) {
                    int promo_product_id = scheme.getM2ORecord("promo_product_id").getID();
                    int promo_uom_id = scheme.hasField("promo_uom_id") ? scheme.getM2ORecord("promo_uom_id").getID() : 0;
                    OEDataRow promo = promoProductInCart("promo", promo_product_id, promo_uom_id, scheme_id, 0);
                    if (promo != null) {
                        promo.put("product_uom_qty", scheme.getInt("promo_uom_qty"));
                    } else {
                        OEDataRow uom = promo_uom_id > 0 ? new ProductUomDB(context).select(promo_uom_id) : null;
                        AddProduct(new ProductsDB(context).select(promo_product_id), 0f, promo_uom_id, scheme.getInt("promo_uom_qty"),
                                true, 0, distributor_id, "promo", 0f, scheme_id, 0, uom != null ? uom.getString("name") : "", 0f);
                    }
                } else if (scheme.getString("reward_type").equals("discount")) {
                    vps_discount = (totalAmount * scheme.getDouble("margin")) / 100;
                } else if (scheme.getString("reward_type").equals("amount")) {
                    vps_discount = scheme.getDouble("reward_amount");
                }
                vpsApplied = true;
                if (scheme_code != null && scheme.hasField("name")) {
                    scheme_code.setText(scheme.getString("name"));
                }
            } else {
                if (scheme.hasField("reward_type") && scheme.getString("reward_type").equals("product")) {
                    Iterator<OEDataRow> iterator = cartItemList.iterator();
                    while (iterator.hasNext()) {
                        OEDataRow item = iterator.next();
                        if (item.hasField("type") && item.getString("type").equalsIgnoreCase("promo") && item.hasField("scheme_id")
                                && item.getInt("scheme_id") == scheme_id) {
                            if (editmode) {
                                item.put("product_uom_qty", 0);
                            } else {
                                iterator.remove();
                            }
                        }
                    }
                }
                vps_discount = 0;
                scheme_id = 0;
                vpsApplied = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the order being edited in one step (feature_new_po_delivery): the delivery details
     * the popup collected are taken over and the order is confirmed as delivered.
     */
    public void deliverPOOrder(Context context, OEDataRow deliveryObj) throws Exception {
        this.context = context;
        if (deliveryObj.hasField("local_file_path")) local_file_path = deliveryObj.getString("local_file_path");
        if (deliveryObj.hasField("deliveryConfirmationType")) deliveryConfirmationType = deliveryObj.getString("deliveryConfirmationType");
        if (deliveryObj.hasField("otpContact")) otpContact = deliveryObj.getString("otpContact");
        if (deliveryObj.hasField("special_instructions")) special_instructions = deliveryObj.getString("special_instructions");
        if (deliveryObj.hasField("podRequired")) podRequired = deliveryObj.getBoolean("podRequired");
        if (deliveryObj.hasField("orderDeliveryVerifiedViaOTP")) orderDeliveryVerifiedViaOTP = deliveryObj.getBoolean("orderDeliveryVerifiedViaOTP");
        comments = "delivery";
        MarkDelivered = true;
        ConfirmOrder();
    }

    /**
     * Outstanding change for a partner whatever the supplier: the partner's first balance row.
     */
    public static void updateOutstanding(Context context, double amount, OEDataRow partner) {
        try {
            List<OEDataRow> balanceRecord = new CustomerSupplierBalanceDB(context).select("partner_id = ?", new String[]{"" + partner.getInt("id")});
            if (balanceRecord != null && balanceRecord.size() > 0) {
                updateOutstanding(context, amount, partner.getInt("id"), balanceRecord.get(0).getInt("supplier_id"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The codes scanned for the line (serialKeys, e.g. {"serial": "[A1, B2]"}) go to the serial
     * table with the order and line ids, which the order sync remaps and uploads.
     */
    @Override
    protected void saveLineCodes(OEDataRow row, int orderId, long lineId) throws Exception {
        if (!row.hasField("serialKeys")) return;
        String codes = row.getJSON("serialKeys").getString("serial");
        for (String code : codes.substring(1, codes.length() - 1).split(",")) {
            if (code.trim().isEmpty()) continue;
            OEValues values = new OEValues();
            values.put("order_id", orderId);
            values.put("line_id", lineId);
            values.put("serial_no", code.trim());
            new SaleItemsSerialDB(context).create(values);
        }
    }

    @Override
    protected boolean keepsDeliveryFlags() {
        return true;
    }

    @Override
    protected boolean uploadOrders() throws Exception {
        if (type.equalsIgnoreCase("P")) {
            return PrimaryOrdersService.UploadOrders(context);
        }
        return OrdersService.UploadOrders(context);
    }

    @Override
    protected void downloadOrder(OEDataRow row) throws Exception {
        if (row == null) return;
        if (type.equalsIgnoreCase("P")) {
            List<Integer> ids = new ArrayList<>();
            ids.add(row.getInt("id"));
            PrimaryOrdersService.DownloadOrderWithIds(context, ids);
        } else {
            OrdersService.DownloadIndividualOrder(context, row);
        }
    }

}
