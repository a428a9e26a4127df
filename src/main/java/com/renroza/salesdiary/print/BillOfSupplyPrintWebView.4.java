package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * BillOfSupplyPrintWebView
 * Print preview of a bill of supply.
 */
public class BillOfSupplyPrintWebView extends BaseFragment  {

    Context context;
    String type;
    Double subtotal = 0.0;
    Double total_items_qty = 0.0;
    Boolean containsPerUnitPrice = false;
    private OEDataRow orderObj;
    boolean cgstPresent = false;
    boolean sgstPresent = false;
    boolean igstPresent = false;
    boolean vatPresent = false;
    boolean cessPresent = false;
    boolean taxPresent = false;
    boolean mrpPresent = false;
    /**
     * Tax name to amount. TreeMap keeps the printed tax rows in sorted key order.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();



    /**
     * Builds the HTML table rows for the untaxed items of orderObj and adds their subtotals to
     * subtotal.
     */
    private String fetchProducts() {
        String prods = "";
        try {
            // Quantity total restarts on every call.
            total_items_qty = 0.0;

            if (null != orderObj) {
                boolean isDelivered = false;
                // Without a d_status field the order is treated as undelivered.
                if (orderObj.hasField("d_status")) {
                    isDelivered = orderObj.getString("d_status").equalsIgnoreCase("delivered");
                }
                int territoryID = (int) orderObj.getM2ORecord("territory_id").getID();
                // Type "S" reads order items; any other type reads primary order items.
                // Zero-quantity lines are excluded in the query.
                List<OEDataRow> items = (type.equalsIgnoreCase("S")) ?
                        new OrderItemDB(context).select("order_id = ?" + " " + " and product_uom_qty != 0 ", new String[]{orderObj
                                .getInt("id") + ""})
                        : new PrimaryOrderItemsDB(context).select("order_id = ?" + " "
                        + " and product_uom_qty != 0 ", new
                        String[]{orderObj
                        .getInt("id") + ""
                });
                if (items.size() > 0) {
                    int counter = 1;
                    for (OEDataRow item : items) {
                        // Taxed items are skipped
                        if (item.hasField("taxmaster_id") && item.getDouble("price_tax") > 0)
                            continue;
                        subtotal = subtotal + item.getDouble("price_subtotal");
                        String defaultCode = OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "default_code");
                        String prodName;
                        // Name line: code only gives "[code]", code and name give "[code] name",
                        // name only gives "name", neither gives the bare default code. Each starts
                        // on a new line.
                        if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                            prodName = "\n[" + defaultCode + "]";
                        else
                            prodName = "";
                        if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                            if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                                prodName += " " + OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name");
                            else
                                prodName = "\n" + OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name");
                        }
                        if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context))
                            prodName = "\n" + defaultCode;
                        double fixed_cost = 0;
                        if (item.hasField("fixed_cost")) fixed_cost = item.getDouble("fixed_cost");

                        String prodDetails;
                        // Delivered orders count and show delivered quantities; otherwise the
                        // ordered quantity is counted.
                        if (isDelivered) {
                            total_items_qty += item.getInt("qty_delivered");
                            prodDetails = prodName + ("\n" + Math.abs(item.getInt("qty_delivered")) + "/" + Math.abs(item.getInt("product_uom_qty")) + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") +
                                    "  @ " + (MathHelper.roundFloat(item.getFloat("price_unit")) + fixed_cost));
                        } else {
                            total_items_qty += item.getInt("product_uom_qty");
                            prodDetails = prodName + ("\n" + item.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") +
                                    "  @ " + (MathHelper.roundFloat(item.getFloat("price_unit")) + fixed_cost));
                        }
                        // Product record is loaded per item only when MRP display is enabled.
                        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                            OEDataRow obj = new ProductsDB(context).select(item.getM2ORecord("product_id").getID());
                            prodDetails += ("\nMrp : " + obj.getString("mrp"));
                        }
                        if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                            prodDetails += ("\nTax : " + MathHelper.roundFloat(item.getFloat("price_tax")));
                        }
                        prodDetails += "\nPrice : " + MathHelper.roundFloat(item.getFloat("price_total")) + "\n";
                        String hsn = OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "hsn");

                        // Blank, empty or literal "null" HSN values print as an empty cell.
                        if (null != hsn && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                            try {
                                prodDetails.concat("HSN : " + hsn + "\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                                hsn = "";
                            }
                        } else hsn = "";
                        // MRP from the territory price list, falling back to the product
                        double mrp = 0.0;
                        int productid = (int) item.getM2ORecord("product_id").getID();
                        // With both ids positive, a territory price row with mrp > 0 wins and
                        // otherwise the product's mrp is used. If there is no territory row, mrp
                        // stays 0.0. A non-positive id goes straight to the product's mrp.
                        if (territoryID > 0 && productid > 0) {
                            List<OEDataRow> domain = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territoryID +
                                    " " + "and product_id = " + productid);
                            if (domain.size() > 0) {
                                mrp = domain.get(0).getDouble("mrp") > 0 ? domain.get(0).getDouble("mrp") :
                                        new ProductsDB(mContext).select(productid).getDouble("mrp");
                            }
                        } else
                            mrp = new ProductsDB(mContext).select(productid).getDouble("mrp");

                        String cgstInfo = "";
                        // Each enabled tax column gets a zero amount and a blank second cell, so
                        // rows keep the column count the flags set, while items here carry no tax.
                        if (cgstPresent) {
                            cgstInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String sgstInfo = "";
                        if (sgstPresent) {
                            sgstInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String igstInfo = "";
                        if (igstPresent) {
                            igstInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(0.0) + "") + "</TD>" +
                                    "<TD class=\"tr12 td10\">" +
                                    "" +
                                    "</TD>\n";
                        }
                        String vatInfo = "";
                        if (vatPresent) {
                            vatInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String cessInfo = "";
                        if (cessPresent) {
                            cessInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        if (taxPresent) {
                            cessInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String mrpInfo = "";
                        if (mrpPresent) {
                            mrpInfo = "\t<TD class=\"tr12 td10\">" + mrp + "</TD>\n";
                        }
                        int qtyDelivered = 0;
                        if (item.hasField("qty_delivered")) {
                            qtyDelivered = item.getInt("qty_delivered");
                        }
                        String unitPriceInfo = "";
                        if (containsPerUnitPrice) {
                            // Per-unit price is subtotal over ordered quantity, e.g. 360 / 4 = 90.
                            // The query's product_uom_qty != 0 filter is what keeps this and the
                            // scheme-discount division from dividing by zero.
                            unitPriceInfo = "\t<TD class=\"tr12 td10\">" + (Math.abs(MathHelper.roundFloat(item.getFloat
                                    ("price_subtotal") / item.getInt("product_uom_qty")))) + "</TD>\n";
                        }
                        String str = "";
                        // Undelivered rows show delivered/ordered in the quantity cell; delivered
                        // rows show only the delivered quantity.
                        if (!isDelivered) {
                            str = "<TR>\n" +
                                    "\t<TD class=\"tr12 tdProdName\">" + prodName + "</TD>\n" +
                                    mrpInfo +
                                    "\t<TD class=\"tr12 td10\">" + hsn + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(qtyDelivered) + "/" + Math.abs(item.getInt("product_uom_qty"))
                                    + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + (Math.abs(item.getDouble("price_unit") - ((item.getDouble("price_unit") * item.getDouble("discount")) / 100)) -
                                    (item.getDouble("scheme_discount") / item.getInt("product_uom_qty")) + fixed_cost)) + "</TD>\n" +
                                    unitPriceInfo +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(item.getFloat("price_subtotal"))) + "</TD>\n" +
                                    cgstInfo + sgstInfo + igstInfo + vatInfo + cessInfo +
                                    "</TR>\n";
                        } else {
                            str = "<TR>\n" +
                                    "\t<TD class=\"tr12 tdProdName\">" + prodName + "</TD>\n" +
                                    mrpInfo +
                                    "\t<TD class=\"tr12 td10\">" + hsn + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(qtyDelivered) + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + (Math.abs(item.getDouble("price_unit") - ((item.getDouble("price_unit") * item.getDouble("discount")) / 100)) -
                                    (item.getDouble("scheme_discount") / item.getInt("product_uom_qty")) + fixed_cost)) + "</TD>\n" +
                                    unitPriceInfo +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(item.getFloat("price_subtotal"))) + "</TD>\n" +
                                    cgstInfo + sgstInfo + igstInfo + vatInfo + cessInfo  +
                                    "</TR>\n";
                        }
                        prods += str;
                        // A blank spacer row goes between items but not after the last; counter
                        // starts at 1 so it matches items.size() only on the final item.
                        if (counter != items.size())
                            prods += "<tr>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "</tr>\n";
                        counter++;
                    }
                } else {
                    // Empty or missing orders return an empty string.
                    TextView tv = new TextView(context);
                    tv.setText("NO ITEMS");
                    tv.setTextSize(16);
                    tv.setPadding(5, 5, 5, 5);
                    tv.setTypeface(null, Typeface.BOLD);
                    return prods;
                }
            } else {
                TextView tv = new TextView(context);
                tv.setText("NO ITEMS");
                tv.setTextSize(16);
                tv.setPadding(5, 5, 5, 5);
                tv.setTypeface(null, Typeface.BOLD);
                return prods;
            }
        } catch (Exception e) {
            // Any failure is logged, and the rows built so far are returned.
            e.printStackTrace();
        }

        return prods;
    }

    /**
     * Builds one two-cell row per tax entry, name then amount; returns an empty string when no
     * taxes are recorded.
     */
    private String fetchTaxesNew() {
        String record = "";
        for (Map.Entry<String, Double> entry : taxes.entrySet()) {
            // Amount is rounded to two places and its sign dropped before the configured
            // formatting.
            double roundOff2AddedTaxAmount = Math.abs(MathHelper.round(entry.getValue(), 2));
            record += "<TR>\n" +
                    "\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">" + entry.getKey() + "</P></TD>\n" +
                    "\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">" + MathHelper.roundConfig("" + roundOff2AddedTaxAmount) +
                    "</P>" +
                    "</TD>\n" +
                    "</TR>\n";
        }
        return record;
    }

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

}
