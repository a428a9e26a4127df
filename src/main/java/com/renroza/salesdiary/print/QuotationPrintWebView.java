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

// Fragment that builds a quotation as HTML, shows it in a web view and offers PDF, image and print sharing.
public class QuotationPrintWebView  extends BaseFragment{

    WebView browser;
    View mView;
    Context context;
    ArrayList<Products> productList;
    String salesman;
    String partner_name;
    int total_items_qty=0;
    Date orderdate;
    double taxpercent;
    Boolean containsPerUnitPrice= false;
    String total;
    String subtotal;
    ByteArrayOutputStream byteArrayOutputStream;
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

    String eSignedText = "";
    double totalTax = 0;

    String supplierImage = "";
    String companylogo = "";

    String deliverySign = "";
    String VerificationMode = "";
    String irn = "";
    private String IRN_html;
    /**
     * Default value used when no QR code is generated. GenerateBase64QRCode returns the same
     * string on failure.
     */
    String qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    String printText = "";
    String verifiedImage = "";

    double tcsValue = 0;

    String product_text = "";

    /**
     * Tax name to amount, kept sorted by name. The constructor replaces this map with the one
     * passed in.
     */
    TreeMap<String, Double> taxes = new TreeMap<String, Double>();
    TreeMap<String, Double> discount = new TreeMap<String, Double>();

    OEDataRow distributorRow=null;
    OEDataRow retailerRow=null;
    OEDataRow tempDistRow;
    OEDataRow sellerRow=null;
    String retailerDetails="";
    String shippingDetails="";
    String supplierDetails="";
    int supplierID=0;

    private PrintManager mgr=null;
    private boolean is_return = false;
    private String DBtype = "";
    private OEDataRow orderObj;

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

        // Math.abs drops the sign, so a negative total or subtotal is stored and printed as a
        // positive amount.
        this.total = "" + Math.abs(MathHelper.roundConfig(total).doubleValue());
        this.subtotal = "" + Math.abs(MathHelper.roundConfig(subtotal).doubleValue());
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;

        this.retailergst = retailergst;

        this.distid = distid;
        this.orderno = orderno;
        this.routename = routename;
        this.retaileraddress = retaileraddress;
        // context must be non-null when the fragment is constructed, since the print service is
        // fetched here.
        this.mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discount;
        this.vps_discount = vps_discount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.print_preview, container, false);
        // Dates in the printout use day/month/year.
        df = new SimpleDateFormat("dd/MM/yyyy");
        browser = (WebView) mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);

        try {

            orderObj = new QuotationDB(context).select(ordermid);
            is_return = (orderObj.getString("order_type").equalsIgnoreCase("return"));

            partnerInvID = 0;

            if (orderObj.hasField("customer_id")) {

                // A separate invoice partner is used only when partner_invoice_id differs from
                // customer_id. Type S looks it up in ContactDB and other types in
                // DistributorContactDB.
                if (orderObj.hasField("partner_invoice_id")
                        && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("customer_id").getID())) {
                    if (type.equalsIgnoreCase("S")) {
                        retailerRow =
                                new ContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                    }
                    else retailerRow =
                            new DistributorContactDB(mContext).select(orderObj.getInt("partner_invoice_id"));
                    partnerInvID = orderObj.getInt("partner_invoice_id");
                }

                if (orderObj.hasField("customer_id")) {
                    // Fallback order for the billing party: the invoice contact, then the
                    // retailer, then the project, each under customer_id.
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
                retailerRow = new LeadsDB(mContext)
                        .select(orderObj.getInt("lead_id"));
                partnerInvID = orderObj.getInt("lead_id");
            }

            if (retailerRow != null) {

                if (retailerRow.hasField("code"))
                    retailerCode = retailerRow.getString("code");

                // Names longer than 25 characters are wrapped so they fit the column. Shorter ones
                // get a single trailing break.
                if (retailerRow.getString("name").length() > 25)
                    retailerDetails = htmlWrapped(retailerRow.getString("name"));
                else
                    retailerDetails = html(retailerRow.getString("name")) + "<br/>";

                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }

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

                // Phone is shown only when mobile is absent. Both print under the "Mobile" label.
                if (retailerRow.hasField("mobile"))
                    retailerDetails = retailerDetails + "<br/> Mobile : " + html(retailerRow.getString("mobile"));
                else if (retailerRow.hasField("phone"))
                    retailerDetails = retailerDetails + "<br/> Mobile : " + html(retailerRow.getString("phone"));

                if (retailerRow.hasField("email")) {
                    retailerDetails = retailerDetails + "<br/> Email : " + html(retailerRow.getString("email"));
                }

                if (retailerRow.hasField("gst_id")) {
                    retailerDetails = retailerDetails + "<br/> "+ LabelConfigModel.TaxLabel +" : " + html(retailerRow.getString("gst_id").toUpperCase());
                }

                if (retailerRow.hasField("pan")) {
                    retailerDetails = retailerDetails + "<br/> PAN : " + html(retailerRow.getString("pan").toUpperCase());
                }
            }

            partnerShippingID = 0;
            // The billing text is already stored in retailerDetails, so retailerRow is cleared
            // before the shipping lookup. From here on it holds the shipping party, or null when
            // the order has no customer_id or the type is neither S nor P. The Print title reads
            // this row.
            retailerRow=null;

            if (orderObj.hasField("customer_id")) {
                // Shipping details are built only for types S and P.
                if (type.equalsIgnoreCase("s") || type.equalsIgnoreCase("p")) {

                    // A separate shipping partner is used only when partner_shipping_id differs
                    // from customer_id. Otherwise the customer itself is the shipping party.
                    if (orderObj.hasField("partner_shipping_id")
                            && !orderObj.getInt("partner_shipping_id").equals(orderObj.getM2ORecord("customer_id").getID())) {

                        if (type.equalsIgnoreCase("S")) {
                            retailerRow =
                                    new ContactDB(mContext).select(orderObj.getInt("partner_shipping_id"));
                        } else {
                            retailerRow =
                                    new DistributorContactDB(mContext).select(orderObj.getInt("partner_shipping_id"));
                        }

                        // If the contact lookup finds nothing, the same id is tried as a retailer.
                        if (retailerRow == null)
                                retailerRow =
                                new RetailerDB(mContext).select(orderObj.getInt("partner_shipping_id"));

                        partnerShippingID = orderObj.getInt("partner_shipping_id");

                    } else partnerShippingID = orderObj.getM2ORecord("customer_id").getID();

                    // Last resort: the customer record itself. It comes from RetailerDB for S or T
                    // and from DistributorDB otherwise.
                    if (retailerRow == null) {
                        if (type.equalsIgnoreCase("S") || type.equalsIgnoreCase("T"))
                            retailerRow =
                                    new RetailerDB(mContext).select(orderObj.getM2ORecord("customer_id").getID());
                        else
                            retailerRow =
                                    new DistributorDB(mContext).select(orderObj.getM2ORecord("customer_id").getID());

                        partnerShippingID = orderObj.getM2ORecord("customer_id").getID();
                    }



                    if (retailerRow.getString("name").length() > 25)
                        shippingDetails = htmlWrapped(retailerRow.getString("name"));
                    else
                        shippingDetails = html(retailerRow.getString("name")) + "<br/>";


                    // tax_source is read in each block. Every read takes the same field, so
                    // tcsValue ends up with that value whichever block runs.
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

            if (orderObj.hasField("supplier_id")) {
                DBtype = "distributor";
                OEDataRow distRow = new DistributorDB(context).select(distid);
                // With the van sales module installed, a type S order prints the distributor's
                // supplier as seller. Type P uses the order's own supplier, and other types use
                // the distributor itself.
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

                // For type T the seller is whatever row retailerRow holds at this point.
                if (type.equalsIgnoreCase("T"))
                    sellerRow = retailerRow;

                // supplierID is taken before any inv_supplier_id override. The comparison further
                // down therefore checks against the default seller's id, not the contact that
                // replaces it.
                supplierID = sellerRow.getInt("id");

                if (type.equalsIgnoreCase("S")) {
                    // For type S the invoicing supplier is compared with distid. For every other
                    // type it is compared with supplierID. When they differ, the seller becomes a
                    // distributor contact.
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

                // If the contact lookup returned nothing, the distributor row is the seller.
                if (sellerRow == null)
                    sellerRow = distRow;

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

            // inv_no from config_json, when present, replaces the po field read just above. This
            // is why it comes second.
            if (orderObj.hasField("config_json")) {
                JSONObject jsonObject = new JSONObject(orderObj.getString("config_json"));
                if(jsonObject.has("inv_no"))
                poNumber = jsonObject.getString("inv_no");
            }
            //GRN Number
            if(orderObj.hasField("grn")) {
                grnNumber = orderObj.getString("grn");
            }

            // This runs even when the order has no supplier_id, in which case sellerRow is still
            // null.
            if(sellerRow.hasField("image_path")){
                supplierImage = sellerRow.getString("image_path");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Each tax amount is rounded to 2 places before summing, so the total can differ from
        // rounding the sum. For example, 1.004 + 1.004 gives 1.00 + 1.00 = 2.00, not 2.01. This
        // loop sits outside the try, so taxes must not be null.
        for (Map.Entry<String, Double> entry : taxes.entrySet()) {
            double rounded = MathHelper.round(entry.getValue().doubleValue(), 2).doubleValue();
            totalTax += rounded;
        }

        createHTMLNew();
        // htmltext must be set by the call above. A null base URL means the page can refer only to
        // inline content.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing, and the result is
     * HTML-escaped.
     */
    private static String html(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Breaks a long name into 25-character pieces, each escaped and followed by a line break. For
     * example, a 60-character name gives "25<br/>25<br/>10". The last piece gets no break, so
     * callers add none either. A match skips any shorter run that ends at a line break, because
     * '.' does not match one. The skipped text is copied unchanged.
     */
    private static String htmlWrapped(String value) {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile(".{25}").matcher(value);
        int last = 0;
        while (m.find()) {
            sb.append(html(value.substring(last, m.start()))).append(html(m.group())).append("<br/>");
            last = m.end();
        }
        return sb.append(html(value.substring(last))).toString();
    }

    /**
     * Encodes the text as a 300x300 QR code with a 4-module quiet zone and UTF-8 text. It returns
     * the image as Base64 PNG. PNG ignores the quality argument, and Base64.DEFAULT inserts line
     * breaks in the output.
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
            qrCodeforPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
            e.printStackTrace();
        }

        return qrCodeforPrint;
    }

    /**
     * Returns null when encoding fails, so callers must check before use.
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

    private void setAdditionalMenuItems() {

        initMenuFragment();
        // The PDF title is the invoice number alone.
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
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
                    // The title reads the shipping row, as set above. A failure here is only
                    // logged, and the menu closes only on success.
                    String title = "INV-" + retailerRow.getString("code")+ "-" + invoicenumber;

                    PrintHelper.printHTML(context, browser, title);
                    closeMenuFragment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
