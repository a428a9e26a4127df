/*
 * Renders an order as an HTML bill of supply in a WebView and offers it as a PDF, an image or a
 * print job through menu buttons. The constructor copies the order values into fields.
 * createHTMLNew picks a logo, either from the company partner record or from a supplier record
 * refreshed from the server in an async task, and then calls constructHTMLNew. constructHTMLNew
 * sizes the columns from the tax and feature flags and concatenates the page, calling
 * fetchProducts in the middle for the item rows. fetchProducts also fills the shared subtotal and
 * total_items_qty that the totals section reads later in the same expression. Fields such as df,
 * time, browser, orderObj and retailerRow must hold values before the page is built or shared.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.sync.ODomain;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import android.text.TextUtils;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.main.ModulesConfig;
import android.graphics.Typeface;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.products.ProductsDB;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment that renders a bill of supply in a WebView and sends it to the print manager.
 * The constructor copies the incoming order data into the fields used for printing.
 */
/**
 * BillOfSupplyPrintWebView
 * Print preview of a bill of supply.
 */
public class BillOfSupplyPrintWebView extends BaseFragment {

    /**
     * Running totals for the printed page. fetchProducts sets total_items_qty back to zero on
     * entry, but it adds to subtotal without resetting it, so subtotal holds whatever it had plus
     * the price_subtotal of every untaxed item read since.
     */
    Double total_items_qty = 0.0, subtotal = 0.0;
    View mView;
    Context context;
    /**
     * taxpercent and vps_discount come straight from the constructor. constructHTMLNew rounds
     * vps_discount through MathHelper.roundConfig, but only as a standalone call.
     */
    double taxpercent, vps_discount;
    /**
     * Set to true in constructHTMLNew when feature_display_per_unit_price is installed.
     * fetchProducts reads it to add a net unit price cell to each item row.
     */
    Boolean containsPerUnitPrice = false;
    String orderno;
    String routename;
    String type;
    String email = "", phone = "", website = "", street = "", street2 = "", city = "", pin = "";
    String license = "", license2 = "", license3 = "";
    String htmllicense = "", htmllicense2 = "", htmllicense3 = "";
    /**
     * Column flags. In constructHTMLNew each true tax flag widens tableColspan by 2. In
     * fetchProducts each one adds a value cell and a blank cell per row. mrpPresent is set in
     * constructHTMLNew from the feature_display_mrp module check.
     */
    boolean cgstPresent = false, sgstPresent = false, igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false;
    String name, total, invoicenumber;
    private String IRN_html;
    String retaileraddress;
    String retailergst;
    String fssai;
    String gstn;
    /**
     * distid selects distributorRow in createHTMLNew. partnerShippingID and partnerInvID both
     * default to 0, so the Shipping column appears only after they are given different values.
     */
    int distid, partnerShippingID = 0, partnerInvID = 0;
    boolean companyRecord = false;
    /**
     * These three values fill the Outlet Code, PO and GRN cells, escaped through htmlText. The
     * empty defaults print as blank cells.
     */
    String retailerCode = "";
    String poNumber = "";
    String grnNumber = "";
    /**
     * Appended to the footer as raw markup without escaping, so it may carry HTML tags.
     */
    String eSignedText = "";
    double totalTax = 0;
    /**
     * Base64 image text for the supplier. While it is empty, createHTMLNew reloads the supplier
     * record before building the page. If companylogo is still empty at build time,
     * constructHTMLNew wraps this value as a PNG data URI.
     */
    String supplierImage = "";
    /**
     * A complete data URI used directly as the header logo's img src. The empty default gives an
     * image with an empty source.
     */
    String companylogo = "";
    String irn = "";
    // Fallback image returned when the QR code cannot be generated
    String qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    /**
     * Inserted raw into the disclaimer paragraph under the totals.
     */
    String printText = "";
    double tcsValue = 0;
    String product_text = "";
    /**
     * Tax amounts keyed by label. A TreeMap keeps the keys sorted, so fetchTaxesNew emits its rows
     * in key order.
     */
    TreeMap<String, Double> taxes = new TreeMap<String, Double>();
    TreeMap<String, Double> discount = new TreeMap<String, Double>();
    OEDataRow distributorRow = null;
    OEDataRow retailerRow = null;
    OEDataRow sellerRow = null;
    /**
     * Address blocks inserted into the Customer, Shipping and supplier cells without escaping, so
     * callers may embed markup such as line breaks.
     */
    String retailerDetails = "";
    String shippingDetails = "";
    String supplierDetails = "";
    /**
     * Id looked up in the table that DBtype selects when createHTMLNew refreshes the supplier
     * image.
     */
    int supplierID = 0;
    /**
     * The order header row. fetchProducts reads d_status, territory_id and id from it, and a null
     * value yields no item rows.
     */
    private OEDataRow orderObj;
    /**
     * Set in createHTMLNew and shared by both async callables. The first reads its id for the
     * server query, and the second copies the reloaded image fields into it.
     */
    OEDataRow tempDistRow;
    String salesman;
    String partner_name;
    Date time;
    String ordermid;
    ArrayList<Products> productList;
    /**
     * Reused each time a bitmap is compressed to PNG. Each use replaces it with a fresh stream, so
     * bytes from one image never mix into another.
     */
    ByteArrayOutputStream byteArrayOutputStream;
    /**
     * Formats the order date in the header. It has to be assigned before constructHTMLNew runs
     * because df.format(time) is called while the page string is built.
     */
    DateFormat df;
    String htmltext, htmlend;
    /**
     * Obtained from the context in the full constructor. It stays null when the no-argument
     * constructor is used.
     */
    private PrintManager mgr = null;
    private boolean is_return = false;
    /**
     * The view that receives the generated HTML. The same instance is passed to PrintHelper for
     * the PDF, image and print actions, so they act on whatever was last loaded into it.
     */
    WebView browser;
    /**
     * Chooses the table for the supplier lookup. "distributor", "contact" and "supplier" are
     * matched case-insensitively, and any other value, including the empty default, falls back to
     * DistributorDB.
     */
    private String DBtype = "";


    /**
     * Android recreates fragments through a public no-argument constructor. In that case every
     * field keeps its default and context is null until something else sets it.
     */
    public BillOfSupplyPrintWebView() {
    }

    /**
     * Copies the order data into fields. context must be non-null because the print service is
     * requested from it here. The discount map and the taxes map are stored as given.
     */
    public BillOfSupplyPrintWebView(ArrayList<Products> productList, String salesman, String partner_name, Date time, String ordermid, double taxpercent, Context context, String type, String total, String orderid, TreeMap<String, Double> taxes, String invoicenumber, String retailergst, int distid, String orderno, String routename, String retaileraddress, TreeMap<String, Double> discount, double vps_discount) {
        this.productList = productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.time = time;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        // Rounds through MathHelper.roundConfig and then drops the sign, so a negative total
        // prints with the same digits as its positive counterpart.
        this.total = "" + Math.abs(MathHelper.roundConfig(total).doubleValue());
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
     * Encodes DocNo as a 300 by 300 QR code with UTF-8 text, renders it to a bitmap with
     * BarcodeEncoder and returns the PNG bytes as Base64 text. Only a WriterException is caught,
     * and it returns the qrCodeForPrint field instead.
     */
    private String GenerateBase64QRCode(String DocNo) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The margin is counted in QR modules, so the code keeps a four-module quiet border
            // inside the 300 pixel image.
            hints.put(EncodeHintType.MARGIN, 4);
            BitMatrix bitMatrix = multiFormatWriter.encode(DocNo, BarcodeFormat.QR_CODE, 300, 300,hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The quality argument is ignored by Android for lossless PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            // Base64.DEFAULT inserts line breaks into the encoded text, unlike Base64.NO_WRAP.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return qrCodeForPrint;
    }

    /**
     * Registers the three sharing actions. initMenuFragment has to run before any AddMenuButton
     * call. Each handler catches every exception and only prints its stack trace. Because
     * closeMenuFragment comes after the work, a failing action leaves the menu open.
     */
    private void setAdditionalMenuItems() {
        initMenuFragment();
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // An empty invoice number is replaced in the field itself, so later actions
                    // see the new value. For example, with retailer code "R12" the PDF becomes
                    // "BOS-R12", and a later Print job is named "BOS-R12-BOS-R12". A null
                    // invoicenumber or retailerRow throws here, and the catch below swallows it.
                    if(invoicenumber.equalsIgnoreCase("")){
                        invoicenumber = "BOS-"+retailerRow.getString("code");
                    }
                    // Turns the current WebView content into a PDF named after the invoice number.
                    PrintHelper.createPDF(context, browser, invoicenumber);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Shares the current WebView content as an image. This action does not depend
                    // on invoicenumber or retailerRow.
                    PrintHelper.shareResultAsImage(context, browser);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The job name joins the prefix, the retailer code and the invoice number. For
                    // example, code "R12" and invoice "INV7" give "BOS-R12-INV7".
                    String jobName = "BOS-"+retailerRow.getString("code")+"-"+invoicenumber;
                    PrintHelper.printHTML(context, browser, jobName);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Collects the logos and then builds the page. The company logo comes first: the partner of
     * the first ResCompanyDB row is looked up in SupplierDB. If supplierImage is empty, the
     * supplier record is refreshed from the server in an async task, and constructHTMLNew runs
     * when that task completes. Otherwise constructHTMLNew runs at once. Every path ends in
     * exactly one constructHTMLNew call, apart from a failure inside the completion callable
     * before it reaches that call.
     */
    private void createHTMLNew(){
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ResCompanyDB db = new ResCompanyDB(context);
            // get(0) assumes at least one company row. An empty result throws, and the catch below
            // leaves companylogo unchanged.
            OEDataRow row = db.select().get(0);
            int partner_id = row.getM2ORecord("partner_id").getID();
            SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow companyPartnerRow = supplierDB.select(partner_id);
            // The company partner may have no image field. In that case, or when the decoded
            // bitmap is null, companylogo keeps its previous value.
            if (companyPartnerRow.hasField("image")) {
                String imgStr = companyPartnerRow.getString("image");
                Bitmap icon_bitmap = Base64Helper.getBitmapImage(context, imgStr);
                if (icon_bitmap != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    // Re-encodes the decoded image as PNG at quality 80, which PNG ignores, so the
                    // data URI always matches its image/png type.
                    icon_bitmap.compress(Bitmap.CompressFormat.PNG, 80,
                            byteArrayOutputStream);
                    byte[] byte_arr_company = byteArrayOutputStream
                            .toByteArray();
                    companylogo = "data:image/png; base64,"
                            + Base64.encodeToString(byte_arr_company, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A failed lookup is only logged, and distributorRow stays as it was, possibly null.
            distributorRow = new DistributorDB(context).select(distid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a supplier image, load it from the server first, then build the HTML
        if (supplierImage.equalsIgnoreCase("")) {
            // The fresh empty row stays in place if the select below throws, so the catch path
            // builds the page without a supplier image.
            tempDistRow = new OEDataRow();
            try {
                OEDatabase db;
                // Chooses the local table for supplierID. The row read here supplies the id used
                // for the server query in the first callable.
                if (DBtype.equalsIgnoreCase("distributor")) {
                    db = new DistributorDB(mContext);
                    tempDistRow = db.select(supplierID);
                } else if (DBtype.equalsIgnoreCase("contact")) {
                    db = new DistributorContactDB(mContext);
                    tempDistRow = db.select(supplierID);
                } else if (DBtype.equalsIgnoreCase("supplier")) {
                    db = new SupplierDB(mContext);
                    tempDistRow = db.select(supplierID);
                } else {
                    db = new DistributorDB(mContext);
                    tempDistRow = db.select(supplierID);
                }

                // The anonymous callables can only capture an effectively final variable, and db
                // is assigned in several branches, so it is copied here.
                final OEDatabase finalDb = db;
                // The first callable fetches from the server and the second consumes the result.
                // getActivity() must be non-null, so the fragment has to be attached when
                // createHTMLNew runs.
                BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                ODomain domain = new ODomain();
                                // Restricts the server fetch to the single record whose id matches
                                // the locally selected row.
                                domain.add("id", "=", tempDistRow.getInt("id"));
                                OEHelper oe = finalDb.getOEInstance();
                                try {
                                    // Server errors are only logged, so the completion callable
                                    // still runs and falls back to whatever image the local row
                                    // already had.
                                    oe.LazyLoadFromServer(domain, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    if (tempDistRow != null) {
                                        // The row is selected again after the server fetch,
                                        // because tempDistRow still holds the values read before
                                        // the refresh.
                                        OEDataRow tdistRow = finalDb
                                                .select(tempDistRow.getInt("id").intValue());
                                        tempDistRow.put("image",
                                                tdistRow.getString("image"));
                                        tempDistRow.put("image_path",
                                                tdistRow.getString("image_path"));

                                        // Image text of 100 characters or fewer counts as missing,
                                        // and a toast is shown instead. For example, an empty
                                        // string or a short placeholder value gives the "Logo not
                                        // available" toast.
                                        if (null != tempDistRow.getString("image")
                                                && tempDistRow.getString("image").length() > 100) {
                                            // supplierImage is set before decoding. From here on,
                                            // a later createHTMLNew skips the server refresh, and
                                            // constructHTMLNew may fall back to this raw text.
                                            supplierImage = tdistRow.getString("image");

                                            final String image_to_render = supplierImage;

                                            // If decoding returns null, the compress call below
                                            // throws. The catch then keeps the previous
                                            // companylogo, and constructHTMLNew falls back to
                                            // supplierImage only while companylogo is empty.
                                            Bitmap icon_sup_bitmap = Base64Helper.getBitmapImage(context, image_to_render);
                                            byteArrayOutputStream = new ByteArrayOutputStream();
                                            icon_sup_bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                            byte[] byte_arr_dist = byteArrayOutputStream
                                                    .toByteArray();
                                            companylogo = "data:image/png; base64,"
                                                    + Base64.encodeToString(byte_arr_dist, 0);
                                        } else {
                                            Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Sits outside the try block, so the page is built after every
                                // completed refresh, whether or not an image was found.
                                constructHTMLNew();
                                return null;
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                // A synchronous failure, such as a failed select, builds the page immediately
                // without waiting for any image.
                constructHTMLNew();
            }
        } else {
            // supplierImage is already known, so no server call is needed.
            constructHTMLNew();
        }
    }

    /**
     * String.valueOf turns null into the text "null", and htmlEncode then escapes the HTML special
     * characters. For example, "A&B" becomes "A&amp;B" and a null salesman prints as "null". Only
     * some fields go through this; the address blocks, printText and eSignedText are inserted raw.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the whole bill of supply as one HTML string in htmltext and loads it into browser.
     * The column widths and optional columns depend on the module checks and tax flags evaluated
     * first. The item rows come from fetchProducts, which is called inside the concatenation.
     */
    private void constructHTMLNew() {

        // Falls back to the raw supplier image only when no logo was produced. The Base64 text is
        // then assumed to be PNG data.
        if (companylogo.equalsIgnoreCase("") && !supplierImage.equalsIgnoreCase(""))
            companylogo = "data:image/png; base64," + supplierImage;

        String customerDetailHeader = "", customerDetailHTML = "";

        // With both ids at their default of 0 they are equal, so only the Customer and supplier
        // columns are printed.
        if (partnerInvID != partnerShippingID) {
            customerDetailHTML = "	<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">" + shippingDetails + "</p></td>\n";
            customerDetailHeader = "	<td class=\"trb td4\"><p class=\"ps ft2\">Shipping</p></td>\n";
        }

        // the rounded total is computed but not shown on this print
        if (orderObj != null && orderObj.hasField("tax_source"))
            MathHelper.roundConfig( (orderObj.getDouble("amount_total") + orderObj.getDouble("tax_source")) + "");
        else if (orderObj != null) MathHelper.roundConfig( orderObj.getDouble("amount_total") + "");

        String taxHeading;
        String mrpRowHead = "";
        String netRate = "";

        // Seven base columns. Each present tax type adds 2, one value cell and one blank cell per
        // row, and MRP adds 1. The count only sets the td10 width to 80% divided by one less than
        // the total. For example, CGST and SGST present with MRP installed gives 7 + 2 + 2 + 1 =
        // 12, so each td10 is calc(80%/11). With no flags it is calc(80%/6).
        int tableColspan = 7;

        // Adds a blank cell to the top header row for the MRP column that mrpRowHead labels in the
        // second header row.
        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
            taxHeading = "	<td class=\"tr10 td10\"></td>\n";
        } else
            taxHeading =
                    "";

        // containsPerUnitPrice is set here, before fetchProducts runs inside the concatenation
        // below, so the item rows and the Net Unit Price header stay in step.
        if (ModulesConfig.IsInstalled("feature_display_per_unit_price", context)) {
            containsPerUnitPrice = true;
            netRate = "	<td class=\"tr10 td10\">Net Unit Price</td>\n";
            taxHeading += "	<td class=\"tr10 td10\"></td>\n";
        } else
            taxHeading += "";

        if (cgstPresent)
            tableColspan += 2;
        if (sgstPresent)
            tableColspan += 2;
        if (igstPresent)
            tableColspan += 2;
        if (cessPresent)
            tableColspan += 2;
        if (vatPresent)
            tableColspan += 2;
        if (taxPresent)
            tableColspan += 2;
        // The same MRP module check is repeated. mrpPresent, set here, makes fetchProducts emit an
        // MRP cell in each item row.
        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
            tableColspan++;
            mrpPresent = true;
            mrpRowHead = "	<td class=\"tr10 td10\">MRP</td>\n";
        }
        // the rounded discount is computed but not shown on this print
        MathHelper.roundConfig( vps_discount + "");

        // Java evaluates this concatenation left to right, so fetchProducts runs before the totals
        // section reads subtotal and total_items_qty. Moving the totals ahead of the item rows
        // would print values from before this build. df.format(time) fails on a null df or time.
        // Total Qty prints the absolute value of the summed quantity. Amount In Words spells out
        // the rounded subtotal through PrintHelper.
        htmltext = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "<style type=\"text/css\">\n" +
                "\n" +
                "body {margin-top: 0px;margin-left: 0px;}\n" +
                "\n" +
                "#page_1 {position:relative; overflow: hidden;margin: 16px 0px 0px 16px;padding: 0px;border: none;width: 804px;}\n" +
                "#page_1 #id1_1 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border: 1px solid black;height: 200px;width: 802px;overflow: hidden;}\n" +
                "#page_1 #id1_2 {border:none;margin: 17px 0px 0px 0px;padding: 0px;border:none;width: 804px;overflow: hidden;}\n" +
                "#page_1 #id1_2 #id1_2_1 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 298px;overflow: hidden;}\n" +
                "#page_1 #id1_2 #id1_2_2 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 255px;overflow: hidden;}\n" +
                "#page_1 #id1_2 #id1_2_3 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 448px;overflow: hidden;}\n" +
                "#page_1 #id1_3 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 804px;overflow: hidden;}\n" +
                "#page_1 #id1_3 #id1_3_1 {float:left;border:none;margin: 0px 0px 0px 0px;padding: 0px;border:none;width: 804px;overflow: hidden;}\n" +
                "#page_1 #id1_3 #id1_3_2 {float:left;border:none;margin: 3px 0px 0px 0px;padding: 0px;border:none;width: 450px;overflow: hidden;}\n" +
                "#page_1 #id1_4 { margin: 0px 0px 0px 0px;padding: 0px;width: 802px;overflow: hidden;}\n" +
                "#page_1 #id1_5 {border:none;margin: 1px 0px 0px 0px;padding: 0px;border:none;width: 698px;overflow: hidden;}\n" +
                "\n" +
                "#page_1 #p1dimg1 {border-left: #000000 1px solid;position:absolute;top:0px;left:600px;z-index:-1;width:200px;height:200px;}\n" +
                "#page_1 #p1dimg1 #p1img1 {width:200px;height:200px;}\n" +
                "#page_1 #p1dimg2 {position:absolute;top:103px;left:100px;z-index:-1;width:100px;height:100px;}\n" +
                "#page_1 #p1dimg2  {width:100px;height:100px;} #p1img2 {position:absolute;left:2px;top:2px;}\t\n" +
                "#p1img2 {padding:2px,2px,2px,2px; width:auto; height:60px;max-width : 250px}\n" +
                "\n" +
                ".plainLine{width : 802px;border : #000000 1px solid;}\n" +
                ".bottomLogo{ width:auto; max-width : 100px;height:20px;position: relative;top: 5px;}\n" +
                ".bottomFloat{float : right}\n" +
                ".surroundBorder {border : #000000 1px solid;}\n" +
                "\n" +
                ".ft1{font: bold 25px 'Arial';line-height: 30px;}\n" +
                ".ft2{font: bold 12px 'Arial';line-height: 15px;}\n" +
                ".ftdisclaimer{font: 12px 'Arial';}\n" +
                ".ft4{font: 12px 'Arial';line-height: 15px;}\n" +
                ".ft7{font: 1px 'Arial';line-height: 4px;}\n" +
                ".ft8{font: 12px 'Arial';line-height: 14px;}\n" +
                "\n" +
                ".p1{text-align: center;width: 100%;margin-top: 91px;margin-bottom: 0px;}\n" +
                ".p2{text-align: left;margin-left: 4px; margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".ps{text-align: center;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".pIRN{text-align: left;vertical-align: bottom; padding-left:2px}\n" +
                ".p10{text-align: left;margin-top: 1px;margin-bottom: 0px;}\n" +
                ".p12{text-align: left;padding-left: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p24{text-align: right;padding-right: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".pBottomText{text-align: left;margin-top: 19px;margin-bottom: 0px;margin-left: 4px;}\n" +
                ".pDisclaimerText{vertical-align: center;}\n" +
                "\n" +
                ".td0{padding: 0px;margin: 0px;width: 225px;vertical-align: bottom;}\n" +
                ".td1{padding: 0px;margin: 0px;width: 82px;vertical-align: bottom;}\n" +
                ".td2{padding: 0px;margin: 0px;width: 172px;vertical-align: bottom;}\n" +
                ".td3{padding: 0px;margin: 0px;width: 76px;vertical-align: bottom;}\n" +
                ".td4{padding: 0px;margin: 0px;width: 204px;vertical-align:center;background: #f9f9f9;}\n" +
                ".tdaddress{border-left: #000000 1px solid;border-right: #000000 1px solid;border-bottom: #000000 1px solid;margin: 2px,0px,2px,2px;width: 204px;vertical-align:top;background: #f9f9f9;}\n" +
                ".tdOCode{padding: 0px;margin: 0px;width: 204px;vertical-align:top;}\n" +
                ".td5{padding: 0px;margin: 0px;width: 30px;vertical-align: bottom;}\n" +
                ".td6{padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;}\n" +
                ".td7{padding: 0px;margin: 0px;width: 195px;vertical-align: bottom;}\n" +
                ".td8{padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;background: #f9f9f9;}\n" +
                ".td9{padding: 0px;margin: 0px;width: 142px;vertical-align: bottom;}\n" +
                ".tdProdName{padding-left: 4px;margin: 0px;" + "width : 20%; vertical-align: center;}\n" +
                ".td10{padding: 2px;text-align: center;margin: 0px;" + "width : calc(80%/" + (tableColspan - 1) + ");" + " vertical-align: center;}\n" +
                ".td11{padding: 0px;margin: 0px;width: 93px;vertical-align: bottom;}\n" +
                ".td12{padding: 0px;margin: 0px;width: 41px;vertical-align: bottom;}\n" +
                ".td13{padding: 0px;margin: 0px;width: 37px;vertical-align: bottom;}\n" +
                ".td14{padding: 0px;margin: 0px;width: 47px;vertical-align: bottom;}\n" +
                ".td15{padding: 0px;margin: 0px;width: 74px;vertical-align: bottom;}\n" +
                ".td16{padding: 0px;margin: 0px;width: 50px;vertical-align: bottom;}\n" +
                ".td17{padding: 0px;margin: 0px;width: 62px;vertical-align: bottom;}\n" +
                ".td18{padding: 0px;margin: 0px;width: 56px;vertical-align: bottom;}\n" +
                ".td19{padding: 0px;margin: 0px;width: 46px;vertical-align: bottom;}\n" +
                ".td20{padding: 0px;margin: 0px;width: 66px;vertical-align: bottom;}\n" +
                ".td21{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 142px;vertical-align: bottom;}\n" +
                ".td22{border-bottom: #aaa 1px solid;padding: 0px;margin: 0px;width: 40px;vertical-align: bottom;}\n" +
                ".td23{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 93px;vertical-align: bottom;}\n" +
                ".td24{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 41px;vertical-align: bottom;}\n" +
                ".td25{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 37px;vertical-align: bottom;}\n" +
                ".td26{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 47px;vertical-align: bottom;}\n" +
                ".td27{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 74px;vertical-align: bottom;}\n" +
                ".td28{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 50px;vertical-align: bottom;}\n" +
                ".td29{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 62px;vertical-align: bottom;}\n" +
                ".td30{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 56px;vertical-align: bottom;}\n" +
                ".td31{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 46px;vertical-align: bottom;}\n" +
                ".td32{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 66px;vertical-align: bottom;}\n" +
                ".td33{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 142px;vertical-align: bottom;}\n" +
                ".td34{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 40px;vertical-align: bottom;}\n" +
                ".td35{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 93px;vertical-align: bottom;}\n" +
                ".td36{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 41px;vertical-align: bottom;}\n" +
                ".td37{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 37px;vertical-align: bottom;}\n" +
                ".td38{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 47px;vertical-align: bottom;}\n" +
                ".td39{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 74px;vertical-align: bottom;}\n" +
                ".td40{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 50px;vertical-align: bottom;}\n" +
                ".td41{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 62px;vertical-align: bottom;}\n" +
                ".td42{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 56px;vertical-align: bottom;}\n" +
                ".td43{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 46px;vertical-align: bottom;}\n" +
                ".td44{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n" +
                ".td45{padding: 0px;margin: 0px;width: 49px;vertical-align: bottom;}\n" +
                ".td46{padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n" +
                ".td47{padding: 0px;margin: 0px;width: 97px;vertical-align: bottom;}\n" +
                ".td48{padding: 0px;margin: 0px;width: 65px;vertical-align: bottom;}\n" +
                ".td49{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 97px;vertical-align: bottom;}\n" +
                ".td50{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 65px;vertical-align: bottom;}\n" +
                "\n" +
                ".tr0{height: 22px;border-right : 1px solid black;}\n" +
                ".trtax{height: 22px}\n" +
                ".trsubtotal{height: 22px;border-top : 1px solid black;}\n" +
                ".tr1{height: 17px; border-bottom : 1px solid black;border-right : 1px solid black;}\n" +
                ".tr2{height: 20px;}\n" +
                ".tr3{height: 18px;}\n" +
                ".tr4{height: 19px;}\n" +
                ".trb{height: 19px; border: 1px solid black;}\n" +
                ".tr5{height: 16px;}\n" +
                ".tr6{height: 29px;}\n" +
                ".tr7{height: 31px;}\n" +
                ".tr8{height: 15px;}\n" +
                ".tr9{height: 2px;}\n" +
                ".tr10{height: 23px;font: bold 12px 'Arial';}\n" +
                ".tr11{height: 4px;}\n" +
                ".tr12{height: 14px;font: 12px 'Arial';}}\n" +
                ".tr13{height: 6px;}\n" +
                ".tr14{height: 7px;}\n" +
                ".tr15{height: 8px;}\n" +
                ".tr16{height: 9px;}\n" +
                "\n" +
                ".t0{width: 600px;margin-top: 48px;font: bold 12px 'Arial';border-top : 1px solid black; border-bottom : 1px solid black;}\n" +
                ".t1{width: 100%;font: 12px 'Arial';}\n" +
                ".t2{width: 804px;font: 12px 'Arial';}\n" +
                ".t3{width: 162px;align: right; margin-top: 7px;font: 12px 'Arial';float: right;}\n" +
                "\n" +
                "</style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "<div id=\"page_1\">\n" +
                "<div id=\"p1dimg1\">\n" +
                "<img src=\"data:image/jpg;base64,"
                + qrCodeForPrint + "\" id=\"p1img1\"></div>\n" +
                "<div id=\"p1img2\">\n" +
                "<img src=\"" + companylogo + "\"   id=\"p1img2\"></div>\n" +
                "\n" +
                "<div id=\"id1_1\">\n" +
                "<table>\n" +
                "<tbody><tr>\n" +
                "<td></td>\n" +
                "<td class=\"p1 ft1\">BILL OF SUPPLY</td>\n" +
                "<td></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t0\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Invoice No:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Order Date:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Salesperson:</p></td>\n" +

                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(invoicenumber) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + df.format(time) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(salesman) + "</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Order reference:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\">Beat:</p></td>\n" +
                "	<td class=\"tr0 td2\"><p class=\"p2 ft2\"></p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(orderno) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\">" + htmlText(routename) + "</p></td>\n" +
                "	<td class=\"tr1 td2\"><p class=\"p2 ft4\"></p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</div>\n" +
                "<div id=\"id1_3\">\n" +
                "<div id=\"id1_3_1\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t1\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"trb td4\"><p class=\"ps ft2\">Customer</p></td>\n" +
                customerDetailHeader +
                "	<td class=\"trb td4\"><p class=\"ps ft2\">" + LabelConfigModel.SupplierLabel + "</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">" + retailerDetails + "</p></td>\n" +
                customerDetailHTML +
                "	<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">" + supplierDetails + "</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</div>\n" +
                "</div>\n" +/* outlet code, PO and GRN table */
                "<div class=\"surroundBorder\">\n<br>\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t1\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft2\">Outlet Code</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft2\">PO</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft2\">GRN</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft4\">" + htmlText(retailerCode) + "</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft4\">" + htmlText(poNumber) + "</p></td>\n" +
                "	<td class=\"tr4 tdOCode\"><p class=\"p2 ft4\">" + htmlText(grnNumber) + "</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<br>\n" +
                "</div>\n" +
                
                "<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                "<tbody><tr>\n" +
                "	<td class=\"tr10 tdProdName\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                "	<td class=\"tr10 td10\"></td>\n" +
                taxHeading +
                "	<td class=\"tr10 td10\"></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr10 tdProdName\">Product</td>\n" +
                mrpRowHead +
                "	<td class=\"tr10 td10\">HSN</td>\n" +
                "	<td class=\"tr10 td10\">Qty</td>\n" +
                "	<td class=\"tr10 td10\">UOM</td>\n" +
                "	<td class=\"tr10 td10\">Price</td>\n" +
                netRate +
                "	<td class=\"tr10 td10\">Total</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "</tr>\n" +

                fetchProducts() +

                "<tr>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "</tr>\n" +

                "</tbody></table>\n" +
                "\n" +
                "<br>\n" +
                "\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t3\">\n" +
                "<tbody>\n" +
                "<tr>\n" +
                "	<td class=\"trsubtotal td47\"><p class=\"p2 ft4\">Total</p></td>\n" +
                "	<td class=\"trsubtotal td48\"><p class=\"p24 ft4\">" + MathHelper.roundConfig( subtotal + "") + "</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +

                "<p class=\"pBottomText ft2\">Total Qty: <span class=\"ft4\">" + Math.abs(total_items_qty.doubleValue()) + "</span></p>\n" +
                "<p class=\"pBottomText ft4\"><span class=\"ft2\">Amount In Words: </span>" + PrintHelper.convertToIndianCurrency("" + MathHelper.roundConfig( subtotal + "")) + "</p>\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "<div class = \"plainLine\">\n" +
                "<p class=\"pDisclaimerText ftdisclaimer\">" + printText + "</p>\n" +
                "<div>\n" +
                "\n" +
                "\n" +
                "<p class=\"ftdisclaimer\">This is computer generated, No signature is required.</p>" +

                "<div class = \"plainLine\" style = \"height : 80px;\">\n" +
                "<p style = \"display : inline\"> created by </p>\n" +
                "<img class = \"bottomLogo\" src = \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAALMAAAAmCAYAAACPv6oDAAAACXBIWXMAAAsSAAALEgHS3X78AAAKi0lEQVR4nO1dzXXbuBb+kpMCMBU8oILIbCB0BWNXMNQCa0sVWKpA0hoL0RVYqcBMAzKnAjIVBB3MW+BCAimAv7L98obfOTqWSBC4BC7uP+lP6ACmFAPwCCAGMKPDGkAO4DuAg5ay7NLXhAlvhU9tDZhSdwD2AFhL0xTAemLqCR+FRmZmSs0AvPboTwNYainTETRNmDAIn1vOb3r2xwDsmVL7gfRMmDAYbcwcD+w3YUr13QgTJoxCGzOPwYLs7QkT3gVtNvM/I/vXAISWUo/s510gIj7DpaNbFsey/AByPgTkJzEtZfbRtPTFl5bzGYabGoBhjAWAVdcLRMQ5AA4TAmQ4hwB1cSzzEbR0wQaX97tGD/p/Z5BpuKDvmZby9oNJ6oU2Zl5jHDMDwAM6MIOI+ILa8oY2GmaDPRXH8jCSrt8WPTVmTp8fHaJMrlkY96Pq49FoM5Oq2Y4cgzXZziLiMxHxVxipyNv6gpnwZxHxQkQ8GUnbvwEzAAlMlOkXU2rR0LZ8F4reCK0OoJZyifEMPfMdFBFnAF5C51vAAezJLJnQDQzAhin1QlndOpYwmi8DcP+OdF0FbWYGAMPQTKnvMJlAPmCcb4HjG7RnFpuQ/ZucswBuQ84aOXMzAH+hajbEAF6YUreuc66lzAH8Vnayi07MDJxMDsGUSnA5Ob1BUjkJnN7C1HwAZvN8o/F4rd16DA3/7yDmzAGkTKkYVWE0g9GKNx9C3BugMzNbkBPhm5y+CJkW2+JYLmvHUgAQEY9xLnjKimOZ+ToQEb+D2QAzos+lMYNZ4N0YqU6b8Q7AnzhHX0B9lwB+AEiLYxkMS9L9WMHg0nhy2opjmQ6l0YWWMmNK3aBq1s2YUist5QoAaE1jOlf6HEamFPfQa2nO6mFYptTK+Zna2h3q5w5GM6eoCrYDbcRG1OjVX5wTDOYm8y5x4cDkvCmIeTNiggqIuRYwzMEbuonpsxAR922cVpDjGTKRrGq/A/AoIr6sMyTR+oywdrN9JCLiG5iNt+pLZx1aSs2UugVQOLQ/MKW2tOYxjLAAzKY/0U0a+QHNa62ZUmstpetjPTrfM6aUhpm7xD0OIxRs31/RzWbfONekn4nQDYBfMIz5q2sqmiZg3qVtDyQkWYMojqVPKj/Sh/cYa0HM0hki4nt0qyIEtdl7oi4v6G6mMQAPtAFGg9bM3cBWw/gHV4ozpV5g7rlNaFkHMzSn1uFPPOd2zvc7ktzhgcx5l57dZ9px9XDNoh7CYUolFNr5hylV0HXWLkubBoZRuXWE1AjDOfS26BGt2LU38WJBmb9WUCw8GTDG3moTYuy+mmzXZK70BZkPbn9/NrQtcWkCLWEcRfvZ1vpbkAlQxyOq957B+D0lgEOtjyR4AwYPLk1ayvwzjFpubOypaeYwcUtLsI9ZXVwwLi1O2nANh1EjhYj4q4j4pomxyf51+0thtIad8DnM5PkQmoMTaOxHz6kSwH1xLD8Vx/ITjeXbqPbar55za+f6P2q0aowPjfrgJp3aNtcc5p5utZQ3WsqtljJzPpa5XWb0zakd5wDgDy3lrZZypaUsSWOkLde7cLXJDmh2ADlTKqYoRhPDZ2gPtmeB40uc7cMm2DYLEfEMZvF9fT4B+AnjRPokWSoi7lPxXSRlgkvTQgO4cccqjmUmIn4LUwfOnbYxbQjfWO71dlFT0hj8mlLZwU/nO29qSDzQGPXQUuZMqQPOEjXUZ6qlDJmmO5ytBJf/KiDhavvXoI35GWF1D5wnPmSvdbHjDiGHkhbpFu1miosYwIuI+MrTX1Ycy1XL4j/1GMuFTxUvfWPRMd84MfzzvRERfxYRT1zbuDiW+W+Wtv+75XyJqr1eAZk07v2GhKi7Fif++gJjItRtZgurEn/A77C4seAQvjecsws/FxFfw0h6d9c14VFEvPRECmJUPeM6hjpSvv6+NZg+//Ec4wgv+B199iLiB9CzlW8klQehISxn4btnF0HB5uAJZxMiYUot3Wso6pY47U++0hct5YHCJb5FTphSaxibrc4gOUy8mcFvSwKOCmgD2bxLAEtSrzHMzmwyATY4x6Dbwl1vgaRn+6/FsVyJiLclnSxjb0TE528knV3GK5saUibRV1HYF22+FYgfS5w3TIKqz+Dayrkbj7a1GWlD/880yA1M7G8N4J5+AybUwv2XIh1Sy0zqdVscyxsAooE+JiIeOzUecd+x3hlWYNyjm1NnIzvJG9DiMkUWJMAw8rXmtisvuJGph9q5h0C7kwPoGt51zAC8krg/gCQtheba4rqN4TKqlps31SmTxJ6LiP+EXwNwVDNwFtaR+htVyWOlzDWQo/sCASSZyHRYiojvYJiqVQOJiF/N5KCwq6uJmySmmxwqYYRZRSI6/cYwjD8WKc5rdHIEa7HlC63/BTCGN1MqRVhtcgDPTCnA3BDvQlDTawcoMTID8Coivu6Q4crgZ2YGfyGTVz2PSD7kuGS4vDiWg5NGtFG3ALZke9/BX9PNaOxs6FinjgxDuPPoTVs7bWPn0G3LqyT4GNosKFOZ4syPf8HcuyuVL+xvtwR0iW5ShnehBw1eK8El7NFJkoSYra5uLHL47f3QvbTGlAPIPMeC2UoRcSYifpH9ExHnFDeP3ePFsSzJtBJojjANBjHnM6rz1bRO3P3R4Z0ooerIIXC1ekK+2UVs2cWJmYnLr1WFtmuylWkh49phDqNafomIv1CSZEV/C/hTrhphVV9JAVvmCvTTBSGT6ZmYNqZxYsoUvoKK4msMbbNgL3SfSZ1OjCuL9YLMwldUtUtKpmMIlXltSjFT/8lgAusDnyv+LJ5x3lxeM6eSNNFSbplSbfZbG3JbhdWAuMP5tjYApXlFxH/gkknvYBIVVnKPuScUx7IUEd/C71skMFI6dPmezmWoLnhMnz09ElYG6NShCkGYyrfQuNYE84U7c7RoT0qElM61z0ypuctIxOAPCPtcY7CDyTwDVX7wChZfBnCOfm8xqqO1Co3CUxpGSg22YR07Ow30xXDFCEdxLJctddghWA3SpBWaNlyTxhzizG4pBd0FO2cMGwwocfaduNM2FOIdBC1lSkVLbp/BcO/FY1O064aaG9uuj6gXx3ILE3Zbo19EADBO0+mJCCeT2NaPxsg6B3L4+sxPBpPyzume79HvWbslXXcNZDBOXOeyVyrnrI/PcZk8yVCtoIz7k+dFXQoHEy/e2gwt5YopZZ/u6Iq8zyQBJyZckfq+Q/iJEoCKvxEoqi+OZS4ifoNz8b7bRwmzm3fwS8C89teFb6yViHiKc3F+HKD1qR52pAjLoZapDF0feoAg8xwLQcOE3rq8qbV0+j7R7Tw2V3+QIKdrnijZ4Yu4uL+HhBYzVKMvwXBv8CUw5D26RdxN0ABupjeATrg26EkVy8y5k6y7QPDpbBLlXR9uvJ8YecK1QQI1mPGro+29GTnanySZ/46vcprwvwWmFGNK7W34j/6+4GwZBB0/iy7vzUgRZuj59C7mCVfCAiZKVNAbmwrUHotqq/NpfXO+BQXF3fcuT4w84SogKVw0NDloKVsfcO38SltHQmeYGHnCFUH+1hyXkSMN869FOr1dqbNknjDhPUBSmgPQXd6d4eK/WCNyLJ+xmy4AAAAASUVORK5CYII=\"></img>\n" +

                eSignedText +
                "\n" +
                "</div>\n" +
                "\n" +
                "\n" +
                "</body></html>";

        // Loads the page as UTF-8 HTML with a null base URL. Every image on the page is an inline
        // data URI, so nothing needs a base address. The sharing actions read this WebView
        // afterwards.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }

    /**
     * Builds the HTML rows for the order's items and returns them as one string. It returns an
     * empty string when there is no order or no item, and the rows built so far when an exception
     * is thrown. As side effects it sets total_items_qty to the summed quantity and adds each
     * printed item's price_subtotal to subtotal. Items with a tax amount are left out of both.
     */
    private String fetchProducts() {
        String prods = "";
        try {
            total_items_qty = 0.0;

            if (null != orderObj) {
                // A status of "delivered", in any letter case, switches the quantity column to
                // delivered quantities and makes the Total Qty sum use qty_delivered.
                boolean isDelivered = false;
                if (orderObj.hasField("d_status")) {
                    isDelivered = orderObj.getString("d_status").equalsIgnoreCase("delivered");
                }
                // Used for the territory MRP lookup below. The order must carry a territory_id
                // relation; otherwise the call throws and the catch returns an empty string.
                int territoryID = orderObj.getM2ORecord("territory_id").getID();
                // Type "S", in any case, reads from OrderItemDB and every other value reads from
                // PrimaryOrderItemsDB. Both queries drop lines with zero quantity, which keeps the
                // per-unit divisions below from dividing by zero. A null type throws and ends in
                // the catch.
                List<OEDataRow> items = (type.equalsIgnoreCase("S")) ?
                        new OrderItemDB(context).select("order_id = ?" + " " + " and product_uom_qty != 0 ", new String[]{orderObj
                                .getInt("id") + ""})
                        : new PrimaryOrderItemsDB(context).select("order_id = ?" + " "
                        + " and product_uom_qty != 0 ", new
                        String[]{orderObj
                        .getInt("id") + ""
                });
                if (items.size() > 0) {
                    // Counts printed rows so that no separator row follows the last one. Skipped
                    // taxed items do not advance it.
                    int counter = 1;
                    for (OEDataRow item : items) {
                        // Taxed items are skipped
                        if (item.hasField("taxmaster_id") && item.getDouble("price_tax") > 0)
                            continue;
                        // Added before any cell is built. For example, printed lines of 100.0 and
                        // 50.5 leave subtotal at 150.5, which appears under Total and in the
                        // amount in words.
                        subtotal = subtotal + item.getDouble("price_subtotal");
                        String defaultCode = OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "default_code");
                        String prodName;
                        // Resulting label with code "C1" and name "Soap": code only gives
                        // "\n[C1]", both give "\n[C1] Soap", name only gives "\nSoap", and neither
                        // module gives "\nC1". The newline renders as ordinary whitespace inside
                        // the HTML cell.
                        if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                            prodName = "\n[" + defaultCode + "]";
                        else
                            prodName = "";
                        if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                            if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                                prodName += " " + OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name");
                            else
                                prodName = "\n" + OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "name");
                        }
                        if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context))
                            prodName = "\n" + defaultCode;
                        // Added to the unit price. It is zero when the item has no fixed_cost
                        // field.
                        double fixed_cost = 0;
                        if (item.hasField("fixed_cost")) fixed_cost = item.getDouble("fixed_cost");

                        String prodDetails;
                        // The Total Qty figure sums qty_delivered for delivered orders and
                        // product_uom_qty otherwise. For example, items of 3 and 5 give 8.0.
                        if (isDelivered) {
                            total_items_qty += item.getInt("qty_delivered");
                            prodDetails = prodName + ("\n" + Math.abs(item.getInt("qty_delivered")) + "/" + Math.abs(item.getInt("product_uom_qty")) + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") +
                                    "  @ " + (MathHelper.roundFloat(item.getFloat("price_unit")) + fixed_cost));
                        } else {
                            total_items_qty += item.getInt("product_uom_qty");
                            prodDetails = prodName + ("\n" + item.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") +
                                    "  @ " + (MathHelper.roundFloat(item.getFloat("price_unit")) + fixed_cost));
                        }
                        // Reads the product row once per item for its MRP text when the MRP module
                        // is installed.
                        if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                            OEDataRow obj = new ProductsDB(context).select(item.getM2ORecord("product_id").getID());
                            prodDetails += ("\nMrp : " + obj.getString("mrp"));
                        }
                        // When feature_hide_product_tax is installed, a tax line is added to the
                        // text summary.
                        if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                            prodDetails += ("\nTax : " + MathHelper.roundFloat(item.getFloat("price_tax")));
                        }
                        prodDetails += "\nPrice : " + MathHelper.roundFloat(item.getFloat("price_total")) + "\n";
                        // An empty value, a null or the literal text "null" becomes an empty HSN
                        // cell.
                        String hsn = OEM2ORecord.CheckMany2OneFieldData(item, "product_id", "hsn");

                        if (null != hsn && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                            try {
                                prodDetails.concat("HSN : " + hsn + "\n");
                            } catch (Exception e) {
                                e.printStackTrace();
                                hsn = "";
                            }
                        } else hsn = "";
                        // MRP from the territory price list, falling back to the product
                        double mrp = 0.0;
                        // Uses the territory price list entry's MRP when it is above zero, and
                        // otherwise the product's own MRP. If the territory has no entry for the
                        // product, mrp stays 0.0. When either id is not positive, the product
                        // table is read directly. For example, a territory entry with MRP 0 and a
                        // product MRP of 45.0 prints 45.0.
                        int productid = item.getM2ORecord("product_id").getID();
                        if (territoryID > 0 && productid > 0) {
                            List<OEDataRow> domain = new TerritoryProductDB(mContext).selectRaw("territory_id = " + territoryID +
                                    " " + "and product_id = " + productid);
                            if (domain.size() > 0) {
                                mrp = domain.get(0).getDouble("mrp") > 0 ? domain.get(0).getDouble("mrp") :
                                        new ProductsDB(mContext).select(productid).getDouble("mrp");
                            }
                        } else
                            mrp = new ProductsDB(mContext).select(productid).getDouble("mrp");

                        // Taxed items never reach this point, so each present tax type prints a
                        // rounded zero followed by a blank cell. This keeps the row's cell count
                        // matching the widths computed from tableColspan.
                        String cgstInfo = "";
                        if (cgstPresent) {
                            cgstInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String sgstInfo = "";
                        if (sgstPresent) {
                            sgstInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String igstInfo = "";
                        if (igstPresent) {
                            igstInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig(Math.abs(0.0) + "") + "</TD>" +
                                    "<TD class=\"tr12 td10\">" +
                                    "" +
                                    "</TD>\n";
                        }
                        String vatInfo = "";
                        if (vatPresent) {
                            vatInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String cessInfo = "";
                        if (cessPresent) {
                            cessInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        if (taxPresent) {
                            cessInfo = "<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + Math.abs(0.0)) + "</TD>" +
                                    "<TD class=\"tr12 td10\"></TD>\n";
                        }
                        String mrpInfo = "";
                        // The MRP is printed as a raw double, for example 45.0, without going
                        // through roundConfig.
                        if (mrpPresent) {
                            mrpInfo = "\t<TD class=\"tr12 td10\">" + mrp + "</TD>\n";
                        }
                        // Falls back to 0 when the item row has no qty_delivered field.
                        int qtyDelivered = 0;
                        if (item.hasField("qty_delivered")) {
                            qtyDelivered = item.getInt("qty_delivered");
                        }
                        String unitPriceInfo = "";
                        // Net unit price is the absolute rounded price_subtotal divided by the
                        // ordered quantity. For example, 250.0 over 10 units gives 25.0. The query
                        // guarantees a non-zero quantity.
                        if (containsPerUnitPrice) {
                            unitPriceInfo = "\t<TD class=\"tr12 td10\">" + (Math.abs(MathHelper.roundFloat(item.getFloat
                                    ("price_subtotal") / item.getInt("product_uom_qty")))) + "</TD>\n";
                        }
                        String str = "";
                        // Undelivered orders show delivered over ordered, for example "0/10".
                        // Delivered orders show only the delivered quantity. The Price cell is the
                        // absolute unit price after its percentage discount, minus scheme_discount
                        // per unit, plus fixed_cost. For example, a price of 100 with 10%
                        // discount, a scheme discount of 20 over 10 units and no fixed cost gives
                        // 90 - 2 = 88.
                        if (!isDelivered) {
                            str = "<TR>\n" +
                                    "\t<TD class=\"tr12 tdProdName\">" + prodName + "</TD>\n" +
                                    mrpInfo +
                                    "\t<TD class=\"tr12 td10\">" + hsn + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(qtyDelivered) + "/" + Math.abs(item.getInt("product_uom_qty"))
                                    + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + (Math.abs(item.getDouble("price_unit") - ((item.getDouble("price_unit") * item.getDouble("discount")) / 100)) -
                                    (item.getDouble("scheme_discount") / item.getInt("product_uom_qty")) + fixed_cost)) + "</TD>\n" +
                                    unitPriceInfo +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(item.getFloat("price_subtotal"))) + "</TD>\n" +
                                    cgstInfo + sgstInfo + igstInfo + vatInfo + cessInfo +
                                    "</TR>\n";
                        } else {
                            // Same cells as the undelivered row, except that the quantity cell
                            // holds only the delivered count.
                            str = "<TR>\n" +
                                    "\t<TD class=\"tr12 tdProdName\">" + prodName + "</TD>\n" +
                                    mrpInfo +
                                    "\t<TD class=\"tr12 td10\">" + hsn + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(qtyDelivered) + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + OEM2ORecord.CheckMany2OneFieldData(item, "product_uom") + "</TD>\n" +
                                    "\t<TD class=\"tr12 td10\">" + MathHelper.roundConfig("" + (Math.abs(item.getDouble("price_unit") - ((item.getDouble("price_unit") * item.getDouble("discount")) / 100)) -
                                    (item.getDouble("scheme_discount") / item.getInt("product_uom_qty")) + fixed_cost)) + "</TD>\n" +
                                    unitPriceInfo +
                                    "\t<TD class=\"tr12 td10\">" + Math.abs(MathHelper.roundFloat(item.getFloat("price_subtotal"))) + "</TD>\n" +
                                    cgstInfo + sgstInfo + igstInfo + vatInfo + cessInfo  +
                                    "</TR>\n";
                        }
                        prods += str;
                        // Adds a light separator row between items, except after the item whose
                        // counter equals the list size.
                        if (counter != items.size())
                            prods += "<tr>\n" +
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
                        counter++;
                    }
                } else {
                    TextView tv = new TextView(context);
                    tv.setText("NO ITEMS");
                    tv.setTextSize(16);
                    tv.setPadding(5, 5, 5, 5);
                    tv.setTypeface(null, Typeface.BOLD);
                    // An empty item list returns an empty string, so the table keeps only its
                    // header and border rows. total_items_qty stays 0.
                    return prods;
                }
            } else {
                TextView tv = new TextView(context);
                tv.setText("NO ITEMS");
                tv.setTextSize(16);
                tv.setPadding(5, 5, 5, 5);
                tv.setTypeface(null, Typeface.BOLD);
                // A null order takes the same empty path, and subtotal is left untouched.
                return prods;
            }
        } catch (Exception e) {
            // Rows built before the failure are still returned, and subtotal already includes
            // them.
            e.printStackTrace();
        }

        return prods;
    }

    /**
     * Emits one two-cell row per taxes entry, in sorted key order. Each amount is rounded to two
     * places by MathHelper.round, made positive and then formatted through roundConfig. For
     * example, an entry of -12.3 prints as its roundConfig form of 12.3. A null taxes map throws.
     */
    private String fetchTaxesNew() {
        String record = "";
        for (Map.Entry<String, Double> entry : taxes.entrySet()) {
            double roundOff2AddedTaxAmount = Math.abs(MathHelper.round(entry.getValue(), 2));
            record += "<TR>\n" +
                    "\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">" + entry.getKey() + "</P></TD>\n" +
                    "\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">" + MathHelper.roundConfig("" + roundOff2AddedTaxAmount) +
                    "</P>" +
                    "</TD>\n" +
                    "</TR>\n";
        }
        return record;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    /**
     * No database helper is supplied for this screen.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * No drawer menu entries are supplied for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
