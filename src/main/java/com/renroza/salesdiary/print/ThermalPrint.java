/*
 * Builds receipt text for one order and sends it to a Bluetooth thermal printer through the shared
 * ThermalBluetooth binder. The constructor loads the order row and its non-zero-quantity item rows
 * from the secondary, tertiary or primary tables chosen by order_type. The template path runs
 * printCustom, then getTextToPrint, then getShareDataFromTemplate, and fills $$ and ##
 * placeholders in a stored share template. The fixed-layout path runs print or connect, then
 * ShowProducts or ShowProductsFourInch, which build product_text and hand over to
 * generatePrintText or generateFourInchPrintText to add header and totals. Every send passes a
 * printer-initialize command, the UTF-8 text held in printtext and a print-and-feed command, and
 * only goes out while the static isConnect flag is true.
 */
package com.renroza.salesdiary.print;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.bixolon.PrintBixolonData;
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
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.utils.DataForSendToPrinterPos76;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one order: the constructor keeps the caller's totals, tax and discount
 * maps and party names, while the header and placeholder fields below are filled later by the
 * builders. Most of those fields are only overwritten when their source row has the value, so a
 * second build on the same instance can still show values from the first.
 */
public class ThermalPrint {


    public static final int ENABLE_BLUETOOTH = 1;
    String fssai;

    View mView;
    AlertDialog dialog;
    EditText et;
    BluetoothAdapter blueadapter;
    public String mac = "";
    /**
     * Text of the most recent receipt. The ProcessData callbacks read this field when the binder
     * asks for the bytes, so every sender assigns it before calling writeDataByYouself.
     */
    public String printtext = "";
    Button connect;
    Button bluetooth_select, btn_scan, print;
    String name;
    String cusomer_name;
    /**
     * Product list from the caller; only its size is used, as the item count for
     * $$order.items_count, while printed rows come from database item rows.
     */
    ArrayList<Products> productList;
    String salesman;
    String partner_name;
    Date time;
    String ordermid;
    double taxpercent;
    Context context;
    String type;
    /**
     * Totals arrive as already formatted strings; the fixed layouts print them as given, and the
     * template path parses total through MathHelper.roundConfig for amounts and for the amount in
     * words.
     */
    String total;
    String subtotal;
    /**
     * Tax label to amount. Because this is a TreeMap, the tax lines print in ascending key order,
     * so a "CGST" line comes before an "SGST" line. The constructor replaces this empty map with
     * the caller's map.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    String invoicenumber;
    String retailergst;

    int distid;
    /**
     * Discount label to amount, iterated in key order like taxes; each entry whose rounded amount
     * is above zero is printed negated.
     */
    TreeMap<String, Double> discount;
    /**
     * Separate discount printed as its own negated "Discount" line, and only when it is greater
     * than zero.
     */
    double vps_discount;
    /**
     * Table selector compared case-insensitively: "S" reads secondary orders, "T" tertiary, and
     * anything else primary. A "P" value also suppresses the route line. The constructor calls
     * equalsIgnoreCase on it, so a null value throws there.
     */
    String order_type;
    private LinearLayout ll1;
    private ListView lv1, lv2;
    private ArrayAdapter<String> adapter1, adapter2;
    private ArrayList<String> deviceList_bonded = new ArrayList<>();
    private ArrayList<String> deviceList_found = new ArrayList<>();
    /**
     * Row for distid; each builder reloads it at its start, so it always reflects the distributor
     * of this order's caller.
     */
    OEDataRow distributorRow = null;

    String statuory_info = "";

    /**
     * Stores the caller's print data, then loads the order row and its item rows whose
     * product_uom_qty is not zero. Both the template fill and getTextToPrint rely on orderObj and
     * productslist being set here, so this work cannot be deferred past construction without
     * changing those methods.
     */
    public ThermalPrint(ArrayList<Products> productList, String salesman, String partner_name,
                       Date time, String ordermid, double taxpercent, Context context, String type,
                       String total, String subtotal, TreeMap<String, Double> taxes, String invoicenumber,
                       String retailergst, int distid, String orderno, String routename, String retaileraddress,
                       TreeMap<String, Double> discount, double vps_discount, String order_type) throws Exception {

        this.productList = productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.time = time;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        this.total = total;
        this.subtotal = subtotal;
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

        // The same three steps run against different tables: fetch the order row by mid, resolve
        // the numeric order id through ComboCartObject using the matching type letter, then query
        // item rows by that id.
        if (order_type.equalsIgnoreCase("S")){
            orderObj = new OrdersDB(context).select(ordermid);
            // requireNonNull turns a missing order into a NullPointerException, so construction
            // fails when GetOrderFromMID finds no order for ordermid with this type letter.
            String[] data = new String[]{"" + Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context,ordermid,"S")).getInt("id")};
            productslist = new OrderItemDB(context).select("order_id = ?  and product_uom_qty != 0 ", data);
        }else if (order_type.equalsIgnoreCase("T")){
            orderObj = new TertiaryOrdersDB(context).select(ordermid);
            String[] data = new String[]{"" + Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context,ordermid,"T")).getInt("id")};
            productslist = new TertiaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", data);
        }else{
            orderObj = new PrimaryOrdersDB(context).select(ordermid);
            String[] data = new String[]{"" + Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context,ordermid,"P")).getInt("id")};
            productslist =  new PrimaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", data);
        }

    }

    /**
     * Pads str with c up to length characters on the chosen side. A null str counts as empty, and
     * a string of length characters or more comes back unchanged, never cut. Example: ("12.5", 13,
     * ' ', true) gives nine spaces then "12.5", which is how the totals blocks right-align their
     * amounts.
     */
    public static String paddingString(String str, int length, char c, boolean paddingLeft) {
        if (str == null) {
            str = "";
        }
        int strLen;
        // strLen is the number of fill characters needed; zero or a negative value means nothing
        // to add.
        if ((strLen = length - str.length()) <= 0) {
            return str;
        }
        StringBuffer strb = new StringBuffer(str);
        char[] ch = new char[strLen];
        Arrays.fill(ch, c);
        if (paddingLeft) {
            strb.insert(0, ch);
        } else {
            strb.append(ch);
        }
        return strb.toString();
    }

    /**
     * Static, so one connection state is shared by every ThermalPrint instance. connect sets it on
     * success, several failure callbacks clear it, and every send checks it first.
     */
    public static Boolean isConnect = false;

    /**
     * Prints the share template with the given id. The text is fully built and stored in printtext
     * before the write, because the ProcessData callback reads the field. When not connected it
     * only shows a toast and builds nothing.
     */
    public void printCustom(int id) throws Exception {

        if (isConnect) {
            // getTextToPrint returns an empty string for ids of zero or below; in that case only
            // the initialize and feed commands reach the printer.
            printtext = getTextToPrint(id);
            ThermalBluetooth.binder.writeDataByYouself(new UiExecute() {
                @Override
                public void onsucess() {
                    // On success the main frame's foreground drawable gets alpha 0, so it no
                    // longer draws over the screen, and a confirmation toast follows.
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    Toast.makeText(context, "Order Printed Successfully", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onfailed() {
                    // A failed write marks the printer disconnected without a message, so later
                    // prints show the "not connected" toast until connect succeeds again.
                    isConnect = false;

                }
            }, new ProcessData() {
                @Override
                public List<byte[]> processDataBeforeSend() {
                    // Three chunks go out in order: printer initialize, the receipt text as UTF-8,
                    // then print and feed one line. The text is read from the field when the
                    // binder calls this method.
                    List<byte[]> list = new ArrayList<byte[]>();
                    list.add(DataForSendToPrinterPos76.initializePrinter());
                    list.add(printtext.getBytes(StandardCharsets.UTF_8));
                    list.add(DataForSendToPrinterPos76.printAndFeedLine());
                    return list;
                }
            });
        } else {
            Toast.makeText(context, "not connected", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Document values set at the start of getShareDataFromTemplate; DocDt, DocTime, DocTyp, CKey
     * and Items feed the date, time, order type, company key and item count placeholders.
     */
    String TaxAmount ;
    double TotVal ;
    double TaxAmt;
    int Items;
    String CKey = "";
    String DocNo = "";
    String DocDt= "";
    String DocTime= "";
    String DocTyp= "";
    String Issuer= "";

    /**
     * Order row loaded by the constructor from the table that matches order_type. The template
     * fill reads it, while generatePrintText loads its own secondary-order copy instead.
     */
    OEDataRow orderObj = null;

    /**
     * Placeholder values per party: customer, parent supplier, supplier (the distributor row),
     * invoice supplier and company supplier. Each starts empty so an unfilled placeholder becomes
     * blank text, and each is set only when its source row is found, so values can carry over
     * between fills on the same instance.
     */
    String customer_name = "";
    String customer_arabic_name = "";
    String customer_code = "";
    String customer_gst = "";
    String customer_upi = "";
    String customer_pan = "";
    String customer_email = "";
    String customer_phone = "";
    String customer_street = "";
    String customer_street2 = "";
    String customer_city = "";
    String customer_pin = "";
    String customer_fssai = "";

    String parent_supplier_code = "";
    String parent_supplier_email = "";
    String parent_supplier_phone = "";
    String parent_supplier_street = "";
    String parent_supplier_street2= "";
    String parent_supplier_city = "";
    String parent_supplier_fssai = "";
    String parent_supplier_pin = "";
    String parent_supplier_license = "";
    String parent_supplier_license2 = "";
    String parent_supplier_gstn = "";
    String parent_supplier_license3 = "";
    String parent_supplier_name = "";
    String parent_supplier_statuory_info = "";
    String parent_supplier_arabic_name = "";
    String parent_supplier_gst = "";

    String supplier_code = "";
    String supplier_email = "";
    String supplier_phone = "";
    String supplier_street = "";
    String supplier_street2= "";
    String supplier_city = "";
    String supplier_pin = "";
    String supplier_license = "";
    String supplier_license2 = "";
    String supplier_license3 = "";
    String supplier_name = "";
    String supplier_gst = "";
    String supplier_fssai = "";
    String supplier_arabic_name = "";

    String invoice_supplier_code = "";
    String invoice_supplier_email = "";
    String invoice_supplier_phone = "";
    String invoice_supplier_street = "";
    String invoice_supplier_street2= "";
    String invoice_supplier_city = "";
    String invoice_supplier_fssai = "";
    String invoice_supplier_pin = "";
    String invoice_supplier_license = "";
    String invoice_supplier_license2 = "";
    String invoice_supplier_gstn = "";
    String invoice_supplier_license3 = "";
    String invoice_supplier_name = "";
    String invoice_supplier_statuory_info = "";
    String invoice_supplier_arabic_name = "";

    String company_supplier_code = "";
    String company_supplier_email = "";
    String company_supplier_phone = "";
    String company_supplier_street = "";
    String company_supplier_street2= "";
    String company_supplier_city = "";
    String company_supplier_fssai = "";
    String company_supplier_pin = "";
    String company_supplier_license = "";
    String company_supplier_license2 = "";
    String company_supplier_gstn = "";
    String company_supplier_license3 = "";
    String company_supplier_arabic_name = "";
    String company_supplier_name = "";
    String company_supplier_statuory_info = "";

    /**
     * Weight and volume are reset to empty on each fill; PoNo keeps its previous value when the
     * order row has no po field.
     */
    String orderWeight = "";
    String orderVolume ="";
    String PoNo = "";


    /**
     * Returns template with its placeholders replaced. It first loads rows and fills the fields,
     * expanding each party's ##<party>.attribute.<key> tokens as soon as that party's row is
     * loaded, then replaces the $$ tokens in the order written. Any exception is printed and the
     * template is returned as substituted so far, so a failure part way leaves later tokens in the
     * output.
     */
    public String getShareDataFromTemplate(String template) throws Exception {

        try {

            // The distributor row is reloaded here so the supplier placeholders match distid even
            // if the row changed since construction.
            distributorRow = new DistributorDB(context).select(distid);
            DocNo = invoicenumber;
            // date_order is parsed through the local day format and printed again as dd/MM/yyyy
            // for DocDt.
            Date dd = OEDate.convertToDate(orderObj.getLocalDate("date_order"), OEDate.androidDayFormat);
            DocDt = new SimpleDateFormat("dd/MM/yyyy").format(dd );
            // substring(10) drops the first ten characters; for a value shaped like yyyy-MM-dd
            // HH:mm:ss this leaves " HH:mm:ss", leading space included.
            DocTime = orderObj.getLocalDateTime("date_order").substring(10);
            DocTyp = orderObj.getString("order_type");
            TotVal = MathHelper.roundConfig(this.total).doubleValue();
            TaxAmt = MathHelper.roundConfig(TaxAmount).doubleValue();
            // Items counts the caller's product list, not the zero-quantity-filtered productslist
            // loaded in the constructor.
            Items = productList.size();
            Issuer = "salesdiary";
            CKey =  OEUser.current(context).getCompanyKey();
            if (orderObj.hasField("po")){
                PoNo = orderObj.getString("po");
            }

            // Weight and volume come from the totalWeight and totalVolume keys of the order's
            // config_json, rounded by roundConfig, and stay empty when a key is absent. A
            // JSONException is rethrown unchecked, and the outer catch then ends the fill early.
            orderWeight ="";
            if (orderObj.hasField("config_json") ){
                JSONObject weightObj = orderObj.getJSON("config_json");
                if (weightObj.has("totalWeight")){
                    try {
                        orderWeight += MathHelper.roundConfig(weightObj.getString("totalWeight"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            orderVolume ="";
            if (orderObj.hasField("config_json") ){
                JSONObject weightObj = orderObj.getJSON("config_json");
                if (weightObj.has("totalVolume")){
                    try {
                        orderVolume += MathHelper.roundConfig(weightObj.getString("totalVolume"));
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }



            OEDataRow customer = null;

            // A distinct invoice partner takes priority when partner_invoice_id differs from
            // partner_id: secondary orders look it up as a contact, other orders as a distributor
            // contact. If there is no such partner or the lookup returns null, the order's
            // partner_id row is used, as a retailer for secondary orders and as a distributor
            // otherwise.
            if (orderObj.hasField("partner_id")) {
                if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                    customer =  order_type.equalsIgnoreCase("S") ? new ContactDB(context).select(orderObj.getInt("partner_invoice_id")) : new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                }
                if (customer == null) {
                    customer
                            =
                            order_type.equalsIgnoreCase("S") ? new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID()) : new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                }
            }


           // Orders without partner_id leave customer null, so the customer fields keep their
           // earlier values and ##retailer.attribute tokens stay unreplaced.
           if (customer != null){
                customer_name = customer.getString("name");
                // search and replace the attribute.
                Pattern pattern = Pattern.compile("##retailer.attribute.\\w+");
                // The matcher scans the template as it was before this loop while replacements go
                // into template. Each found token is replaced everywhere with the attribute_json
                // value, or "<key> not set" when missing. Example: ##retailer.attribute.zone with
                // attribute_json {"zone":"North"} prints North, and without that key prints "zone
                // not set".
                Matcher patternMatcher = pattern.matcher(template);
                while (patternMatcher.find()) {
                    String matcherVal = patternMatcher.group();
                    String[] parts = matcherVal.split("\\.");
                    // \w+ cannot contain a dot, so the last dot-separated part of the match is
                    // always the whole attribute key.
                    String key = parts[parts.length-1];
                    if (customer.hasField("attribute_json") && customer.getJSON("attribute_json").has(key)){
                        String value = customer.getJSON("attribute_json").get(key).toString();
                        template = template.replace("##retailer.attribute." + key, value);
                    }else{
                        template =  template.replace("##retailer.attribute." + key, key + " not set");
                    }
                }
                customer_code = customer.getString("code");
                if (customer.hasField("gst_id")) {
                    customer_gst = customer.getString("gst_id").toUpperCase();
                }
                if (customer.hasField("upi_id")) {
                    customer_upi = customer.getString("upi_id");
                }
                if (customer.hasField("pan")) {
                    customer_pan = customer.getString("pan").toUpperCase();
                }
                if (customer.hasField("email")) {
                    customer_email = customer.getString("email");
                }
                if (customer.hasField("phone") && customer.get("phone") != null) {
                    customer_phone = customer.getString("phone");
                }
                // Phone falls back to mobile when phone is missing, empty or the literal text
                // "null"; the same fallback is used for the distributor below.
                if (customer_phone == null || customer_phone.equalsIgnoreCase("") || customer_phone.equalsIgnoreCase("null")) {
                    if (customer.hasField("mobile") && customer.get("mobile") != null) {
                        customer_phone = customer.getString("mobile");
                    }
                }
                if (customer.hasField("street") && customer.get("street") != null) {
                    customer_street = customer.getString("street");
                }
                if (customer.hasField("street2") && customer.get("street2") != null) {
                    customer_street2 = customer.getString("street2");
                }
                if (customer.hasField("city") && customer.get("city") != null) {
                    customer_city = customer.getString("city");
                }
                if (customer.hasField("zip") && customer.get("zip") != null) {
                    customer_pin = customer.getString("zip");
                }
                if (customer.hasField("fssai") && customer.get("fssai") != null) {
                    customer_fssai = customer.getString("fssai");
                }
            }

            // The supplier group comes from the distributor row for distid; its
            // ##supplier.attribute tokens are expanded only when that row exists, otherwise they
            // stay in the output as written.
            if (this.distributorRow != null) {
                if (this.distributorRow.hasField("email") && this.distributorRow.get("email") != null) {
                    supplier_email = this.distributorRow.getString("email");
                }
                if (this.distributorRow.hasField("phone") && this.distributorRow.get("phone") != null) {
                    supplier_phone = this.distributorRow.getString("phone");
                }
                if (supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) {
                    if (this.distributorRow.hasField("mobile") && this.distributorRow.get("mobile") != null) {
                        supplier_phone = this.distributorRow.getString("mobile");
                    }
                }
                if (this.distributorRow.hasField("street") && this.distributorRow.get("street") != null) {
                    supplier_street = this.distributorRow.getString("street");
                }
                if (this.distributorRow.hasField("street2") && this.distributorRow.get("street2") != null) {
                    supplier_street2 = this.distributorRow.getString("street2");
                }
                if (this.distributorRow.hasField("city") && this.distributorRow.get("city") != null) {
                    supplier_city = this.distributorRow.getString("city");
                }
                if (this.distributorRow.hasField("zip") && this.distributorRow.get("zip") != null) {
                    supplier_pin = this.distributorRow.getString("zip");
                }
                if (this.distributorRow.hasField("name") && this.distributorRow.get("name") != null) {
                    supplier_name = this.distributorRow.getString("name");
                }
                if (this.distributorRow.hasField("code") && this.distributorRow.get("code") != null) {
                    supplier_code = this.distributorRow.getString("code");
                }
                if (this.distributorRow.hasField("gst_id") && this.distributorRow.get("gst_id") != null) {
                    supplier_gst = this.distributorRow.getString("gst_id");
                }
                if (this.distributorRow.hasField("fssai") && this.distributorRow.get("fssai") != null) {
                    supplier_fssai = this.distributorRow.getString("fssai");
                }
                // search and replace the attribute.
                Pattern pattern = Pattern.compile("##supplier.attribute.\\w+");
                Matcher patternMatcher = pattern.matcher(template);
                while (patternMatcher.find()) {
                    String matcherVal = patternMatcher.group();
                    String[] parts = matcherVal.split("\\.");
                    String key = parts[parts.length-1];
                    // Same lookup as for the customer: a missing attribute_json field or key
                    // prints "<key> not set" in place of the token.
                    if (this.distributorRow.hasField("attribute_json") && this.distributorRow.getJSON("attribute_json").has(key)){
                        String value = this.distributorRow.getJSON("attribute_json").get(key).toString();
                        template = template.replace("##supplier.attribute." + key, value);
                    }else{
                        template =  template.replace("##supplier.attribute." + key, key + " not set");
                    }
                }
            }

            // The parent supplier is the distributor's supplier_id, read only when that
            // many-to-one field has a value and a positive id; otherwise the parent fields and
            // ##parent_supplier tokens are left as they are.
            if (this.distributorRow != null && this.distributorRow.hasField("supplier_id") && this.distributorRow.getM2ORecord("supplier_id").getValue() != null && this.distributorRow.getM2ORecord("supplier_id").getID() > 0) {
                OEDataRow parentSupplierObj = new SupplierDB(context).select(this.distributorRow.getM2ORecord("supplier_id").getID());
                if (parentSupplierObj !=  null) {

                    if (parentSupplierObj.hasField("street")) {
                        parent_supplier_street =  parentSupplierObj.getString("street");
                    }
                    if (parentSupplierObj.hasField("street2")) {
                        parent_supplier_street2 =  parentSupplierObj.getString("street2");
                    }
                    if (parentSupplierObj.hasField("city")) {
                        parent_supplier_city = parentSupplierObj.getString("city");
                    }

                    if (parentSupplierObj.hasField("name")) {
                        parent_supplier_name = parentSupplierObj.getString("name");
                    }
                    if (parentSupplierObj.hasField("code")) {
                        parent_supplier_code = parentSupplierObj.getString("code");
                    }
                    // For parent and invoice suppliers, mobile wins whenever the field exists,
                    // even if it holds nothing; phone is only used when there is no mobile field
                    // at all.
                    if (parentSupplierObj.hasField("mobile") || parentSupplierObj.hasField("phone")) {
                        parent_supplier_phone = parentSupplierObj.hasField("mobile") ? parentSupplierObj.getString("mobile") : parentSupplierObj.getString("phone");
                    }
                    if (parentSupplierObj.hasField("email")) {
                        parent_supplier_email = parentSupplierObj.getString("email");
                    }
                    if (parentSupplierObj.hasField("fssai")) {
                        parent_supplier_fssai = parentSupplierObj.getString("fssai");
                    }
                    if (parentSupplierObj.hasField("license")) {
                        parent_supplier_license = parentSupplierObj.getString("license");
                    }
                    if (parentSupplierObj.hasField("license2")) {
                        parent_supplier_license2 = parentSupplierObj.getString("license2");
                    }
                    if (parentSupplierObj.hasField("license3")) {
                        parent_supplier_license3 = parentSupplierObj.getString("license3");
                    }
                    if (parentSupplierObj.hasField("gst_id")) {
                        parent_supplier_gstn = parentSupplierObj.getString("gst_id").toUpperCase();
                    }
                    if (parentSupplierObj.hasField("zip")) {
                        parent_supplier_pin = parentSupplierObj.getString("zip");
                    }
                    // print_text holds the statutory text; it is stripped of HTML later, when its
                    // placeholder is replaced.
                    if (parentSupplierObj.hasField("print_text")) {
                        parent_supplier_statuory_info = parentSupplierObj.getString("print_text");
                    }

                    // search and replace the attribute.
                    Pattern pattern = Pattern.compile("##parent_supplier.attribute.\\w+");
                    Matcher patternMatcher = pattern.matcher(template);
                    while (patternMatcher.find()) {
                        String matcherVal = patternMatcher.group();
                        String[] parts = matcherVal.split("\\.");
                        String key = parts[parts.length-1];
                        if (parentSupplierObj.hasField("attribute_json") && parentSupplierObj.getJSON("attribute_json").has(key)){
                            String value = parentSupplierObj.getJSON("attribute_json").get(key).toString();
                            template = template.replace("##parent_supplier.attribute." + key, value);
                        }else{
                            template =  template.replace("##parent_supplier.attribute." + key, key + " not set");
                        }
                    }

                }
            }

            // An invoice supplier is read only for a positive inv_supplier_id; it is looked up as
            // a distributor contact first and then as a supplier with the same id.
            if (orderObj.hasField("inv_supplier_id") && orderObj.getInt("inv_supplier_id") > 0) {

                OEDataRow invoicesupplierObj = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                if (invoicesupplierObj == null) invoicesupplierObj = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));

                if (invoicesupplierObj !=  null) {

                    if (invoicesupplierObj.hasField("street")) {
                        if (invoicesupplierObj.getString("street").contains(",") ) {
                            invoice_supplier_street =  invoicesupplierObj.getString("street");
                        } else {
                            invoice_supplier_street =  invoicesupplierObj.getString("street");
                        }
                    }
                    if (invoicesupplierObj.hasField("street2")) {
                        invoice_supplier_street2 =  invoicesupplierObj.getString("street2");
                    }
                    if (invoicesupplierObj.hasField("city")) {
                        invoice_supplier_city = invoicesupplierObj.getString("city");
                    }
                    if (invoicesupplierObj.hasField("name")) {
                        invoice_supplier_name = invoicesupplierObj.getString("name");
                    }
                    if (invoicesupplierObj.hasField("code")) {
                        invoice_supplier_code = invoicesupplierObj.getString("code");
                    }
                    if (invoicesupplierObj.hasField("mobile") || invoicesupplierObj.hasField("phone")) {
                        invoice_supplier_phone = invoicesupplierObj.hasField("mobile") ? invoicesupplierObj.getString("mobile") : invoicesupplierObj.getString("phone");
                    }
                    if (invoicesupplierObj.hasField("email")) {
                        invoice_supplier_email = invoicesupplierObj.getString("email");
                    }
                    if (invoicesupplierObj.hasField("fssai")) {
                        invoice_supplier_fssai = invoicesupplierObj.getString("fssai");
                    }
                    if (invoicesupplierObj.hasField("license")) {
                        invoice_supplier_license = invoicesupplierObj.getString("license");
                    }
                    if (invoicesupplierObj.hasField("license2")) {
                        invoice_supplier_license2 = invoicesupplierObj.getString("license2");
                    }
                    if (invoicesupplierObj.hasField("license3")) {
                        invoice_supplier_license3 = invoicesupplierObj.getString("license3");
                    }
                    if (invoicesupplierObj.hasField("gst_id")) {
                        invoice_supplier_gstn = invoicesupplierObj.getString("gst_id").toUpperCase();
                    }
                    if (invoicesupplierObj.hasField("zip")) {
                        invoice_supplier_pin = invoicesupplierObj.getString("zip");
                    }
                    if (invoicesupplierObj.hasField("print_text")) {
                        invoice_supplier_statuory_info = invoicesupplierObj.getString("print_text");
                    }

                    // search and replace the attribute.
                    Pattern pattern = Pattern.compile("##invoice_supplier.attribute.\\w+");
                    Matcher patternMatcher = pattern.matcher(template);
                    while (patternMatcher.find()) {
                        String matcherVal = patternMatcher.group();
                        String[] parts = matcherVal.split("\\.");
                        String key = parts[parts.length-1];
                        if (invoicesupplierObj.hasField("attribute_json") && invoicesupplierObj.getJSON("attribute_json").has(key)){
                            String value = invoicesupplierObj.getJSON("attribute_json").get(key).toString();
                            template = template.replace("##invoice_supplier.attribute." + key, value);
                        }else{
                            template =  template.replace("##invoice_supplier.attribute." + key, key + " not set");
                        }
                    }

                }
            }

            // The company supplier is the partner of the first company row. An empty company list
            // throws here and ends the fill through the outer catch, leaving all later tokens
            // unreplaced.
            companyrow = new SupplierDB(context).select((new ResCompanyDB(context).select()).get(0).getM2ORecord("partner_id").getID());
            if (companyrow != null ){
                if (companyrow.hasField("email") && companyrow.get("email") != null) {
                    company_supplier_email = companyrow.getString("email");
                }
                if (companyrow.hasField("phone") && companyrow.get("phone") != null) {
                    company_supplier_phone = companyrow.getString("phone");
                }
                // Unlike the other groups, a non-null mobile overrides phone for the company, and
                // the company name comes from display_name rather than name.
                if (companyrow.hasField("mobile") && companyrow.get("mobile") != null) {
                    company_supplier_phone = companyrow.getString("mobile");
                }
                if (companyrow.hasField("street") && companyrow.get("street") != null) {
                    company_supplier_street = companyrow.getString("street");
                }
                if (companyrow.hasField("street2") && companyrow.get("street2") != null) {
                    company_supplier_street2 = companyrow.getString("street2");
                }
                if (companyrow.hasField("city") && companyrow.get("city") != null) {
                    company_supplier_city = companyrow.getString("city");
                }
                if (companyrow.hasField("zip") && companyrow.get("zip") != null) {
                    company_supplier_pin = companyrow.getString("zip");
                }
                if (companyrow.hasField("display_name") && companyrow.get("display_name") != null) {
                    company_supplier_name = companyrow.getString("display_name");
                }
                if (companyrow.hasField("code") && companyrow.get("code") != null) {
                    company_supplier_code = companyrow.getString("code");
                }
                if (companyrow.hasField("gst_id") && companyrow.get("gst_id") != null) {
                    company_supplier_gstn = companyrow.getString("gst_id");
                }
                if (companyrow.hasField("fssai") && companyrow.get("fssai") != null) {
                    company_supplier_fssai = companyrow.getString("fssai");
                }
                if (companyrow.hasField("print_text")) {
                    company_supplier_statuory_info = companyrow.getString("print_text");
                }


                if (companyrow.hasField("license")) {
                    company_supplier_license =  companyrow.getString("license");
                }
                if (companyrow.hasField("license2")) {
                    company_supplier_license2 =  companyrow.getString("license2");
                }
                if (companyrow.hasField("license3")) {
                    company_supplier_license3 =  companyrow.getString("license3");
                }

                // search and replace the attribute.
                Pattern pattern = Pattern.compile("##company_supplier.attribute.\\w+");
                Matcher patternMatcher = pattern.matcher(template);
                while (patternMatcher.find()) {
                    String matcherVal = patternMatcher.group();
                    String[] parts = matcherVal.split("\\.");
                    String key = parts[parts.length-1];
                    if (companyrow.hasField("attribute_json") && companyrow.getJSON("attribute_json").has(key)){
                        String value = companyrow.getJSON("attribute_json").get(key).toString();
                        template = template.replace("##company_supplier.attribute." + key, value);
                    }else{
                        template =  template.replace("##company_supplier.attribute." + key, key + " not set");
                    }
                }

            }

            // Builds the texts for $$order.discount and $$order.tax_config: one "label : amount"
            // line per entry, amount right-aligned in 13 characters. Example: a discount entry
            // Scheme = 12.5 gives "Scheme : " followed by eight spaces and "-12.5".
            StringBuilder discountsAsString = new StringBuilder();
            StringBuilder  taxesAsString = new StringBuilder();

            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double amount = MathHelper.round(entry.getValue(),2).doubleValue();
                if (amount > 0) {
                    discountsAsString.append(entry.getKey()).append(" : ").append(paddingString(String.valueOf(-amount), 13, ' ', true)).append("\n");
                }
            }

            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double amount = MathHelper.round(entry.getValue(),2).doubleValue();
                // Taxes print whenever the rounded amount is not zero, so negative taxes appear
                // too, while discounts need a positive amount.
                if (amount != 0) {
                    taxesAsString.append(entry.getKey()).append(" : ").append(paddingString(String.valueOf(amount), 13, ' ', true)).append("\n");
                }
            }




            // The heading follows the order's own order_type field: "return" gives the credit note
            // label, "replace" the goods replace note label, and any other value, or no field, the
            // tax invoice label.
            if (orderObj.hasField("order_type") && orderObj.getString("order_type").equalsIgnoreCase("return")) {
                template = template.replace("$$heading", LabelConfigModel.CreditNote);
            }else if (orderObj.hasField("order_type") && orderObj.getString("order_type").equalsIgnoreCase("replace")) {
                template = template.replace("$$heading", LabelConfigModel.GoodsReplaceNote);
            }else{
                template = template.replace("$$heading", LabelConfigModel.TaxInvoice);
            }

            // An unrecognised or missing payment_mode replaces the token with an empty string.
            if (template.contains("$$payment_mode")) {
                if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("credit")) {
                    template = template.replace("$$payment_mode", LabelConfigModel.Credit);
                } else if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("cash")) {
                    template = template.replace("$$payment_mode", LabelConfigModel.Cash);
                } else if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("cash_and_credit")) {
                    template = template.replace("$$payment_mode", LabelConfigModel.CashAndCredit);
                } else {
                    template = template.replace("$$payment_mode", "");
                }
            }

            // Each block below replaces every occurrence of one literal token with a value
            // gathered above; a value that is still empty simply erases its token.
            if (template.contains("$$customer.name")) {
                template = template.replace("$$customer.name", customer_name);
            }
            if (template.contains("$$po_number")) {
                template = template.replace("$$po_number", PoNo);
            }
            if (template.contains("$$customer.code")) {
                template = template.replace("$$customer.code", customer_code);
            }
            if (template.contains("$$customer.gst")) {
                template = template.replace("$$customer.gst", customer_gst);
            }

            if (template.contains("$$customer.upi")) {
                template = template.replace("$$customer.upi", customer_upi);
            }


            if (template.contains("$$customer.pan")) {
                template = template.replace("$$customer.pan", customer_pan);
            }

            if (template.contains("$$customer.email")) {
                template = template.replace("$$customer.email", customer_email);
            }

            if (template.contains("$$customer.phone")) {
                template = template.replace("$$customer.phone", customer_phone);
            }

            if (template.contains("$$customer.street")) {
                template = template.replace("$$customer.street", customer_street);
            }

            if (template.contains("$$customer.street2")) {
                template = template.replace("$$customer.street2", customer_street2);
            }

            if (template.contains("$$customer.city")) {
                template = template.replace("$$customer.city", customer_city);
            }

            if (template.contains("$$customer.pin")) {
                template = template.replace("$$customer.pin", customer_pin);
            }

            if (template.contains("$$customer.fssai")) {
                template = template.replace("$$customer.fssai", customer_fssai);
            }


            if (template.contains("$$company_supplier.code")) {
                template = template.replace("$$company_supplier.code", company_supplier_code);
            }

            if (template.contains("$$company_supplier.email")) {
                template = template.replace("$$company_supplier.email", company_supplier_email);
            }
            if (template.contains("$$company_supplier.phone")) {
                template = template.replace("$$company_supplier.phone", company_supplier_phone);
            }
            if (template.contains("$$company_supplier.street")) {
                template = template.replace("$$company_supplier.street", company_supplier_street);
            }
            if (template.contains("$$company_supplier.street2")) {
                template = template.replace("$$company_supplier.street2", company_supplier_street2);
            }
            if (template.contains("$$company_supplier.city")) {
                template = template.replace("$$company_supplier.city", company_supplier_city);
            }

            if (template.contains("$$company_supplier.fssai")) {
                template = template.replace("$$company_supplier.fssai", company_supplier_fssai);
            }

            if (template.contains("$$company_supplier.pin")) {
                template = template.replace("$$company_supplier.pin", company_supplier_pin);
            }
            if (template.contains("$$company_supplier.license")) {
                template = template.replace("$$company_supplier.license", company_supplier_license);
            }
            if (template.contains("$$company_supplier.license2")) {
                template = template.replace("$$company_supplier.license2", company_supplier_license2);
            }
            if (template.contains("$$company_supplier.gstn")) {
                template = template.replace("$$company_supplier.gstn", company_supplier_gstn);
            }
            if (template.contains("$$company_supplier.license3")) {
                template = template.replace("$$company_supplier.license3", company_supplier_license3);
            }

            if (template.contains("$$company_supplier.name")) {
                template = template.replace("$$company_supplier.name", company_supplier_name);
            }

            if (template.contains("$$company_supplier.statuory_info")) {
                // The statutory text goes through Html.fromHtml twice. The first pass turns
                // escaped entities into markup and the second strips that markup, so
                // "&lt;b&gt;VAT&lt;/b&gt;" becomes "<b>VAT</b>" and then plain "VAT" for the
                // printer.
                template = template.replace("$$company_supplier.statuory_info", Html.fromHtml(Html.fromHtml(company_supplier_statuory_info).toString()).toString());
            }

            if (template.contains("$$invoice_supplier.code")) {
                template = template.replace("$$invoice_supplier.code", invoice_supplier_code);
            }

            if (template.contains("$$invoice_supplier.email")) {
                template = template.replace("$$invoice_supplier.email", invoice_supplier_email);
            }
            if (template.contains("$$invoice_supplier.phone")) {
                template = template.replace("$$invoice_supplier.phone", invoice_supplier_phone);
            }
            if (template.contains("$$invoice_supplier.street")) {
                template = template.replace("$$invoice_supplier.street", invoice_supplier_street);
            }
            if (template.contains("$$invoice_supplier.street2")) {
                template = template.replace("$$invoice_supplier.street2", invoice_supplier_street2);
            }
            if (template.contains("$$invoice_supplier.city")) {
                template = template.replace("$$invoice_supplier.city", invoice_supplier_city);
            }

            if (template.contains("$$invoice_supplier.fssai")) {
                template = template.replace("$$invoice_supplier.fssai", invoice_supplier_fssai);
            }

            if (template.contains("$$invoice_supplier.pin")) {
                template = template.replace("$$invoice_supplier.pin", invoice_supplier_pin);
            }
            if (template.contains("$$invoice_supplier.license")) {
                template = template.replace("$$invoice_supplier.license", invoice_supplier_license);
            }
            if (template.contains("$$invoice_supplier.license2")) {
                template = template.replace("$$invoice_supplier.license2", invoice_supplier_license2);
            }
            if (template.contains("$$invoice_supplier.gstn")) {
                template = template.replace("$$invoice_supplier.gstn", invoice_supplier_gstn);
            }
            if (template.contains("$$invoice_supplier.license3")) {
                template = template.replace("$$invoice_supplier.license3", invoice_supplier_license3);
            }

            if (template.contains("$$invoice_supplier.name")) {
                template = template.replace("$$invoice_supplier.name", invoice_supplier_name);
            }

            if (template.contains("$$invoice_supplier.statuory_info")) {
                // Same two-pass HTML stripping as the company statutory text.
                template = template.replace("$$invoice_supplier.statuory_info", Html.fromHtml(Html.fromHtml(invoice_supplier_statuory_info).toString()).toString());
            }

            if (template.contains("$$parent_supplier.code")) {
                template = template.replace("$$parent_supplier.code", parent_supplier_code);
            }

            if (template.contains("$$parent_supplier.email")) {
                template = template.replace("$$parent_supplier.email", parent_supplier_email);
            }
            if (template.contains("$$parent_supplier.phone")) {
                template = template.replace("$$parent_supplier.phone", parent_supplier_phone);
            }
            if (template.contains("$$parent_supplier.street")) {
                template = template.replace("$$parent_supplier.street", parent_supplier_street);
            }
            if (template.contains("$$parent_supplier.street2")) {
                template = template.replace("$$parent_supplier.street2", parent_supplier_street2);
            }
            if (template.contains("$$parent_supplier.city")) {
                template = template.replace("$$parent_supplier.city", parent_supplier_city);
            }

            if (template.contains("$$parent_supplier.fssai")) {
                template = template.replace("$$parent_supplier.fssai", parent_supplier_fssai);
            }

            if (template.contains("$$parent_supplier.pin")) {
                template = template.replace("$$parent_supplier.pin", parent_supplier_pin);
            }
            if (template.contains("$$parent_supplier.license")) {
                template = template.replace("$$parent_supplier.license", parent_supplier_license);
            }
            if (template.contains("$$parent_supplier.license2")) {
                template = template.replace("$$parent_supplier.license2", parent_supplier_license2);
            }
            if (template.contains("$$parent_supplier.gstn")) {
                template = template.replace("$$parent_supplier.gstn", parent_supplier_gstn);
            }
            if (template.contains("$$parent_supplier.license3")) {
                template = template.replace("$$parent_supplier.license3", parent_supplier_license3);
            }

            if (template.contains("$$parent_supplier.name")) {
                template = template.replace("$$parent_supplier.name", parent_supplier_name);
            }

            if (template.contains("$$parent_supplier.statuory_info")) {
                template = template.replace("$$parent_supplier.statuory_info", Html.fromHtml(Html.fromHtml(parent_supplier_statuory_info).toString()).toString());
            }

            if (template.contains("$$supplier.code")) {
                template = template.replace("$$supplier.code", supplier_code);
            }

            if (template.contains("$$supplier.email")) {
                template = template.replace("$$supplier.email", supplier_email);
            }
            if (template.contains("$$supplier.phone")) {
                template = template.replace("$$supplier.phone", supplier_phone);
            }
            if (template.contains("$$supplier.street")) {
                template = template.replace("$$supplier.street", supplier_street);
            }
            if (template.contains("$$supplier.street2")) {
                template = template.replace("$$supplier.street2", supplier_street2);
            }
            if (template.contains("$$supplier.city")) {
                template = template.replace("$$supplier.city", supplier_city);
            }

            if (template.contains("$$supplier.fssai")) {
                template = template.replace("$$supplier.fssai", supplier_fssai);
            }

            if (template.contains("$$supplier.pin")) {
                template = template.replace("$$supplier.pin", supplier_pin);
            }
            if (template.contains("$$supplier.license")) {
                template = template.replace("$$supplier.license", supplier_license);
            }
            if (template.contains("$$supplier.license2")) {
                template = template.replace("$$supplier.license2", supplier_license2);
            }
            if (template.contains("$$supplier.gstn")) {
                template = template.replace("$$supplier.gstn", supplier_gst);
            }
            if (template.contains("$$supplier.license3")) {
                template = template.replace("$$supplier.license3", supplier_license3);
            }

            if (template.contains("$$supplier.name")) {
                template = template.replace("$$supplier.name", supplier_name);
            }

            if (template.contains("$$supplier.statuory_info")) {
                template = template.replace("$$supplier.statuory_info", Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());
            }

            // Untaxed and tax amounts come from the stored order row and are rounded by
            // roundConfig, while the total below comes from the caller's total string.
            if (template.contains("$$order.amount_untaxed")) {
                template = template.replace("$$order.amount_untaxed",
                        "" + MathHelper.roundConfig(String.valueOf(orderObj.getDouble("amount_untaxed"))).doubleValue());
            }

            if (template.contains("$$order.amount_tax")) {
                template = template.replace("$$order.amount_tax",
                        "" + MathHelper.roundConfig(String.valueOf(orderObj.getDouble("amount_tax"))).doubleValue());
            }

            if (template.contains("$$order.amount_total")) {
                template = template.replace("$$order.amount_total",
                        "" + MathHelper.roundConfig(total).doubleValue());
            }

            if (template.contains("$$order.date")) {
                template = template.replace("$$order.date", DocDt);
            }
            // Invoice number, salesman and beat plan are the caller's values; the reference is the
            // order row's name field.
            if (template.contains("$$order.invoicenumber")) {
                template = template.replace("$$order.invoicenumber", invoicenumber);
            }
            if (template.contains("$$order.salesman")) {
                template = template.replace("$$order.salesman", salesman);
            }
            if (template.contains("$$order.beat_plan")) {
                template = template.replace("$$order.beat_plan", routename);
            }
            if (template.contains("$$order.reference")) {
                template = template.replace("$$order.reference", orderObj.getString("name"));
            }
            if (template.contains("$$order.time")) {
                template = template.replace("$$order.time", DocTime);
            }
            if (template.contains("$$order.items_count")) {
                template = template.replace("$$order.items_count", String.valueOf(Items));
            }
            // Amount in words is produced by PrintHelper from the caller's total string, in Indian
            // or Arabic currency wording.
            if (template.contains("$$order.amount_in_words")) {
                template = template.replace("$$order.amount_in_words", PrintHelper.convertToIndianCurrency(total));
            }
            if (template.contains("$$order.amount_in_arabic")) {
                template = template.replace("$$order.amount_in_arabic", PrintHelper.convertToArabicCurrency(total));
            }
            // String.replace takes the StringBuilder directly as its CharSequence replacement.
            if (template.contains("$$order.discount")) {
                template = template.replace("$$order.discount", discountsAsString);
            }
            if (template.contains("$$order.tax_config")) {
                template = template.replace("$$order.tax_config", taxesAsString);
            }
            if (template.contains("$$order.order_type")) {
                template = template.replace("$$order.order_type", DocTyp);
            }
            if (template.contains("$$company.key")) {
                template = template.replace("$$company.key", CKey);
            }
            if (template.contains("$$order.volume")) {
                template = template.replace("$$order.volume", orderVolume);
            }
            if (template.contains("$$order.weight")) {
                template = template.replace("$$order.weight", orderWeight);
            }
            return template;

        } catch (Exception e) {
            e.printStackTrace();
            return template;
        }
    }


    /**
     * Item rows with non-zero quantity, loaded by the constructor and passed to PrintBixolonData
     * to render the $$product_list block of a template.
     */
    List<OEDataRow>  productslist;

    /**
     * Builds the printable text for share template template_id: placeholders are filled first,
     * then the optional product block is rendered and inserted, then escaped line breaks become
     * real ones. An id of zero or less returns an empty string without reading the database.
     */
    public String getTextToPrint(int template_id) throws Exception {

        String customtext = "";
        if (template_id > 0) {

            OEDataRow templatedata = new ShareTemplateDB(context).select(template_id);
            String template = getShareDataFromTemplate(templatedata.getString("template")) + "\n";
            if (templatedata.hasField("config_json") && templatedata.getJSON("config_json").has("products_list")) {
                // The product block layout is stored URL-encoded under
                // config_json.products_list.data; it is decoded as UTF-8 before PrintBixolonData
                // renders the item rows with it.
                String productdata = URLDecoder.decode(templatedata.getJSON("config_json").getJSONObject("products_list").get("data").toString(), "UTF-8");
                String productstr =  PrintBixolonData.getCustomProduct(context, productdata,productslist);
                // $$product_list is replaced after all other placeholders, so placeholder tokens
                // inside the rendered product text are not expanded.
                if (template.contains("$$product_list")) {
                    template = template.replace("$$product_list", productstr);
                }
            }
            // addNewLine converts the template's backslash-n sequences into real newlines and adds
            // one after the last piece.
            customtext = addNewLine(template);
        }
        return customtext;
    }

    /**
     * Replaces key with value, or, when the template has key**length followed by a two-digit
     * width, fits value into that width: shorter values are padded with spaces, longer ones are
     * cut into width-sized lines joined by newlines, and the last short line is padded. Example
     * with width 10 and a 15-character value: the first 10 characters, a newline, then the last 5
     * followed by 5 spaces.
     */
    private String addSpaceFromLength(String key, String value, String template) {
        String customtext;
        if (template.contains(key + "**length")) {
            String kewWithLength = key + "**length";
            // The width is exactly the two characters after the first key**length occurrence; a
            // one-digit width followed by a non-digit makes parseInt throw a
            // NumberFormatException.
            String disp_len = template.substring(template.indexOf(kewWithLength) + kewWithLength.length(), template.indexOf(kewWithLength) + kewWithLength.length() + 2);
            int len = Integer.parseInt(disp_len);
            boolean checkLength = value.length() > len;
            if (checkLength) {
                int count = 0;
                boolean isLast = false;
                String textnn = "";
                // The first pass always takes one full chunk, since checkLength guarantees value
                // is longer than len; later passes take full chunks while more than len remain,
                // and the final pass adds the remainder, padding it only when it is shorter than
                // len.
                do {
                    if (count == 0 ){
                        textnn = value.substring(0, len);
                        value = value.substring(len);
                    }else if (value.length() > len) {
                        textnn = textnn + "\n" + value.substring(0, len);
                        value = value.substring(len);
                    } else {
                        if (value.length() == len){
                            textnn = textnn + "\n" +  value.substring(0, len);
                        }else{
                            textnn = textnn +  "\n"  + value +  addSpace(len - value.length());
                        }
                        isLast = true;
                        value = "";
                    }
                    count++;
                } while (!isLast);
                // Every occurrence of the same key**lengthNN text receives the one wrapped value.
                customtext = template.replace(kewWithLength + disp_len, textnn);
            } else {
                // A value that fits is padded to exactly len characters; addSpace returns nothing
                // for zero, so a value of length len is inserted as is.
                customtext = template.replace(kewWithLength + disp_len, value  + addSpace(len - value.length()));
            }


        } else {
            customtext = template.replace(key, value);
        }
        return customtext;
    }

    /**
     * Splits on the regex \\n, which matches a backslash followed by n in the text, and rejoins
     * each piece with a real newline. Example: A\nB written with a literal backslash becomes "A",
     * newline, "B", newline. Trailing empty pieces are dropped by split, so the result ends with
     * one added newline after the last piece.
     */
    private String addNewLine(String template) {
        String[] arrOfStr = template.split("\\\\n");
        String customtext = "";
        for (String a : arrOfStr) {
            customtext += a + "\n";
        }
        return customtext;
    }

    /**
     * Entry point for the fixed layouts: the feature_print_four_inch module selects the wide
     * layout, otherwise the narrow one. Both only send if isConnect is already true, and
     * exceptions are printed and swallowed.
     */
    public void print() {

        try {
            if (ModulesConfig.IsInstalled("feature_print_four_inch", context)) {
                ShowProductsFourInch(context, ordermid);
            } else {
                ShowProducts(context, ordermid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens the Bluetooth port at address. On success it marks the shared flag connected, starts
     * reading data from the printer, and prints the narrow layout straight away, whatever the
     * four-inch setting.
     */
    public void connect(String address) {
        ThermalBluetooth.binder.connectBtPort(address, new UiExecute() {
            @Override
            public void onsucess() {
                isConnect = true;

                // The printer read runs on after connecting; if it fails, the shared flag is
                // cleared so later sends show the not-connected toast.
                ThermalBluetooth.binder.acceptdatafromprinter(new UiExecute() {
                    @Override
                    public void onsucess() {

                    }

                    @Override
                    public void onfailed() {
                        isConnect = false;
                    }
                });

                try {
                    ShowProducts(context, ordermid);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onfailed() {
                // A failed connection clears the flag and shows nothing, so the user only learns
                // of it on the next print attempt.
                isConnect = false;

            }
        });
    }

    /**
     * Order number, route and retailer address from the caller, printed as given in the fixed
     * layouts; the route line is left out for primary orders.
     */
    String orderno, routename, retaileraddress;

    /**
     * Header fields shared by the narrow and wide layouts, filled from the company, distributor or
     * invoice supplier row. gstn, name and fssai start null, so a missing gstn or fssai prints as
     * "null" and a missing name makes name.toUpperCase throw.
     */
    String email = "";
    String phone = "";
    String website = "";
    String street = "";
    String street2 = "";
    String city = "";
    String pin = "";
    String gstn;
    String license = "";
    String license2 = "";
    String license3 = "";

    /**
     * Company partner row, reassigned both by the template fill and by the fixed-layout header
     * code.
     */
    OEDataRow companyrow = null;
    /**
     * Product section built by ShowProducts or ShowProductsFourInch and inserted by the matching
     * generate method; reset to empty at the start of each build.
     */
    String product_text = "";

    /**
     * Builds the narrow receipt around product_text and sends it. With feature_print_distributor
     * the header uses the distributor row; without it, orders carrying an inv_supplier_id field
     * use the invoice supplier chain below and other orders use the company partner. Lookup
     * exceptions are printed and skipped, leaving earlier header values in place.
     */
    private void generatePrintText() {
        try {
            distributorRow = new DistributorDB(context).select(distid);
            // A local secondary-order row shadows the orderObj field, so this header ignores the
            // table chosen by order_type.
            OEDataRow orderObj = new OrdersDB(context).select(ordermid);
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                if (orderObj.hasField("inv_supplier_id")) {

                    // The chain starts from the distributor row, switches to the distributor's
                    // parent supplier when role_vansales is installed, and switches again to the
                    // contact or supplier named by inv_supplier_id when that id differs from
                    // distid.
                    OEDataRow supplierObj = new DistributorDB(context).select(distid);
                    if (ModulesConfig.IsInstalled("role_vansales", context)) {
                        supplierObj = new SupplierDB(context).select(supplierObj.getM2ORecord("supplier_id").getID());
                    }
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)){
                        supplierObj = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                        if (supplierObj == null) supplierObj = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));
                    }
                    // If the last lookup returned null, the distributor row is used for the header
                    // instead.
                    OEDataRow distributor =  supplierObj != null ? supplierObj  :  distributorRow;
                    if (distributor.hasField("street")) {
                        if (distributor.getString("street").contains(",") ) {
                            street =  distributor.getString("street");
                        } else {
                            street =  distributor.getString("street");
                        }
                    }
                    if (distributor.hasField("street2")) {
                        if (distributor.getString("street2").contains(",") ) {
                           street2 =  distributor.getString("street2");
                        } else {
                            street2 =  distributor.getString("street2");
                        }
                    }
                    if (distributor.hasField("city")) {
                        city = distributor.getString("city");
                    }

                    if (distributor.hasField("name")) {
                        name = distributor.getString("name");
                    }
                    if (distributor.hasField("mobile") || distributor.hasField("phone")) {
                        phone = distributor.hasField("mobile") ? distributor.getString("mobile") : distributor.getString("phone");
                    }
                    if (distributor.hasField("email")) {
                        email = distributor.getString("email");
                    }
                    if (distributor.hasField("fssai")) {
                        fssai = distributor.getString("fssai");
                    }
                    if (distributor.hasField("license")) {
                        license =  distributor.getString("license");
                    }
                    if (distributor.hasField("license2")) {
                        license2 =  distributor.getString("license2");
                    }
                    if (distributor.hasField("license3")) {
                        license3 =  distributor.getString("license3");
                    }
                    if (distributor.hasField("gst_id")) {
                        gstn = distributor.getString("gst_id").toUpperCase();
                    }
                    if (distributor.hasField("zip")) {
                        pin = distributor.getString("zip");
                    }
                } else {
                    // The company partner is taken from the first company row; a null row or empty
                    // list throws and the catch below leaves the header fields unchanged.
                    companyrow = new SupplierDB(context).select((new ResCompanyDB(context).select()).get(0).getM2ORecord("partner_id").getID());
                    if (companyrow.hasField("email") && companyrow.get("email") != null) {
                        email = companyrow.getString("email");
                    }
                    if (companyrow.hasField("phone") && companyrow.get("phone") != null) {
                        phone = companyrow.getString("phone");
                    }
                    if (phone == null || phone.equalsIgnoreCase("") || phone.equalsIgnoreCase("null")) {
                        if (companyrow.hasField("mobile") && companyrow.get("mobile") != null) {
                            phone = companyrow.getString("mobile");
                        }
                    }
                    if (companyrow.hasField("street") && companyrow.get("street") != null) {
                        street = companyrow.getString("street");
                    }
                    if (companyrow.hasField("street2") && companyrow.get("street2") != null) {
                        street2 = companyrow.getString("street2");
                    }
                    if (companyrow.hasField("city") && companyrow.get("city") != null) {
                        city = companyrow.getString("city");
                    }
                    if (companyrow.hasField("zip") && companyrow.get("zip") != null) {
                        pin = companyrow.getString("zip");
                    }
                    if (companyrow.hasField("display_name") && companyrow.get("display_name") != null) {
                        name = companyrow.getString("display_name");
                    }
                    if (companyrow.hasField("gst_id") && companyrow.get("gst_id") != null) {
                        gstn = companyrow.getString("gst_id");
                    }
                    if (companyrow.hasField("fssai") && companyrow.get("fssai") != null) {
                        fssai = companyrow.getString("fssai");
                    }
                }
            } else {
                if (distributorRow.hasField("email") && distributorRow.get("email") != null) {
                    email = distributorRow.getString("email");
                }
                if (distributorRow.hasField("phone") && distributorRow.get("phone") != null) {
                    phone = distributorRow.getString("phone");
                }
                if (phone == null || phone.equalsIgnoreCase("") || phone.equalsIgnoreCase("null")) {
                    if (distributorRow.hasField("mobile") && distributorRow.get("mobile") != null) {
                        phone = distributorRow.getString("mobile");
                    }
                }
                if (distributorRow.hasField("street") && distributorRow.get("street") != null) {
                    street = distributorRow.getString("street");
                }
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null) {
                    street2 = distributorRow.getString("street2");
                }
                if (distributorRow.hasField("city") && distributorRow.get("city") != null) {
                    city = distributorRow.getString("city");
                }
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null) {
                    pin = distributorRow.getString("zip");
                }
                if (distributorRow.hasField("name") && distributorRow.get("name") != null) {
                    name = distributorRow.getString("name");
                }
                if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null) {
                    gstn = distributorRow.getString("gst_id");
                }
                if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null) {
                    fssai = distributorRow.getString("fssai");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();

        try {
            // Date and time of the caller's time value in month/day/year with a twelve-hour clock
            // and AM/PM marker.
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a");

            sb.append("\n--------------------------------\n");
            sb.append("            TAX INVOICE");
            sb.append("\n--------------------------------\n");
            sb.append("Date     : " + df.format(time) +"\n");
            sb.append(LabelConfigModel.SecondaryNewOrder + " No : " + orderno +"\n");
            sb.append("Invoice No : " + invoicenumber +"\n");
            // The name label switches with feature_print_distributor. When no name was ever set,
            // toUpperCase throws and the catch below prints the trace, so nothing is sent and no
            // toast appears.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                sb.append("Company name : " + name.toUpperCase() +"\n");
            } else {
                sb.append("Distributor name : " + name.toUpperCase()+"\n");
            }
            // Address pieces are joined without separators, with a dash before the pin.
            sb.append(street + street2 + city + "-" + pin + "\n");
            sb.append("Mobile : "+phone +"\n");
            sb.append("Email : "+email +"\n");
            // feature_hide_tax drops both the supplier and retailer tax id lines.
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context)) {
                sb.append(LabelConfigModel.TaxLabel + " : "+gstn +"\n");
            }
            sb.append("FSSAI : "+fssai +"\n");
            sb.append("\n");
            sb.append("Retailer : "+partner_name +"\n");
            sb.append(retaileraddress +"\n");
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context)) {
                sb.append("Retailer " + LabelConfigModel.TaxLabel + " : " + retailergst + "\n");
            }
            sb.append("Salesman : "+salesman+ "\n");
            // Primary orders print no route line.
            if (!order_type.equalsIgnoreCase("P")) {
                sb.append("Route : " + routename + "\n");
            }
            // Without feature_print_distributor the distributor still appears, as the supplier,
            // under the company header.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                sb.append("Supplier : " + distributorRow.getString("name") + "\n");
            }
            sb.append("--------------------------------\n");
            sb.append(product_text);
            String subtotal = this.subtotal;
            sb.append("--------------------------------\n");
            // Amounts are right-aligned in 13 characters with paddingString; subtotal and total
            // are the caller's strings and print unchanged when 13 characters or longer.
            sb.append("SubTotal : " +paddingString(subtotal, 13, ' ', true) + "\n");
            // vps_discount prints as a negative amount rounded to two places, and only when it is
            // positive.
            if (vps_discount > 0) {
                sb.append("Discount : " + paddingString(String.valueOf(MathHelper.round(-vps_discount,2)), 13, ' ', true) + "\n");
            }
            // Same discount and tax lines as the template summaries: positive rounded discounts
            // negated, non-zero taxes as they are, all in key order.
            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double amount = MathHelper.round(entry.getValue(),2).doubleValue();
                if (amount > 0) {
                    sb.append(entry.getKey() + " : " + paddingString(String.valueOf(-amount), 13, ' ', true) + "\n");
                }
            }
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double amount = MathHelper.round(entry.getValue(),2).doubleValue();
                if (amount != 0) {
                    sb.append(entry.getKey() + " : " + paddingString(String.valueOf(amount), 13, ' ', true) + "\n");
                }
            }
            sb.append("Total : " +paddingString(total, 13, ' ', true));
            sb.append("\n--------------------------------");
            // The signature block leaves blank lines for a handwritten signature before the
            // closing rule.
            if (ModulesConfig.IsInstalled("feature_print_retailer_signature", context)) {
                sb.append( "\nRetailer Signature" );
                sb.append( "\n\n\n\n");
                sb.append( "\n--------------------------------" );
            }
            sb.append("\n" + "Powered by SalesDiary" + "\n\n");

            // printtext is assigned before the write because the ProcessData callback reads it
            // from the field.
            printtext =  sb.toString();
            if (isConnect) {

                JSONObject obj = new JSONObject();
                obj.put("DocNo",invoicenumber);
                obj.put("OrdRef",orderno);
                obj.put("TotInvVal", this.subtotal);
                obj.put("DocDt",df.format(time));


                ThermalBluetooth.binder.writeDataByYouself(new UiExecute() {
                    @Override
                    public void onsucess() {

                        Toast.makeText(context, "Order Printed Successfully", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onfailed() {
                        // A failed write clears the shared flag and asks the user to try again.
                        isConnect = false;
                        Toast.makeText(context, "Order Print Failed, Please try again", Toast.LENGTH_SHORT).show();
                    }
                }, new ProcessData() {
                    @Override
                    public List<byte[]> processDataBeforeSend() {
                        List<byte[]> list = new ArrayList<byte[]>();
                        list.add(DataForSendToPrinterPos76.initializePrinter());

                        list.add(printtext.getBytes(StandardCharsets.UTF_8));
                        list.add(DataForSendToPrinterPos76.printAndFeedLine());
                        return list;
                    }
                });


            } else {
                Toast.makeText(context, "not connected", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the wide receipt around product_text and sends it. Header fields come from the
     * distributor row when feature_print_distributor is installed and from the company partner
     * otherwise, with no invoice supplier lookup. Most header rows have two columns: left text
     * padded to 40 characters, a "|  " separator, then the right text.
     */
    private void generateFourInchPrintText() {
        try {
            distributorRow = new DistributorDB(context).select(distid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions while reading either row are printed and skipped, so header fields keep
        // whatever they held before.
        if (ModulesConfig.IsInstalled("feature_print_distributor", context)) {
            try {
                if (distributorRow.hasField("email") && distributorRow.get("email") != null) {
                    email = distributorRow.getString("email");
                }
                if (distributorRow.hasField("phone") && distributorRow.get("phone") != null) {
                    phone = distributorRow.getString("phone");
                }
                if (phone == null || phone.equalsIgnoreCase("") || phone.equalsIgnoreCase("null")) {
                    if (distributorRow.hasField("mobile") && distributorRow.get("mobile") != null) {
                        phone = distributorRow.getString("mobile");
                    }
                }
                if (distributorRow.hasField("street") && distributorRow.get("street") != null) {
                    street = distributorRow.getString("street");
                }
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null) {
                    street2 = distributorRow.getString("street2");
                }
                if (distributorRow.hasField("city") && distributorRow.get("city") != null) {
                    city = distributorRow.getString("city");
                }
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null) {
                    pin = distributorRow.getString("zip");
                }
                if (distributorRow.hasField("name") && distributorRow.get("name") != null) {
                    name = distributorRow.getString("name");
                }
                if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null) {
                    gstn = distributorRow.getString("gst_id");
                }
                if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null) {
                    fssai = distributorRow.getString("fssai");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                companyrow = new SupplierDB(context).select((new ResCompanyDB(context).select()).get(0).getM2ORecord("partner_id").getID());
                if (companyrow.hasField("email") && companyrow.get("email") != null) {
                    email = companyrow.getString("email");
                }
                if (companyrow.hasField("phone") && companyrow.get("phone") != null) {
                    phone = companyrow.getString("phone");
                }
                if (phone == null || phone.equalsIgnoreCase("") || phone.equalsIgnoreCase("null")) {
                    if (companyrow.hasField("mobile") && companyrow.get("mobile") != null) {
                        phone = companyrow.getString("mobile");
                    }
                }
                if (companyrow.hasField("street") && companyrow.get("street") != null) {
                    street = companyrow.getString("street");
                }
                if (companyrow.hasField("street2") && companyrow.get("street2") != null) {
                    street2 = companyrow.getString("street2");
                }
                if (companyrow.hasField("city") && companyrow.get("city") != null) {
                    city = companyrow.getString("city");
                }
                if (companyrow.hasField("zip") && companyrow.get("zip") != null) {
                    pin = companyrow.getString("zip");
                }
                if (companyrow.hasField("display_name") && companyrow.get("display_name") != null) {
                    name = companyrow.getString("display_name");
                }
                if (companyrow.hasField("gst_id") && companyrow.get("gst_id") != null) {
                    gstn = companyrow.getString("gst_id");
                }
                if (companyrow.hasField("fssai") && companyrow.get("fssai") != null) {
                    fssai = companyrow.getString("fssai");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder sb = new StringBuilder();

        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a");

            sb.append("\n--------------------------------------------------------------------------------------------\n");
            sb.append("                                           TAX INVOICE");
            sb.append("\n--------------------------------------------------------------------------------------------\n");
            String daterow = "Date     : " + df.format(time);
            // Pads the left column to 40 characters; a longer left text gets no padding and pushes
            // the separator to the right.
            sb.append(daterow + addSpace(40 - daterow.length()) + "|  ");
            sb.append(LabelConfigModel.SecondaryNewOrder + " No : " + orderno +"\n");
            String invoicerow = "Invoice No : " + invoicenumber;
            // Example: "Invoice No : INV001" is 19 characters, so 21 spaces follow before the
            // separator.
            sb.append(invoicerow + addSpace(40 - invoicerow.length()) + "|  ");
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                sb.append("Company name : " + name.toUpperCase() +"\n");
            } else {
                sb.append("Distributor name : " + name.toUpperCase()+"\n");
            }
            // The address line is skipped when all four address parts are empty.
            if ((street + street2 + city + pin).length() > 0) {
                sb.append(street + street2 + city + "-" + pin + "\n");
            }
            String phonetext = "Mobile : "+phone;
            sb.append(phonetext + addSpace(40 - phonetext.length()) + "|  ");
            sb.append("Email : "+email +"\n");
            String fssaitext = "FSSAI : "+fssai;
            sb.append(fssaitext + addSpace(40 - fssaitext.length()) + "|  ");
            // When tax is hidden the right column becomes a bare newline so the row still ends;
            // the route row does the same for primary orders.
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context)) {
                sb.append(LabelConfigModel.TaxLabel + " : "+gstn +"\n");
            }else{
                sb.append( "\n");
            }
            String salesmantext = "Salesman : "+salesman;
            sb.append(salesmantext + addSpace(40 - salesmantext.length()) + "|  ");
            if (!order_type.equalsIgnoreCase("P")) {
                sb.append("Route : " + routename + "\n");
            }else{
                sb.append( "\n");
            }
            sb.append("--------------------------------------------------------------------------------------------\n");
            sb.append("Retailer : "+partner_name +"\n");
            sb.append(retaileraddress +"\n");
            if (!ModulesConfig.IsInstalled("feature_hide_tax", context)) {
                sb.append("Retailer " + LabelConfigModel.TaxLabel + " : " + retailergst + "\n");
            }
            // With feature_print_distributor a blank line takes the place of the supplier line,
            // keeping the block height the same.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                sb.append("Supplier : " + distributorRow.getString("name") + "\n");
            } else {
                sb.append("\n");
            }
            sb.append("--------------------------------------------------------------------------------------------");

            sb.append(product_text);
            String subtotal = this.subtotal;
            sb.append("\n--------------------------------------------------------------------------------------------\n");
            // Totals sit in a right-hand block indented by 60 spaces, each amount right-aligned in
            // 13 characters.
            sb.append(addSpace(60) + "SubTotal : " + paddingString(subtotal, 13, ' ', true) + "\n");
            if (vps_discount > 0) {
                sb.append(addSpace(60) + "Discount : " + paddingString(String.valueOf(MathHelper.round(-vps_discount,2)), 13, ' ', true) + "\n");
            }
            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double amount = MathHelper.round(entry.getValue(),2).doubleValue();
                if (amount > 0) {
                    sb.append(addSpace(60) + entry.getKey() + " : " + paddingString(String.valueOf(-amount), 13, ' ', true) + "\n");
                }
            }
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double amount = MathHelper.round(entry.getValue(),2).doubleValue();
                if (amount != 0) {
                    sb.append(addSpace(60) + entry.getKey() + " : " + paddingString(String.valueOf(amount), 13, ' ', true) + "\n");
                }
            }
            sb.append(addSpace(60) + "Total    : " + paddingString(total, 13, ' ', true));
            sb.append("\n--------------------------------------------------------------------------------------------");

            if (ModulesConfig.IsInstalled("feature_print_retailer_signature", context)) {
                sb.append( "\nRetailer Signature" );
                sb.append( "\n\n\n\n");
                sb.append( "\n--------------------------------------------------------------------------------------------" );
            }
            sb.append("\n" + addSpace(60) + "Powered by SalesDiary" + "\n\n");
            printtext =  sb.toString();
            // Unlike the narrow layout, a failed write here leaves isConnect unchanged and shows
            // no message.
            if (isConnect) {
                ThermalBluetooth.binder.writeDataByYouself(new UiExecute() {
                    @Override
                    public void onsucess() {
                        Toast.makeText(context, "QR Print Complete", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onfailed() {
                    }
                }, new ProcessData() {
                    @Override
                    public List<byte[]> processDataBeforeSend() {
                        List<byte[]> list = new ArrayList<byte[]>();
                        list.add(DataForSendToPrinterPos76.initializePrinter());

                        list.add(printtext.getBytes(StandardCharsets.UTF_8));
                        list.add(DataForSendToPrinterPos76.printAndFeedLine());
                        return list;
                    }
                });
            } else {
                Toast.makeText(context, "not connected", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns count spaces; zero or a negative count gives an empty string, which is why over-long
     * columns end up with no padding rather than an error.
     */
    private String addSpace(int count) {

        String space = "";
        for (int i = 0; i < count ; i++) {
            space = space + " ";
        }
        return space;
    }

    /**
     * Builds the wide product table into product_text and then calls generateFourInchPrintText to
     * add header and totals and send. An order with no non-zero-quantity items builds nothing and
     * sends nothing.
     */
    private void ShowProductsFourInch(Context context, String ordermid) throws Exception {
        product_text = "";
        // Items are always looked up as a secondary order with type letter "S", whatever
        // order_type was given to the constructor.
        String[] data = new String[]{"" + Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context, ordermid, "S")).getInt("id")};

        List<OEDataRow> productList = new OrderItemDB(context).select("order_id = ?  and product_uom_qty != 0 ", data);
        if (productList.size() > 0) {
            int product_number = 1;
            // Column widths: product 50, quantity 20, optional MRP and tax 10 each, then price;
            // the header labels are padded to the same widths as the rows.
            String product_header = "Product" + addSpace(43 );
            product_text = product_text.concat(product_header);
            String qty = "Qty" + addSpace(17);
            product_text = product_text.concat(qty );

            if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                String mrplabel = "MRP" +  addSpace(7);
                product_text = product_text.concat(mrplabel );
            }
            // The tax column is added when feature_hide_product_tax is installed, and the row code
            // below checks the same module, so header and rows stay aligned.
            if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                String taxlabel = "Tax" +  addSpace(7);
                product_text = product_text.concat(taxlabel );
            }
            String price = "Price" + addSpace(5) + "\n";
            product_text = product_text.concat(price );

            product_text = product_text.concat("--------------------------------------------------------------------------------------------");
            for (OEDataRow a : productList) {

                String foc_code = "";
                // A free line's foc_product_id is matched by display value against the other
                // lines' product_id to borrow that line's default code; an exception in the match
                // records "ERR" and stops the search. Damaged lines take the code of their own
                // foc_product_id.
                if (a.getBoolean("foc")) {
                    for (OEDataRow b : productList) {
                        try {

                            if (a.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(b.getM2ORecord("product_id").getValue())) {
                                foc_code = (OEM2ORecord.CheckMany2OneFieldData(b, "product_id", "default_code"));
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }
                } else if (a.hasField("type") && a.getString("type").equalsIgnoreCase("damaged")) {
                    if (a.hasField("foc_product_id") && a.getM2ORecord("foc_product_id").getValue() != null)
                        foc_code = (OEM2ORecord.CheckMany2OneFieldData(a, "foc_product_id", "default_code"));
                }
                String code;
                // The code is the product's default code, with any free or damaged reference
                // appended in parentheses, as in "P01 (P02)".
                if (foc_code.equalsIgnoreCase("")) {
                    code = (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "default_code"));
                } else {
                    code = (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "default_code")) + " (" + foc_code + ")";
                }
                String productline = "";

                // With both code and name modules the label reads "[code] name"; name alone prints
                // the name plus the reference; neither prints the bracketed code, the same as code
                // alone.
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productline = "\n[" + code + "]" ;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productline = productline + " " + (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "name") );
                    } else {
                        if (foc_code.equalsIgnoreCase("")) {
                            productline = "\n" + (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "name") );
                        } else {
                            productline = "\n" + (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "name")) + " (" + foc_code + ")" ;
                        }
                    }
                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productline = "\n[" + code + "]" ;
                }

                // The label starts with a newline that counts toward the 50, so the visible label
                // plus padding takes 49 characters.
                productline = productline + addSpace(50 - productline.length());

                    // Quantity, unit and net unit price, where net is price_unit less its
                    // percentage discount, rounded to two places: price_unit 100 with discount 10
                    // gives 100 - 100*10/100 = 90.
                    String qtydisp = a.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(a, "product_uom") + "@" + MathHelper.round(a.getDouble("price_unit") - a.getDouble("price_unit") * a.getDouble("discount") / 100.0,2);
                    productline = productline.concat(qtydisp+ addSpace( 20 - qtydisp.length()));

                    if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                        ProductsDB productsDB = new ProductsDB(context);
                        // MRP is read from the product table with one query per line.
                        OEDataRow data1 = productsDB.select(a.getM2ORecord("product_id").getID());
                        String value = data1.getString("mrp");
                        productline = productline.concat(value+ addSpace(10 - value.length()));
                    }
                    if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                        String value = "" + MathHelper.roundFloat(a.getFloat("price_tax")) ;
                        productline = productline.concat(value+ addSpace(10 - value.length()));

                    }
                    // The price value ends with a newline, so its padding lands at the start of
                    // the next line.
                    String pricetot = MathHelper.roundFloat(a.getFloat("price_total")) + "\n" ;
                    productline = productline.concat(pricetot+ addSpace(10 - pricetot.length()));
                    String hsn = (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "hsn"));
                    // An HSN line is added only when the product's hsn is present and is neither
                    // empty nor the text "null".
                    if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                        try {
                            productline = productline.concat( "\nHSN : "+hsn + "\n");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                }
                product_text = product_text.concat(productline);
                product_number++;
            }
            // An exception leaves the method before this point, so once the loop finishes
            // product_number equals size+1 and the header and send step runs once after all lines
            // are built.
            if (product_number == productList.size() + 1)
                generateFourInchPrintText();

        }
    }

    /**
     * Narrow counterpart of the wide table: each item becomes a label line followed by quantity at
     * net price, optional MRP and tax, price and HSN, each on its own line. generatePrintText then
     * adds header and totals and sends.
     */
    private void ShowProducts(Context context, String ordermid) throws Exception {
        product_text = "";
        // Like the wide table, items come from the secondary order tables with type letter "S"
        // regardless of order_type.
        String[] data = new String[]{"" + Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context, ordermid, "S")).getInt("id")};

        List<OEDataRow> productList = new OrderItemDB(context).select("order_id = ?  and product_uom_qty != 0 ", data);
        if (productList.size() > 0) {
            int product_number = 1;
            for (OEDataRow a : productList) {

                String foc_code = "";
                if (a.getBoolean("foc")) {
                    for (OEDataRow b : productList) {
                        try {

                            if (a.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(b.getM2ORecord("product_id").getValue())) {
                                foc_code = (OEM2ORecord.CheckMany2OneFieldData(b, "product_id", "default_code"));
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }
                } else if (a.hasField("type") && a.getString("type").equalsIgnoreCase("damaged")) {
                    if (a.hasField("foc_product_id") && a.getM2ORecord("foc_product_id").getValue() != null)
                        foc_code = (OEM2ORecord.CheckMany2OneFieldData(a, "foc_product_id", "default_code"));
                }
                String code;
                if (foc_code.equalsIgnoreCase("")) {
                    code = (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "default_code"));
                } else {
                    code = (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "default_code")) + " (" + foc_code + ")";
                }
                String productline = "";

                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productline = "\n[" + code + "]" ;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productline = productline + " " + (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "name"));
                    } else {
                        if (foc_code.equalsIgnoreCase("")) {
                            productline = "\n" + (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "name") );
                        } else {
                            productline = "\n" + (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "name")) + " (" + foc_code + ")" ;
                        }
                    }
                }

                if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    productline = "\n[" + code + "]" ;
                }

                // Quantity line: quantity, unit, two spaces, "@ ", then the net unit price
                // computed as in the wide table.
                productline = productline.concat("\n" + a.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(a, "product_uom") + "  @ " + MathHelper.round(a.getDouble("price_unit") - a.getDouble("price_unit") * a.getDouble("discount") / 100.0,2) );

                if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                    ProductsDB productsDB = new ProductsDB(context);
                    OEDataRow data1 = productsDB.select(a.getM2ORecord("product_id").getID());
                    productline = productline.concat("\nMrp : " + data1.getString("mrp"));
                }
                // As in the wide table, the tax line appears when feature_hide_product_tax is
                // installed.
                if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                    productline = productline.concat("\nTax : " + MathHelper.roundFloat(a.getFloat("price_tax")));
                }
                productline = productline.concat("\nPrice : " + MathHelper.roundFloat(a.getFloat("price_total")) + "\n");


                String hsn = (OEM2ORecord.CheckMany2OneFieldData(a, "product_id", "hsn"));
                if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                    try {
                        productline = productline.concat("HSN : " + hsn + "\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                product_text = product_text.concat(productline);
                product_number++;
            }
            // Runs once after the last item, so the receipt is built and sent with the complete
            // product section.
            if (product_number == productList.size() + 1)
                generatePrintText();

        }
    }


    /**
     * Returns a new array holding bt1 followed by bt2; lengths 3 and 2 give a 5-byte array with
     * bt2 starting at index 3. Neither input may be null.
     */
    private byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
}
