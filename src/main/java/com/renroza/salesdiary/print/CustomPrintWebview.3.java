package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.util.MathHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills print template fragments with the lines and taxes of one order for a preview. The type
 * field decides which item table is read.
 */
public class CustomPrintWebview extends BaseFragment {
    Context context;
    int templateID;
    Double total_items_qty = 0.0;
    String type;
    double lineSchemeDiscount = 0.0;
    Boolean containsPerUnitPrice = false;
    boolean cgstPresent = false;
    boolean sgstPresent = false;
    boolean igstPresent = false;
    boolean vatPresent = false;
    boolean cessPresent = false;
    boolean taxPresent = false;
    boolean mrpPresent = false;

    private OEDataRow orderObj;

    /**
     * layout is the template for one product line, alter set to "products" merges batch lines per
     * product, and batch_line_layout is repeated once per batch. Returns the concatenated HTML of
     * all lines.
     */
    private String fetchProducts(String layout, String alter, String batch_line_layout) {
        String productlist = "";
        try {
            // Reset on every call so the printed item count covers only this build.
            total_items_qty = 0.0;

            // With no order, the result is an empty product list.
            if (orderObj == null) {
                TextView t = new TextView(context);
                t.setText("NO ITEMS");
                t.setTextSize(16);
                t.setPadding(5, 5, 5, 5);
                t.setTypeface(null, Typeface.BOLD);

                return productlist;
            }

            /***
             * Required field for Order
             */
            boolean isDelivered = false;
            // A delivered order counts qty_delivered instead of product_uom_qty toward
            // total_items_qty. The match is case-insensitive.
            if (orderObj.hasField("d_status") && orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                isDelivered = true;
            }

            /***
             * Territory ID for fetching MRP
             */
            int territory_id = orderObj.getM2ORecord("territory_id").getID();

            /***
             * Fetching all order line item
             */
            List<OEDataRow> orderitemList;
            // "S" reads order items, "T" reads tertiary items, and any other type reads primary
            // items. Zero-quantity lines are excluded in the query, but negative quantities pass
            // through, which is why later values go through Math.abs.
            if (type.equalsIgnoreCase("S")) {
                orderitemList = new OrderItemDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{orderObj.getInt("id") + ""});
            } else if (type.equalsIgnoreCase("T")) {
                orderitemList = new TertiaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{orderObj.getInt("id") + ""});
            } else {
                orderitemList = new PrimaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{orderObj.getInt("id") + ""});
            }

            // An order whose lines all have zero quantity also yields an empty list.
            if (orderitemList.size() <= 0) {
                TextView t = new TextView(context);
                t.setText("NO ITEMS");
                t.setTextSize(16);
                t.setPadding(5, 5, 5, 5);
                t.setTypeface(null, Typeface.BOLD);
                return productlist;
            }

            /***
             * Order Line Item for per product, group all the batch line
             * */



            List<OEDataRow> orderitemList2 = new ArrayList<>();
            // With "products", all batch lines of one product merge into one printed line. HashMap
            // iteration order is unspecified, so grouped lines may not print in query order.
            if (alter.equalsIgnoreCase("products")) {
                HashMap<Integer, List<OEDataRow>> orderitemList_tmp = new HashMap<>();

                for (OEDataRow i : orderitemList) {
                    int product_id = i.getM2ORecord("product_id").getID();
                    if (orderitemList_tmp.containsKey(product_id)) {
                        List<OEDataRow> tmp = orderitemList_tmp.get(product_id);
                        tmp.add(i);
                        orderitemList_tmp.put(product_id, tmp);
                    } else {
                        List<OEDataRow> tmp = new ArrayList<>();
                        tmp.add(i);
                        orderitemList_tmp.put(product_id, tmp);
                    }
                }

                for (Map.Entry<Integer, List<OEDataRow>> tmp : orderitemList_tmp.entrySet()) {

                    List<OEDataRow> batch_line = tmp.getValue();

                    // In grouped mode the merged row is the last batch line of the group, changed
                    // in place. Every field that is not overwritten below (price_unit, type,
                    // config_json, scheme_id, taxmaster_id) comes from that last line.
                    OEDataRow tmp_value = new OEDataRow();

                    int qty = 0;
                    int delivered_qty = 0;
                    double scheme_discount = 0;
                    double price_total = 0;
                    double price_subtotal = 0;
                    double totalVolume = 0;
                    double totalNetWeight = 0;
                    String cgstPer = "";
                    String sgstPer = "";
                    String igstPer = "";
                    String vatPer = "";
                    String cessPer = "";
                    double cgstAmt = 0;
                    double sgstAmt = 0;
                    double vatAmt = 0;
                    double igstAmt = 0;
                    double cessAmt = 0;

                    // Amounts from every batch line are summed, but each percent keeps the value
                    // from the last line that had one.
                    for (OEDataRow i : batch_line) {
                        tmp_value = i;
                        qty += i.getInt("product_uom_qty");

                        // Only positive delivered quantities are added to the group total.
                        if (i.hasField("qty_delivered"))
                            if (i.getInt("qty_delivered") > 0)
                                delivered_qty += i.getInt("qty_delivered");

                        double scheme = i.getDouble("scheme_discount");
                        scheme_discount += scheme;
                        price_total += i.getDouble("price_total");
                        price_subtotal += i.getDouble("price_subtotal");
                        if (i.hasField("config_json")) {
                            JSONObject config_json = i.getJSON("config_json");
                            if (config_json.has("totalVolume"))
                                try {
                                    // roundConfig output is parsed back into a double before
                                    // summing. A JSONException here becomes unchecked and still
                                    // lands in the outer catch.
                                    totalVolume += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalVolume")) + "");
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            if (config_json.has("totalWeight"))
                                try {
                                    totalNetWeight += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalWeight")) + "");
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                        }

                        if (i.hasField("scheme_discount")) lineSchemeDiscount += i.getDouble("scheme_discount");

                        // Each tax_notes value has the form "amount(percent)". For example,
                        // "9.00(9%)" splits on "(" into "9.00" and "9%)", which gives amount 9.00
                        // and percent "9%". Keys are matched by substring, and a non-numeric
                        // amount throws NumberFormatException, which ends the whole build at the
                        // outer catch.
                        if (i.hasField("tax_notes")) {
                            JSONObject tax_notes = new JSONObject(i.getString("tax_notes"));
                            if (tax_notes.length() > 0) {
                                for (int j = 0; j < tax_notes.names().length(); j++) {
                                    if (tax_notes.names().get(j).toString().contains("CGST")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] cgst = amt.split("\\(");
                                        if (cgst.length > 0) {
                                            cgstAmt += Double.parseDouble(cgst[0]);
                                            if (cgst.length > 1) cgstPer = cgst[1].replace(")", "");
                                        } else {
                                            cgstAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("SGST")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] sgst = amt.split("\\(");
                                        if (sgst.length > 0) {
                                            sgstAmt += Double.parseDouble(sgst[0]);
                                            if (sgst.length > 1) sgstPer = sgst[1].replace(")", "");
                                        } else {
                                            sgstAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("IGST")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] igst = amt.split("\\(");
                                        if (igst.length > 0) {
                                            igstAmt += Double.parseDouble(igst[0]);
                                            if (igst.length > 1) igstPer = igst[1].replace(")", "");
                                        } else {
                                            igstAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("VAT")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] cgst = amt.split("\\(");
                                        if (cgst.length > 0) {
                                            vatAmt += Double.parseDouble(cgst[0]);
                                            if (cgst.length > 1) vatPer = cgst[1].replace(")", "");
                                        } else {
                                            vatAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("CESS")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] cgst = amt.split("\\(");
                                        if (cgst.length > 0) {
                                            cessAmt += Double.parseDouble(cgst[0]);
                                            if (cgst.length > 1) cessPer = cgst[1].replace(")", "");
                                        } else {
                                            cessAmt += 0.0;
                                        }
                                    } else {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] x = amt.split("\\(");
                                        if (x.length > 0)
                                            Double.parseDouble(x[0]);
                                    }
                                }
                            }
                        }

                    }

                    // Totals overwrite the last line's values only when positive. A group whose
                    // sum is zero or negative keeps the last line's own value instead of the sum.
                    if (qty > 0) tmp_value.put("product_uom_qty", qty);
                    if (totalVolume > 0) tmp_value.put("totalVolume", totalVolume);
                    if (totalNetWeight > 0) tmp_value.put("totalWeight", totalNetWeight);
                    if (scheme_discount > 0) tmp_value.put("scheme_discount", scheme_discount);
                    if (delivered_qty > 0) tmp_value.put("qty_delivered", delivered_qty);
                    if (price_total > 0) tmp_value.put("price_total", price_total);
                    if (price_subtotal > 0) tmp_value.put("price_subtotal", price_subtotal);

                    // Rebuilds tax_notes from the summed amounts so the second loop can parse
                    // grouped and ungrouped rows the same way. A percent never seen is written as
                    // "0%".
                    JSONObject tax_notes = new JSONObject();
                    if(cgstAmt > 0) tax_notes.put("CGST", MathHelper.roundConfig("" + cgstAmt) + "(" + (cgstPer.equalsIgnoreCase("")?"0%":cgstPer) + ")");
                    if(sgstAmt > 0) tax_notes.put("SGST", MathHelper.roundConfig("" + sgstAmt) + "(" + (sgstPer.equalsIgnoreCase("")?"0%":sgstPer) + ")");
                    if(igstAmt > 0) tax_notes.put("IGST", MathHelper.roundConfig("" + igstAmt) + "(" + (igstPer.equalsIgnoreCase("")?"0%":igstPer) + ")");
                    if(vatAmt > 0) tax_notes.put("VAT", MathHelper.roundConfig("" + vatAmt) + "(" + (vatPer.equalsIgnoreCase("")?"0%":vatPer) + ")");
                    if(cessAmt > 0) tax_notes.put("CESS", MathHelper.roundConfig("" + cessAmt) + "(" + (cessPer.equalsIgnoreCase("")?"0%":cessPer) + ")");

                    tmp_value.put("tax_notes",tax_notes);

                    orderitemList2.add(tmp_value);
                }
            } else {
                // Without grouping, every queried line prints on its own, one per batch line.
                orderitemList2 = orderitemList;
            }

            // One-based position of the current line, used to skip the spacer after the last one.
            int i1 = 1;
            for (OEDataRow orderline : orderitemList2) {


                String product_name = "";

                // With code and name both enabled the text is "\n[code] name", with code only
                // "\n[code]", with name only "\nname", and with neither the bare default code
                // without brackets.
                String name = OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "default_code");
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    product_name += "\n[" + name + "]";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                        product_name += " " + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "name");
                    else
                        product_name += "\n" + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "name");
                } else {
                    if (!ModulesConfig.IsInstalled("feature_print_product_code", context))
                        product_name += "\n" + name;
                }


                // FREE and PROMO tags are added only to ungrouped lines.
                if (!alter.equalsIgnoreCase("products")) {
                    if (orderline.hasField("type")) {
                        if (orderline.getString("type").equalsIgnoreCase("free")) {
                            product_name = "<font color=#00A651><b>" + "[FREE]" + "</b></font>" + product_name;
                        } else if (orderline.getString("type").equalsIgnoreCase("promo")) {
                            product_name = "<font color=#00A651><b>" + "[PROMO]" + "</b></font> " + product_name;
                        }
                    }
                }
                double excise = 0;
                if (orderline.hasField("fixed_cost")) {
                    excise = orderline.getDouble("fixed_cost");
                }
                // Detail text built from the name; the template only receives the name itself
                String product_detail;
                // The item count follows the same delivered/ordered choice as the quantity line.
                if (isDelivered) {
                    total_items_qty += orderline.getInt("qty_delivered");


                    product_detail = product_name + "\n" + Math.abs(orderline.getInt("qty_delivered")) + "/" + Math.abs(orderline.getInt("product_uom_qty"))
                            + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_uom") + "  @ "
                            + (MathHelper.roundFloat(orderline.getFloat("price_unit")) + excise);
                } else {
                    total_items_qty += orderline.getInt("product_uom_qty");

                    product_detail = product_name + "\n" + orderline.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_uom")
                            + "  @ " + (MathHelper.roundFloat(orderline.getFloat("price_unit")) + excise);

                }


                if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                    ProductsDB productsDB = new ProductsDB(context);
                    OEDataRow product = productsDB.select(orderline.getM2ORecord("product_id").getID());
                    product_detail += "\nMrp : " + product.getString("mrp");
                }

                if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                    product_detail += "\nTax : " + MathHelper.roundFloat(orderline.getFloat("price_tax"));
                }
                product_detail += "\nPrice : " + MathHelper.roundFloat(orderline.getFloat("price_total")) + "\n";
                // The literal text "null" is treated like a missing HSN, and the placeholder is
                // filled with an empty string.
                String hsn = OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "hsn");
                if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                    try {
                        product_detail.concat("HSN : " + hsn + "\n");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        hsn = "";
                    }
                } else {
                    hsn = "";
                }


                // Territory MRP is used when positive and otherwise falls back to the product MRP.
                // With a positive territory and product id but no territory row, mrp stays 0.
                // Without both ids the product MRP is used directly.
                double mrp = 0;
                ProductsDB productsDB = new ProductsDB(mContext);
                int product_id = orderline.getM2ORecord("product_id").getID();
                // The product row is loaded for every line and is also the source of
                // attribute_json below.
                OEDataRow product = productsDB.select(product_id);

                if (territory_id > 0 && product_id > 0) {
                    TerritoryProductDB territoryDB = new TerritoryProductDB(mContext);
                    List<OEDataRow> territoryData = territoryDB.selectRaw("territory_id = " + territory_id + " and product_id = " + product_id);
                    /***
                     * If Territory have MRP then show it, or else show product mrp
                     */
                    if (territoryData.size() > 0) {
                        if (territoryData.get(0).getDouble("mrp") > 0) {
                            mrp = territoryData.get(0).getDouble("mrp");
                        } else {
                            mrp = product.getDouble("mrp");
                        }
                    }
                } else {
                    mrp = product.getDouble("mrp");
                }

                double cgst_amount = 0;
                String cgst_percent = "";
                double sgst_amount = 0;
                String sgst_percent = "";
                double igst_amount = 0;
                String igst_percent = "";
                double vat_amount = 0;
                String vat_percent = "";
                double cess_amount = 0;
                String cess_percent = "";
                double tax_amount = 0;

                // Unlike the grouping pass, each known tax kind is assigned, not summed, so a
                // second key of the same kind replaces the first. Amounts under unrecognised keys
                // are summed into tax_amount.
                if (orderline.hasField("tax_notes")) {
                    JSONObject tax_notes = new JSONObject(orderline.getString("tax_notes"));
                    if (tax_notes.length() > 0) {
                        for (int i = 0; i < tax_notes.names().length(); i++) {
                            if (tax_notes.names().get(i).toString().contains("CGST")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] cgst = amt.split("\\(");
                                if (cgst.length > 0) {
                                    cgst_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) cgst_percent = cgst[1].replace(")", "");
                                } else {
                                    cgst_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("SGST")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] sgst = amt.split("\\(");
                                if (sgst.length > 0) {
                                    sgst_amount = Double.parseDouble(sgst[0]);
                                    if (sgst.length > 1)
                                        sgst_percent = sgst[1].replace(")", "");
                                } else {
                                    sgst_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("IGST")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] igst = amt.split("\\(");
                                if (igst.length > 0) {
                                    igst_amount = Double.parseDouble(igst[0]);
                                    if (igst.length > 1)
                                        igst_percent = igst[1].replace(")", "");
                                } else {
                                    igst_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("VAT")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] cgst = amt.split("\\(");
                                if (cgst.length > 0) {
                                    vat_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) vat_percent = cgst[1].replace(")", "");
                                } else {
                                    vat_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("CESS")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] cgst = amt.split("\\(");
                                if (cgst.length > 0) {
                                    cess_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) cess_percent = cgst[1].replace(")", "");
                                } else {
                                    cess_amount = 0.0;
                                }
                            } else {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] x = amt.split("\\(");
                                if (x.length > 0)
                                    tax_amount += Double.parseDouble(x[0]);
                                else
                                    tax_amount = 0.0;
                            }
                        }
                    }
                }


                if (cgstPresent) {
                    JSONObject tax_notes = new JSONObject();
                    cgst_percent.equalsIgnoreCase("");
                    tax_notes.put("CGST", MathHelper.roundConfig("" + Math.abs(cgst_amount)) + "(" + (cgst_percent.equalsIgnoreCase("") ? "" : cgst_percent));
                }
                if (sgstPresent) {
                    JSONObject tax_notes = new JSONObject();
                    sgst_percent.equalsIgnoreCase("");
                    tax_notes.put("SGST", MathHelper.roundConfig("" + Math.abs(sgst_amount)) + "(" + (sgst_percent.equalsIgnoreCase("") ? "" : sgst_percent));
                }
                if (igstPresent) {
                    JSONObject tax_notes = new JSONObject();
                    igst_percent.equalsIgnoreCase("");
                    tax_notes.put("IGST", MathHelper.roundConfig("" + Math.abs(igst_amount)) + "(" + (igst_percent.equalsIgnoreCase("") ? "" : igst_percent));
                }
                if (vatPresent) {
                    JSONObject tax_notes = new JSONObject();
                    vat_percent.equalsIgnoreCase("");
                    tax_notes.put("VAT", MathHelper.roundConfig("" + Math.abs(vat_amount)) + "(" + (vat_percent.equalsIgnoreCase("") ? "" : vat_percent));
                }
                if (cessPresent) {
                    JSONObject tax_notes = new JSONObject();
                    cess_percent.equalsIgnoreCase("");
                    tax_notes.put("CESS", MathHelper.roundConfig("" + Math.abs(cess_amount)) + "(" + (cess_percent.equalsIgnoreCase("") ? "" : cess_percent));
                }
                if (taxPresent) {
                    JSONObject tax_notes = new JSONObject();
                    tax_notes.put("TAX", MathHelper.roundConfig("" + Math.abs(tax_amount)));
                }


                if (orderline.hasField("qty_delivered")) {
                    int delivered_qty = orderline.getInt("qty_delivered");
                }
                double per_unit_price = 0;
                if (containsPerUnitPrice) {
                    if (orderObj.hasField("d_status") && orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                        per_unit_price = Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total") / orderline.getInt("qty_delivered")));
                    } else {
                        per_unit_price = Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total") / orderline.getInt("product_uom_qty")));
                    }
                }

                double scheme_discount = 0;
                if(orderline.hasField("scheme_discount"))
                    scheme_discount = orderline.getDouble("scheme_discount");

                double discountValue = 0;

                double sale_rate = 0;
                double unit_discount = 0;
                double unit_tax = 0;
                // Per-unit figures are computed only for positive quantities; lines with negative
                // quantities leave them at 0. For example, price_unit 100, qty 5, price_subtotal
                // 450 and scheme_discount 25 give sale_rate 90, unit_discount 5 and discountValue
                // 500 - 450 = 50.
                if(orderline.getInt("product_uom_qty")> 0) {

                    double price_subtotal = orderline.getDouble("price_subtotal");
                    sale_rate = price_subtotal / (Math.abs(orderline.getInt("product_uom_qty")));
                    unit_discount = scheme_discount / (Math.abs(orderline.getInt("product_uom_qty")));
                    unit_tax = (cgst_amount + sgst_amount + igst_amount + cess_amount + vat_amount + tax_amount) / (Math.abs(orderline.getInt("product_uom_qty")));
                    discountValue = (orderline.getDouble("price_unit") * Math.abs(orderline.getInt("product_uom_qty"))) - (orderline.getDouble("price_subtotal"));
                }

                double totalVolume = 0;
                double totalNetWeight = 0;
                if (orderline.hasField("config_json")) {
                    JSONObject config_json = orderline.getJSON("config_json");
                    if (config_json.has("totalVolume"))
                        try {
                            totalVolume += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalVolume")) + "");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    if (config_json.has("totalWeight"))
                        try {
                            totalNetWeight += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalWeight")) + "");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                }
                // The grouped totals stored at merge time win over the per-line config_json
                // values, but only when they are positive.
                if (orderline.hasField("totalVolume"))
                    if (orderline.getDouble("totalVolume")>0)
                        totalVolume = orderline.getDouble("totalVolume");
                if (orderline.hasField("totalWeight"))
                    if (orderline.getDouble("totalWeight")>0)
                        totalNetWeight = orderline.getDouble("totalWeight");

                // Plain String.replace runs in sequence, so order matters:
                // "$$product.discount_value" must be replaced before "$$product.discount", or the
                // shorter key would consume its prefix and leave "_value" behind. The product name
                // goes in first, and the later replacements also scan the text inserted by earlier
                // ones.
                product_name = layout.replace("$$product.name", product_name)
                        .replace("$$product.mrp",mrp+"")
                        .replace("$$product.hsn", hsn+"")
                        .replace("$$product.qty", Math.abs(orderline.getInt("product_uom_qty")) + "")
                        .replace("$$product.uom", OEM2ORecord.CheckMany2OneFieldData(orderline, "product_uom"))
                        .replace("$$product.price_unit", MathHelper.roundConfig("" + Math.abs(orderline.getDouble("price_unit"))) + "")
                        .replace("$$product.price_subtotal", Math.abs(MathHelper.roundFloat(orderline.getFloat("price_subtotal"))) + "")
                        .replace("$$product.price_non_gst_subtotal", Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total"))) + "")
                        .replace("$$product.cgst_amount", cgst_amount+"")
                        .replace("$$product.cgst_rate", (cgst_percent.equalsIgnoreCase("") ? "0%" : cgst_percent) + "")
                        .replace("$$product.sgst_amount", sgst_amount + "")
                        .replace("$$product.sgst_rate", (sgst_percent.equalsIgnoreCase("") ? "0%" : sgst_percent) + "")
                        .replace("$$product.igst_amount", igst_amount + "")
                        .replace("$$product.igst_rate", (igst_percent.equalsIgnoreCase("") ? "0%" : igst_percent) + "")
                        .replace("$$product.cess_amount", cess_amount + "")
                        .replace("$$product.cess_rate", (cess_percent.equalsIgnoreCase("") ? "0%" : cess_percent) + "")
                        .replace("$$product.vat_amount", vat_amount + "")
                        .replace("$$product.vat_rate", (vat_percent.equalsIgnoreCase("") ? "0%" : vat_percent) + "")
                        .replace("$$product.tax_amount", tax_amount + "")

                        .replace("$$product.price_total", Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total"))) + "")
                        .replace("$$product.discount_value", Math.abs(MathHelper.roundFloat((float)discountValue)) + "")
                        .replace("$$product.discount", Math.abs(MathHelper.roundFloat(orderline.getFloat("discount"))) + "")
                        .replace("$$product.scheme_discount", Math.abs(MathHelper.roundFloat(orderline.getFloat("scheme_discount"))) + "")
                        .replace("$$product.volume", Math.abs(totalVolume) + "")
                        .replace("$$product.weight", Math.abs(totalNetWeight) + "")
                        .replace("$$product.sale_rate", Math.abs(MathHelper.roundFloat((float)sale_rate)) + "")
                        .replace("$$product.unit_discount", Math.abs(MathHelper.roundFloat((float)unit_discount)) + "")
                        .replace("$$product.unit_tax", Math.abs(MathHelper.roundFloat((float)unit_tax)) + "");
                if (orderline.hasField("config_json")) {
                    JSONObject config = orderline.getJSON("config_json");
                    if (config != null && config.has("batch_json")) {
                        JSONArray batchjson = config.getJSONArray("batch_json");
                        int b_json = batchjson.length();
                        if (b_json > 0) {
                            // A single batch prints without a quantity, because the qty
                            // placeholder is blanked. Several batches each print "Qty : n", and
                            // their rendered lines are concatenated in array order. A batch
                            // without "qty" throws a JSONException and ends the build.
                            if (b_json == 1) {

                                String batch_line = batch_line_layout.replace("$$batchline.qty", "");
                                if (batchjson.getJSONObject(0).has("batch_date"))
                                    batch_line = batch_line.replace("$$batchline.batch_date", batchjson.getJSONObject(0).getString("batch_date"));
                                else
                                    batch_line = batch_line.replace("$$batchline.batch_date", "");
                                if (batchjson.getJSONObject(0).has("expiry_date"))
                                    batch_line = batch_line.replace("$$batchline.expiry", batchjson.getJSONObject(0).getString("expiry_date"));
                                else
                                    batch_line = batch_line.replace("$$batchline.expiry", "");
                                if (batchjson.getJSONObject(0).has("code"))
                                    batch_line = batch_line.replace("$$batchline.batch_code", batchjson.getJSONObject(0).getString("code"));
                                else
                                    batch_line = batch_line.replace("$$batchline.batch_code", "");

                                product_name = product_name.replace("$$product.batch_details", batch_line);
                            } else {
                                String b_line = "";
                                for (int b1 = 0; b1 < batchjson.length(); b1++) {
                                    String batch_line = batch_line_layout.replace("$$batchline.qty", "Qty : " + batchjson.getJSONObject(b1).getString("qty"));
                                    if (batchjson.getJSONObject(b1).has("batch_date"))
                                        batch_line = batch_line.replace("$$batchline.batch_date", batchjson.getJSONObject(b1).getString("batch_date"));
                                    else
                                        batch_line = batch_line.replace("$$batchline.batch_date", "");
                                    if (batchjson.getJSONObject(b1).has("expiry_date"))
                                        batch_line = batch_line.replace("$$batchline.expiry", batchjson.getJSONObject(b1).getString("expiry_date"));
                                    else
                                        batch_line = batch_line.replace("$$batchline.expiry", "");
                                    if (batchjson.getJSONObject(b1).has("code"))
                                        batch_line = batch_line.replace("$$batchline.batch_code", batchjson.getJSONObject(b1).getString("code"));
                                    else
                                        batch_line = batch_line.replace("$$batchline.batch_code", "");
                                    b_line += batch_line;
                                }
                                product_name = product_name.replace("$$product.batch_details", b_line);
                            }
                        }
                    } else {
                        product_name = product_name.replace("$$product.batch_details", "");
                    }
                } else {
                    product_name = product_name.replace("$$product.batch_details", "");
                }

                // The campaign type comes from the linked sale scheme. It is blank when the line
                // has no scheme, the scheme row is not found, or the scheme lacks the field.
                if (orderline.hasField("scheme_id")) {
                    SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                    OEDataRow scheme = schemeDB.select(orderline.getM2ORecord("scheme_id").getID());
                    if(scheme != null) {
                        if(scheme.hasField("campaign_type"))
                            product_name = product_name.replace("$$product.scheme_campaign_type" , scheme.getString("campaign_type"));
                        else
                            product_name = product_name.replace("$$product.scheme_campaign_type" , "");
                    } else {
                        product_name = product_name.replace("$$product.scheme_campaign_type" , "");
                    }
                } else {
                    product_name = product_name.replace("$$product.scheme_campaign_type" , "");
                }
                // The basic rate strips a price-inclusive tax from price_unit. A percent tax of 18
                // turns 118 into 118 / 1.18 = 100, and a fixed amount of 5 turns 118 into 113.
                // With no tax master, or a tax that is not price-inclusive, the rate is price_unit
                // as is.
                double basicRate = Math.abs(orderline.getDouble("price_unit"));

                if(orderline.hasField("taxmaster_id")) {
                    basicRate =  Math.abs(orderline.getDouble("price_unit"));
                    TaxMasterDB taxDB = new TaxMasterDB(mContext);

                    OEDataRow taxMaster = taxDB.select(orderline.getM2ORecord("taxmaster_id").getID());

                    if (taxMaster != null) {
                        if(taxMaster.hasField("amount") && taxMaster.hasField("price_include")) {
                            if (taxMaster.getBoolean("price_include")) {
                                if (taxMaster.hasField("amount_type") && taxMaster.getString("amount_type").equalsIgnoreCase("fixed")) {
                                    basicRate = basicRate - taxMaster.getDouble("amount");
                                } else {
                                    basicRate = (basicRate) / (1 + (taxMaster.getDouble("amount")/100));
                                }
                            }
                        }
                    }
                }

                product_name = product_name.replace("$$product.basic_rate", MathHelper.roundConfig("" + basicRate) + "");
                // The non-GST basic rate is always the raw absolute price_unit, whatever the tax
                // master says.
                product_name = product_name.replace("$$product.non_gst_basic_rate", MathHelper.roundConfig("" + Math.abs(orderline.getDouble("price_unit"))) + "");

                // Each "##product.attribute.<word>" is filled from the product's attribute_json,
                // or blanked when the product has none or lacks that key. The matcher walks the
                // string as it was before the loop, and each replace builds a new string, so the
                // iteration is unaffected.
                Pattern pattern = Pattern.compile("##product.attribute.\\w+");
                Matcher matcher = pattern.matcher(product_name);
                while (matcher.find()) {
                    String[] att = matcher.group().split("\\.");
                    String attribute_name = att[att.length - 1];
                    if (!product.hasField("attribute_json") || !product.getJSON("attribute_json").has(attribute_name)) {
                        product_name = product_name.replace("##product.attribute." + attribute_name, "");
                        continue;
                    }
                    Object attribute_value = product.getJSON("attribute_json").get(attribute_name);
                    product_name = product_name.replace("##product.attribute." + attribute_name, attribute_value.toString());
                }
                productlist += product_name;

                // Spacer row between lines, none after the last printed line
                if (i1 != orderitemList2.size()) {
                    productlist += "<tr>\n" +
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
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "</tr>\n";
                }
                i1++;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return productlist;
    }

    /**
     * Repeats the row template once per key of the order's tax_notes, filling "$$taxline.name" and
     * "$$taxline.value". Earlier rows already had their placeholders replaced, so each pass only
     * fills the newly appended row. Key order follows the JSONObject, and the result is empty when
     * the order has no tax_notes.
     */
    private String fetchTaxesNew(String row) {

        String product_name = "";
        if (orderObj.hasField("tax_notes")) {
            JSONObject tax_notes = orderObj.getJSON("tax_notes");
            Iterator<String> keys = tax_notes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                product_name += row;
                double amt = 0;
                try {
                    // Values are rounded to two places and then printed as absolute numbers, so
                    // 9.004 prints from 9.0. A non-numeric value throws unchecked out of this
                    // method, because nothing here catches it.
                    amt = MathHelper.round(tax_notes.getDouble(key), 2);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                product_name = product_name.replace("$$taxline.name", key)
                        .replace("$$taxline.value", MathHelper.roundConfig("" + Math.abs(amt)) + "");
            }
        }
        return product_name;
    }

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }


    public void setTemplateID(int templateID) {
        this.templateID = templateID;
    }

    /**
     * Encodes the invoice text as a 500x500 black-and-white QR code with a one-module margin and
     * returns it as base64 PNG. Base64.DEFAULT wraps its output with line breaks, so the string
     * contains newlines. Encoding failures surface as WriterException.
     */
    private String getQRfromInvoiceNumber(String invoice) throws WriterException {
        int width = 500;
        int height = 500;
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hintMap = new HashMap<>();
        hintMap.put(EncodeHintType.MARGIN, 1);
        BitMatrix bitMatrix = writer.encode(invoice, BarcodeFormat.QR_CODE, width, height, hintMap);
        int pixels[] = new int[width * height];
        for (int i = 0; i < height; i++) {
            int offset = i * width;
            for (int j = 0; j < width; j++) {
                // BitMatrix.get takes the column first, then the row, while pixels is filled row
                // by row.
                pixels[offset + j] = bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE;
            }
        }
        // RGB_565 is enough because only pure black and white are drawn.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        ByteArrayOutputStream s = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        return Base64.encodeToString(s.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context db) throws Exception {
        return null;
    }
}
