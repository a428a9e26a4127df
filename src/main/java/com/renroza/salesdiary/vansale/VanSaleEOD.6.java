package com.renroza.salesdiary.vansale;

import android.content.Context;
import android.database.Cursor;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.payment.SaleOrderPaymentDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.math.BigDecimal;
import java.util.List;
import org.w3c.dom.Node;

/**
 * Fragment state used to turn an XML layout of end-of-day sections into plain text. Each field
 * below is only read by the section tag that prints it.
 */
public class VanSaleEOD extends BaseFragment {

    /**
     * Only the "status" section reads this. It must be true for "Completed" to be printed.
     */
    boolean eodMarked;
    /**
     * The payment strings are appended verbatim by their payment_* tags. A null field prints as
     * the text "null".
     */
    private String paymentCash;
    private String paymentBalance;
    private String paymentCheque;
    private String paymentTotal;
    private String oldPayment;
    /**
     * The secondary target and progress strings are appended as-is by the sec_sales section. No
     * formatting is applied here.
     */
    String customSecondaryMonthlyTarget, customSecondaryPlannedTarget;
    String customSecondaryMonthlyAchieved;
    String customSecondaryMonthlyProgress;
    /**
     * Restricts the sec_categ_list queries to orders of this van sale, together with the current
     * user.
     */
    int vansale_id;
    /**
     * Must be in the day format that strftime('%Y-%m-%d') produces, such as 2024-03-05. The order
     * and activity filters compare it as a string, and the date section parses it with
     * OEDate.androidDayFormat.
     */
    private String vansaleScheduleDate;


    /**
     * The route_list section prints one block per row. It must be assigned before that tag is
     * rendered.
     */
    List<OEDataRow> scheduleList;

    /**
     * Renders a single XML node into text, chosen by the node's tag name. Sections that read child
     * flags only print a field when that child's text is "true", compared case-insensitively. The
     * same rule applies to the single-valued tags, which test the node's whole text content.
     */
    private StringBuilder getXMLSharedata(Context context, Node root) throws Exception {
        StringBuilder sb = new StringBuilder();


        // Tag names are matched case-sensitively here, while child flag names below use
        // equalsIgnoreCase.
        switch (root.getNodeName()) {
            //H1
            case "h1":
                // h1 is framed by a dashed rule above and below, h2 only below, and h3 gets no
                // rule.
                sb.append("\n");
                sb.append("----------------------------------------------------------------------");
                sb.append("\n");
                sb.append(root.getTextContent());
                sb.append("\n");
                sb.append("----------------------------------------------------------------------");
                sb.append("\n");
                break;
            //H2
            case "h2":
                sb.append(root.getTextContent());
                sb.append("\n");
                sb.append("----------------------------------------------------------------------");
                sb.append("\n");
                break;
            //H3
            case "h3":
                sb.append(root.getTextContent() + "\n");
                break;
            // Date Scroll
            case "date":
                // Prints nothing unless the node text is "true". The schedule date is converted
                // from the stored day format to the display format.
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Date : ");
                    sb.append(OEDate.convertToDisplayDate(vansaleScheduleDate, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                }
                break;
            //Stock Scroll
            case "stock_prod_list": {
                // Each flag starts at 0 and becomes 1 if its child element says "true". A flag
                // that is absent or has any other value leaves that field out.
                int name = 0, code = 0, saleQty = 0, damageQty = 0, reuseQty = 0, returnQty = 0, SampleQty = 0, deviationQty = 0, closingQty = 0, loadinQty = 0, openingQty = 0;


                // The order of the children in the XML does not matter here. The output order is
                // fixed by the code below.
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {

                    // The name test runs first and && short-circuits, so whitespace text nodes
                    // (named "#text") are skipped before item(0) is read. A matching element must
                    // have a text child, because item(0) is otherwise null and getNodeValue
                    // throws. The getLength() > 0 test is always true inside this loop.
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        name = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("code") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        code = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("loadin") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        loadinQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("opening") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        openingQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sale") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        saleQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("damage") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        damageQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("closing") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        closingQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("reuse") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        reuseQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("return") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        returnQty = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sample") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        SampleQty = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("deviation") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        deviationQty = 1;
                    }


                }
                // Products come in the order returned by selectTerritoryProductInSequence(false).
                // Each product adds a name line followed by its quantity lines.
                StringBuilder product = new StringBuilder();
                for (OEDataRow row : selectTerritoryProductInSequence(false)) {
                    if (row.hasField("product_name")) {
                        String product_code = row.getString("default_code");
                        String name_code = "";
                        // The code can only appear next to the name. With the name flag off,
                        // nothing identifies the product even if the code flag is on.
                        if (name == 0) {
                            product_code = "";
                        }
                        if (name != 0) {
                            if (code != 0)
                                name_code = product_code + " " + row.getString("product_name");
                            else
                                name_code = row.getString("product_name");
                        }

                        // With the name flag off, no name line is written, so the quantity lines
                        // follow the previous product directly.
                        if (!name_code.equalsIgnoreCase(""))
                            product.append("\n" + name_code);
                    } else {
                        product.append("Product : ----");
                    }

                    // Every quantity line needs three things: its flag on, the field present on
                    // the row, and a value above zero. Zero or negative quantities are never
                    // printed.
                    if (loadinQty != 0) {
                        if (row.hasField("loadin")) {
                            if (row.getInt("loadin") > 0) {
                                product.append("\n" + LabelConfigModel.VansaleCarryOver + " : " + row.getString("loadin"));
                            }
                        }
                    }
                    if (openingQty != 0) {
                        if (row.hasField("opening")) {
                            if (row.getInt("opening") > 0) {
                                product.append("\nOpening : " + row.getString("opening"));
                            }
                        }
                    }

                    // The stock "sale" flag prints the row's ordered_qty.
                    if (saleQty != 0) {
                        if (row.hasField("ordered_qty")) {
                            if (row.getInt("ordered_qty") > 0) {
                                product.append("\nSale : " + row.getString("ordered_qty"));
                            }
                        }
                    }


                    // The stock "damage" flag is printed with the label "Replace".
                    if (damageQty != 0) {
                        if (row.hasField("damage_qty")) {
                            if (row.getInt("damage_qty") > 0) {
                                product.append("\nReplace : " + row.getString("damage_qty"));
                            }
                        }
                    }

                    if (returnQty != 0) {
                        if (row.hasField("return_qty")) {
                            if (row.getInt("return_qty") > 0) {
                                product.append("\nReturn : " + row.getString("return_qty"));
                            }
                        }
                    }

                    if (reuseQty != 0) {
                        if (row.hasField("reusable_qty")) {
                            if (row.getInt("reusable_qty") > 0) {
                                product.append("\nReuse : " + row.getString("reusable_qty"));
                            }
                        }
                    }

                    if (SampleQty != 0) {
                        if (row.hasField("sample_qty")) {
                            if (row.getInt("sample_qty") > 0) {
                                product.append("\nSample : " + row.getString("sample_qty"));
                            }
                        }
                    }

                    if (deviationQty != 0) {
                        if (row.hasField("deviation_qty")) {
                            if (row.getInt("deviation_qty") > 0) {
                                product.append("\nDeviation : " + row.getString("deviation_qty"));
                            }
                        }

                    }
                    if (closingQty != 0) {
                        if (row.hasField("closing")) {
                            if (row.getInt("closing") > 0) {
                                product.append("\nClosing : " + row.getString("closing"));
                            }
                        }
                    }


                }

                // The whole product block is appended once, after a newline and a space.
                sb.append("\n " + product);

                break;
            }

            case "pri_prod_list": {
                // Flag names here are the row field names (damage_qty, ordered_qty, …), not the
                // short names used by stock_prod_list.
                int code = 0, damage = 0, ordered = 0, name = 0, returnQty = 0, sample = 0;
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        name = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("code") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        code = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("damage_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        damage = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("ordered_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        ordered = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sample_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sample = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("return_qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        returnQty = 1;
                    }
                }
                StringBuilder product = new StringBuilder();
                // Rows come from selectPrimaryProductInSequence in its order. As in the stock
                // list, the code only shows when the name flag is also on.
                for (OEDataRow sale : selectPrimaryProductInSequence()) {
                    if (sale.hasField("product_name")) {

                        String product_code = sale.getString("default_code");
                        String name_code = "";
                        if (name == 0) {
                            product_code = "";
                        }
                        if (name != 0) {
                            if (code != 0)
                                name_code = product_code + " " + sale.getString("product_name");
                            else
                                name_code = sale.getString("product_name");
                        }

                        if (!name_code.equalsIgnoreCase(""))
                            product.append("Product : " + name_code);
                    } else {
                        product.append("Product : ----");
                    }

                    // Like the stock list, each line needs its flag, the field, and a value above
                    // zero.
                    if (damage != 0) {
                        if (sale.hasField("damage_qty")) {
                            if (sale.getInt("damage_qty") > 0) {

                                product.append("\nReplaced Qty : " + sale.getString("damage_qty"));
                            }
                        }
                    }

                    if (ordered != 0) {
                        if (sale.hasField("ordered_qty")) {
                            if (sale.getInt("ordered_qty") > 0) {
                                // The label for this line comes from
                                // LabelConfigModel.SecondaryNewOrder in upper case, not from a
                                // fixed string.
                                product.append("\n" + LabelConfigModel.SecondaryNewOrder.toUpperCase() + " Qty : " + sale.getString("ordered_qty"));
                            }
                        }
                    }

                    if (sample != 0) {
                        if (sale.hasField("sample_qty")) {
                            if (sale.getInt("sample_qty") > 0) {

                                product.append("\nSample Qty : " + sale.getString("sample_qty"));
                            }
                        }
                    }

                    if (returnQty != 0) {
                        if (sale.hasField("return_qty")) {
                            if (sale.getInt("return_qty") > 0) {

                                product.append("\nReturn Qty : " + sale.getString("return_qty"));
                            }
                        }
                    }


                }
                sb.append("\n " + product);

                break;
            }
            //Secondary Product Scroll
            case "sec_prod_table": {
                // Only name, code, tax and discount are configurable. Quantity, unit price, unit
                // and total are always printed.
                int code = 0, name = 0, tax = 0, discount = 0;

                for (int i = 0; i < root.getChildNodes().getLength(); i++) {

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        name = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("code") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        code = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("tax") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        tax = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("discount") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        discount = 1;
                    }
                }


                // The header spacing is fixed. Columns are separated by runs of spaces and are not
                // padded to a width.
                StringBuilder productList = new StringBuilder("  Name            Qty            Price\n");
                for (OEDataRow order : selectSecondaryOrderedProduct()) {
                    String product = "";
                    if (order.hasField("product_name")) {
                        String product_code = order.getString("default_code");
                        if (name == 0) {
                            product_code = "";
                        }
                        if (name != 0) {
                            if (code != 0) {
                                product = product_code + " " + order.getString("product_name");
                            } else {
                                product = order.getString("product_name");
                            }
                        }
                    }
                    // One row per ordered product, shaped as "<product>        10@<unit price>
                    // <uom>        <total>". The product part is empty when the name flag is off,
                    // but the row is still written. Unlike the lists above, fields are read
                    // without a hasField check.
                    productList.append("\n" + product + "        " + order.getString("ordered_qty")
                            + "@" + MathHelper.roundFloat(order.getFloat("price_unit")) + " "
                            + order.getString("uom_name") + "        " + MathHelper.roundFloat(order.getFloat("price_total")));
                    // When both tax and discount are on, they share one line joined by " | ".
                    // Otherwise each gets its own line.
                    if (tax != 0) {
                        productList.append("\nTax : " + MathHelper.roundFloat(order.getFloat("price_tax")));
                        if (discount != 0) {
                            productList.append(" | Discount : " + MathHelper.roundFloat(order.getFloat("discount")));

                        }
                    } else if (discount != 0) {
                        productList.append("\nDiscount : " + MathHelper.roundFloat(order.getFloat("discount")));

                    }
                }
                sb.append("\n " + productList);
                break;
            }

            //Route Plan Scroll
            case "route_list": {
                // "target" turns on the Target line (PS) and "achieved" turns on Achievement
                // (beatSchedule). The other flags follow their upper-case names.
                int beatName = 0, beatSchedule = 0, TS = 0, PS = 0, VC = 0, CC = 0, NV = 0, NR = 0, GC = 0, TLS = 0, ALS = 0, ABV = 0;


                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("route_name") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        beatName = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("target") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        PS = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("achieved") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        beatSchedule = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("tc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        TS = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("vc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        VC = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("pc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        CC = 1;
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("nv") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        NV = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("nr") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        NR = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("gc") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        GC = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("tls") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        TLS = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("als") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        ALS = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("abv") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        ABV = 1;
                    }

                }
                // Route blocks follow each other with no separator. Only the first line of a block
                // has no leading newline.
                for (OEDataRow schedule : scheduleList) {
                    if (beatName != 0) {
                        sb.append("Route Name : ");
                        sb.append(schedule.getString("beat_name"));
                    }
                    if (PS != 0) {
                        sb.append("\nTarget : ");
                        sb.append(schedule.getString("schedule_target"));
                    }

                    if (beatSchedule != 0 ) {
                        sb.append("\nAchievement : ");
                        sb.append(schedule.getString("achieved"));
                    }

                    if (TS != 0 ) {
                        sb.append("\nTC : ");
                        sb.append(schedule.getString("retailer_count"));
                    }
                    if (VC != 0 ) {
                        sb.append("\nVC : ");
                        sb.append(schedule.getString("visited_count"));
                    }
                    if (CC != 0 ) {
                        sb.append("\nPC : ");
                        sb.append(schedule.getString("productive_calls"));
                    }
                    if (NV != 0 ) {
                        // NV is the schedule's retailer_count minus visited_count, floored at 0.
                        // For example, 20 and 14 give 6, while 20 and 23 give 0. The line is
                        // omitted if either field is missing.
                        if (schedule.hasField("retailer_count") && schedule.hasField("visited_count")) {
                            int nv = schedule.getInt("retailer_count") - schedule.getInt("visited_count");
                            if (nv > 0) {
                                sb.append("\nNV : ");
                                sb.append(nv);
                            } else {
                                sb.append("\nNV : 0");
                            }
                        }
                    }
                    if (NR != 0) {
                        // NR is the beat plan's retailer_count minus the schedule's
                        // retailer_count, with no floor. For example, 30 and 25 give 5, while 25
                        // and 30 give -5. The beat record is loaded for every schedule while the
                        // flag is on.
                        OEDataRow beat = schedule.getM2ORecord("beat_plan_id").browse();
                        int beatCount = beat.getInt("retailer_count");
                        if (schedule.hasField("retailer_count") && beatCount > 0) {
                            int nr = beatCount - schedule.getInt("retailer_count");
                            sb.append("\nNR : ");
                            sb.append(nr);
                        } else {
                            sb.append("\nNR : 0");
                        }

                    }

                    int green_call = 0;
                    // GC is printed only if the flag is on and the green-call module is installed.
                    // It counts non-cancelled orders of this schedule whose green_call is 'true'.
                    if (GC != 0 && ModulesConfig.IsInstalled("feature_greencall", mContext)) {
                        String green_qry = "select count(id) as green_call from sale_order where state != 'cancel' and green_call = 'true' and schedule_id = " + schedule.getInt("id");
                        BeatScheduleDB beatschedule = new BeatScheduleDB(getActivity());
                        Cursor gc = beatschedule.RawQuery(green_qry);
                        if (gc.moveToFirst()) {
                            green_call = gc.getInt(gc.getColumnIndex("green_call"));

                        }
                        gc.close();
                        sb.append("\nGC : ");
                        sb.append(green_call);

                    }

                    int tls = 0;
                    int als = 0;
                    BigDecimal abv = null;
                    // This query runs for every schedule even when TLS, ALS and ABV are all off.
                    // The columns are read by position: 0 is the line count, 1 is lines per
                    // distinct order, and 2 is untaxed value per distinct order. Lines per order
                    // uses SQLite integer division, so 7 lines over 3 orders gives 2.
                    String order_qry = "select count(sol.id),count(sol.id)/ count(distinct(so.id)), cast(sum(amount_untaxed)/ count(distinct(so.id)) as int) from sale_order so " +
                            " left join sale_order_line sol ON sol.order_id = so.id " +
                            " where so.state != 'cancel' and so.schedule_id = " + schedule.getInt("id");
                    // The type filter sits in WHERE, so orders without a 'normal' line drop out of
                    // every count, as they would with an inner join.
                    if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                        order_qry += " and sol.type = 'normal'";
                    }
                    SaleOrderPaymentDB saleOrderPaymentDB = new SaleOrderPaymentDB(context);
                    Cursor cursor = saleOrderPaymentDB.RawQuery(order_qry);
                    // An aggregate query with no GROUP BY always returns exactly one row. With no
                    // matching orders, the divisions by count(distinct so.id) divide by zero,
                    // which SQLite returns as NULL.
                    if (cursor.moveToFirst()) {
                        tls = cursor.getInt(0);
                        als = cursor.getInt(1);
                        // The SQL already casts the average to an integer. Rounding to 2 places
                        // therefore only changes the scale of the BigDecimal.
                        abv = MathHelper.round(cursor.getDouble(2), 2);

                    }
                    cursor.close();
                    if (TLS != 0) {
                        sb.append("\nTLS : ");
                        sb.append(tls);
                    }
                    if (ALS != 0) {
                        sb.append("\nALS : ");
                        sb.append(als);
                    }
                    if (ABV != 0) {
                        sb.append("\nABV : ");
                        sb.append(abv);
                    }


                }

                break;
            }


            //Secondary Top Scroll
            case "sec_sales": {

                // Unlike the other sections, lines are written in the order the children appear in
                // the XML. Each line except "monthly_sec_target" starts with a newline.
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("monthly_sec_target") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("Secondary Monthly Target : ");
                        sb.append(customSecondaryMonthlyTarget);
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("planned_sec_target") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("\nSecondary Monthly Planned Target : ");
                        sb.append(customSecondaryPlannedTarget);
                    }

                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sec_achievement") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("\nSecondary Monthly Achieved : ");
                        sb.append(customSecondaryMonthlyAchieved);
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("sec_progress") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        sb.append("\nSecondary Monthly Progress : ");
                        sb.append(customSecondaryMonthlyProgress);
                    }
                }
                break;
            }
            //Secondary Top Scroll
            case "sec_outlet_sales": {

                OrdersDB orderdb = new OrdersDB(context);
                // Selects this user's orders whose date_order falls on the schedule day. The
                // string comparison relies on vansaleScheduleDate being yyyy-MM-dd.
                String SO = "strftime('%Y-%m-%d',date_order) = '" + vansaleScheduleDate + "' and user_id = " + OEUser.current(context).getUserId();
                List<OEDataRow> salesOrders = orderdb.selectRaw(SO);
                sb.append(EODSummary.getShareXMLSecondaryOrderData(context, salesOrders, root));
                break;
            }
            //Primary Top Scroll
            case "pri_distributor_sales": {

                PrimaryOrdersDB orderdb = new PrimaryOrdersDB(context);
                // Same day-and-user filter as the secondary orders, applied to primary orders.
                String PO = "strftime('%Y-%m-%d',date_order) = '" + vansaleScheduleDate + "'and user_id = " + OEUser.current(context).getUserId();
                List<OEDataRow> primaryOrders = orderdb.selectRaw(PO);
                sb.append(EODSummary.getCustomPrimaryOrderData(context, primaryOrders, root));
                break;
            }

            // Payment Top Scroll
            case "salesman_name":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Salesman : ");
                    sb.append(OEUser.current(context).getName());
                }
                break;
            case "old_payment":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Old Payment : ");
                    sb.append(oldPayment);
                }
                break;
            case "payment_total":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Total : ");
                    sb.append(paymentTotal);
                }
                break;
            case "payment_cash":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Cash : ");
                    sb.append(paymentCash);
                }
                break;

            case "payment_cheque":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Cheque : ");
                    sb.append(paymentCheque);
                }
                break;
            case "payment_balance":
                if (root.getTextContent().equalsIgnoreCase("true")) {
                    sb.append("Payment Balance : ");
                    sb.append(paymentBalance);
                }
                break;
            //status Top Scroll
            case "status": {
                // A status line is always written. It reads "Completed" only when the tag says
                // "true" and eodMarked is set; every other case prints "In Complete".
                if (root.getTextContent().equalsIgnoreCase("true") && eodMarked) {
                    sb.append("Status : Completed");
                } else {
                    sb.append("Status : In Complete");
                }
            }
            break;
            //Activity Top Scroll
            case "activities": {
                String activityname = "";
                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    // If several exclude elements are present, the last one wins. Its text is
                    // pasted as-is into the SQL IN list, so it must already be a comma-separated
                    // list of quoted names.
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("exclude")) {
                        activityname = root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue();
                    }
                }
                BeatOrdersDB actdb = new BeatOrdersDB(context);
                // With no exclude element, the list is empty. SQLite accepts IN () as matching
                // nothing, so no activity type is excluded.
                String AC = "strftime('%Y-%m-%d',device_time) = '" + vansaleScheduleDate + "' and type_id not in (select id from beat_activity_type where name in(" + activityname + "))";
                List<OEDataRow> Activity = actdb.selectRaw(AC);
                sb.append(EODSummary.getShareActivityData(context, Activity, root));
                break;
            }
            //categories Top Scroll
            case "sec_categ_list": {
                // Value enables the sales line, qty the quantity line, and rates the
                // min/average/max rate line.
                int Rate_check = 0, QTY_check = 0, Value_check = 0;
                String string = "";

                for (int i = 0; i < root.getChildNodes().getLength(); i++) {
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("value") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        Value_check = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("qty") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        QTY_check = 1;
                    }
                    if (root.getChildNodes().item(i).getNodeName().equalsIgnoreCase("rates") && root.getChildNodes().getLength() > 0 && root.getChildNodes().item(i).getChildNodes().item(0).getNodeValue().equalsIgnoreCase("true")) {
                        Rate_check = 1;
                    }
                }

                // Quantities and unit prices are converted from the line's unit into the product's
                // target unit (pu) as value * ou.factor_inv / pu.factor_inv. For example, 5 in a
                // unit with factor_inv 12, shown in a unit with factor_inv 1, becomes 60. The
                // output reads columns by position: 1 is the category name, 2 the quantity, 3 the
                // sum of price_total, 4/5/6 the min/max/avg rate, and 7 the sum of converted unit
                // prices.
                String salesSql = "select pp.categ_id, pc.name, " +
                        "sum((sol.product_uom_qty * ou.factor_inv)/ pu.factor_inv )," +
                        " sum(sol.price_total)," +
                        " min((sol.price_unit* ou.factor_inv)/ pu.factor_inv)," +
                        " max((sol.price_unit* ou.factor_inv)/ pu.factor_inv), " +
                        "avg((sol.price_unit* ou.factor_inv)/ pu.factor_inv)," +
                        " sum((sol.price_unit* ou.factor_inv)/ pu.factor_inv) from sale_order_line sol " +
                        " left join product_uom ou on sol.product_uom = ou.id " +
                        "left join sale_order so on sol.order_id = so.id " +
                        "left join product_product pp on pp.id = sol.product_id   ";

                String uomRaw;


                // The module decides the target unit: the product's report unit, or its default
                // unit otherwise. The label query follows the same choice.
                if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext)) {
                    salesSql += " left join product_uom pu on pp.report_uom_id = pu.id ";
                    salesSql += "left join product_category pc on pc.id = pp.categ_id  where so.state != 'cancel' ";
                    uomRaw = "select distinct(pp.report_uom_id), pu.name  from sale_order_line sol  " +
                            "left join product_product pp on pp.id = sol.product_id  " +
                            "left join product_product pu on pu.id = pp.report_uom_id  " +
                            "left join sale_order so on so.id = sol.order_id " +
                            "where so.state != 'cancel' ";
                } else {
                    salesSql += " left join product_uom pu on pp.uom_id = pu.id ";
                    salesSql += "left join product_category pc on pc.id = pp.categ_id  where so.state != 'cancel' ";
                    uomRaw = "select distinct(pp.uom_id), pu.name  from sale_order_line sol  " +
                            "left join product_product pp on pp.id = sol.product_id  " +
                            "left join product_uom pu on pu.id = pp.uom_id  " +
                            "left join sale_order so on so.id = sol.order_id " +
                            "where so.state != 'cancel' ";
                }
                // Both queries must carry the same user and van sale filters, so the unit label
                // matches the rows being summed.
                salesSql += " and so.user_id =" + OEUser.current(context).getUserId();
                uomRaw += " and so.user_id =" + OEUser.current(context).getUserId();

                salesSql += " and so.vansale_id = " + vansale_id + " ";
                uomRaw += " and so.vansale_id = " + vansale_id + " ";


                // GROUP BY has to be appended after every WHERE condition.
                salesSql += "  group by pp.categ_id";


                // The label query returns one row per distinct target unit among the matching
                // lines.
                Cursor c = db(getActivity()).RawQuery(uomRaw);

                // A single unit of measure is named; otherwise a generic label is used
                if (c.getCount() > 1 || c.getCount() == 0) {
                    if (ModulesConfig.IsInstalled("feature_display_report_uom", mContext))
                        string = "In Report Uom";
                    else
                        string = "In Default Uom";
                    c.close();
                } else {
                    // This branch is reached only with exactly one row, so the loop runs once and
                    // the label is that unit's name.
                    if (c.moveToFirst()) {
                        do {
                            string = c.getString(1);

                        } while (c.moveToNext());

                    }
                    c.close();


                }


                // Each category prints its name only on the sales line. With the value flag off,
                // the quantity and rate lines appear without a category heading.
                Cursor cursor = db(getActivity()).RawQuery(salesSql);
                if (cursor.moveToFirst()) {
                    do {
                        if (Value_check != 0) {
                            sb.append("\n" + cursor.getString(1) + "\n Sales (" + string + "): "
                                    + MathHelper.roundFloat(cursor.getFloat(7)));
                        }
                        if (QTY_check != 0) {
                            sb.append("\n Quantity (" + string + "): " + MathHelper.roundFloat(cursor.getFloat(2)));
                        }
                        if (Rate_check != 0) {
                            // The columns are read as 4, 6, 5 so the values print in the order
                            // min, average, max.
                            sb.append("\n Retail Rate " + cursor.getString(1) + " (Min, Average, Max)/" + string
                                    + ": (" + MathHelper.round(cursor.getString(4)) + ","
                                    + MathHelper.round(cursor.getString(6)) + ","
                                    + MathHelper.round(cursor.getString(5)) + ")");
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                break;
            }
            default:
                // Unrecognised tags add nothing, and the caller still gets an empty builder.
                sb.append("");
                break;

        }


        return sb;
    }

}
