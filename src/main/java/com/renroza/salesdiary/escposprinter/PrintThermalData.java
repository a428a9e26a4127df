/*
 * Builds the printed or shared text for one order and hands it to a Bluetooth, USB or network
 * ESC/POS printer, or to the platform share chooser. The constructor loads the order header and
 * its lines once, and the text builders then read them through instance fields. getTextToPrint
 * takes one of three paths: a stored share template whose $$ and ## tokens are filled from order,
 * customer, supplier and company rows; a wide fixed layout; or a narrow fixed layout. The two
 * fixed layouts build the product rows first and then wrap them with header and totals. Supplier,
 * customer, logo and seller fields written early in a build are read later in the same build.
 * print and printCustom pick the transport from printerType, and the printer paths build their
 * text inside getAsyncEscPosPrinter once the printer object exists.
 */
package com.renroza.salesdiary.escposprinter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.bixolon.PrintBixolonData;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.escposprinter.connection.DeviceConnection;
import com.renroza.salesdiary.escposprinter.connection.bluetooth.BluetoothConnection;
import com.renroza.salesdiary.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.renroza.salesdiary.escposprinter.connection.tcp.TcpConnection;
import com.renroza.salesdiary.escposprinter.connection.usb.UsbConnection;
import com.renroza.salesdiary.escposprinter.connection.usb.UsbPrintersConnections;
import com.renroza.salesdiary.escposprinter.textparser.PrinterTextParserImg;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.print.PrintHelper;
import com.renroza.salesdiary.productionorder.POCartObject;
import com.renroza.salesdiary.productionorder.ProductionOrderItemsDB;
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

import java.io.File;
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
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one order. Fields such as supplier_name, the statutory text or the logos are
 * only overwritten when a later lookup finds a value. A second build on the same instance
 * therefore keeps values from the first wherever the new lookup finds nothing.
 */
public class PrintThermalData {
    /**
     * Holds the product rows built by ShowProducts or ShowProductsFourInch. Each of those clears
     * it first. The generate methods append it between the header and the totals, so it must be
     * filled before either generate method runs.
     */
    private String product_text;
    /**
     * Only the size of this list is read. That size is the Items count for the QR JSON and for
     * $$order.items_count. The printed rows come from productslist, so the two counts can differ.
     */
    ArrayList<Products> productList;
    String salesman;
    int distid;
    /**
     * cusomer_name and retailergst are printed as passed on the two fixed layouts. The template
     * path resolves the customer from the order's partner instead and does not read them.
     */
    String cusomer_name,retailergst = "";
    Date time;
    String ordermid;
    Context context;
    /**
     * Order lines loaded by the constructor, restricted to rows whose product_uom_qty is not zero.
     * Every product renderer in this class iterates this list in the order the query returns it.
     */
    List<OEDataRow> productslist;
    double taxpercent;
    String type;
    /**
     * Both are kept as strings and printed as given, right-aligned to 13 characters. total also
     * feeds MathHelper.roundConfig for the rounded figures and the text PrintHelper makes for the
     * amount-in-words lines.
     */
    String total,subtotal;
    /**
     * Maps a tax label to its amount. Because the map is a TreeMap, the tax lines print in label
     * order. The constructor replaces this empty map with the caller's map, so a null argument
     * here fails later when the entries are walked.
     */
    TreeMap<String,Double> taxes = new TreeMap<>();
    String invoicenumber;
    String orderno;
    String routename;
    String retaileraddress;
    /**
     * Maps a discount label to its amount. Only entries above zero after rounding to two places
     * are printed, and they are shown negated. Like taxes, the lines come out in key order.
     */
    TreeMap<String,Double> discount = new TreeMap<>();
    /**
     * Printed as a separate negative Discount line on both fixed layouts, and only when it is
     * above zero.
     */
    double vps_discount;
    /**
     * Kept as a string; MathHelper.roundConfig turns it into the TaxAmt value of the QR JSON and
     * of the template header fields.
     */
    String TaxAmount;
    /**
     * Shared row used by the supplier sections of getShareDataFromTemplate and by their logo
     * callables. The parent-supplier and invoice-supplier sections each reassign it. The callables
     * read the field when they run, not when they are created.
     */
    OEDataRow sellerRow;

    /**
     * Header values set at the start of getShareDataFromTemplate for one build. DocDt, DocTime,
     * DocTyp, CKey, PoNo, orderWeight and orderVolume feed the matching $$ tokens. statuory_info
     * is filled by the two generate methods and printed at their foot, and also for
     * $$supplier.statuory_info.
     */
    int Items;
    double  TotVal, TaxAmt;
    String  DocNo = "",statuory_info = "",DocDt = "",DocTime = "",DocTyp = "",Issuer = "",CKey = "",PoNo = "",orderWeight = "",orderVolume = "";


    /**
     * orderObj is the order header the constructor loads. distributorRow is reloaded from distid
     * at each build. companyrow holds the supplier row of the first company record once a company
     * lookup has run.
     */
    OEDataRow orderObj,distributorRow = null,companyrow= null;
    /**
     * Letter that picks the order tables in the constructor. The value "S" also switches customer
     * lookups to the retailer and contact tables, and "P" drops the Route line on the fixed
     * layouts.
     */
    String order_type;

    /*supplier info*/
    String supplier_code ="" ;
    /**
     * The plain supplier values hold the distid distributor on the template path. On the fixed
     * layouts they hold whichever seller the feature flags pick: distributor, parent supplier,
     * company partner or invoice supplier. The license values and supplier_statutory text are
     * filled only by the fixed-layout builders.
     */
    String supplier_email="" ;
    String supplier_phone ="";
    String website="" ;
    String supplier_street ="";
    String supplier_street2 ="" ;
    String supplier_city="" ;
    String supplier_pin="" ;
    String supplier_license="" ;
    String supplier_license2="" ;
    String supplier_license3="" ;
    String supplier_name ="";
    String supplier_gst="" ;
    String supplier_fssai="" ;
    String supplier_arabic_name="";

    /*parent supplier info*/
    String  parent_supplier_code ="" ;
    /**
     * Filled only by getShareDataFromTemplate, from the SupplierDB row that the distributor's
     * supplier_id points to. For phone, mobile wins whenever the row has that field.
     */
    String parent_supplier_email="" ;
    String parent_supplier_phone ="";
    String parent_supplier_street ="";
    String parent_supplier_street2 ="" ;
    String parent_supplier_city="" ;
    String parent_supplier_fssai="" ;
    String  parent_supplier_pin="" ;
    String parent_supplier_license="" ;
    String parent_supplier_license2="" ;
    String  parent_supplier_gstn="" ;
    String parent_supplier_license3="" ;
    String  parent_supplier_name ="";
    String parent_supplier_statuory_info = "";
    String parent_supplier_arabic_name="";
    String parent_supplier_gst ="";



    /**
     * Set only by generateFourInchPrintText, from the distributor row or the company row. The QR
     * JSON builders read them and add the SellerUPI, SellerCode and SellerRegNo keys only when the
     * value is not empty.
     */
    String seller_upi_id = "",seller_code = "",seller_pan = "";


    /*INVOICE supplier info*/
    String  invoice_supplier_code = "" ;
    /**
     * Filled from the order's inv_supplier_id. That id is looked up first as a distributor contact
     * and then as a supplier. gst is upper-cased.
     */
    String invoice_supplier_email= "" ;
    String invoice_supplier_phone = "";
    String invoice_supplier_street = "";
    String invoice_supplier_street2 = "" ;
    String invoice_supplier_city= "" ;
    String invoice_supplier_fssai= "" ;
    String   invoice_supplier_pin= "" ;
    String invoice_supplier_license = "" ;
    String invoice_supplier_license2 = "" ;
    String   invoice_supplier_gstn = "" ;
    String invoice_supplier_license3 = "" ;
    String   invoice_supplier_name  = "";
    String invoice_supplier_statuory_info = "";
    String invoice_supplier_arabic_name = "";

    /*Company supplier info*/
    String  company_supplier_code  = "" ;
    /**
     * Filled from the supplier row named by the first company record's partner_id. Here mobile is
     * read after phone, so a present mobile replaces the phone value.
     */
    String company_supplier_email = "" ;
    String company_supplier_phone  = "";
    String company_supplier_street = "";
    String company_supplier_street2  = "" ;
    String company_supplier_city = "" ;
    String company_supplier_fssai = "" ;
    String   company_supplier_pin= "" ;
    String company_supplier_license = "" ;
    String company_supplier_license2 = "" ;
    String   company_supplier_gstn = "" ;
    String company_supplier_license3 = "" ;
    String  company_supplier_arabic_name  = "";
    String   company_supplier_name  = "";
    String  company_supplier_statuory_info = "";


    /*customer info*/
    String customer_name= "";
    /**
     * Resolved in getShareDataFromTemplate from the order's invoice partner when it differs from
     * the partner, else from the partner itself. gst and pan are upper-cased, and phone falls back
     * to mobile when it is empty or the text "null".
     */
    String customer_arabic_name= "";
    String customer_code= "" ;
    String   customer_gst = "";
    String customer_upi = "";
    String customer_pan = "";
    String   customer_email= "" ;
    String  customer_phone= "";
    String   customer_street= "";
    String  customer_street2= "";
    String   customer_city= "";
    String  customer_pin= "";
    String  customer_fssai= "";

    /* supplier logos*/
    Bitmap
            parent_supplier_logo = null,
            company_supplier_logo = null,
            invoice_supplier_logo = null,
            supplier_logo = null;

    /**
     * Stores the caller's values, then loads the order header and its lines from the tables that
     * order_type selects. Objects.requireNonNull turns a failed lookup of ordermid into a
     * NullPointerException, so construction fails instead of leaving productslist unset. The line
     * query skips rows with quantity zero, so such lines never reach any layout.
     */
    public PrintThermalData(ArrayList<Products> productList, String salesman, String cusomer_name,
                            Date time, String ordermid, double taxpercent, Context context, String type,
                            String total, String subtotal, TreeMap<String, Double> taxes,
                            String invoicenumber, String retailergst,
                            int distid, String orderno, String routename, String retaileraddress,
                            TreeMap<String, Double> discount, double vps_discount, String order_type,
                            String TaxAmount,String printerType) throws Exception {

        this.productList = productList;
        this.salesman = salesman;
        this.cusomer_name = cusomer_name;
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
        this.TaxAmount = TaxAmount;
        this.printerType = printerType;
        // "S" reads secondary order tables, "T" tertiary ones and "M" the purchase orders. Every
        // other value reads primary tables and uses "P" for the lookup.
        if (order_type.equalsIgnoreCase("S")) {
             // Secondary orders read the header from OrdersDB by mid. The numeric id for the line
             // query comes from ComboCartObject.GetOrderFromMID with type "S".
             orderObj =  new OrdersDB(this.context).select(ordermid);
            Integer orderID = Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context, ordermid, "S")).getInt("id");
            String[] whArgs = {orderID+""};
                productslist = new OrderItemDB(this.context).select("order_id = ?  and product_uom_qty != 0 ", whArgs);
            }else if (order_type.equalsIgnoreCase("T")){
            orderObj =  new TertiaryOrdersDB(this.context).select(ordermid);
                Integer orderID = Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context, ordermid, "T")).getInt("id");
                String[] whArgs = {orderID+""};
                productslist = new TertiaryOrderItemsDB(this.context).select("order_id = ?  and product_uom_qty != 0 ", whArgs);
            }else if (order_type.equalsIgnoreCase("M")){
            // Purchase orders take both the header and the id from the row POCartObject returns,
            // so one lookup serves both.
            orderObj =  POCartObject.GetOrderFromMID(this.context, ordermid, "M");
                String[] whArgs = {Objects.requireNonNull(orderObj).getInt("id")+""};
                productslist = new ProductionOrderItemsDB(this.context).select("order_id = ?  and product_uom_qty != 0 ", whArgs);
            }else{
            // Any other letter, including "P", is handled as a primary order; ComboCartObject is
            // queried with "P" no matter which letter was passed.
            orderObj =  new PrimaryOrdersDB(this.context).select(ordermid);
                Integer orderID = Objects.requireNonNull(ComboCartObject.GetOrderFromMID(context, ordermid, "P")).getInt("id");
                String[] whArgs = {orderID+""};
                productslist = new PrimaryOrderItemsDB(this.context).select("order_id = ?  and product_uom_qty != 0 ", whArgs);
        }

    }

    /**
     * This initializer is declared after the constructor but runs before the constructor body, so
     * the value passed to the constructor always wins. Only "thermal", "usb", "tcp" and "share"
     * lead anywhere; any other value makes print and printCustom do nothing.
     */
    String printerType = "";
    /**
     * Prints through the stored share template whose id is shareID. On thermal, an already
     * connected Bluetooth device is used at once; otherwise the picker dialog opens and prints
     * after a choice. A template whose config_json has other_language set to true is handed to
     * PrintPosImageView, with the printer type and template id in a Bundle, instead of being
     * printed as text here. An unknown printerType returns without doing anything.
     */
    public void printCustom( final int shareID) throws Exception {
        if (printerType.equalsIgnoreCase("thermal")){
           // The template row is loaded even for shareID 0. The condition below requires shareID
           // above zero and a non-null row before it reads config_json.
           ShareTemplateDB db = new ShareTemplateDB(context);
           OEDataRow shareObj =db.select(shareID);
            if (MainActivity.selectedDevice != null && MainActivity.selectedDevice.isConnected()) {
                // other_language is compared through toString, case ignored, so both a JSON
                // boolean true and the string "true" send the print to PrintPosImageView.
                if (shareID>0 && shareObj!=null && shareObj.hasField("config_json") && shareObj.getJSON("config_json").has("other_language") && shareObj.getJSON("config_json").get("other_language").toString().equalsIgnoreCase("true")) {
                    Bundle b = new Bundle();
                    b.putString("printerType", printerType);
                    b.putInt("shareID", shareID);
                    new AppScope(context).main().startChildFragment(new PrintPosImageView(),b,true);
                } else {
                    // Plain templates go straight to printBluetooth, which may still stop to ask
                    // for a permission first.
                    printBluetooth( shareID);
                }
            } else {
                // With no connected device, the dialog lets the user pick one. The choice then
                // runs the same other_language check before printing.
                browseBluetoothDevice( shareID);
            }
        } else if (printerType.equalsIgnoreCase("usb")) {
            printUSB( shareID);
        } else if (printerType.equalsIgnoreCase("tcp")) {
            printTcp( shareID);
        }else if (printerType.equalsIgnoreCase("share")) {
            printText( shareID);
        }
    }
    /**
     * Builds the text with no printer object and offers it as plain text through the system
     * chooser. printCustom and print call this only when printerType is "share". For that type
     * getTextToPrint removes logo and QR tokens instead of converting them, so the null printer is
     * never passed on.
     */
    public void printText(int shareID) throws Exception {

        String textToPrint = getTextToPrint(shareID,null);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToPrint.toString());
        sendIntent.setType("text/plain");
        // The chooser is started from the stored context. That context must be able to start an
        // activity, as an activity context can.
        context.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }


    /**
     * Renders the per-line template data once for each order line and returns all rows joined
     * together. Each pass appends a fresh copy of data, prefixed by a newline, to the rows built
     * so far and runs the replacements over that whole string. Tokens filled in an earlier row are
     * no longer present, so each pass fills the new copy. An order with no lines returns an empty
     * string.
     */
    public String getCustomProduct(Context context,String data) throws Exception {
        String temp_str = "",product_text = "";

        // An empty line list skips all work and the method returns the empty product_text.
        if (productslist.size() > 0) {
            for (OEDataRow o : productslist) {
                /*code of the product a free item is given with*/
                String foc_default_code = "";
                // A free-of-charge line names the product it is given with. The inner loop looks
                // for that product among the same order's lines by comparing the display values of
                // the two many-to-one fields.
                if (o.getBoolean("foc")) {
                    boolean focResolved = false;
                    for (OEDataRow d : productslist) {
                        // The code is reset at the start of each inner pass. If the comparison
                        // throws, the loop stops and the reset value is what goes into items.
                        foc_default_code = "ERR";
                        try {
                            if (o.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(d.getM2ORecord("product_id").getValue())) {
                                foc_default_code = OEM2ORecord.CheckMany2OneFieldData(d, "product_id", "default_code");
                                focResolved = true;
                                break;
                            }
                        } catch (Exception e) {
                            focResolved = true;
                            break;
                        }
                    }
                    // no matching product in the order
                    if (!focResolved) {
                        foc_default_code = "";
                    }
                } else {
                    // A damaged-stock line that is not free takes the code of its own
                    // foc_product_id directly, without searching the other lines.
                    if (o.hasField("type") && o.getString("type").equalsIgnoreCase("damaged")) {
                        if (o.hasField("foc_product_id") && o.getM2ORecord("foc_product_id").getValue() != null) {
                            foc_default_code = OEM2ORecord.CheckMany2OneFieldData(o, "foc_product_id", "default_code");
                        }
                    }
                }
                // items is the line's own default_code followed by the linked code in brackets;
                // own code X1 with linked code SP100 gives "X1 (SP100)". With no linked code it is
                // just X1.
                String items = OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "default_code");
                if (!foc_default_code.equalsIgnoreCase("")) {
                    items += " (" + foc_default_code + ")";
                }
                // Every row starts with a newline, so the returned text also starts with one.
                temp_str = product_text.concat("\n"+ data);

                // The product master row supplies mrp and attribute_json. When it has no mrp
                // field, the mrp token prints as empty.
                OEDataRow obj= new ProductsDB(context).select(o.getM2ORecord("product_id").getID());
                String mrp = "";
                if(obj.hasField("mrp")){
                    mrp = obj.getString("mrp");
                }
                String
                        price_tax = ""+ MathHelper.roundFloat(o.getFloat("price_tax")),
                        price_total = ""+ MathHelper.roundFloat(o.getFloat("price_total")),
                        hsn = OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "hsn");

                double fixed_cost_tax = 0.0, price_unit_tax = 0.0 ;
                // fixed_cost is added into the printed unit price below. A line without that field
                // adds 0.
                fixed_cost_tax = o.hasField("fixed_cost") ? o.getDouble("fixed_cost") : 0.0 ;
                // price_unit_tax starts as the absolute unit price. It becomes the pre-tax rate
                // only when the line's tax is included in the price.
                price_unit_tax = Math.abs(o.getDouble("price_unit")) ;
                if (o.hasField("taxmaster_id")) {
                    double taxed_price_unit = Math.abs(o.getDouble("price_unit"));
                    int tax_id = o.getM2ORecord("taxmaster_id").getID();
                    OEDataRow taxObj = new TaxMasterDB(context).select(tax_id);
                    // Only a tax row marked price_include changes the rate. An exclusive tax, a
                    // missing tax row or a missing amount leaves price_unit_tax at the full
                    // absolute unit price.
                    if(taxObj!=null && taxObj.hasField("amount") && taxObj.hasField("price_include") && taxObj.getBoolean("price_include")){
                        double tax = taxObj.getDouble("amount") ;
                        // A fixed tax is taken off per unit: a unit price of 113 with a fixed
                        // amount of 13 gives 100.
                        if(taxObj.hasField("amount_type") && taxObj.getString("amount_type").equalsIgnoreCase("fixed")){
                            price_unit_tax = taxed_price_unit - taxObj.getDouble("amount") ;
                        }else{
                            // A percentage tax is taken out by division: 118 at 18 percent gives
                            // 118 / 1.18 = 100.
                            price_unit_tax = taxed_price_unit/(1 + tax/100) ;
                        }
                    }
                }

                // Turns the line's discount percent into an amount per unit. With price_unit 200
                // and discount 10 this is 20; with fixed_cost 5, the printed unit price becomes
                // 200 - 20 + 5 = 185.0, rounded to two places.
                double discountCal = o.getDouble("price_unit") * o.getDouble("discount") / (double) 100;
                String
                        price_unit = String.valueOf(MathHelper.round((o.getDouble("price_unit")- discountCal+fixed_cost_tax), 2)),
                        product_qty = o.getString("product_uom_qty"),
                        products_uom = OEM2ORecord.CheckMany2OneFieldData(o, "product_uom");

                // A rate stays empty when no matching tax note exists. The rate tokens then print
                // 0%, while the amount tokens print 0.0.
                String vat_percentage = "", cess_percentage = "", cgst_percentage = "", sgst_percentage = "", igst_percentage ="";

                double cgst_amount = 0.0, sgst_amount = 0.0, igst_amount = 0.0;
                double cess = 0.0, vat = 0.0, other_tax = 0.0;
                // tax_notes holds a JSON object keyed by tax name. The text before the first
                // opening bracket becomes the amount, and the text inside the bracket becomes the
                // rate: "9.0(9%)" gives amount 9.0 and rate 9%.
                JSONObject taxes =  new JSONObject();
                if(o.hasField("tax_notes")){
                    taxes = new JSONObject(o.getString("tax_notes"));
                }
                if (taxes != null && taxes.length() > 0) {
                    // Keys are matched by substring in the order CGST, SGST, IGST, VAT, CESS, so
                    // the first match wins. For those named kinds, a later key overwrites an
                    // earlier one instead of adding to it.
                    for (int i =0;i<taxes.names().length();i++){
                        if (taxes.names().get(i).toString().contains("CGST")) {
                            String tax = taxes.getString(taxes.names().get(i).toString());
                            tax = tax.split("\\(").length>0?tax.split("\\(")[0]:"0";
                            cgst_amount = Double.parseDouble(tax);
                            cgst_percentage = taxes.getString(taxes.names().get(i).toString());
                            cgst_percentage = cgst_percentage.split("\\(").length>1?cgst_percentage.split("\\(")[1].replace(")",""):"";
                        } else if (taxes.names().get(i).toString().contains("SGST")) {
                            String tax = taxes.getString(taxes.names().get(i).toString());
                            tax = tax.split("\\(").length>0?tax.split("\\(")[0]:"0";
                            sgst_amount = Double.parseDouble(tax);
                            sgst_percentage = taxes.getString(taxes.names().get(i).toString());
                            sgst_percentage = sgst_percentage.split("\\(").length>1?sgst_percentage.split("\\(")[1].replace(")",""):"";
                        }else if (taxes.names().get(i).toString().contains("IGST")) {
                            String tax = taxes.getString(taxes.names().get(i).toString());
                            tax = tax.split("\\(").length>0?tax.split("\\(")[0]:"0";
                            igst_amount = Double.parseDouble(tax);

                            igst_percentage = taxes.getString(taxes.names().get(i).toString());
                            igst_percentage = igst_percentage.split("\\(").length>1?igst_percentage.split("\\(")[1].replace(")",""):"";
                        } else if (taxes.names().get(i).toString().contains("VAT")) {
                            String tax = taxes.getString(taxes.names().get(i).toString());
                            tax = tax.split("\\(").length>0?tax.split("\\(")[0]:"0";
                            vat = Double.parseDouble(tax);

                            vat_percentage = taxes.getString(taxes.names().get(i).toString());
                            vat_percentage = vat_percentage.split("\\(").length>1?vat_percentage.split("\\(")[1].replace(")",""):"";
                        } else if (taxes.names().get(i).toString().contains("CESS")) {
                            String tax = taxes.getString(taxes.names().get(i).toString());
                            tax = tax.split("\\(").length>0?tax.split("\\(")[0]:"0";
                            cess = Double.parseDouble(tax);

                            cess_percentage = taxes.getString(taxes.names().get(i).toString());
                            cess_percentage = cess_percentage.split("\\(").length>1?cess_percentage.split("\\(")[1].replace(")",""):"";
                        } else {
                            // Keys matching none of the named kinds are summed: two such notes
                            // worth 2.5 and 1.0 give other_tax 3.5, which then counts toward
                            // unit_tax.
                            String tax = taxes.getString(taxes.names().get(i).toString());
                            if (tax.split("\\(").length>0) {
                                other_tax += Double.parseDouble(tax.split("\\(")[0]);
                            } else {
                                other_tax = 0.0;
                            }
                        }
                    }
                }

                // A line without scheme_discount counts as 0, so unit_discount is 0 as well.
                double scheme_discount = o.hasField("scheme_discount") ? o.getDouble("scheme_discount") : 0.0;
                double
                        unit_discount = 0,
                        unit_tax =  0,
                        sale_rate = 0;

                // Per-unit figures are worked out only for positive quantities; return lines with
                // a negative quantity keep all three at 0. For example, price_subtotal 500,
                // quantity 4, scheme_discount 20 and taxes totalling 45 give sale_rate 125,
                // unit_discount 5 and unit_tax 11.25.
                if(o.getInt("product_uom_qty")>0){
                    double price_subtotal = o.getDouble("price_subtotal");
                    int qtyabs = Math.abs(o.getInt("product_uom_qty"));

                    unit_discount = scheme_discount/Math.abs(o.getInt("product_uom_qty"));
                    unit_tax =  (cgst_amount+sgst_amount+igst_amount+cess+vat+other_tax)/Math.abs(o.getInt("product_uom_qty"));
                    sale_rate = price_subtotal/qtyabs;
                }

                // Every known token is filled through addSpaceFromLength, which also honours a
                // **lengthNN width suffix after the token. price_subtotal, price_non_gst_subtotal
                // and discount print absolute values, so return lines show positive numbers for
                // them.
                if(temp_str.contains("$$product.price_subtotal")){
                    temp_str = addSpaceFromLength("$$product.price_subtotal", Math.abs(MathHelper.roundFloat(o.getFloat("price_subtotal")))+"", temp_str);
                }
                if(temp_str.contains("$$product.price_non_gst_subtotal")){
                    // The non-GST subtotal token is filled from the line's price_total field,
                    // rounded and made positive.
                    temp_str = addSpaceFromLength("$$product.price_non_gst_subtotal", Math.abs(MathHelper.roundFloat(o.getFloat("price_total")))+"", temp_str);
                }
                if(temp_str.contains("$$product.code")){
                    temp_str = addSpaceFromLength("$$product.code", items, temp_str);
                }
                if(temp_str.contains("$$product.name")){
                    temp_str = addSpaceFromLength("$$product.name", OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name"), temp_str);
                }
                if(temp_str.contains("$$product.mrp")){
                    temp_str = addSpaceFromLength("$$product.mrp", mrp, temp_str);
                }
                if(temp_str.contains("$$product.price_tax")){
                    temp_str = addSpaceFromLength("$$product.price_tax", price_tax, temp_str);
                }
                if(temp_str.contains("$$product.price_total")){
                    temp_str = addSpaceFromLength("$$product.price_total", price_total, temp_str);
                }
                if(temp_str.contains("$$product.hsn")){
                    temp_str = addSpaceFromLength("$$product.hsn", hsn, temp_str);
                }
                if(temp_str.contains("$$product.price_unit")){
                    temp_str = addSpaceFromLength("$$product.price_unit", price_unit, temp_str);
                }
                if(temp_str.contains("$$product.product_uom")){
                    temp_str = addSpaceFromLength("$$product.product_uom", products_uom, temp_str);
                }
                if(temp_str.contains("$$product.qty")){
                    temp_str = addSpaceFromLength("$$product.qty", product_qty, temp_str);
                }
                if(temp_str.contains("$$product.basic_rate")){
                    // basic_rate prints the pre-tax rate worked out above. non_gst_basic_rate
                    // prints the plain absolute unit price. Both pass through
                    // MathHelper.roundConfig.
                    temp_str = addSpaceFromLength("$$product.basic_rate", MathHelper.roundConfig(price_unit_tax+"")+"", temp_str);
                }
                if(temp_str.contains("$$product.non_gst_basic_rate")){
                    temp_str = addSpaceFromLength("$$product.non_gst_basic_rate", MathHelper.roundConfig(Math.abs(o.getDouble("price_unit"))+"")+"", temp_str);
                }
                if(temp_str.contains("$$product.cgst_amount")){
                    temp_str = addSpaceFromLength("$$product.cgst_amount", cgst_amount+"", temp_str);
                }
                if(temp_str.contains("$$product.cgst_rate")){
                    // An empty rate prints as 0%. A rate that was found keeps whatever followed
                    // the bracket, minus the closing bracket.
                    temp_str = addSpaceFromLength("$$product.cgst_rate", cgst_percentage.equalsIgnoreCase("")? "0%" : cgst_percentage+"", temp_str);
                }
                if(temp_str.contains("$$product.sgst_amount")){
                    temp_str = addSpaceFromLength("$$product.sgst_amount",sgst_amount+"", temp_str);
                }
                if(temp_str.contains("$$product.sgst_rate")){
                    temp_str = addSpaceFromLength("$$product.sgst_rate", sgst_percentage.equalsIgnoreCase("")? "0%" : sgst_percentage+"", temp_str);
                }
                if(temp_str.contains("$$product.igst_amount")){
                    temp_str = addSpaceFromLength("$$product.igst_amount", igst_amount+"", temp_str);
                }
                if(temp_str.contains("$$product.igst_rate")){
                    temp_str = addSpaceFromLength("$$product.igst_rate", igst_percentage.equalsIgnoreCase("")? "0%" : igst_percentage+"", temp_str);
                }
                if(temp_str.contains("$$product.cess_amount")){
                    temp_str = addSpaceFromLength("$$product.cess_amount", cess+"", temp_str);
                }
                if(temp_str.contains("$$product.cess_rate")){
                    temp_str = addSpaceFromLength("$$product.cess_rate", cess_percentage.equalsIgnoreCase("")? "0%" : cess_percentage+"", temp_str);
                }
                if(temp_str.contains("$$product.vat_amount")){
                    temp_str = addSpaceFromLength("$$product.vat_amount", vat+"", temp_str);
                }
                if(temp_str.contains("$$product.vat_rate")){
                    temp_str = addSpaceFromLength("$$product.vat_rate", vat_percentage.equalsIgnoreCase("")? "0%" : vat_percentage+"", temp_str);
                }
                if(temp_str.contains("$$product.sale_rate")){
                    // sale_rate, unit_discount and unit_tax print the raw doubles without
                    // rounding, so 500 / 3 prints with all its decimals.
                    temp_str = addSpaceFromLength("$$product.sale_rate", sale_rate + "", temp_str);
                }
                if(temp_str.contains("$$product.unit_discount")){
                    temp_str = addSpaceFromLength("$$product.unit_discount", unit_discount + "", temp_str);
                }
                if(temp_str.contains("$$product.unit_tax")){
                    temp_str = addSpaceFromLength("$$product.unit_tax", unit_tax + "", temp_str);
                }
                if(temp_str.contains("$$product.discount")){
                    temp_str = addSpaceFromLength("$$product.discount", Math.abs(MathHelper.roundFloat(o.getFloat("discount")))+"", temp_str);
                }
                if(temp_str.contains("$$product.unit_tax")){
                    temp_str = addSpaceFromLength("$$product.scheme_discount", Math.abs(MathHelper.roundFloat(o.getFloat("scheme_discount")))+"", temp_str);
                }

                // Attribute tokens are found by regex. \w+ stops at the first non-word character,
                // so in "##product.attribute.color**length10" only color is taken, and
                // addSpaceFromLength then sees the width suffix. A name missing from
                // attribute_json prints as empty.
                Pattern pattern = Pattern.compile("##product.attribute.\\w+"); // Regular expression literal
                Matcher matcher = pattern.matcher(temp_str);
                // The matcher keeps walking the string it was built on while temp_str is replaced.
                // Every attribute token present before the loop is therefore visited, and a
                // repeated token is replaced on its first visit.
                while (matcher.find()) {
                    String foundPattern = matcher.group(); // Retrieve the exact found pattern
                    String[] split = foundPattern.split("\\.");
                    String after_last_dot = split[split.length - 1];
                    if (obj.hasField("attribute_json") && obj.getJSON("attribute_json").has(after_last_dot)) {
                        String value_data = obj.getJSON("attribute_json").get(after_last_dot).toString();
                        temp_str = addSpaceFromLength("##product.attribute."+after_last_dot, value_data, temp_str);
                    }else {
                        temp_str = addSpaceFromLength("##product.attribute."+after_last_dot, "", temp_str);
                    }
                }
                // The filled string becomes the prefix for the next line's pass and, after the
                // last line, the result.
                product_text = temp_str;
            }
        }
        return product_text;
    }

    /**
     * Fills the order, customer and supplier tokens of a stored template and returns the text;
     * product rows, logos and the QR block are left for getTextToPrint. Besides returning text, it
     * writes the header, customer, supplier and logo fields that getTextToPrint reads next. Four
     * seller sources are read independently: the distid distributor, its parent supplier, the
     * order's invoice supplier and the first company's partner. An exception outside the logo
     * blocks is printed, and the text is returned with the replacements made so far; an exception
     * inside a logo block makes the method return null.
     */
    public String getShareDataFromTemplate(String data) throws Exception {
        try {
            // Reloaded at every build, so edits to the distributor since the last print show up.
            this.distributorRow = new DistributorDB(context).select(distid);

            DocNo = invoicenumber;
            // The order's local date is parsed with OEDate.androidDayFormat and printed as
            // day/month/year for $$order.date.
            DocDt = new SimpleDateFormat("dd/MM/yyyy").format(OEDate.convertToDate(orderObj.getLocalDate("date_order"), OEDate.androidDayFormat));
            // DocTime keeps everything after the first ten characters of the local date-time
            // string of date_order.
            DocTime = orderObj.getLocalDateTime("date_order").substring(10);
            DocTyp =  orderObj.getString("order_type");
            TotVal = MathHelper.roundConfig(total).doubleValue();
            TaxAmt = MathHelper.roundConfig(TaxAmount).doubleValue();
            // Items counts the productList passed to the constructor, not the filtered order
            // lines.
            Items = productList.size();
            Issuer = "salesdiary";
            CKey =  OEUser.current(context).getCompanyKey();
            if(orderObj.hasField("po")){
                PoNo = orderObj.getString("po");
            }
            orderWeight = "";
            // Weight and volume are read from the order's config_json and passed through
            // MathHelper.roundConfig. Each stays empty when its key is missing, and a JSON failure
            // becomes an unchecked exception that the outer handler catches.
            if(orderObj.hasField("config_json") && orderObj.getJSON("config_json").has("totalWeight")){
                try {
                    JSONObject config_json = orderObj.getJSON("config_json");
                    orderWeight = MathHelper.roundConfig(config_json.getString("totalWeight"))+"";
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            orderVolume = "";
            if(orderObj.hasField("config_json") && orderObj.getJSON("config_json").has("totalVolume")){
                try {
                    JSONObject config_json = orderObj.getJSON("config_json");
                    orderVolume = MathHelper.roundConfig(config_json.getString("totalVolume"))+"";
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            // The invoice partner wins when it differs from the order partner. Secondary orders
            // look it up as a contact, and all other orders as a distributor contact. If nothing
            // is found, the partner itself is read as a retailer for "S" or as a distributor
            // otherwise.
            OEDataRow row = null ;
            if(orderObj.hasField("partner_id")){
                if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                    if (order_type.equalsIgnoreCase("S")) {
                        row = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                    }else{
                        row = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                    }
                }
                if (row == null) {
                    if (order_type.equalsIgnoreCase("S")) {
                        row = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                    }else{
                        row = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                    }
                }
            }
            // With no customer row, every customer field keeps its previous value, which is empty
            // on a fresh instance.
            if (row != null) {
                customer_name  = row.getString("name") ;
                // With attribute_json {"route_day":"Mon"}, ##retailer.attribute.route_day becomes
                // Mon. A key absent from the JSON, or a row without attribute_json, turns the
                // token into an empty string.
                Pattern retailerAttributePattern = Pattern.compile("##retailer.attribute.\\w+"); // Regular expression literal
                Matcher retailerAttributeMatcher = retailerAttributePattern.matcher(data);
                while (retailerAttributeMatcher.find()) {
                    String foundPattern = retailerAttributeMatcher.group(); // Retrieve the exact found pattern
                    String[] split = foundPattern.split("\\.");
                    String after_last_dot = split[split.length - 1];
                    if (row.hasField("attribute_json") && row.getJSON("attribute_json").has(after_last_dot)) {
                        String value_data = row.getJSON("attribute_json").get(after_last_dot).toString();
                        data = data.replace("##retailer.attribute."+after_last_dot, value_data);
                    }else {
                        data = data.replace("##retailer.attribute."+after_last_dot, "");
                    }
                }
                customer_code  = row.getString("code");
                if (row.hasField("gst_id")) {
                    customer_gst = row.getString("gst_id").toUpperCase();
                }
                // $$po_number is filled only inside this block, so it stays in the text when no
                // customer row was found.
                if(data.contains("$$po_number")){
                    data = data.replace("$$po_number",PoNo);
                }
                if(row.hasField("upi_id")){
                    customer_upi =row.getString("upi_id");
                }
                if(row.hasField("pan")){
                    customer_pan = row.getString("pan").toUpperCase();
                }
                if (row.hasField("email")) {
                    customer_email = row.getString("email") ;
                }
                if (row.hasField("phone") && row.get("phone") != null) {
                    customer_phone = row.getString("phone") ;
                }
                // A phone that is missing, empty or the text "null" falls back to mobile when the
                // row has one.
                if ((customer_phone == null || customer_phone.equalsIgnoreCase("") || customer_phone.equalsIgnoreCase("null"))  && row.hasField("mobile") && row.get("mobile") != null) {
                    customer_phone = row.getString("mobile") ;
                }
                if (row.hasField("street") && row.get("street") != null) {
                    customer_street = row.getString("street") ;
                }
                if (row.hasField("street2") && row.get("street2") != null) {
                    customer_street2 = row.getString("street2") ;
                }
                if (row.hasField("city") && row.get("city") != null) {
                    customer_city = row.getString("city") ;
                }
                if (row.hasField("zip") && row.get("zip") != null) {
                    customer_pin  = row.getString("zip") ;
                }
                if (row.hasField("fssai") && row.get("fssai") != null) {
                    customer_fssai  = row.getString("fssai") ;
                }
            }
            // The distid distributor supplies the plain $$supplier values. A field that is missing
            // or null keeps its previous value.
            if (distributorRow != null) {
                if (distributorRow.hasField("email") && distributorRow.get("email") != null) {
                    supplier_email = distributorRow.getString("email") ;
                }
                if (distributorRow.hasField("phone") && distributorRow.get("phone") != null) {
                    supplier_phone = distributorRow.getString("phone") ;
                }
                if ((supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null"))  && distributorRow.hasField("mobile") && distributorRow.get("mobile") != null) {
                    supplier_phone = distributorRow.getString("mobile") ;
                }
                if (distributorRow.hasField("street") && distributorRow.get("street") != null) {
                    supplier_street = distributorRow.getString("street") ;
                }
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null) {
                    supplier_street2 = distributorRow.getString("street2") ;
                }
                if (distributorRow.hasField("city") && distributorRow.get("city") != null) {
                    supplier_city = distributorRow.getString("city") ;
                }
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null) {
                    supplier_pin  = distributorRow.getString("zip") ;
                }
                if (distributorRow.hasField("name") && distributorRow.get("name") != null) {
                    supplier_name  = distributorRow.getString("name") ;
                }

                if (distributorRow.hasField("code") && distributorRow.get("code") != null) {
                    supplier_code  = distributorRow.getString("code") ;
                }

                if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null) {
                    supplier_gst  = distributorRow.getString("gst_id") ;
                }
                if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null) {
                    supplier_fssai  = distributorRow.getString("fssai") ;
                }
                if(data.contains("$$supplier.logo")) {
                    try {
                        if (sellerRow.hasField("image_local_path")) {
                            File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + sellerRow.getString("image_local_path"));
                            if (imgFile.exists()) {
                                supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            }
                        } else if (sellerRow.hasField("image_path")) {
                            BaseFragment.PerformBackGroundTask(
                                    context,
                                    "Fetching Supplier Image",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            DistributorDB supplierDB = new DistributorDB(context);
                                            FileHelper.fetchImage(context, supplierDB, sellerRow);
                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                           sellerRow = new DistributorDB(context).select(sellerRow.getM2ORecord("supplier_id").getID());
                                            if (sellerRow.hasField("image_local_path")) {
                                                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + sellerRow.getString("image_local_path"));
                                                if (imgFile.exists()) {
                                                    supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                                }
                                            }
                                            return null;
                                        }
                                    }
                            );
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }

                // Same attribute lookup as for the retailer, reading the distributor's
                // attribute_json for ##supplier.attribute tokens.
                Pattern supplierAttributePattern = Pattern.compile("##supplier.attribute.\\w+"); // Regular expression literal
                Matcher supplierAttributeMatcher = supplierAttributePattern.matcher(data);
                while (supplierAttributeMatcher.find()) {
                    String foundPattern = supplierAttributeMatcher.group(); // Retrieve the exact found pattern
                    String[] split = foundPattern.split("\\.");
                    String after_last_dot = split[split.length - 1];
                    if (distributorRow.hasField("attribute_json") && distributorRow.getJSON("attribute_json").has(after_last_dot)) {
                        String value_data = distributorRow.getJSON("attribute_json").get(after_last_dot).toString();
                        data = data.replace("##supplier.attribute."+after_last_dot, value_data);
                    }else {
                        data = data.replace("##supplier.attribute."+after_last_dot, "");
                    }
                }
            }
            // A parent supplier exists only when the distributor's supplier_id is set with a
            // positive id. Otherwise every $$parent_supplier value, logo and attribute token is
            // left untouched by this section.
            if (distributorRow != null && distributorRow.hasField("supplier_id") && distributorRow.getM2ORecord("supplier_id").getValue() != null && distributorRow.getM2ORecord("supplier_id").getID() > 0) {
                sellerRow = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
                if (sellerRow != null) {
                    if (sellerRow.hasField("street")) {
                        parent_supplier_street= sellerRow.getString("street");
                    }
                    if (sellerRow.hasField("street2")) {
                        parent_supplier_street2= sellerRow.getString("street2");
                    }
                    if (sellerRow.hasField("city")) {
                        parent_supplier_city= sellerRow.getString("city");
                    }
                    if (sellerRow.hasField("name")) {
                        parent_supplier_name= sellerRow.getString("name");
                    }
                    if (sellerRow.hasField("code")) {
                        parent_supplier_code= sellerRow.getString("code");
                    }
                    // Mobile is preferred. Phone is used only when the row has no mobile field at
                    // all, even if mobile is empty.
                    if (sellerRow.hasField("mobile")) {
                        parent_supplier_phone= sellerRow.getString("mobile");
                    }else if (sellerRow.hasField("phone")) {
                        parent_supplier_phone= sellerRow.getString("phone");
                    }
                    if (sellerRow.hasField("email")) {
                        parent_supplier_email= sellerRow.getString("email");
                    }
                    if (sellerRow.hasField("fssai")) {
                        parent_supplier_fssai= sellerRow.getString("fssai");
                    }
                    if (sellerRow.hasField("license")) {
                        parent_supplier_license= sellerRow.getString("license");
                    }
                    if (sellerRow.hasField("license2")) {
                        parent_supplier_license2= sellerRow.getString("license2");
                    }
                    if (sellerRow.hasField("license3")) {
                        parent_supplier_license3= sellerRow.getString("license3");
                    }
                    if (sellerRow.hasField("gst_id")) {
                        parent_supplier_gstn= sellerRow.getString("gst_id").toUpperCase();
                    }
                    if (sellerRow.hasField("zip")) {
                        parent_supplier_pin  = sellerRow.getString("zip") ;
                    }
                    // print_text is kept raw here and decoded only when
                    // $$parent_supplier.statuory_info is filled further down.
                    if (sellerRow.hasField("print_text")) {
                        parent_supplier_statuory_info  = sellerRow.getString("print_text") ;
                    }
                    // Logos load only when the template asks for them. A file already saved in the
                    // app's external files folder is decoded at once. Otherwise
                    // PerformBackGroundTask gets two callables: the first calls
                    // FileHelper.fetchImage, and the second decodes the saved file into
                    // parent_supplier_logo when the reloaded row has image_local_path.
                    // getTextToPrint prints the logo only if the field is set when it runs.
                    if(data.contains("$$parent_supplier.logo")) {
                        try {

                            if (sellerRow.hasField("image_local_path")) {
                                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + sellerRow.getString("image_local_path"));
                                if (imgFile.exists()) {
                                    parent_supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                }
                            } else if (sellerRow.hasField("image_path")) {
                                BaseFragment.PerformBackGroundTask(
                                        context,
                                        "Fetching Supplier Image",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                SupplierDB supplierDB = new SupplierDB(context);
                                                FileHelper.fetchImage(context, supplierDB, sellerRow);
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                sellerRow = new SupplierDB(context).select(sellerRow.getM2ORecord("supplier_id").getID());
                                                if (sellerRow.hasField("image_local_path")) {
                                                    File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + sellerRow.getString("image_local_path"));
                                                    if (imgFile.exists()) {
                                                        parent_supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                                    }
                                                }
                                                return null;
                                            }
                                        }
                                );
                            }
                        } catch (Exception ex) {
                            // On a failure while loading this logo, the stack trace is printed and
                            // the method returns null instead of text.
                            ex.printStackTrace();
                            return null;
                        }
                    }
                    // ##parent_supplier.attribute tokens read the parent supplier's
                    // attribute_json. A missing name becomes an empty string.
                    Pattern parentSupplierAttributePattern = Pattern.compile("##parent_supplier.attribute.\\w+"); // Regular expression literal
                    Matcher parentSupplierAttributeMatcher = parentSupplierAttributePattern.matcher(data);
                    while (parentSupplierAttributeMatcher.find()) {
                        String foundPattern = parentSupplierAttributeMatcher.group(); // Retrieve the exact found pattern
                        String[] split = foundPattern.split("\\.");
                        String after_last_dot = split[split.length - 1];
                        if (sellerRow.hasField("attribute_json") && sellerRow.getJSON("attribute_json").has(after_last_dot)) {
                            String value_data = sellerRow.getJSON("attribute_json").get(after_last_dot).toString();
                            data = data.replace("##parent_supplier.attribute."+after_last_dot, value_data);
                        }else {
                            data = data.replace("##parent_supplier.attribute."+after_last_dot, "");
                        }
                    }
                }
            }
            // inv_supplier_id is tried as a distributor contact first and as a supplier second. An
            // id of 0 or below skips this section, so the invoice supplier tokens then print empty
            // on a fresh instance.
            if (orderObj.hasField("inv_supplier_id") && orderObj.getInt("inv_supplier_id")>0) {
                sellerRow = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                if (sellerRow == null) {
                    sellerRow = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));
                }
                if (sellerRow != null) {
                    if (sellerRow.hasField("street")) {
                        if (sellerRow.getString("street").contains(",")) {
                            invoice_supplier_street =sellerRow.getString("street");
                        }else {
                            invoice_supplier_street =sellerRow.getString("street");
                        }
                    }
                    if (sellerRow.hasField("street2")) {
                        invoice_supplier_street2=sellerRow.getString("street2");
                    }
                    if (sellerRow.hasField("city")) {
                        invoice_supplier_city= sellerRow.getString("city");
                    }

                    if (sellerRow.hasField("name")) {
                        invoice_supplier_name= sellerRow.getString("name");

                    }
                    if (sellerRow.hasField("code")) {
                        invoice_supplier_code= sellerRow.getString("code");
                    }
                    // Mobile wins over phone here as for the parent supplier, and gst is
                    // upper-cased below.
                    if (sellerRow.hasField("mobile")) {
                        invoice_supplier_phone= sellerRow.getString("mobile");
                    }else if (sellerRow.hasField("phone")) {
                        invoice_supplier_phone= sellerRow.getString("phone");
                    }

                    if (sellerRow.hasField("email")) {
                        invoice_supplier_email= sellerRow.getString("email");
                    }
                    if (sellerRow.hasField("fssai")) {
                        invoice_supplier_fssai= sellerRow.getString("fssai");
                    }
                    if (sellerRow.hasField("license")) {
                        invoice_supplier_license= sellerRow.getString("license");
                    }
                    if (sellerRow.hasField("license2")) {
                        invoice_supplier_license2= sellerRow.getString("license2");
                    }
                    if (sellerRow.hasField("license3")) {
                        invoice_supplier_license3= sellerRow.getString("license3");
                    }
                    if (sellerRow.hasField("gst_id")) {
                        invoice_supplier_gstn= sellerRow.getString("gst_id").toUpperCase();
                    }
                    if (sellerRow.hasField("zip")) {
                        invoice_supplier_pin  = sellerRow.getString("zip") ;
                    }
                    if (sellerRow.hasField("print_text")) {
                        invoice_supplier_statuory_info  = sellerRow.getString("print_text") ;
                    }
                    // Same logo loading as for the parent supplier, but the first callable records
                    // whether the id belongs to a distributor contact. The fetch and the reload
                    // then use the matching table.
                    if(data.contains("$$invoice_supplier.logo")) {
                        try {

                            if (sellerRow.hasField("image_local_path")) {
                                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + sellerRow.getString("image_local_path"));
                                if (imgFile.exists()) {
                                    invoice_supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                }
                            } else if (sellerRow.hasField("image_path")) {
                                // A one-element array because the anonymous callables can only
                                // capture effectively final locals; the array lets the first
                                // callable pass its row to the second.
                                final OEDataRow[] contactDBROW = {null};
                                BaseFragment.PerformBackGroundTask(
                                        context,
                                        "Fetching Supplier Image",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                DistributorContactDB contactdb = new DistributorContactDB(context);
                                                contactDBROW[0] = contactdb.select(sellerRow.getInt("id"));
                                                if(contactDBROW[0] != null){
                                                    FileHelper.fetchImage(context, contactdb, sellerRow);
                                                }else{
                                                    SupplierDB supplierDB = new SupplierDB(context);
                                                    FileHelper.fetchImage(context, supplierDB, sellerRow);
                                                }
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                if(contactDBROW[0] != null){
                                                    sellerRow = new DistributorContactDB(context).select(sellerRow.getM2ORecord("supplier_id").getID());
                                                }else{
                                                    sellerRow = new SupplierDB(context).select(sellerRow.getInt("id"));
                                                }
                                                if (sellerRow.hasField("image_local_path")) {
                                                    File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + sellerRow.getString("image_local_path"));
                                                    if (imgFile.exists()) {
                                                        invoice_supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                                    }
                                                }
                                                return null;
                                            }
                                        }
                                );
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    }
                    Pattern invoiceSupplierAttributePattern = Pattern.compile("##invoice_supplier.attribute.\\w+"); // Regular expression literal
                    Matcher invoiceSupplierAttributeMatcher = invoiceSupplierAttributePattern.matcher(data);
                    while (invoiceSupplierAttributeMatcher.find()) {
                        String foundPattern = invoiceSupplierAttributeMatcher.group(); // Retrieve the exact found pattern
                        String[] split = foundPattern.split("\\.");
                        String after_last_dot = split[split.length - 1];
                        if (sellerRow.hasField("attribute_json") && sellerRow.getJSON("attribute_json").has(after_last_dot)) {
                            String value_data = sellerRow.getJSON("attribute_json").get(after_last_dot).toString();
                            data = data.replace("##invoice_supplier.attribute."+after_last_dot, value_data);
                        }else {
                            data = data.replace("##invoice_supplier.attribute."+after_last_dot, "");
                        }
                    }
                }
            }
            // The first ResCompanyDB row is taken as the company. An empty table throws here, and
            // the outer catch returns the text with all later tokens still in it.
            ResCompanyDB companyDB = new ResCompanyDB(context);
            OEDataRow company = companyDB.select().get(0);
            // The company's partner_id is read as a SupplierDB row. When there is no such row,
            // every company_supplier value keeps its previous value.
            if ((companyrow = new SupplierDB(context).select(company.getM2ORecord("partner_id").getID())) != null) {
                    if (companyrow.hasField("email")&&companyrow.get("email") != null) {
                        company_supplier_email= companyrow.getString("email");
                    }
                    if (companyrow.hasField("phone")&&companyrow.get("phone") != null) {
                        company_supplier_phone= companyrow.getString("phone");
                    }
                    // Mobile is read after phone, so a present mobile replaces the phone value,
                    // unlike the distributor's fallback above.
                    if (companyrow.hasField("mobile")&&companyrow.get("mobile") != null) {
                        company_supplier_phone= companyrow.getString("mobile");
                    }
                    if (companyrow.hasField("street")&&companyrow.get("street") != null) {
                        company_supplier_street=companyrow.getString("street");
                    }
                    if (companyrow.hasField("street2")&&companyrow.get("street2") != null) {
                        company_supplier_street2=companyrow.getString("street2");
                    }
                    if (companyrow.hasField("city")&&companyrow.get("city") != null) {
                        company_supplier_city= companyrow.getString("city");
                    }
                    if (companyrow.hasField("zip")&&companyrow.get("zip") != null) {
                        company_supplier_pin= companyrow.getString("zip");
                    }
                    if (companyrow.hasField("display_name")&&companyrow.get("display_name") != null) {
                        company_supplier_name= companyrow.getString("display_name");
                    }
                    if (companyrow.hasField("code")&&companyrow.get("code") != null) {
                        company_supplier_code= companyrow.getString("code");
                    }
                    if (companyrow.hasField("gst_id")&&companyrow.get("gst_id") != null) {
                        company_supplier_gstn= companyrow.getString("gst_id");
                    }
                    if (companyrow.hasField("fssai")&&companyrow.get("fssai") != null) {
                        company_supplier_fssai= companyrow.getString("fssai");
                    }
                    // print_text, license, license2 and license3 are copied whenever the field
                    // exists, even if its value is null.
                    if (companyrow.hasField("print_text")) {
                        company_supplier_statuory_info  = companyrow.getString("print_text") ;
                    }
                    if (companyrow.hasField("license")) {
                        company_supplier_license= companyrow.getString("license");
                    }
                    if (companyrow.hasField("license2")) {
                        company_supplier_license2= companyrow.getString("license2");
                    }
                    if (companyrow.hasField("license3")) {
                        company_supplier_license3= companyrow.getString("license3");
                    }
                    // Same logo loading as for the parent supplier, writing company_supplier_logo.
                    if(data.contains("$$company_supplier.logo")) {
                        try {

                            if (companyrow.hasField("image_local_path")) {
                                File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                                if (imgFile.exists()) {
                                    company_supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                }
                            } else if (companyrow.hasField("image_path")) {
                                BaseFragment.PerformBackGroundTask(
                                        context,
                                        "Fetching Supplier Image",
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                SupplierDB supplierDB = new SupplierDB(context);
                                                FileHelper.fetchImage(context, supplierDB, companyrow);
                                                return null;
                                            }
                                        },
                                        new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                companyrow = new SupplierDB(context).select(companyrow.getM2ORecord("supplier_id").getID());
                                                if (companyrow.hasField("image_local_path")) {
                                                    File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                                                    if (imgFile.exists()) {
                                                        company_supplier_logo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                                    }
                                                }
                                                return null;
                                            }
                                        }
                                );
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    }
                    // ##company_supplier.attribute tokens read the company supplier row's
                    // attribute_json, with an empty string for a missing name.
                    Pattern companySupplierAttributePattern = Pattern.compile("##company_supplier.attribute.\\w+"); // Regular expression literal
                    Matcher companySupplierAttributeMatcher = companySupplierAttributePattern.matcher(data);
                    while (companySupplierAttributeMatcher.find()) {
                        String foundPattern = companySupplierAttributeMatcher.group(); // Retrieve the exact found pattern
                        String[] split = foundPattern.split("\\.");
                        String after_last_dot = split[split.length - 1];
                        if (companyrow.hasField("attribute_json") && companyrow.getJSON("attribute_json").has(after_last_dot)) {
                            String value_data = companyrow.getJSON("attribute_json").get(after_last_dot).toString();
                            data = data.replace("##company_supplier.attribute."+after_last_dot, value_data);
                        }else {
                            data = data.replace("##company_supplier.attribute."+after_last_dot, "");
                        }
                    }
            }


                // Builds the text for $$order.discount and $$order.tax_config, one line per entry
                // in key order, each ending in a newline. A discount of 12.345 under the label
                // Scheme rounds to 12.35 and prints as "Scheme : " followed by -12.35
                // right-aligned in 13 characters.
                String tax_discounts = "";
                String tax_config = "";
                // Discounts print only when above zero after rounding, so a rounded 0.00 or a
                // negative entry is left out.
                for (Map.Entry<String, Double> entry : discount.entrySet()) {
                    double show_discount = MathHelper.round(entry.getValue(),2);
                    if (show_discount>0) {
                        tax_discounts += entry.getKey() + " : " + paddingString(show_discount * -1 + "", 13, ' ', true) + "\n";
                    }
                }
                // Taxes print whenever the rounded value is not zero, negative values included.
                for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                    double show_tax = MathHelper.round(entry.getValue(),2);
                    if(show_tax!=0) {
                        tax_config += entry.getKey() + " : " + paddingString(show_tax+"" , 13, ' ', true) + "\n";
                    }
                }
                // Each token is replaced at every place it occurs. An empty value removes the
                // token from the text.
                if (data.contains("$$customer.name")) {
                    data = data.replace("$$customer.name", customer_name);
                }

                if (data.contains("$$customer.code")) {
                    data = data.replace("$$customer.code", customer_code);
                }

                if (data.contains("$$customer.gst")) {
                    data = data.replace("$$customer.gst", customer_gst);
                }

                if (data.contains("$$customer.upi")) {
                    data = data.replace("$$customer.upi", customer_upi);
                }

                if (data.contains("$$customer.pan")) {
                    data = data.replace("$$customer.pan", customer_pan);
                }
                if (data.contains("$$customer.email")) {
                    data = data.replace("$$customer.email", customer_email);
                }

                if (data.contains("$$customer.phone")) {
                    data = data.replace("$$customer.phone", customer_phone);
                }

                if (data.contains("$$customer.street")) {
                    data = data.replace("$$customer.street", customer_street);
                }
                if (data.contains("$$customer.street2")) {
                    data = data.replace("$$customer.street2", customer_street2);
                }
                if (data.contains("$$customer.city")) {
                    data= data.replace("$$customer.city", customer_city);
                }
                if (data.contains("$$customer.pin")) {
                    data = data.replace("$$customer.pin", customer_pin);
                }

                if (data.contains("$$customer.fssai")) {
                    data = data.replace("$$customer.fssai", customer_fssai);
                }

                // Company supplier tokens take the values read from the first company's partner
                // row above.
                if (data.contains("$$company_supplier.code")) {
                    data = data.replace("$$company_supplier.code", company_supplier_code);
                }
                if (data.contains("$$company_supplier.email")) {
                    data = data.replace("$$company_supplier.email", company_supplier_email);
                }
                if (data.contains("$$company_supplier.phone")) {
                    data = data.replace("$$company_supplier.phone", company_supplier_phone);
                }
                if (data.contains("$$company_supplier.street")) {
                    data = data.replace("$$company_supplier.street", company_supplier_street);
                }
                if (data.contains("$$company_supplier.street2")) {
                    data = data.replace("$$company_supplier.street2", company_supplier_street2);
                }
                if (data.contains("$$company_supplier.city")) {
                    data = data.replace("$$company_supplier.city", company_supplier_city);
                }
                if (data.contains("$$company_supplier.fssai")) {
                    data = data.replace("$$company_supplier.fssai", company_supplier_fssai);
                }

                if (data.contains("$$company_supplier.pin")) {
                    data = data.replace("$$company_supplier.pin", company_supplier_pin);
                }

                if (data.contains("$$company_supplier.license")) {
                    data = data.replace("$$company_supplier.license", company_supplier_license);
                }

                if (data.contains("$$company_supplier.license2")) {
                    data = data.replace("$$company_supplier.license2", company_supplier_license2);
                }
                if (data.contains("$$company_supplier.gstn")) {
                    data = data.replace("$$company_supplier.gstn", company_supplier_gstn);
                }
                if (data.contains("$$company_supplier.license3")) {
                    data = data.replace("$$company_supplier.license3", company_supplier_license3);
                }
                if (data.contains("$$company_supplier.name")) {
                    data = data.replace("$$company_supplier.name", company_supplier_name);
                }
                if (data.contains("$$company_supplier.statuory_info")) {
                    // print_text is decoded twice, so markup stored escaped still ends up as plain
                    // text: "&lt;b&gt;Note&lt;/b&gt;" first becomes "<b>Note</b>" and then "Note".
                    data = data.replace("$$company_supplier.statuory_info", Html.fromHtml(Html.fromHtml(company_supplier_statuory_info).toString()).toString());
                }
                // Invoice supplier tokens take the values read from the inv_supplier_id row above.
                // They stay empty when the order has no invoice supplier.
                if (data.contains("$$invoice_supplier.code")) {
                    data = data.replace("$$invoice_supplier.code", invoice_supplier_code);
                }
                if (data.contains("$$invoice_supplier.email")) {
                    data = data.replace("$$invoice_supplier.email", invoice_supplier_email);
                }
                if (data.contains("$$invoice_supplier.phone")) {
                    data = data.replace("$$invoice_supplier.phone", invoice_supplier_phone);
                }
                if (data.contains("$$invoice_supplier.street")) {
                    data = data.replace("$$invoice_supplier.street", invoice_supplier_street);
                }
                if (data.contains("$$invoice_supplier.street2")) {
                    data = data.replace("$$invoice_supplier.street2", invoice_supplier_street2);
                }
                if (data.contains("$$invoice_supplier.city")) {
                    data = data.replace("$$invoice_supplier.city", invoice_supplier_city);
                }
                if (data.contains("$$invoice_supplier.fssai")) {
                    data = data.replace("$$invoice_supplier.fssai", invoice_supplier_fssai);
                }

                if (data.contains("$$invoice_supplier.pin")) {
                    data = data.replace("$$invoice_supplier.pin", invoice_supplier_pin);
                }

                if (data.contains("$$invoice_supplier.license")) {
                    data = data.replace("$$invoice_supplier.license", invoice_supplier_license);
                }

                if (data.contains("$$invoice_supplier.license2")) {
                    data = data.replace("$$invoice_supplier.license2", invoice_supplier_license2);
                }
                if (data.contains("$$invoice_supplier.gstn")) {
                    data = data.replace("$$invoice_supplier.gstn", invoice_supplier_gstn);
                }
                if (data.contains("$$invoice_supplier.license3")) {
                    data = data.replace("$$invoice_supplier.license3", invoice_supplier_license3);
                }
                if (data.contains("$$invoice_supplier.name")) {
                    data = data.replace("$$invoice_supplier.name", invoice_supplier_name);
                }
                if (data.contains("$$invoice_supplier.statuory_info")) {
                    data = data.replace("$$invoice_supplier.statuory_info", Html.fromHtml(Html.fromHtml(invoice_supplier_statuory_info).toString()).toString());
                }
                // Parent supplier tokens take the values read from the distributor's supplier_id
                // row above.
                if (data.contains("$$parent_supplier.code")) {
                    data = data.replace("$$parent_supplier.code", parent_supplier_code);
                }
                if (data.contains("$$parent_supplier.email")) {
                    data = data.replace("$$parent_supplier.email", parent_supplier_email);
                }
                if (data.contains("$$parent_supplier.phone")) {
                    data = data.replace("$$parent_supplier.phone", parent_supplier_phone);
                }
                if (data.contains("$$parent_supplier.street")) {
                    data = data.replace("$$parent_supplier.street", parent_supplier_street);
                }
                if (data.contains("$$parent_supplier.street2")) {
                    data = data.replace("$$parent_supplier.street2", parent_supplier_street2);
                }
                if (data.contains("$$parent_supplier.city")) {
                    data = data.replace("$$parent_supplier.city", parent_supplier_city);
                }
                if (data.contains("$$parent_supplier.fssai")) {
                    data = data.replace("$$parent_supplier.fssai", parent_supplier_fssai);
                }

                if (data.contains("$$parent_supplier.pin")) {
                    data = data.replace("$$parent_supplier.pin", parent_supplier_pin);
                }

                if (data.contains("$$parent_supplier.license")) {
                    data = data.replace("$$parent_supplier.license", parent_supplier_license);
                }

                if (data.contains("$$parent_supplier.license2")) {
                    data = data.replace("$$parent_supplier.license2", parent_supplier_license2);
                }
                if (data.contains("$$parent_supplier.gstn")) {
                    data = data.replace("$$parent_supplier.gstn", parent_supplier_gstn);
                }
                if (data.contains("$$parent_supplier.license3")) {
                    data = data.replace("$$parent_supplier.license3", parent_supplier_license3);
                }
                if (data.contains("$$parent_supplier.name")) {
                    data = data.replace("$$parent_supplier.name", parent_supplier_name);
                }
                if (data.contains("$$parent_supplier.statuory_info")) {
                data = data.replace("$$parent_supplier.statuory_info", Html.fromHtml(Html.fromHtml(parent_supplier_statuory_info).toString()).toString());
                }
                // $$supplier tokens use the distributor values read above. $$supplier.gstn is
                // filled from supplier_gst.
                if (data.contains("$$supplier.code")) {
                    data = data.replace("$$supplier.code", supplier_code);
                }
                if (data.contains("$$supplier.email")) {
                    data = data.replace("$$supplier.email", supplier_email);
                }
                if (data.contains("$$supplier.phone")) {
                    data = data.replace("$$supplier.phone", supplier_phone);
                }
                if (data.contains("$$supplier.street")) {
                    data = data.replace("$$supplier.street", supplier_street);
                }
                if (data.contains("$$supplier.street2")) {
                    data = data.replace("$$supplier.street2", supplier_street2);
                }
                if (data.contains("$$supplier.city")) {
                    data = data.replace("$$supplier.city", supplier_city);
                }
                if (data.contains("$$supplier.fssai")) {
                    data = data.replace("$$supplier.fssai", supplier_fssai);
                }

                if (data.contains("$$supplier.pin")) {
                    data = data.replace("$$supplier.pin", supplier_pin);
                }

                // supplier_license values are set only by the fixed-layout builders, so on a fresh
                // instance these tokens print empty on the template path.
                if (data.contains("$$supplier.license")) {
                    data = data.replace("$$supplier.license", supplier_license);
                }

                if (data.contains("$$supplier.license2")) {
                    data = data.replace("$$supplier.license2", supplier_license2);
                }
                if (data.contains("$$supplier.gstn")) {
                    data = data.replace("$$supplier.gstn", supplier_gst);
                }
                if (data.contains("$$supplier.license3")) {
                    data = data.replace("$$supplier.license3", supplier_license3);
                }
                if (data.contains("$$supplier.name")) {
                    data = data.replace("$$supplier.name", supplier_name);
                }

                // statuory_info is also set only by the fixed-layout builders; decoding an empty
                // value gives an empty string.
                if (data.contains("$$supplier.statuory_info")) {
                    data = data.replace("$$supplier.statuory_info", Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());
                }

                // The untaxed and tax amounts come from the order row, while the total uses the
                // total string given to the constructor. All three pass through
                // MathHelper.roundConfig.
                if (data.contains("$$order.amount_untaxed")) {
                    data = data.replace("$$order.amount_untaxed", String.valueOf(MathHelper.roundConfig(String.valueOf(orderObj.getDouble("amount_untaxed")))));
                }
                if (data.contains("$$order.amount_tax")) {
                    data = data.replace("$$order.amount_tax", String.valueOf(MathHelper.roundConfig(String.valueOf(orderObj.getDouble("amount_tax")))));
                }
                if (data.contains("$$order.amount_total")) {
                    // $$order.amount_total and the two amount-in-text tokens below all derive from
                    // the same total string.
                    data = data.replace("$$order.amount_total", String.valueOf(MathHelper.roundConfig(total)));
                }
                if (data.contains("$$order.date")) {
                    data = data.replace("$$order.date", DocDt);
                }
                if (data.contains("$$order.invoicenumber")) {
                    data = data.replace("$$order.invoicenumber", invoicenumber);
                }
                if (data.contains("$$order.salesman")) {
                    data = data.replace("$$order.salesman", salesman);
                }
                if (data.contains("$$order.beat_plan")) {
                    data = data.replace("$$order.beat_plan", routename);
                }
                // $$order.reference prints the order row's name field.
                if (data.contains("$$order.reference")) {
                    data = data.replace("$$order.reference", orderObj.getString("name"));
                }
                if (data.contains("$$order.time")) {
                    data = data.replace("$$order.time", DocTime);
                }
                if (data.contains("$$order.items_count")) {
                    data = data.replace("$$order.items_count", Items+"");
                }
                // The Indian and Arabic amount texts are whatever PrintHelper returns for the
                // total string.
                if (data.contains("$$order.amount_in_words")) {
                    data = data.replace("$$order.amount_in_words", PrintHelper.convertToIndianCurrency(total));
                }
                if (data.contains("$$order.amount_in_arabic")) {
                    data = data.replace("$$order.amount_in_arabic", PrintHelper.convertToArabicCurrency(total));
                }
                // These two tokens take the multi-line blocks built above. Each line already ends
                // in a newline, so an empty map removes the token entirely.
                if (data.contains("$$order.discount")) {
                    data = data.replace("$$order.discount", tax_discounts);
                }
                if (data.contains("$$order.tax_config")) {
                    data = data.replace("$$order.tax_config", tax_config);
                }
                // An order_type of return selects LabelConfigModel.CreditNote and replace selects
                // GoodsReplaceNote; anything else, or a missing field, selects TaxInvoice.
                String orderType = "";
                if(orderObj!=null && (orderObj.hasField("order_type")&&orderObj.getString("order_type").equalsIgnoreCase("return"))){
                    orderType = LabelConfigModel.CreditNote;
                }else if(orderObj!=null && (orderObj.hasField("order_type")&&orderObj.getString("order_type").equalsIgnoreCase("replace"))){
                    orderType = LabelConfigModel.GoodsReplaceNote;
                }else{
                    orderType = LabelConfigModel.TaxInvoice;
                }
                if(data.contains("$$heading")){
                    data = data.replace("$$heading", orderType);
                }
                // credit, cash and cash_and_credit map to their LabelConfigModel labels, case
                // ignored. Any other or missing payment_mode removes the token.
                if(data.contains("$$payment_mode")) {
                    if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("credit")) {
                        data = data.replace("$$payment_mode", LabelConfigModel.Credit);
                    } else if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("cash")) {
                        data = data.replace("$$payment_mode", LabelConfigModel.Cash);
                    }else if (orderObj.hasField("payment_mode") && orderObj.getString("payment_mode").equalsIgnoreCase("cash_and_credit")) {
                        data = data.replace("$$payment_mode", LabelConfigModel.CashAndCredit);
                    } else {
                        data = data.replace("$$payment_mode", "");
                    }
                }

                if (data.contains("$$order.order_type")) {
                    data = data.replace("$$order.order_type", DocTyp);
                }
                // $$company.key prints the company key of the current user read at the start of
                // this method.
                if (data.contains("$$company.key")) {
                    data = data.replace("$$company.key", CKey);
                }

                // Volume and weight print empty when the order's config_json lacks them.
                if (data.contains("$$order.volume")) {
                    data = data.replace("$$order.volume", orderVolume);
                }
                if (data.contains("$$order.weight")) {
                    data = data.replace("$$order.weight", orderWeight);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        // Returns the partly or fully filled text, or the original text when the first lookup
        // already failed.
        return data;
    }
    /**
     * Prints the fixed layout, passing template id 0 down every path. Unlike printCustom, it makes
     * no other_language check, since there is no template to read.
     */
    public void print() throws Exception {
        if (printerType.equalsIgnoreCase("thermal")){

            if (MainActivity.selectedDevice != null && MainActivity.selectedDevice.isConnected()) {
                printBluetooth(0);
            } else {
                browseBluetoothDevice(0);
            }
        }else if (printerType.equalsIgnoreCase("usb")) {
            printUSB(0);
        } else if (printerType.equalsIgnoreCase("tcp")) {
            printTcp(0);
        }else if (printerType.equalsIgnoreCase("share")) {
            printText(0);
        }
    }
    /**
     * Returns len spaces. For zero or a negative len the loop never runs and the result is empty,
     * so a value wider than its column gets no padding and pushes the rest of that line to the
     * right.
     */
    private String addSpace(int len) {
        String text_str = "";
        for (int i = 0; i < len; i++) {
            text_str += " ";
        }
        return text_str;
    }
    /**
     * Builds the wide-layout product rows, stores them in product_text, and then replaces
     * product_text with the whole document from generateFourInchPrintText, which embeds those
     * rows. The columns are product 50, quantity 20, optional MRP 10 and tax 10, and price. An
     * order with no lines returns an empty string with no header.
     */
    private String ShowProductsFourInch(Context context,String mid) throws Exception {
        String temp_str = "", final_str = "";
        product_text = "";
        if (productslist.size() > 0) {
            // Each header cell is a label plus spaces: Product plus 43 makes 50, Qty plus 17 makes
            // 20, MRP and Tax plus 7 make 10, and Price plus 5 makes 10, matching the row widths
            // below.
            temp_str = "Product" + addSpace(43);
            product_text = product_text.concat(temp_str);
            temp_str = "Qty" + addSpace(17);
            product_text = product_text.concat(temp_str);
            // The MRP column appears only when feature_display_mrp is installed; the rows below
            // use the same test, so the header and rows stay aligned.
            if (ModulesConfig.IsInstalled("feature_display_mrp",context)) {
                temp_str = "MRP" + addSpace(7);
                product_text = product_text.concat(temp_str);
            }
            // The tax column is added when feature_hide_product_tax is installed, the same
            // condition the rows use below.
            if (ModulesConfig.IsInstalled("feature_hide_product_tax",context)) {
                temp_str = "Tax" + addSpace(7);
                product_text = product_text.concat(temp_str);
            }
            temp_str = "Price" + addSpace(5) + "\n";
            product_text = product_text.concat(temp_str);
            // The rule has no trailing newline; every row's text starts with one, so rows begin on
            // their own line.
            product_text = product_text.concat("--------------------------------------------------------------------------------------------");
            int i = 1;

            for (OEDataRow o : productslist) {

                String foc_default_code="";
                // Free-item and damaged-line code lookup as in getCustomProduct, giving the linked
                // code that is shown in brackets.
                if(o.getBoolean("foc")) {
                    boolean focResolved = false;
                    for (OEDataRow d : productslist) {
                        foc_default_code="ERR";
                        try {
                            if(o.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(d.getM2ORecord("product_id").getValue())) {
                                foc_default_code = OEM2ORecord.CheckMany2OneFieldData(d, "product_id", "default_code");
                                focResolved = true;
                                break;
                            }
                        }catch(Exception e){focResolved = true; break ;}
                    }
                    if (!focResolved) {
                        foc_default_code = "";
                    }
                }else {
                    if(o.hasField("type") && o.getString("type").equalsIgnoreCase("damaged")){
                        if(o.hasField("foc_product_id")&& o.getM2ORecord("foc_product_id").getValue()!=null) {
                            foc_default_code = OEM2ORecord.CheckMany2OneFieldData(o, "foc_product_id", "default_code");
                        }
                    }
                } String items= OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "default_code");
                if(!foc_default_code.equalsIgnoreCase("")){ items+=" ("+ foc_default_code + ")"; }

                // With only the code flag the cell is "[X1]"; with code and name it is "[X1]
                // Soap"; with only the name it is "Soap", plus the linked code in brackets if any;
                // with neither flag it falls back to "[X1]".
                if (ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                    temp_str = "\n[" + items + "]";
                } else {
                    temp_str = "";
                }

                // When both flags are on, the name is appended after the code cell, which already
                // carries any linked code inside the brackets.
                if (ModulesConfig.IsInstalled("feature_print_product_name",context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                        temp_str = temp_str + " " + OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name");
                    } else {
                        if(foc_default_code.equalsIgnoreCase("")) {
                            temp_str = "\n" + OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name");
                        }else{
                            temp_str = "\n" + OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name")+" (" + foc_default_code + ")";
                        }
                    }
                }
                // With neither flag installed the code cell is used anyway, so every row names its
                // product somehow.
                if (!ModulesConfig.IsInstalled("feature_print_product_name",context) && !ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                    temp_str ="\n[" + items + "]";
                }
                // The newline at the start of temp_str counts toward the 50, so the visible
                // product cell is 49 characters wide.
                final_str = final_str.concat(temp_str + addSpace(50 - temp_str.length()));
                temp_str = o.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(o, "product_uom") + "@" + MathHelper.round(o.getDouble("price_unit") - (o.getDouble("price_unit") * o.getDouble("discount") / (double) 100),2);
                final_str = final_str.concat(temp_str + addSpace(20 - temp_str.length()));

                if (ModulesConfig.IsInstalled("feature_display_mrp",context)) {
                    // The MRP is read from the product master for every line, with one query per
                    // line.
                    temp_str = new ProductsDB(context).select(o.getM2ORecord("product_id").getID()).getString("mrp");
                    final_str = final_str.concat(temp_str + addSpace(10-temp_str.length()));
                }
                // Line tax comes from price_tax, rounded by MathHelper.roundFloat and padded to
                // 10.
                if (ModulesConfig.IsInstalled("feature_hide_product_tax",context)) {
                    temp_str = ""+ MathHelper.roundFloat(o.getFloat("price_tax"));
                    final_str = final_str.concat(temp_str + addSpace(10-temp_str.length()));
                }
                // The price cell ends the row with its newline, and the padding that follows lands
                // at the start of the next line.
                temp_str = ""+ MathHelper.roundFloat(o.getFloat("price_total"))+"\n";
                final_str = final_str.concat(temp_str+ addSpace(10-temp_str.length()));

                String hsn = OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "hsn");
                // An HSN line follows only when the product has one that is not empty and not the
                // text "null".
                if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                    try {
                        temp_str = "\nHSN : " + hsn + "\n";
                        final_str = final_str.concat(temp_str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The finished row is appended, and both scratch strings are cleared for the next
                // line.
                product_text = product_text.concat(final_str);
                i++;
                temp_str = "";
                final_str = "";
            }
            // After a full pass i equals the list size plus one. The rows are then wrapped by
            // generateFourInchPrintText, which places product_text between its header and totals.
            if (i == productslist.size() + 1) {
                product_text = generateFourInchPrintText();
            }
        }
        return product_text;
    }
    /**
     * Narrow-layout version of the rows. Each line becomes a small block of labelled lines instead
     * of columns: name or code, quantity at net price, optional Mrp and Tax, Price, and optional
     * HSN. generatePrintText then wraps the blocks with header and totals. An order with no lines
     * returns an empty string.
     */
    private String ShowProducts(Context context,String mid) throws Exception {
        String temp_str = "", final_str = "";
        product_text = "";
        if (productslist.size() > 0) {
            int i = 1;

            for (OEDataRow o : productslist) {

                String foc_default_code="";
                if(o.getBoolean("foc")) {
                    boolean focResolved = false;
                    for (OEDataRow d : productslist) {
                        foc_default_code="ERR";
                        try {
                            if(o.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(d.getM2ORecord("product_id").getValue())) {
                                foc_default_code = OEM2ORecord.CheckMany2OneFieldData(d, "product_id", "default_code");
                                focResolved = true;
                                break;
                            }
                        }catch(Exception e){focResolved = true; break ;}
                    }
                    if (!focResolved) {
                        foc_default_code = "";
                    }
                }else {
                    if(o.hasField("type") && o.getString("type").equalsIgnoreCase("damaged")){
                        if(o.hasField("foc_product_id")&& o.getM2ORecord("foc_product_id").getValue()!=null) {
                            foc_default_code = OEM2ORecord.CheckMany2OneFieldData(o, "foc_product_id", "default_code");
                        }
                    }
                }  String items= OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "default_code");

                if(!foc_default_code.equalsIgnoreCase("")){ items+=" ("+ foc_default_code + ")"; }
                // The same code and name rules as the wide layout choose the first line of each
                // block.
                if (ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                    temp_str = "\n[" + items + "]";
                } else {
                    temp_str = "";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_name",context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                        temp_str = temp_str + " " + OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name");
                    } else {
                        if(foc_default_code.equalsIgnoreCase("")) {
                            temp_str = "\n" + OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name");
                        }else{
                            temp_str = "\n" + OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "name")+" (" + foc_default_code + ")";
                        }
                    }
                }
                if (!ModulesConfig.IsInstalled("feature_print_product_name",context) && !ModulesConfig.IsInstalled("feature_print_product_code",context)) {
                    temp_str = "\n[" + items + "]";
                }



                // Example block line: 3 Box at price 120 with discount 5 prints as "3Box  @ 114.0"
                // on its own line.
                final_str = temp_str.concat("\n" + o.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(o, "product_uom") + "  @ " + MathHelper.round(o.getDouble("price_unit") - (o.getDouble("price_unit") * o.getDouble("discount") / (double) 100),2));

                // Mrp and Tax lines follow the same feature flags as the wide layout's columns.
                if (ModulesConfig.IsInstalled("feature_display_mrp",context)) {
                    final_str = final_str.concat("\nMrp : " + new ProductsDB(context).select(o.getM2ORecord("product_id").getID()).getString("mrp"));
                }
                if (ModulesConfig.IsInstalled("feature_hide_product_tax",context)) {
                    final_str = final_str.concat("\nTax : " + MathHelper.roundFloat(o.getFloat("price_tax")));
                }
                // The Price line carries the rounded line total and ends the block with a newline
                // before any HSN line.
                final_str = final_str.concat("\nPrice : " + MathHelper.roundFloat(o.getFloat("price_total")) + "\n");

                String hsn = OEM2ORecord.CheckMany2OneFieldData(o, "product_id", "hsn");
                if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                    try {
                        temp_str = "HSN : " + hsn + "\n";
                        final_str = final_str.concat(temp_str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                product_text = product_text.concat(final_str);
                i++;
                temp_str = "";
                final_str = "";
            }
            // After the loop the rows are wrapped by generatePrintText, which reads product_text.
            if (i == productslist.size() + 1) {
                product_text = generatePrintText();
            }
        }
        return product_text;
    }

    /**
     * Builds the whole narrow-layout text around product_text. It first picks the seller shown in
     * the header: the distributor when feature_print_distributor is installed; else the parent
     * supplier when feature_print_parent_distributor is installed and the distributor has a
     * supplier_id; else the company partner when the order has no inv_supplier_id field; else the
     * distributor or the supplier that replaces it. A failure in that choice is printed, and the
     * header uses whatever seller fields were already set.
     */
    private String generatePrintText() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Reloaded here because the Supplier line further down prints this row's name.
            this.distributorRow = new DistributorDB(context).select(distid);
            // The distributor's own fields fill the supplier values. Phone falls back to mobile
            // when it is empty or the text "null".
            if (ModulesConfig.IsInstalled("feature_print_distributor",context)) {
                try {
                    if (distributorRow.hasField("email")&&distributorRow.get("email") != null) {
                        supplier_email = distributorRow.getString("email");
                    }
                    if (distributorRow.hasField("phone")&&distributorRow.get("phone") != null) {
                        supplier_phone = distributorRow.getString("phone");
                    }
                    if ((supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) && distributorRow.hasField("mobile")&&distributorRow.get("mobile") != null) {
                        supplier_phone = distributorRow.getString("mobile");
                    }
                    if (distributorRow.hasField("street")&&distributorRow.get("street") != null) {
                        supplier_street = distributorRow.getString("street");
                    }
                    if (distributorRow.hasField("street2")&&distributorRow.get("street2") != null) {
                        supplier_street2 = distributorRow.getString("street2");
                    }
                    if (distributorRow.hasField("city")&&distributorRow.get("city") != null) {
                        supplier_city = distributorRow.getString("city");
                    }
                    if (distributorRow.hasField("zip")&&distributorRow.get("zip") != null) {
                        supplier_pin = distributorRow.getString("zip");
                    }
                    if (distributorRow.hasField("name")&&distributorRow.get("name") != null) {
                        supplier_name = distributorRow.getString("name");
                    }
                    if (distributorRow.hasField("gst_id")&&distributorRow.get("gst_id") != null) {
                        supplier_gst = distributorRow.getString("gst_id");
                    }
                    if (distributorRow.hasField("fssai")&&distributorRow.get("fssai") != null) {
                        supplier_fssai = distributorRow.getString("fssai");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (ModulesConfig.IsInstalled("feature_print_parent_distributor",context) && distributorRow.hasField("supplier_id") && distributorRow.getM2ORecord("supplier_id").getValue() != null && distributorRow.getM2ORecord("supplier_id").getID() > 0) {
                // A missing parent supplier row falls back to the distributor itself, so the
                // header never stays without a source.
                OEDataRow parent = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
                if(parent== null){
                    parent = distributorRow;
                }
                if (parent.hasField("street")) {
                    if (parent.getString("street").contains(",")) {
                        supplier_street = parent.getString("street");
                    } else {
                        supplier_street = parent.getString("street");
                    }
                }
                if (parent.hasField("street2")) {
                    if (parent.getString("street2").contains(",")) {
                        supplier_street2 = parent.getString("street2");
                    } else {
                        supplier_street2 = parent.getString("street2");
                    }
                }
                if (parent.hasField("city")) {
                    supplier_city = parent.getString("city");
                }
                if (parent.hasField("name")) {
                    supplier_name = parent.getString("name");
                }
                if (parent.hasField("mobile")) {
                    supplier_phone = parent.getString("mobile");
                } else if (parent.hasField("phone")) {
                    supplier_phone = parent.getString("phone");
                }
                if (parent.hasField("email")) {
                    supplier_email = parent.getString("email");
                }
                if (parent.hasField("fssai")) {
                    supplier_fssai = parent.getString("fssai");
                }
                if (parent.hasField("license")) {
                    supplier_license = parent.getString("license");
                }
                if (parent.hasField("license2")) {
                    supplier_license2 = parent.getString("license2");
                }
                if (parent.hasField("license3")) {
                    supplier_license3 = parent.getString("license3");
                }
                if (parent.hasField("gst_id")) {
                    supplier_gst = parent.getString("gst_id").toUpperCase();
                }
                if (parent.hasField("zip")) {
                    supplier_pin = parent.getString("zip");
                }
                if (parent.hasField("print_text")) {
                    statuory_info = parent.getString("print_text");
                }
            } else if (!orderObj.hasField("inv_supplier_id")) {
                // Orders without an inv_supplier_id field print the first company's partner row as
                // seller, together with its print_text.
                try {
                    ResCompanyDB companyDB = new ResCompanyDB(context);
                    OEDataRow company = companyDB.select().get(0);
                    if ((companyrow = new SupplierDB(context).select(company.getM2ORecord("partner_id").getID())) != null) {
                        if (companyrow.hasField("email")&&companyrow.get("email") != null) {
                            supplier_email = companyrow.getString("email");
                        }
                        if (companyrow.hasField("phone")&&companyrow.get("phone") != null) {
                            supplier_phone = companyrow.getString("phone");
                        }
                        if ((supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) && companyrow.hasField("mobile")&&companyrow.get("mobile") != null) {
                            supplier_phone = companyrow.getString("mobile");
                        }
                        if (companyrow.hasField("street")&&companyrow.get("street") != null) {
                            supplier_street = companyrow.getString("street");
                        }
                        if (companyrow.hasField("street2")&&companyrow.get("street2") != null) {
                            supplier_street2 = companyrow.getString("street2");
                        }
                        if (companyrow.hasField("city")&&companyrow.get("city") != null) {
                            supplier_city = companyrow.getString("city");
                        }
                        if (companyrow.hasField("zip")&&companyrow.get("zip") != null) {
                            supplier_pin = companyrow.getString("zip");
                        }
                        if (companyrow.hasField("display_name")&&companyrow.get("display_name") != null) {
                            supplier_name = companyrow.getString("display_name");
                        }
                        if (companyrow.hasField("gst_id")&&companyrow.get("gst_id") != null) {
                            supplier_gst = companyrow.getString("gst_id");
                        }
                        if (companyrow.hasField("fssai")&&companyrow.get("fssai") != null) {
                            supplier_fssai = companyrow.getString("fssai");
                        }
                        if (companyrow.hasField("print_text")) {
                            statuory_info = companyrow.getString("print_text");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                // Van-sales users print the distributor's parent supplier. An invoice supplier
                // different from distid overrides both, looked up first as a distributor contact
                // and then as a supplier, and a failed lookup falls back to the distributor.
                distributorRow = new DistributorDB(context).select(distid);

                OEDataRow parent = distributorRow;
                // role_vansales switches the default seller to the distributor's supplier_id row.
                if(ModulesConfig.IsInstalled("role_vansales",context)){
                    parent = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
                }

                // The invoice supplier is used only when its id differs from distid; an equal id
                // keeps the default seller.
                if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)) {
                    parent = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                    if (parent == null) {
                        parent = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));
                    }
                }
                // Guards against both the van-sales lookup and the invoice lookup finding nothing.
                if(parent== null){
                    parent = distributorRow;
                }
                if (parent.hasField("street")) {
                    if (parent.getString("street").contains(",")) {
                        supplier_street = parent.getString("street");
                    }else {
                        supplier_street = parent.getString("street");
                    }
                }
                if (parent.hasField("street2")) {
                    if (parent.getString("street2").contains(",")) {
                        supplier_street2 = parent.getString("street2");
                    }else {
                        supplier_street2 = parent.getString("street2");
                    }
                }
                if (parent.hasField("city")) {
                    supplier_city = parent.getString("city");
                }
                if (parent.hasField("name")) {
                    supplier_name = parent.getString("name");
                }
                if (parent.hasField("mobile")) {
                    supplier_phone = parent.getString("mobile");
                }else if (parent.hasField("phone")) {
                    supplier_phone = parent.getString("phone");
                }
                if (parent.hasField("email")) {
                    supplier_email= parent.getString("email");
                }
                if (parent.hasField("fssai")) {
                    supplier_fssai= parent.getString("fssai");
                }
                if (parent.hasField("license")) {
                    supplier_license= parent.getString("license");
                }
                if (parent.hasField("license2")) {
                    supplier_license2= parent.getString("license2");
                }
                if (parent.hasField("license3")) {
                    supplier_license3= parent.getString("license3");
                }
                if (parent.hasField("gst_id")) {
                    supplier_gst= parent.getString("gst_id").toUpperCase();
                }
                if (parent.hasField("zip")) {
                    supplier_pin= parent.getString("zip");
                }
                if (parent.hasField("print_text")) {
                    statuory_info= parent.getString("print_text");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The printed date uses month/day/year with a 12-hour clock and marker, from the time
            // passed to the constructor.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
            // With feature_print_qrcode the receipt opens with a QR code holding order and party
            // data as JSON. Seller keys are added only when not empty, and the buyer is found with
            // the same partner rules as the template path. A failure while filling the JSON is
            // printed, and the partly filled object is still encoded.
            if (ModulesConfig.IsInstalled("feature_print_qrcode",context)) {
                JSONObject data = new JSONObject();
                try {
                    DateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
                    data.put("DocNo", invoicenumber);
                    data.put("DocDt", orderObj.getLocalDate("date_order"));
                    data.put("DocTime",  orderObj.getLocalDateTime("date_order").substring(10));
                    data.put("DocTyp", orderObj.getString("order_type"));
                    data.put("TotVal", MathHelper.roundConfig(total));
                    data.put("TaxAmt", MathHelper.roundConfig(TaxAmount));
                    data.put("Items", productList.size());
                    data.put("Issuer", "salesdiary");
                    data.put("CKey", OEUser.current(context).getCompanyKey());
                    data.put("SellerName", supplier_name);
                    if (!supplier_gst.equalsIgnoreCase("")) {
                        data.put("SellerTaxID", supplier_gst.toUpperCase());
                    }
                    if (!seller_upi_id.equalsIgnoreCase("")) {
                        data.put("SellerUPI", seller_upi_id);
                    }

                    if (!seller_code.equalsIgnoreCase("")) {
                        data.put("SellerCode", seller_code);
                    }
                    if (!seller_pan.equalsIgnoreCase("")) {
                        data.put("SellerRegNo", seller_pan.toUpperCase());
                    }
                    // The invoice partner is preferred when it differs from the partner, using
                    // contact tables for "S" and distributor contacts otherwise, then falling back
                    // to the partner itself.
                    OEDataRow buyer = null;
                    if(orderObj.hasField("partner_id")){
                        if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                            if (order_type.equalsIgnoreCase("S")) {
                                buyer = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                            }else{
                                buyer = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                            }
                        }
                        if (buyer == null) {
                            if (order_type.equalsIgnoreCase("S")) {
                                buyer = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                            }else{
                                buyer = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                            }
                        }
                    }
                    if (buyer != null) {
                        data.put("BuyerName", buyer.getString("name"));
                        data.put("BuyerCode", buyer.getString("code"));
                        if (buyer.hasField("gst_id")) {
                            data.put("BuyerTaxID", buyer.getString("gst_id").toUpperCase());
                        }
                        if(buyer.hasField("upi_id")){
                            data.put("BuyerUPI", buyer.getString("upi_id"));
                        }
                        if(buyer.hasField("pan")){
                            data.put("BuyerRegNo", buyer.getString("pan").toUpperCase());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The QR tag is written before the first rule, so it prints above the title.
                stringBuilder.append("[C]<qrcode size='20'>" + data.toString() + "</qrcode>");
            }
            // The narrow layout uses 32-character dashed rules throughout.
            stringBuilder.append("\n--------------------------------\n");
            // Return orders print CREDIT NOTE. Otherwise a draft state or an empty invoice number
            // prints LabelConfigModel.DraftTaxInvoice in upper case, and anything else prints TAX
            // INVOICE.
            String invoiceTitle = "TAX INVOICE";
            if((orderObj!=null && orderObj.hasField("order_type")&& orderObj.getString("order_type").equalsIgnoreCase("return"))){
                invoiceTitle = "CREDIT NOTE";
            }else if((orderObj!=null && orderObj.hasField("state")&& orderObj.getString("state").equalsIgnoreCase("draft")) || invoicenumber.equalsIgnoreCase("")){
                invoiceTitle = LabelConfigModel.DraftTaxInvoice.toUpperCase();
            }
            stringBuilder.append("            "+invoiceTitle);
            stringBuilder.append("\n--------------------------------\n");
            // The date line always uses the constructor's time, not the order row's date_order.
            stringBuilder.append("Date     : " + dateFormat.format(time) + "\n");
            stringBuilder.append(LabelConfigModel.SecondaryNewOrder+" No : " + orderno + "\n");
            stringBuilder.append("Invoice No : " + invoicenumber + "\n");
            // With feature_print_distributor off the seller is labelled Company name, with it on
            // Distributor name; supplier_name is upper-cased either way.
            if (!ModulesConfig.IsInstalled("feature_print_distributor",context)) {
                stringBuilder.append("Company name : " + supplier_name.toUpperCase() + "\n");
            }else{
                stringBuilder.append("Distributor name : " + supplier_name.toUpperCase() + "\n");
            }
            // Street, street2 and city are joined with no separator, and only a dash comes before
            // the pin.
            stringBuilder.append(supplier_street + supplier_street2 + supplier_city+"-"+supplier_pin + "\n");
            stringBuilder.append("Mobile : " + supplier_phone + "\n");
            stringBuilder.append("Email : " + supplier_email + "\n");
            if(!ModulesConfig.IsInstalled("feature_hide_tax",context)) {
                stringBuilder.append(LabelConfigModel.TaxLabel+" : " + supplier_gst + "\n");
            }
            stringBuilder.append("FSSAI : " + supplier_fssai + "\n");
            stringBuilder.append("\n");
            stringBuilder.append("Retailer : " + cusomer_name + "\n");
            // retaileraddress is printed exactly as passed, on its own line.
            stringBuilder.append(retaileraddress+"\n");
            if(!ModulesConfig.IsInstalled("feature_hide_tax",context)) {
                stringBuilder.append("Retailer "+ LabelConfigModel.TaxLabel+" : " + retailergst + "\n");
            }
            stringBuilder.append("Salesman : " + salesman + "\n");
            // Primary orders, type "P", leave out the Route line.
            if (!order_type.equalsIgnoreCase("P")) {
                stringBuilder.append("Route : " + routename+"\n");
            }
            // This line reads distributorRow directly. A missing row throws here, and the outer
            // catch returns the lines appended so far.
            if (!ModulesConfig.IsInstalled("feature_print_distributor",context)) {
                stringBuilder.append("Supplier : " + distributorRow.getString("name")+"\n");
            }
            stringBuilder.append("--------------------------------\n");
            // The rows built by ShowProducts go here, already starting and ending with newlines.
            stringBuilder.append(product_text);
            String SubTotal = this.subtotal;
            stringBuilder.append("--------------------------------\n");
            // SubTotal is the constructor string right-aligned to 13 characters.
            stringBuilder.append("SubTotal : " + paddingString(SubTotal, 13, ' ', true) + "\n");
            // vps_discount of 15 prints as -15.0 right-aligned in 13, and only when it is above
            // zero.
            if(vps_discount>0){
                stringBuilder.append("Discount : "+paddingString(String.valueOf(MathHelper.round(vps_discount*-1,2)),13,' ',true)+"\n");
            }

            // Discount and tax lines follow the same rules as the template's $$order.discount and
            // $$order.tax_config blocks.
            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double show_discount = MathHelper.round(entry.getValue(),2);
                if (show_discount>0) {
                    stringBuilder.append(entry.getKey() + " : " + paddingString(show_discount * -1 + "", 13, ' ', true) + "\n");
                }
            }

            // Non-zero tax entries print in label order, with the rounded value right-aligned.
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double show_tax = MathHelper.round(entry.getValue(),2);
                if(show_tax!=0) {
                    stringBuilder.append(entry.getKey() + " : " + paddingString(show_tax+"" , 13, ' ', true) + "\n");
                }
            }
            // The total line ends without a newline; the next append begins with one.
            stringBuilder.append("Total : " + paddingString(total, 13, ' ', true));
            stringBuilder.append("\n--------------------------------");
            // The line under the total is the text PrintHelper.convertToIndianCurrency makes from
            // total.
            stringBuilder.append("\n"+ PrintHelper.convertToIndianCurrency(total));
            stringBuilder.append("\n--------------------------------");
            // The signature block leaves four empty lines for signing before its closing rule.
            if(ModulesConfig.IsInstalled("feature_print_retailer_signature",context)) {
                stringBuilder.append("\nRetailer Signature");
                stringBuilder.append("\n\n\n\n");
                stringBuilder.append("\n--------------------------------");
            }

            // Statutory text is printed only when the double decode leaves something, so an empty
            // or markup-only print_text adds no block.
            if(!Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString().equalsIgnoreCase("")){
                stringBuilder.append("\n" + Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());
                stringBuilder.append("\n--------------------------------");

            }
            // A fixed footer line closes the receipt, followed by two blank lines.
            stringBuilder.append("\nPowered by SalesDiary");
            stringBuilder.append("\n\n");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns everything appended before any exception, so a failure mid-way still yields a
        // partial receipt.
        return stringBuilder.toString();
    }

    /**
     * Pads str to width n with c, on the left when alignRight is true and on the right otherwise.
     * Longer strings are returned whole and never cut. For example, "45.5" with 13 and alignRight
     * gives nine spaces followed by 45.5.
     */
    public static String paddingString(String str, int n, char c, boolean alignRight) {
        // A null string becomes n copies of c, so a missing amount still fills its column.
        if (str == null) {
            StringBuffer retString = new StringBuffer();
            char[] chars = new char[n];
            Arrays.fill(chars, c);
            if (alignRight) {
                retString.insert(0, chars);
            } else {
                retString.append(chars);
            }
            return retString.toString();
        }

        // delta is how many fill characters are needed; a negative value means str is already
        // wider than n.
        int delta = n - str.length();

        // Strings already at or above the width come back unchanged, so very large amounts widen
        // the line.
        if (delta <= 0) return str;

        StringBuffer retString = new StringBuffer(str);
        char[] chars = new char[delta];
        Arrays.fill(chars, c);
        // Right alignment inserts the fill before the text, and left alignment appends it after.
        if (alignRight) {
            retString.insert(0, chars);
        } else {
            retString.append(chars);
        }
        return retString.toString();
    }
    /**
     * Wide-layout counterpart of generatePrintText. It pairs header values on one line, with the
     * left cell padded to 40 and a divider, and indents the totals by 60 spaces. It chooses the
     * seller with the same flags, but its distributor and company branches also fill
     * seller_upi_id, seller_code and seller_pan, which getTextToPrint's QR JSON reads after this
     * returns. It adds no QR code of its own, and failures in the parent-supplier and
     * invoice-supplier branches propagate to the caller.
     */
    private String generateFourInchPrintText() throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // A lookup failure is only printed, so distributorRow may be null in the branches
            // below.
            this.distributorRow = new DistributorDB(context).select(distid);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Distributor fields fill the seller values, together with the UPI id, code and pan used
        // for the QR JSON.
        if (ModulesConfig.IsInstalled("feature_print_distributor",context)) {
            try {
                if (distributorRow.hasField("email")&&distributorRow.get("email") != null) {
                    supplier_email = distributorRow.getString("email");
                }
                if (distributorRow.hasField("phone")&&distributorRow.get("phone") != null) {
                    supplier_phone = distributorRow.getString("phone");
                }
                if ((supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) && distributorRow.hasField("mobile")&&distributorRow.get("mobile") != null) {
                    supplier_phone = distributorRow.getString("mobile");
                }
                if (distributorRow.hasField("street")&&distributorRow.get("street") != null) {
                    supplier_street = distributorRow.getString("street");
                }
                if (distributorRow.hasField("street2")&&distributorRow.get("street2") != null) {
                    supplier_street2 = distributorRow.getString("street2");
                }
                if (distributorRow.hasField("city")&&distributorRow.get("city") != null) {
                    supplier_city = distributorRow.getString("city");
                }
                if (distributorRow.hasField("zip")&&distributorRow.get("zip") != null) {
                    supplier_pin = distributorRow.getString("zip");
                }
                if (distributorRow.hasField("name")&&distributorRow.get("name") != null) {
                    supplier_name = distributorRow.getString("name");
                }
                if (distributorRow.hasField("gst_id")&&distributorRow.get("gst_id") != null) {
                    supplier_gst = distributorRow.getString("gst_id");
                }
                if (distributorRow.hasField("fssai")&&distributorRow.get("fssai") != null) {
                    supplier_fssai = distributorRow.getString("fssai");
                }
                // These three values reach the QR JSON in getTextToPrint, which runs after this
                // method returns.
                if (distributorRow.hasField("upi_id")&&distributorRow.get("upi_id") != null) {
                    seller_upi_id = distributorRow.getString("upi_id");
                }
                if (distributorRow.hasField("code")&&distributorRow.get("code") != null) {
                    seller_code = distributorRow.getString("code");
                }
                if (distributorRow.hasField("pan")&&distributorRow.get("pan") != null) {
                    seller_pan = distributorRow.getString("pan");
                }
                if (distributorRow.hasField("print_text")) {
                    statuory_info  = distributorRow.getString("print_text") ;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (!ModulesConfig.IsInstalled("feature_print_distributor",context) && ModulesConfig.IsInstalled("feature_print_parent_distributor",context) &&
                distributorRow.hasField("supplier_id") && distributorRow.getM2ORecord("supplier_id").getValue() != null && distributorRow.getM2ORecord("supplier_id").getID() > 0) {
            // A missing parent supplier row falls back to the distributor, as in the narrow
            // layout.
            OEDataRow parent = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
            if(parent== null){
                parent = distributorRow;
            }

            supplier_street = parent.getString("street");


            if (parent.hasField("street2")) {
                supplier_street2 = parent.getString("street2");
            }
            if (parent.hasField("city")) {
                supplier_city = parent.getString("city");
            }
            if (parent.hasField("name")) {
                supplier_name = parent.getString("name");
            }
            if (parent.hasField("mobile")) {
                supplier_phone = parent.getString("mobile");
            }else if (parent.hasField("phone")) {
                supplier_phone = parent.getString("phone");
            }
            if (parent.hasField("email")) {
                supplier_email= parent.getString("email");
            }
            if (parent.hasField("fssai")) {
                supplier_fssai= parent.getString("fssai");
            }
            if (parent.hasField("license")) {
                supplier_license= parent.getString("license");
            }
            if (parent.hasField("license2")) {
                supplier_license2= parent.getString("license2");
            }
            if (parent.hasField("license3")) {
                supplier_license3= parent.getString("license3");
            }
            if (parent.hasField("gst_id")) {
                supplier_gst= parent.getString("gst_id").toUpperCase();
            }
            if (parent.hasField("zip")) {
                supplier_pin= parent.getString("zip");
            }
            if (parent.hasField("print_text")) {
                statuory_info= parent.getString("print_text");
            }
        } else if(orderObj.hasField("inv_supplier_id")){
            // Taken when the order has an inv_supplier_id field; van-sales users and a differing
            // invoice supplier pick the seller as in generatePrintText.
            distributorRow = new DistributorDB(context).select(distid);

            OEDataRow parent = distributorRow;
            // role_vansales switches the default seller to the distributor's supplier_id row.
            if(ModulesConfig.IsInstalled("role_vansales",context)){
                parent = new SupplierDB(context).select(distributorRow.getM2ORecord("supplier_id").getID());
            }

            // An invoice supplier equal to distid keeps the default seller.
            if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)) {
                parent = new DistributorContactDB(context).select(orderObj.getInt("inv_supplier_id"));
                if (parent == null) {
                    parent = new SupplierDB(context).select(orderObj.getInt("inv_supplier_id"));
                }
            }
            if(parent== null){
                parent = distributorRow;
            }

            if (parent.hasField("street")) {
                if (parent.getString("street").contains(",")) {
                    supplier_street = parent.getString("street");
                }else {
                    supplier_street = parent.getString("street");
                }
            }
            if (parent.hasField("street2")) {
                if (parent.getString("street2").contains(",")) {
                    supplier_street2 = parent.getString("street2");
                }else {
                    supplier_street2 = parent.getString("street2");
                }
            }
            if (parent.hasField("city")) {
                supplier_city = parent.getString("city");
            }
            if (parent.hasField("name")) {
                supplier_name = parent.getString("name");
            }
            if (parent.hasField("mobile")) {
                supplier_phone = parent.getString("mobile");
            }else if (parent.hasField("phone")) {
                supplier_phone = parent.getString("phone");
            }
            if (parent.hasField("email")) {
                supplier_email= parent.getString("email");
            }
            if (parent.hasField("fssai")) {
                supplier_fssai= parent.getString("fssai");
            }
            if (parent.hasField("license")) {
                supplier_license= parent.getString("license");
            }
            if (parent.hasField("license2")) {
                supplier_license2= parent.getString("license2");
            }
            if (parent.hasField("license3")) {
                supplier_license3= parent.getString("license3");
            }
            if (parent.hasField("gst_id")) {
                supplier_gst= parent.getString("gst_id").toUpperCase();
            }
            if (parent.hasField("zip")) {
                supplier_pin= parent.getString("zip");
            }
            if (parent.hasField("print_text")) {
                statuory_info= parent.getString("print_text");
            }
        } else {
            // Orders without inv_supplier_id print the first company's partner row as seller, and
            // its code, UPI id and pan also go to the QR JSON.
            try {
                ResCompanyDB companyDB = new ResCompanyDB(context);
                OEDataRow company = companyDB.select().get(0);
                if ((companyrow = new SupplierDB(context).select(company.getM2ORecord("partner_id").getID())) != null) {
                    // seller_code is read only in this branch and in the distributor branch above.
                    if (companyrow.hasField("code")&&companyrow.get("code") != null) {
                        seller_code = companyrow.getString("code");
                    }
                    if (companyrow.hasField("email")&&companyrow.get("email") != null) {
                        supplier_email = companyrow.getString("email");
                    }
                    if (companyrow.hasField("phone")&&companyrow.get("phone") != null) {
                        supplier_phone = companyrow.getString("phone");
                    }
                    if ((supplier_phone == null || supplier_phone.equalsIgnoreCase("") || supplier_phone.equalsIgnoreCase("null")) && companyrow.hasField("mobile")&&companyrow.get("mobile") != null) {
                        supplier_phone = companyrow.getString("mobile");
                    }
                    if (companyrow.hasField("street")&&companyrow.get("street") != null) {
                        supplier_street = companyrow.getString("street");
                    }
                    if (companyrow.hasField("street2")&&companyrow.get("street2") != null) {
                        supplier_street2 = companyrow.getString("street2");
                    }
                    if (companyrow.hasField("city")&&companyrow.get("city") != null) {
                        supplier_city = companyrow.getString("city");
                    }
                    if (companyrow.hasField("zip")&&companyrow.get("zip") != null) {
                        supplier_pin = companyrow.getString("zip");
                    }
                    if (companyrow.hasField("display_name")&&companyrow.get("display_name") != null) {
                        supplier_name = companyrow.getString("display_name");
                    }

                    if (companyrow.hasField("gst_id")&&companyrow.get("gst_id") != null) {
                        supplier_gst = companyrow.getString("gst_id");
                    }
                    if (companyrow.hasField("fssai")&&companyrow.get("fssai") != null) {
                        supplier_fssai = companyrow.getString("fssai");
                    }
                    // An empty UPI id or pan leaves the earlier value in place, which is empty on
                    // a fresh instance.
                    if (companyrow.hasField("upi_id")&&companyrow.get("upi_id") != null) {
                        seller_upi_id = companyrow.getString("upi_id");
                    }
                    if (companyrow.hasField("pan")&&companyrow.get("pan") != null) {
                        seller_pan = companyrow.getString("pan");
                    }
                    if (companyrow.hasField("print_text")) {
                        statuory_info = companyrow.getString("print_text");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Same date format as the narrow layout, taken from the constructor's time.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
            stringBuilder.append("\n--------------------------------------------------------------------------------------------\n");
            // Title rules match the narrow layout: CREDIT NOTE for returns, and the draft label
            // for a draft state or an empty invoice number.
            String invoiceTitle = "TAX INVOICE";
            if((orderObj!=null && orderObj.hasField("order_type")&& orderObj.getString("order_type").equalsIgnoreCase("return"))){
                invoiceTitle = "CREDIT NOTE";
            }else if((orderObj!=null && orderObj.hasField("state")&& orderObj.getString("state").equalsIgnoreCase("draft")) || invoicenumber.equalsIgnoreCase("")){
                invoiceTitle = LabelConfigModel.DraftTaxInvoice.toUpperCase();
            }
            stringBuilder.append("                                           "+invoiceTitle);
            stringBuilder.append("\n--------------------------------------------------------------------------------------------\n");
            // Each paired line pads its left cell to 40 and adds "|  ". For example, "Salesman :
            // North team" is 21 characters and gets 19 spaces, while a left cell longer than 40
            // gets none.
            String line1 = "Date     : " + dateFormat.format(time);
            // The right cell on this line is the order number, labelled with
            // LabelConfigModel.SecondaryNewOrder.
            stringBuilder.append(line1+addSpace(40-line1.length())+"|  ");
            stringBuilder.append(LabelConfigModel.SecondaryNewOrder+" No : " + orderno + "\n");
            String line2 = "Invoice No : " + invoicenumber;
            stringBuilder.append(line2+addSpace(40-line2.length())+"|  ");
            // The seller label follows feature_print_distributor as in the narrow layout.
            if (!ModulesConfig.IsInstalled("feature_print_distributor",context)) {
                stringBuilder.append("Company name : " + supplier_name.toUpperCase() + "\n");
            }else{
                stringBuilder.append("Distributor name : " + supplier_name.toUpperCase() + "\n");
            }

            // The address line is skipped only when street, street2, city and pin are all empty.
            if ((supplier_street + supplier_street2 + supplier_city+supplier_pin).length()>0) {
                stringBuilder.append(supplier_street + supplier_street2 + supplier_city + "-" + supplier_pin + "\n");
            }
            String line4 = "Mobile : " + supplier_phone;
            stringBuilder.append(line4+addSpace(40-line4.length())+"|  ");

            stringBuilder.append("Email : " + supplier_email + "\n");

            String line5 =  "FSSAI : " + supplier_fssai;
            stringBuilder.append(line5+addSpace(40-line5.length())+"|  ");
            // When tax is hidden, a bare newline still ends the FSSAI line, so the next pair
            // starts on its own line.
            if(!ModulesConfig.IsInstalled("feature_hide_tax",context)) {
                stringBuilder.append(LabelConfigModel.TaxLabel+" : " + supplier_gst + "\n");
            }else{
                stringBuilder.append("\n");
            }

            // Salesman on the left and Route on the right; primary orders get an empty right cell
            // instead of Route.
            String line7 =   "Salesman : " + salesman;
            stringBuilder.append(line7+addSpace(40-line7.length())+"|  ");

            if (!order_type.equalsIgnoreCase("P")) {
                stringBuilder.append("Route : " + routename+"\n");
            }else{
                stringBuilder.append("\n");
            }
            stringBuilder.append("--------------------------------------------------------------------------------------------\n");
            // The retailer block prints the constructor's name, address and tax id as passed.
            stringBuilder.append("Retailer : " + cusomer_name + "\n");
            stringBuilder.append(retaileraddress+"\n");
            if(!ModulesConfig.IsInstalled("feature_hide_tax",context)) {
                stringBuilder.append("Retailer "+LabelConfigModel.TaxLabel+" : " + retailergst + "\n");
            }

            // The Supplier line here uses supplier_name, the same seller as the header, while the
            // narrow layout prints the distributor row's name.
            if (!ModulesConfig.IsInstalled("feature_print_distributor",context)) {
                stringBuilder.append("Supplier : " + supplier_name+"\n");

            }else{
                stringBuilder.append("\n");
            }
            // The rule has no newline; the product_text rows each begin with one.
            stringBuilder.append("--------------------------------------------------------------------------------------------");
            stringBuilder.append(product_text);

            String SubTotal = this.subtotal;
            stringBuilder.append("\n--------------------------------------------------------------------------------------------\n");
            // Every total line is pushed 60 spaces to the right, with the amount right-aligned in
            // 13 after its label.
            stringBuilder.append(addSpace(60)+"SubTotal : " + paddingString(SubTotal, 13, ' ', true) + "\n");
            if(vps_discount>0){
                stringBuilder.append(addSpace(60)+"Discount : "+paddingString(String.valueOf(MathHelper.round(vps_discount*-1,2)),13,' ',true)+"\n");
            }
            // Discount and tax lines follow the same rules as in the narrow layout, only indented.
            for (Map.Entry<String, Double> entry : discount.entrySet()) {
                double show_discount = MathHelper.round(entry.getValue(),2);
                if (show_discount>0) {
                    stringBuilder.append(addSpace(60)+entry.getKey() + " : " + paddingString(show_discount * -1 + "", 13, ' ', true) + "\n");
                }
            }
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double show_tax =MathHelper.round(entry.getValue(),2);
                if(show_tax!=0) {
                    stringBuilder.append(addSpace(60)+entry.getKey() + " : " + paddingString(show_tax+"" , 13, ' ', true) + "\n");
                }
            }
            // Total ends without a newline; the following rule starts with one.
            stringBuilder.append(addSpace(60)+"Total    : " + paddingString(total, 13, ' ', true));
            stringBuilder.append("\n--------------------------------------------------------------------------------------------");
            // The text PrintHelper.convertToIndianCurrency makes from total prints full width
            // below the totals.
            stringBuilder.append("\n"+ PrintHelper.convertToIndianCurrency(total));
            stringBuilder.append("\n--------------------------------------------------------------------------------------------");
            // The signature block leaves four blank lines before its closing rule.
            if(ModulesConfig.IsInstalled("feature_print_retailer_signature",context)) {
                stringBuilder.append("\nRetailer Signature");
                stringBuilder.append("\n\n\n\n");
                stringBuilder.append("\n--------------------------------------------------------------------------------------------");
            }
            // Statutory text prints only when the double decode leaves something.
            if(!Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString().equalsIgnoreCase("")){
                stringBuilder.append("\n" + Html.fromHtml(Html.fromHtml(statuory_info).toString()).toString());
                stringBuilder.append("\n--------------------------------------------------------------------------------------------");

            }
            // The footer line is indented by 60 like the totals.
            stringBuilder.append("\n"+addSpace(60)+"Powered by SalesDiary");
            stringBuilder.append("\n\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }
    /**
     * Draws one line of text on a white bitmap with a default Paint at text size 38. The bitmap is
     * twice the measured text bounds in each direction, and the text is drawn at 40,40.
     */
    private Bitmap getBitmap(String txt) {
        // A null line gives a null bitmap rather than an exception from Paint.
        if(txt==null){return null;}
        Paint paint = new Paint();
        paint.setTextSize(38);
        Rect bounds = new Rect();
        paint.getTextBounds(txt, 0, txt.length(), bounds);
        // An empty string measures as zero size, which Bitmap.createBitmap rejects;
        // convertStringToImage never passes empty lines here.
        Bitmap bitmap = Bitmap.createBitmap(bounds.width()*2,bounds.height()*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(txt, 40, 40, paint);
        return bitmap;
    }
    /*==============================================================================================
    ======================================BLUETOOTH PRINTING=======================================
    ==============================================================================================*/
    /*
    Allow to select a bluetooth printer and print some text on it.
     */
    public void browseBluetoothDevice(int shareID) {

        // The choices are the connections listed by BluetoothPrintersConnections. A null list
        // shows no dialog and nothing is printed.
        final BluetoothConnection[] bluetoothDevicesList = (new BluetoothPrintersConnections()).getList();

        if (bluetoothDevicesList != null) {
            // Entry 0 is the fixed "Default printer" choice, so device k of the list sits at
            // items[k + 1].
            final String[] items = new String[bluetoothDevicesList.length+1];
            items[0] = "Default printer";
            int i = 0;
            for (BluetoothConnection device : bluetoothDevicesList) {
                // The dialog shows each device's name as reported by the platform.
                items[++i] = device.getDevice().getName();
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Bluetooth printer selection");
            // The click handler uses shareID from the method, so the template chosen before the
            // dialog opened is printed.
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Picking the first entry clears MainActivity.selectedDevice and prints
                    // nothing. Any other entry stores that device statically, so later prints skip
                    // the dialog while it stays connected.
                    int index = i - 1;
                    if (index == -1) {
                        MainActivity.selectedDevice = null;
                    } else {
                        // index is the list position, one less than the dialog position because of
                        // the default entry.
                        MainActivity.selectedDevice = bluetoothDevicesList[index];
                        AppScope app = new AppScope(context);
                        MainActivity main = app.main();
                        main.mainframe.getForeground().setAlpha(0);
                        try {
                            ShareTemplateDB db = new ShareTemplateDB(context);
                            OEDataRow shareObj =db.select(shareID);
                            // Same other_language check as printCustom, deciding between
                            // PrintPosImageView and a direct text print.
                            if (shareID>0 && shareObj!=null && shareObj.hasField("config_json") && shareObj.getJSON("config_json").has("other_language") && shareObj.getJSON("config_json").get("other_language").toString().equalsIgnoreCase("true")) {
                                Bundle b = new Bundle();
                                b.putString("printerType", printerType);
                                b.putInt("shareID", shareID);
                                new AppScope(context).main().startChildFragment(new PrintPosImageView(), b, true);
                            } else {
                                printBluetooth(shareID);
                            }
                        }catch (Exception e){e.printStackTrace();}
                    }
                }
            });

            AlertDialog alert = alertDialog.create();
            // Touching outside the dialog does not dismiss it.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    /*
    Print the generated text on the selected bluetooth device, after the bluetooth permissions are granted.
     */
    public void printBluetooth(int shareID) throws Exception {
        // The main activity is needed to request permissions.
        MainActivity main = new AppScope(context).main();
        // Permissions are checked one at a time. The first missing one is requested with its own
        // request code from 1 to 4, and this call ends without printing, so a new call is needed
        // once it is granted. BLUETOOTH_CONNECT and BLUETOOTH_SCAN are checked only from API 31
        // (S) upward.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(main, new String[] {Manifest.permission.BLUETOOTH}, 1);
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
           ActivityCompat.requestPermissions(main, new String[] {Manifest.permission.BLUETOOTH_ADMIN}, 2);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
           ActivityCompat.requestPermissions(main, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 3);
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)){
           ActivityCompat.requestPermissions(main, new String[] {Manifest.permission.BLUETOOTH_SCAN}, 4);
        } else {

            // The first callable does nothing. The print starts in the second callable, which
            // builds the text through getAsyncEscPosPrinter at the moment it runs.
            BaseFragment.PerformAsyncTask(
                    context,
                    "Generating Print",
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            return null;
                        }
                    },
                    new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // Both finish callbacks only write to the log, so a failed print shows
                            // no message from this class.
                            new AsyncBluetoothEscPosPrint(
                                    context,
                                    new AsyncEscPosPrint.OnPrintFinished() {
                                        @Override
                                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                                        }
                                        @Override
                                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                                            Log.d("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                                        }
                                    }
                            ).execute(getAsyncEscPosPrinter(MainActivity.selectedDevice,shareID));
                            return null;
                        }
                    }
            );
        }
    }


    /*==============================================================================================
    ===========================================USB PRINTING========================================
    ==============================================================================================*/

    /**
     * Print on the first USB device found.
     */
    public void printUSB(int shareID) throws Exception {

        // Uses the USB system service together with the first connected printer found by
        // UsbPrintersConnections.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Takes the first connected printer only; with several attached printers, the others are
        // never offered.
        UsbConnection usbConnection = UsbPrintersConnections.selectFirstConnected(context);
        // With no USB manager, no connection or no device, the method returns quietly and prints
        // nothing.
        if ((usbManager == null) || (usbConnection == null) || (usbConnection.getDevice() == null)) {
            return;
        }   else {
            UsbDevice usbDevice = usbConnection.getDevice();
            // A fresh UsbConnection is built from the manager and the found device for this print,
            // and the text is built when getAsyncEscPosPrinter runs as the argument.
            new AsyncUsbEscPosPrint(
                    context,
                    new AsyncEscPosPrint.OnPrintFinished() {
                            @Override
                            public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                                Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                            }
                            @Override
                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                            Log.d("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                            }
                    }
            ).execute(getAsyncEscPosPrinter(new UsbConnection(usbManager, usbDevice),shareID));
        }
    }


    /*==============================================================================================
    ===========================================TCP PRINTING========================================
    ==============================================================================================*/

    /*
    Print the generated text using the ip address and port set in MainActivity.
     */
    public void printTcp(int shareID) throws Exception {

        try {
            // The address and port come from static MainActivity fields. The port string is parsed
            // before the text is built, so a port that is not an integer shows the dialog below
            // without loading any order data.
            new AsyncTcpEscPosPrint(
                    context,
                    new AsyncEscPosPrint.OnPrintFinished() {
                        @Override
                        public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                            Log.e("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : An error occurred !");
                        }
                        @Override
                        public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                            Log.d("Async.OnPrintFinished", "AsyncEscPosPrint.OnPrintFinished : Print is finished !");
                        }
                    }
            ).execute(this.getAsyncEscPosPrinter(new TcpConnection(MainActivity.ipAddress, Integer.parseInt(MainActivity.portAddress)),shareID));
        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught; other failures while building or sending
            // propagate to the caller.
            new AlertDialog.Builder(context)
                    .setTitle("Invalid TCP port address")
                    .setMessage("Port field must be an integer.")
                    .show();
            e.printStackTrace();
        }
    }
    /**
     * Returns the text for one print. With shareID above 0 it fills the template; otherwise it
     * uses the wide or narrow fixed layout, with an optional QR code appended for printers.
     * asyncEscPosPrinter is used only to turn logo bitmaps into image tags, so it may be null when
     * printerType is "share". Each call rebuilds everything from the database and rewrites the
     * shared fields.
     */
    public String getTextToPrint(int shareID, AsyncEscPosPrinter asyncEscPosPrinter) throws Exception {
        String finalString = "";
        String qrCodeString = "";
        // Template ids start at 1; 0 selects a fixed layout.
        if (shareID>0){
            ShareTemplateDB shareTemplateDB = new ShareTemplateDB(context);
            OEDataRow shareTemplateObj = shareTemplateDB.select(shareID);
            // The template body sits in the template field and is filled first by
            // getShareDataFromTemplate, which also loads any logos it names.
            String template = shareTemplateObj.getString("template");
            // A trailing newline is added before the rows are inserted.
            finalString = getShareDataFromTemplate(template) + "\n";
            // The per-line template is stored URL-encoded under config_json.products_list.data.
            if(shareTemplateObj.hasField("config_json") && shareTemplateObj.getJSON("config_json").has("products_list")) {
                String data = shareTemplateObj.getJSON("config_json").getJSONObject("products_list").get("data").toString();
                // URLDecoder also turns + into a space, so a literal plus in stored template text
                // must be encoded as %2B.
                data = URLDecoder.decode(data, "UTF-8");
                // The rows come from PrintBixolonData.getCustomProduct, fed with this instance's
                // order lines.
                String productListString = PrintBixolonData.getCustomProduct(context, data, productslist);
                // The rows replace $$product_list; a template without that token prints no rows.
                if (finalString.contains("$$product_list")) {
                    finalString = finalString.replace("$$product_list", productListString);
                }
            }
            // addNewLine runs after the rows are inserted, so escaped line breaks from both the
            // template and the product rows become real newlines.
            finalString = addNewLine(finalString);
            // Logo tokens become image tags only for real printers. With "share", or when the text
            // never contains the word logo, the tokens are removed.
            if (finalString.contains("logo") && !printerType.equalsIgnoreCase("share")) {
                if (finalString.contains("$$parent_supplier.logo")) {
                    // A logo field that is still null gives an empty string, so a logo that has
                    // not loaded yet is simply left out.
                    finalString = finalString.replace("$$parent_supplier.logo", (parent_supplier_logo != null ? "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(asyncEscPosPrinter, parent_supplier_logo) + "</img>" : ""));
                }
                if (finalString.contains("$$company_supplier.logo")) {
                    finalString = finalString.replace("$$company_supplier.logo", (company_supplier_logo != null ? "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(asyncEscPosPrinter, company_supplier_logo) + "</img>" : ""));
                }
                if (finalString.contains("$$invoice_supplier.logo")) {
                    finalString = finalString.replace("$$invoice_supplier.logo", (invoice_supplier_logo != null ? "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(asyncEscPosPrinter, invoice_supplier_logo) + "</img>" : ""));
                }

                if (finalString.contains("$$supplier.logo")) {
                    finalString = finalString.replace("$$supplier.logo", (supplier_logo != null ? "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(asyncEscPosPrinter, supplier_logo) + "</img>" : ""));
                }
            }else{
                // Removes all four logo tokens for sharing, or when no logo was requested.
                if (finalString.contains("$$parent_supplier.logo")) {
                    finalString = finalString.replace("$$parent_supplier.logo", "");
                }
                if (finalString.contains("$$company_supplier.logo")) {
                    finalString = finalString.replace("$$company_supplier.logo", "");
                }
                if (finalString.contains("$$invoice_supplier.logo")) {
                    finalString = finalString.replace("$$invoice_supplier.logo", "");
                }

                if (finalString.contains("$$supplier.logo")) {
                    finalString = finalString.replace("$$supplier.logo", "");
                }
            }


            // A template QR block is decoded like the product list and placed at $$qr_code with
            // size 40. For sharing, the token is removed instead.
            if (shareTemplateObj.hasField("config_json")&&shareTemplateObj.getJSON("config_json").has("qr_code")){
                // Only printers get the QR tag; shared text goes to the else branch.
                if (!printerType.equalsIgnoreCase("share")) {
                    String qrcode_json = shareTemplateObj.getJSON("config_json").getJSONObject("qr_code").get("data").toString();
                    // The QR payload is URL-decoded once, so %2B is needed for a literal plus here
                    // too.
                    qrcode_json = URLDecoder.decode(qrcode_json, "UTF-8");

                    if (shareTemplateObj.getJSON("config_json").getJSONObject("qr_code").get("encryption").toString().equalsIgnoreCase("Base64")) {
                        String encodedBytes = Base64.encodeToString(qrcode_json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                        qrCodeString = "\n" +
                                " [L] \n" +
                                "[C]<qrcode size='40'>" + qrcode_json + "</qrcode>";
                    }else {
                        qrCodeString = "\n" +
                                " [L] \n" +
                                "[C]<qrcode size='40'>" + qrcode_json + "</qrcode>";
                    }
                    // Without a $$qr_code token, the built QR string is not used.
                    if (finalString.contains("$$qr_code")) {
                        finalString = finalString.replace("$$qr_code", qrCodeString);
                    }
                }else{
                    // Shared text loses the token, since plain text has no QR markup.
                    finalString = finalString.replace("$$qr_code", "");
                }
            }
        }else if (ModulesConfig.IsInstalled("feature_print_four_inch",context)) {
            // ShowProductsFourInch runs before the QR JSON is built, so the seller name, tax id
            // and seller values it sets are the ones encoded.
            finalString = ShowProductsFourInch(context, ordermid);
            // The QR JSON is added only for printers and only with feature_print_qrcode installed.
            if (!printerType.equalsIgnoreCase("share") && ModulesConfig.IsInstalled("feature_print_qrcode",context)) {
                JSONObject data = new JSONObject();
                DateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
                DateFormat dateFormat2 = new SimpleDateFormat("hh:mm aa");
                // Keys match the narrow layout's QR JSON, so both encode the same fields.
                data.put("DocNo", invoicenumber);
                // DocDt here is the raw local date string, while the template path prints it as
                // day/month/year.
                data.put("DocDt", orderObj.getLocalDate("date_order"));
                data.put("DocTime", orderObj.getLocalDateTime("date_order").substring(10));
                data.put("DocTyp", orderObj.getString("order_type"));
                data.put("TotVal", MathHelper.roundConfig(total));
                data.put("TaxAmt", MathHelper.roundConfig(TaxAmount));
                data.put("Items", productList.size());
                data.put("Issuer", "salesdiary");
                data.put("CKey", OEUser.current(context).getCompanyKey());
                data.put("SellerName", supplier_name);
                if (!supplier_gst.equalsIgnoreCase("")) {
                    data.put("SellerTaxID", supplier_gst.toUpperCase());
                }
                if (!seller_upi_id.equalsIgnoreCase("")) {
                    data.put("SellerUPI", seller_upi_id);
                }
                if (!seller_code.equalsIgnoreCase("")) {
                    data.put("SellerCode", seller_code);
                }

                if (!seller_pan.equalsIgnoreCase("")) {
                    data.put("SellerRegNo", seller_pan.toUpperCase());
                }
                // The buyer is resolved with the same partner rules as the template path.
                OEDataRow buyer = null;
                if (orderObj.hasField("partner_id")) {
                    if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                        if (order_type.equalsIgnoreCase("S")) {
                            buyer = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                        } else {
                            buyer = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                        }
                    }
                    if (buyer == null) {
                        if (order_type.equalsIgnoreCase("S")) {
                            buyer = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                        } else {
                            buyer = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                        }
                    }
                }
                // Buyer keys are added only when a buyer row was found; gst and pan are
                // upper-cased.
                if (buyer != null) {
                    data.put("BuyerName", buyer.getString("name"));
                    data.put("BuyerCode", buyer.getString("code"));
                    if (buyer.hasField("gst_id")) {
                        data.put("BuyerTaxID", buyer.getString("gst_id").toUpperCase());
                    }
                    if (buyer.hasField("upi_id")) {
                        data.put("BuyerUPI", buyer.getString("upi_id"));
                    }
                    if (buyer.hasField("pan")) {
                        data.put("BuyerRegNo", buyer.getString("pan").toUpperCase());
                    }
                }

                // The QR tag follows the document's trailing newlines directly.
                finalString += "[C]<qrcode size='20'>" + data.toString() + "</qrcode>";
            }
        }else {
            // The narrow layout builds its rows and header through ShowProducts and
            // generatePrintText.
            finalString = ShowProducts(context, ordermid);
            // Same QR JSON as the wide path, appended after the document for printers only.
            if(!printerType.equalsIgnoreCase("share") && ModulesConfig.IsInstalled("feature_print_qrcode",context)) {
                JSONObject data = new JSONObject();
                DateFormat dateFormat1 = new SimpleDateFormat("dd/MM/yyyy");
                DateFormat dateFormat2 = new SimpleDateFormat("hh:mm aa");
                data.put("DocNo", invoicenumber);
                data.put("DocDt", orderObj.getLocalDate("date_order"));
                data.put("DocTime", orderObj.getLocalDateTime("date_order").substring(10));
                data.put("DocTyp", orderObj.getString("order_type"));
                data.put("TotVal", MathHelper.roundConfig(total));
                data.put("TaxAmt", MathHelper.roundConfig(TaxAmount));
                data.put("Items", productList.size());
                data.put("Issuer", "salesdiary");
                data.put("CKey", OEUser.current(context).getCompanyKey());
                data.put("SellerName", supplier_name);
                if (!supplier_gst.equalsIgnoreCase("")) {
                    data.put("SellerTaxID", supplier_gst.toUpperCase());
                }
                if (!seller_upi_id.equalsIgnoreCase("")) {
                    data.put("SellerUPI", seller_upi_id);
                }
                if (!seller_code.equalsIgnoreCase("")) {
                    data.put("SellerCode", seller_code);
                }

                if (!seller_pan.equalsIgnoreCase("")) {
                    data.put("SellerRegNo", seller_pan.toUpperCase());
                }
                OEDataRow buyer = null;
                if(orderObj.hasField("partner_id")){
                    if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                        if (order_type.equalsIgnoreCase("S")) {
                            buyer = new ContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                        }else{
                            buyer = new DistributorContactDB(context).select(orderObj.getInt("partner_invoice_id"));
                        }
                    }
                    if (buyer == null) {
                        if (order_type.equalsIgnoreCase("S")) {
                            buyer = new RetailerDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                        }else{
                            buyer = new DistributorDB(context).select(orderObj.getM2ORecord("partner_id").getID());
                        }
                    }
                }
                if (buyer != null) {
                    data.put("BuyerName", buyer.getString("name"));
                    data.put("BuyerCode", buyer.getString("code"));
                    if (buyer.hasField("gst_id")) {
                        data.put("BuyerTaxID", buyer.getString("gst_id").toUpperCase());
                    }
                    if(buyer.hasField("upi_id")){
                        data.put("BuyerUPI", buyer.getString("upi_id"));
                    }
                    if(buyer.hasField("pan")){
                        data.put("BuyerRegNo", buyer.getString("pan").toUpperCase());
                    }
                }
                // The narrow layout may already hold a QR code at its top from generatePrintText;
                // this one is appended at the end.
                finalString += "[C]<qrcode size='20'>" + data.toString() + "</qrcode>";
            }
        }
        // An empty string comes back when the order has no lines and no QR block was added.
        return finalString;
    }

    /**
     * Splits on the two characters backslash and n, as stored literally in templates, and rejoins
     * the pieces with real newlines. Every piece, including the last, gets one, so a text made of
     * A, backslash, n and B becomes A, newline, B, newline.
     */
    private String addNewLine(String value) {
        String temp_str = "";
        // String.split drops trailing empty pieces, so text ending in the escaped sequence gains
        // one newline, not two.
        for (String d : value.split("\\\\n")) {
            temp_str += d + "\n";
        }
        return temp_str;
    }

    /**
     * Creates the printer object for the given connection with fixed printer settings and gives it
     * the text from getTextToPrint. The printer is passed in so logo bitmaps are converted for
     * that printer. The returned object is what the async print tasks execute.
     */
    public AsyncEscPosPrinter getAsyncEscPosPrinter(DeviceConnection printerConnection,int shareID) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("'on' yyyy-MM-dd 'at' HH:mm:ss");
        // Passing the printer object into getTextToPrint lets logo conversion use this printer.
        AsyncEscPosPrinter printer = new AsyncEscPosPrinter(printerConnection, 203, 48f, 32);
        // The text is built here, at the moment the print task asks for the printer, not when
        // print was called.
        return printer.setTextToPrint(getTextToPrint(shareID,printer));
    }

    /**
     * Replaces the token obj1_str in temp_str with obj2_str. When the token carries a **lengthNN
     * suffix, the value is fitted to NN characters, padded on the right or broken into lines of
     * NN. Without the suffix it is a plain replace at every occurrence.
     */
    private String addSpaceFromLength(String obj1_str, String obj2_str, String temp_str) {
        // The suffix is looked for right after the token name, as in $$product.name**length10.
        if (temp_str.contains(obj1_str+"**length")) {
            // The width is the two characters right after **length, so it must be written with two
            // digits, such as **length08; anything else there makes Integer.parseInt throw.
            String textCount = temp_str.substring(temp_str.indexOf(obj1_str + "**length") + (obj1_str + "**length").length(), temp_str.indexOf(obj1_str + "**length") + (obj1_str + "**length").length() + 2);
            int length = Integer.parseInt(textCount);
            int i = 0;
            boolean flag = false;
            String data = "";
            // Values longer than the width are broken into lines. For width 10, "Chocolate Bar
            // Large" becomes "Chocolate " and then a new line holding "Bar Large" plus one space.
            if (obj2_str.length()>length) {
                // The first pass takes the leading chunk with no newline; each later chunk starts
                // on a new line.
                while (!flag) {
                    if (i == 0) {
                        data += obj2_str.substring(0, length);
                        obj2_str = obj2_str.substring(length);
                    } else {
                        if (obj2_str.length() > length) {
                            data += "\n" + obj2_str.substring(0, length);
                            obj2_str = obj2_str.substring(length);
                        } else {
                            // A last chunk of exactly the width needs no padding.
                            if (obj2_str.length() == length) {
                                data += "\n" + obj2_str.substring(0, length);
                                flag = true;
                            } else {
                                // A shorter last chunk is padded to the width, so following
                                // columns stay aligned on that line.
                                data += "\n" + obj2_str + addSpace(length - obj2_str.length());
                                flag = true;
                            }
                        }
                    }
                    i++;
                }
                // The whole suffixed token, including its two-digit width, is replaced at every
                // place it occurs.
                temp_str = temp_str.replace(obj1_str + "**length" + textCount, data);
            } else {
                // A value that fits is padded with spaces up to the width; a value of exactly the
                // width gets none.
                data = obj2_str + addSpace(length - obj2_str.length());
                temp_str = temp_str.replace(obj1_str+"**length"+textCount, data);
            }
        }else{
            // Without a width suffix the value replaces every occurrence as is.
            temp_str = temp_str.replace(obj1_str, obj2_str);
        }
        return temp_str;
    }

    /**
     * Turns each line of text into an image tag by drawing it with getBitmap and converting it for
     * the given printer. The lines are rejoined with newlines, so the result always ends in one.
     */
    private String convertStringToImage(String finalString, AsyncEscPosPrinter asyncEscPosPrinter) {
        String arr[] = finalString.split("\n");
        StringBuilder concat_str = new StringBuilder();
        for (String d : arr) {
            // Empty lines, lines holding $$qr_code and any line containing a dash stay as text.
            // That keeps dashed rules as text and also keeps lines such as negative amounts as
            // text.
            if(!d.equalsIgnoreCase("") && !d.contains("$$qr_code") && !d.contains("-")) {
                concat_str.append("[C]<img>");
                // Each converted line goes into its own [C]<img> tag on its own line.
                concat_str.append(PrinterTextParserImg.bitmapToHexadecimalString(asyncEscPosPrinter, getBitmap(d)));
                concat_str.append("</img>\n");
            }else{
                concat_str.append(d).append("\n");
            }
        }
        finalString = concat_str.toString();
        return finalString;
    }
}
