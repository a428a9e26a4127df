/*
 * Builds a printable HTML payment receipt for one customer's payments, shows it in a WebView, and
 * offers menu actions to share it as a PDF or image or to print it. The constructor stores the
 * context, the payment rows and the retailer id. onCreateView then calls createHTMLNew, which
 * loads the company, retailer and header-party rows and resolves the logo, either at once or after
 * an image fetch. Both paths end in constructHTMLNew, which assembles the page from those rows
 * plus fetchPaymentRows' table rows and loads it into the shared browser. createHTMLNew must set
 * supplierRow and retailerRow before constructHTMLNew reads them.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment whose rendered page is the single source for every share and print action, so all menu
 * actions output exactly what the WebView currently shows.
 */
public class BulkReceiptPrintWebView extends BaseFragment {
    /**
     * Shared by onCreateView, constructHTMLNew and the three menu actions; the PDF, image and
     * print helpers all read its current page.
     */
    WebView browser;

    View mView;
    Context mContext;

    /**
     * Holds the last generated page; it stays empty until constructHTMLNew runs, which on the
     * asynchronous logo path happens after onCreateView has already loaded it once.
     */
    String htmltext = "", ordermid;
    /**
     * Passed to PrintHelper.createPDF as the PDF name; the print action uses its own fixed job
     * name instead.
     */
    private String receiptName = "receipt";

    /**
     * Each row is expected to carry an order_id many-to-one record, amount, payment_type and
     * payment_date; the first row's order also decides the receipt header party.
     */
    List<OEDataRow> paymentsRow;

    /**
     * companyrow is the supplier record behind the company's partner and supplies only the logo;
     * supplierRow supplies the header name, address and tax id.
     */
    OEDataRow companyrow, distributorRow,supplierRow;
    OEDataRow retailerRow;
    /**
     * Looked up in RetailerDB to fill the customer name and phone, and used as the header party
     * when no distributor applies.
     */
    int retailerID;

    /**
     * Stays null unless a logo file is found and decoded, in which case the header image tag is
     * omitted entirely.
     */
    String companylogo;
    /**
     * Recreated at the start of each createHTMLNew so a rebuilt page does not append a second PNG
     * onto earlier logo bytes.
     */
    ByteArrayOutputStream byteArrayOutputStream;


    /**
     * Leaves context, payments and retailer id unset; only the three-argument constructor provides
     * what createHTMLNew reads.
     */
    public BulkReceiptPrintWebView() {
    }

    /**
     * Stores the list reference itself, so later changes to that list by the caller show up in the
     * next page build.
     */
    public BulkReceiptPrintWebView(Context mContext, List<OEDataRow> paymentsRow,int id) {
        this.paymentsRow = paymentsRow;
        this.mContext = mContext;
        retailerID=id;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The print_preview layout must contain a WebView with id webview, or the cast and
        // settings calls below fail.
        mView = inflater.inflate(R.layout.print_preview, container, false);
        browser = (WebView) mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        // On the synchronous logo path the page is already loaded inside createHTMLNew and this
        // loads the same text again; on the asynchronous path htmltext is still empty here and the
        // real page arrives later.
        try {
            createHTMLNew();
            browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Menu buttons are registered even if page building failed, so they may act on an empty
        // page.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * Each button hands the live browser to a PrintHelper call; closeMenuFragment runs only when
     * that call returns without throwing, so a failure logs the stack trace and leaves the menu
     * open.
     */
    private void setAdditionalMenuItems() {
        initMenuFragment();
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            PrintHelper.createPDF(mContext, browser, receiptName);
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } );
        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            PrintHelper.shareResultAsImage(mContext, browser);
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } );
        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // The print job is named "CashReceipt" regardless of receiptName.
                            PrintHelper.printHTML(mContext, browser, "CashReceipt");
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } );
    }

    /**
     * Any exception in the lookups below is logged and stops the build before constructHTMLNew,
     * leaving htmltext empty and the WebView blank.
     */
    private void createHTMLNew() {

        byteArrayOutputStream = new ByteArrayOutputStream();

        try{
            //getting company defaults
            ResCompanyDB resCompanyDB = new ResCompanyDB(mContext);
            // Takes the first company record; an empty company table throws here and no receipt is
            // built.
            OEDataRow defaults = resCompanyDB.select().get(0);
            SupplierDB supplierDB = new SupplierDB(mContext);
            // The company's partner_id points into SupplierDB, and that row is later checked for a
            // locally stored logo image.
            companyrow = supplierDB.select(defaults.getM2ORecord("partner_id").getID());

            RetailerDB RetailerDB = new RetailerDB(mContext);
            retailerRow = RetailerDB.select(retailerID);


            // The header party comes from the first payment's order only: for example, if that
            // order has inv_supplier_id 7, DistributorDB row 7 is used; with no such field, or
            // with no payments at all, the retailer itself heads the receipt.
            if (paymentsRow.size() > 0) {
                int orderID = paymentsRow.get(0).getM2ORecord("order_id").getID();
                OrdersDB ordersDB = new OrdersDB(mContext);
                // A missing order makes oeDataRow null and the hasField call throws, which ends
                // the build at the outer catch.
                OEDataRow oeDataRow = ordersDB.select(orderID);
                if (oeDataRow.hasField("inv_supplier_id")) {
                    int inv_supplier_id = oeDataRow.getInt("inv_supplier_id");
                    DistributorDB distributorDB=new DistributorDB(mContext);
                    supplierRow = distributorDB.select(inv_supplier_id);
                } else {
                    supplierRow = retailerRow;
                }
            } else {
                supplierRow = retailerRow;
            }

            // With a local image path the logo is read from the app's external "salesdiary" folder
            // and the page is built straight away; without one, the image is fetched first.
            if (companyrow.hasField("image_local_path")) {
                File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                if (file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (myBitmap != null) {
                        // PNG is lossless, so Android ignores the quality value 80 for this
                        // format.
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                        // The Base64 PNG is embedded as a data URI so the page needs no file
                        // access or base URL to show the logo.
                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    }
                }
                constructHTMLNew();
            } else {
                // The first Callable fetches the image and re-reads the company row by id so its
                // new image_local_path becomes visible; the second, given as the follow-up,
                // encodes the logo and builds the page.
                PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            FileHelper.fetchImage(mContext, new SupplierDB(mContext), companyrow);
                            // If this select returns null, the follow-up sees a null companyrow
                            // and shows the missing-logo toast instead of encoding an image.
                            companyrow = new SupplierDB(mContext).select(companyrow.getInt("id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            if (companyrow != null) {
                                if (companyrow.hasField("image_local_path")) {
                                    File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                                    if (file.exists()) {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        // Unlike the synchronous path, a null decode result is not
                                        // checked: compress then throws, the catch below logs it,
                                        // and the page is still built without a logo.
                                        myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sits outside the try so the receipt is built whether or not the logo
                        // step succeeded.
                        constructHTMLNew();
                        return null;
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads header fields from supplierRow and customer fields from retailerRow, defaulting each
     * missing field to an empty string; both rows must be non-null or this throws.
     */
    private void constructHTMLNew() {
        String address1 = "", address2 = "", gstin = "";
        if (supplierRow.hasField("street"))
            address1 = supplierRow.getString("street");
        if (supplierRow.hasField("street2"))
            address2 = supplierRow.getString("street2");
        if (supplierRow.hasField("gst_id"))
            gstin = supplierRow.getString("gst_id");

        String customerName = "", phone = "";

        // The customer phone prefers mobile and falls back to phone only when the row has no
        // mobile field at all.
        if (retailerRow.hasField("name"))
            customerName = retailerRow.getString("name");
        if (retailerRow.hasField("mobile"))
            phone = retailerRow.getString("mobile");
        else if (retailerRow.hasField("phone"))
            phone = retailerRow.getString("phone");

        // The header name comes from the chosen header party, not from companyrow, so a
        // distributor-headed receipt shows the distributor's name.
        String companyName = supplierRow.getString("name");
        // The page is a fixed-width absolute layout whose tables use hairline spacer rows between
        // content rows. Record values pass through escapeHtml, while TaxLabel and the build-time
        // date from OEDate.getLocalDay are inserted as they are. The logo tag appears only when
        // companylogo is set, and the payment rows from fetchPaymentRows sit between the header
        // row and the closing spacer row.
        htmltext = "\n" +
                "\n" +
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<HTML>\n" +
                "<HEAD>\n" +
                "<STYLE type=\"text/css\">\n" +
                "\n" +
                "body {margin-top: 0px;margin-left: 0px;}\n" +
                "\n" +
                "#page_1 {position:relative; overflow: hidden;margin: 43px 0px 12px 39px;padding: 0px;border: none;width: 754px;}\n" +
                "#page_1 #id1_1 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border: 1px solid black;width: 752px;overflow: hidden;}\n" +
                "#page_1 #id1_2 {border:none;margin: 785px 0px 0px 221px;padding: 0px;border:none;width: 533px;overflow: hidden;}\n" +
                "\n" +
                "#page_1 #p1dimg1 {position:absolute;top:10px;left:6px;z-index:-1;width:68px;height:67px;}\n" +
                "#page_1 #p1dimg1 #p1img1 {width:68px;height:67px;}\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                ".ft0{font: 1px 'Arial';line-height: 1px;}\n" +
                ".ft1{font: bold 16px 'Arial';line-height: 29px;}\n" +
                ".ft2{font: 11px 'Arial';line-height: 14px;}\n" +
                ".ft3{font: bold 11px 'Arial';line-height: 14px;}\n" +
                ".ft4{font: 1px 'Arial';line-height: 7px;}\n" +
                ".ft5{font: bold 13px 'Arial';line-height: 16px;}\n" +
                ".ft6{font: 1px 'Arial';line-height: 2px;}\n" +
                ".ft7{font: 8px 'Calibri';line-height: 10px;}\n" +
                "\n" +
                ".p0{text-align: left;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p1{text-align: center;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p2{text-align: center;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p3{text-align: center;padding-right: 41px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p4{text-align: center;padding-right: 45px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p5{text-align: left;padding-left: 2px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p6{text-align: left;padding-left: 1px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p7{text-align: left;padding-left: 6px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p8{text-align: left;padding-left: 3px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p9{text-align: left;padding-left: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p10{text-align: right;padding-right: 6px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p11{text-align: right;padding-right: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p12{text-align: left;margin-top: 2px;margin-bottom: 0px;}\n" +
                ".p13{text-align: left;margin-top: 0px;margin-bottom: 0px;}\n" +
                "\n" +
                ".td0{border-left: #dddddd 1px solid;border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 169px;vertical-align: bottom;}\n" +
                ".td1{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".td2{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 229px;vertical-align: bottom;}\n" +
                ".td3{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td4{border-right: #dddddd 1px solid;border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td5{border-left: #dddddd 1px solid;padding: 0px;margin: 0px;width: 169px;vertical-align: bottom;}\n" +
                ".td6{padding: 0px;margin: 0px;width: 323px;vertical-align: bottom;}\n" +
                ".td7{padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td8{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td9{padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".td10{padding: 0px;margin: 0px;width: 229px;vertical-align: bottom;}\n" +
                ".td11{border-left: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 169px;vertical-align: bottom;}\n" +
                ".td12{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".td13{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 60px;vertical-align: bottom;}\n" +
                ".td14{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 169px;vertical-align: bottom;}\n" +
                ".td15{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td16{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td17{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 59px;vertical-align: bottom;}\n" +
                ".td18{padding: 0px;margin: 0px;width: 169px;vertical-align: bottom;}\n" +
                ".td19{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 59px;vertical-align: bottom;}\n" +
                ".td20{padding: 0px;margin: 0px;width: 60px;vertical-align: bottom;}\n" +
                ".td21{border-left: #dddddd 1px solid;border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td22{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td23{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 115px;vertical-align: bottom;}\n" +
                ".td24{border-left: #dddddd 1px solid;border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td25{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td26{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 115px;vertical-align: bottom;}\n" +
                "\n" +
                ".tr0{height: 42px;}\n" +
                ".tr1{height: 16px;}\n" +
                ".tr2{height: 15px;}\n" +
                ".tr3{height: 7px;}\n" +
                ".tr4{height: 25px;}\n" +
                ".tr5{height: 2px;}\n" +
                ".tr6{height: 21px;}\n" +
                ".tr7{height: 20px;}\n" +
                "\n" +
                ".t0{width: 715px;font: 11px 'Arial';}\n" +
                "\n" +
                "</STYLE>\n" +
                "</HEAD>\n" +
                "\n" +
                "<BODY>\n" +
                "<DIV id=\"page_1\">\n" +
                "<DIV id=\"p1dimg1\">\n" +
                (companylogo != null ? "<IMG src=\"" + companylogo +"\" id=\"p1img1\">" : "") + "</DIV>\n" +
                "\n" +
                "\n" +"<DIV id=\"id1_1\">\n" +
                "<P class=\"p1 ft1\">" + escapeHtml(companyName) + "</P>" +
                "<P class=\"p1 ft2\">" + escapeHtml(address1) + "<br> " + escapeHtml(address2) +" <br>"+LabelConfigModel.TaxLabel+" : </SPAN>" + escapeHtml(gstin) + "</P>" +
                "" +
                "<P class=\"p1 ft5\">Receipts</P><TABLE cellpadding=0 cellspacing=0 class=\"t0\">\n" +
                "<TR>\n" +
                "\t<TD class=\"tr3 td11\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td13\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td14\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td15\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Customer: </SPAN>" + escapeHtml(customerName) + "</P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft3\"> <SPAN class=\"ft2\"></SPAN></P></TD>\n" +
                "\t<TD class=\"tr2 td7\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td8\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr5 td11\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td12\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td19\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td14\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td15\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td16\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Customer No: <SPAN class=\"ft2\">" + escapeHtml(phone) + "</SPAN></P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft2\"><SPAN class=\"ft3\">Date: </SPAN>" + OEDate.getLocalDay() + "</P></TD>\n" +
                "\t<TD class=\"tr2 td7\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td8\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr5 td11\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td12\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td19\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td14\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td15\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td16\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Salesman: <NOBR><SPAN class=\"ft2\">" + escapeHtml(OEUser.current(mContext).getName()) + "</SPAN></NOBR></P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td20\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td7\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td8\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr5 td11\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td12\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td13\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td14\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td15\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr5 td16\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr6 td21\"><P class=\"p7 ft3\">Invoice No</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Payment Date</P></TD>\n" +
                "\t<TD class=\"tr6 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr6 td22\"><P class=\"p8 ft3\">Payment Type</P></TD>\n" +
                "\t<TD class=\"tr6 td23\"><P class=\"p9 ft3\">Remarks</P></TD>\n" +
                "\t<TD class=\"tr6 td8\"><P class=\"p10 ft3\">Amount</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr3 td24\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td19\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td25\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td26\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "" + fetchPaymentRows() + "" +
                "<TR>\n" +
                "\t<TD class=\"tr3 td24\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td19\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td25\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td26\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "</TABLE>\n" +
                ("<P class=\"p12 ft2\">This is a computer generated Payment Receipt. No signature required</P>\n")+
                "</DIV>\n" +
                "</DIV>\n" +
                "</BODY>\n" +
                "</HTML>\n";

        // Replaces whatever the WebView currently shows; on the asynchronous logo path this is the
        // load that makes the real receipt visible.
        browser.loadDataWithBaseURL(null,htmltext,"text/html","UTF-8",null);
    }


    /**
     * Fetch all the payment rows and prepare string for view
     */

    private String fetchPaymentRows() {
        // Rows are built by string concatenation; an empty payment list yields an empty string, so
        // the table shows only its header and spacer rows.
        String sourceString = "";
        for (OEDataRow paymentRow : paymentsRow) {
            String paymentDate, amount, branch, paymentType,invoiceNo;
            // branch_name fills the Remarks column and is left blank when the field is absent.
            if (paymentRow.hasField("branch_name"))
                branch = paymentRow.getString("branch_name");
            else
                branch = "";
            // The amount is rounded by MathHelper.roundConfig before display, so the printed value
            // follows that helper's rounding setting rather than the stored text.
            amount = MathHelper.roundConfig(paymentRow.getString("amount")).toString();
            paymentType = paymentRow.getString("payment_type");
            // Matching ignores case: "CR USED" shows as "Credit Note", and "cheque" with cheque_no
            // 123456 shows as "Cheque - 123456"; any other type prints unchanged.
            if(paymentType.equalsIgnoreCase("cr used")){
                paymentType="Credit Note";
            } else if(paymentType.equalsIgnoreCase("Cheque")){
                if (paymentRow.hasField("cheque_no"))
                    paymentType = "Cheque - "+paymentRow.getString("cheque_no");
                else
                    paymentType = "Cheque";
            }
            // Each payment does its own order lookup for the invoice number, so payments from
            // different orders show different numbers; any lookup failure prints an empty cell
            // instead of stopping the page.
            try {
                OrdersDB ordersDB = new OrdersDB(mContext);
                OEDataRow oeDataRow = ordersDB.select(paymentRow.getM2ORecord("order_id").getID());
                if (oeDataRow != null && oeDataRow.hasField("invoice_no")) {
                    invoiceNo = oeDataRow.getString("invoice_no");
                } else
                    invoiceNo = "";
            } catch (Exception e) {
                e.printStackTrace();
                invoiceNo = "";
            }
            // The date is formatted by the row's local-date conversion rather than printed as the
            // raw stored value.
            paymentDate = paymentRow.getLocalDate("payment_date");


            // The sixth column uses the same cell class as the payment type column, so Remarks
            // matches that column's style and width.
            sourceString= sourceString + "<TR>\n" +
                    "\t<TD class=\"tr7 td21\"><P class=\"p7 ft2\">" + escapeHtml(invoiceNo) + "</P></TD>\n" +
                    "\t<TD class=\"tr7 td9\"><P class=\"p7 ft2\">" + escapeHtml(paymentDate) + "</P></TD>\n" +
                    "\t<TD class=\"tr7 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr7 td22\"><P class=\"p8 ft2\">" + escapeHtml(paymentType) + "</P></TD>\n" +
                    "\t<TD class=\"tr7 td22\"><P class=\"p8 ft2\">" + escapeHtml(branch) + "</P></TD>\n" +
                    "\t<TD class=\"tr7 td8\"><P class=\"p11 ft2\">" + escapeHtml(amount) + "</P></TD>\n" +
                    "</TR>\n" ;
        }
        return sourceString;
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encoding, so a null field
     * prints as that word; TextUtils.htmlEncode then escapes the characters that would otherwise
     * break the markup.
     */
    private static String escapeHtml(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /*
     * Fragment base class over ride methods
     */
    @Override
    protected String setFragmentTitle() {
        // Title shown by the base fragment while the preview is open.
        return "Print Preview";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returning null contributes no navigation drawer entries for this screen.
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The preview reads its data through the database classes directly, so it supplies no
        // helper to the base fragment.
        return null;
    }
}
