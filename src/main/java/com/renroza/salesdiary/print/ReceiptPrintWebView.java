/*
 * Shows a cash receipt for one payment as an HTML page in a WebView, and lets the user share it as
 * a PDF or image or send it to print. onCreateView asks createHTMLNew to load the company,
 * distributor or supplier, and retailer rows, then prepare the company logo. constructHTMLNew
 * fills the HTML template from those rows and the payment row, and loads it into the browser. When
 * the logo path is missing or marked failed, the page is built inside an async task after the
 * image fetch, not directly. The menu actions all read the shared browser and receiptName fields.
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
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Fragment that holds the order and payment rows passed to its constructor and turns them into a
 * printable receipt page; most of its state lives in fields shared between view creation, the logo
 * step and HTML building.
 */
public class ReceiptPrintWebView extends BaseFragment {

    /**
     * Root view inflated from the print preview layout; it is returned from onCreateView.
     */
    View mView;
    /**
     * WebView that displays htmltext; the PDF, image and print actions all read from it.
     */
    WebView browser;
    /**
     * File name for the shared PDF; constructHTMLNew replaces the default with the payment id, so
     * a PDF made after the page is built is named after the receipt.
     */
    private String receiptName = "receipt";
    /**
     * Context supplied through the constructor and used for every database, file and user lookup;
     * the no-argument constructor leaves it null.
     */
    Context mContext;
    /**
     * orderRow gives the invoice number, order date, distributor and customer ids; paymentList is
     * the single payment row printed, despite its name.
     */
    OEDataRow orderRow, paymentList;
    OEDataRow retailerRow;
    /**
     * The supplier row supplies the receipt header; it is the distributor row itself unless the
     * van-sales module is installed.
     */
    OEDataRow distributorRow, supplierRow;
    /**
     * Supplier record of the company's partner; it carries image_local_path, the logo file
     * location.
     */
    OEDataRow companyrow;
    /**
     * Full receipt HTML, rebuilt by constructHTMLNew; it stays empty until that method runs.
     */
    String htmltext = "";

    /**
     * Data URI for the logo image; it is set only when the logo file exists on disk.
     */
    String companylogo;

    /**
     * Buffer that receives the PNG-compressed logo; createHTMLNew recreates it before each logo
     * encoding.
     */
    ByteArrayOutputStream byteArrayOutputStream = null;

    String ordermid;
    OEDataRow orderObj;


    /**
     * Empty constructor for fragment recreation; the order, payment and context fields are left
     * unset.
     */
    public ReceiptPrintWebView() {
    }

    /**
     * Stores the order, payment row and context that createHTMLNew and constructHTMLNew later
     * read.
     */
    public ReceiptPrintWebView(Context context, OEDataRow order, OEDataRow mPaymentList) {
        this.orderRow = order;
        this.mContext = context;
        this.paymentList = mPaymentList;
    }

    /**
     * Inflates the preview, builds and loads the receipt, then adds the share and print menu
     * buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.print_preview, container, false);
        browser = (WebView) mView.findViewById(R.id.webview);
        // Built-in zoom lets the user pinch into the fixed 754px-wide receipt layout.
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);


        // Any failure while building or loading is only printed, so the preview can stay blank
        // instead of the fragment failing.
        try {
            createHTMLNew();
            // If the logo takes the async path, htmltext may still be empty here; constructHTMLNew
            // loads the finished page into the same browser later.
            browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Menu buttons are added after the page load starts, so they work on whatever the browser
        // shows when clicked.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;

    }


    /**
     * Registers three menu buttons, each handing the current WebView to PrintHelper and then
     * closing the menu; errors are printed and the menu stays open.
     */
    private void setAdditionalMenuItems() {

        initMenuFragment();
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {

                try {
                    // receiptName holds the payment id once constructHTMLNew has run, so the PDF
                    // is named after the receipt.
                    PrintHelper.createPDF(mContext, browser, receiptName);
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
                    // Shares the rendered browser content as an image.
                    PrintHelper.shareResultAsImage(mContext, browser);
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
                    // The print job is always titled CashReceipt, whatever the payment id.
                    PrintHelper.printHTML(mContext, browser, "CashReceipt");

                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * returns the Fragment's Title
     */
    @Override
    protected String setFragmentTitle() {
        // Title shown for this fragment in the base screen.
        return "Print Preview";
    }

    /**
     * No database helper is tied to this fragment; the rows come in through the constructor and
     * the lookups in createHTMLNew.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {

        return null;
    }

    /**
     * Returns no drawer entries, so this preview adds nothing to the navigation drawer.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Loads every related row, then either encodes the logo and builds the page at once, or first
     * fetches the logo in an async task; an exception at any lookup is printed and leaves the page
     * unbuilt.
     */
    private void createHTMLNew() {
        // A fresh buffer keeps bytes from an earlier logo encoding out of this one.
        byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            // The first company record is taken as the company; an empty table makes get(0) throw,
            // and the outer catch ends the method.
            OEDataRow company = new ResCompanyDB(mContext).select().get(0);
            // The company's partner_id is looked up in the supplier table to get the row that
            // holds the logo path.
            companyrow = new SupplierDB(mContext).select(company.getM2ORecord("partner_id").getID());
            distributorRow = new DistributorDB(mContext).select(orderRow.getM2ORecord("distributor_id").getID());
            // With van-sales installed, the header shows the distributor's own supplier; otherwise
            // the distributor row itself is the header source.
            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                supplierRow = new SupplierDB(mContext).select(distributorRow.getM2ORecord("supplier_id").getID());
            } else
                supplierRow = distributorRow;

            // The customer comes from the order's partner_id and fills the name and phone cells.
            retailerRow = new RetailerDB(mContext).select(orderRow.getM2ORecord("partner_id").getID());


            /************* Company Logo ***************************/
            if (!companyrow.hasField("image_local_path") || companyrow.getString("image_local_path").equalsIgnoreCase("failed")) {
                // PerformAsyncTask gets two callables, one fetching the image and one building the
                // page, so here the HTML is built inside the second callable, not by this method.
                BaseFragment.PerformAsyncTask(this.getActivity(), "Loading image . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {

                        try {

                            // Fetch errors are swallowed so the second callable still builds a
                            // receipt, just without a logo.
                            FileHelper.fetchImage(mContext, new SupplierDB(mContext), companyrow);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {

                            // The logo is added only when the row has a path and that file exists;
                            // otherwise companylogo keeps its earlier value.
                            if (companyrow != null) {
                                if (companyrow.hasField("image_local_path")) {
                                    // Paths are stored relative to the app's external files
                                    // subdirectory, so the same prefix is used here and in the
                                    // synchronous branch.
                                    File imgFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));

                                    if (imgFile.exists()) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        // PNG is lossless, so the quality value 80 has no effect;
                                        // the whole bitmap goes into the shared buffer.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);

                                        byte[] byteArrayImage = byteArrayOutputStream.toByteArray();

                                        // Base64.DEFAULT inserts line breaks into long output; the
                                        // data URI below uses that text as it comes.
                                        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                                        // The image is embedded inline because the page is loaded
                                        // with a null base URL and cannot refer to local files.
                                        companylogo = "data:image/png; base64," + encodedImage;
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Called even when logo encoding failed, so the receipt always appears
                        // once this callable runs.
                        constructHTMLNew();

                        return null;
                    }
                });
            } else {
                // Synchronous path for a stored logo path, with the same encoding steps as the
                // async branch.
                File imgFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));

                if (imgFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);

                    byte[] byteArrayImage = byteArrayOutputStream.toByteArray();

                    String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                    companylogo = "data:image/png; base64," + encodedImage;
                }
                // Builds the page right away, since no fetch is pending.
                constructHTMLNew();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Escapes record text before it is placed into the receipt HTML; null stays null.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Reads the supplier, retailer and payment rows into display strings, fills the fixed receipt
     * template, and loads it into the browser; it needs createHTMLNew to have set supplierRow,
     * retailerRow and companylogo first.
     */
    private void constructHTMLNew() {

        // Street lines default to empty, so an address field missing from the row leaves a blank
        // line, not an error.
        String supStreet = "", supStreet2 = "";

        if (supplierRow.hasField("street")) {
            supStreet = supplierRow.getString("street");
        }
        if (supplierRow.hasField("street2")) {
            supStreet2 = supplierRow.getString("street2");
        }

        // The tax id is printed after the configured tax label and stays blank when the row has no
        // gst_id field.
        String supGSTIN = "";
        if (supplierRow.hasField("gst_id"))
            supGSTIN = supplierRow.getString("gst_id");

        // The customer phone prefers mobile over phone: a row with both shows mobile, one with
        // only phone shows phone, and one with neither shows an empty cell.
        String custPhone = "", custName = "";

        if (retailerRow.hasField("name")) {
            custName = retailerRow.getString("name");
        }

        if (retailerRow.hasField("mobile"))
            custPhone = retailerRow.getString("mobile");
        else if (retailerRow.hasField("phone"))
            custPhone = retailerRow.getString("phone");

        // The payment id becomes the PDF file name used by the Share PDF button.
        receiptName = paymentList.getString("id");

        String type = paymentList.getString("payment_type");

        // The comparison ignores case, so "CR USED" also prints as Credit Note, and "cheque" with
        // cheque_no 004512 prints as "Cheque - 004512"; other types print as stored.
        if (type.equalsIgnoreCase("cr used"))
            type = "Credit Note";
        else if (type.equalsIgnoreCase("Cheque")) {

            // Without a cheque_no field the label is simply Cheque.
            if (paymentList.hasField("cheque_no")) {
                type = "Cheque - " + paymentList.getString("cheque_no");
            } else
                type = "Cheque";
        }

        // The branch name fills the Remarks column; it is empty when the payment has no
        // branch_name field.
        String branch = "";

        if (paymentList.hasField("branch_name"))
            branch = paymentList.getString("branch_name");

        // Read without a hasField check, unlike the address fields, so the supplier row must hold
        // a name.
        String supplierName = supplierRow.getString("name");

        // Fixed-size absolute layout: header with supplier name, address and tax id, then a
        // six-column table for customer, receipt number, date and salesman, then one invoice line
        // with type, remarks and rounded amount. Text from records goes through escapeHtml, while
        // ids, dates and the amount are inserted as they are.
        htmltext = "\n\n" +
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
                "<IMG src=\"" + companylogo + "\" id=\"p1img1\"></DIV>\n" +
                "\n" +
                "\n" +
                "<DIV id=\"id1_1\">\n" +
                "<P class=\"p1 ft1\">" + escapeHtml(supplierName) + "</P><P class=\"p1 ft2\">" + escapeHtml(supStreet) + "<br> " + escapeHtml(supStreet2) + " <br>" + LabelConfigModel.TaxLabel + " : </SPAN>" + escapeHtml(supGSTIN) + "</P><P class=\"p1 ft5\">Cash Receipt</P><TABLE cellpadding=0 cellspacing=0 class=\"t0\">\n" +
                "<TR>\n" +
                "\t<TD class=\"tr3 td11\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td13\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td14\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td15\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Customer: </SPAN>" + escapeHtml(custName) + "</P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft3\">Rcpt No: <SPAN class=\"ft2\">" + paymentList.getInt("id") + "</SPAN></P></TD>\n" +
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
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Customer No: <SPAN class=\"ft2\">" + escapeHtml(custPhone) + "</SPAN></P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft2\"><SPAN class=\"ft3\">Date: </SPAN>" + paymentList.getLocalDateTime("payment_date") + "</P></TD>\n" +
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
                "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Invoice Date</P></TD>\n" +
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
                "<TR>\n" +
                "\t<TD class=\"tr7 td21\"><P class=\"p7 ft2\">" + escapeHtml(orderRow.getString("invoice_no")) + "</P></TD>\n" +
                "\t<TD class=\"tr7 td9\"><P class=\"p7 ft2\">" + orderRow.getLocalDate("date_order") + "</P></TD>\n" +
                "\t<TD class=\"tr7 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr7 td22\"><P class=\"p8 ft2\">" + escapeHtml(type) + "</P></TD>\n" +
                "\t<TD class=\"tr7 td22\"><P class=\"p8 ft2\">" + escapeHtml(branch) + "</P></TD>\n" +
                "\t<TD class=\"tr7 td8\"><P class=\"p11 ft2\">" + MathHelper.roundConfig(paymentList.getString("amount")) + "</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr3 td24\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td19\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td25\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td26\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "</TABLE>\n" +
                "<P class=\"p12 ft2\">This is a computer generated Payment Receipt. No signature required</P>\n" +
                "</DIV>\n" +
                "</DIV>\n" +
                "</BODY>\n" +
                "</HTML>\n" +
                "";

        // Loads the finished page; in the async logo path this replaces the empty page that
        // onCreateView loaded first.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }
}
