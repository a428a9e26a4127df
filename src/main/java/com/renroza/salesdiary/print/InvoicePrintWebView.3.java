package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONObject;

/**
 * Print preview fragment that renders the order's invoice lines as HTML table rows. The boolean
 * flags below decide which optional columns exist, and they apply to every row alike, so the table
 * header must be built from the same flags.
 */
public class InvoicePrintWebView extends BaseFragment {

    private OEDataRow orderObj;
    Double total_items_qty = 0.0;
    Boolean containsPerUnitPrice = false;
    boolean cgstPresent = false;
    boolean sgstPresent = false;
    boolean igstPresent = false;
    boolean vatPresent = false;
    boolean cessPresent = false;
    boolean taxPresent = false;
    boolean mrpPresent = false;
    boolean mrpDiscountPresent = false;
    /**
     * Field map of tax name to amount, read only by fetchTaxesNew. Inside fetchProducts a local
     * double of the same name hides it.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    Context context;

    /**
     * Builds one HTML <TR> per invoice line of orderObj, with a blank spacer row between lines.
     * Any exception ends the loop and returns the rows built so far, so the result can be partial
     * or empty.
     */
    private String fetchProducts() {
        String items = "";
        try {
            // Reset so that calling this again does not add onto the previous total.
            total_items_qty = 0.0;
            if (orderObj != null) {
                boolean isDelivered = false;
                // Without a d_status field the order is treated as not delivered.
                if (orderObj.hasField("d_status")) {
                    if (orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                        isDelivered = true;
                    }
                }

                int orderTerritoryId = orderObj.getM2ORecord("territory_id").getID();


                List<OEDataRow> cycles;
                // Lines with zero quantity are skipped, so the per-unit price and the
                // scheme-discount share below never divide by a zero quantity.
                cycles = new AccountInvoiceLinesDB(context).select("invoice_id = ?  and quantity != 0 ", new String[]{"" + orderObj.getInt("id")});
                if (cycles.size() > 0) {
                    int sno = 1;
                    for (OEDataRow Line : cycles) {

                        String product_name = "";

                        String row_product_code = "";
                        String row_product_name = "";

                        // The label depends on two features. Code only gives "\n[code]", name only
                        // gives "\nname", both give "\n[code] name", and neither gives the bare
                        // "\ncode". It always starts with a newline.
                        row_product_code = OEM2ORecord.CheckMany2OneFieldData(Line, "product_id", "default_code");

                        if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                            product_name = product_name.concat("\n[" + row_product_code + "]");
                        }

                        if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                            if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                                product_name = product_name.concat(" " + OEM2ORecord.CheckMany2OneFieldData(Line, "product_id", "name"));
                            } else {
                                product_name = product_name.concat("\n" + OEM2ORecord.CheckMany2OneFieldData(Line, "product_id", "name"));
                            }
                        }

                        if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                            product_name = product_name.concat("\n" + row_product_code);
                        }


                        // The FREE or PROMO tag is put in front after the label is built, so it
                        // sits before the leading newline.
                        if (Line.hasField("type")) {
                            if (Line.getString("type").equalsIgnoreCase("free")) {
                                product_name = "<font color=#00A651><b>[FREE]</b></font>" + product_name;
                            } else if (Line.getString("type").equalsIgnoreCase("promo")) {
                                product_name = "<font color=#00A651><b>[PROMO]</b></font> " + product_name;
                            }
                        }

                        double fixedCost = 0;

                        if (Line.hasField("fixed_cost")) {
                            fixedCost = Line.getDouble("fixed_cost");
                        }


                        String product_details;
                        if (isDelivered) {
                            // Delivered orders count delivered quantity, not ordered quantity,
                            // toward total_items_qty.
                            total_items_qty = total_items_qty + Line.getInt("qty_delivered");
                            product_details = product_name.concat("\n" + Math.abs(Line.getInt("qty_delivered")) + "/" + Math.abs(Line.getInt("quantity")) +
                                    OEM2ORecord.CheckMany2OneFieldData(Line, "uom_id") + "  @ " + (MathHelper.roundFloat(Line.getFloat("price_unit")) + fixedCost));
                        } else {
                            total_items_qty = total_items_qty + Line.getInt("quantity");
                            product_details = product_name.concat("\n" + (Line.getInt("quantity")) + "" +
                                    OEM2ORecord.CheckMany2OneFieldData(Line, "uom_id") + "  @ " + (MathHelper.roundFloat(Line.getFloat("price_unit")) + fixedCost));
                        }

                        // This runs one product lookup per line when the feature is installed.
                        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                            ProductsDB db = new ProductsDB(context);
                            OEDataRow product = db.select(Line.getM2ORecord("product_id").getID());
                            product_details = product_details.concat("\nMrp : " + product.getString("mrp"));
                        }

                        if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                            product_details = product_details.concat("\nTax : " + MathHelper.roundFloat(Line.getFloat("price_tax")));
                        }

                        product_details = product_details.concat("\nPrice : " + MathHelper.roundFloat(Line.getFloat("price_total")) + "\n");
                        String hsnValue = OEM2ORecord.CheckMany2OneFieldData(Line, "product_id", "hsn");
                        try {
                            // A missing, blank or literal "null" HSN becomes an empty string, so
                            // the HSN cell is still emitted and the columns stay aligned.
                            if(!(hsnValue == null || hsnValue.equalsIgnoreCase("") || hsnValue.equalsIgnoreCase("null"))) {
                                product_details.concat("HSN : " + hsnValue + "\n");
                            }else{
                                hsnValue = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            hsnValue = "";
                        }

                        String cgstName = "", sgstName = "", igstName = "", vatName = "", cessName = "";
                        // Each row starts with zero tax amounts, so a tax column that is present
                        // but missing from this line prints 0.
                        double cgst = 0, sgst = 0, igst = 0, vat = 0, cess = 0, taxes = 0;

                        int product_id = Line.getM2ORecord("product_id").getID();
                        double product_mrp = 0.0;
                        // The territory-specific MRP wins when it is above 0, otherwise the
                        // product's own MRP is used. If the territory has no row for the product,
                        // the MRP stays 0.
                        if(orderTerritoryId > 0 && product_id > 0){
                            String product_filter_id = "territory_id = " + orderTerritoryId + " and product_id = " + product_id;
                            List<OEDataRow> territory_product_ids;
                            territory_product_ids = new TerritoryProductDB(mContext).selectRaw(product_filter_id);
                            if(territory_product_ids.size() > 0) {
                                if (territory_product_ids.get(0).getDouble("mrp") > 0) {
                                    product_mrp = territory_product_ids.get(0).getDouble("mrp");
                                } else {
                                    product_mrp = new ProductsDB(mContext).select(product_id).getDouble("mrp");
                                }
                            }
                        } else {
                            product_mrp = new ProductsDB(mContext).select(product_id).getDouble("mrp");
                        }

                        // tax_notes is a JSON object whose values read "amount(name)". For example
                        // "12.5(CGST 9%)" gives an amount of 12.5 and the name "CGST 9%". Keys are
                        // matched by substring in the order CGST, SGST, IGST, VAT, CESS. A later
                        // key of the same kind overwrites the earlier one rather than adding to
                        // it.
                        if(Line.hasField("tax_notes")){
                            JSONObject taxObject = new JSONObject(Line.getString("tax_notes"));
                            if(taxObject.length() > 0) {
                                for (int i = 0; i < taxObject.names().length(); i++)  {
                                    if(taxObject.names().get(i).toString().contains("CGST")) {
                                        String temp[] = taxObject.getString(taxObject.names().get(i).toString()).split("\\(");
                                        if(temp.length > 0){
                                            cgst = Double.parseDouble(temp[0]);
                                            if (temp.length > 1) {
                                                cgstName = temp[1].replace(")", "");
                                            }
                                        } else {
                                            cgst=0;
                                        }
                                    } else if(taxObject.names().get(i).toString().contains("SGST")) {
                                        String temp[] = taxObject.getString(taxObject.names().get(i).toString()).split("\\(");
                                        if(temp.length > 0){
                                            sgst = Double.parseDouble(temp[0]);
                                            if (temp.length > 1) {
                                                sgstName = temp[1].replace(")", "");
                                            }
                                        } else {
                                            sgst=0;
                                        }
                                    } else if(taxObject.names().get(i).toString().contains("IGST")) {
                                        String temp[] = taxObject.getString(taxObject.names().get(i).toString()).split("\\(");
                                        if(temp.length > 0){
                                            igst = Double.parseDouble(temp[0]);
                                            if (temp.length > 1) {
                                                igstName = temp[1].replace(")", "");
                                            }
                                        } else {
                                            igst=0;
                                        }
                                    } else if(taxObject.names().get(i).toString().contains("VAT")) {
                                        String temp[] = taxObject.getString(taxObject.names().get(i).toString()).split("\\(");
                                        if(temp.length > 0){
                                            vat = Double.parseDouble(temp[0]);
                                            if (temp.length > 1) {
                                                vatName = temp[1].replace(")", "");
                                            }
                                        } else {
                                            vat=0;
                                        }
                                    } else if(taxObject.names().get(i).toString().contains("CESS")) {
                                        String temp[] = taxObject.getString(taxObject.names().get(i).toString()).split("\\(");
                                        if(temp.length > 0){
                                            cess = Double.parseDouble(temp[0]);
                                            if (temp.length > 1) {
                                                cessName = temp[1].replace(")", "");
                                            }
                                        } else {
                                            cess=0;
                                        }
                                    } else {
                                        // Keys matching none of the known kinds are summed. For
                                        // example "5(A)" and "3(B)" give taxes = 8, and their
                                        // names are dropped.
                                        String temp[] = taxObject.getString(taxObject.names().get(i).toString()).split("\\(");
                                        if(temp.length > 0){
                                            taxes += Double.parseDouble(temp[0]);
                                        } else {
                                            taxes=0;
                                        }
                                    }
                                }
                            }
                        }

                        String qty_discount = "";
                        int qty_delivered = 0;

                        // Each present tax kind adds two cells, the absolute amount and then the
                        // name. Absent kinds add none.
                        cgstName = cgstPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(cgst) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + cgstName + "</TD>\n" : "";
                        sgstName = sgstPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(sgst) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + sgstName + "</TD>\n" : "";
                        igstName = igstPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(igst) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + igstName + "</TD>\n" : "";
                        vatName = vatPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(vat) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + vatName + "</TD>\n" : "";
                        cessName = cessPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(cess) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + cessName + "</TD>\n" : "";
                        // When taxPresent is set, the last tax cell pair shows the summed
                        // unmatched taxes with an empty name, in place of the cess pair.
                        if (taxPresent) {
                            cessName = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(taxes) + "") + "</TD>" + "<TD class=\"tr12 td10\"></TD>\n";
                        }

                        String td_mrp = "";
                        if (mrpPresent) {
                            td_mrp = "	<TD class=\"tr12 td10\">" + product_mrp + "</TD>\n";
                        }

                        String td_mrp_discount = "";
                        if (mrpDiscountPresent) {
                            String disc_val = "0%";
                            if (Line.hasField("discount")) {
                                // The discount is printed as stored, followed by "%". Lines
                                // without the field show "0%".
                                disc_val = Line.getString("discount") + "%";
                            }
                            td_mrp_discount = "	<TD class=\"tr12 td10\">" + disc_val + "</TD>\n";
                        }


                        if (Line.hasField("qty_delivered")) {
                            qty_delivered = Line.getInt("qty_delivered");
                        }

                        String td_per_unit = "";
                        // The per-unit value is price_total divided by delivered quantity for
                        // delivered orders, otherwise by ordered quantity. For example a
                        // price_total of 90 over a quantity of 4 gives 22.5.
                        if (containsPerUnitPrice) {
                            if (orderObj.hasField("d_status")) {
                                if (orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                                    td_per_unit = "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat((float)(Line.getFloat("price_total") / Line.getInt("qty_delivered")))) + "</TD>\n";
                                } else {
                                    td_per_unit = "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat((float)(Line.getFloat("price_total") / Line.getInt("quantity")))) + "</TD>\n";
                                }
                            } else {
                                td_per_unit = "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat((float)(Line.getFloat("price_total") / Line.getInt("quantity")))) + "</TD>\n";
                            }
                        }

                        double scheme_discount = 0.0;

                        if (Line.hasField("scheme_discount")) {
                            scheme_discount = Line.getDouble("scheme_discount");

                            // The discount cell is only added when the line has scheme_discount
                            // and the feature is installed. Otherwise it stays empty and adds no
                            // column.
                            if (ModulesConfig.IsInstalled("feature_print_show_discount", mContext)) {
                                qty_discount = "	<TD class=\"tr12 td10\">" + MathHelper.roundConfig(scheme_discount + "") + "</TD>\n";
                            }

                        }

                        // A partial delivery shows "delivered/ordered", for example 8/10. A full
                        // delivery shows only the delivered count.
                        if (isDelivered) {
                            String qty_str = "" + Math.abs(qty_delivered);
                            if (qty_delivered != Line.getInt("quantity")) {
                                qty_str = Math.abs(qty_delivered) + "/" + Line.getInt("quantity");
                            }

                            // The rate cell is the price_unit after the percentage discount, minus
                            // scheme_discount spread over the ordered quantity, plus fixedCost.
                            // For example a price_unit of 100 with discount 10, scheme_discount 20
                            // and quantity 4 gives 90 - 5 = 85. Math.abs covers only the
                            // discounted unit price.
                            items = items.concat("<TR>\n" +
                                    "	<TD class=\"tr12 tdProdName\">" + product_name + "</TD>\n" +
                                    td_mrp +
                                    td_mrp_discount +
                                    "	<TD class=\"tr12 td10\">" + hsnValue + "</TD>\n" +
                                    "	<TD class=\"tr12 td10\">" + qty_str + "</TD>\n" +
                                    "	<TD class=\"tr12 td10\">" + OEM2ORecord.CheckMany2OneFieldData(Line, "uom_id") + "</TD>\n" +
                                    "	<TD class=\"tr12 td10\">" +
                                    MathHelper.roundConfig(
                                            ((Math.abs(Line.getDouble("price_unit") - (Line.getDouble("price_unit") * Line.getDouble("discount") / 100)) - scheme_discount / Line.getInt("quantity"))
                                                    + fixedCost) + "")
                                    + "</TD>\n" +
                                    td_per_unit +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_subtotal"))) + "</TD>\n" +
                                    qty_discount +
                                    cgstName +
                                    sgstName +
                                    igstName +
                                    vatName +
                                    cessName +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_total"))) + "</TD>\n" +
                                    "</TR>\n");
                        } else {
                            items = items.concat("<TR>\n" +
                                    "	<TD class=\"tr12 tdProdName\">" + product_name + "</TD>\n" +
                                    td_mrp +
                                    td_mrp_discount +
                                    "	<TD class=\"tr12 td10\">" + hsnValue + "</TD>\n" +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(Line.getInt("quantity")) + "</TD>\n" +
                                    "	<TD class=\"tr12 td10\">" + OEM2ORecord.CheckMany2OneFieldData(Line, "uom_id") + "</TD>\n" +
                                    "	<TD class=\"tr12 td10\">" +
                                    MathHelper.roundConfig(
                                            ((Math.abs(Line.getDouble("price_unit") - (Line.getDouble("price_unit") * Line.getDouble("discount") / 100)) - scheme_discount / Line.getInt("quantity"))
                                                    + fixedCost) + "")
                                    + "</TD>\n" +
                                    td_per_unit +
                                    qty_discount +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_subtotal"))) + "</TD>\n" +
                                    cgstName +
                                    sgstName +
                                    igstName +
                                    vatName +
                                    cessName +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_total"))) + "</TD>\n" +
                                    "</TR>\n");
                        }
                        // A spacer row of 13 empty cells goes between lines but not after the last
                        // one. sno counts lines from 1.
                        if (sno != cycles.size()) {
                            items = items.concat("<tr>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "	<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                                    "</tr>\n");
                        }
                        sno += 1;
                    }
                } else {
                    TextView error = new TextView(context);
                    error.setText("NO ITEMS");
                    error.setTextSize(16);
                    error.setPadding(5, 5, 5, 5);
                    error.setTypeface(null, Typeface.BOLD);

                }
            } else {
                TextView error = new TextView(context);
                error.setText("NO ITEMS");
                error.setTextSize(16);
                error.setPadding(5, 5, 5, 5);
                error.setTypeface(null, Typeface.BOLD);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Emits one row per entry of the taxes map. TreeMap keeps the rows in key order, and each
     * value is printed absolute and rounded to 2 places.
     */
    private String fetchTaxesNew(){
        String taxestr = "";
        if(taxes!=null) {
            for (Map.Entry e : taxes.entrySet()) {
                double value = Math.abs(MathHelper.round((double) e.getValue(), 2));
                taxestr = taxestr.concat("<TR>\n" +
                        "	<TD class=\"trtax td47\"><P class=\"p2 ft4\">" + e.getKey() + "</P></TD>\n" +
                        "	<TD class=\"trtax td48\"><P class=\"p24 ft4\">" + MathHelper.roundConfig("" + value) + "</P></TD>\n" +
                        "</TR>\n");
            }
        }
        return taxestr;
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
