package com.renroza.salesdiary.productionorder;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.combo_cart.ComboCartPopup;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.tax.AccountTaxMappingDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class POCartObject {
    public Context context = null;
    private boolean role_vansales;
    public int distributor_id, partner_id = 0, beatscheduleid = 0;
    public String type = "";
    public boolean MarkDelivered = false;
    public int scheme_id = 0;
    int partner_shipping_id = 0;
    /**
     * Order-level tax totals keyed by tax name such as "CGST" or "SCESS". return_taxes feeds
     * credit notes and taxes feeds invoices.
     */
    TreeMap<String, Double> taxes = new TreeMap<>(), return_taxes = new TreeMap<>();
    public String order_mid = "";
    double vps_discount = 0;

    /**
     * Deletes the orders whose mids are given, together with their lines, their stock rows and any
     * activity ids set on this object. Any failure is only printed, so the caller is not told the
     * rollback stopped partway.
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
            OrdersDB ordersDB = new OrdersDB(context);
            OrderItemDB orderItemDB = new OrderItemDB(context);

            // Each id list is trimmed of its trailing comma with substring. If a list is empty,
            // substring throws, the catch prints it, and every later step is skipped.
            List<OEDataRow> order_list = ordersDB.selectRaw("mid in (" + stringBuilder.substring(0, stringBuilder.length() - 1) + ")");
            StringBuilder order_ids = new StringBuilder();
            for (OEDataRow orderRow : order_list)
                if (orderRow.hasField("id"))
                    order_ids.append(orderRow.getInt("id") + ",");

            StringBuilder orderline_ids = new StringBuilder();
            List<OEDataRow> orderline_list = new OrderItemDB(context).selectRaw("order_id in (" + order_ids.substring(0, order_ids.length() - 1) + ")");
            for (OEDataRow orderline : orderline_list)
                if (orderline.hasField("id"))
                    orderline_ids.append(orderline.getInt("id") + ",");

            TerritoryProductStockDB territoryProductStockDB = new TerritoryProductStockDB(context);
            // Children are removed before parents: stock rows by order line, then order lines,
            // then activities, then orders by mid.
            territoryProductStockDB.RemoveDataRaw("order_line_id in (" + orderline_ids.substring(0, orderline_ids.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
            orderItemDB.RemoveDataRaw("order_id in (" + order_ids.substring(0, order_ids.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
            new BeatOrdersDB(context).RemoveDataRaw("id in (" + act_ids.substring(0, act_ids.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
            ordersDB.RemoveDataRaw("mid in (" + stringBuilder.substring(0, stringBuilder.length() - 1) + ")", OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers payment collection only for delivered orders, and only when both payment modules are
     * installed.
     */
    private void showPaymentDialog() {
        if (MarkDelivered && ModulesConfig.IsInstalled("feature_sale_payment", context) &&
                ModulesConfig.IsInstalled("feature_collect_secondary_payment", context)) {
            try {
                final OEDataRow orderObject = GetOrderFromMID(context, order_mid, type);
                // Orders with no amount_total or a non-positive amount skip the prompt entirely.
                if (orderObject != null && orderObject.hasField("amount_total") && orderObject.getDouble("amount_total") > 0)
                    BaseFragment.ShowCustomAlertDialog(context, "Collect Payment", "Do You want to Collect Payment", false,
                            "yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Payment is collected for the order's partner and the
                                    // supplier it was invoiced by (inv_supplier_id).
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
                // Any error while loading the order shows a short toast instead of the dialog.
                Toast.makeText(context, "Failed to Collect Payment", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private JSONObject generateEInvoicePayload(List<OEDataRow> orderitems, OEValues order, String order_type) throws Exception {
        try {
            JSONObject JE = new JSONObject();
            JSONObject TranDtls = new JSONObject();
            TranDtls.put("TaxSch", "GST");
            TranDtls.put("SupTyp", "B2B");
            JE.put("TranDtls", TranDtls);

            String invoiceDate = "";
            OEDataRow beatSchedule = new OEDataRow();
            // Without a beat schedule, or without a schedule_date on it, Dt is sent as an empty
            // string.
            if (beatscheduleid > 0)
                beatSchedule = new BeatScheduleDB(context).select(beatscheduleid);

            if (beatSchedule.hasField("schedule_date")) {
                Date date = OEDate.convertToDate(beatSchedule.getString("schedule_date"), OEDate.androidDayFormat);
                invoiceDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
            }

            JSONObject DocDtls = new JSONObject();
            // Return orders become a CRN document and use return_taxes. Every other order type is
            // an INV and uses taxes.
            TreeMap<String, Double> tax = taxes;
            if (order_type.equalsIgnoreCase("return")) {
                DocDtls.put("Typ", "CRN");
                tax = return_taxes;
            } else
                DocDtls.put("Typ", "INV");
            DocDtls.put("Dt", invoiceDate);   //Format="DD/MM/YYYY"
            JE.put("DocDtls", DocDtls);

            OEDataRow distributor = new DistributorDB(context).select(distributor_id);
            // For van sales the seller block is filled from the distributor's supplier rather than
            // the distributor.
            if (role_vansales)
                distributor = new SupplierDB(context).select(distributor.getM2ORecord("supplier_id").getID());

            JSONObject SellerDtls = new JSONObject();
            SellerDtls.put("Gstin", distributor.getString("gst_id"));
            SellerDtls.put("LglNm", distributor.getString("name"));
            SellerDtls.put("Addr1", distributor.getString("street"));
            SellerDtls.put("Loc", distributor.getM2ORecord("zone_id").browse().getString("name"));
            SellerDtls.put("Pin", distributor.getDouble("zip"));
            // The state code is the first two characters of gst_id. A gst_id shorter than two
            // characters throws, and the whole payload fails.
            SellerDtls.put("Stcd", distributor.getString("gst_id").substring(0, 2));
            // A phone number is sent only when it is exactly 10 characters long. Mobile is tried
            // before phone, and neither is sent otherwise.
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

            // A ship-to block is added only when a shipping partner is set and differs from the
            // buyer. The retailer variable is reused for it.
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
                // && binds tighter than ||. A line is taken if its type matches order_line_type,
                // or if it is a promo line on a "sale" order. Promo lines never reach return or
                // other order types.
                if (orderitem.getString("type").equalsIgnoreCase(order_line_type) ||
                        orderitem.getString("type").equalsIgnoreCase("promo") &&
                                order_type.equalsIgnoreCase("sale")) {
                    // SlNo counts only the lines that pass the filter, starting at 1, so skipped
                    // lines leave no gaps.
                    i += 1;
                    OEDataRow product = new ProductsDB(context).select(orderitem.getInt("product_id"));

                    JSONObject itemObj = new JSONObject();
                    itemObj.put("SlNo", "" + i);

                    itemObj.put("PrdDesc", orderitem.getString("name"));
                    itemObj.put("IsServc", "N");
                    itemObj.put("HsnCd", product.getString("hsn"));
                    // All amounts are sent as absolute values, so a negative quantity or price
                    // becomes positive.
                    itemObj.put("Qty", Math.abs(orderitem.getDouble("product_uom_qty")));

                    itemObj.put("Unit", "UNT");
                    // pre_tax is preferred over price_unit as the unit price when the line has it.
                    if (orderitem.hasField("pre_tax"))
                        itemObj.put("UnitPrice", Math.abs(roundConfigToTwoDigits(orderitem.getString("pre_tax")).doubleValue()));
                    else
                        itemObj.put("UnitPrice", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_unit")).doubleValue()));

                    itemObj.put("TotAmt", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_subtotal")).doubleValue()));
                    itemObj.put("AssAmt", Math.abs(roundConfigToTwoDigits(orderitem.getString("price_subtotal")).doubleValue()));
                    itemObj.put("GstRt", Math.abs(new TaxMasterDB(context).select(orderitem.getInt("taxmaster_id")).getDouble("amount")));

                    List<OEDataRow> account_taxes = new AccountTaxMappingDB(context).selectRaw("taxmaster_id = " + orderitem.getInt("taxmaster_id"));
                    // Per-tax amounts are filled only when tax_source is present, although the
                    // values are read from tax_notes.
                    if (orderitem.hasField("tax_source")) {
                        JSONObject JTaxNotes = new JSONObject(orderitem.getString("tax_notes"));
                        double cgst = 0, sgst = 0, igst = 0, cess = 0, state_cess = 0;
                        if (JTaxNotes.length() > 0) {
                            // tax note values look like "<amount>(...)"; only the leading amount is used
                            for (int j = 0; j < JTaxNotes.names().length(); j++) {
                                // SCESS must be tested before CESS because any key containing
                                // "SCESS" also contains "CESS". With the two branches swapped, the
                                // state cess amount would land in cess. Keys are matched by
                                // substring here, but the output fields below check exact keys.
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

                            // A note of "9.00(9%)" under key "CGST" gives CgstAmt 9.0. The amount
                            // fields appear only when the exact key exists.
                            if (JTaxNotes.has("IGST"))
                                itemObj.put("IgstAmt", Math.abs(roundConfigToTwoDigits("" + igst).doubleValue()));
                            if (JTaxNotes.has("CGST"))
                                itemObj.put("CgstAmt", Math.abs(roundConfigToTwoDigits("" + cgst).doubleValue()));
                            if (JTaxNotes.has("SGST"))
                                itemObj.put("SgstAmt", Math.abs(roundConfigToTwoDigits("" + sgst).doubleValue()));
                            // Cess fields are written only if the line's tax master maps to a tax
                            // described as "CESS". CesAmt is taken from the whole note string, not
                            // the parsed number.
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

            // Discount is sent only when a positive vps_discount was set.
            if (vps_discount > 0)
                ValDtls.put("Discount", Math.abs(roundConfigToTwoDigits("" + vps_discount).doubleValue()));

            ValDtls.put("TotInvVal", Math.abs(roundConfigToTwoDigits(order.getString("amount_total")).doubleValue()));

            JE.put("ValDtls", ValDtls);

            return JE;
        } catch (Exception e) {
            // The error is printed and then rethrown, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Zero means no activity of that kind was created, so rollBackOrders leaves it out.
     */
    int saleActivityID = 0, returnActivityID = 0, replaceActivityID = 0, sampleActivityID = 0;

    /**
     * Picks the first scheme id that passes checkSchemeEligibility. A null map, a missing
     * "schemeIds" entry or an empty list leaves scheme_id unchanged.
     */
    public void autoApplyVPSScheme(HashMap<String, List<OEDataRow>> map) {
        if (map != null) {
            List<OEDataRow> schemeIdList = map.containsKey("schemeIds") ? map.get("schemeIds") : new ArrayList<OEDataRow>();
            if (schemeIdList.size() > 0) {
                // Only the first row is read. Its scheme_id holds a comma-separated id list.
                String schemeIdsStr = schemeIdList.get(0).get("scheme_id").toString();
                String[] schemeIds = schemeIdsStr.split(",");
                // With "4,7,9", if 4 is not eligible and 7 is, scheme_id becomes 7 and 9 is never
                // checked. An id that does not parse is printed and skipped.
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


}
