/*
 * Renders a saved sales invoice or credit note as an HTML page in a WebView and adds menu buttons
 * to share it as a PDF or an image, or to send it to the printer. onCreateView loads the invoice
 * record and builds the customer and seller address blocks, then calls createHTMLNew.
 * createHTMLNew finds a logo and any proof-of-delivery details, picks a seller row and passes it
 * to constructHTMLNew. constructHTMLNew sets the optional column flags, gets the line rows from
 * fetchProducts and the tax summary from fetchTaxesNew, and loads the finished page. Most data
 * moves through instance fields, so the flags must be set before fetchProducts runs and the
 * address strings before the page is assembled. When the logo must be fetched first, the page is
 * built from the completion callable given to PerformAsyncTask.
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
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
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
import org.json.JSONObject;
import android.graphics.BitmapFactory;
import android.widget.Toast;
import com.renroza.salesdiary.distributor.SupplierDB;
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
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.AccountInvoiceLinesDB;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

// Fragment that renders an invoice as HTML in a WebView and offers sharing and printing.
/**
 * Builds printable invoice HTML. createHTMLNew gathers the company logo, delivery
 * verification details and signature image, then chooses the distributor or supplier
 * record and calls constructHTMLNew.
 */
public class InvoicePrintWebView extends BaseFragment {
    /**
     * Used to display the page; the share and print actions in setAdditionalMenuItems also read
     * from it.
     */
    WebView browser;
    /**
     * fetchProducts resets this and sums the per-line quantities with their signs kept; the page
     * prints its absolute value as Total Qty.
     */
    Double total_items_qty = 0.0;
    /**
     * constructHTMLNew sets this from the feature_display_per_unit_price module before building
     * rows, so the header and each row add or leave out the Net Unit Price cell together.
     */
    Boolean containsPerUnitPrice = false;

    String email = "", phone = "", website = "", street = "", street2 = "", city = "", pin = "", license = "", license2 = "", license3 = "",
            htmlend, htmllicense = "", htmllicense2 = "", htmllicense3 = "";
    /**
     * constructHTMLNew sets these column flags and fetchProducts reads them, which keeps every
     * row's cells aligned with the header. The tax flags only go from false to true, so a second
     * build keeps any kind found earlier.
     */
    boolean cgstPresent = false, sgstPresent = false,
            igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false,mrpDiscountPresent = false;
    /**
     * partnerInvID is the partner whose address fills the Customer block. When it differs from
     * partnerShippingID, the page adds a Shipping column filled from shippingDetails.
     */
    int partnerShippingID = 0, partnerInvID = 0;
    boolean companyRecord = false;
    /**
     * retailerCode is set only when the customer row comes from RetailerDB. poNumber takes po and
     * is then replaced by inv_no from config_json when that key exists. eSignedText is appended as
     * is at the end of the page.
     */
    String gstn, fssai, name, retailerCode = "", poNumber = "", grnNumber = "", panNumber = "", eSignedText = "";
    DateFormat df;
    /**
     * Sum of the tax map's values, each rounded to two places, computed once in onCreateView.
     */
    double totalTax = 0;
    /**
     * supplierImage holds the seller row's image_path. It decides which row createHTMLNew uses and
     * is the last fallback for the logo. companylogo holds a full data URI, not bare base64.
     * deliverySign holds a complete img tag.
     */
    String supplierImage = "", companylogo = "", deliverySign = "";
    private String IRN_html;
    /**
     * VerificationMode and deliverySign are printed only when VerificationMode is non-empty. The
     * IRN paragraph is printed only when irn is non-empty. qrCodeForPrint is base64 PNG data
     * placed straight into the QR image's data URI. printText is the seller's print_text, shown
     * below the amount in words.
     */
    String VerificationMode = "",
            irn = "",
            qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=",
            printText = "",
            verifiedImage = "";
    /**
     * Read from the order's tax_source. Its absolute value is added to the total to give the
     * payable amount, and the TCS row is shown only when it is non-zero.
     */
    double tcsValue = 0;
    String product_text = "";
    /**
     * Tax label to amount, passed in by the caller. Because it is a TreeMap, fetchTaxesNew prints
     * the rows sorted by label.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> discount = new TreeMap<>();
    /**
     * retailerRow is the customer record and sellerRow the seller record, both chosen in
     * onCreateView. distributorRow is loaded by distid in createHTMLNew. tempDistRow is the row
     * re-read for the logo and is reassigned inside the background callables.
     */
    OEDataRow distributorRow = null, retailerRow = null, sellerRow = null, tempDistRow;
    String retailerDetails = "";
    /**
     * Shared buffer for encoding logo bitmaps. createHTMLNew replaces it, and later logo paths
     * reset it before compressing, so old bytes never leak into a new image.
     */
    ByteArrayOutputStream byteArrayOutputStream;
    String shippingDetails = "";
    String supplierDetails = "";
    String htmltext;
    ArrayList<Products> productList;
    String salesman, partner_name;
    Date orderdate;
    String ordermid;
    double taxpercent;
    Context context;
    String type, total, subtotal, invoicenumber, retailergst, orderno, routename, retaileraddress;
    View mView;
    private OEDataRow orderObj;
    int distid;
    int supplierID = 0;
    private PrintManager mgr = null;
    /**
     * When true, the page title is CREDIT NOTE instead of TAX INVOICE.
     */
    private boolean is_return = false;
    /**
     * Set in onCreateView to distributor or contact. It tells createHTMLNew which table to read
     * supplierID from; when it is empty, the DistributorDB branch is used.
     */
    private String DBtype = "";
    /**
     * A discount row is added to the totals table only when this is above zero.
     */
    double vps_discount;

    /**
     * Stores the caller's invoice data. total and subtotal go through MathHelper.roundConfig and
     * are made absolute, so a negative credit note amount prints without its sign. The
     * PrintManager is looked up from context, so context must be non-null here. The invoice record
     * loaded later may replace orderno and invoicenumber.
     */
    public InvoicePrintWebView(ArrayList<Products> products, String salesman, String partner_name,
                               Date date, String ordermid, double taxpercent, Context context, String type,
                               String total, String subtotal, TreeMap<String, Double> taxes, String invoicenumber,
                               String retailergst, int distid, String orderno, String route, String retaileraddress,
                               TreeMap<String, Double> discounts, double vpsDiscount) {

        this.productList = products;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.orderdate = date;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        this.total = "" + Math.abs(MathHelper.roundConfig(total).doubleValue());
        this.subtotal = "" + Math.abs(MathHelper.roundConfig(subtotal).doubleValue());
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distid;
        this.orderno = orderno;
        this.routename = route;
        this.retaileraddress = retaileraddress;
        this.mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discounts;
        this.vps_discount = vpsDiscount;
    }


    /**
     * Inflates the preview layout, loads the invoice and its parties into fields, sums the taxes
     * and builds the page. Everything from the record lookup to supplierImage sits in one try
     * block. Any exception there skips the remaining fields but still lets the page be built,
     * using whatever was filled so far.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.print_preview, container, false);
        // Day, month and four-digit year, separated by slashes. constructHTMLNew uses it for the
        // Invoice Date cell.
        df = new SimpleDateFormat("dd/MM/yyyy");
        browser = mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);

        try {
            AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);
            // origin replaces orderno and name replaces invoicenumber, so the printed numbers come
            // from the stored invoice rather than from the constructor.
            orderObj = accountInvoicesDB.select(ordermid);
            if (orderObj.hasField("origin"))
                orderno = orderObj.getString("origin");

            if (orderObj.hasField("name"))
                invoicenumber = orderObj.getString("name");

            // The comparison ignores case, so Return and RETURN both make the page a credit note.
            is_return = orderObj.getString("order_type").equalsIgnoreCase("return");

            partnerInvID = 0;
            if (orderObj.hasField("partner_id")) {

                // A separate invoice address is loaded only when partner_invoice_id differs from
                // partner_id's ID. Type S reads it from ContactDB, and any other type reads it
                // from DistributorContactDB.
                if (orderObj.hasField("partner_invoice_id")) {
                    if (!orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {

                        if (type.equalsIgnoreCase("S")) {
                            retailerRow = new ContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                        } else {
                            retailerRow = new DistributorContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                        }
                        partnerInvID = orderObj.getInt("partner_invoice_id");
                    }
                }

                // Used when there is no separate invoice address or its lookup returned null. The
                // customer then comes from RetailerDB by partner_id, and only this path sets
                // retailerCode.
                if (retailerRow == null) {

                    RetailerDB retailerDB = new RetailerDB(mContext);
                    retailerRow = retailerDB.select(orderObj.getM2ORecord("partner_id").getID());
                    partnerInvID = orderObj.getM2ORecord("partner_id").getID();
                    if (retailerRow.hasField("code"))
                        retailerCode = retailerRow.getString("code");
                }

                // Names over 25 characters are wrapped by htmlWrapped. A 30-character name becomes
                // its first 25 characters, a break, the last 5 and a break. Shorter names are
                // encoded and given one break.
                if (retailerRow.getString("name").length() > 25) {
                    retailerDetails = htmlWrapped(retailerRow.getString("name"));
                } else {
                    retailerDetails = TextUtils.htmlEncode(retailerRow.getString("name")) + "<br/>";
                }

                if (orderObj.hasField("tax_source"))
                    tcsValue = orderObj.getDouble("tax_source");

                // Each comma is followed by a break after encoding. For example, 12 Main St, Block
                // B becomes 12 Main St,<br/> Block B<br/>. Encoding leaves commas alone, so the
                // replace still finds them.
                if (retailerRow.hasField("street")) {
                    if (retailerRow.getString("street").contains(",")) {
                        retailerDetails += TextUtils.htmlEncode(retailerRow.getString("street")).replace(",", ",<br/>") + "<br/>";
                    } else {
                        retailerDetails += TextUtils.htmlEncode(retailerRow.getString("street")) + "<br/>";
                    }
                }
                if (retailerRow.hasField("street2")) {
                    if (retailerRow.getString("street2").contains(",")) {
                        retailerDetails += TextUtils.htmlEncode(retailerRow.getString("street2")).replace(",", ",<br/>") + "<br/>";
                    } else {
                        retailerDetails += TextUtils.htmlEncode(retailerRow.getString("street2")) + "<br/>";
                    }
                }


                if (retailerRow.hasField("city"))
                    retailerDetails += TextUtils.htmlEncode(retailerRow.getString("city")) + "<br/>";

                if (retailerRow.hasField("zip"))
                    retailerDetails += TextUtils.htmlEncode(retailerRow.getString("zip")) + "<br/>";
                // mobile wins over phone. Either one is labelled Mobile, and neither adds a line
                // when both are missing.
                if (retailerRow.hasField("mobile"))
                    retailerDetails += "<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("mobile"));
                else if (retailerRow.hasField("phone"))
                    retailerDetails += "<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("phone"));
                if (retailerRow.hasField("email"))
                    retailerDetails += "<br/> Email : " + TextUtils.htmlEncode(retailerRow.getString("email"));
                // The label comes from LabelConfigModel.TaxLabel and the ID is shown in upper
                // case.
                if (retailerRow.hasField("gst_id"))
                    retailerDetails += "<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(retailerRow.getString("gst_id").toUpperCase());
                if (retailerRow.hasField("pan"))
                    retailerDetails += "<br/> PAN : " + TextUtils.htmlEncode(retailerRow.getString("pan").toUpperCase());

            }

            // The seller block is built only when the order has supplier_id. It starts from the
            // DistributorDB row for distid, whose own id becomes supplierID.
            if (orderObj.hasField("supplier_id")) {
                DBtype = "distributor";
                DistributorDB distributorDB = new DistributorDB(context);
                OEDataRow distRow = distributorDB.select(distid);
                sellerRow = distRow;
                supplierID = distRow.getInt("id");

                // For type S, inv_supplier_id is compared with distid; for other types it is
                // compared with the loaded row's id. Either way, a different value loads that
                // contact from DistributorContactDB and switches DBtype to contact.
                if (type.equalsIgnoreCase("S")) {
                    if (orderObj.hasField("inv_supplier_id")) {
                        if (!orderObj.getInt("inv_supplier_id").equals(distid)) {
                            sellerRow = new DistributorContactDB(mContext).select(orderObj.getInt("inv_supplier_id"));
                            DBtype = "contact";
                            supplierID = orderObj.getInt("inv_supplier_id");
                        }
                    }
                } else {
                    if (orderObj.hasField("inv_supplier_id")) {
                        if (!orderObj.getInt("inv_supplier_id").equals(supplierID)) {
                            sellerRow = new DistributorContactDB(mContext).select(orderObj.getInt("inv_supplier_id"));
                            DBtype = "contact";
                            supplierID = orderObj.getInt("inv_supplier_id");
                        }
                    }
                }

                // Falls back to the distributor row when the contact lookup gave nothing.
                if (sellerRow == null)
                    sellerRow = distRow;

                // Built like the customer block: long names are wrapped and commas become breaks.
                // FSSAI, up to three license lines, the tax ID and PAN are added when present.
                if (sellerRow.getString("name").length() > 25) {
                    supplierDetails = htmlWrapped(sellerRow.getString("name"));
                } else {
                    supplierDetails = TextUtils.htmlEncode(sellerRow.getString("name")) + "<br/>";
                }

                if (sellerRow.hasField("print_text")) {
                    printText = sellerRow.getString("print_text");
                }

                // Reads the same order field as the customer branch, so the value does not change
                // when both branches run.
                if (orderObj.hasField("tax_source"))
                    tcsValue = orderObj.getDouble("tax_source");

                if (sellerRow.hasField("street")) {
                    if (sellerRow.getString("street").contains(",")) {
                        supplierDetails += TextUtils.htmlEncode(sellerRow.getString("street")).replace(",", ",<br/>") + "<br/>";
                    } else {
                        supplierDetails += TextUtils.htmlEncode(sellerRow.getString("street")) + "<br/>";
                    }
                }
                if (sellerRow.hasField("street2")) {
                    if (sellerRow.getString("street2").contains(",")) {
                        supplierDetails += TextUtils.htmlEncode(sellerRow.getString("street2")).replace(",", ",<br/>") + "<br/>";
                    } else {
                        supplierDetails += TextUtils.htmlEncode(sellerRow.getString("street2")) + "<br/>";
                    }
                }


                if (sellerRow.hasField("city"))
                    supplierDetails += TextUtils.htmlEncode(sellerRow.getString("city")) + "<br/>";

                if (sellerRow.hasField("zip"))
                    supplierDetails += TextUtils.htmlEncode(sellerRow.getString("zip")) + "<br/>";
                if (sellerRow.hasField("mobile"))
                    supplierDetails += "<br/> Mobile : " + TextUtils.htmlEncode(sellerRow.getString("mobile"));
                else if (sellerRow.hasField("phone"))
                    supplierDetails += "<br/> Mobile : " + TextUtils.htmlEncode(sellerRow.getString("phone"));
                if (sellerRow.hasField("email"))
                    supplierDetails += "<br/> Email : " + TextUtils.htmlEncode(sellerRow.getString("email"));
                if (sellerRow.hasField("fssai"))
                    supplierDetails += "<br/> FSSAI : " + TextUtils.htmlEncode(sellerRow.getString("fssai"));
                if (sellerRow.hasField("license"))
                    supplierDetails += "<br/> " + TextUtils.htmlEncode(sellerRow.getString("license"));
                if (sellerRow.hasField("license2"))
                    supplierDetails += "<br/> " + TextUtils.htmlEncode(sellerRow.getString("license2"));
                if (sellerRow.hasField("license3"))
                    supplierDetails += "<br/> " + TextUtils.htmlEncode(sellerRow.getString("license3"));
                if (sellerRow.hasField("gst_id"))
                    supplierDetails += "<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(sellerRow.getString("gst_id").toUpperCase());
                if (sellerRow.hasField("pan"))
                    supplierDetails += "<br/> PAN : " + TextUtils.htmlEncode(sellerRow.getString("pan").toUpperCase());
            }


            if (orderObj.hasField("po"))
                poNumber = orderObj.getString("po");

            // config_json is parsed as JSON. Its inv_no, when present, replaces the po value just
            // read.
            if (orderObj.hasField("config_json")) {
                JSONObject configJSON = new JSONObject(orderObj.getString("config_json"));
                if (configJSON.has("inv_no"))
                    poNumber = configJSON.getString("inv_no");
            }
            if (orderObj.hasField("grn"))
                grnNumber = orderObj.getString("grn");


            // supplierImage becomes non-empty only when the seller row carries image_path. That
            // value decides which path createHTMLNew takes for the logo.
            if (sellerRow.hasField("image_path")) {
                supplierImage = sellerRow.getString("image_path");
            }


        } catch (Exception e) {

            e.printStackTrace();
        }

        // Each value is rounded to two places before adding, so the total matches the printed
        // rows. For example, 9.0 and 4.5 give 13.5. A null map leaves totalTax at 0.
        if (taxes != null) {
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double percentage = MathHelper.round(entry.getValue(), 2);
                totalTax += percentage;
            }
        }

  

        // createHTMLNew loads the page itself on its synchronous paths; this second load shows
        // htmltext as it stands after that call. The menu buttons are added after the page is
        // built.
        createHTMLNew();
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        setAdditionalMenuItems();
        setHasOptionsMenu(true);

        return mView;
    }

    /**
     * Splits text into 25-character chunks and HTML-encodes each chunk on its own, so an entity is
     * never cut in half. A break follows every chunk: 60 characters give 25<br/>25<br/>10<br/>,
     * and 50 characters give 25<br/>25<br/>.
     */
    private static String htmlWrapped(String text) {
        StringBuilder sb = new StringBuilder();
        int len = text.length();
        for (int i = 0; i < len; i += 25) {
            sb.append(TextUtils.htmlEncode(text.substring(i, Math.min(i + 25, len))));
            sb.append("<br/>");
        }
        return sb.toString();
    }

    /**
     * Encodes the text as a 300 by 300 QR code, with UTF-8 text and a quiet zone of 4 modules,
     * then returns the PNG bytes as base64. Base64.DEFAULT adds line breaks to the output. If
     * encoding throws WriterException, it returns the same fixed base64 string that qrCodeForPrint
     * starts with.
     */
    public static String GenerateBase64QRCode(String qrcodetext) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        try {

            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 4);
            BitMatrix bitMatrix = multiFormatWriter.encode(qrcodetext, BarcodeFormat.QR_CODE, 300, 300, hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);


            return base64;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    }

    /**
     * Same QR settings as GenerateBase64QRCode, but returns the bitmap itself, or null when
     * encoding fails.
     */
    public static Bitmap GenerateQRCode(String qrcodetext) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();

        try {

            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hintMap.put(EncodeHintType.MARGIN, 4);
            BitMatrix bitMatrix = multiFormatWriter.encode(qrcodetext, BarcodeFormat.QR_CODE, 300, 300, hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Adds three menu buttons, all working on the loaded WebView. Each button closes the menu only
     * after its helper call returns. A thrown exception is printed and leaves the menu open.
     */
    private void setAdditionalMenuItems() {
        initMenuFragment();

        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PrintHelper.createPDF(context, browser, invoicenumber);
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
                    // The job name joins the customer code and invoice number; for code R12 and
                    // invoice 45 it is INV-R12-45. If retailerRow is null, the exception is caught
                    // below and nothing is printed.
                    String printJobName = "INV-" + retailerRow.getString("code") + "-" + invoicenumber;
                    PrintHelper.printHTML(context, browser, printJobName);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Collects the logo and delivery proof, then hands a seller row to constructHTMLNew. The three
     * steps have separate try blocks, so a failure in one does not stop the others. The logo found
     * in the first step can be replaced later by the seller's own local image.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // The company logo comes from the first ResCompanyDB row's partner, looked up in
            // SupplierDB. PNG ignores the quality value of 80, so the image is stored losslessly.
            OEDataRow res_company_row =  new ResCompanyDB(context).select().get(0);
            OEDataRow row = new SupplierDB(context).select(res_company_row.getM2ORecord("partner_id").getID());
            if (row.hasField("image")) {
                String image = row.getString("image");

                Bitmap uploadBitmap = Base64Helper.getBitmapImage(context, image);
                if (uploadBitmap != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    uploadBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);

                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Delivery proof is shown only when config_json has a pod object with delivery_verified
        // set to true. Its type chooses between the OTP text and an embedded signature image.
        try{
            if(orderObj.hasField("config_json")){
                JSONObject jsonObject = new JSONObject(orderObj.getString("config_json"));

                if(jsonObject.has("pod")){
                    jsonObject = jsonObject.getJSONObject("pod");
                    if(jsonObject.has("delivery_verified") && jsonObject.getBoolean("delivery_verified")){
                        if(jsonObject.has("type")){
                            if(jsonObject.getString("type").equalsIgnoreCase("otp")){
                                String name = "", mobile = "";
                                // The recipient name is ref, falling back to name; the contact is
                                // mobile, falling back to phone. An empty string counts as
                                // missing, and both are encoded before they go into the HTML.
                                if(retailerRow.hasField("ref").booleanValue() && !retailerRow.getString("ref").equalsIgnoreCase(""))
                                    name = retailerRow.getString("ref");
                                else if(retailerRow.hasField("name").booleanValue() && !retailerRow.getString("name").equalsIgnoreCase(""))
                                    name = retailerRow.getString("name");
                                else
                                    name = "";

                                if(retailerRow.hasField("mobile").booleanValue() && !retailerRow.getString("mobile").equalsIgnoreCase(""))
                                    mobile = retailerRow.getString("mobile");
                                else if(retailerRow.hasField("phone").booleanValue() && !retailerRow.getString("phone").equalsIgnoreCase(""))
                                    mobile = retailerRow.getString("phone");
                                else
                                    mobile = "";

                                VerificationMode = "Proof of Delivery : <br><br> Verified via OTP <br><br> Recipient Name : " + TextUtils.htmlEncode(name) +"<br> Recipient Contact : "+ TextUtils.htmlEncode(mobile) ;
                                deliverySign = "<img class = \"digitalSign\" src = \"data:image/png; base64,iVBORw0KGgoAAAANSUhEUgAAALEAAADLCAYAAAAhkHJiAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAAAgY0hSTQAAeiYAAICEAAD6AAAAgOgAAHUwAADqYAAAOpgAABdwnLpRPAAAAAZiS0dEAAAAAAAA+UO7fwAAAAlwSFlzAAAASAAAAEgARslrPgAAEixJREFUeNrt3WmYZFV9B+C3qnvYiYA4ICggUaIGY/QRcGFVicHoExKNCqLgAsgqoqgBpvt2zyC7ioAoq7LJkrAJuIAyoigERFYXJAi4DSFssgzDdNfNh9MThmF6qapbdW91/9+P3VWnzoHf3D51VkIIIYQQQgghhBBCCCHMZLWyKxDCuDIrqlvRxh63i3y8l9XLrmcIy5V5sZo3qqlPFGDoL7uuITzHXHWj3oQ3yF2qz2OTvSVCHKojs4pRH8RrcLLMvVN5W4Q4VENmIxyIDTEgc8dU3xohDuXK1LEtDsEs7C9zazNFxBe7UJ7M6tgTp2A1HCRzS7PFxBBbKEfmZfgcPoTfYG+Z61spKroTobsyfdgac6RuxG1SF6KlABMhDt2UWVV68n4aL8cdOEjup+0UG92J0B2ZDfEZ7IrVcZea/eWukmm0U3Q8iUNnzVXTsKXcIXg7+nCP1B9uO8BEiEMnDVnJqA9IgX3l2E/vx4C6yw20H2CiOxE6ZchL5A7Ax7DG2E8X4PM4R2akqI+KJ3EoXmYzuTnYwbMZexDDOLfIABMhDkUa1i+341j/9++X+s0jOELdGQYsLvpjI8ShGEPW0rAHPoXZS/3mcRyJEw1Y1ImPjhCH9mU2kTsIH8TKS/3mCXxZnxPM6UyAiRCHdgyra9hK6uu+RRo+W+JpfFWfY8zxZCerESEOrRm2qob34VBsvMxvF+M0HGGOv3S6KhHi0LxhszUciI/jhcv8toHz1Mw16JFuVCfGiUNzhmwiNxc7YoVlftvARdKSynu7VaUIcZiatHh9O2RS/3fZ7OT4jpoDDPptN6sWIQ6TO9wsi+wk7b7YZJxXXadmH4PN7cooQoQ4TGzYmhr2wSex9jivugmflLW3pLJVEeIwviEbj82+7YyVxnnVndhP5pqyqhmjE2H5MpvLZXiH8fdi3oeD5eaXWdUIcXiuTL+ad8kN4e8meOUf1Rwsd7mhiU/o6bQIcXhWZhXsIjeA9Sd45cMYwgVFLGpvV4Q4JEPWlNsHB3j+BMbSFuJYdWcZKHZJZasixGHJAvZDsJvxv8CR1kOcpOZEA54uu9pLRIhnuiGvGev/vtvEeViM83CMwckP+eumGGKbqY5Qs8hb5I7Am02ehSvHJjPuLbvqy4oQz0SZFdT8k9zh+JspvOM67ClzZ9lVX57oTsw0Q1aW+/BYH/ilU3jHbWo+Z7CaASZCPLNkVpXbFweZeARiiXtwkEY508lTFSGeKTIvxGext3QC5WQewBx1VxsodzJjMhHimSCzHgaxC1aZwjsew7FqLi7qgJNOihBPd0M2GvsC9x7pEOvJLMbp+JpBC8uu/lTE6MR0lnktviAdYjKV/9c5zlO3vwH/W3b1pypCPF1ltsDR2KqJd/1AOuz6rrKr34wI8XQzT82obeSOxeubeOct2Kudw67L0td+EaEyBtXldsCxnnuM1GTuw4GyctcFtyq+2E0XQ2rYQe4Yzx6jOhUPSf3mq8puQqsixNNBNnaQXwrjK5p450Icp883zanGsspWxBVgvS7Tj51wlOYCPIqzcHwnz0nrhghxLztCn7SJ8wt4WZPvvkbNkTKPlt2MdsXoRK8atqKG3aSZuBc3+e47sIfMz8puRhGiT9yLMiuOnQV8qOeeBTwVD6gZNjg9Akx0J3rPkH7pGq05mg/w0zhWn0vLbkaR4kncS4atoGFXaafxi5p892J8E6c41DNlN6VI8STuFZl+DbtIfeB1m3x3jquZHl/klhVf7HpBug/5/dLdFy9poYQ78RGZG8tuSidEd6Lq0jjwv0nDaK0EeAEOma4BJroT1ZbOBN4R87BhCyU8gePUfa/spnRShLiq5qqreScO9/w7MaYix8XqTq7SQSedEH3iKpqnbtT2cl/Cq1os5Xrs2mtrg1sRfeIqGrG59ARuNcB/wFy6e+1AWaI7UTVDXi3tyHhdiyU8hS/jKlm1dykXJZ7EVTLk5XJfxJYtljCCc9Sd1ok7lKsqnsRVMWw9ucPw9jZKuUHN0Qam34TGRCLEVZBZS8Mw/lXrW8Z+rybr9vVbVRAhLltmTRwsXe7davfuMWlR/Pyym1OGCHGZMitLx0rtbuLDrScyigvVnG2wd7cYtSNCXJZ5+qRjpT6Dv2qjpJtxpMGZ1Q9eWoS4DINqRuwgLWpfo42SFmCezN1lN6lMEeIy1G0mrYfYoI1SnsGp0hLLGS1C3G1D/nrsgL/XtlFKLp0TcZLMU2U3qWwR4m4aMltuENu0WdI9+ILMn8puUhVEiLsls5rcAXiv9o4PWzKtfEPZTaqKCHE3HKYfH8W+WLmNkkZxPs6RGS27WVURIe6GETvi37F6myX9Al+SeaTsJlVJLADqtMybxu5KbnZz57IeUXOkQbeX3aSqiSdxJ2U2wgA2bbOkEZyq5oqym1RFEeJOyawmXbW1vfZ30PwMXzfQG3dodFuEuBOG9Ulf5D6s/YPMF+DLVnNP2c2qqghx0Y5QGzut/UBTuy9uIg2cjct9Zmbs0mhFfLEr2tNeLa2JaGWL/bKuV/NVg9Pr2KmixZO4SOnWzkFsXkBpD+JYDfeV3ayqixAXZcgqOADv1v4XuWdwJr5jqPo3epYtQlyEo9TxL9hT64vbl/YLaXFPjEZMQfSJi/CU10v94GaPW12eJZMa/112s3pFPInbNWS2FOBmrt0azwjOkPt+2c3qJfEkbtW8scsP2Usw/+GEcb5WZt+W+XRHiVo14BT6P9QsoLcdl+l3ioJjUaFaEuBWZVfFpvLGgEu/G8Q6N0YhWRIibNaxf2mr/fsUcjfs0viZ3S9lN61XR4mY1vFGa1HhBQSVerea8mNRoXYS4GcPWkfrBRQynwf+oOcFgbPhsR4R4quaapWFv/ENBJTakqeVrym5ar4sQT1XDW6Uz02YVVOLNak6JFWrtixBPRWbDse32zV4EPp7H8FW1mFouQoR4MoeZhY9J24yK0MAVuMhAbLsvQoR4Motti49rf5vREvfjKzKPld206SJCPJHMevis4roRozgNN5XdtOkkQjyezErS+uCtCyz1epwdp/cUK0I8vm3wEaxQUHmP4nRiu1HRIsTLM2Rd6cyIlxZUYo4f4uKZcrdcN0WIlzXPLLm9sFWBpS5Qc3ycodYZEeJljdhasd0IOF/dT8tu2nQVIV5aZh3sg5cUWOrtON2cmJnrlAjxEpk+vEfarVHEEkvSgdjfwJ1lN286ixA/axPpKVzEVqMlrsf5slhm2UkRYjjMStgPryqw1Edxoswfy27edNed3c6ZPnWrqfuLQys4xLTYO6V7lYvqRsBlar5XdtNmgm49ibfU8BUjtpQVGpT2ZdaXZubWKbDU3+GU2HrfHZ0PcZo4OEA6q/freJ+5hQ5ftVO3JVfTbldgqYtxnrjdqGs6G+JMv9yHpG/8pD7nl4zaz3Dbl7AU4XXSU7iohe7wKzVnySwuu3EzRWdDXLOFdIv8ikv99MUY1DA49pQuR2Z1uf0Uc47wEs/gHOv4dWntmoE6F+LMbLnPYqPl/HZ1fFLuizIv63qrh9Wxo3QMa5H/DW7BOT5RwS+v01hnQjxsBeyKt03wqn58AMfIvKKrrW7YQOpGrFlgqU/iZHULutqW0KEQ596AT2DVSV5Zk56Ix8r8bVdanC6FeR+2KLjka9VcGVuOuq/4EA95kdznsXETdXgXjpO1dfP81DS8Wtq1XOQY+SP4hkF/7nj9w/MUG+Ij9cntqvlNlTWp63GUoQ52LYatjD0sv5/eqhzXqPtux+odJlRsiBd6sxSSVtcfvE1unqFCRwye1bCVdC1BkU/hR3GSAX/pSJ3DpIoL8bDZ0t1tL2+jlD68Vy4zVMjVAUvXby2pG1HEUaxLu0Ba6BNKUkyIM30adlHMMsY6dpb7tHlWLqh+NQ3vwD8WUt6z7lFztswTBZcbmlBMiGs2x76eO6nRjhWwpxE7ja3zbde6Y/Vr94bPpTVwMf6rwDJDC9oP8ZB15A6i8EmLNaTNmm9pq5T0j+DDeH3B9fsNzoiz1MrXXoiHzZLbRXEnRS7rlTjEsPXaKGNT7KzYxe6j+BZ+1aF2hya0F+I0qbGvySc12vFWDfsYamGRTmZlaeaw6ImUX+JbsWOjGloPcWZtuc8pdsx1efqxm4mnsMfzBukpXNQ5arAIZ6q7t8PtDlPUWoiPUceHdK4bsaz15PaTNbELOR1DtTtmF1yX29R824CRLrU9TKK1ED9hS+n+tmKGwKZme+xkcMp1fpt0SWKRO0kW4QL9cddclTQf4mFrSzs1urvyLC1c30PdppO+MrOm9Jei6KfwHTjfIdEXrpLmQpwmNZbeqdFtG8vtPdZVmMh2ijsUe4kRfBN/KKntYRzNPom3kLa2Fzlc1Wx9/9lEffEha+OjWKvgz74Rl8aBgNUz9RCnI54+pfhJjWati4/Kxukq5N6u2I2fpAXv54incCVNLcTz9GEnvLPsCo/ZHu9yxDJf2oa9SFpFt0rBn3czvh3jwtU0tRCP2kz6Mld0OFq1Cvb1zFJLNg9X0/AebFbwZz0lne5+f9mNDss3eYiHrD224XODsiu7jE017C4bm8lbZEPpr0WRi3zgZnWXlN3YML6JQ5yZJbeb1I2o1sk9achtZ2xpnpq0c7nofXOLcIoRD5bd2DC+yXY4rC8dMPKAdF5EkYeMFGFD7GXUE9LB2EUtBV1iPq4yHCMSVTbxmoK3Wiitl52PX0g3Ya6jswt+mlGT1m5sKi21LHKNxGPSLuwfl93IMLHmugiZNdRsKvcR6c93sVuIquUHaj5o0ANlVyRMrLkn13xPm+9+2/k+bpW6GBuYfuccP4WjZH5SdkXC5Fr78zvfiPl+azvXSrN3r1LsRS1luwlzzY+jWXtBe33I+R61nR9L/cfXKn54qwyLcTiuNb/sqoSpaP+L0HyLbOcmNX+UJhpeUHaj2nQ9jpZ5tOyKhKkppi87aETNhThYb1/7+jQu0u/3ZVckTF1xQ1LXaNjWr/BnvJlKHKLdrFtwmAEPlV2RMHVFjqsyX8O2fi19u3+T7u78aNdi6bajb5ddkdCc4ofGsv9fPP416c9zr7h7rEsUekxnxnczT6g7GufTE1O2DZwjj5VqvahzkxQDHsFh9MTF3L/EZWN/RUKP6exMW7+7MY9KP+FGcZl0LFXoQcV+sVvWD7GN36lpYGvVWwUHv1UzN66v7V3duIxxFGdKT7uqbe8ZxZVyt5ZdkdC67izcyTys5kgqd+jIApwZe+d6W/dWn63pVhyFx8tu9FIuIi5O7HXdC/H+clwiBacKw25/wsWynhrLDsvR3XXAqVtxgvK7FTmuVndTyfUIBej+YvY+N+NE5c7mPYT/NFCprk1oUfdDfKgGzsVVJbb7RvVYLTxdlLWt6CEcr5xjoRbirLh3bvooJ8TpUL5rpSdyty9uuQk/KKXdoSPK2+CZWYTTcGcXP/UZnEesF55Oyt2lnLkLJ0h/4rvhFlwtM1pqu0OhqrDV/hJ8rwuf8wwul5c+vBcKVn6IMw/jVGlbUyfdp+YiQ5WYaAkFKj/E0OeH0hWznfozn+NyfTHFPB1VI8RzLMTJuLtDn7AA5zo0+sLTUTVCnNyOb9CR3RVXiCtsp63qhDgb2+eWDi8p0gO4SBZHUk1X1QkxZH4vdSseKbDUHyn+H0aokGqFOLkCVxdU1mPScssi/1GEiqleiNOQ20nSet923a47Y9ChRNULMazgJ7hQe4vnR6Q+9mNlNyd0VjVDfLDF0rqKdsZ1f4mrYv/c9FfNEMMK7sTpWls8PypNnlT5vItQkOqG+GANqUtxQwvvvld6Ci8uuxmh86obYsjcJ62raGYBe44f4+dlVz90R7VDDDWXam4r08M4P3YxzxzVD/Ggx6UhtwVTfMeNuK7saofuqX6Ik5/iApMfg7VY2vL0RNkVDt3TGyHOLMQZuGOSV/4c147t4QszRG+EOLlNWuU2Xl93BJeqFzLTF3pI74Q401BztvEP7b5LzXcNxLDaTNM7IYZBD+I4z9+tPIprpLUSYYbprRAn1+A/PHddxSO40GDs3JiJei/EmcfVnOq56yp+RBwOOFP1Xohhtp9L14wtxpM4N3ZuzFy9GeK95GNf8m7EDWotra8I00RnL57ppPket62HcJe661wTY8MzVX/ZFWjTlegzEGuGQwghhBBCCCGEEEIIIYQQQo/6P4xk8kJRNhZyAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDEyLTAzLTE5VDA1OjM1OjA2LTA1OjAwTRHtOAAAACV0RVh0ZGF0ZTptb2RpZnkAMjAxMi0wMy0xOVQwNTozNTowNi0wNTowMDxMVYQAAAAASUVORK5CYII=\"></img>";
                            } else if(jsonObject.getString("type").equalsIgnoreCase("signature")){
                                // Only the first gallery row for this order is used. The whole
                                // file is read into an array sized by its length and embedded as
                                // base64. When the file is missing or unreadable, VerificationMode
                                // stays empty, so no proof block is printed.
                                List<OEDataRow> galleryRows = new OrdersGalleryDB(mContext).selectRaw("order_id = " + orderObj.getInt("id"));
                                if(galleryRows.size() > 0) {

                                    File file = FileHelper.getLocalFile(mContext, galleryRows.get(0).getString("local_path"));
                                    // read the signature image bytes and embed them as base64
                                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                        byte[] bFile = new byte[(int) file.length()];
                                        fileInputStream.read(bFile);

                                        String imageBase64 = Base64.encodeToString(bFile, Base64.DEFAULT);
                                        VerificationMode = "Digitally Signed : ";
                                        deliverySign = "<img class = \"digitalSign\" src = \"data:image/png; base64," + imageBase64 + "\"></img>";
                                    }catch (FileNotFoundException e) {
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
        }catch(Exception e){
            e.printStackTrace();
        }

		try {
			// Loaded by distid for the case where no seller image path was found. It is passed
			// straight to constructHTMLNew there.
			distributorRow = new DistributorDB(context).select(distid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// supplierImage only acts as a switch here. When it is non-empty, the header record comes
		// from the table named by DBtype using supplierID (inv_supplier_id for a contact). When it
		// is empty, the distributor row loaded by distid is used.
		if (!supplierImage.equalsIgnoreCase("")) {
			// A one-element array holds the database so both anonymous callables can replace it.
			// tempDistRow is a field for the same reason.
			tempDistRow = new OEDataRow();
			try {
				final OEDatabase[] db = new OEDatabase[1];
				if(DBtype.equalsIgnoreCase("distributor")){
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
				// When the row already has a local image path, the file under the app's salesdiary
				// external folder becomes the logo and the page is built at once. A missing file
				// keeps the earlier logo.
				if (tempDistRow.hasField("image_local_path")) {
					File file = new File(context.getExternalFilesDir("salesdiary") + "/"
							+ tempDistRow.getString("image_local_path"));
						if (file.exists()) {
							byteArrayOutputStream.reset();
							BitmapFactory.decodeFile(file.getAbsolutePath()).compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
							companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
						}
					constructHTMLNew(tempDistRow);
				} else {
					// Otherwise the first callable downloads the image through
					// FileHelper.fetchImage and reads the row again from the same table, so it can
					// pick up the new local path. The second callable encodes the image and builds
					// the page.
					PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
						@Override
						public String call() throws Exception {
							try {
								FileHelper.fetchImage(context, db[0], tempDistRow);
								if(DBtype.equalsIgnoreCase("distributor")){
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
						@Override
						public String call() throws Exception {
							try {
								// A null row shows a toast, and the page is still built without
								// this logo.
								if (tempDistRow != null) {
									if (tempDistRow.hasField("image_local_path")) {
										File file = new File(context.getExternalFilesDir("salesdiary") + "/"
												+ tempDistRow.getString("image_local_path"));
										if (file.exists()) {
											byteArrayOutputStream.reset();
											BitmapFactory.decodeFile(file.getAbsolutePath()).compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
											companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
										}
									}
								} else {
									Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							constructHTMLNew(tempDistRow);
							return null;
						}
					});
				}
			} catch (Exception e) {
				// On any failure the page is still built with whatever tempDistRow holds, which
				// may be the empty row created above.
				e.printStackTrace();
				constructHTMLNew(tempDistRow);
			}
		} else {
			constructHTMLNew(distributorRow);
		}
    }

    /**
     * Builds one HTML table row per invoice line with a non-zero quantity, adding cells in the
     * same order as the header in constructHTMLNew. It also totals the quantities into
     * total_items_qty. Any exception stops it and returns the rows built so far.
     */
    private String fetchProducts() {
        String items = "";
        try {
            total_items_qty = 0.0;
            if (orderObj != null) {
                // Delivered orders show delivered against ordered quantities and count delivered
                // units in the total.
                boolean isDelivered = false;
                if (orderObj.hasField("d_status")) {
                    if (orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                        isDelivered = true;
                    }
                }

                // The order's territory is used below to prefer a territory-specific MRP over the
                // product's own.
                int orderTerritoryId = orderObj.getM2ORecord("territory_id").getID();


                List<OEDataRow> cycles;
                // Uses the same filter as the column scan in constructHTMLNew, so both look at the
                // same lines.
                cycles = new AccountInvoiceLinesDB(context).select("invoice_id = ?  and quantity != 0 ", new String[]{"" + orderObj.getInt("id")});
                if (cycles.size() > 0) {
                    // sno is the 1-based position of the current line; it is used to leave out the
                    // spacer after the last line.
                    int sno = 1;
                    for (OEDataRow Line : cycles) {

                        String product_name = "";

                        String row_product_code = "";
                        String row_product_name = "";

                        // The label starts with a newline. With both code and name features, code
                        // P1 and name Soap give [P1] Soap. With only the name feature it is Soap,
                        // and with neither feature it is P1.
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


                        // FREE and PROMO lines get a green bold tag before the label.
                        if (Line.hasField("type")) {
                            if (Line.getString("type").equalsIgnoreCase("free")) {
                                product_name = "<font color=#00A651><b>[FREE]</b></font>" + product_name;
                            } else if (Line.getString("type").equalsIgnoreCase("promo")) {
                                product_name = "<font color=#00A651><b>[PROMO]</b></font> " + product_name;
                            }
                        }

                        double fixedCost = 0;

                        // fixed_cost is added to the unit rate shown in the Rate cell.
                        if (Line.hasField("fixed_cost")) {
                            fixedCost = Line.getDouble("fixed_cost");
                        }


                        String product_details;
                        if (isDelivered) {
                            // Adds the delivered quantity here, or the ordered quantity below,
                            // with its sign kept.
                            total_items_qty = total_items_qty + Line.getInt("qty_delivered");
                            product_details = product_name.concat("\n" + Math.abs(Line.getInt("qty_delivered")) + "/" + Math.abs(Line.getInt("quantity")) +
                                    OEM2ORecord.CheckMany2OneFieldData(Line, "uom_id") + "  @ " + (MathHelper.roundFloat(Line.getFloat("price_unit")) + fixedCost));
                        } else {
                            total_items_qty = total_items_qty + Line.getInt("quantity");
                            product_details = product_name.concat("\n" + (Line.getInt("quantity")) + "" +
                                    OEM2ORecord.CheckMany2OneFieldData(Line, "uom_id") + "  @ " + (MathHelper.roundFloat(Line.getFloat("price_unit")) + fixedCost));
                        }

                        // Loads the product record for each line when MRP display is installed.
                        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                            ProductsDB db = new ProductsDB(context);
                            OEDataRow product = db.select(Line.getM2ORecord("product_id").getID());
                            product_details = product_details.concat("\nMrp : " + product.getString("mrp"));
                        }

                        if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                            product_details = product_details.concat("\nTax : " + MathHelper.roundFloat(Line.getFloat("price_tax")));
                        }

                        product_details = product_details.concat("\nPrice : " + MathHelper.roundFloat(Line.getFloat("price_total")) + "\n");
                        // A null, empty or literal null HSN value leaves the cell blank.
                        String hsnValue = OEM2ORecord.CheckMany2OneFieldData(Line, "product_id", "hsn");
                        try {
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
                        double cgst = 0, sgst = 0, igst = 0, vat = 0, cess = 0, taxes = 0;

                        // Lookup order: a territory row's MRP when above zero, else the product's
                        // MRP. If the territory has no row for this product, the value stays 0.0.
                        // Without a territory or product id, the product's MRP is used directly.
                        int product_id = Line.getM2ORecord("product_id").getID();
                        double product_mrp = 0.0;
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

                        // Each tax_notes value is split at the first bracket. For example, 9.0(9%)
                        // gives an amount of 9.0 and a rate of 9%. Keys are tested for CGST, SGST,
                        // IGST, VAT and CESS in that order, and a later key of the same kind
                        // replaces the earlier one. Keys of any other kind have their amounts
                        // added together.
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

                        // Each enabled kind adds an amount cell and a rate cell, showing 0 when
                        // this line lacks that tax, so rows stay aligned with the header. When
                        // other taxes exist, their sum takes over the CESS cell pair, which the
                        // header then titles Tax.
                        cgstName = cgstPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(cgst) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + cgstName + "</TD>\n" : "";
                        sgstName = sgstPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(sgst) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + sgstName + "</TD>\n" : "";
                        igstName = igstPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(igst) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + igstName + "</TD>\n" : "";
                        vatName = vatPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(vat) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + vatName + "</TD>\n" : "";
                        cessName = cessPresent ? "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(cess) + "") + "</TD>" + "<TD class=\"tr12 td10\">" + cessName + "</TD>\n" : "";
                        if (taxPresent) {
                            cessName = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(taxes) + "") + "</TD>" + "<TD class=\"tr12 td10\"></TD>\n";
                        }

                        String td_mrp = "";
                        if (mrpPresent) {
                            // Each optional cell exists only when its flag is on, matching the
                            // header built in constructHTMLNew.
                            td_mrp = "	<TD class=\"tr12 td10\">" + product_mrp + "</TD>\n";
                        }

                        String td_mrp_discount = "";
                        // The line's discount is shown as a percentage, and 0% when the line has
                        // no discount field.
                        if (mrpDiscountPresent) {
                            String disc_val = "0%";
                            if (Line.hasField("discount")) {
                                disc_val = Line.getString("discount") + "%";
                            }
                            td_mrp_discount = "	<TD class=\"tr12 td10\">" + disc_val + "</TD>\n";
                        }


                        if (Line.hasField("qty_delivered")) {
                            qty_delivered = Line.getInt("qty_delivered");
                        }

                        String td_per_unit = "";
                        // The per-unit value is price_total divided by delivered quantity for
                        // delivered orders (ordered quantity when none was delivered),
                        // otherwise by ordered quantity. For example a
                        // price_total of 90 over a quantity of 4 gives 22.5.
                        if (containsPerUnitPrice) {
                            if (orderObj.hasField("d_status")) {
                                if (orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                                    td_per_unit = "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_total") / (qty_delivered != 0 ? qty_delivered : Line.getInt("quantity")))) + "</TD>\n";
                                } else {
                                    td_per_unit = "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_total") / Line.getInt("quantity"))) + "</TD>\n";
                                }
                            } else {
                                td_per_unit = "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_total") / Line.getInt("quantity"))) + "</TD>\n";
                            }
                        }

                        double scheme_discount = 0.0;

                        if (Line.hasField("scheme_discount")) {
                            scheme_discount = Line.getDouble("scheme_discount");
                        }

                        // The discount cell is added whenever the feature is installed, so the
                        // row matches the header. A line without scheme_discount shows 0.
                        if (ModulesConfig.IsInstalled("feature_print_show_discount", mContext)) {
                            qty_discount = "	<TD class=\"tr12 td10\">" + MathHelper.roundConfig(scheme_discount + "") + "</TD>\n";
                        }

                        // The quantity cell shows delivered units, or delivered/ordered when they
                        // differ. For example, 3 of 5 delivered prints 3/5.
                        if (isDelivered) {
                            String qty_str = "" + Math.abs(qty_delivered);
                            if (qty_delivered != Line.getInt("quantity")) {
                                qty_str = Math.abs(qty_delivered) + "/" + Line.getInt("quantity");
                            }

                            // Rate is the unit price after the percentage discount, minus the
                            // scheme discount spread over the quantity, plus fixed cost. For
                            // example, a price of 100 at 10% with a scheme discount of 20 on 4
                            // units and no fixed cost gives 90 − 5 = 85.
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
                                    qty_discount +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_subtotal"))) + "</TD>\n" +
                                    cgstName +
                                    sgstName +
                                    igstName +
                                    vatName +
                                    cessName +
                                    "	<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(Line.getFloat("price_total"))) + "</TD>\n" +
                                    "</TR>\n");
                        } else {
                            // Same cells as the delivered row, but the quantity cell shows the
                            // ordered quantity only.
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
                        // A spacer row of empty cells is placed between lines, but not after the
                        // last one.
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
                    // With no lines, items stays empty, so the table shows only its header.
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
     * Puts the invoice page together from the details gathered in onCreateView and createHTMLNew
     * and loads it. row is the seller record read for the logo; when no logo was found earlier,
     * the image stored on that row is used. The optional columns are decided before the rows are
     * built: a tax column pair for each kind named in the lines' tax_notes, MRP, MRP discount and
     * net unit price by their features, so the header and every row of fetchProducts agree.
     */
    private void constructHTMLNew(OEDataRow row) {
        // Logo order: whatever was already found, else the row's image when longer than 100
        // characters, else the seller's image_path value.
        if (companylogo.equalsIgnoreCase("") && row != null && row.hasField("image") && row.getString("image").length() > 100)
            companylogo = "data:image/png; base64," + row.getString("image");
        if (companylogo.equalsIgnoreCase("") && !supplierImage.equalsIgnoreCase(""))
            companylogo = "data:image/png; base64," + supplierImage;

        try {
            // Scans every line's tax_notes keys before any row is built, using the same kind order
            // as fetchProducts. names() returns null for an empty object, so that case is skipped.
            for (OEDataRow line : new AccountInvoiceLinesDB(context).select("invoice_id = ?  and quantity != 0 ", new String[]{"" + orderObj.getInt("id")})) {
                if (!line.hasField("tax_notes"))
                    continue;
                JSONObject taxObject = new JSONObject(line.getString("tax_notes"));
                for (int i = 0; taxObject.names() != null && i < taxObject.names().length(); i++) {
                    String key = taxObject.names().get(i).toString();
                    if (key.contains("CGST")) cgstPresent = true;
                    else if (key.contains("SGST")) sgstPresent = true;
                    else if (key.contains("IGST")) igstPresent = true;
                    else if (key.contains("VAT")) vatPresent = true;
                    else if (key.contains("CESS")) cessPresent = true;
                    else taxPresent = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mrpPresent = ModulesConfig.IsInstalled("feature_display_mrp", context);
        mrpDiscountPresent = ModulesConfig.IsInstalled("feature_mrp_discount", context);
        containsPerUnitPrice = ModulesConfig.IsInstalled("feature_display_per_unit_price", context);

        String head = "<TR>\n\t<TD class=\"tr10 tdProdName\">Product</TD>\n";
        if (mrpPresent) head += "\t<TD class=\"tr10 td10\">MRP</TD>\n";
        if (mrpDiscountPresent) head += "\t<TD class=\"tr10 td10\">MRP Discount</TD>\n";
        head += "\t<TD class=\"tr10 td10\">HSN</TD>\n\t<TD class=\"tr10 td10\">Qty</TD>\n\t<TD class=\"tr10 td10\">UOM</TD>\n\t<TD class=\"tr10 td10\">Rate</TD>\n";
        if (containsPerUnitPrice) head += "\t<TD class=\"tr10 td10\">Net Unit Price</TD>\n";
        if (ModulesConfig.IsInstalled("feature_print_show_discount", mContext)) head += "\t<TD class=\"tr10 td10\">Discount</TD>\n";
        head += "\t<TD class=\"tr10 td10\">Subtotal</TD>\n";
        if (cgstPresent) head += "\t<TD class=\"tr10 td10\">CGST</TD>\n\t<TD class=\"tr10 td10\">Rate</TD>\n";
        if (sgstPresent) head += "\t<TD class=\"tr10 td10\">SGST</TD>\n\t<TD class=\"tr10 td10\">Rate</TD>\n";
        if (igstPresent) head += "\t<TD class=\"tr10 td10\">IGST</TD>\n\t<TD class=\"tr10 td10\">Rate</TD>\n";
        if (vatPresent) head += "\t<TD class=\"tr10 td10\">VAT</TD>\n\t<TD class=\"tr10 td10\">Rate</TD>\n";
        // CESS and other taxes share one cell pair, titled Tax when any other tax exists and CESS
        // otherwise.
        if (cessPresent || taxPresent) head += "\t<TD class=\"tr10 td10\">" + (taxPresent ? "Tax" : "CESS") + "</TD>\n\t<TD class=\"tr10 td10\">Rate</TD>\n";
        head += "\t<TD class=\"tr10 td10\">Total</TD>\n</TR>\n";

        String products = fetchProducts();
        String title = is_return ? "CREDIT NOTE" : "TAX INVOICE";
        // The discount row and the TCS row each appear only when their amount is above zero or
        // non-zero, respectively.
        String discountRow = vps_discount > 0 ? "<TR>\n\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">Discount</P></TD>\n\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">"
                + MathHelper.roundConfig(vps_discount + "") + "</P></TD>\n</TR>\n" : "";
        String tcsRow = tcsValue != 0 ? "<TR>\n\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">TCS</P></TD>\n\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">"
                + MathHelper.roundConfig(Math.abs(tcsValue) + "") + "</P></TD>\n</TR>\n" : "";
        // The payable amount is the stored absolute total plus the absolute TCS. For example, a
        // total of 1000 with TCS of -1 gives 1001; this figure also drives the amount in words.
        String payable = MathHelper.roundConfig((Double.parseDouble(total) + Math.abs(tcsValue)) + "").toString();

        // The header table shows invoice number, date, salesperson, order reference, beat and
        // outlet code, encoding each value. The address table always has Customer and the
        // configured supplier label, with Shipping between them when partnerInvID differs from
        // partnerShippingID.
        htmltext = "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
                + "<style type=\"text/css\">\n"
                + "body{margin:8px;font:12px 'Arial';}\n"
                + ".ft1{font:bold 22px 'Arial';}.ft2{font:bold 12px 'Arial';}.ft4{font:12px 'Arial';}.ft7{font:1px 'Arial';}\n"
                + ".p2{text-align:left;margin:0px 4px;}.p24{text-align:right;margin:0px 4px;}\n"
                + ".t1{width:100%;border-collapse:collapse;}.t3{width:240px;float:right;margin-top:7px;}\n"
                + ".tdaddress{border:1px solid black;vertical-align:top;}\n"
                + ".tdProdName{padding-left:4px;width:20%;}.td10{text-align:center;padding:2px;}\n"
                + ".tr10{font:bold 12px 'Arial';border-bottom:1px solid black;}.trsubtotal{border-top:1px solid black;}\n"
                + "#logo{height:60px;max-width:250px;}#qr{width:120px;height:120px;float:right;}.digitalSign{height:60px;}\n</style>\n</head>\n<body>\n"
                + "<img id=\"qr\" src=\"data:image/png;base64," + qrCodeForPrint + "\">\n"
                + (companylogo.equalsIgnoreCase("") ? "" : "<img id=\"logo\" src=\"" + companylogo + "\">\n")
                + "<p class=\"ft1\">" + title + "</p>\n"
                + "<table class=\"t1\"><tbody>\n"
                + "<tr><td class=\"ft2\">Invoice No:</td><td class=\"ft2\">Invoice Date:</td><td class=\"ft2\">Salesperson:</td></tr>\n"
                + "<tr><td>" + TextUtils.htmlEncode("" + invoicenumber) + "</td><td>" + (orderdate != null ? df.format(orderdate) : "") + "</td><td>" + TextUtils.htmlEncode("" + salesman) + "</td></tr>\n"
                + "<tr><td class=\"ft2\">Order reference:</td><td class=\"ft2\">Beat:</td><td class=\"ft2\">Outlet Code:</td></tr>\n"
                + "<tr><td>" + TextUtils.htmlEncode("" + orderno) + "</td><td>" + TextUtils.htmlEncode("" + routename) + "</td><td>" + TextUtils.htmlEncode(retailerCode) + "</td></tr>\n"
                + "</tbody></table>\n"
                + (irn.equalsIgnoreCase("") ? "" : "<p class=\"ft2\">IRN: <span class=\"ft4\">" + TextUtils.htmlEncode(irn) + "</span></p>\n")
                + "<br><table class=\"t1\"><tbody>\n"
                + "<tr><td class=\"tdaddress ft2\">Customer</td>" + (partnerInvID != partnerShippingID ? "<td class=\"tdaddress ft2\">Shipping</td>" : "")
                + "<td class=\"tdaddress ft2\">" + LabelConfigModel.SupplierLabel + "</td></tr>\n"
                + "<tr><td class=\"tdaddress\">" + retailerDetails + "</td>" + (partnerInvID != partnerShippingID ? "<td class=\"tdaddress\">" + shippingDetails + "</td>" : "")
                + "<td class=\"tdaddress\">" + supplierDetails + "</td></tr>\n"
                + "</tbody></table><br>\n"
                + "<table class=\"t1\"><tbody>\n" + head + products + "</tbody></table>\n"
                + "<table class=\"t3\"><tbody>\n"
                + "<TR><TD class=\"trsubtotal\"><P class=\"p2 ft4\">Subtotal</P></TD><TD class=\"trsubtotal\"><P class=\"p24 ft4\">" + subtotal + "</P></TD></TR>\n"
                + fetchTaxesNew() + discountRow + tcsRow
                + "<TR><TD class=\"trsubtotal\"><P class=\"p2 ft2\">Total</P></TD><TD class=\"trsubtotal\"><P class=\"p24 ft2\">" + payable + "</P></TD></TR>\n"
                + "</tbody></table>\n<div style=\"clear:both\"></div>\n"
                + "<p class=\"ft2\">Total Qty: <span class=\"ft4\">" + Math.abs(total_items_qty) + "</span></p>\n"
                + "<p class=\"ft4\"><span class=\"ft2\">Amount In Words: </span>" + PrintHelper.convertToIndianCurrency(payable) + "</p>\n"
                + "<p class=\"ft4\">" + printText + "</p>\n"
                + (VerificationMode.equalsIgnoreCase("") ? "" : "<p class=\"ft4\">" + VerificationMode + "</p>" + deliverySign + "\n")
                + "<p class=\"ft4\">This is computer generated, No signature is required.</p>\n"
                + eSignedText + "\n</body></html>";
        // The page is loaded here so the background logo path also ends up showing it.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /**
     * One row per tax entry in key order. Each value is rounded to two places and made positive,
     * so -12.5 prints as 12.5. A null map gives no rows.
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
        // Title shown for this fragment.
        return "Print Preview";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Returns null rather than a database helper.
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns null rather than a list of drawer items.
        return null;
    }

  
}
