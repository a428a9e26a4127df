/*
 * Builds a quotation for one order as an HTML page, shows it in a WebView, and adds menu actions
 * that pass that WebView to PrintHelper for PDF sharing, image sharing or printing. onCreateView
 * loads the order by ordermid and picks a billing party, a shipping party and a seller from
 * several contact tables. The choice depends on the order's fields and the type code, and each
 * party is flattened into an escaped HTML address block kept in a field. createHTMLNew then finds
 * a logo and a proof-of-delivery block, and calls constructHTMLNew either at once or after a
 * background image fetch. constructHTMLNew joins the address blocks with the rows from
 * fetchProducts and fetchTaxesNew and loads the page. The steps share orderObj, retailerRow,
 * sellerRow, supplierID and DBtype, so they must run in this order.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.quotation.QuotationDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.MathHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import in.renroza.base.orm.OEDataRow;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import android.graphics.BitmapFactory;
import android.widget.Toast;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrdersGalleryDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import in.renroza.base.orm.OEDatabase;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import android.graphics.Typeface;
import android.widget.TextView;
import in.renroza.base.utils.DrawerItem;
import org.json.JSONArray;

// Fragment that builds a quotation as HTML, shows it in a web view and offers PDF, image and print sharing.
public class QuotationPrintWebView  extends BaseFragment{

    /**
     * Holds the rendered page; every menu action hands this view to PrintHelper, so the output is
     * whatever HTML it last loaded.
     */
    WebView browser;
    View mView;
    Context context;
    /**
     * Stored from the constructor; the printed rows come from the order record's line_json, not
     * from this list.
     */
    ArrayList<Products> productList;
    String salesman;
    String partner_name;
    /**
     * Set by fetchProducts to the number of line_json entries, not the sum of quantities, and
     * printed as Total Items.
     */
    int total_items_qty=0;
    Date orderdate;
    double taxpercent;
    Boolean containsPerUnitPrice= false;
    String total;
    String subtotal;
    /**
     * Buffer that logo PNG bytes are compressed into before Base64 encoding; createHTMLNew starts
     * it fresh.
     */
    ByteArrayOutputStream byteArrayOutputStream;
    /**
     * Complete page text, rebuilt by constructHTMLNew and loaded into browser.
     */
    String htmltext;
    String invoicenumber;
    String name;
    String email="";
    String phone="";
    String website="";
    String street="";
    String street2="";
    String city="";
    String pin="";
    String htmlend;
    String retailergst;
    String ordermid;
    String retaileraddress;
    /**
     * Day/month/year formatter created in onCreateView; used for the order date in the header.
     */
    DateFormat df;
    String routename;
    String orderno;
    String license="";
    String license2="";
    String license3="";
    String htmllicense="";
    String htmllicense2="";
    String htmllicense3="";
    String gstn;
    double vps_discount;

    boolean cgstPresent= false;
    boolean sgstPresent= false;
    boolean igstPresent= false;
    boolean vatPresent = false;
    boolean cessPresent= false;
    boolean taxPresent = false;
    boolean mrpPresent = false;
    boolean mrpDiscountPresent= false;

    String type;

    int partnerShippingID=0;
    int partnerInvID=0;
    boolean companyRecord=false;
    int distid;

    String retailerCode="";
    String poNumber = "";
    String grnNumber = "";
    String fssai;
    String panNumber = "";

    /**
     * Appended unescaped as the last part of the page body.
     */
    String eSignedText = "";
    double totalTax = 0;

    /**
     * Seller's image_path; when non-empty, createHTMLNew re-reads the seller row for a logo, and
     * constructHTMLNew uses it as a last logo fallback.
     */
    String supplierImage = "";
    /**
     * Logo as a data URI; an empty value means the page gets no img tag.
     */
    String companylogo = "";

    /**
     * createHTMLNew sets deliverySign and VerificationMode only when the order's pod config marks
     * the delivery as verified.
     */
    String deliverySign = "";
    String VerificationMode = "";
    String irn = "";
    private String IRN_html;
    /**
     * Base64 PNG text kept as a QR default; GenerateBase64QRCode returns the same literal when
     * encoding fails.
     */
    String qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    /**
     * Seller's print_text, inserted into the page without HTML escaping.
     */
    String printText = "";
    String verifiedImage = "";

    /**
     * Read from the order's tax_source field in each party block; every read takes the same value.
     */
    double tcsValue = 0;

    String product_text = "";

    /**
     * Tax name to amount; because it is a TreeMap, fetchTaxesNew prints the rows in key order. The
     * constructor replaces this instance with the caller's map.
     */
    TreeMap<String, Double> taxes = new TreeMap<String, Double>();
    TreeMap<String, Double> discount = new TreeMap<String, Double>();

    OEDataRow distributorRow=null;
    OEDataRow retailerRow=null;
    OEDataRow tempDistRow;
    OEDataRow sellerRow=null;
    /**
     * Address blocks built in onCreateView as escaped HTML with br tags; constructHTMLNew places
     * retailerDetails and supplierDetails in the address table.
     */
    String retailerDetails="";
    String shippingDetails="";
    String supplierDetails="";
    /**
     * Id of the seller picked before any inv_supplier_id override; createHTMLNew uses it with
     * DBtype to re-read the row for the logo.
     */
    int supplierID=0;

    private PrintManager mgr=null;
    private boolean is_return = false;
    /**
     * Names the table supplierID belongs to: "distributor", "supplier", "contact", or empty when
     * the order has no supplier_id. createHTMLNew maps empty and unknown values to DistributorDB.
     */
    private String DBtype = "";
    /**
     * Order record loaded in onCreateView; createHTMLNew and fetchProducts read it later.
     */
    private OEDataRow orderObj;

    /**
     * Only stores values; no database work happens until onCreateView. context must be non-null
     * here because the PrintManager is fetched at once.
     */
    public QuotationPrintWebView(ArrayList<Products> productList, String salesman, String partner_name, Date orderdate,
                                 String ordermid, double taxpercent, Context context, String type, String total,
                                 String subtotal, TreeMap<String, Double> taxes, String invoicenumber,
                                 String retailergst, int distid, String orderno, String routename,
                                 String retaileraddress, TreeMap<String, Double> discount, double vps_discount){

        this.productList = productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.orderdate = orderdate;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;

        // Rounded with roundConfig and then made positive, so a rounded total of -1250.5 is stored
        // as "1250.5" and return orders print positive totals.
        this.total = "" + Math.abs(MathHelper.roundConfig(total).doubleValue());
        this.subtotal = "" + Math.abs(MathHelper.roundConfig(subtotal).doubleValue());
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;

        this.retailergst = retailergst;

        this.distid = distid;
        this.orderno = orderno;
        this.routename = routename;
        this.retaileraddress = retaileraddress;
        this.mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discount;
        this.vps_discount = vps_discount;
    }

    /**
     * All lookups run inside one try block, so the first exception stops the remaining lookups and
     * leaves their fields at defaults; the tax sum and page build still run afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.print_preview, container, false);
        // Day first, so an order dated 5 March 2024 prints as 05/03/2024.
        df = new SimpleDateFormat("dd/MM/yyyy");
        browser = (WebView) mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);

        try {

            // A null result makes the next line throw, and the catch at the end skips every lookup
            // below.
            orderObj = new QuotationDB(context).select(ordermid);
            is_return = (orderObj.getString("order_type").equalsIgnoreCase("return"));

            // Billing party: a separate invoice contact when partner_invoice_id differs from the
            // customer's id; otherwise the customer, then a project, then a lead.
            partnerInvID = 0;

            if (orderObj.hasField("customer_id")) {

                if (orderObj.hasField("partner_invoice_id")
                        && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("customer_id").getID())) {
                    // Type S reads the invoice contact from ContactDB; every other type reads it
                    // from DistributorContactDB.
                    if (type.equalsIgnoreCase("S")) {
                        retailerRow =
                                new ContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                    }
                    else retailerRow =
                            new DistributorContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                    partnerInvID = orderObj.getInt("partner_invoice_id");
                }

                if (orderObj.hasField("customer_id")) {
                    // Fallback chain: retailer first, then project, both by customer_id;
                    // partnerInvID ends up as the customer id whenever either fallback runs.
                    if (retailerRow == null) {
                        retailerRow = new RetailerDB(mContext)
                                .select(orderObj.getInt("customer_id"));
                        partnerInvID = orderObj.getInt("customer_id");
                    }
                    if (retailerRow == null) {
                        retailerRow = new ProjectsDB(mContext)
                                .select(orderObj.getInt("customer_id"));
                        partnerInvID = orderObj.getInt("customer_id");
                    }
                }
            }

            // Check for convert to lead.
            else if (orderObj.hasField("lead_id")) {
                // Reached only when the order has no customer_id.
                retailerRow = new LeadsDB(mContext)
                        .select(orderObj.getInt("lead_id"));
                partnerInvID = orderObj.getInt("lead_id");
            }

            // When no billing row was found, retailerDetails stays empty and the Customer cell
            // prints blank.
            if (retailerRow != null) {

                if (retailerRow.hasField("code"))
                    retailerCode = retailerRow.getString("code");

                // Names over 25 characters are split by htmlWrapped; a 30-character name becomes
                // its first 25 characters, a br, then the last 5.
                if (retailerRow.getString("name").length() > 25)
                    retailerDetails = htmlWrapped(retailerRow.getString("name"));
                else
                    retailerDetails = html(retailerRow.getString("name")) + "<br/>";

                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }

                // Escaping runs before the comma replace, which is harmless because htmlEncode
                // leaves commas alone; "12 Main St, Block B" becomes "12 Main St,<br/> Block
                // B<br/>".
                if (retailerRow.hasField("street"))
                    if (retailerRow.getString("street").contains(","))
                        retailerDetails = retailerDetails + html(retailerRow.getString("street")).replace(",", ",<br/>") + "<br/>";
                    else retailerDetails = retailerDetails + html(retailerRow.getString("street")) + "<br/>";

                if (retailerRow.hasField("street2"))
                    if (retailerRow.getString("street2").contains(","))
                        retailerDetails = retailerDetails + html(retailerRow.getString("street2")).replace(",", ",<br/>") + "<br/>";
                    else retailerDetails = retailerDetails + html(retailerRow.getString("street2")) + "<br/>";

                if (retailerRow.hasField("city"))
                    retailerDetails = retailerDetails + html(retailerRow.getString("city")) + "<br/>";

                if (retailerRow.hasField("zip"))
                    retailerDetails = retailerDetails + html(retailerRow.getString("zip")) + "<br/>";

                // mobile wins over phone; either one prints under the Mobile label.
                if (retailerRow.hasField("mobile"))
                    retailerDetails = retailerDetails + "<br/> Mobile : " + html(retailerRow.getString("mobile"));
                else if (retailerRow.hasField("phone"))
                    retailerDetails = retailerDetails + "<br/> Mobile : " + html(retailerRow.getString("phone"));

                if (retailerRow.hasField("email")) {
                    retailerDetails = retailerDetails + "<br/> Email : " + html(retailerRow.getString("email"));
                }

                if (retailerRow.hasField("gst_id")) {
                    // The label text comes from LabelConfigModel.TaxLabel; the id is upper-cased
                    // before escaping.
                    retailerDetails = retailerDetails + "<br/> "+ LabelConfigModel.TaxLabel +" : " + html(retailerRow.getString("gst_id").toUpperCase());
                }

                if (retailerRow.hasField("pan")) {
                    retailerDetails = retailerDetails + "<br/> PAN : " + html(retailerRow.getString("pan").toUpperCase());
                }
            }

            // retailerRow is cleared so the shipping lookup starts fresh; from here on it holds
            // the shipping party, which createHTMLNew's OTP text and the Print title read.
            partnerShippingID = 0;
            retailerRow=null;

            if (orderObj.hasField("customer_id")) {
                // The shipping block is built only for types S and P, in either case.
                if (type.equalsIgnoreCase("s") || type.equalsIgnoreCase("p")) {

                    // A shipping contact is used only when its id differs from the customer's;
                    // type S reads ContactDB, and P reads DistributorContactDB.
                    if (orderObj.hasField("partner_shipping_id")
                            && !orderObj.getInt("partner_shipping_id").equals(orderObj.getM2ORecord("customer_id").getID())) {

                        if (type.equalsIgnoreCase("S")) {
                            retailerRow =
                                    new ContactDB(mContext).select(orderObj.getInt("partner_shipping_id"));
                        } else {
                            retailerRow =
                                    new DistributorContactDB(mContext).select(orderObj.getInt("partner_shipping_id"));
                        }

                        // When the contact table has no such id, the same id is tried in
                        // RetailerDB.
                        if (retailerRow == null)
                                retailerRow =
                                new RetailerDB(mContext).select(orderObj.getInt("partner_shipping_id"));

                        partnerShippingID = orderObj.getInt("partner_shipping_id");

                    } else partnerShippingID = orderObj.getM2ORecord("customer_id").getID();

                    // With no separate shipping contact, the customer itself is shipped to:
                    // RetailerDB for S, DistributorDB otherwise.
                    if (retailerRow == null) {
                        if (type.equalsIgnoreCase("S") || type.equalsIgnoreCase("T"))
                            retailerRow =
                                    new RetailerDB(mContext).select(orderObj.getM2ORecord("customer_id").getID());
                        else
                            retailerRow =
                                    new DistributorDB(mContext).select(orderObj.getM2ORecord("customer_id").getID());

                        partnerShippingID = orderObj.getM2ORecord("customer_id").getID();
                    }



                    // Same layout as the billing block, but without PAN and with the tax id left
                    // in its stored case.
                    if (retailerRow.getString("name").length() > 25)
                        shippingDetails = htmlWrapped(retailerRow.getString("name"));
                    else
                        shippingDetails = html(retailerRow.getString("name")) + "<br/>";


                    if (orderObj.hasField("tax_source")) {
                        tcsValue = orderObj.getDouble("tax_source");
                    }

                    if (retailerRow.hasField("street"))
                        if (retailerRow.getString("street").contains(","))
                            shippingDetails = shippingDetails + html(retailerRow.getString("street")).replace(",", ",<br/>") + "<br/>";
                        else shippingDetails = shippingDetails + html(retailerRow.getString("street")) + "<br/>";

                    if (retailerRow.hasField("street2"))
                        if (retailerRow.getString("street2").contains(","))
                            shippingDetails = shippingDetails + html(retailerRow.getString("street2")).replace(",", ",<br/>") + "<br/>";
                        else shippingDetails = shippingDetails + html(retailerRow.getString("street2")) + "<br/>";

                    if (retailerRow.hasField("city"))
                        shippingDetails = shippingDetails + html(retailerRow.getString("city")) + "<br/>";

                    if (retailerRow.hasField("zip"))
                        shippingDetails = shippingDetails + html(retailerRow.getString("zip")) + "<br/>";

                    if (retailerRow.hasField("mobile"))
                        shippingDetails = shippingDetails + "<br/> Mobile : " + html(retailerRow.getString("mobile"));
                    else if (retailerRow.hasField("phone"))
                        shippingDetails = shippingDetails + "<br/> Mobile : " + html(retailerRow.getString("phone"));

                    if (retailerRow.hasField("email")) {
                        shippingDetails = shippingDetails + "<br/> Email : " + html(retailerRow.getString("email"));
                    }

                    if (retailerRow.hasField("gst_id")) {
                        shippingDetails = shippingDetails + "<br/> "+ LabelConfigModel.TaxLabel +" : " + html(retailerRow.getString("gst_id"));
                    }
                }
            }

            // The seller block is built only when the order carries supplier_id; DBtype starts as
            // "distributor" and changes with each override below.
            if (orderObj.hasField("supplier_id")) {
                DBtype = "distributor";
                OEDataRow distRow = new DistributorDB(context).select(distid);
                // Type S with the van-sales module installed sells as the distributor's supplier,
                // read from SupplierDB.
                if (type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("role_vansales", context)) {
                    DBtype = "supplier";
                    sellerRow = new SupplierDB(context).select(distRow.getM2ORecord("supplier_id").getID());
                } else if (type.equalsIgnoreCase("P")) {
                    if(orderObj.hasField("supplier_id")){
                        sellerRow = new SupplierDB(context).select(orderObj.getM2ORecord("supplier_id").getID());
                    }else{
                        sellerRow = new SupplierDB(context).select(distRow.getM2ORecord("supplier_id").getID());
                    }
                } else sellerRow = distRow;

                // Type T takes whatever retailerRow holds at this point as the seller.
                if (type.equalsIgnoreCase("T"))
                    sellerRow = retailerRow;

                // Captured before any inv_supplier_id override, so it keeps the base seller's id.
                supplierID = sellerRow.getInt("id");

                // An invoice seller contact replaces the seller when inv_supplier_id differs from
                // distid for S, or from supplierID for other types; DBtype becomes "contact".
                if (type.equalsIgnoreCase("S")) {
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id")
                            .equals(distid)) {
                        sellerRow =
                                new DistributorContactDB(mContext).select(orderObj.getInt("inv_supplier_id"));
                        DBtype = "contact";
                    }

                } else {
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id")
                            .equals(supplierID)) {
                        sellerRow =
                                new DistributorContactDB(mContext).select(orderObj.getInt("inv_supplier_id"));
                        DBtype = "contact";
                    }
                }

                // Covers an override id that DistributorContactDB does not hold.
                if (sellerRow == null)
                    sellerRow = distRow;

                // Same address layout as the other blocks, plus FSSAI and up to three license
                // lines, which print without a label.
                if (sellerRow.getString("name").length() > 25)
                    supplierDetails = htmlWrapped(sellerRow.getString("name"));
                else
                    supplierDetails = html(sellerRow.getString("name")) + "<br/>";

                if (sellerRow.hasField("print_text"))
                    printText = sellerRow.getString("print_text");

                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }

                if (sellerRow.hasField("street"))
                    if (sellerRow.getString("street").contains(","))
                        supplierDetails = supplierDetails + html(sellerRow.getString("street")).replace(",", ",<br/>") + "<br/>";
                    else supplierDetails = supplierDetails + html(sellerRow.getString("street")) + "<br/>";

                if (sellerRow.hasField("street2"))
                    if (sellerRow.getString("street2").contains(","))
                        supplierDetails = supplierDetails + html(sellerRow.getString("street2")).replace(",", ",<br/>") + "<br/>";
                    else supplierDetails = supplierDetails + html(sellerRow.getString("street2")) + "<br/>";

                if (sellerRow.hasField("city"))
                    supplierDetails = supplierDetails + html(sellerRow.getString("city")) + "<br/>";

                if (sellerRow.hasField("zip"))
                    supplierDetails = supplierDetails + html(sellerRow.getString("zip")) + "<br/>";

                if (sellerRow.hasField("mobile"))
                    supplierDetails = supplierDetails + "<br/> Mobile : " + html(sellerRow.getString("mobile"));
                else if (sellerRow.hasField("phone"))
                    supplierDetails = supplierDetails + "<br/> Mobile : " + html(sellerRow.getString("phone"));

                if (sellerRow.hasField("email")) {
                    supplierDetails = supplierDetails + "<br/> Email : " + html(sellerRow.getString("email"));
                }

                if (sellerRow.hasField("fssai"))
                    supplierDetails = supplierDetails + "<br/> FSSAI : " + html(sellerRow.getString("fssai"));

                if (sellerRow.hasField("license"))
                    supplierDetails = supplierDetails + "<br/> " + html(sellerRow.getString("license"));

                if (sellerRow.hasField("license2"))
                    supplierDetails = supplierDetails + "<br/> " + html(sellerRow.getString("license2"));

                if (sellerRow.hasField("license3"))
                    supplierDetails = supplierDetails + "<br/> " + html(sellerRow.getString("license3"));

                if (sellerRow.hasField("gst_id")) {
                    supplierDetails = supplierDetails + "<br/> "+ LabelConfigModel.TaxLabel +" : " + html(sellerRow.getString("gst_id").toUpperCase());
                }

                if (sellerRow.hasField("pan")) {
                    supplierDetails = supplierDetails + "<br/> PAN : " + html(sellerRow.getString("pan").toUpperCase());
                }
            }

            //PO Number
            if(orderObj.hasField("po")) {
                poNumber = orderObj.getString("po");
            }

            if (orderObj.hasField("config_json")) {
                JSONObject jsonObject = new JSONObject(orderObj.getString("config_json"));
                if(jsonObject.has("inv_no"))
                poNumber = jsonObject.getString("inv_no");
            }
            //GRN Number
            if(orderObj.hasField("grn")) {
                grnNumber = orderObj.getString("grn");
            }

            // Reached only when no earlier step threw; a null sellerRow throws here and lands in
            // the catch.
            if(sellerRow.hasField("image_path")){
                supplierImage = sellerRow.getString("image_path");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each amount is rounded to two places before adding, so 4.504 + 4.504 gives 9.0, not the
        // 9.01 that rounding the sum 9.008 would give.
        for (Map.Entry<String, Double> entry : taxes.entrySet()) {
            double rounded = MathHelper.round(entry.getValue().doubleValue(), 2).doubleValue();
            totalTax += rounded;
        }

        // constructHTMLNew loads the page itself as well, which covers the path where
        // createHTMLNew waits for a background image fetch.
        createHTMLNew();
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        // Menu buttons are added after the page build starts; they read browser only when tapped.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * String.valueOf turns a null into the text "null" rather than throwing, and htmlEncode
     * escapes characters such as angle brackets, ampersands and quotes.
     */
    private static String html(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Splits text into 25-character chunks, each followed by a br, and appends the rest unbroken.
     * A 60-character name gives 25, br, 25, br, 10, and a 50-character name ends with a br and an
     * empty remainder.
     */
    private static String htmlWrapped(String value) {
        StringBuilder sb = new StringBuilder();
        // Because '.' does not match line terminators, text between matches is non-empty only
        // around a line break; it is escaped and kept ahead of the next chunk.
        Matcher m = Pattern.compile(".{25}").matcher(value);
        int last = 0;
        while (m.find()) {
            sb.append(html(value.substring(last, m.start()))).append(html(m.group())).append("<br/>");
            last = m.end();
        }
        return sb.append(html(value.substring(last))).toString();
    }

    /**
     * Encodes the text as a 300 by 300 QR image with UTF-8 characters and a four-module quiet
     * zone, then returns it as Base64 PNG text. The DEFAULT flag adds line breaks to that text.
     */
    public static String GenerateBase64QRCode(String myCodeText){
        String qrCodeforPrint;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 4);

            BitMatrix bitMatrix = multiFormatWriter.encode(myCodeText, BarcodeFormat.QR_CODE, 300,
                    300,hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            qrCodeforPrint = Base64.encodeToString(b, Base64.DEFAULT);

        } catch (WriterException e) {
            // Any WriterException yields the same fixed PNG literal as the qrCodeForPrint default,
            // so callers always get a non-null string.
            qrCodeforPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
            e.printStackTrace();
        }

        return qrCodeforPrint;
    }

    /**
     * Same encoding settings as GenerateBase64QRCode, but returns the Bitmap itself, or null when
     * encoding throws.
     */
    public static Bitmap GenerateQRCode(String myCodeText){
        Bitmap bitmap = null;
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 4);

            BitMatrix bitMatrix = multiFormatWriter.encode(myCodeText, BarcodeFormat.QR_CODE, 300,
                    300,hintMap);

            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            bitmap = barcodeEncoder.createBitmap(bitMatrix);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * initMenuFragment must run before AddMenuButton. Each action closes the menu only after
     * PrintHelper returns, so a thrown exception is logged and the menu stays open.
     */
    private void setAdditionalMenuItems() {

        initMenuFragment();
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The shared PDF is titled with the invoice number alone.
                    String title = invoicenumber;
                    PrintHelper.createPDF(context, browser,title);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PrintHelper.shareResultAsImage(context, browser);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The print job title reads the code of retailerRow, which by now holds the
                    // shipping party; an invoice number "Q12" and code "R7" give "INV-R7-Q12".
                    String title = "INV-" + retailerRow.getString("code")+ "-" + invoicenumber;

                    PrintHelper.printHTML(context, browser, title);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Three steps in order: the company logo, the proof-of-delivery block, and then a per-seller
     * logo that may need a background download before the page is built. Every path ends in one
     * constructHTMLNew call.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            // The logo comes from the first company record's partner in SupplierDB; an empty
            // company table makes get(0) throw, and the catch leaves companylogo empty.
            ResCompanyDB resCompanyDB = new ResCompanyDB(context);
            List<OEDataRow> rows = resCompanyDB.select();
            OEDataRow row = rows.get(0);
            SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow supRow = supplierDB.select(row.getM2ORecord("partner_id").getID());
            if (supRow.hasField("image")) {
                String supplierImage = supRow.getString("image");
                Bitmap bitmapImg = Base64Helper.getBitmapImage(context, supplierImage);
                // getBitmapImage may return null, which leaves companylogo empty.
                if (bitmapImg != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmapImg.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // The pod block is used only when config_json has pod.delivery_verified set to true;
            // its type picks OTP text or a stored signature image.
            if (orderObj.hasField("config_json")) {
                JSONObject jsonObj = new JSONObject(orderObj.getString("config_json"));
                if (jsonObj.has("pod")) {
                    JSONObject pod = jsonObj.getJSONObject("pod");
                    if (pod.has("delivery_verified")) {
                        if (pod.getBoolean("delivery_verified")) {
                            if (pod.has("type")) {
                                if (pod.getString("type").equalsIgnoreCase("otp")) {
                                    // Recipient name prefers "ref" over "name", contact prefers "mobile" over "phone"
                                    String name = "";
                                    // retailerRow is the shipping party from onCreateView; when it
                                    // is null this throws and the outer catch skips the pod block.
                                    if (retailerRow.hasField("ref") && !retailerRow.getString("ref").equalsIgnoreCase("")) {
                                        name = retailerRow.getString("ref");
                                    } else if (retailerRow.hasField("name") && !retailerRow.getString("name").equalsIgnoreCase("")) {
                                        name = retailerRow.getString("name");
                                    }
                                    String contact = "";
                                    if (retailerRow.hasField("mobile") && !retailerRow.getString("mobile").equalsIgnoreCase("")) {
                                        contact = retailerRow.getString("mobile");
                                    } else if (retailerRow.hasField("phone") && !retailerRow.getString("phone").equalsIgnoreCase("")) {
                                        contact = retailerRow.getString("phone");
                                    }
                                    VerificationMode = "Proof of Delivery : <br><br> Verified via OTP <br><br> Recipient Name : "
                                            + name + "<br> Recipient Contact : " + contact;
                                    // Fixed inline PNG shown as the delivery mark for OTP
                                    // verification; it is the same for every order.
                                    deliverySign = "<img class = \"digitalSign\" src = \"data:image/png; base64,iVBORw0KGgoAAAANSUhEUgAAALEAAADLCAYAAAAhkHJiAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAAgY0hSTQAAeiYAAICEAAD6AAAAgOgAAHUwAADqYAAAOpgAABdwnLpRPAAAAAZiS0dEAAAAAAAA+UO7fwAAAAlwSFlzAAAASAAAAEgARslrPgAAEixJREFUeNrt3WmYZFV9B+C3qnvYiYA4ICggUaIGY/QRcGFVicHoExKNCqLgAsgqoqgBpvt2zyC7ioAoq7LJkrAJuIAyoigERFYXJAi4DSFssgzDdNfNh9MThmF6qapbdW91/9+P3VWnzoHf3D51VkIIIYQQQgghhBBCCCHMZLWyKxDCuDIrqlvRxh63i3y8l9XLrmcIy5V5sZo3qqlPFGDoL7uuITzHXHWj3oQ3yF2qz2OTvSVCHKojs4pRH8RrcLLMvVN5W4Q4VENmIxyIDTEgc8dU3xohDuXK1LEtDsEs7C9zazNFxBe7UJ7M6tgTp2A1HCRzS7PFxBBbKEfmZfgcPoTfYG+Z61spKroTobsyfdgac6RuxG1SF6KlABMhDt2UWVV68n4aL8cdOEjup+0UG92J0B2ZDfEZ7IrVcZea/eWukmm0U3Q8iUNnzVXTsKXcIXg7+nCP1B9uO8BEiEMnDVnJqA9IgX3l2E/vx4C6yw20H2CiOxE6ZchL5A7Ax7DG2E8X4PM4R2akqI+KJ3EoXmYzuTnYwbMZexDDOLfIABMhDkUa1i+341j/9++X+s0jOELdGQYsLvpjI8ShGEPW0rAHPoXZS/3mcRyJEw1Y1ImPjhCH9mU2kTsIH8TKS/3mCXxZnxPM6UyAiRCHdgyra9hK6uu+RRo+W+JpfFWfY8zxZCerESEOrRm2qob34VBsvMxvF+M0HGGOv3S6KhHi0LxhszUciI/jhcv8toHz1Mw16JFuVCfGiUNzhmwiNxc7YoVlftvARdKSynu7VaUIcZiatHh9O2RS/3fZ7OT4jpoDDPptN6sWIQ6TO9wsi+wk7b7YZJxXXadmH4PN7cooQoQ4TGzYmhr2wSex9jivugmflLW3pLJVEeIwviEbj82+7YyVxnnVndhP5pqyqhmjE2H5MpvLZXiH8fdi3oeD5eaXWdUIcXiuTL+ad8kN4e8meOUf1Rwsd7mhiU/o6bQIcXhWZhXsIjeA9Sd45cMYwgVFLGpvV4Q4JEPWlNsHB3j+BMbSFuJYdWcZKHZJZasixGHJAvZDsJvxv8CR1kOcpOZEA54uu9pLRIhnuiGvGev/vtvEeViM83CMwckP+eumGGKbqY5Qs8hb5I7Am02ehSvHJjPuLbvqy4oQz0SZFdT8k9zh+JspvOM67ClzZ9lVX57oTsw0Q1aW+/BYH/ilU3jHbWo+Z7CaASZCPLNkVpXbFweZeARiiXtwkEY508lTFSGeKTIvxGext3QC5WQewBx1VxsodzJjMhHimSCzHgaxC1aZwjsew7FqLi7qgJNOihBPd0M2GvsC9x7pEOvJLMbp+JpBC8uu/lTE6MR0lnktviAdYjKV/9c5zlO3vwH/W3b1pypCPF1ltsDR2KqJd/1AOuz6rrKr34wI8XQzT82obeSOxeubeOct2Kudw67L0td+EaEyBtXldsCxnnuM1GTuw4GyctcFtyq+2E0XQ2rYQe4Yzx6jOhUPSf3mq8puQqsixNNBNnaQXwrjK5p450Icp883zanGsspWxBVgvS7Tj51wlOYCPIqzcHwnz0nrhghxLztCn7SJ8wt4WZPvvkbNkTKPlt2MdsXoRK8atqKG3aSZuBc3+e47sIfMz8puRhGiT9yLMiuOnQV8qOeeBTwVD6gZNjg9Akx0J3rPkH7pGq05mg/w0zhWn0vLbkaR4kncS4atoGFXaafxi5p892J8E6c41DNlN6VI8STuFZl+DbtIfeB1m3x3jquZHl/klhVf7HpBug/5/dLdFy9poYQ78RGZG8tuSidEd6Lq0jjwv0nDaK0EeAEOma4BJroT1ZbOBN4R87BhCyU8gePUfa/spnRShLiq5qqreScO9/w7MaYix8XqTq7SQSedEH3iKpqnbtT2cl/Cq1os5Xrs2mtrg1sRfeIqGrG59ARuNcB/wFy6e+1AWaI7UTVDXi3tyHhdiyU8hS/jKlm1dykXJZ7EVTLk5XJfxJYtljCCc9Sd1ok7lKsqnsRVMWw9ucPw9jZKuUHN0Qam34TGRCLEVZBZS8Mw/lXrW8Z+rybr9vVbVRAhLltmTRwsXe7davfuMWlR/Pyym1OGCHGZMitLx0rtbuLDrScyigvVnG2wd7cYtSNCXJZ5+qRjpT6Dv2qjpJtxpMGZ1Q9eWoS4DINqRuwgLWpfo42SFmCezN1lN6lMEeIy1G0mrYfYoI1SnsGp0hLLGS1C3G1D/nrsgL/XtlFKLp0TcZLMU2U3qWwR4m4aMltuENu0WdI9+ILMn8puUhVEiLsls5rcAXiv9o4PWzKtfEPZTaqKCHE3HKYfH8W+WLmNkkZxPs6RGS27WVURIe6GETvi37F6myX9Al+SeaTsJlVJLADqtMybxu5KbnZz57IeUXOkQbeX3aSqiSdxJ2U2wgA2bbOkEZyq5oqym1RFEeJOyawmXbW1vfZ30PwMXzfQG3dodFuEuBOG9Ulf5D6s/YPMF+DLVnNP2c2qqghx0Y5QGzut/UBTuy9uIg2cjct9Zmbs0mhFfLEr2tNeLa2JaGWL/bKuV/NVg9Pr2KmixZO4SOnWzkFsXkBpD+JYDfeV3ayqixAXZcgqOADv1v4XuWdwJr5jqPo3epYtQlyEo9TxL9hT64vbl/YLaXFPjEZMQfSJi/CU10v94GaPW12eJZMa/112s3pFPInbNWS2FOBmrt0azwjOkPt+2c3qJfEkbkdmltzueEdBJd6o5usGPVl203pJPIlbNW/s8kP2Ukw/+GEcb5WZt+W+XRHiVo14BT6P9QsoLcdl+l3ioJjUaFaEuBWZVfFpvLGgEu/G8Q6N0YhWRIibNaxf2mr/fsUcjfs0viZ3S9lN61UR4mY1vFGa1HhBQSVerea8mNRoXYS4GcPWkfrBRQynwf+oOcFgbPhsR4R4quaapWFv/ENBJTakqeVrym5ar4sQT1XDW6Uz02YVVOLNak6JFWrtixBPRWbDse32zV4EPp7H8FW1mFouQoR4MoeZhY9J24yK0MAVuMhAbLsvQoR4Motti49rf5vREvfjKzKPld206SJCPJHMevis4roRozgNN5XdtOkkQjyezErS+uCtCyz1epwdp/cUK0I8vm3wEaxQUHmP4nRiu1HRIsTLM2Rd6cyIlxZUYo4f4uKZcrdcN0WIlzXPLLm9sFWBpS5Qc3ycodYZEeJljdhasd0IOF/dT8tu2nQVIV5aZh3sg5cUWOrtON2cmJnrlAjxEpk+vEfarVHEEkvSgdjfwJ1lN286ixA/axPpKVzEVqMlrsf5slhm2UkRYjjMStgPryqw1Edxoswfy27edNed3c6ZPnWrqfuLQys4xLTYO6V7lYvqRsBlar5XdtNmgm49ibfU8BUjtpQVGpT2ZdaXZubWKbDU3+GU2HrfHZ0PcZo4OEA6q/freJ+5hQ5ftVO3JVfTbldgqYtxnrjdqGs6G+JMv9yHpG/8pD7nl4zaz3Dbl7AU4XXSU7iohe7wKzVnySwuu3EzRWdDXLOFdIv8ikv99MUY1DA49pQuR2Z1uf0Uc47wEs/gHOv4dWntmoE6F+LMbLnPYqPl/HZ1fFLuizIv63qrh9Wxo3QMa5H/DW7BOT5RwS+v01hnQjxsBeyKt03wqn58AMfIvKKrrW7YQOpGrFlgqU/iZHULutqW0KEQ596AT2DVSV5Zk56Ix8r8bVdanC6FeR+2KLjka9VcGVuOuq/4EA95kdznsXETdXgXjpO1dfP81DS8Wtq1XOQY+SP4hkF/7nj9w/MUG+Ij9cntqvlNlTWp63GUoQ52LYatjD0sv5/eqhzXqPtux+odJlRsiBd6sxSSVtcfvE1unqFCRwye1bCVdC1BkU/hR3GSAX/pSJ3DpIoL8bDZ0t1tL2+jlD68Vy4zVMjVAUvXby2pG1HEUaxLu0Ba6BNKUkyIM30adlHMMsY6dpb7tHlWLqh+NQ3vwD8WUt6z7lFztswTBZcbmlBMiGs2x76eO6nRjhWwpxE7ja3zbde6Y/Vr94bPpTVwMf6rwDJDC9oP8ZB15A6i8EmLNaTNmm9pq5T0j+DDeH3B9fsNzoiz1MrXXoiHzZLbRXEnRS7rlTjEsPXaKGNT7KzYxe6j+BZ+1aF2hya0F+I0qbGvySc12vFWDfsYamGRTmZlaeaw6ImUX+JbsWOjGloPcWZtuc8pdsx1efqxm4mnsMfzBukpXNQ5arAIZ6q7t8PtDlPUWoiPUceHdK4bsaz15PaTNbELOR1DtTtmF1yX29R824CRLrU9TKK1ED9hS+n+tmKGwKZme+xkcMp1fpt0SWKRO0kW4QL9cddclTQf4mFrSzs1urvyLC1c30PdppO+MrOm9Jei6KfwHTjfIdEXrpLmQpwmNZbeqdFtG8vtPdZVmMh2ijsUe4kRfBN/KKntYRzNPom3kLa2Fzlc1Wx9/9lEffEha+OjWKvgz74Rl8aBgNUz9RCnI54+pfhJjWati4/Kxukq5N6u2I2fpAXv54incCVNLcTz9GEnvLPsCo/ZHu9yxDJf2oa9SFpFt0rBn3czvh3jwtU0tRCP2kz6Mld0OFq1Cvb1zFJLNg9X0/AebFbwZz0lne5+f9mNDss3eYiHrD224XODsiu7jE017C4bm8lbZEPpr0WRi3zgZnWXlN3YML6JQ5yZJbeb1I2o1sk9achtZ2xpnpq0c7nofXOLcIoRD5bd2DC+yXY4rC8dMPKAdF5EkYeMFGFD7GXUE9LB2EUtBV1iPq4yHCMSVTbxmoK3Wiitl52PX0g3Ya6jswt+mlGT1m5sKi21LHKNxGPSLuwfl93IMLHmugiZNdRsKvcR6c93sVuIquUHaj5o0ANlVyRMrLkn13xPm+9+2/k+bpW6GBuYfuccP4WjZH5SdkXC5Fr78zvfiPl+azvXSrN3r1LsRS1luwlzzY+jWXtBe33I+R61nR9L/cfXKn54qwyLcTiuNb/sqoSpaP+L0HyLbOcmNX+UJhpeUHaj2nQ9jpZ5tOyKhKkppi87aETNhThYb1/7+jQu0u/3ZVckTF1xQ1LXaNjWr/BnvJlKHKLdrFtwmAEPlV2RMHVFjqsyX8O2fi19u3+T7u78aNdi6bajb5ddkdCc4ofGsv9fPP416c9zr7h7rEsUekxnxnczT6g7GufTE1O2DZwjj5VqvahzkxQDHsFh9MTF3L/EZWN/RUKP6exMW7+7MY9KP+FGcZl0LFXoQcV+sVvWD7GN36lpYGvVWwUHv1UzN66v7V3duIxxFGdKT7uqbe8ZxZVyt5ZdkdC67izcyTys5kgqd+jIApwZe+d6W/dWn63pVhyFx8tu9FIuIi5O7HXdC/H+clwiBacKw25/wsWynhrLDsvR3XXAqVtxgvK7FTmuVndTyfUIBej+YvY+N+NE5c7mPYT/NFCprk1oUfdDfKgGzsVVJbb7RvVYLTxdlLWt6CEcr5xjoRbirLh3bvooJ8TpUL5rpSdyty9uuQk/KKXdoSPK2+CZWYTTcGcXP/UZnEesF55Oyt2lnLkLJ0h/4rvhFlwtM1pqu0OhqrDV/hJ8rwuf8wwul5c+vBcKVn6IMw/jVGlbUyfdp+YiQ5WYaAkFKj/E0OeH0hWznfozn+NyfTHFPB1VI8RzLMTJuLtDn7AA5zo0+sLTUTVCnNyOb9CR3RVXiCtsp63qhDgb2+eWDi8p0gO4SBZHUk1X1QkxZH4vdSseKbDUHyn+H0aokGqFOLkCVxdU1mPScssi/1GEiqleiNOQ20nSet923a47Y9ChRNULMazgJ7hQe4vnR6Q+9mNlNyd0VjVDfLDF0rqKdsZ1f4mrYv/c9FfNEMMK7sTpWls8PypNnlT5vItQkOqG+GANqUtxQwvvvld6Ci8uuxmh86obYsjcJ62raGYBe44f4+dlVz90R7VDDDWXam4r08M4P3YxzxzVD/Ggx6UhtwVTfMeNuK7saofuqX6Ik5/iApMfg7VY2vL0RNkVDt3TGyHOLMQZuGOSV/4c147t4QszRG+EOLlNWuU2Xl93BJeqFzLTF3pI74Q401BztvEP7b5LzXcNxLDaTNM7IYZBD+I4z9+tPIprpLUSYYbprRAn1+A/PHddxSO40GDs3JiJei/EmcfVnOq56yp+RBwOOFP1Xohhtp9L14wtxpM4N3ZuzFy9GeK95GNf8m7EDWotra8I00RnL57ppPket62HcJe661wTY8MzVX/ZFWjTlegzEGuGQwghhBBCCCGEEEIIIYQQQo/6P4xk8kJRNhZyAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDEyLTAzLTE5VDA1OjM1OjA2LTA1OjAwTRHtOAAAACV0RVh0ZGF0ZTptb2RpZnkAMjAxMi0wMy0xOVQwNTozNTowNi0wNTowMDxMVYQAAAAASUVORK5CYII=\">" + "" + "</img>";

                                } else if (pod.getString("type").equalsIgnoreCase("signature")) {

                                    OrdersGalleryDB ordersGalleryDB = new OrdersGalleryDB(mContext);
                                    // Only the first gallery record stored for this order id is
                                    // used as the signature.
                                    List<OEDataRow> recs = ordersGalleryDB.selectRaw("order_id = " + orderObj.getInt("id"));
                                    if (recs.size() > 0) {
                                        File file = FileHelper.getLocalFile(mContext, recs.get(0).getString("local_path"));
                                        try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
                                            // The whole file is read into one array sized to the
                                            // file length and embedded with a PNG media type.
                                            byte[] bytes = new byte[(int) file.length()];
                                            fileInputStreamReader.read(bytes);
                                            String encodedFile = Base64.encodeToString(bytes, Base64.DEFAULT);
                                            VerificationMode = "Digitally Signed : ";
                                            deliverySign = "<img class = \"digitalSign\" src = \"data:image/png; base64," + encodedFile + "\"></img>";
                                        } catch (FileNotFoundException e) {
                                            System.out.println("File not found" + e);
                                        } catch (IOException ioe) {
                                            System.out.println("Exception while reading the file " + ioe);
                                        }

                                    }


                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        try {
            // Used as the page's seller row when no image_path was found.
            distributorRow = new DistributorDB(context).select(distid);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!supplierImage.equalsIgnoreCase("")) {
            tempDistRow = new OEDataRow();
            // One-element array so the anonymous Callables below can swap the database instance
            // while the variable stays effectively final.
            final OEDatabase[] db = new OEDatabase[1];
            try {
                // The table is chosen from DBtype; an empty or unknown DBtype falls back to
                // DistributorDB.
                if (DBtype.equalsIgnoreCase("distributor")) {
                    db[0] = new DistributorDB(mContext);
                    tempDistRow = db[0].select(supplierID);
                } else if (DBtype.equalsIgnoreCase("contact")) {
                    db[0] = new DistributorContactDB(mContext);
                    tempDistRow = db[0].select(supplierID);
                } else if (DBtype.equalsIgnoreCase("supplier")) {
                    db[0] = new SupplierDB(mContext);
                    tempDistRow = db[0].select(supplierID);
                } else {
                    db[0] = new DistributorDB(mContext);
                    tempDistRow = db[0].select(supplierID);
                }
                // A local image copy is encoded at once and the page is built synchronously; with
                // no local path, the row goes to the background fetch.
                if (tempDistRow.hasField("image_local_path")) {
                    // Image paths are relative to the app's external files directory "salesdiary".
                    File imgPath = new File(context.getExternalFilesDir("salesdiary") + "/" + tempDistRow.getString("image_local_path"));
                    if (imgPath.exists()) {
                        Bitmap img = BitmapFactory.decodeFile(imgPath.getAbsolutePath());
                        img.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    }
                    constructHTMLNew(tempDistRow);
                } else {
                    // No local image yet: fetch it in the background, reload the row, then build the HTML
                    BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // fetchImage receives the one-element array's database and the
                                // current row. The row is then re-read from the same table choice
                                // so a newly stored image_local_path becomes visible.
                                FileHelper.fetchImage(context, db[0], tempDistRow);
                                if (DBtype.equalsIgnoreCase("distributor")) {
                                    db[0] = new DistributorDB(mContext);
                                    tempDistRow = db[0].select(supplierID);
                                } else if (DBtype.equalsIgnoreCase("contact")) {
                                    db[0] = new DistributorContactDB(mContext);
                                    tempDistRow = db[0].select(supplierID);
                                } else if (DBtype.equalsIgnoreCase("supplier")) {
                                    db[0] = new SupplierDB(mContext);
                                    tempDistRow = db[0].select(supplierID);
                                } else {
                                    db[0] = new DistributorDB(mContext);
                                    tempDistRow = db[0].select(supplierID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        // Runs after the fetch and builds the page whether or not an image
                        // arrived; the file is encoded only if it now exists on disk.
                        @Override
                        public String call() throws Exception {
                            try {
                                if (tempDistRow != null) {
                                    if (tempDistRow.hasField("image_local_path")) {
                                        File imgPath = new File(context.getExternalFilesDir("salesdiary") + "/" + tempDistRow.getString("image_local_path"));
                                        if (imgPath.exists()) {
                                            Bitmap img = BitmapFactory.decodeFile(imgPath.getAbsolutePath());
                                            img.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                            companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                        }
                                    }
                                } else {
                                    // Shown only when the re-read row is null.
                                    Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            constructHTMLNew(tempDistRow);
                            return null;
                        }
                    });
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Failure while choosing the table or encoding still builds the page, with
                // whatever row was read.
                constructHTMLNew(tempDistRow);
            }
        } else {
            // No seller image_path, so the distributor row is the only logo source left.
            constructHTMLNew(distributorRow);
        }

    }

	/**
	 * Puts the quotation page together from the details gathered in onCreateView and
	 * createHTMLNew and loads it. row is the supplier record read for the logo; when the logo was
	 * not found earlier, the image stored on that row is used. Rows come from fetchProducts and
	 * the tax lines from fetchTaxesNew.
	 */
	private void constructHTMLNew(OEDataRow row) {
		// Logo order: a logo found earlier wins, then this row's image field if longer than 100
		// characters, then supplierImage used directly as Base64 data. Shorter image values count
		// as no image.
		if (companylogo.equalsIgnoreCase("") && row != null && row.hasField("image") && row.getString("image").length() > 100)
			companylogo = "data:image/png; base64," + row.getString("image");
		if (companylogo.equalsIgnoreCase("") && !supplierImage.equalsIgnoreCase(""))
			companylogo = "data:image/png; base64," + supplierImage;

		String products = fetchProducts();
		// The discount row appears only when vps_discount is above zero; zero or negative values
		// print no row.
		String discountRow = vps_discount > 0 ? "<TR>\n\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">Discount</P></TD>\n\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">"
				+ MathHelper.roundConfig(vps_discount + "") + "</P></TD>\n</TR>\n" : "";
		// The totals table floats right, so the clear:both div keeps the item count and the
		// amount-in-words line below it. printText and eSignedText are inserted unescaped.
		htmltext = "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
				+ "<style type=\"text/css\">\n"
				+ "body{margin:8px;font:12px 'Arial';}\n"
				+ ".ft1{font:bold 22px 'Arial';}.ft2{font:bold 12px 'Arial';}.ft4{font:12px 'Arial';}.ft7{font:1px 'Arial';}\n"
				+ ".p2{text-align:left;margin:0px 4px;}.p24{text-align:right;margin:0px 4px;}\n"
				+ ".t1{width:100%;border-collapse:collapse;}.t3{width:240px;float:right;margin-top:7px;}\n"
				+ ".tdaddress{border:1px solid black;vertical-align:top;width:50%;}\n"
				+ ".tdProdName{padding-left:4px;width:30%;}.td10{text-align:center;padding:2px;}\n"
				+ ".tr10{font:bold 12px 'Arial';border-bottom:1px solid black;}.trsubtotal{border-top:1px solid black;}\n"
				+ "#logo{height:60px;max-width:250px;}\n</style>\n</head>\n<body>\n"
				+ (companylogo.equalsIgnoreCase("") ? "" : "<img id=\"logo\" src=\"" + companylogo + "\">\n")
				+ "<p class=\"ft1\">QUOTATION</p>\n"
				+ "<table class=\"t1\"><tbody>\n"
				+ "<tr><td class=\"ft2\">Quotation No:</td><td class=\"ft2\">Date:</td><td class=\"ft2\">Salesperson:</td></tr>\n"
				+ "<tr><td>" + html(invoicenumber) + "</td><td>" + (orderdate != null ? df.format(orderdate) : "") + "</td><td>" + html(salesman) + "</td></tr>\n"
				+ "</tbody></table><br>\n"
				+ "<table class=\"t1\"><tbody>\n"
				+ "<tr><td class=\"tdaddress ft2\">Customer</td><td class=\"tdaddress ft2\">" + LabelConfigModel.SupplierLabel + "</td></tr>\n"
				+ "<tr><td class=\"tdaddress\">" + retailerDetails + "</td><td class=\"tdaddress\">" + supplierDetails + "</td></tr>\n"
				+ "</tbody></table><br>\n"
				+ "<table class=\"t1\"><tbody>\n"
				+ "<TR><TD class=\"tr10 tdProdName\">Product Group</TD><TD class=\"tr10 td10\">Quote Amount</TD><TD class=\"tr10 td10\">Original Discount</TD>"
				+ "<TD class=\"tr10 td10\">Discount</TD><TD class=\"tr10 td10\">Commission</TD><TD class=\"tr10 td10\">Net Amount</TD></TR>\n"
				+ products
				+ "</tbody></table>\n"
				+ "<table class=\"t3\"><tbody>\n"
				+ "<TR><TD class=\"trsubtotal\"><P class=\"p2 ft4\">Subtotal</P></TD><TD class=\"trsubtotal\"><P class=\"p24 ft4\">" + MathHelper.roundConfig(subtotal) + "</P></TD></TR>\n"
				+ fetchTaxesNew() + discountRow
				+ "<TR><TD class=\"trsubtotal\"><P class=\"p2 ft2\">Total</P></TD><TD class=\"trsubtotal\"><P class=\"p24 ft2\">" + MathHelper.roundConfig(total) + "</P></TD></TR>\n"
				+ "</tbody></table>\n<div style=\"clear:both\"></div>\n"
				+ "<p class=\"ft2\">Total Items: <span class=\"ft4\">" + total_items_qty + "</span></p>\n"
				+ "<p class=\"ft4\"><span class=\"ft2\">Amount In Words: </span>" + PrintHelper.convertToIndianCurrency("" + MathHelper.roundConfig(total)) + "</p>\n"
				+ "<p class=\"ft4\">" + printText + "</p>\n"
				+ "<p class=\"ft4\">This is computer generated, No signature is required.</p>\n"
				+ eSignedText + "\n</body></html>";
		// The base URL is null, so the page depends only on inline styles and data URIs.
		browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
	}

	@Override
	protected String setFragmentTitle() {
		// Title shown for this fragment.
		return "Print Preview";
	}

	@Override
	public List<DrawerItem> drawerMenus(Context context) {
		// No drawer entries for this screen.
		return null;
	}

	@Override
	public Object databaseHelper(Context context) throws Exception {
		// No database helper is tied to this screen.
		return null;
	}

	/**
	 * Builds the HTML table rows for the order's line items. On an error the
	 * rows built so far are returned.
	 */
	private String fetchProducts() {
		String prodHTML = "";

		try {
			// Reset before the checks, so an empty or failed fetch prints Total Items 0 unless a
			// later line sets it.
			total_items_qty = 0;
			// A missing order yields no rows; the table keeps only its header.
			if (orderObj == null) {
				TextView noItemsView = new TextView(context);
				noItemsView.setText("NO ITEMS");
				noItemsView.setTextSize(16f);
				noItemsView.setPadding(5, 5, 5, 5);
				noItemsView.setTypeface(null, Typeface.BOLD);
				return prodHTML;
			}

			String order_status = "";
			if (orderObj.hasField("d_status"))
				order_status = orderObj.getString("d_status");

			if (order_status.equalsIgnoreCase("delivered"))
				;
			int territory_id = orderObj.getM2ORecord("territory_id").getID();

			int order_id = 0 + orderObj.getInt("id");
			// Each entry must have product_group, quote_amount, discount, original_discount and
			// commission; a missing key throws, and the rows built so far are kept.
			JSONArray line_json = orderObj.getJSONArray("line_json");

			if (line_json.length() <= 0) {
				TextView noItemsView = new TextView(context);
				noItemsView.setText("NO ITEMS");
				noItemsView.setTextSize(16f);
				noItemsView.setPadding(5, 5, 5, 5);
				noItemsView.setTypeface(null, Typeface.BOLD);
				return prodHTML;
			}
			// One item per line_json entry, whatever the quantities.
			total_items_qty = line_json.length();
			int counter = 1;

			for (int n = 0; n < line_json.length(); n++) {
				JSONObject object = line_json.getJSONObject(n);
				String prodHTMLROW = "";
				
				
				String productName = TextUtils.htmlEncode(object.getString("product_group"));
				double amount = object.getDouble("quote_amount");
				double originalAmount = object.getDouble("quote_amount");
				double percentage = object.getDouble("discount");
				// Only discount is subtracted; a quote of 2000 at 12.5 percent gives 250 off and a
				// net of 1750. original_discount and commission are display-only.
				double discountAmount = originalAmount * percentage / 100;
				
				amount -= discountAmount;

				// The quote amount prints as a raw double (2000 shows as 2000.0), while the
				// percentages and net go through roundConfig.
				prodHTMLROW += "<TR>\n" + "\t" + "<TD class=\"tr12 tdProdName\">"
						+ productName
						+ "</TD>\n" + "\t<TD class=\"tr12 td10\">"
						+ object.getDouble("quote_amount")
						+ "</TD>\n"
						+ "\t<TD class=\"tr12 td10\">"
						+ MathHelper.roundConfig(object.getString("original_discount"))
						+ "%</TD>\n" + "\t<TD class=\"tr12 td10\">"
						+ MathHelper.roundConfig(object.getString("discount")) + "%</TD>\n" +
						"\t<TD class=\"tr12 td10\">"+
						TextUtils.htmlEncode(object.getString("commission"))+
						"%</TD>\n" + "\t<TD class=\"tr12 td10\">"
						+ MathHelper.roundConfig(amount + "") 
						+ "</TD>\n" + "</TR>\n";

				prodHTML += prodHTMLROW;
				// spacer row between line items, not after the last one
				if (counter != line_json.length()) {
					String rowspacing = "<tr>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n"
							+ "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n</tr>\n";
					prodHTML += rowspacing;
				}
				counter++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return prodHTML;
	}

	/**
	 * One row per tax entry, in TreeMap key order; an empty map gives no rows.
	 */
	private String fetchTaxesNew() {
		String taxHTML = "";

		for (Map.Entry<String, Double> entry : taxes.entrySet()) {
			double totalAmount = entry.getValue();
			// Rounded to two places and then made positive, so -45.678 prints as 45.68 and return
			// orders show positive tax amounts.
			totalAmount = MathHelper.round(totalAmount, 2).doubleValue();
			totalAmount = Math.abs(totalAmount);
			String taxName = TextUtils.htmlEncode(entry.getKey());

			String taxHTMLRow = "<TR>\n" + "\t" + "<TD class=\"trtax td47\"><P class=\"p2 ft4\">" + taxName
					+ "</P></TD>\n" + "\t" + "<TD class=\"trtax td48\"><P class=\"p24 ft4\">" + MathHelper.roundConfig(""+totalAmount)
							+ "</P></TD>\n" + "</TR>\n";

			taxHTML += taxHTMLRow;

		}

		return taxHTML;
	}
}
