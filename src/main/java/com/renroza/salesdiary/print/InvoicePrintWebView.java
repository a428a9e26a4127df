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

// Fragment that renders an invoice as HTML in a WebView and offers sharing and printing.
public class InvoicePrintWebView extends BaseFragment {
    WebView browser;
    Double total_items_qty = 0.0;
    Boolean containsPerUnitPrice = false;

    String email = "", phone = "", website = "", street = "", street2 = "", city = "", pin = "", license = "", license2 = "", license3 = "",
            htmlend, htmllicense = "", htmllicense2 = "", htmllicense3 = "";
    boolean cgstPresent = false, sgstPresent = false,
            igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false,mrpDiscountPresent = false;
    int partnerShippingID = 0, partnerInvID = 0;
    boolean companyRecord = false;
    String gstn, fssai, name, retailerCode = "", poNumber = "", grnNumber = "", panNumber = "", eSignedText = "";
    DateFormat df;
    double totalTax = 0;
    String supplierImage = "", companylogo = "", deliverySign = "";
    private String IRN_html;
    /**
     * The default is the same Base64 string that GenerateBase64QRCode returns when encoding fails,
     * so the print QR field and a failed encode look the same.
     */
    String VerificationMode = "",
            irn = "",
            qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=",
            printText = "",
            verifiedImage = "";
    double tcsValue = 0;
    String product_text = "";
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> discount = new TreeMap<>();
    OEDataRow distributorRow = null, retailerRow = null, sellerRow = null, tempDistRow;
    String retailerDetails = "";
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
    private boolean is_return = false;
    private String DBtype = "";
    double vps_discount;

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
        // The total is rounded by the configured rule and made positive, so return invoices print
        // without a minus sign. For example, -250.0 prints as "250.0".
        this.total = "" + Math.abs(MathHelper.roundConfig(total).doubleValue());
        this.subtotal = "" + Math.abs(MathHelper.roundConfig(subtotal).doubleValue());
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distid;
        this.orderno = orderno;
        this.routename = route;
        this.retaileraddress = retaileraddress;
        // The context must be non-null here because the print service is fetched in the
        // constructor.
        this.mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discounts;
        this.vps_discount = vpsDiscount;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.print_preview, container, false);
        // Dates on the invoice use day/month/year with a four-digit year.
        df = new SimpleDateFormat("dd/MM/yyyy");
        browser = mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled for the rendered invoice page.
        browser.getSettings().setJavaScriptEnabled(true);

        // One try block covers all record loading. Any exception, such as a missing row or bad
        // config_json, skips the remaining fields, but the HTML below is still built from whatever
        // was already set.
        try {
            AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);
            orderObj = accountInvoicesDB.select(ordermid);
            if (orderObj.hasField("origin"))
                orderno = orderObj.getString("origin");

            if (orderObj.hasField("name"))
                invoicenumber = orderObj.getString("name");

            // Only an order_type of "return" (any case) marks the invoice as a return.
            is_return = orderObj.getString("order_type").equalsIgnoreCase("return");

            // This is reset so that a partnerless order leaves partnerInvID at 0.
            partnerInvID = 0;
            if (orderObj.hasField("partner_id")) {

                if (orderObj.hasField("partner_invoice_id")) {
                    // A separate invoice contact is looked up only when partner_invoice_id differs
                    // from partner_id. Type "S" reads from ContactDB, and any other type reads
                    // from DistributorContactDB.
                    if (!orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {

                        if (type.equalsIgnoreCase("S")) {
                            retailerRow = new ContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                        } else {
                            retailerRow = new DistributorContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                        }
                        partnerInvID = orderObj.getInt("partner_invoice_id");
                    }
                }

                // This falls back to the main partner when there is no distinct invoice partner or
                // the contact lookup returned null. The retailer code is read only on this path.
                if (retailerRow == null) {

                    RetailerDB retailerDB = new RetailerDB(mContext);
                    retailerRow = retailerDB.select(orderObj.getM2ORecord("partner_id").getID());
                    partnerInvID = orderObj.getM2ORecord("partner_id").getID();
                    if (retailerRow.hasField("code"))
                        retailerCode = retailerRow.getString("code");
                }

                // Names over 25 characters are wrapped every 25 characters. Shorter names get a
                // single trailing break, so the address lines always start on a new line.
                if (retailerRow.getString("name").length() > 25) {
                    retailerDetails = htmlWrapped(retailerRow.getString("name"));
                } else {
                    retailerDetails = TextUtils.htmlEncode(retailerRow.getString("name")) + "<br/>";
                }

                if (orderObj.hasField("tax_source"))
                    tcsValue = orderObj.getDouble("tax_source");

                if (retailerRow.hasField("street")) {
                    if (retailerRow.getString("street").contains(",")) {
                        // The commas are replaced after encoding, and htmlEncode output contains
                        // no commas, so each comma in the street becomes a line break.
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
                // Mobile is preferred over phone, and both are printed under the "Mobile" label.
                if (retailerRow.hasField("mobile"))
                    retailerDetails += "<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("mobile"));
                else if (retailerRow.hasField("phone"))
                    retailerDetails += "<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("phone"));
                if (retailerRow.hasField("email"))
                    retailerDetails += "<br/> Email : " + TextUtils.htmlEncode(retailerRow.getString("email"));
                if (retailerRow.hasField("gst_id"))
                    retailerDetails += "<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(retailerRow.getString("gst_id").toUpperCase());
                if (retailerRow.hasField("pan"))
                    retailerDetails += "<br/> PAN : " + TextUtils.htmlEncode(retailerRow.getString("pan").toUpperCase());

            }

            if (orderObj.hasField("supplier_id")) {
                DBtype = "distributor";
                DistributorDB distributorDB = new DistributorDB(context);
                OEDataRow distRow = distributorDB.select(distid);
                sellerRow = distRow;
                supplierID = distRow.getInt("id");

                // For type "S" the invoice supplier is compared with distid. For other types it is
                // compared with the id read from the distributor row.
                if (type.equalsIgnoreCase("S")) {
                    if (orderObj.hasField("inv_supplier_id")) {
                        if (!orderObj.getInt("inv_supplier_id").equals(distid)) {
                            sellerRow = new DistributorContactDB(mContext).select(orderObj.getInt("inv_supplier_id"));
                            DBtype = "contact";
                        }
                    }
                } else {
                    if (orderObj.hasField("inv_supplier_id")) {
                        if (!orderObj.getInt("inv_supplier_id").equals(supplierID)) {
                            sellerRow = new DistributorContactDB(mContext).select(orderObj.getInt("inv_supplier_id"));
                            DBtype = "contact";
                        }
                    }
                }

                // If the contact lookup returned null, the distributor row is used as the seller.
                if (sellerRow == null)
                    sellerRow = distRow;

                if (sellerRow.getString("name").length() > 25) {
                    supplierDetails = htmlWrapped(sellerRow.getString("name"));
                } else {
                    supplierDetails = TextUtils.htmlEncode(sellerRow.getString("name")) + "<br/>";
                }

                if (sellerRow.hasField("print_text")) {
                    printText = sellerRow.getString("print_text");
                }

                // This is the same tax_source read as in the partner block, so it only sets
                // tcsValue when the order has no partner_id.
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

            // The inv_no value in config_json overrides the po field, so this check must stay
            // after the po read.
            if (orderObj.hasField("config_json")) {
                JSONObject configJSON = new JSONObject(orderObj.getString("config_json"));
                if (configJSON.has("inv_no"))
                    poNumber = configJSON.getString("inv_no");
            }
            if (orderObj.hasField("grn"))
                grnNumber = orderObj.getString("grn");


            if (sellerRow.hasField("image_path")) {
                supplierImage = sellerRow.getString("image_path");
            }


        } catch (Exception e) {

            e.printStackTrace();
        }

        // totalTax is the sum of each tax percentage rounded to 2 decimals. For example, entries
        // 9.0 and 9.0 give 18.0, and 2.5 and 2.5 give 5.0. A null map leaves it at 0.
        if (taxes != null) {
            for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                double percentage = MathHelper.round(entry.getValue(), 2);
                totalTax += percentage;
            }
        }

  

        // This runs only after all fields above and totalTax are set, and htmltext is read right
        // after it.
        createHTMLNew();
        // The HTML is loaded with no base URL, encoded as UTF-8.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        setAdditionalMenuItems();
        setHasOptionsMenu(true);

        return mView;
    }

    /**
     * Splits text into 25-character chunks and HTML-encodes each chunk on its own, so an entity is
     * never cut in half. A break follows every full chunk: 60 characters give 25<br/>25<br/>10,
     * and 50 characters give 25<br/>25<br/>.
     */
    private static String htmlWrapped(String text) {
        StringBuilder sb = new StringBuilder();
        int len = text.length();
        for (int i = 0; i < len; i += 25) {
            sb.append(TextUtils.htmlEncode(text.substring(i, Math.min(i + 25, len))));
            if (i + 25 <= len)
                sb.append("<br/>");
        }
        return sb.toString();
    }

    /**
     * Encodes the text as a 300x300 QR code with a 4-module quiet zone and UTF-8 content, then
     * returns the PNG as Base64. Base64.DEFAULT inserts line breaks in long output. On
     * WriterException the fixed fallback string is returned instead.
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
     * Returns the 300x300 QR bitmap, or null if encoding fails, so callers must handle null.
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
     * Adds Share PDF, Share Image and Print to the fragment menu. Each action closes the menu only
     * if it completes without an exception.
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
                    // The job name joins the retailer code and invoice number. For example, code
                    // R001 and invoice 42 give "INV-R001-42".
                    String printJobName = "INV-" + retailerRow.getString("code") + "-" + invoicenumber;
                    PrintHelper.printHTML(context, browser, printJobName);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

  
}
