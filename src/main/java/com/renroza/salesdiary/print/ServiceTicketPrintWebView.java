/*
 * Renders a service ticket as an HTML report in a WebView and offers PDF, image and print output
 * of it. onCreateView builds the page through createHTMLNew, which looks up the company's partner
 * row and its logo, either from a file already on external storage or after fetching it, and then
 * calls constructHTMLNew. constructHTMLNew puts one HTML string together from the ticket row, the
 * engineer's user row and the product table from fetchProducts. While building that table,
 * fetchProducts also fills the shared spares text and totalFaultyQty fields, which the page reads
 * further on. The finished htmltext is loaded into the WebView, and each menu action passes that
 * same WebView to PrintHelper.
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

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.PartnerAssetDB;
import com.renroza.salesdiary.asset.SaleAssetDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.servicemanagement.ServiceRequestLineDB;
import com.renroza.salesdiary.util.FileHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that holds the state of one report build. Several fields are written by one step and
 * read by a later step of the same build, so createHTMLNew resets the accumulating ones before
 * each build starts.
 */
public class ServiceTicketPrintWebView extends BaseFragment {
    View mView;
    String htmltext = "";
    Context mContext;
    WebView browser;

    /**
     * Running sum of faulty quantities across all rows. It is reset before each build.
     */
    int totalFaultyQty = 0;

    private String receiptName = "service";

    /**
     * Holds the PNG bytes of the company logo before they are Base64-encoded. createHTMLNew
     * creates a new stream for each build because compress appends to the stream; a reused stream
     * would encode the earlier image's bytes together with the new ones.
     */
    ByteArrayOutputStream byteArrayOutputStream ;
    /**
     * serviceRow is the ticket passed to the constructor. companyrow is the company's partner
     * record, which is read for the company name and the logo path.
     */
    OEDataRow serviceRow,companyrow;
    /**
     * Data URI text that is placed into the IMG src of the header. It keeps its earlier value when
     * no bitmap is decoded during a build.
     */
    String companylogo;

    /**
     * Header of the product table when the asset feature is off. Its five columns line up with the
     * five cells that fetchProducts writes for each service line.
     */
    String topHeader = "<tr>\n" +
            "<td class=\"tr10 td10\">Code</td>\n" +
            "<td class=\"tr10 tdProdName\">Product Name</td>\n" +
            "<td class=\"tr10 td10\">Warranty</td>\n" +
            "<td class=\"tr10 td10\">Reported Qty</td>\n" +
            "<td class=\"tr10 td10\">Faulty Qty</td>\n" +
            "</tr><hr>  ";


    /**
     * Header used instead when the asset feature is installed. Its three columns match the single
     * asset row that fetchProducts writes.
     */
    String topHeaderAsset = "<tr>\n" +
            "<td class=\"tr10 td10\">Serial No.</td>\n" +
            "<td class=\"tr10 tdProdName\">Asset Name</td>\n" +
            "<td class=\"tr10 td10\">Asset Master</td>\n" +
            "</tr><hr>  ";

    /**
     * Rows of the second table on the page. fetchProducts appends one row per defective spare, and
     * createHTMLNew clears this field before each build so that rows from an earlier build are not
     * repeated.
     */
    String spares = "";

    /**
     * No-argument constructor, as Android expects for recreating fragments. It leaves serviceRow
     * and mContext unset, so a report is only built through the two-argument constructor.
     */
    public ServiceTicketPrintWebView() {
    }

    /**
     * Stores the ticket row and the context. Every database lookup and file path in the build
     * depends on these two values.
     */
    public ServiceTicketPrintWebView(Context context, OEDataRow serviceRow){
        this.serviceRow = serviceRow;
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the preview layout, which holds the WebView that every menu action reads from.
        mView = inflater.inflate(R.layout.print_preview, container, false);
        browser = (WebView) mView.findViewById(R.id.webview);
        // Enables pinch and built-in zoom so the fixed 852px-wide page can be inspected on a small
        // screen.
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);

        // Any exception from building or loading is only printed. The view is still returned,
        // showing whatever htmltext holds at that point.
        try {
            createHTMLNew();
            // constructHTMLNew loads the page itself. When the page was already built during
            // createHTMLNew, this loads the same htmltext a second time; otherwise it loads the
            // value htmltext held before the build, which is empty on a new fragment.
            browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The menu is set up after the page load is attempted, and whether or not that attempt
        // succeeded.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);

        return mView;
    }

    /**
     * Registers three actions: PDF, image and print. Each one hands the live WebView to
     * PrintHelper, so the output shows what is loaded in it at click time. closeMenuFragment runs
     * only when the helper call returns without throwing.
     */
    private void setAdditionalMenuItems() {

        initMenuFragment();


        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // The PDF is named from receiptName, which holds "service".
                    PrintHelper.createPDF(mContext, browser, receiptName);
                    closeMenuFragment();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try{
                            // Shares an image of the current WebView content; any failure is
                            // printed and the menu stays open.
                            PrintHelper.shareResultAsImage(mContext, browser);
                            closeMenuFragment();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                });

        AddMenuButton("Print", R.drawable.ic_print_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // The print job receives the fixed name "CashReceipt". This name is
                            // independent of receiptName.
                            PrintHelper.printHTML(mContext, browser, "CashReceipt");
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
		
		
    }


    /**
     * Resolves the company logo, then builds the page through constructHTMLNew. That call happens
     * either directly or from the second callable given to PerformAsyncTask, depending on whether
     * a usable logo path is already stored.
     */
    private void createHTMLNew(){
        // New buffer each build, since compress appends rather than overwrites.
        byteArrayOutputStream = new ByteArrayOutputStream();
        // spares and totalFaultyQty are accumulated by fetchProducts, so both must start empty and
        // zero before it runs again.
        spares = "";
        totalFaultyQty = 0;
        try {

            // Uses the first company row. An empty result makes List.get(0) throw
            // IndexOutOfBoundsException; that exception is caught below and no page is built.
            OEDataRow company = new ResCompanyDB(mContext).select().get(0);
            // The company's partner record is read through SupplierDB. Its name becomes the page
            // title and its image_local_path locates the logo.
            companyrow = new SupplierDB(mContext).select(company.getM2ORecord("partner_id").getID());

            // The local file is used only when the path field exists and is not the text "failed",
            // compared without regard to case. In any other case, the image is fetched first.
            if(companyrow.hasField("image_local_path") && !companyrow.getString("image_local_path").equalsIgnoreCase("failed")) {
                // The path is resolved under the app's external "salesdiary" directory. For
                // example, a stored value logo.png would be read from that directory plus
                // /logo.png.
                File mediaFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                if (mediaFile.exists()) {
                    final Bitmap myBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                    // BitmapFactory.decodeFile returns null for a file it cannot decode. In that
                    // case the logo is skipped but the page is still built.
                    if (myBitmap != null) {
                        // PNG is lossless, so the quality argument 80 does not change the output.
                        myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    }
                }
                // Runs whether or not a logo was found, so a missing image never blocks the
                // report.
                constructHTMLNew();
            }else {
                // Two callables: the first fetches the image into companyrow, and the second
                // decodes it and builds the page. In this branch, the page is built only through
                // the second callable.
                PerformAsyncTask(getActivity(),
                        "Loading image . . .", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    // Fetch errors are printed and swallowed, so this callable
                                    // returns null in every case.
                                    FileHelper.fetchImage(mContext, new SupplierDB(mContext), companyrow);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try{
                                    // With no partner row there is no path to read. A toast is
                                    // shown and the report is built without a logo.
                                    if(companyrow != null) {
                                        if (companyrow.hasField("image_local_path")) {
                                            // Same file location as in the synchronous branch, now
                                            // using the path the fetch may have just stored.
                                            File mediaFile = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                                            if (mediaFile.exists()) {
                                                final Bitmap myBitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
                                                // Any exception from decoding or compressing is
                                                // caught below, and the page is still built without
                                                // a new logo.
                                                myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                                companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                            }
                                        }
                                    }else{
                                        Toast.makeText(mContext,"Logo not available for print.",Toast.LENGTH_SHORT).show();
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                // Sits outside the try, so the page is built whether or not the
                                // logo step succeeded. An exception thrown by constructHTMLNew
                                // leaves this callable.
                                constructHTMLNew();
                                return null;
                            }
                        });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds the full HTML document into htmltext and loads it. It needs companyrow and serviceRow
     * to be set, and it reads companylogo, spares and totalFaultyQty.
     */
    private void constructHTMLNew() throws Exception{

        // The company name is upper-cased first and then HTML-escaped, so entities produced by
        // escaping are not altered by upper-casing.
        String company = escapeHtml(companyrow.getString("name").toUpperCase());

        // Engineer fields default to empty text, which is what the page shows when no user row is
        // found.
        String serviceEngineer = "";
        String serviceEngineerContact = "";
        // Stays empty. It is printed only when the ticket has no se_comments field.
        String serviceComment = "";


        // Looks up the engineer through the ticket's se_id many-to-one id.
        OEDataRow userrow = new ResUsersDB(mContext).select(serviceRow.getM2ORecord("se_id").getID());

        if(userrow != null) {
            serviceEngineer = userrow.getString("user_name");
            // The mobile number is optional on the user row, so the contact cell may stay empty
            // even when a name is shown.
            if(userrow.hasField("mobilenumber")) {
                serviceEngineerContact = userrow.getString("mobilenumber");
            }
        }

        // Java concatenates left to right, so fetchProducts() runs in the middle of this
        // expression, before totalFaultyQty and spares are appended further down. Moving those
        // fields ahead of the product table in the string would print the earlier values, 0 and
        // empty text. Each value taken from a row goes through escapeHtml, with absent fields
        // becoming empty text. service_amt mixes a double with the int 0 in a ternary, so an
        // absent amount prints as 0.0.
        htmltext ="\n" +
                "\n" +
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<HTML>\n" +
                "<HEAD>\n" +
                "<STYLE type=\"text/css\">\n" +
                "\n" +
                "body {width: 852px; margin-top: 0px;margin-left: 0px;}\n" +
                "\n" +
                "#page_1 {position:relative; overflow: hidden;margin: 43px 0px 12px 39px;padding: 0px;border: none;width: 754px;}\n" +
                "#page_1 #id1_1 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border: 1px solid black;width: 752px;overflow: hidden;}\n" +
                "\n" +
                "#page_1 #p1dimg1 {position:absolute;top:10px;left:6px;z-index:-1;width:68px;height:67px;}\n" +
                "#page_1 #p1dimg1 #p1img1 {width:200px;height:67px;}\n" +
                "#page_1 #id1_4 { margin: 0px 0px 0px 0px;padding: 0px;width: 800px;overflow: hidden;}\n" +
                "\n" +
                "\n" +
                ".bottomLogo{ width:auto;border : #000000 1px solid; max-width : 100px;height:20px;position: relative;top: 5px;}\n" +
                "\n" +
                ".ft0{font: 1px 'Arial';line-height: 1px;}\n" +
                ".ft1{font: bold 20px 'Arial';line-height: 29px;}\n" +
                ".ft2{font: 11px 'Arial';line-height: 20px;}\n" +
                ".ft3{font: bold 11px 'Arial';line-height: 14px;\n" +
                "  -ms-transform: translateY(-50%);\n" +
                "  transform: translateY(-50%);}\n" +
                "  \n" +
                "  .ft50{font: bold 11px 'Arial'; line-height: 100px;}\n" +
                "  \n" +
                "  \n" +
                ".ft4{font: 1px 'Arial';line-height: 7px;}\n" +
                ".ft5{font: bold 16px 'Arial';line-height: 16px;}\n" +
                ".ft6{font: 1px 'Arial';line-height: 2px;}\n" +
                ".ft7{font: 8px 'Calibri';line-height: 10px;}\n" +
                "\n" +
                ".p0{text-align: left;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p1{text-align: center;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p2{text-align: center;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p3{text-align: center;padding-right: 41px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p4{text-align: center;padding-right: 45px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p5{text-align: left;padding-left: 2px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p50{text-align: center;padding-left: 2px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p6{text-align: left;padding-left: 1px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p7{text-align: left;padding-left: 6px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p8{text-align: left;padding-left: 3px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p9{text-align: left;padding-left: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p10{text-align: right;padding-right: 6px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p11{text-align: right;padding-right: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p12{text-align: left;margin-top: 2px;margin-bottom: 0px;}\n" +
                ".p13{text-align: left;margin-top: 0px;margin-bottom: 0px;}\n" +
                "  .pBottomText{text-align: left;margin-top: 10px;margin-bottom: 0px;margin-left: 4px;}\n" +
                "  \n" +
                ".table_style {\n" +
                "  font-family: arial, sans-serif;\n" +
                "  border-collapse: collapse;\n" +
                "   border:1;\n" +
                "  width: 100%;\n" +
                "}\n" +
                "\n" +
                ".ftdisclaimer{font: 12px 'Arial';}\n" +
                "\n" +
                ".tdProdName{padding-left: 4px;margin: 0px;width : 20%; vertical-align: center;}\n" +
                ".td0{border-left: #dddddd 1px solid;border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 100%;vertical-align: bottom;}\n" +
                ".td1{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".td2{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 229px;vertical-align: bottom;}\n" +
                ".td3{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td4{border-right: #dddddd 1px solid;border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td100{border-left: #dddddd 1px solid;padding: 0px;margin: 0px;width: 100%;vertical-align: bottom;}\n" +
                ".td50{border-left: #dddddd 1px solid;padding: 0px;margin: 0px;width: 100%;vertical-align: bottom;}\n" +
                ".td6{padding: 0px;margin: 0px;width: 323px;vertical-align: bottom;}\n" +
                ".td7{padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td8{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td9{padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".td10{padding: 0px;margin: 0px;width: 229px;vertical-align: center;}\n" +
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
                ".td21{border-left: #dddddd 1px solid; solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td22{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td23{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 115px;vertical-align: bottom;}\n" +
                ".td24{border-left: #dddddd 1px solid;border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td25{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td26{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 115px;vertical-align: bottom;}\n" +
                "\n" +
                ".serialNumber{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 10%;vertical-align: bottom;}\n" +
                ".expenseType{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 30%;vertical-align: bottom;}\n" +
                ".amount{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 30%;vertical-align: bottom;}\n" +
                ".companyShare{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 30%;vertical-align: bottom;}" +
                ".tr0{height: 42px;}\n" +
                ".tr1{height: 16px;}\n" +
                ".tr2{height: 15px;}\n" +
                ".tr3{height: 7px;}\n" +
                ".tr4{height: 25px;}\n" +
                ".tr5{height: 2px;}\n" +
                ".tr6{height: 21px;}\n" +
                ".tr7{height: 20px;}\n" +
                ".tr10{height: 23px;font: bold 12px 'Arial'; text-align: center;}\n" +
                ".tr12{height: 23px;font: 12px 'Arial'; text-align: center;}\n" +
                ".tr11{height: 4px;}\n" +
                "\n"+
                ".t0{width: 100%;margin: 0px;font: 11px 'Arial';}\n" +
                "\n" +
                ".box { \n" +
                "            width: 33%; \n" +
                "            height: 25%;\n" +
                "        } \n" +
                "\t\t\n" +
                "\t\t\n" +
                "\t\t.label { \n" +
                "\t\t\tmargin-top : 25px;\n" +
                "            display: inline-block;\n" +
                "        } \n" +
                "\t\t\n" +
                "\t\t#container { \n" +
                "            width: 100%; \n" +
                "            display: flex; \n" +
                "\t\t\tmargin-top : 10px;\n" +
                "            justify-content: space-between; \n" +
                "        } \n" +
                "\t\t#dummy_container { \n" +
                "            width: 100%; \n" +
                "            display: flex; \n" +
                "\t\t\tmargin-top : 50px;\n" +
                "            justify-content: space-between; \n" +
                "        } \n" +
                "\t\t#bottom_container { \n" +
                "            width: 100%; \n" +
                "            display: flex; \n" +
                "\t\t\tmargin-top : 100px;\n" +
                "            justify-content: space-between; \n" +
                "        } \n" +
                "\n" +
                "</STYLE>\n" +
                "</HEAD>\n" +
                "\n" +
                "<BODY>\n" +
                "<DIV id=\"page_1\">\n" +
                "<DIV id=\"p1dimg1\">\n" +
                "<IMG src=\" "+companylogo+"\" id=\"p1img1\"></DIV>\n" +
                "\n" +
                "\n" +
                "<DIV id=\"id1_1\">\n" +
                "<P class=\"p1 ft1\">"+company+"</P>\n" +
                "<P class=\"p1 ft5\">Field Service Report</P>\n" +
                "\n" +
                "\n" +
                "<div id=\"dummy_container\"> \n" +
                "</div> \n" +
                "<div id=\"container\"> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Customer Name</SPAN><br> "+escapeHtml(serviceRow.hasField("customer_name") ? serviceRow.getString("customer_name") : "")+"</P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Customer Contact</SPAN><br> "+escapeHtml(serviceRow.hasField("customer_mobile") ? serviceRow.getString("customer_mobile") : "")+" </P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Date</SPAN><br> "+escapeHtml(serviceRow.hasField("service_start") ? OEDate.getDisplayDay(serviceRow.getString("service_start")) : "")+"</P></div> \n" +
                "</div> <hr>\n" +
                "\n" +
                "\n" +
                "<div id=\"container\"> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Service Type</SPAN><br>"+escapeHtml(serviceRow.hasField("type_id") ? serviceRow.getM2ORecord("type_id").browse().getString("name") : "")+"</P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Service Engineer Name</SPAN><br> "+escapeHtml(serviceEngineer)+"</P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Service Engineer Contact</SPAN><br> "+escapeHtml(serviceEngineerContact)+"</P></div> \n" +
                "</div> <hr>\n" +
                "\n" +
                "<div id=\"container\"> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Purchased From</SPAN><br> "+escapeHtml(serviceRow.hasField("ppf") ? serviceRow.getString("ppf") : "")+" </P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Referrer Type</SPAN><br> "+escapeHtml(serviceRow.hasField("referrer_type") ? serviceRow.getString("referrer_type") : "")+"</P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Referrer Name</SPAN><br> "+escapeHtml(serviceRow.hasField("referrer_name") ? serviceRow.getString("referrer_name") : "")+"</P></div> \n" +
                "</div> <hr>\n" +
                "<div id=\"container\"> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Requested Date</SPAN><br> "+escapeHtml(serviceRow.hasField("req_date") ? OEDate.getDisplayDay(serviceRow.getString("req_date")) : "")+"</P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Complaint No.</SPAN><br> "+escapeHtml(serviceRow.hasField("name") ? serviceRow.getString("name") : "")+"</P></div> \n" +
                "        <div class=\"box\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Ticket Source</SPAN><br> "+escapeHtml(serviceRow.hasField("source") ? serviceRow.getString("source") : "")+"</P></div> \n" +
                "</div> \n" +
                "\n" +
                "    <div id=\"id1_4\" class=\"surroundBorder\">\n" +
                "        <table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                "            <tbody><tr>\n" +
                "                <td class=\"tr10 tdProdName\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "            </tr>\n" +
                "\t\t\t\n"+fetchProducts()+
                "            </tbody></table>\n" +
                "\n" +
                "      \n" +
                "\n" +
                " \n" +
                "<hr>        <p class=\"pBottomText ft2\"><b>Total Faulty Qty : <span class=\"ft4\"></b> "+totalFaultyQty+" </span></p>\n" +
                "        <p class=\"pBottomText ft4\"><span class=\"ft2\"><b>Total service bill value : </b>"+(serviceRow.hasField("service_amt") ? serviceRow.getDouble("service_amt") : 0)+"</span></p>\n" +
                "\t\t\n" +
                "\t\t\n" +
                "\t\n" +
                "\t\t\n" +
                "<hr>\t\t<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                "        <table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                "            <tbody><tr>\n" +
                "                <td class=\"tr10 tdProdName\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "                <td class=\"tr10 td10\"></td>\n" +
                "            </tr>\n" +
                "\t\t\t\n" +
                "            <tr>\n" +
                "<td class=\"tr10 td10\">Code</td>\n" +
                "<td class=\"tr10 tdProdName\">Spare Product Name</td>\n" +
                "<td class=\"tr10 td10\">Quantity</td>\n" +
                "</tr>\n"+spares+"</tbody></table>\n" +
                "<hr>         <p class=\"pBottomText ft2\"><b>Service Ticket Closed : <span class=\"ft4\"></b> "+escapeHtml(serviceRow.hasField("service_closed") ? OEDate.getDisplayDay(serviceRow.getString("service_closed")) : "")+"</span></p>\n" +
                "        <p class=\"pBottomText ft4\"><span class=\"ft2\"><b>Service Engineer Comments : </b>"+escapeHtml(serviceRow.hasField("se_comments") ? serviceRow.getString("se_comments") : serviceComment)+"</span></p>\n" +
                "    </div>\n" +
                "\t\n" +
                "\t\n" +
                "\n" +
                "<hr>\n" +
                "\n" +
                "<div class = \"plainLine\">\n" +
                "        <p class=\"ftdisclaimer\">This is a computer generated invoice, No signature is required.</p>\n" +
                "\t\t\n" +
                "\t\t</div><div class = \"plainLine\" style = \"height : 40px;\">\n" +
                "        <p style = \"display : inline\">created with</p>\n" +
                "        <img class = \"bottomLogo\" src = \"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAALMAAAAmCAYAAACPv6oDAAAACXBIWXMAAAsSAAALEgHS3X78AAAKi0lEQVR4nO1dzXXbuBb+kpMCMBU8oILIbCB0BWNXMNQCa0sVWKpA0hoL0RVYqcBMAzKnAjIVBB3MW+BCAimAv7L98obfOTqWSBC4BC7uP+lP6ACmFAPwCCAGMKPDGkAO4DuAg5ay7NLXhAlvhU9tDZhSdwD2AFhL0xTAemLqCR+FRmZmSs0AvPboTwNYainTETRNmDAIn1vOb3r2xwDsmVL7gfRMmDAYbcwcD+w3YUr13QgTJoxCGzOPwYLs7QkT3gVtNvM/I/vXAISWUo/s510gIj7DpaNbFsey/AByPgTkJzEtZfbRtPTFl5bzGYabGoBhjAWAVdcLRMQ5AA4TAmQ4hwB1cSzzEbR0wQaX97tGD/p/Z5BpuKDvmZby9oNJ6oU2Zl5jHDMDwAM6MIOI+ILa8oY2GmaDPRXH8jCSrt8WPTVmTp8fHaJMrlkY96Pq49FoM5Oq2Y4cgzXZziLiMxHxVxipyNv6gpnwZxHxQkQ8GUnbvwEzAAlMlOkXU2rR0LZ8F4reCK0OoJZyifEMPfMdFBFnAF5C51vAAezJLJnQDQzAhin1QlndOpYwmi8DcP+OdF0FbWYGAMPQTKnvMJlAPmCcb4HjG7RnFpuQ/ZucswBuQ84aOXMzAH+hajbEAF6YUreuc66lzAH8Vnayi07MDJxMDsGUSnA5Ob1BUjkJnN7C1HwAZvN8o/F4rd16DA3/7yDmzAGkTKkYVWE0g9GKNx9C3BugMzNbkBPhm5y+CJkW2+JYLmvHUgAQEY9xLnjKimOZ+ToQEb+D2QAzos+lMYNZ4N0YqU6b8Q7AnzhHX0B9lwB+AEiLYxkMS9L9WMHg0nhy2opjmQ6l0YWWMmNK3aBq1s2YUist5QoAaE1jOlf6HEamFPfQa2nO6mFYptTK+Zna2h3q5w5GM6eoCrYDbcRG1OjVX5wTDOYm8y5x4cDkvCmIeTNiggqIuRYwzMEbuonpsxAR922cVpDjGTKRrGq/A/AoIr6sMyTR+oywdrN9JCLiG5iNt+pLZx1aSs2UugVQOLQ/MKW2tOYxjLAAzKY/0U0a+QHNa62ZUmstpetjPTrfM6aUhpm7xD0OIxRs31/RzWbfONekn4nQDYBfMIz5q2sqmiZg3qVtDyQkWYMojqVPKj/Sh/cYa0HM0hki4nt0qyIEtdl7oi4v6G6mMQAPtAFGg9bM3cBWw/gHV4ozpV5g7rlNaFkHMzSn1uFPPOd2zvc7ktzhgcx5l57dZ9px9XDNoh7CYUolFNr5hylV0HXWLkubBoZRuXWE1AjDOfS26BGt2LU38WJBmb9WUCw8GTDG3moTYuy+mmzXZK70BZkPbn9/NrQtcWkCLWEcRfvZ1vpbkAlQxyOq957B+D0lgEOtjyR4AwYPLk1ayvwzjFpubOypaeYwcUtLsI9ZXVwwLi1O2nANh1EjhYj4q4j4pomxyf51+0thtIad8DnM5PkQmoMTaOxHz6kSwH1xLD8Vx/ITjeXbqPbar55za+f6P2q0aowPjfrgJp3aNtcc5p5utZQ3WsqtljJzPpa5XWb0zakd5wDgDy3lrZZypaUsSWOkLde7cLXJDmh2ADlTKqYoRhPDZ2gPtmeB40uc7cMm2DYLEfEMZvF9fT4B+AnjRPokWSoi7lPxXSRlgkvTQgO4cccqjmUmIn4LUwfOnbYxbQjfWO71dlFT0hj8mlLZwU/nO29qSDzQGPXQUuZMqQPOEjXUZ6qlDJmmO5ytBJf/KiDhavvXoI35GWF1D5wnPmSvdbHjDiGHkhbpFu1miosYwIuI+MrTX1Ycy1XL4j/1GMuFTxUvfWPRMd84MfzzvRERfxYRT1zbuDiW+W+Wtv+75XyJqr1eAZk07v2GhKi7Fif++gJjItRtZgurEn/A77C4seAQvjecsws/FxFfw0h6d9c14VFEvPRECmJUPeM6hjpSvv6+NZg+//Ec4wgv+B199iLiB9CzlW8klQehISxn4btnF0HB5uAJZxMiYUot3Wso6pY47U++0hct5YHCJb5FTphSaxibrc4gOUy8mcFvSwKOCmgD2bxLAEtSrzHMzmwyATY4x6Dbwl1vgaRn+6/FsVyJiLclnSxjb0TE528knV3GK5saUibRV1HYF22+FYgfS5w3TIKqz+Dayrkbj7a1GWlD/880yA1M7G8N4J5+AybUwv2XIh1Sy0zqdVscyxsAooE+JiIeOzUecd+x3hlWYNyjm1NnIzvJG9DiMkUWJMAw8rXmtisvuJGph9q5h0C7kwPoGt51zAC8krg/gCQtheba4rqN4TKqlps31SmTxJ6LiP+EXwNwVDNwFtaR+htVyWOlzDWQo/sCASSZyHRYiojvYJiqVQOJiF/N5KCwq6uJmySmmxwqYYRZRSI6/cYwjD8WKc5rdHIEa7HlC63/BTCGN1MqRVhtcgDPTCnA3BDvQlDTawcoMTID8Coivu6Q4crgZ2YGfyGTVz2PSD7kuGS4vDiWg5NGtFG3ALZke9/BX9PNaOxs6FinjgxDuPPoTVs7bWPn0G3LqyT4GNosKFOZ4syPf8HcuyuVL+xvtwR0iW5ShnehBw1eK8El7NFJkoSYra5uLHL47f3QvbTGlAPIPMeC2UoRcSYifpH9ExHnFDeP3ePFsSzJtBJojjANBjHnM6rz1bRO3P3R4Z0ooerIIXC1ekK+2UVs2cWJmYnLr1WFtmuylWkh49phDqNafomIv1CSZEV/C/hTrhphVV9JAVvmCvTTBSGT6ZmYNqZxYsoUvoKK4msMbbNgL3SfSZ1OjCuL9YLMwldUtUtKpmMIlXltSjFT/8lgAusDnyv+LJ5x3lxeM6eSNNFSbplSbfZbG3JbhdWAuMP5tjYApXlFxH/gkknvYBIVVnKPuScUx7IUEd/C71skMFI6dPmezmWoLnhMnz09ElYG6NShCkGYyrfQuNYE84U7c7RoT0qElM61z0ypuctIxOAPCPtcY7CDyTwDVX7wChZfBnCOfm8xqqO1Co3CUxpGSg22YR07Ow30xXDFCEdxLJctddghWA3SpBWaNlyTxhzizG4pBd0FO2cMGwwocfaduNM2FOIdBC1lSkVLbp/BcO/FY1O064aaG9uuj6gXx3ILE3Zbo19EADBO0+mJCCeT2NaPxsg6B3L4+sxPBpPyzume79HvWbslXXcNZDBOXOeyVyrnrI/PcZk8yVCtoIz7k+dFXQoHEy/e2gwt5YopZZ/u6Iq8zyQBJyZckfq+Q/iJEoCKvxEoqi+OZS4ifoNz8b7bRwmzm3fwS8C89teFb6yViHiKc3F+HKD1qR52pAjLoZapDF0feoAg8xwLQcOE3rq8qbV0+j7R7Tw2V3+QIKdrnijZ4Yu4uL+HhBYzVKMvwXBv8CUw5D26RdxN0ABupjeATrg26EkVy8y5k6y7QPDpbBLlXR9uvJ8YecK1QQI1mPGro+29GTnanySZ/46vcprwvwWmFGNK7W34j/6+4GwZBB0/iy7vzUgRZuj59C7mCVfCAiZKVNAbmwrUHotqq/NpfXO+BQXF3fcuT4w84SogKVw0NDloKVsfcO38SltHQmeYGHnCFUH+1hyXkSMN869FOr1dqbNknjDhPUBSmgPQXd6d4eK/WCNyLJ+xmy4AAAAASUVORK5CYII=\"></img>\n" +
                "\n" +
                "    </div>\n" +
                "\n" +
                "\n" +
                "\n" +
                "</DIV>\n" +
                "</DIV>\n" +
                "</BODY>\n" +
                "</HTML>\n";

        // Loads the page here as well, so the page appears when this method is called from the
        // second callable. When createHTMLNew built it directly, onCreateView then loads it again.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }

    /**
     * Builds the first table and, as a side effect, appends spare rows to spares and adds faulty
     * quantities to totalFaultyQty. Both fields are reset in createHTMLNew before each build.
     * A non-numeric qty makes Integer.parseInt throw, and the whole
     * report is then abandoned.
     */
    private String fetchProducts() throws Exception{

        // Defaults to the five-column service-line header. The asset feature check below swaps
        // both the header and the source of the spare rows.
        String htmlproducts = topHeader;
        // With asset details on, the table shows one asset row. Spares and faulty counts then come
        // from the ticket's own config_json instead of from its service lines.
        if(ModulesConfig.IsInstalled("feature_asset_details_service",mContext)){
            htmlproducts = topHeaderAsset;
            // The asset row is written only when the partner asset and the asset it points to are
            // both found. Otherwise the table holds just the header.
            if(serviceRow.hasField("partner_asset_id")){
                OEDataRow assetwarranty = new PartnerAssetDB(mContext).select(serviceRow.getM2ORecord("partner_asset_id").getID());
                if(assetwarranty != null){
                    if(assetwarranty.hasField("asset_id")){
                        OEDataRow asset = new SaleAssetDB(mContext).select(assetwarranty.getM2ORecord("asset_id").getID());
                        if(asset != null){
                            // Serial number comes from the partner asset's barcode, the name from
                            // the partner asset, and the master name from the linked asset.
                            htmlproducts += "<tr><td class=\"tr12 td10\">"+escapeHtml(assetwarranty.hasField("barcode") ? assetwarranty.getString("barcode") : "") +"</td>" +
                                    "<td class=\"tr12 tdProdName\">"+escapeHtml(assetwarranty.hasField("name") ? assetwarranty.getString("name") : "") +"</td>" +
                                    "<td class=\"tr12 td10\">"+escapeHtml(asset.hasField("name") ? asset.getString("name") : "") +"</td>" +
                                    "</tr>";
                        }
                    }
                }

            }

            // Reads defective spares stored on the ticket itself. A ticket without config_json or
            // without defective_spares adds no spare rows and leaves totalFaultyQty at 0.
            if(serviceRow.hasField("config_json")) {
                JSONObject jSObject = serviceRow.getJSON("config_json");
                //get defective_spares
                if(jSObject.has("defective_spares")){
                    JSONArray spare_array = jSObject.getJSONArray("defective_spares");
                    // Local sum for this array. It is added to totalFaultyQty once, after the
                    // loop.
                    int flaultyuqt = 0;
                    for (int x = 0; x < spare_array.length(); x++) {
                        int faulty_quantity = 0;
                        JSONObject jsonobject = spare_array.getJSONObject(x);
                        // Each spare entry must carry an integer product_id. getInt throws
                        // JSONException when it is missing, which ends this build.
                        OEDataRow spareproduct = new ProductsDB(mContext).select(spare_array.getJSONObject(x).getInt("product_id"));
                        // A missing or empty qty counts as 0. For example, entries with qty "3",
                        // "" and "2" give 3 + 0 + 2 = 5.
                        if (jsonobject.has("qty") && !jsonobject.getString("qty").equalsIgnoreCase("")) {
                            // Integer.parseInt throws on any non-numeric text, such as "1.5",
                            // which ends the build.
                            faulty_quantity = Integer.parseInt(jsonobject.getString("qty"));
                        }
                        flaultyuqt += faulty_quantity;

                        // The qty is counted even when the product lookup fails; only the spare
                        // row is left out.
                        if (spareproduct != null) {
                            // The quantity cell shows the raw qty text, or "0" when the key is
                            // absent.
                            spares += " <tr>  <td class=\"tr12 td10\">"+ escapeHtml(spareproduct.hasField("default_code") ? spareproduct.getString("default_code") : "")+"</td>  <td class=\"tr12 tdProdName\">"+escapeHtml(spareproduct.hasField("name") ? spareproduct.getString("name") : "")+"</td>  <td class=\"tr12 td10\">"+escapeHtml(jsonobject.has("qty") ? jsonobject.getString("qty"):0)+"</td>  </tr> ";
                        }
                    }
                    totalFaultyQty += flaultyuqt;



                }
            }
            
        }else {

            List<OEDataRow> serobj = null;

            // The ticket id selects its service lines, and the query text is built from this
            // integer.
            int serviceId = serviceRow.getInt("id");
            serobj = new ServiceRequestLineDB(mContext).selectRaw("service_id = " + serviceId);
            // One table row per line whose product is found. Each line also contributes its spare
            // rows and its faulty count.
            for (OEDataRow serviceItem : serobj) {
                OEDataRow itemproduct = new ProductsDB(mContext).select(serviceItem.getM2ORecord("product_id").getID());
                // Faulty quantity is per line: it is the sum of the qty values in that line's
                // defective spares.
                int faulty_quantity = 0;
                if(serviceItem.hasField("config_json")) {
                    //get the defective_spares
                    JSONObject jSObject = serviceItem.getJSON("config_json");
                    if(jSObject.has("defective_spares")){
                        JSONArray spare_array = jSObject.getJSONArray("defective_spares");
                        for (int x = 0; x < spare_array.length(); x++) {
                            JSONObject jsonobject = spare_array.getJSONObject(x);
                            // Entries with empty or missing qty add nothing. For example, spares
                            // with qty "1" and "2" give this line a faulty count of 3.
                            if (jsonobject.has("qty") && !jsonobject.getString("qty").equalsIgnoreCase("")) {
                                faulty_quantity += Integer.parseInt(jsonobject.getString("qty"));
                            }

                            // Each spare row shows the line's own product code and name together
                            // with that spare entry's qty, so one line with two spares yields two
                            // rows for the same product.
                            if (itemproduct != null) {
                                spares += " <tr>  <td class=\"tr12 td10\">"+ escapeHtml(itemproduct.hasField("default_code") ? itemproduct.getString("default_code") : "")+"</td>  <td class=\"tr12 tdProdName\">"+escapeHtml(itemproduct.hasField("name") ? itemproduct.getString("name") : "")+"</td>  <td class=\"tr12 td10\">"+escapeHtml(jsonobject.has("qty") ? jsonobject.getString("qty"):0)+"</td>  </tr> ";
                            }
                        }

                    }
                }
                // A line whose product cannot be found gets no row here, but its faulty quantity
                // is still added below.
                if (itemproduct != null) {
                    htmlproducts += "<tr>"+
                            "<td class=\"tr12 td10\">"+escapeHtml(itemproduct.hasField("default_code") ? itemproduct.getString("default_code") : "")+"</td>"+
                            "<td class=\"tr12 tdProdName\">"+escapeHtml(itemproduct.hasField("name") ? itemproduct.getString("name") : "")+"</td>"+
                            "<td class=\"tr12 td10\">"+(serviceItem.getBoolean("warranty") ? "Yes" : "No")+"</td>"+
                            "<td class=\"tr12 td10\">"+(serviceItem.hasField("qty") ? serviceItem.getInt("qty"):0)+"</td>" +
                            "<td class=\"tr12 td10\">"+faulty_quantity+"</td>" +
                            "</tr>";
                }
                // Adds this line's faulty count to the page total. For example, lines with counts
                // 3 and 0 give a total of 3.
                totalFaultyQty += faulty_quantity;
            }
        }
        // Returns only the first table; spare rows reach the page through the spares field.
        return htmlproducts;

    }

    /**
     * Converts any value to text with String.valueOf, so null becomes "null" and numbers become
     * their digits. htmlEncode then escapes characters such as &, <, > and quotes, so that row
     * data cannot break the HTML markup.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
    /**
     * Returns null: the fragment has no database helper of its own and does its lookups through
     * the DB classes directly.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    /**
     * Returns null: the fragment adds no drawer menu entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }



}
