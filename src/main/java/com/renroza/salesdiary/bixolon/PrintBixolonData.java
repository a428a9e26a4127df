/*
 * Turns one stored order into receipt text and prints it through BixolonPrinter. The constructor
 * loads the order header and its non-zero-quantity lines from the sales, tertiary or primary
 * tables chosen by order_type, and later steps read those rows. getTextToPrint takes one of two
 * routes. With a template id it fills a stored share template through getShareDataFromTemplate and
 * getCustomProduct. Without one it builds a narrow or a wide fixed layout through ShowProducts or
 * ShowProductsFourInch, which pass their shared product_text to generatePrintText or
 * generateFourInchPrintText. Those steps write seller, buyer and logo values into instance fields
 * that later steps read, so the QR JSON and the logos used by print depend on getTextToPrint
 * running first, and print runs it on a background task with the printer switched to an Arabic
 * code page.
 */
package com.renroza.salesdiary.bixolon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Base64;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.print.PrintHelper;
import com.renroza.salesdiary.print.PrintWebView;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds everything for one order's print-out: the values passed to the constructor, the rows it
 * loads, and a large set of mutable seller, buyer and document fields. The text builders fill
 * these fields and later steps read them. Because the fields carry state from one call to the
 * next, an instance reflects whatever its last build left behind. Each new build overwrites only
 * the fields its own branch touches.
 */
public class PrintBixolonData {
    /**
     * Product block for the fixed layouts. ShowProducts and ShowProductsFourInch reset it to empty
     * and fill it, and the matching generate method then places it between the header and the
     * totals. The static getCustomProduct has a local variable with the same name and never reads
     * or writes this field.
     */
    private String product_text;
    /**
     * Only its size is read, as the item count in the QR JSON and in the $$order.items_count
     * placeholder. The printed lines come from productslist, which the constructor loads from the
     * database.
     */
    ArrayList<Products> productList;
    /**
     * Printed as given on both fixed layouts and substituted for $$order.salesman in templates.
     */
    String salesman;
    /**
     * Printed after "Retailer :" on both fixed layouts. Templates use customer_name instead, which
     * comes from the buyer row resolved in getShareDataFromTemplate.
     */
    String cusomer_name;
    /**
     * Formatted with a month-first, 12-hour pattern on the fixed layouts. Templates take their
     * date from the order row's date_order instead.
     */
    Date time;
    /**
     * Key used by the constructor to load the order header and to find the numeric order id for
     * the line query.
     */
    String ordermid;
    double taxpercent;
    Context context;
    /**
     * total, subtotal and TaxAmount arrive as text. total and TaxAmount are parsed by
     * MathHelper.roundConfig for the QR and template amounts, while total and subtotal are printed
     * as given after left padding to 13 characters.
     */
    String type, total,subtotal;
    /**
     * A TreeMap, so tax lines print in key order. Entries whose value rounds to exactly zero are
     * left out of the print-out.
     */
    TreeMap<String, Double> taxes;
    /**
     * Four groups of seller fields. supplier_* holds the distributor, or on the fixed layouts
     * whichever seller those generators resolve. parent_supplier_* holds the distributor's own
     * supplier, invoice_supplier_* holds the order's invoicing party, and company_supplier_* holds
     * the company partner. All start as empty strings, so a template placeholder whose row lacks
     * that field is replaced by nothing.
     */
    String invoicenumber, retailergst = "", statuory_info = "", supplier_code = "", supplier_email = "", supplier_phone = "", website = "", supplier_street = "", supplier_street2 = "", supplier_city = "", supplier_pin = "", supplier_license = "", supplier_license2 = "", supplier_license3 = "", supplier_name = "", supplier_gst = "", supplier_fssai = "", supplier_arabic_name = "", parent_supplier_code = "", parent_supplier_email = "",
            parent_supplier_phone = "", parent_supplier_street = "", parent_supplier_street2 = "", parent_supplier_city = "", parent_supplier_fssai = "", parent_supplier_pin = "", parent_supplier_license = "", parent_supplier_license2 = "", parent_supplier_gstn = "", parent_supplier_license3 = "", parent_supplier_name = "", parent_supplier_statuory_info = "",parent_supplier_arabic_name = "", parent_supplier_gst = "",
            invoice_supplier_code = "", invoice_supplier_email = "", invoice_supplier_phone = "", invoice_supplier_street = "", invoice_supplier_street2 = "", invoice_supplier_city = "", invoice_supplier_fssai = "", invoice_supplier_pin = "", invoice_supplier_license = "", invoice_supplier_license2 = "", invoice_supplier_gstn = "", invoice_supplier_license3 = "", invoice_supplier_name = "", invoice_supplier_statuory_info = "", invoice_supplier_arabic_name = "",
            company_supplier_code = "", company_supplier_email = "", company_supplier_phone = "", company_supplier_street = "", company_supplier_street2 = "", company_supplier_city = "", company_supplier_fssai = "", company_supplier_pin = "", company_supplier_license = "", company_supplier_license2 = "", company_supplier_gstn = "", company_supplier_license3 = "", company_supplier_arabic_name = "", company_supplier_name = "",company_supplier_statuory_info = "";
    /**
     * Set only by getShareDataFromTemplate, and only when the template names the matching logo
     * placeholder. print reads them and prints at most one of them above the text.
     */
    Bitmap parent_supplier_logo=null,company_supplier_logo=null,invoice_supplier_logo=null,supplier_logo=null;
    /**
     * Printed as a negative Discount line, and only when above zero.
     */
    double vps_discount;
    /**
     * Replaced by the constructor argument. Each entry that rounds above zero prints as a negative
     * line labelled with its key.
     */
    TreeMap<String, Double> discount=new TreeMap<>();
    /**
     * Id of the distributor row that both the fixed layouts and the templates use as the default
     * seller.
     */
    int distid;
    /**
     * Row caches. orderObj is the order header loaded by the constructor and never reloaded.
     * distributorRow, companyrow and sellerRow are reloaded by whichever builder runs, so their
     * contents depend on the last call.
     */
    OEDataRow distributorRow=null, companyrow=null,orderObj=null,sellerRow=null;
    /**
     * routename prints as the route or beat plan, orderno as the order number, and retaileraddress
     * as the line under the retailer name on the fixed layouts.
     */
    String routename, orderno, retaileraddress;
    /**
     * Order lines loaded in the constructor. Lines with a zero quantity are excluded, but lines
     * with negative quantities are kept.
     */
    List<OEDataRow> productslist;
    /**
     * order_type is "S", "T" or any other value, which is treated as primary and looked up as "P".
     * printerType "share" leaves out the QR markup on the fixed layouts and the template QR image
     * in print.
     */
    String order_type,TaxAmount,printerType;
    /**
     * Filled only by generateFourInchPrintText. Each one is added to the QR JSON only when it is
     * non-empty.
     */
    String seller_upi_id="",seller_code="",seller_pan="";

    String DocNo ="";
    /**
     * Set by getShareDataFromTemplate as day-first text and substituted for $$order.date.
     */
    String DocDt="";
    /**
     * Local time part of date_order, substituted for $$order.time.
     */
    String DocTime="";
    /**
     * The order row's order_type, substituted for $$order.order_type.
     */
    String DocTyp="";
    String Issuer="";
    /**
     * Current user's company key, substituted for $$company.key.
     */
    String CKey="";
    /**
     * Rounded totals from the order's config_json. They are reset to empty on each template build,
     * so a missing key prints blank rather than a stale value.
     */
    String orderWeight="";
    String orderVolume="";
    /**
     * The order's po value, substituted for $$po_number.
     */
    String PoNo="";
    /**
     * customer_* values come from the buyer row picked in getShareDataFromTemplate. That row is
     * the invoice contact when it differs from the partner, and the partner itself otherwise.
     */
    String customer_name="";
    String customer_arabic_name="";
    String customer_code="";
    String customer_gst="";
    String customer_upi="";
    String customer_pan="";
    String customer_email="";
    String customer_phone="";
    String customer_street="";
    String customer_street2="";
    String customer_city="";
    String customer_pin="";
    String customer_fssai="";
    /**
     * Size of productList, shown by $$order.items_count.
     */
    int Items;
    double TotVal;
    double TaxAmt;

    /**
     * Stores the remaining arguments as given, then uses order_type to choose which pair of order
     * and order-line tables to read. Objects.requireNonNull makes construction fail with a
     * NullPointerException when ComboCartObject finds no order for ordermid. In that case no
     * half-built object reaches the caller.
     */
    public PrintBixolonData(ArrayList<Products> productList, String salesman, String cusomer_name, Date tim, String ordermid, double taxpercent, Context context, String type, String total, String subtotal, TreeMap<String, Double> taxes, String invoicenumber, String retailergst, int distid, String orderno, String routename, String retaileraddress, TreeMap<String, Double> discount, double vps_discount, String order_type,String TaxAmount,String printerType) throws Exception {
        this.productList = productList;
        this.cusomer_name = cusomer_name;
        time = tim;
        this.salesman = salesman;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        this.total = total;
        this.subtotal= subtotal;
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distid;
        this.orderno = orderno;
        this.routename = routename;
        this.retaileraddress = retaileraddress;
        this.discount = discount;
        this.vps_discount = vps_discount;
        this.order_type = order_type;
        this.TaxAmount=TaxAmount;
        this.printerType=printerType;

        // The comparison ignores case, so "s" and "S" both select the sales tables. Any value
        // other than S or T falls to the primary tables and is looked up with type "P".
        if (order_type.equalsIgnoreCase("S")) {
            // orderObj is selected directly by ordermid. The line query needs the numeric id,
            // which is read from the row that ComboCartObject returns.
            orderObj = new OrdersDB(context).select(ordermid);
            OEDataRow order= Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context,ordermid,"S"));
            // Only lines whose product_uom_qty is non-zero are kept. The id is passed as a bound
            // argument built as a string.
            productslist=new OrderItemDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{"" + order.getInt("id")});
        } else if (order_type.equalsIgnoreCase("T")) {
            orderObj = new TertiaryOrdersDB(context).select(ordermid);
            OEDataRow order= Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context,ordermid,"T"));
            productslist=new TertiaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{"" + order.getInt("id")});
        } else {
            orderObj = new PrimaryOrdersDB(context).select(ordermid);
            OEDataRow order= Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context,ordermid,"P"));
            productslist=new PrimaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{"" + order.getInt("id")});
        }
    }

    /**
     * Passes this object and the template id to BixolonPrinter.showPrinterSelectionPopup, which
     * takes over choosing the printer. Nothing is printed by this method itself.
     */
    public void printCustom(int template_id) throws Exception {
        BixolonPrinter.showPrinterSelectionPopup(context,this,template_id);
    }

    /**
     * Builds the complete text for one print. A positive template_id fills a stored share
     * template. Zero or less builds one of the two fixed layouts and, for printers other than
     * "share" with feature_print_qrcode installed, appends a qrcode block holding the document
     * JSON.
     */
    public String getTextToPrint(int template_id) throws Exception {
        String text;
        if(template_id > 0){
            // The template text is filled before the product rows are inserted. $$product_list
            // survives that first pass because getShareDataFromTemplate has no rule that matches
            // it.
            OEDataRow print_template=new ShareTemplateDB(context).select(template_id);
            text=getShareDataFromTemplate(print_template.getString("template"))+"\n";
            // Product rows are built only when the template's config_json has a products_list
            // entry.
            if(print_template.hasField("config_json") && print_template.getJSON("config_json").has("products_list")){
                // The products_list row template is stored URL-encoded under config_json. It is
                // decoded as UTF-8 before getCustomProduct repeats it once for each order line.
                String product_row_template= URLDecoder.decode(print_template.getJSON("config_json").getJSONObject("products_list").get("data").toString(),"UTF-8");
                String product_text=getCustomProduct(context,product_row_template,productslist);
                // Rows are inserted only where $$product_list appears. A template without that
                // marker prints no product rows, even though they were built.
                if(text.contains("$$product_list")){
                    text=text.replace("$$product_list",product_text);
                }
            }
            // Runs after the rows are inserted, so literal \n markers inside the row template also
            // become real line breaks.
            text=addNewLine(text);

            // The marker is removed from the text. For templates, print draws the QR separately as
            // an image.
            if(text.contains("$$qr_code")){
                text=text.replace("$$qr_code","");
            }
        }else{
            // feature_print_four_inch selects the wide layout. Otherwise the narrow layout is
            // built.
            if (ModulesConfig.IsInstalled("feature_print_four_inch", context)) {
                // When the order has lines, this call also fills supplier_name, supplier_gst and
                // the seller_* fields through generateFourInchPrintText. The QR JSON below reads
                // those fields, so this call has to come first.
                text = ShowProductsFourInch(context, ordermid);
                // Output sent to share gets no QR markup.
                if (!printerType.equalsIgnoreCase("share")) {
                    if (ModulesConfig.IsInstalled("feature_print_qrcode", context)) {
                        JSONObject object = new JSONObject();
                        SimpleDateFormat DateFor = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat DateFor1 = new SimpleDateFormat("hh:mm aa");
                        // The keys put below are the document fields the QR carries. Amounts go
                        // through MathHelper.roundConfig, and Items is the size of productList.
                        object.put("DocNo", invoicenumber);
                        object.put("DocDt", orderObj.getLocalDate("date_order"));
                        // DocTime keeps the local date-time text from index 10 onward, dropping a
                        // ten-character date prefix. A shorter string would make substring throw.
                        object.put("DocTime", orderObj.getLocalDateTime("date_order").substring(10));
                        object.put("DocTyp", orderObj.getString("order_type"));
                        object.put("TotVal", MathHelper.roundConfig(total).doubleValue());
                        object.put("TaxAmt", MathHelper.roundConfig(TaxAmount).doubleValue());
                        object.put("Items", productList.size());
                        object.put("Issuer", "salesdiary");
                        // CKey is the current user's company key from OEUser.
                        object.put("CKey", OEUser.current(context).getCompanyKey());
                        object.put("SellerName", supplier_name);
                        // Seller tax id, UPI, code and registration number are added only when
                        // non-empty. The tax id and registration number are upper-cased.
                        if (!supplier_gst.equalsIgnoreCase(""))
                            object.put("SellerTaxID", supplier_gst.toUpperCase());
                        if (!seller_upi_id.equalsIgnoreCase(""))
                            object.put("SellerUPI", seller_upi_id);
                        if (!seller_code.equalsIgnoreCase(""))
                            object.put("SellerCode", seller_code);
                        if (!seller_pan.equalsIgnoreCase(""))
                            object.put("SellerRegNo", seller_pan.toUpperCase());
                        // Buyer lookup. When the order's partner_invoice_id differs from its
                        // partner_id, the invoice contact is read: ContactDB for sales orders and
                        // DistributorContactDB otherwise. If that step is skipped or finds
                        // nothing, the partner row is read from RetailerDB or DistributorDB.
                        OEDataRow buyerRow = null;
                        if (orderObj.hasField("partner_id")) {
                            if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                                if (order_type.equalsIgnoreCase("S")) {
                                    buyerRow = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                                } else {
                                    buyerRow = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                                }
                            }
                            if (buyerRow == null) {
                                if (order_type.equalsIgnoreCase("S")) {
                                    buyerRow = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                                } else {
                                    buyerRow = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                                }
                            }
                        }
                        // Without a buyer row the JSON simply has no Buyer keys. When a row
                        // exists, name and code are always written, and the other keys only when
                        // the row has the field.
                        if (buyerRow != null) {
                            object.put("BuyerName", buyerRow.getString("name"));
                            object.put("BuyerCode", buyerRow.getString("code"));
                            if (buyerRow.hasField("gst_id")){
                                object.put("BuyerTaxID", buyerRow.getString("gst_id").toUpperCase());
                            } if (buyerRow.hasField("upi_id")){
                                object.put("BuyerUPI", buyerRow.getString("upi_id"));
                            } if (buyerRow.hasField("pan")){
                                object.put("BuyerRegNo", buyerRow.getString("pan").toUpperCase());
                            }
                        }
                        // The qrcode markup is appended after the receipt text. How it is rendered
                        // is left to the code that prints the text.
                        text += "[C]<qrcode size='20'>" + object.toString() + "</qrcode>";
                    }
                }
            } else {
                // Narrow layout. Its generatePrintText puts its own qrcode block at the head
                // whenever feature_print_qrcode is installed.
                text = ShowProducts(context, ordermid);
                // generatePrintText does not fill seller_upi_id, seller_code or seller_pan. In
                // this path those keys appear only if an earlier build on the same object set
                // them.
                if (!printerType.equalsIgnoreCase("share")) {
                    if (ModulesConfig.IsInstalled("feature_print_qrcode", context)) {
                        JSONObject object = new JSONObject();
                        SimpleDateFormat DateFor = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat DateFor1 = new SimpleDateFormat("hh:mm aa");
                        object.put("DocNo", invoicenumber);
                        object.put("DocDt", orderObj.getLocalDate("date_order"));
                        object.put("DocTime", orderObj.getLocalDateTime("date_order").substring(10));
                        object.put("DocTyp", orderObj.getString("order_type"));
                        object.put("TotVal", MathHelper.roundConfig(total).doubleValue());
                        object.put("TaxAmt", MathHelper.roundConfig(TaxAmount).doubleValue());
                        object.put("Items", productList.size());
                        object.put("Issuer", "salesdiary");
                        object.put("CKey", OEUser.current(context).getCompanyKey());
                        object.put("SellerName", supplier_name);
                        if (!supplier_gst.equalsIgnoreCase(""))
                            object.put("SellerTaxID", supplier_gst.toUpperCase());
                        if (!seller_upi_id.equalsIgnoreCase(""))
                            object.put("SellerUPI", seller_upi_id);
                        if (!seller_code.equalsIgnoreCase(""))
                            object.put("SellerCode", seller_code);
                        if (!seller_pan.equalsIgnoreCase(""))
                            object.put("SellerRegNo", seller_pan.toUpperCase());
                        OEDataRow buyerRow = null;
                        if (orderObj.hasField("partner_id")) {
                            if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                                if (order_type.equalsIgnoreCase("S")) {
                                    buyerRow = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                                } else {
                                    buyerRow = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                                }
                            }
                            if (buyerRow == null) {
                                if (order_type.equalsIgnoreCase("S")) {
                                    buyerRow = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                                } else {
                                    buyerRow = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                                }
                            }
                        }
                        if (buyerRow != null) {
                            object.put("BuyerName", buyerRow.getString("name"));
                            object.put("BuyerCode", buyerRow.getString("code"));
                            if (buyerRow.hasField("gst_id")){
                                object.put("BuyerTaxID", buyerRow.getString("gst_id").toUpperCase());
                            } if (buyerRow.hasField("upi_id")){
                                object.put("BuyerUPI", buyerRow.getString("upi_id"));
                            } if (buyerRow.hasField("pan")){
                                object.put("BuyerRegNo", buyerRow.getString("pan").toUpperCase());
                            }
                        }
                        text += "[C]<qrcode size='20'>" + object.toString() + "</qrcode>";
                    }
                }
            }
        }
        return text;
    }

    /**
     * Expands the row template once per order line and returns the concatenation. Each pass
     * appends a fresh copy and then replaces placeholders across the whole accumulated text.
     * Because placeholders filled in earlier copies are already gone, the replacements land in the
     * newest copy. An empty list returns an empty string.
     */
    public static String getCustomProduct(Context context,String product_row_template,List<OEDataRow> productslist) throws Exception {
        String product_text="";
        if (productslist.size() > 0) {
            for (OEDataRow orderItem : productslist) {
                // All per-line values are declared inside the loop, so nothing leaks from one line
                // into the next.
                String focproductcode = "", productName = "", default_code = "", price_tax = "", price_total = "", hsn = "", mrp = "", price_unit = "", cess_rate = "", igst_rate = "", vat_rate = "", cgst_rate = "", sgst_rate = "";
                double cgst_amount = 0, sgst_amount = 0, igst_amount = 0, cess_amount = 0, vat_amount = 0;

                String product_uom_qty = "",product_uom = "";

                // Each order line gets its own copy of the row template
                product_text = product_text.concat(product_row_template);
                // For a free-of-charge line, every line is scanned for the one whose product_id
                // display value equals this line's foc_product_id value. The first match supplies
                // its default_code and ends the scan. Any exception during the scan records "ERR"
                // instead.
                if (orderItem.getBoolean("foc")) {
                    for (OEDataRow orderItemRight : productslist) {
                        try {
                            if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(orderItemRight.getM2ORecord("product_id").getValue())) {
                                focproductcode = OEM2ORecord.CheckMany2OneFieldData(orderItemRight, "product_id", "default_code");
                                break;
                            } else
                                focproductcode = "";
                        } catch (Exception ex) {
                            focproductcode = "ERR";
                            break;
                        }
                    }
                } else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged") && orderItem.hasField("foc_product_id") && orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                    focproductcode = OEM2ORecord.CheckMany2OneFieldData(orderItem, "foc_product_id", "default_code");
                } else
                    focproductcode = "";
                // A found code is shown in brackets after the line's own code. For example, own
                // code A1 with linked code B2 gives "A1 (B2)".
                if (focproductcode.equalsIgnoreCase(""))
                    default_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code");
                else
                    default_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code") + " (" + focproductcode + ")";
                productName = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                // The product row is read once per line, for mrp and for attribute_json. mrp stays
                // empty when the row lacks the field.
                OEDataRow product = new ProductsDB(context).select(orderItem.getM2ORecord("product_id").getID());
                if (product.hasField("mrp"))
                    mrp = product.getString("mrp");
                else
                    mrp = "";

                // Line tax and line total are rounded through MathHelper.roundFloat before they
                // are turned into text.
                price_tax = String.valueOf(MathHelper.roundFloat(orderItem.getFloat("price_tax")));
                price_total = String.valueOf(MathHelper.roundFloat(orderItem.getFloat("price_total")));
                hsn = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "hsn");
                // fixed_cost is added on top of the discounted unit price computed below. It stays
                // 0 when the line lacks the field.
                double fixed_cost=0;
                if (orderItem.hasField("fixed_cost"))
                    fixed_cost=orderItem.getDouble("fixed_cost");
                float orderVolume=0;
                float orderWeight=0;
                // totalVolume and totalWeight come from the line's own config_json. A value that
                // is present but not numeric aborts the whole build through a RuntimeException.
                if (orderItem.hasField("config_json"))
                {
                    JSONObject config_json=orderItem.getJSON("config_json");
                    if (config_json.has("totalVolume")){
                        try {
                            orderVolume = (float) config_json.getDouble("totalVolume");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if (config_json.has("totalWeight")){
                        try {
                            orderWeight = (float) config_json.getDouble("totalWeight");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // basic_rate starts as the absolute unit price and is reduced only when the line's
                // tax master includes tax in the price. A fixed-type tax is subtracted, so 105
                // with amount 5 gives 100. A percentage is divided out, so 118 with amount 18
                // gives 118 / 1.18 = 100.
                double customerTax=0;
                double inclusive_price=Math.abs(orderItem.getDouble("price_unit"));
                double companyTax=Math.abs(orderItem.getDouble("price_unit"));
                if(orderItem.hasField("taxmaster_id") ) {
                    Integer taxmaster_id = orderItem.getM2ORecord("taxmaster_id").getID();
                    OEDataRow row_tax = new TaxMasterDB(context).select(taxmaster_id);
                    if (row_tax != null && row_tax.hasField("amount") && row_tax.hasField("price_include") && row_tax.getBoolean("price_include")) {
                        if(row_tax.hasField("amount_type") && row_tax.getString("amount_type").equalsIgnoreCase("fixed"))
                            inclusive_price=companyTax - row_tax.getDouble("amount");
                        else
                            inclusive_price=companyTax/ ((row_tax.getDouble("amount") / 100)+1);
                    }
                }
                // Unit price after the percentage discount, plus fixed_cost, rounded to two
                // places. For example, 200 with discount 10 and no fixed cost gives 200 - 20 + 0 =
                // 180.
                price_unit = String.valueOf(MathHelper.round(orderItem.getDouble("price_unit") - orderItem.getDouble("price_unit") * orderItem.getDouble("discount") / 100 + fixed_cost,2));
                product_uom_qty = orderItem.getString("product_uom_qty");
                // Unit of measure display value from the line's product_uom relation.
                product_uom = OEM2ORecord.CheckMany2OneFieldData(orderItem,"product_uom");
                // tax_notes values look like "<amount>(<rate>)"
                if (orderItem.hasField("tax_notes")) {
                    // Each key is matched by substring, checked in the order CGST, SGST, IGST,
                    // VAT, CESS. A later key of the same kind overwrites the earlier amount and
                    // rate. For a value such as "9.00(9%)", the split on "(" gives amount 9.0 and,
                    // after dropping ")", rate "9%".
                    JSONObject tax_notes_json = new JSONObject(orderItem.getString("tax_notes"));
                    if(tax_notes_json.length()>0)
                    {
                        for (int j = 0; j < tax_notes_json.names().length(); j++) {
                            if (tax_notes_json.names().get(j).toString().contains("CGST")) {
                                String[] cgst = tax_notes_json.getString(tax_notes_json.names().get(j).toString()).split("\\(");
                                if (cgst.length > 0) {
                                    cgst_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) {
                                        cgst_rate = cgst[1].replace(")","");
                                    }
                                } else
                                    cgst_amount = 0;
                            } else if (tax_notes_json.names().get(j).toString().contains("SGST")) {
                                String[] sgst = tax_notes_json.getString(tax_notes_json.names().get(j).toString()).split("\\(");
                                if (sgst.length > 0) {
                                    sgst_amount = Double.parseDouble(sgst[0]);
                                    if (sgst.length > 1) {
                                        sgst_rate = sgst[1].replace(")","");
                                    }
                                } else
                                    sgst_amount = 0;
                            } else if (tax_notes_json.names().get(j).toString().contains("IGST")) {
                                String[] igst = tax_notes_json.getString(tax_notes_json.names().get(j).toString()).split("\\(");
                                if (igst.length > 0) {
                                    igst_amount = Double.parseDouble(igst[0]);
                                    if (igst.length > 1) {
                                        igst_rate = igst[1].replace(")","");
                                    }
                                } else
                                    igst_amount = 0;
                            } else if (tax_notes_json.names().get(j).toString().contains("VAT")) {
                                String[] vat = tax_notes_json.getString(tax_notes_json.names().get(j).toString()).split("\\(");
                                if (vat.length > 0) {
                                    vat_amount = Double.parseDouble(vat[0]);
                                    if (vat.length > 1) {
                                        vat_rate = vat[1].replace(")","");
                                    }
                                } else
                                    vat_amount = 0;
                            } else if (tax_notes_json.names().get(j).toString().contains("CESS")) {
                                String[] cess = tax_notes_json.getString(tax_notes_json.names().get(j).toString()).split("\\(");
                                if (cess.length > 0) {
                                    cess_amount = Double.parseDouble(cess[0]);
                                    if (cess.length > 1) {
                                        cess_rate = cess[1].replace(")","");
                                    }
                                } else
                                    cess_amount = 0;
                            } else {
                                // Keys that match none of the named taxes are summed into
                                // customerTax, which feeds unit_tax only.
                                String sgst[] = tax_notes_json.getString(tax_notes_json.names().get(j).toString()).split("\\(");
                                if (sgst.length > 0) {
                                    customerTax += Double.parseDouble(sgst[0]);
                                } else
                                    customerTax = 0;
                            }
                        }
                    } else {
                        // An empty tax_notes object leaves every rate blank and every amount zero,
                        // which the rate placeholders below print as "0%".
                        cgst_rate = "";
                        sgst_rate = "";
                        igst_rate = "";
                        cess_rate = "";
                        vat_rate = "";
                        cgst_amount = 0;
                        sgst_amount = 0;
                        igst_amount = 0;
                        cess_amount = 0;
                        vat_amount = 0;
                        customerTax = 0;
                    }
                } else{
                    cgst_rate = "";
                    sgst_rate = "";
                    igst_rate = "";
                    cess_rate = "";
                    vat_rate = "";
                    cgst_amount = 0;
                    sgst_amount = 0;
                    igst_amount = 0;
                    cess_amount = 0;
                    vat_amount = 0;
                    customerTax = 0;
                }

                // scheme_discount falls back to 0 when the line has no such field.
                Double scheme_discount = orderItem.hasField("scheme_discount") ? orderItem.getDouble("scheme_discount") : 0;

                double sale_rate=0;
                double unit_discount=0;
                double discount_value=0;
                double unit_tax=0;
                // Per-unit figures are computed only for a positive quantity, so zero or negative
                // quantities leave them at 0 and no division by zero occurs. With price_subtotal
                // 450, price_unit 100, quantity 5 and taxes totalling 81, this gives sale_rate 90,
                // discount_value 500 - 450 = 50 and unit_tax 16.2.
                if(orderItem.getInt("product_uom_qty")>0)
                {
                    sale_rate=orderItem.getDouble("price_subtotal")/Math.abs(orderItem.getInt("product_uom_qty"));
                    unit_discount=scheme_discount/Math.abs(orderItem.getInt("product_uom_qty"));
                    discount_value=(orderItem.getDouble("price_unit") *Math.abs(orderItem.getInt("product_uom_qty")))-orderItem.getDouble("price_subtotal");
                    unit_tax=(cgst_amount + sgst_amount + igst_amount + cess_amount + vat_amount + customerTax)/Math.abs(orderItem.getInt("product_uom_qty"));
                }
                // Every placeholder goes through addSpaceFromLength, so a template can fix a
                // column's width with a "**lengthNN" suffix after the key.
                if (product_text.contains("$$product.code"))
                    product_text = addSpaceFromLength("$$product.code", default_code,product_text);
                // The subtotal and non-GST subtotal placeholders print absolute rounded values, so
                // return lines with negative amounts show without a sign.
                if (product_text.contains("$$product.price_subtotal"))
                    product_text = addSpaceFromLength("$$product.price_subtotal", "" + Math.abs(MathHelper.roundFloat(orderItem.getFloat("price_subtotal"))),product_text);
                if (product_text.contains("$$product.price_non_gst_subtotal"))
                    product_text = addSpaceFromLength("$$product.price_non_gst_subtotal","" + Math.abs(MathHelper.roundFloat(orderItem.getFloat("price_total"))),product_text);
                if (product_text.contains("$$product.name"))
                    product_text = addSpaceFromLength("$$product.name", productName,product_text);
                if (product_text.contains("$$product.mrp"))
                    product_text = addSpaceFromLength("$$product.mrp", mrp,product_text);
                if (product_text.contains("$$product.price_tax"))
                    product_text = addSpaceFromLength("$$product.price_tax", price_tax,product_text);
                if (product_text.contains("$$product.price_total"))
                    product_text = addSpaceFromLength("$$product.price_total", price_total,product_text);
                if (product_text.contains("$$product.hsn"))
                    product_text = addSpaceFromLength("$$product.hsn", hsn,product_text);
                if (product_text.contains("$$product.price_unit"))
                    product_text = addSpaceFromLength("$$product.price_unit", price_unit,product_text);
                if (product_text.contains("$$product.product_uom"))
                    product_text = addSpaceFromLength("$$product.product_uom", product_uom,product_text);
                if (product_text.contains("$$product.qty"))
                    product_text = addSpaceFromLength("$$product.qty", product_uom_qty,product_text);
                // discount_value has to be replaced before the plain $$product.discount check
                // further down. That key is a prefix of this one and would otherwise leave
                // "_value" behind.
                if (product_text.contains("$$product.discount_value"))
                    product_text = addSpaceFromLength("$$product.discount_value", ""+Math.abs(MathHelper.roundFloat((float) discount_value)),product_text);
                // basic_rate prints the tax-stripped inclusive_price, while non_gst_basic_rate
                // prints the absolute unit price unchanged.
                if (product_text.contains("$$product.basic_rate"))
                    product_text = addSpaceFromLength("$$product.basic_rate", ""+MathHelper.roundConfig(""+inclusive_price),product_text);
                if (product_text.contains("$$product.non_gst_basic_rate"))
                    product_text = addSpaceFromLength("$$product.non_gst_basic_rate", ""+MathHelper.roundConfig(""+Math.abs(orderItem.getDouble("price_unit"))),product_text);
                if (product_text.contains("$$product.cgst_amount"))
                    product_text = addSpaceFromLength("$$product.cgst_amount", "" + cgst_amount,product_text);
                // An empty rate prints as "0%". A found rate prints as parsed, for example "9%".
                if (product_text.contains("$$product.cgst_rate"))
                    product_text = addSpaceFromLength("$$product.cgst_rate", (cgst_rate.equalsIgnoreCase("")?"0%":cgst_rate) + "",product_text);
                if (product_text.contains("$$product.sgst_amount"))
                    product_text = addSpaceFromLength("$$product.sgst_amount", "" + sgst_amount,product_text);
                if (product_text.contains("$$product.sgst_rate"))
                    product_text = addSpaceFromLength("$$product.sgst_rate", (sgst_rate.equalsIgnoreCase("")?"0%":sgst_rate) + "",product_text);
                if (product_text.contains("$$product.igst_amount"))
                    product_text = addSpaceFromLength("$$product.igst_amount", "" + igst_amount,product_text);
                if (product_text.contains("$$product.igst_rate"))
                    product_text = addSpaceFromLength("$$product.igst_rate", (igst_rate.equalsIgnoreCase("")?"0%":igst_rate) + "",product_text);
                if (product_text.contains("$$product.cess_amount"))
                    product_text = addSpaceFromLength("$$product.cess_amount", "" + cess_amount,product_text);
                if (product_text.contains("$$product.cess_rate"))
                    product_text = addSpaceFromLength("$$product.cess_rate", (cess_rate.equalsIgnoreCase("")?"0%":cess_rate) + "",product_text);
                if (product_text.contains("$$product.vat_amount"))
                    product_text = addSpaceFromLength("$$product.vat_amount", "" + vat_amount,product_text);
                if (product_text.contains("$$product.vat_rate"))
                    product_text = addSpaceFromLength("$$product.vat_rate", (vat_rate.equalsIgnoreCase("")?"0%":vat_rate) + "",product_text);
                // sale_rate, unit_discount and unit_tax are the per-unit figures from above. They
                // print as 0 for lines without a positive quantity.
                if (product_text.contains("$$product.sale_rate"))
                    product_text = addSpaceFromLength("$$product.sale_rate", ""+Math.abs(MathHelper.roundFloat((float) sale_rate)),product_text);
                if (product_text.contains("$$product.unit_discount"))
                    product_text = addSpaceFromLength("$$product.unit_discount", ""+unit_discount,product_text);
                if (product_text.contains("$$product.unit_tax"))
                    product_text = addSpaceFromLength("$$product.unit_tax", ""+unit_tax,product_text);
                // $$product.discount is the line's discount field as a rounded absolute value,
                // which is distinct from discount_value above.
                if (product_text.contains("$$product.discount"))
                    product_text = addSpaceFromLength("$$product.discount", ""+ Math.abs(MathHelper.roundFloat(orderItem.getFloat("discount"))),product_text);
                // Reads scheme_discount straight from the line through getFloat, separately from
                // the fallback used for unit_discount.
                if (product_text.contains("$$product.scheme_discount"))
                    product_text = addSpaceFromLength("$$product.scheme_discount", ""+ Math.abs(MathHelper.roundFloat(orderItem.getFloat("scheme_discount"))),product_text);
                // Weight and volume come from the line's config_json totals and default to 0 when
                // absent.
                if (product_text.contains("$$product.weight"))
                    product_text = addSpaceFromLength("$$product.weight", ""+ Math.abs(MathHelper.roundFloat(orderWeight)),product_text);
                if (product_text.contains("$$product.volume"))
                    product_text = addSpaceFromLength("$$product.volume", ""+ Math.abs(MathHelper.roundFloat(orderVolume)),product_text);


                // Keys of the form ##product.attribute.<word> are looked up in the product's
                // attribute_json by their last dot-separated part, and missing keys become empty.
                // The matcher scans the text as it was when the matcher was created, so
                // replacements made inside the loop do not disturb it.
                Pattern pattern = Pattern.compile("##product.attribute.\\w+");
                Matcher matcher = pattern.matcher(product_text);
                while (matcher.find()) {
                    String row[] = matcher.group().split("\\.");
                    String key = row[row.length - 1];
                    if (product.hasField("attribute_json") && product.getJSON("attribute_json").has(key)) {
                        String value = product.getJSON("attribute_json").get(key).toString();
                        product_text = addSpaceFromLength("##product.attribute." + key, value,product_text);
                    } else {
                        product_text = addSpaceFromLength("##product.attribute." + key, "",product_text);
                    }
                }
            }
        }
        return product_text;
    }
    
    /**
     * Builds the narrow product block into product_text, one entry per line, and then has
     * generatePrintText wrap it. When there are no lines it returns an empty string without
     * building the header or the totals.
     */
    private String ShowProducts(Context context, String ordermid) throws Exception {
        String total_text="";
        product_text = "";
        if (productslist.size() > 0) {
            int i = 1;
            for (OEDataRow orderItem : productslist) {
                // Same free-of-charge code lookup as in getCustomProduct.
                String focproductcode = "";
                if (orderItem.getBoolean("foc")) {
                    for (OEDataRow orderItemRight : productslist) {
                        try {
                            if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(orderItemRight.getM2ORecord("product_id").getValue())) {
                                focproductcode = OEM2ORecord.CheckMany2OneFieldData(orderItemRight, "product_id", "default_code");
                                break;
                            } else
                                focproductcode = "";
                        } catch (Exception ex) {
                            focproductcode = "ERR";
                            break;
                        }
                    }
                } else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged") && orderItem.hasField("foc_product_id") && orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                    focproductcode = OEM2ORecord.CheckMany2OneFieldData(orderItem, "foc_product_id", "default_code");
                } else
                    focproductcode = "";

                String product_code;
                if (focproductcode.equalsIgnoreCase(""))
                    product_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code");
                else
                    product_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code") + " (" + focproductcode + ")";

                String item_text = "";
                // Label rules: code only gives "[code]", name only gives the name with any linked
                // code in brackets, and both give "[code] name". When neither feature is installed
                // the label falls back to "[code]".
                if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                    item_text = "\n[" + product_code + "]";

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        if (focproductcode.equalsIgnoreCase(""))
                            item_text = "\n" + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                        else
                            item_text = "\n" + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name") + " (" + focproductcode + ")";
                    } else
                        item_text = item_text + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                }
                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context))
                    item_text = "\n[" + product_code + "]";

                // Second row: quantity, unit of measure, then "@" and the discounted unit price
                // rounded to two places. For example, a price of 200 with discount 10 shows 180.
                item_text = item_text + "\n" + orderItem.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_uom") + "  @ " + MathHelper.round(orderItem.getDouble("price_unit") - orderItem.getDouble("price_unit") * orderItem.getDouble("discount") / 100, 2);
                // The product row is read again each time the MRP line is shown.
                if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                    String mrp = new ProductsDB(context).select(orderItem.getM2ORecord("product_id").getID()).getString("mrp");
                    item_text = item_text + "\nMrp : " + mrp;
                }
                // The tax line is printed only when feature_hide_product_tax is installed.
                if (ModulesConfig.IsInstalled("feature_hide_product_tax", context))
                    item_text = item_text + "\nTax : " + MathHelper.roundFloat(orderItem.getFloat("price_tax"));
                // Each entry ends with the line total and a newline, followed by an HSN row when
                // the product has a code.
                item_text = item_text + "\nPrice : " + MathHelper.roundFloat(orderItem.getFloat("price_total")) + "\n";
                String hsncode = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "hsn");
                // Empty, null and the literal text "null" all count as having no HSN code.
                if (hsncode != null && !hsncode.equalsIgnoreCase("") && !hsncode.equalsIgnoreCase("null")) {
                    try {
                        item_text = item_text + "HSN : " + hsncode + "\n";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Entries are appended in the order the lines were loaded.
                product_text = product_text + item_text;
                i = i + 1;
            }
            // After the loop, i is one past the line count, so the footer is built once the block
            // is complete.
            if (i == productslist.size() + 1) {
                total_text = generatePrintText();
            }
        }
        return total_text;
    }

    // Replaces key with value; "<key>**lengthNN" pads or wraps the value to a column of NN characters
    private static String addSpaceFromLength(String key, String value, String text) {
        String result;
        if (text.contains(key + "**length")) {
            String length_key = key + "**length";
            // The width is exactly the two characters after "**length". For example,
            // "$$product.name**length20" gives 20, while a single digit followed by some other
            // character fails in parseInt.
            String length_text = text.substring(text.indexOf(length_key) + length_key.length(), text.indexOf(length_key) + length_key.length() + 2);
            int length = Integer.parseInt(length_text);
            String formatted;
            // Longer values are cut into full-width chunks on separate lines, and the last chunk
            // is padded. With width 5 and value ABCDEFGHIJKL this gives ABCDE, then FGHIJ, then KL
            // followed by three spaces.
            if (value.length() > length) {
                int line = 0;
                boolean done = false;
                formatted = "";
                do {
                    if (line == 0) {
                        formatted = value.substring(0, length);
                        value = value.substring(length);
                    } else if (value.length() > length) {
                        formatted = formatted + "\n" + value.substring(0, length);
                        value = value.substring(length);
                    } else {
                        // A remainder exactly as wide as the column gets no padding. For width 5
                        // and ABCDEFGHIJ the result is ABCDE and FGHIJ on two lines.
                        if (value.length() == length)
                            formatted = formatted + "\n" + value.substring(0, length);
                        else
                            formatted = formatted + "\n" + value + addSpace(length - value.length());
                        value = "";
                        done = true;
                    }
                    line++;
                } while (!done);
            } else {
                // Shorter values are padded on the right. For example, AB at width 5 becomes AB
                // followed by three spaces.
                formatted = value + addSpace(length - value.length());
            }
            // The whole marker (the key, "**length" and the two digits) is replaced everywhere it
            // appears. An occurrence of the bare key without a width is not replaced by this call.
            result = text.replace(length_key + length_text, formatted);
        } else {
            // Without a width marker, every occurrence of the key is replaced by the value as is.
            result = text.replace(key, value);
        }
        return result;
    }

    /**
     * Resolves the seller shown on the narrow receipt, then lays out the header, the product block
     * and the totals. The seller comes from the first branch that applies: the distributor under
     * feature_print_distributor, its supplier under feature_print_parent_distributor when
     * supplier_id is set, the order's invoice supplier when the order has inv_supplier_id, and
     * otherwise the company partner. Failures in that lookup are only logged, so the receipt still
     * prints with whatever fields were set.
     */
    private String generatePrintText() {
        StringBuilder info = new StringBuilder();
        try {
            // distributorRow is kept in the field because the "Supplier :" line further down
            // prints its name.
            distributorRow = new DistributorDB(context).select(distid);
            if (ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                try {
                    if (distributorRow.hasField("email") && distributorRow.get("email") != null)
                        supplier_email = distributorRow.getString("email");
                    if (distributorRow.hasField("phone") && distributorRow.get("phone") != null)
                        supplier_phone = distributorRow.getString("phone");
                    // Phone falls back to mobile when it is empty, null or the text "null".
                    if (supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) {
                        if (distributorRow.hasField("mobile")  && distributorRow.get("mobile") != null) {
                            supplier_phone = distributorRow.getString("mobile");
                        }
                    }
                    if (distributorRow.hasField("street") && distributorRow.get("street") != null)
                        supplier_street = distributorRow.getString("street");
                    if (distributorRow.hasField("street2") && distributorRow.get("street2") != null)
                        supplier_street2 = distributorRow.getString("street2");
                    if (distributorRow.hasField("city") && distributorRow.get("city") != null)
                        supplier_city = distributorRow.getString("city");
                    if (distributorRow.hasField("zip") && distributorRow.get("zip") != null)
                        supplier_pin = distributorRow.getString("zip");
                    if (distributorRow.hasField("name") && distributorRow.get("name") != null)
                        supplier_name = distributorRow.getString("name");
                    if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null)
                        supplier_gst = distributorRow.getString("gst_id");
                    if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null)
                        supplier_fssai = distributorRow.getString("fssai");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (ModulesConfig.IsInstalled("feature_print_parent_distributor", context) && distributorRow.hasField("supplier_id") && distributorRow.getM2ORecord("supplier_id").getValue() != null && distributorRow.getM2ORecord("supplier_id").getID() > 0) {
                OEDataRow supplierrow = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
                if (supplierrow == null)
                    supplierrow = distributorRow;
                if (supplierrow.hasField("street"))
                    supplier_street = supplierrow.getString("street");
                if (supplierrow.hasField("street2"))
                    supplier_street2 = supplierrow.getString("street2");
                if (supplierrow.hasField("city"))
                    supplier_city = supplierrow.getString("city");
                if (supplierrow.hasField("name"))
                    supplier_name = supplierrow.getString("name");
                if (supplierrow.hasField("mobile"))
                    supplier_phone = supplierrow.getString("mobile");
                else if (supplierrow.hasField("phone"))
                    supplier_phone = supplierrow.getString("phone");
                if (supplierrow.hasField("email"))
                    supplier_email = supplierrow.getString("email");
                if (supplierrow.hasField("fssai"))
                    supplier_fssai = supplierrow.getString("fssai");
                if (supplierrow.hasField("license"))
                    supplier_license = supplierrow.getString("license");
                if (supplierrow.hasField("license2"))
                    supplier_license2 = supplierrow.getString("license2");
                if (supplierrow.hasField("license3"))
                    supplier_license3 = supplierrow.getString("license3");
                if (supplierrow.hasField("gst_id"))
                    supplier_gst = supplierrow.getString("gst_id").toUpperCase();
                if (supplierrow.hasField("zip"))
                    supplier_pin = supplierrow.getString("zip");
                if (supplierrow.hasField("print_text"))
                    statuory_info = supplierrow.getString("print_text");
            } else {
                // Invoice-supplier branch. It starts from the distributor and switches to the
                // distributor's supplier when role_vansales is installed. It switches again to the
                // order's inv_supplier_id (first as a distributor contact, then as a supplier)
                // when that id differs from distid, and a missing row at the end falls back to the
                // distributor.
                if(orderObj.hasField("inv_supplier_id"))
                {
                    OEDataRow distrow = new DistributorDB(context).select(distid);
                    OEDataRow supplierrow = distrow;
                    if (ModulesConfig.IsInstalled("role_vansales", context)) {
                        supplierrow=new SupplierDB(context).select(distrow.getM2ORecord("supplier_id").getID());
                    }
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)) {
                        supplierrow = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                        if(supplierrow == null)
                            supplierrow = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));
                    }
                    if (supplierrow == null)
                        supplierrow = distrow;
                    if (supplierrow.hasField("street")) {
                        String localtmp = supplierrow.getString("street");
                        if (localtmp.contains(","))
                            supplier_street = supplierrow.getString("street");
                        else
                            supplier_street = supplierrow.getString("street");
                    }
                    if (supplierrow.hasField("street2")) {
                        String localtmp = supplierrow.getString("street2");
                        if (localtmp.contains(","))
                            supplier_street2 = supplierrow.getString("street2");
                        else
                            supplier_street2 = supplierrow.getString("street2");
                    }
                    if (supplierrow.hasField("city"))
                        supplier_city = supplierrow.getString("city");
                    if (supplierrow.hasField("name"))
                        supplier_name = supplierrow.getString("name");
                    if (supplierrow.hasField("mobile"))
                        supplier_phone = supplierrow.getString("mobile");
                    else if (supplierrow.hasField("phone"))
                        supplier_phone = supplierrow.getString("phone");
                    if (supplierrow.hasField("email"))
                        supplier_email = supplierrow.getString("email");
                    if (supplierrow.hasField("fssai"))
                        supplier_fssai = supplierrow.getString("fssai");
                    if (supplierrow.hasField("license"))
                        supplier_license = supplierrow.getString("license");
                    if (supplierrow.hasField("license2"))
                        supplier_license2 = supplierrow.getString("license2");
                    if (supplierrow.hasField("license3"))
                        supplier_license3 = supplierrow.getString("license3");
                    if (supplierrow.hasField("gst_id"))
                        supplier_gst = supplierrow.getString("gst_id").toUpperCase();
                    if (supplierrow.hasField("zip"))
                        supplier_pin = supplierrow.getString("zip");
                    if (supplierrow.hasField("print_text"))
                        statuory_info = supplierrow.getString("print_text");
                }
                else
                {
                    try {
                        // Last resort: the first res.company row's partner, read from SupplierDB.
                        // Here display_name, not name, becomes the seller name.
                        List<OEDataRow> resCompanyList = new ResCompanyDB(context).select();
                        OEDataRow resCompanyObj = resCompanyList.get(0);
                        companyrow = new SupplierDB(context).select(resCompanyObj.getM2ORecord("partner_id").getID());
                        if (companyrow.hasField("email") && companyrow.get("email") != null)
                            supplier_email = companyrow.getString("email");
                        if (companyrow.hasField("phone") && companyrow.get("phone") != null)
                            supplier_phone = companyrow.getString("phone");
                        if (supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) {
                            if (companyrow.hasField("mobile")  && companyrow.get("mobile") != null) {
                                supplier_phone = companyrow.getString("mobile");
                            }
                        }
                        if (companyrow.hasField("street") && companyrow.get("street") != null)
                            supplier_street = companyrow.getString("street");
                        if (companyrow.hasField("street2") && companyrow.get("street2") != null)
                            supplier_street2 = companyrow.getString("street2");
                        if (companyrow.hasField("city") && companyrow.get("city") != null)
                            supplier_city = companyrow.getString("city");
                        if (companyrow.hasField("zip") && companyrow.get("zip") != null)
                            supplier_pin = companyrow.getString("zip");
                        if (companyrow.hasField("display_name") && companyrow.get("display_name") != null)
                            supplier_name = companyrow.getString("display_name");
                        if (companyrow.hasField("gst_id") && companyrow.get("gst_id") != null)
                            supplier_gst = companyrow.getString("gst_id");
                        if (companyrow.hasField("fssai") && companyrow.get("fssai") != null)
                            supplier_fssai = companyrow.getString("fssai");
                        if (companyrow.hasField("print_text"))
                            statuory_info = companyrow.getString("print_text");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Month-first date with a 12-hour clock and an AM/PM marker.
            SimpleDateFormat DateFor = new SimpleDateFormat("MM/dd/yyyy h:mm a");
            JSONObject object = new JSONObject();
            // In this layout the qrcode block comes first, ahead of the heading, and is added
            // whenever feature_print_qrcode is installed. A JSON error is logged, and the block is
            // still written with whatever keys were already put.
            if (ModulesConfig.IsInstalled("feature_print_qrcode", context)) {
                try {
                    SimpleDateFormat DateFor1 = new SimpleDateFormat("dd/MM/yyyy");
                    object.put("DocNo", invoicenumber);
                    object.put("DocDt", orderObj.getLocalDate("date_order"));
                    object.put("DocTime", orderObj.getLocalDateTime("date_order").substring(10));
                    object.put("DocTyp", orderObj.getString("order_type"));
                    object.put("TotVal", MathHelper.roundConfig(total).doubleValue());
                    object.put("TaxAmt", MathHelper.roundConfig(TaxAmount).doubleValue());
                    object.put("Items", productList.size());
                    object.put("Issuer", "salesdiary");
                    object.put("CKey", OEUser.current(context).getCompanyKey());
                    object.put("SellerName", supplier_name);
                    if (!supplier_gst.equalsIgnoreCase(""))
                        object.put("SellerTaxID", supplier_gst.toUpperCase());
                    if (!seller_upi_id.equalsIgnoreCase(""))
                        object.put("SellerUPI", seller_upi_id);
                    if (!seller_code.equalsIgnoreCase(""))
                        object.put("SellerCode", seller_code);
                    if (!seller_pan.equalsIgnoreCase(""))
                        object.put("SellerRegNo", seller_pan.toUpperCase());
                    OEDataRow buyerRow = null;
                    if (orderObj.hasField("partner_id")) {
                        if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                            if (order_type.equalsIgnoreCase("S")) {
                                buyerRow = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                            } else {
                                buyerRow = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                            }
                        }
                        if (buyerRow == null) {
                            if (order_type.equalsIgnoreCase("S")) {
                                buyerRow = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                            } else {
                                buyerRow = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                            }
                        }
                    }
                    if (buyerRow != null) {
                        object.put("BuyerName", buyerRow.getString("name"));
                        object.put("BuyerCode", buyerRow.getString("code"));
                        if (buyerRow.hasField("gst_id")){
                            object.put("BuyerTaxID", buyerRow.getString("gst_id").toUpperCase());
                        } if (buyerRow.hasField("upi_id")){
                            object.put("BuyerUPI", buyerRow.getString("upi_id"));
                        } if (buyerRow.hasField("pan")){
                            object.put("BuyerRegNo", buyerRow.getString("pan").toUpperCase());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                info.append("[C]<qrcode size='20'>" + object.toString() + "</qrcode>");
            }
            info.append("\n--------------------------------\n");
            String heading = "TAX INVOICE";
            // Heading choice: a return order prints CREDIT NOTE. Otherwise a draft order or an
            // empty invoice number prints the draft label, and anything else prints TAX INVOICE.
            // Because && binds tighter than ||, an empty invoice number alone is enough for the
            // draft heading.
            if (orderObj!=null && (orderObj.hasField("order_type") && orderObj.getString("order_type").equalsIgnoreCase("return")))
                heading = "CREDIT NOTE";
            else if (orderObj!=null && (orderObj.hasField("state") && orderObj.getString("state").equalsIgnoreCase("draft")) || invoicenumber.equalsIgnoreCase(""))
                heading = LabelConfigModel.DraftTaxInvoice.toUpperCase();
            info.append("            " + heading);
            info.append("\n--------------------------------");
            info.append("\n");
            // time is the date passed to the constructor, not the order row's date.
            info.append("Date     : " + DateFor.format(time) + "\n");
            // The order-number caption comes from LabelConfigModel.
            info.append(LabelConfigModel.SecondaryNewOrder+ " No : " + orderno + "\n");
            info.append("Invoice No : " + invoicenumber + "\n");
            // The seller label reads "Distributor name" only under feature_print_distributor. The
            // name is upper-cased in both cases.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context))
                info.append("Company name : " + supplier_name.toUpperCase() + "\n");
            else
                info.append("Distributor name : " + supplier_name.toUpperCase() + "\n");
            // Street, street2 and city are joined with no separator, and a hyphen precedes the PIN
            // even when the PIN is empty.
            info.append(supplier_street + supplier_street2 + supplier_city + "-" + supplier_pin + "\n");
            info.append("Mobile : " + supplier_phone + "\n");
            info.append("Email : " + supplier_email + "\n");
            // feature_hide_tax removes both tax-id lines: the seller's here and the retailer's
            // below.
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context))
                info.append(LabelConfigModel.TaxLabel + " : " + supplier_gst + "\n");
            info.append("FSSAI : " + supplier_fssai + "\n");
            info.append("\n");
            // Retailer name, address and tax id all come from constructor arguments, not from the
            // order row.
            info.append("Retailer : " + cusomer_name + "\n");
            info.append(retaileraddress + "\n");
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context))
                info.append("Retailer "+LabelConfigModel.TaxLabel+" : " + retailergst + "\n");
            info.append("Salesman : " + salesman + "\n");
            // Primary orders print no route line.
            if (!order_type.equalsIgnoreCase("P"))
                info.append("Route : " + routename + "\n");
            // Outside distributor mode, the distributor is still named as Supplier, read from
            // distributorRow.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context))
                info.append("Supplier : " + distributorRow.getString("name") + "\n");
            info.append("--------------------------------\n");
            // product_text was filled by ShowProducts just before this method was called.
            info.append(product_text);
            info.append("--------------------------------\n");
            // Amount columns are left-padded to 13 characters by paddingString. Longer values are
            // printed whole.
            info.append("SubTotal : " + paddingString(subtotal, 13, ' ', true) + "\n");
            // vps_discount is shown negated after rounding to two places.
            if (vps_discount > 0) {
                info.append("Discount : " + paddingString(String.valueOf(MathHelper.round(-vps_discount, 2)), 13, ' ', true) + "\n");
            }

            // Named discounts print as negative values in key order, and entries that round to
            // zero or below are skipped. The tax loop below skips only an exact zero after
            // rounding, so a negative tax still prints.
            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double value = MathHelper.round(entry.getValue(), 2);
                if (value > 0)
                    info.append(entry.getKey() + " : " + paddingString(String.valueOf(-value), 13, ' ', true) + "\n");
            }

            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double value = MathHelper.round(entry.getValue(), 2);
                if (value != 0)
                    info.append(entry.getKey() + " : " + paddingString(String.valueOf(value), 13, ' ', true) + "\n");
            }

            info.append("Total : " + paddingString(total, 13, ' ', true));
            info.append("\n--------------------------------");
            // Total spelled out in words by PrintHelper.convertToIndianCurrency.
            info.append("\n" + PrintHelper.convertToIndianCurrency(total));
            info.append("\n--------------------------------");
            // Four blank lines leave room for a signature before the closing rule.
            if (ModulesConfig.IsInstalled("feature_print_retailer_signature", context)) {
                info.append("\n" + "Retailer Signature");
                info.append("\n");
                info.append("\n");
                info.append("\n");
                info.append("\n");
                info.append("\n--------------------------------");
            }
            // Decoding twice turns stored escaped markup such as "&lt;b&gt;" into tags and then
            // strips them, leaving plain text. The block is skipped when that text is empty.
            if (!Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString().equalsIgnoreCase("")) {
                info.append("\n" + Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());
                info.append("\n--------------------------------");
            }
            // Fixed footer line followed by two newlines.
            info.append("\n" + "Powered by SalesDiary");
            info.append("\n");
            info.append("\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Pads str with c up to length characters, on the left when paddingLeft is true. A null str
     * yields length copies of c. A string already at or beyond length is returned unchanged and
     * never cut. For example, "123.45" padded to 13 on the left gives seven spaces and then
     * 123.45.
     */
    public static String paddingString(String str, int length, char c, boolean paddingLeft) {
        if (str == null) {
            StringBuffer buffer = new StringBuffer();
            char[] chars = new char[length];
            Arrays.fill(chars, c);
            if (paddingLeft) {
                buffer.insert(0, chars);
            } else {
                buffer.append(chars);
            }
            return buffer.toString();
        }
        int strLen = str.length();
        int pads = length - strLen;
        // Zero or negative padding means the string already fills the column.
        if (pads <= 0) {
            return str;
        }
        StringBuffer buffer = new StringBuffer(str);
        char[] chars = new char[pads];
        Arrays.fill(chars, c);
        if (paddingLeft) {
            buffer.insert(0, chars);
        } else {
            buffer.append(chars);
        }
        return buffer.toString();
    }


    /**
     * Builds the wide product block. It writes a header row of fixed-width columns (Product 50,
     * Qty 20, optional MRP 10 and Tax 10, Price 10), a long dashed rule, and then one row per
     * line, and hands the block to generateFourInchPrintText. When there are no lines it returns
     * an empty string.
     */
    private String ShowProductsFourInch(Context context, String ordermid) throws Exception {
        String total_text = "";
        product_text = "";
        if (productslist.size() > 0) {
            int i = 1;
            String product = "Product" + addSpace(43);
            product_text = product_text.concat(product);
            String qty = "Qty" + addSpace(17);
            product_text = product_text.concat(qty);
            // The optional MRP and Tax header cells follow the same feature checks as the row
            // cells below, so the columns stay aligned.
            if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                String mrp = "MRP" + addSpace(7);
                product_text = product_text.concat(mrp);
            }
            if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                String tax = "Tax" + addSpace(7);
                product_text = product_text.concat(tax);
            }
            String price = "Price" + addSpace(5) + "\n";
            product_text = product_text.concat(price);
            product_text = product_text.concat("--------------------------------------------------------------------------------------------");
            for (OEDataRow orderItem : productslist) {
                String focproductcode = "";
                // Same free-of-charge code lookup as in getCustomProduct.
                if (orderItem.getBoolean("foc")) {
                    for (OEDataRow orderItemRight : productslist) {
                        try {
                            if (orderItem.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(orderItemRight.getM2ORecord("product_id").getValue())) {
                                focproductcode = OEM2ORecord.CheckMany2OneFieldData(orderItemRight, "product_id", "default_code");
                                break;
                            } else
                                focproductcode = "";
                        } catch (Exception ex) {
                            focproductcode = "ERR";
                            break;
                        }
                    }
                } else if (orderItem.hasField("type") && orderItem.getString("type").equalsIgnoreCase("damaged") && orderItem.hasField("foc_product_id") && orderItem.getM2ORecord("foc_product_id").getValue() != null) {
                    focproductcode = OEM2ORecord.CheckMany2OneFieldData(orderItem, "foc_product_id", "default_code");
                } else
                    focproductcode = "";

                String product_code;
                if (focproductcode.equalsIgnoreCase(""))
                    product_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code");
                else
                    product_code = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "default_code") + " (" + focproductcode + ")";

                String item_text = "";
                // Label rules match ShowProducts.
                if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                    item_text = "\n[" + product_code + "]";

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (!ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        if (focproductcode.equalsIgnoreCase(""))
                            item_text = "\n" + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                        else
                            item_text = "\n" + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name") + " (" + focproductcode + ")";
                    } else
                        item_text = item_text + " " + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "name");
                }
                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context))
                    item_text = "\n[" + product_code + "]";
                // Pads the label to 50 columns so it lines up under the Product header. The
                // leading newline counts toward that width. A label longer than 50 gets no
                // padding, because addSpace returns an empty string for zero or negative counts.
                item_text = item_text + addSpace(50 - item_text.length());
                // The quantity text has no spaces. For example, quantity 5, unit Box and a
                // discounted price of 180 give "5Box@" followed by the price, padded to the
                // 20-column Qty header.
                String qty_text = "" + orderItem.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_uom") + "@" + MathHelper.round(orderItem.getDouble("price_unit") - orderItem.getDouble("price_unit") * orderItem.getDouble("discount") / 100, 2);
                item_text = item_text.concat(qty_text + addSpace(20 - qty_text.length()));
                // The MRP and Tax cells appear only when their features are installed, matching
                // the optional header columns.
                if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                    String mrp = new ProductsDB(context).select(orderItem.getM2ORecord("product_id").getID()).getString("mrp");
                    item_text = item_text.concat(mrp + addSpace(10 - mrp.length()));
                }
                if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                    String tax = "" + MathHelper.roundFloat(orderItem.getFloat("price_tax"));
                    item_text = item_text.concat(tax + addSpace(10 - tax.length()));
                }
                // The newline is part of price_text, so its length counts toward the 10-column
                // padding, and the spaces fall after the line break.
                String price_text = "" + MathHelper.roundFloat(orderItem.getFloat("price_total")) + "\n";
                item_text = item_text.concat(price_text + addSpace(10 - price_text.length()));
                String hsncode = OEM2ORecord.CheckMany2OneFieldData(orderItem, "product_id", "hsn");
                // HSN is written on a separate line below the row.
                if (hsncode != null && !hsncode.equalsIgnoreCase("") && !hsncode.equalsIgnoreCase("null")) {
                    try {
                        item_text = item_text + "\nHSN : " + hsncode + "\n";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Rows are appended directly after the header rule, each starting with its own
                // leading newline.
                product_text = product_text.concat(item_text);
                i = i + 1;
            }
            if (i == productslist.size() + 1) {
                total_text = generateFourInchPrintText();
            }
        }
        return total_text;
    }

    /**
     * Uses the same four-way seller choice as generatePrintText, laid out for the wide paper. The
     * distributor and company branches also fill seller_upi_id, seller_code and seller_pan for the
     * QR JSON, and the distributor branch also takes print_text as statutory text. A failed
     * distributor lookup is only logged.
     */
    private String generateFourInchPrintText() throws Exception {
        StringBuilder info = new StringBuilder();
        try {
            distributorRow = new DistributorDB(context).select(distid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Unlike the narrow layout, the distributor lookup has its own catch, so the branches
        // below still run after it fails.
        if (ModulesConfig.IsInstalled("feature_print_distributor", context)) {
            try {
                if (distributorRow.hasField("email") && distributorRow.get("email") != null)
                    supplier_email = distributorRow.getString("email");
                if (distributorRow.hasField("phone") && distributorRow.get("phone") != null)
                    supplier_phone = distributorRow.getString("phone");
                if (supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) {
                    if (distributorRow.hasField("mobile")  && distributorRow.get("mobile") != null) {
                        supplier_phone = distributorRow.getString("mobile");
                    }
                }
                if (distributorRow.hasField("street") && distributorRow.get("street") != null)
                    supplier_street = distributorRow.getString("street");
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null)
                    supplier_street2 = distributorRow.getString("street2");
                if (distributorRow.hasField("city") && distributorRow.get("city") != null)
                    supplier_city = distributorRow.getString("city");
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null)
                    supplier_pin = distributorRow.getString("zip");
                if (distributorRow.hasField("name") && distributorRow.get("name") != null)
                    supplier_name = distributorRow.getString("name");
                if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null)
                    supplier_gst = distributorRow.getString("gst_id");
                if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null)
                    supplier_fssai = distributorRow.getString("fssai");
                if (distributorRow.hasField("upi_id") && distributorRow.get("upi_id") != null)
                    seller_upi_id = distributorRow.getString("upi_id");
                if (distributorRow.hasField("code") && distributorRow.get("code") != null)
                    seller_code = distributorRow.getString("code");
                if (distributorRow.hasField("pan") && distributorRow.get("pan") != null)
                    seller_pan = distributorRow.getString("pan");
                if (distributorRow.hasField("print_text"))
                    statuory_info = distributorRow.getString("print_text");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (ModulesConfig.IsInstalled("feature_print_parent_distributor", context) && distributorRow.hasField("supplier_id") && distributorRow.getM2ORecord("supplier_id").getValue() != null && distributorRow.getM2ORecord("supplier_id").getID() > 0) {
            OEDataRow supplierrow = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
            if (supplierrow == null)
                supplierrow = distributorRow;
            supplier_street = supplierrow.getString("street");
            if (supplierrow.hasField("street2"))
                supplier_street2 = supplierrow.getString("street2");
            if (supplierrow.hasField("city"))
                supplier_city = supplierrow.getString("city");
            if (supplierrow.hasField("name"))
                supplier_name = supplierrow.getString("name");
            if (supplierrow.hasField("mobile"))
                supplier_phone = supplierrow.getString("mobile");
            else if (supplierrow.hasField("phone"))
                supplier_phone = supplierrow.getString("phone");
            if (supplierrow.hasField("email"))
                supplier_email = supplierrow.getString("email");
            if (supplierrow.hasField("fssai"))
                supplier_fssai = supplierrow.getString("fssai");
            if (supplierrow.hasField("license"))
                supplier_license = supplierrow.getString("license");
            if (supplierrow.hasField("license2"))
                supplier_license2 = supplierrow.getString("license2");
            if (supplierrow.hasField("license3"))
                supplier_license3 = supplierrow.getString("license3");
            if (supplierrow.hasField("gst_id"))
                supplier_gst = supplierrow.getString("gst_id").toUpperCase();
            if (supplierrow.hasField("zip"))
                supplier_pin = supplierrow.getString("zip");
            if (supplierrow.hasField("print_text"))
                statuory_info = supplierrow.getString("print_text");
        } else if (orderObj.hasField("inv_supplier_id")) {
            OEDataRow distrow = new DistributorDB(context).select(distid);
            OEDataRow supplierrow = distrow;
            if (ModulesConfig.IsInstalled("role_vansales", context)) {
                supplierrow=new SupplierDB(context).select(distrow.getM2ORecord("supplier_id").getID());
            }
            if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)) {
                supplierrow = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                if(supplierrow == null)
                    supplierrow = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));
            }
            if (supplierrow == null)
                supplierrow = distrow;
            if (supplierrow.hasField("street")) {
                String localtmp = supplierrow.getString("street");
                if (localtmp.contains(","))
                    supplier_street = supplierrow.getString("street");
                else
                    supplier_street = supplierrow.getString("street");
            }
            if (supplierrow.hasField("street2")) {
                String localtmp = supplierrow.getString("street2");
                if (localtmp.contains(","))
                    supplier_street2 = supplierrow.getString("street2");
                else
                    supplier_street2 = supplierrow.getString("street2");
            }
            if (supplierrow.hasField("city"))
                supplier_city = supplierrow.getString("city");
            if (supplierrow.hasField("name"))
                supplier_name = supplierrow.getString("name");
            if (supplierrow.hasField("mobile"))
                supplier_phone = supplierrow.getString("mobile");
            else if (supplierrow.hasField("phone"))
                supplier_phone = supplierrow.getString("phone");
            if (supplierrow.hasField("email"))
                supplier_email = supplierrow.getString("email");
            if (supplierrow.hasField("fssai"))
                supplier_fssai = supplierrow.getString("fssai");
            if (supplierrow.hasField("license"))
                supplier_license = supplierrow.getString("license");
            if (supplierrow.hasField("license2"))
                supplier_license2 = supplierrow.getString("license2");
            if (supplierrow.hasField("license3"))
                supplier_license3 = supplierrow.getString("license3");
            if (supplierrow.hasField("gst_id"))
                supplier_gst = supplierrow.getString("gst_id").toUpperCase();
            if (supplierrow.hasField("zip"))
                supplier_pin = supplierrow.getString("zip");
            if (supplierrow.hasField("print_text"))
                statuory_info = supplierrow.getString("print_text");
        } else {
            // Company branch: the first res.company partner from SupplierDB, also supplying UPI
            // and PAN for the QR JSON.
            try {
                List<OEDataRow> resCompanyList = new ResCompanyDB(context).select();
                OEDataRow resCompanyObj = resCompanyList.get(0);
                companyrow = new SupplierDB(context).select(resCompanyObj.getM2ORecord("partner_id").getID());
                if (companyrow.hasField("code") && companyrow.get("code") != null)
                    seller_code = distributorRow.getString("code");
                if (companyrow.hasField("email") && companyrow.get("email") != null)
                    supplier_email = companyrow.getString("email");
                if (companyrow.hasField("phone") && companyrow.get("phone") != null)
                    supplier_phone = companyrow.getString("phone");
                if (supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) {
                    if (companyrow.hasField("mobile")  && companyrow.get("mobile") != null) {
                        supplier_phone = companyrow.getString("mobile");
                    }
                }
                if (companyrow.hasField("street") && companyrow.get("street") != null)
                    supplier_street = companyrow.getString("street");
                if (companyrow.hasField("street2") && companyrow.get("street2") != null)
                    supplier_street2 = companyrow.getString("street2");
                if (companyrow.hasField("city") && companyrow.get("city") != null)
                    supplier_city = companyrow.getString("city");
                if (companyrow.hasField("zip") && companyrow.get("zip") != null)
                    supplier_pin = companyrow.getString("zip");
                if (companyrow.hasField("display_name") && companyrow.get("display_name") != null)
                    supplier_name = companyrow.getString("display_name");
                if (companyrow.hasField("gst_id") && companyrow.get("gst_id") != null)
                    supplier_gst = companyrow.getString("gst_id");
                if (companyrow.hasField("fssai") && companyrow.get("fssai") != null)
                    supplier_fssai = companyrow.getString("fssai");
                if (companyrow.hasField("upi_id") && companyrow.get("upi_id") != null)
                    seller_upi_id = companyrow.getString("upi_id");
                if (companyrow.hasField("pan") && companyrow.get("pan") != null)
                    seller_pan = companyrow.getString("pan");
                if (companyrow.hasField("print_text"))
                    statuory_info = companyrow.getString("print_text");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Month-first date with a 12-hour clock, as in the narrow layout.
            SimpleDateFormat DateFor = new SimpleDateFormat("MM/dd/yyyy h:mm a");
            info.append("\n--------------------------------------------------------------------------------------------\n");
            String heading = "TAX INVOICE";
            // Same heading rules as the narrow layout. The draft test is grouped so that either
            // condition alone selects the draft label.
            if (orderObj != null && orderObj.hasField("order_type") && orderObj.getString("order_type").equalsIgnoreCase("return"))
                heading = "CREDIT NOTE";
            else if ((orderObj != null && (orderObj.hasField("state") && orderObj.getString("state").equalsIgnoreCase("draft"))) || invoicenumber.equalsIgnoreCase("")) {
                heading = LabelConfigModel.DraftTaxInvoice.toUpperCase();
            }

            // The heading is indented by a fixed run of spaces.
            info.append("                                           " + heading);
            info.append("\n--------------------------------------------------------------------------------------------\n");
            // Header rows have two columns. The left text is padded to 40 characters, followed by
            // "|  " and the right text. "Mobile : 12345" is 14 characters, so 26 spaces follow it.
            String left = "Date     : " + DateFor.format(time);
            info.append(left + "" + addSpace(40 - left.length()) + "|  ");
            info.append(LabelConfigModel.SecondaryNewOrder + " No : " + orderno + "\n");
            String info_text = "Invoice No : " + invoicenumber + "";
            info.append(info_text + addSpace(40 - info_text.length()) + "|  ");
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context))
                info.append("Company name : " + supplier_name.toUpperCase() + "\n");
            else
                info.append("Distributor name : " + supplier_name.toUpperCase() + "\n");
            // The address row is written only when at least one of its parts is non-empty.
            if ((supplier_street + supplier_street2 + supplier_city + supplier_pin).length() > 0)
                info.append(supplier_street + supplier_street2 + supplier_city + "-" + supplier_pin + "\n");
            String mobile_text = "Mobile : " + supplier_phone + "";
            info.append(mobile_text + addSpace(40 - mobile_text.length()) + "|  ");
            info.append("Email : " + supplier_email+"\n");
            String fssai_text = "FSSAI : " + supplier_fssai + "";
            info.append(fssai_text + addSpace(40 - fssai_text.length()) + "|  ");
            // With feature_hide_tax the right column stays empty, but the row still ends with a
            // newline.
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context))
                info.append(LabelConfigModel.TaxLabel + " : " + supplier_gst + "\n");
            else
                info.append("\n");
            String salesman_text = "Salesman : " + salesman + "";
            info.append(salesman_text + addSpace(40 - salesman_text.length()) + "|  ");
            // Primary orders leave the right column of this row empty instead of showing a route.
            if (!order_type.equalsIgnoreCase("P"))
                info.append("Route : " + routename +"\n");
            else
                info.append("\n");
            info.append("--------------------------------------------------------------------------------------------\n");
            info.append("Retailer : " + cusomer_name + "\n");
            info.append(retaileraddress + "\n");
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context))
                info.append("Retailer "+LabelConfigModel.TaxLabel+" : " + retailergst + "\n");
            // Outside distributor mode, the Supplier line repeats supplier_name here, while the
            // narrow layout reads the name from distributorRow.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context))
                info.append("Supplier : " + supplier_name + "\n");

            else
                info.append("\n");
            info.append("--------------------------------------------------------------------------------------------");
            // product_text was filled by ShowProductsFourInch just before this method was called.
            info.append(product_text);
            info.append("\n--------------------------------------------------------------------------------------------\n");
            // Totals are pushed right by 60 spaces, followed by the same 13-character amount
            // column as the narrow layout.
            info.append(addSpace(60) + "SubTotal : " + paddingString(subtotal, 13, ' ', true) + "\n");
            if (vps_discount > 0) {
                info.append(addSpace(60) + "Discount : " + paddingString(String.valueOf(MathHelper.round(-vps_discount, 2)), 13, ' ', true) + "\n");
            }

            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double value = MathHelper.round(entry.getValue(), 2);
                if (value > 0)
                    info.append(addSpace(60) + entry.getKey() + " : " + paddingString(String.valueOf(-value), 13, ' ', true) + "\n");
            }

            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double value = MathHelper.round(entry.getValue(), 2);
                if (value != 0)
                    info.append(addSpace(60) + entry.getKey() + " : " + paddingString(String.valueOf(value), 13, ' ', true) + "\n");
            }
            info.append(addSpace(60) + "Total    : " + paddingString(total, 13, ' ', true));
            info.append("\n--------------------------------------------------------------------------------------------");
            info.append("\n" + PrintHelper.convertToIndianCurrency(total));
            info.append("\n--------------------------------------------------------------------------------------------");
            if (ModulesConfig.IsInstalled("feature_print_retailer_signature", context)) {
                info.append("\n" + "Retailer Signature");
                info.append("\n");
                info.append("\n");
                info.append("\n");
                info.append("\n");
                info.append("\n--------------------------------------------------------------------------------------------");
            }
            // Statutory text is decoded twice through Html.fromHtml, as in the narrow layout, and
            // omitted when it comes out empty.
            if (!Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString().equalsIgnoreCase("")) {
                info.append("\n" + Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());
                info.append("\n--------------------------------------------------------------------------------------------");
            }
            info.append("\n"+addSpace(60)+"Powered by SalesDiary");
            info.append("\n");
            info.append("\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return info.toString();
    }

    /**
     * Returns length spaces, or an empty string for zero or negative lengths. That lets callers
     * pass widths that have already been exceeded.
     */
    private static String addSpace(int length  ){
        String text = "";
        for(int i=0; i<length; i++){
            text += " ";
        }
        return text;
    }

    // Templates store line breaks as a literal backslash followed by 'n'
    private String addNewLine(String template){
        // The regex matches a backslash followed by n, and each kept piece gets a real newline, so
        // a stored literal "A\nB" becomes A, newline, B, newline. Java's split drops trailing
        // empty pieces, so a template ending in the marker gains no extra blank line.
        String[] appearances = template.split("\\\\n");
        String textToPrint = "";
        for (String textline : appearances) {
            textToPrint = textToPrint + textline+"\n";
        }
        return textToPrint;
    }

    /**
     * Fills a share template in a fixed order. It derives the document values, then the buyer and
     * its ##retailer.attribute keys, the distributor as supplier with its logo and attributes, its
     * parent supplier, the invoice supplier and the company partner, and finally all $$
     * placeholders. It returns null when a logo cannot be loaded. Any other exception is logged,
     * and the template is returned with the replacements made up to that point.
     */
    public String getShareDataFromTemplate(String template) throws Exception {
        try {
            // distributorRow is reloaded here and overwrites supplier_* below, replacing any
            // values left by an earlier fixed-layout build wherever the distributor row has the
            // field.
            distributorRow = new DistributorDB(context).select(distid);
            DocNo = invoicenumber;
            // date_order is read as a local date in OEDate.androidDayFormat and reformatted
            // day-first as dd/MM/yyyy for $$order.date.
            Date date=OEDate.convertToDate(orderObj.getLocalDate("date_order"),OEDate.androidDayFormat);
            SimpleDateFormat DateFor1 = new SimpleDateFormat("dd/MM/yyyy");
            DocDt=DateFor1.format(date);
            // DocTime drops the first ten characters of the local date-time, as in the QR JSON.
            DocTime=orderObj.getLocalDateTime("date_order").substring(10);
            DocTyp=orderObj.getString("order_type");
            TotVal = MathHelper.roundConfig(total).doubleValue();
            TaxAmt = MathHelper.roundConfig(TaxAmount).doubleValue();
            // Items counts productList, not the loaded productslist.
            Items= productList.size();
            Issuer="salesdiary";
            CKey = OEUser.current(context).getCompanyKey();
            // When the order has no po field, PoNo keeps its previous value, which is empty by
            // default.
            if(orderObj.hasField("po"))
                PoNo=orderObj.getString("po");
            orderWeight="";
            if(orderObj.hasField("config_json"))
            {
                JSONObject config_json = orderObj.getJSON("config_json");
                if (config_json.has("totalWeight")) {
                    try {
                        // The weight string goes through MathHelper.roundConfig, and a JSON read
                        // failure aborts the method through a RuntimeException. orderVolume below
                        // is handled the same way.
                        orderWeight = ""+MathHelper.roundConfig(config_json.getString("totalWeight"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            orderVolume="";
            if(orderObj.hasField("config_json"))
            {
                JSONObject config_json = orderObj.getJSON("config_json");
                if (config_json.has("totalVolume")) {
                    try {
                        orderVolume = ""+MathHelper.roundConfig(config_json.getString("totalVolume"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            // The buyer is chosen as in the QR JSON: the invoice contact when it differs from the
            // partner, otherwise the partner row.
            if (orderObj.hasField("partner_id")) {
                OEDataRow buyerRow = null;
                if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                    if (order_type.equalsIgnoreCase("S")) {
                        buyerRow = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                    } else {
                        buyerRow = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                    }
                }
                if (buyerRow == null) {
                    if (order_type.equalsIgnoreCase("S")) {
                        buyerRow = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                    } else {
                        buyerRow = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                    }
                }
                if (buyerRow != null) {
                    customer_name= buyerRow.getString("name");
                    // ##retailer.attribute.<word> keys are filled from the buyer's attribute_json,
                    // or emptied when missing, before any other placeholder is touched.
                    Pattern pattern = Pattern.compile("##retailer.attribute.\\w+");
                    Matcher matcher = pattern.matcher(template);
                     while (matcher.find()) {
                        String[] row = matcher.group().split("\\.");
                        String key =row[row.length-1];
                        if(buyerRow.hasField("attribute_json") && buyerRow.getJSON("attribute_json").has(key)){
                            String value = buyerRow.getJSON("attribute_json").get(key).toString();
                            template=template.replace("##retailer.attribute."+key, value);
                        }else{
                            template=template.replace("##retailer.attribute."+key,"");
                        }
                    }
                    // code is read unconditionally, and the other buyer fields only when present.
                    // gst and pan are upper-cased.
                    customer_code= buyerRow.getString("code");
                    if(buyerRow.hasField("gst_id")){
                        customer_gst = buyerRow.getString("gst_id").toUpperCase();
                    } if (buyerRow.hasField("upi_id")){
                        customer_upi = buyerRow.getString("upi_id");
                    } if (buyerRow.hasField("pan")){
                        customer_pan = buyerRow.getString("pan").toUpperCase();
                    }
                    if(buyerRow.hasField("email")){
                        customer_email = buyerRow.getString("email");
                    } if(buyerRow.hasField("phone") && buyerRow.get("phone") != null){
                        customer_phone = buyerRow.getString("phone");
                    } if(customer_phone ==null || customer_phone.equalsIgnoreCase("") ||customer_phone.equalsIgnoreCase("null")){
                        if (buyerRow.hasField("mobile")  && buyerRow.get("mobile") != null) {
                            customer_phone = buyerRow.getString("mobile");
                        }
                    } if(buyerRow.hasField("street") && buyerRow.get("street") != null){
                        customer_street = buyerRow.getString("street");
                    } if(buyerRow.hasField("street2") && buyerRow.get("street2") != null){
                        customer_street2 = buyerRow.getString("street2");
                    } if(buyerRow.hasField("city") && buyerRow.get("city") != null){
                        customer_city = buyerRow.getString("city");
                    } if(buyerRow.hasField("zip") && buyerRow.get("zip") != null){
                        customer_pin = buyerRow.getString("zip");
                    } if(buyerRow.hasField("fssai") && buyerRow.get("fssai") != null){
                        customer_fssai = buyerRow.getString("fssai");
                    }
                }
            }
            // Distributor values fill the plain supplier_* fields, which back the $$supplier.*
            // placeholders.
            if(distributorRow!=null)
            {
                if(distributorRow.hasField("email") &&  distributorRow.get("email") != null)
                    supplier_email = distributorRow.getString("email");
                if (distributorRow.hasField("phone") && distributorRow.get("phone") != null)
                    supplier_phone = distributorRow.getString("phone");
                if (supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) {
                    if (distributorRow.hasField("mobile")  && distributorRow.get("mobile") != null) {
                        supplier_phone = distributorRow.getString("mobile");
                    }
                }
                if (distributorRow.hasField("street") &&  distributorRow.get("street") != null)
                    supplier_street = distributorRow.getString("street");
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null)
                    supplier_street2 = distributorRow.getString("street2");
                if (distributorRow.hasField("city") && distributorRow.get("city") != null)
                    supplier_city = distributorRow.getString("city");
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null)
                    supplier_pin = distributorRow.getString("zip");
                if (distributorRow.hasField("name") && distributorRow.get("name") != null)
                    supplier_name = distributorRow.getString("name");
                if (distributorRow.hasField("code") && distributorRow.get("code") != null)
                    supplier_code = distributorRow.getString("code");
                if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null)
                    supplier_gst = distributorRow.getString("gst_id");
                if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null)
                    supplier_fssai = distributorRow.getString("fssai");

                // contains("supplier.logo") is also true for the parent_supplier, invoice_supplier
                // and company_supplier logo names, so any logo placeholder loads the distributor's
                // image.
                if (template.contains("supplier.logo") ) {
                    try {
                        // A cached file under the app's external files subdirectory is decoded
                        // directly. When the row has only a remote image_path,
                        // FileHelper.fetchImage is called and the row is read again to pick up the
                        // new image_local_path. Any failure here makes the whole method return
                        // null.
                        if(distributorRow.hasField("image_local_path")){
                            File file = new File(context.getExternalFilesDir("salesdiary")+"/"+distributorRow.getString("image_local_path"));
                            if(file.exists()){
                                supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                            }
                        } else if (distributorRow.hasField("image_path")) {
                            DistributorDB db = new DistributorDB(context);
                            FileHelper.fetchImage(context, db, distributorRow);
                            distributorRow=new DistributorDB(context).select(distid);
                            if(distributorRow.hasField("image_local_path")){
                                File file = new File(context.getExternalFilesDir("salesdiary")+"/"+distributorRow.getString("image_local_path"));
                                if(file.exists()){
                                    supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                // ##supplier.attribute keys are filled from the distributor's attribute_json, or
                // emptied when missing.
                Pattern pattern = Pattern.compile("##supplier.attribute.\\w+");
                Matcher matcher = pattern.matcher(template);
                while (matcher.find()) {
                    String[] row = matcher.group().split("\\.");
                    String key =row[row.length-1];
                    if(distributorRow.hasField("attribute_json") && distributorRow.getJSON("attribute_json").has(key)){
                        String value = distributorRow.getJSON("attribute_json").get(key).toString();
                        template=template.replace("##supplier.attribute."+key, value);
                    }else{
                        template=template.replace("##supplier.attribute."+key,"");
                    }
                }
            }

            // The parent supplier is the distributor's supplier_id, used only when that id is
            // positive.
            if (distributorRow!=null &&  distributorRow.hasField("supplier_id") && distributorRow.getM2ORecord("supplier_id").getValue() != null && distributorRow.getM2ORecord("supplier_id").getID() > 0) {
                sellerRow = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
                if (sellerRow != null) {
                    if (sellerRow.hasField("street"))
                        parent_supplier_street = sellerRow.getString("street");
                    if (sellerRow.hasField("street2"))
                        parent_supplier_street2 = sellerRow.getString("street2");
                    if (sellerRow.hasField("city"))
                        parent_supplier_city = sellerRow.getString("city");
                    if (sellerRow.hasField("name"))
                        parent_supplier_name = sellerRow.getString("name");

                    // Same cached-file-then-fetch order as the distributor logo, and a failure
                    // again returns null from the method.
                    if (template.contains("parent_supplier.logo") ) {
                        try {
                            if(sellerRow.hasField("image_local_path")){
                                File file = new File(context.getExternalFilesDir("salesdiary")+"/"+sellerRow.getString("image_local_path"));
                                if(file.exists()){
                                    parent_supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                                }
                            } else if (sellerRow.hasField("image_path")) {
                                SupplierDB db = new SupplierDB(context);
                                FileHelper.fetchImage(context, db, sellerRow);
                                // The supplier row is reloaded by its own id after the fetch, so
                                // image_local_path reflects the downloaded file.
                                sellerRow=new SupplierDB(context).select(sellerRow.getInt("id"));
                                if(sellerRow.hasField("image_local_path")){
                                    File file = new File(context.getExternalFilesDir("salesdiary")+"/"+sellerRow.getString("image_local_path"));
                                    if(file.exists()){
                                        parent_supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    if (sellerRow.hasField("code"))
                        parent_supplier_code = sellerRow.getString("code");
                    // For the parent supplier, mobile is preferred over phone.
                    if (sellerRow.hasField("mobile"))
                        parent_supplier_phone = sellerRow.getString("mobile");
                    else if (sellerRow.hasField("phone"))
                        parent_supplier_phone = sellerRow.getString("phone");
                    if (sellerRow.hasField("email"))
                        parent_supplier_email = sellerRow.getString("email");
                    if (sellerRow.hasField("fssai"))
                        parent_supplier_fssai = sellerRow.getString("fssai");
                    if (sellerRow.hasField("license"))
                        parent_supplier_license = sellerRow.getString("license");
                    if (sellerRow.hasField("license2"))
                        parent_supplier_license2 = sellerRow.getString("license2");
                    if (sellerRow.hasField("license3"))
                        parent_supplier_license3 = sellerRow.getString("license3");
                    if (sellerRow.hasField("gst_id"))
                        parent_supplier_gstn = sellerRow.getString("gst_id").toUpperCase();
                    if (sellerRow.hasField("zip"))
                        parent_supplier_pin = sellerRow.getString("zip");
                    if (sellerRow.hasField("print_text"))
                        parent_supplier_statuory_info = sellerRow.getString("print_text");

                    // ##parent_supplier.attribute keys are filled from the parent's
                    // attribute_json, or emptied when missing.
                    Pattern pattern = Pattern.compile("##parent_supplier.attribute.\\w+");
                    Matcher matcher = pattern.matcher(template);
                    while (matcher.find()) {
                        String[] row = matcher.group().split("\\.");
                        String key =row[row.length-1];
                        if(sellerRow.hasField("attribute_json") && sellerRow.getJSON("attribute_json").has(key)){
                            String value = sellerRow.getJSON("attribute_json").get(key).toString();
                            template=template.replace("##parent_supplier.attribute."+key, value);
                        }else{
                            template=template.replace("##parent_supplier.attribute."+key,"");
                        }
                    }
                }
            }

            // Invoice supplier: inv_supplier_id is tried as a distributor contact, then as a
            // supplier. From here on, sellerRow holds this row rather than the parent.
            if (orderObj.hasField("inv_supplier_id") && orderObj.getInt("inv_supplier_id") > 0) {
                sellerRow = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                if(sellerRow == null)
                    sellerRow =new SupplierDB(context).select( orderObj.getInt("inv_supplier_id"));
                if (sellerRow != null) {
                    if (sellerRow.hasField("street")) {
                        String localtmp = sellerRow.getString("street");
                        if (localtmp.contains(","))
                            invoice_supplier_street = sellerRow.getString("street");
                        else
                            invoice_supplier_street = sellerRow.getString("street");
                    }
                    if (sellerRow.hasField("street2")) {
                        invoice_supplier_street2 = sellerRow.getString("street2");
                    }

                    if (sellerRow.hasField("city"))
                        invoice_supplier_city = sellerRow.getString("city");
                    if (sellerRow.hasField("name"))
                        invoice_supplier_name = sellerRow.getString("name");
                    if (sellerRow.hasField("code"))
                        invoice_supplier_code = sellerRow.getString("code");
                    if (sellerRow.hasField("mobile"))
                        invoice_supplier_phone = sellerRow.getString("mobile");
                    else if (sellerRow.hasField("phone"))
                        invoice_supplier_phone = sellerRow.getString("phone");

                    if (sellerRow.hasField("email"))
                        invoice_supplier_email = sellerRow.getString("email");
                    if (sellerRow.hasField("fssai"))
                        invoice_supplier_fssai = sellerRow.getString("fssai");
                    if (sellerRow.hasField("license"))
                        invoice_supplier_license = sellerRow.getString("license");
                    if (sellerRow.hasField("license2"))
                        invoice_supplier_license2 = sellerRow.getString("license2");
                    if (sellerRow.hasField("license3"))
                        invoice_supplier_license3 = sellerRow.getString("license3");
                    if (sellerRow.hasField("gst_id"))
                        invoice_supplier_gstn = sellerRow.getString("gst_id").toUpperCase();
                    if (sellerRow.hasField("zip"))
                        invoice_supplier_pin = sellerRow.getString("zip");
                    if (sellerRow.hasField("print_text"))
                        invoice_supplier_statuory_info = sellerRow.getString("print_text");

                    // Same cached-file-then-fetch order for the invoice supplier's logo.
                    if (template.contains("invoice_supplier.logo") ) {
                        try {
                            if(sellerRow.hasField("image_local_path")){
                                File file = new File(context.getExternalFilesDir("salesdiary")+"/"+sellerRow.getString("image_local_path"));
                                if(file.exists()){
                                    invoice_supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                                }
                            } else if (sellerRow.hasField("image_path")) {
                                DistributorContactDB db = new DistributorContactDB(context);
                                FileHelper.fetchImage(context, db, sellerRow);
                                sellerRow=new DistributorContactDB(context).select(sellerRow.getInt("id"));
                                if(sellerRow.hasField("image_local_path")){
                                    File file = new File(context.getExternalFilesDir("salesdiary")+"/"+sellerRow.getString("image_local_path"));
                                    if(file.exists()){
                                        invoice_supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    }

                    // ##invoice_supplier.attribute keys are filled from the invoice supplier's
                    // attribute_json.
                    Pattern pattern = Pattern.compile("##invoice_supplier.attribute.\\w+");
                    Matcher matcher = pattern.matcher(template);
                    while (matcher.find()) {
                        String[] row = matcher.group().split("\\.");
                        String key =row[row.length-1];
                        if(sellerRow.hasField("attribute_json") && sellerRow.getJSON("attribute_json").has(key)){
                            String value = sellerRow.getJSON("attribute_json").get(key).toString();
                            template=template.replace("##invoice_supplier.attribute."+key, value);
                        }else{
                            template=template.replace("##invoice_supplier.attribute."+key,"");
                        }
                    }
                }
            }

            // Company partner: the first res.company row's partner_id, read from SupplierDB. An
            // empty res.company list makes get(0) throw, and the outer catch logs it.
            List<OEDataRow> resCompanyList = new ResCompanyDB(context).select();
            OEDataRow resCompanyObj = resCompanyList.get(0);
            companyrow=new SupplierDB(context).select(resCompanyObj.getM2ORecord("partner_id").getID());

            if(companyrow!=null)
            {
                if(companyrow.hasField("email") && companyrow.get("email") != null)
                    company_supplier_email = companyrow.getString("email");
                // Unlike the other groups, mobile here overwrites phone when both are present.
                if (companyrow.hasField("phone") && companyrow.get("phone") != null)
                    company_supplier_phone = companyrow.getString("phone");
                if (companyrow.hasField("mobile") && companyrow.get("mobile") != null)
                    company_supplier_phone = companyrow.getString("mobile");
                if (companyrow.hasField("street") && companyrow.get("street") != null)
                    company_supplier_street = companyrow.getString("street");
                if (companyrow.hasField("street2") && companyrow.get("street2") != null)
                    company_supplier_street2 = companyrow.getString("street2");
                if (companyrow.hasField("city") && companyrow.get("city") != null)
                    company_supplier_city = companyrow.getString("city");
                if (companyrow.hasField("zip") && companyrow.get("zip") != null)
                    company_supplier_pin = companyrow.getString("zip");
                if (companyrow.hasField("display_name") && companyrow.get("display_name") != null)
                    company_supplier_name = companyrow.getString("display_name");
                if (companyrow.hasField("code") && companyrow.get("code") != null)
                    company_supplier_code = companyrow.getString("code");
                if (companyrow.hasField("gst_id") && companyrow.get("gst_id") != null)
                    company_supplier_gstn = companyrow.getString("gst_id");
                if (companyrow.hasField("fssai") && companyrow.get("fssai") != null)
                    company_supplier_fssai = companyrow.getString("fssai");
                if (companyrow.hasField("print_text"))
                    company_supplier_statuory_info = companyrow.getString("print_text");
                if (companyrow.hasField("license"))
                    company_supplier_license = companyrow.getString("license");
                if (companyrow.hasField("license2"))
                    company_supplier_license2 = companyrow.getString("license2");
                if (companyrow.hasField("license3"))
                    company_supplier_license3 = companyrow.getString("license3");

                // The company logo follows the same cached-file-then-fetch order.
                if (template.contains("company_supplier.logo") ) {
                    try {
                        if(companyrow.hasField("image_local_path")){
                            File file = new File(context.getExternalFilesDir("salesdiary")+"/"+companyrow.getString("image_local_path"));
                            if(file.exists()){
                                company_supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                            }
                        } else if (companyrow.hasField("image_path")) {
                            SupplierDB db = new SupplierDB(context);
                            FileHelper.fetchImage(context, db, companyrow);
                            companyrow=new SupplierDB(context).select(companyrow.getM2ORecord("supplier_id").getID());
                            if(companyrow.hasField("image_local_path")){
                                File file = new File(context.getExternalFilesDir("salesdiary")+"/"+companyrow.getString("image_local_path"));
                                if(file.exists()){
                                    company_supplier_logo = BitmapFactory.decodeFile(file.getAbsolutePath());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                // ##company_supplier.attribute keys are filled from the company partner's
                // attribute_json.
                Pattern pattern = Pattern.compile("##company_supplier.attribute.\\w+");
                Matcher matcher = pattern.matcher(template);
                while (matcher.find()) {
                    String[] row = matcher.group().split("\\.");
                    String key =row[row.length-1];
                    if(companyrow.hasField("attribute_json") && companyrow.getJSON("attribute_json").has(key)){
                        String value = companyrow.getJSON("attribute_json").get(key).toString();
                        template=template.replace("##company_supplier.attribute."+key, value);
                    }else{
                        template=template.replace("##company_supplier.attribute."+key,"");
                    }
                }
            }

            // The discount and tax blocks follow the fixed-layout rules: discounts are shown
            // negated when they round above zero, and taxes are skipped only at exactly zero.
            StringBuilder discnt=new StringBuilder();
            StringBuilder tax=new StringBuilder();
            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double value = MathHelper.round(entry.getValue(), 2);
                if (value > 0)
                    discnt.append(entry.getKey()).append(" : ").append(paddingString(String.valueOf(-value), 13, ' ', true)).append("\n");
            }
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double value = MathHelper.round(entry.getValue(), 2);
                if (value != 0)
                    tax.append(entry.getKey()).append(" : ").append(paddingString(String.valueOf(value), 13, ' ', true)).append("\n");
            }
            // Heading for templates: return gives the credit-note label, replace gives the
            // goods-replace label, and everything else gives the tax-invoice label. The draft
            // state is not considered here.
            if(orderObj.hasField("order_type") && orderObj.getString("order_type").equalsIgnoreCase("return"))
                template = template.replace("$$heading",LabelConfigModel.CreditNote);
            else if (orderObj.hasField("order_type") && orderObj.getString("order_type").equalsIgnoreCase("replace"))
                template = template.replace("$$heading",LabelConfigModel.GoodsReplaceNote);
            else
                template = template.replace("$$heading",LabelConfigModel.TaxInvoice);
            // payment_mode values credit, cash and cash_and_credit map to their labels. Any other
            // or missing mode blanks the placeholder.
            if(template.contains("$$payment_mode")){
                if(orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("credit"))
                    template = template.replace("$$payment_mode",LabelConfigModel.Credit);
                else if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("cash"))
                    template = template.replace("$$payment_mode",LabelConfigModel.Cash);
                else if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("cash_and_credit"))
                    template = template.replace("$$payment_mode",LabelConfigModel.CashAndCredit);
                else
                    template = template.replace("$$payment_mode","");
            }
            if (template.contains("$$customer.name"))
                template = template.replace("$$customer.name",customer_name);
            if (template.contains("$$po_number"))
                template = template.replace("$$po_number",PoNo);
            if (template.contains("$$customer.code"))
                template = template.replace("$$customer.code",customer_code);
            if (template.contains("$$customer.gst"))
                template = template.replace("$$customer.gst",customer_gst);
            if (template.contains("$$customer.upi"))
                template = template.replace("$$customer.upi",customer_upi);
            if (template.contains("$$customer.pan"))
                template = template.replace("$$customer.pan",customer_pan);
            if (template.contains("$$customer.email"))
                template = template.replace("$$customer.email",customer_email);
            if (template.contains("$$customer.phone"))
                template = template.replace("$$customer.phone",customer_phone);
            // street2 is replaced before street in every group, because $$customer.street is a
            // prefix of $$customer.street2 and would otherwise leave a stray 2.
            if (template.contains("$$customer.street2"))
                template = template.replace("$$customer.street2",customer_street2);
            if (template.contains("$$customer.street"))
                template = template.replace("$$customer.street",customer_street);
            if (template.contains("$$customer.city"))
                template = template.replace("$$customer.city",customer_city);
            if (template.contains("$$customer.pin"))
                template = template.replace("$$customer.pin",customer_pin);
            if (template.contains("$$customer.fssai"))
                template = template.replace("$$customer.fssai",customer_fssai);

            if (template.contains("$$company_supplier.code"))
                template = template.replace("$$company_supplier.code",company_supplier_code);
            if (template.contains("$$company_supplier.email"))
                template = template.replace("$$company_supplier.email",company_supplier_email);
            if (template.contains("$$company_supplier.phone"))
                template = template.replace("$$company_supplier.phone",company_supplier_phone);
            if (template.contains("$$company_supplier.street2"))
                template = template.replace("$$company_supplier.street2",company_supplier_street2);
            if (template.contains("$$company_supplier.street"))
                template = template.replace("$$company_supplier.street",company_supplier_street);
            if (template.contains("$$company_supplier.city"))
                template = template.replace("$$company_supplier.city",company_supplier_city);
            if (template.contains("$$company_supplier.fssai"))
                template = template.replace("$$company_supplier.fssai",company_supplier_fssai);
            if (template.contains("$$company_supplier.pin"))
                template = template.replace("$$company_supplier.pin",company_supplier_pin);
            if (template.contains("$$company_supplier.license"))
                template = template.replace("$$company_supplier.license",company_supplier_license);
            if (template.contains("$$company_supplier.license2"))
                template = template.replace("$$company_supplier.license2",company_supplier_license2);
            if (template.contains("$$company_supplier.gstn"))
                template = template.replace("$$company_supplier.gstn",company_supplier_gstn);
            if (template.contains("$$company_supplier.license3"))
                template = template.replace("$$company_supplier.license3",company_supplier_license3);
            if (template.contains("$$company_supplier.name"))
                template = template.replace("$$company_supplier.name",company_supplier_name);
            // Statutory text is HTML-decoded twice, as on the fixed layouts, so stored escaped
            // markup ends up as plain text.
            if (template.contains("$$company_supplier.statuory_info"))
                template = template.replace("$$company_supplier.statuory_info",Html.fromHtml(Html.fromHtml(company_supplier_statuory_info).toString()).toString());

            if (template.contains("$$invoice_supplier.code"))
                template = template.replace("$$invoice_supplier.code",invoice_supplier_code);
            if (template.contains("$$invoice_supplier.email"))
                template = template.replace("$$invoice_supplier.email",invoice_supplier_email);
            if (template.contains("$$invoice_supplier.phone"))
                template = template.replace("$$invoice_supplier.phone",invoice_supplier_phone);
            if (template.contains("$$invoice_supplier.street2"))
                template = template.replace("$$invoice_supplier.street2",invoice_supplier_street2);
            if (template.contains("$$invoice_supplier.street"))
                template = template.replace("$$invoice_supplier.street",invoice_supplier_street);
            if (template.contains("$$invoice_supplier.city"))
                template = template.replace("$$invoice_supplier.city",invoice_supplier_city);
            if (template.contains("$$invoice_supplier.fssai"))
                template = template.replace("$$invoice_supplier.fssai",invoice_supplier_fssai);
            if (template.contains("$$invoice_supplier.pin"))
                template = template.replace("$$invoice_supplier.pin",invoice_supplier_pin);
            if (template.contains("$$invoice_supplier.license"))
                template = template.replace("$$invoice_supplier.license",invoice_supplier_license);
            if (template.contains("$$invoice_supplier.license2"))
                template = template.replace("$$invoice_supplier.license2",invoice_supplier_license2);
            if (template.contains("$$invoice_supplier.gstn"))
                template = template.replace("$$invoice_supplier.gstn",invoice_supplier_gstn);
            if (template.contains("$$invoice_supplier.license3"))
                template = template.replace("$$invoice_supplier.license3",invoice_supplier_license3);
            if (template.contains("$$invoice_supplier.name"))
                template = template.replace("$$invoice_supplier.name",invoice_supplier_name);
            if (template.contains("$$invoice_supplier.statuory_info"))
                template = template.replace("$$invoice_supplier.statuory_info",Html.fromHtml(Html.fromHtml(invoice_supplier_statuory_info).toString()).toString());

            if (template.contains("$$parent_supplier.code"))
                template = template.replace("$$parent_supplier.code",parent_supplier_code);
            if (template.contains("$$parent_supplier.email"))
                template = template.replace("$$parent_supplier.email",parent_supplier_email);
            if (template.contains("$$parent_supplier.phone"))
                template = template.replace("$$parent_supplier.phone",parent_supplier_phone);
            if (template.contains("$$parent_supplier.street2"))
                template = template.replace("$$parent_supplier.street2",parent_supplier_street2);
            if (template.contains("$$parent_supplier.street"))
                template = template.replace("$$parent_supplier.street",parent_supplier_street);
            if (template.contains("$$parent_supplier.city"))
                template = template.replace("$$parent_supplier.city",parent_supplier_city);
            if (template.contains("$$parent_supplier.fssai"))
                template = template.replace("$$parent_supplier.fssai",parent_supplier_fssai);
            if (template.contains("$$parent_supplier.pin"))
                template = template.replace("$$parent_supplier.pin",parent_supplier_pin);
            if (template.contains("$$parent_supplier.license"))
                template = template.replace("$$parent_supplier.license",parent_supplier_license);
            if (template.contains("$$parent_supplier.license2"))
                template = template.replace("$$parent_supplier.license2",parent_supplier_license2);
            if (template.contains("$$parent_supplier.gstn"))
                template = template.replace("$$parent_supplier.gstn",parent_supplier_gstn);
            if (template.contains("$$parent_supplier.license3"))
                template = template.replace("$$parent_supplier.license3",parent_supplier_license3);
            if (template.contains("$$parent_supplier.name"))
                template = template.replace("$$parent_supplier.name",parent_supplier_name);
            if (template.contains("$$parent_supplier.statuory_info"))
                template = template.replace("$$parent_supplier.statuory_info",Html.fromHtml(Html.fromHtml(parent_supplier_statuory_info).toString()).toString());

            if (template.contains("$$supplier.code"))
                template = template.replace("$$supplier.code",supplier_code);
            if (template.contains("$$supplier.email"))
                template = template.replace("$$supplier.email",supplier_email);
            if (template.contains("$$supplier.phone"))
                template = template.replace("$$supplier.phone",supplier_phone);
            if (template.contains("$$supplier.street2"))
                template = template.replace("$$supplier.street2",supplier_street2);
            if (template.contains("$$supplier.street"))
                template = template.replace("$$supplier.street",supplier_street);
            if (template.contains("$$supplier.city"))
                template = template.replace("$$supplier.city",supplier_city);
            if (template.contains("$$supplier.fssai"))
                template = template.replace("$$supplier.fssai",supplier_fssai);
            if (template.contains("$$supplier.pin"))
                template = template.replace("$$supplier.pin",supplier_pin);
            if (template.contains("$$supplier.license"))
                template = template.replace("$$supplier.license",supplier_license);
            if (template.contains("$$supplier.license2"))
                template = template.replace("$$supplier.license2",supplier_license2);
            if (template.contains("$$supplier.gstn"))
                template = template.replace("$$supplier.gstn",supplier_gst);
            if (template.contains("$$supplier.license3"))
                template = template.replace("$$supplier.license3",supplier_license3);
            if (template.contains("$$supplier.name"))
                template = template.replace("$$supplier.name",supplier_name);
            if (template.contains("$$supplier.statuory_info"))
                template = template.replace("$$supplier.statuory_info",Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());

            // amount_untaxed and amount_tax come from the order row, while amount_total uses the
            // total passed to the constructor.
            if (template.contains("$$order.amount_untaxed"))
                template=template.replace("$$order.amount_untaxed",String.valueOf(MathHelper.roundConfig(String.valueOf(orderObj.getDouble("amount_untaxed"))).doubleValue()));
            if (template.contains("$$order.amount_tax"))
                template=template.replace("$$order.amount_tax",String.valueOf(MathHelper.roundConfig(String.valueOf(orderObj.getDouble("amount_tax"))).doubleValue()));
            if (template.contains("$$order.amount_total"))

                template=template.replace("$$order.amount_total",String.valueOf(MathHelper.roundConfig(total).doubleValue()));
            if (template.contains("$$order.date"))
                template=template.replace("$$order.date",DocDt);
            if (template.contains("$$order.invoicenumber"))
                template=template.replace("$$order.invoicenumber",invoicenumber);
            if (template.contains("$$order.salesman"))
                template=template.replace("$$order.salesman",salesman);
            if (template.contains("$$order.beat_plan"))
                template=template.replace("$$order.beat_plan",routename);
            // The order reference is the order row's name.
            if (template.contains("$$order.reference"))
                template=template.replace("$$order.reference",orderObj.getString("name"));
            if (template.contains("$$order.time"))
                template=template.replace("$$order.time",DocTime);
            if (template.contains("$$order.items_count"))
                template=template.replace("$$order.items_count",String.valueOf(Items));
            // The amount in words comes from PrintHelper, in Indian wording here and Arabic
            // wording for the placeholder below.
            if (template.contains("$$order.amount_in_words"))
                template=template.replace("$$order.amount_in_words",PrintHelper.convertToIndianCurrency(total));
            if (template.contains("$$order.amount_in_arabic"))
                template=template.replace("$$order.amount_in_arabic",PrintHelper.convertToArabicCurrency(total));
            // replace accepts the StringBuilders directly as CharSequence values.
            if (template.contains("$$order.discount"))
                template=template.replace("$$order.discount",discnt);
            if (template.contains("$$order.tax_config"))
                template=template.replace("$$order.tax_config",tax);
            if (template.contains("$$order.order_type"))
                template=template.replace("$$order.order_type",DocTyp);
            if (template.contains("$$company.key"))
                template=template.replace("$$company.key",CKey);
            if (template.contains("$$order.volume"))
                template=template.replace("$$order.volume",orderVolume);
            if (template.contains("$$order.weight"))
                template=template.replace("$$order.weight",orderWeight);

            return template;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return template;
    }

    /**
     * Runs the print as an async task with a progress message. The task builds the text, prints at
     * most one logo, then the text, then, for templates, an optional QR image, and finally
     * restores the character set. The second Callable does nothing and returns null.
     */
    public void print(int template_id) throws Exception {
        BaseListFragment.PerformAsyncTask(context, "Order Print In Progress . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The current character set is saved so it can be put back at the end, after the
                // switch to CS_864_ARABIC below.
                int CS = BixolonPrinter.getPrinterInstance().getCharacterSet();
                // Sets the alpha of the main frame's foreground drawable to 0, making it fully
                // transparent.
                new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                BixolonPrinter.getPrinterInstance().setCharacterSet(BixolonPrinter.CS_864_ARABIC);
                // Building the text here also loads the logo bitmaps that the block below reads.
                String textToPrint=getTextToPrint(template_id);
                // Logo placeholders are checked in the order parent, company, invoice, supplier,
                // and each one found is removed from the text. A later non-null logo replaces an
                // earlier choice, so when several are present the last available one wins.
                if (textToPrint.contains("logo")) {
                    Bitmap bitmap=null;
                    if (textToPrint.contains("$$parent_supplier.logo")) {
                        textToPrint=textToPrint.replace("$$parent_supplier.logo","");
                        if(parent_supplier_logo!=null)
                            bitmap=parent_supplier_logo;
                    }
                    if (textToPrint.contains("$$company_supplier.logo")) {
                        textToPrint=textToPrint.replace("$$company_supplier.logo","");
                        if(company_supplier_logo!=null)
                            bitmap=company_supplier_logo;
                    }
                    if (textToPrint.contains("$$invoice_supplier.logo")) {
                        textToPrint=textToPrint.replace("$$invoice_supplier.logo","");
                        if(invoice_supplier_logo!=null)
                            bitmap=invoice_supplier_logo;
                    }
                    if (textToPrint.contains("$$supplier.logo")) {
                        textToPrint=textToPrint.replace("$$supplier.logo","");
                        if(supplier_logo!=null)
                            bitmap=supplier_logo;
                    }
                    if(bitmap != null){
                        // toGrayscale thresholds the chosen logo to pure black and white before
                        // printImage sends it, centred, ahead of the text.
                        bitmap = toGrayscale(bitmap);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        BixolonPrinter.getPrinterInstance().printImage(bitmap, 450, BixolonPrinter.ALIGNMENT_CENTER, 80, 0, 1);
                    }
                }
                // The text is sent left-aligned after any logo.
                BixolonPrinter.getPrinterInstance().printText(textToPrint, BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
                // For templates, the QR is printed after the text, and only when the template
                // contains $$qr_code and its config_json has a qr_code entry. The QR data itself
                // is stored URL-encoded.
                if (template_id > 0) {
                    OEDataRow print_template=new ShareTemplateDB(context).select(template_id);
                    if(print_template.getString("template").contains("$$qr_code") && print_template.hasField("config_json") && print_template.getJSON("config_json").has("qr_code")){
                        if(!printerType.equalsIgnoreCase("share")) {
                            String qr_data= URLDecoder.decode(print_template.getJSON("config_json").getJSONObject("qr_code").get("data").toString(),"UTF-8");
                            // The encryption flag is compared case-insensitively. Base64.NO_WRAP
                            // keeps the output on one line with no trailing newline.
                            if(print_template.getJSON("config_json").getJSONObject("qr_code").get("encryption").toString().equalsIgnoreCase("Base64")){
                                qr_data = Base64.encodeToString(qr_data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                                Bitmap bitmap = PrintWebView.GenerateQRCode(qr_data);
                                BixolonPrinter.getPrinterInstance().printImage(bitmap, 450, BixolonPrinter.ALIGNMENT_CENTER, 80, 0, 1);
                            }else{
                                // Without Base64, the decoded data goes into the QR unchanged.
                                Bitmap bitmap = PrintWebView.GenerateQRCode(qr_data);
                                BixolonPrinter.getPrinterInstance().printImage(bitmap, 450, BixolonPrinter.ALIGNMENT_CENTER, 80, 0, 1);
                            }
                        }
                        // Two newlines follow the QR section, including for the share printer
                        // type, where no image was printed.
                        BixolonPrinter.getPrinterInstance().printText("\n\n", BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
                    }
                }
                // Restores the character set saved at the start.
                BixolonPrinter.getPrinterInstance().setCharacterSet(CS);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return null;
            }
        });
    }

    // Converts to black and white by thresholding the luminance, keeping alpha
    public static Bitmap toGrayscale(Bitmap Bmp) {
        // The output has the source's size and bitmap config, and the source itself is not
        // changed.
        Bitmap Dest = Bitmap.createBitmap(Bmp.getWidth(), Bmp.getHeight(), Bmp.getConfig());
        int gray = 0;
        // Walks every pixel with getPixel and setPixel, column by column.
        for (int x = 0; x < Bmp.getWidth(); x++) {
            for (int y = 0; y < Bmp.getHeight(); y++) {
                int col = Bmp.getPixel(x, y);
                int alpha = col & 0xFF000000;
                int red = (col & 0x00FF0000) >> 16;
                int green = (col & 0x0000FF00) >> 8;
                int blue = (col & 0x000000FF);
                // Weighted luminance of 0.2989 red, 0.5870 green and 0.1140 blue. Red 200, green
                // 100 and blue 50 give 59.78 + 58.7 + 5.7 = 124.18, truncated to 124, which is not
                // above 128 and so turns black. A value of exactly 128 also turns black.
                gray = (int) ((red * 0.2989) + (green * 0.5870) + (blue *0.1140));
                if (gray > 128)
                    gray = 255;
                else
                    gray = 0;
                // The original alpha byte is kept, and the 0 or 255 result is written to all three
                // colour channels.
                col = alpha | (gray << 16) | (gray << 8) | gray;
                Dest.setPixel(x, y, col);
            }
        }
        return Dest;
    }

}
