/*
 * Builds an HTML delivery challan that lists a van sale's products, shows it in a WebView, and
 * offers PDF, image and print sharing from the menu. onCreateView calls createHTMLNew. That method
 * reads the first company row and its partner record and turns a stored logo file into a PNG data
 * URI. It then calls constructHTMLNew, either at once or, when no usable image path is stored,
 * after a background image fetch. constructHTMLNew gathers van, attendance and distributor details
 * and concatenates the page. Along the way, fetchProductLines prices each row and writes
 * price_unit and grossAmount into it, and fetchHsnSummaryLines then groups those rows by HSN. The
 * running totals and hsnSummary are fields shared by these steps, so the product lines must be
 * built before the HSN summary and the total footer.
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
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.pricelist.PricelistItemDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.FileHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Holds the inputs given to the three-argument constructor and the pieces of the page built from
 * them; the page is rebuilt each time onCreateView runs.
 */
public class LoadInPrintWebView extends BaseFragment {

    /**
     * File name handed to PrintHelper.createPDF when the preview is shared as a PDF; nothing in
     * this class changes it.
     */
    private String receiptName = "meet";
    /**
     * Context from the constructor, used for every database helper here and for the external files
     * directory; the employee and attendance lookups use getActivity() instead.
     */
    Context mContext;
    View mView;
    /**
     * The WebView that shows the page and that every menu action exports or prints.
     */
    WebView browser;
    /**
     * Products grouped by their hsn value; fetchHsnSummaryLines replaces it with a new map on
     * every call, so no grouping carries over between builds.
     */
    HashMap<String, List<OEDataRow>> hsnSummary;
    /**
     * Last generated page markup; it stays empty until constructHTMLNew finishes, and onCreateView
     * loads whatever it holds at that moment.
     */
    String htmltext = "";
    /**
     * Partner record of the first company row, read by constructHTMLNew for the name, phone, email
     * and the fallback From address.
     */
    OEDataRow companyrow;
    /**
     * PNG data URI of the company logo, or null when no logo file could be decoded.
     */
    String companylogo;
    /**
     * Rows to print; each is read for product_id, product_name, opening and uom_name, and
     * fetchProductLines adds price_unit and grossAmount to these same rows.
     */
    List<OEDataRow> products_list;
    /**
     * The van sale record: its id is printed as the bill number, schedule_date as the date, and
     * its user_id leads to the van user.
     */
    OEDataRow vansaleRow;
    /**
     * Running totals that fetchProductLines adds to for each printed product; they are read when
     * the footer is built. They are reset to zero at the start of fetchProductLines.
     */
    int totalQty = 0;
    double totalValue = 0;

    /**
     * Buffer that receives the compressed logo; createHTMLNew replaces it on each run so the
     * encoded bytes hold only that run's bitmap.
     */
    ByteArrayOutputStream byteArrayOutputStream;

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Public no-argument constructor that Android uses when it recreates a fragment; an instance
     * made this way has a null context, product list and sale row.
     */
    public LoadInPrintWebView() {
    }

    /**
     * Takes the context used by the database helpers, the rows to print and the sale header. The
     * list is stored as given, so the rows passed here are the ones that later receive price_unit
     * and grossAmount.
     */
    public LoadInPrintWebView(Context mContext, List<OEDataRow> products_list, OEDataRow vansaleRow) {
        this.mContext = mContext;
        this.products_list = products_list;
        this.vansaleRow = vansaleRow;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);


        browser = (WebView) mView.findViewById(R.id.webview);
        // Built-in zoom lets the user pinch into the page, whose main block is laid out at a fixed
        // 754px width.
        browser.getSettings().setBuiltInZoomControls(true);

        browser.getSettings().setJavaScriptEnabled(true);
        try {
            // In the synchronous logo branch, constructHTMLNew has already loaded htmltext, so the
            // next load shows the same page again. When the build is handed to a background task,
            // htmltext may still be empty here, and the page appears when that task's second
            // callable loads it. Any exception is only printed.
            createHTMLNew();
            browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each button added here acts on the browser field, so it exports whatever page the
        // WebView holds when it is tapped.
        setAdditionalMenuItems();
        //setting Capture image/pdf and share capabilities.
        setHasOptionsMenu(true);

        return mView;
    }


    /**
     * Registers three menu buttons. Each click makes one PrintHelper call on the WebView and
     * closes the menu only if that call returns normally; on an exception the stack trace is
     * printed and the menu stays open.
     */
    private void setAdditionalMenuItems() {
        initMenuFragment();

        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The shared PDF takes its name from receiptName.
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
                    // The print job is given the fixed name CashReceipt rather than receiptName.
                    PrintHelper.printHTML(mContext, browser, "CashReceipt");
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Loads the company data and logo, then builds the page. If a stored image_local_path other
     * than failed exists, it is treated as already downloaded and the page is built on the calling
     * thread. A missing path, or the value failed, runs FileHelper.fetchImage in a background task
     * and builds the page in its second callable. Any exception here, including one thrown by
     * constructHTMLNew in the synchronous branch, is only printed.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            List<OEDataRow> companyRows =
                    new ResCompanyDB(mContext).select();
            // Only the first company row is used; get(0) throws on an empty table, and the outer
            // catch then prints the error and no page is built.
            OEDataRow company = companyRows.get(0);


            // The company's partner id is looked up in the supplier table, whose row supplies the
            // address, contact and image fields read later.
            companyrow = new SupplierDB(mContext).select(
                    company.getM2ORecord("partner_id").getID());


            // The comparison ignores case, so FAILED also sends the flow to the fetch branch.
            if (companyrow.hasField("image_local_path") &&
                    !companyrow.getString("image_local_path").equalsIgnoreCase("failed")) {


                // Stored image paths are relative to the app's external salesdiary directory.
                File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" +
                        companyrow.getString("image_local_path"));
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    // decodeFile returns null for a file it cannot decode; the logo then stays
                    // unset and the page is still built without it.
                    if (bitmap != null) {
                        // PNG is lossless, so Android ignores the quality value 80 here.
                        bitmap.compress(
                                Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                        companylogo = "data:image/png; base64," +
                                Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    }
                }

                // Runs whether or not a logo was found, so a missing or unreadable file only drops
                // the image.
                constructHTMLNew();
            } else {


                // The second callable re-reads image_local_path from companyrow, so it finds a
                // logo only if the fetch in the first callable left a path there.
                PerformAsyncTask(
                        getActivity(),
                        "Loading image . . .",
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                try {
                                    FileHelper.fetchImage(mContext,
                                            new SupplierDB(mContext), companyrow);


                                } catch (Exception e) {
                                    // A failed fetch is only printed, and call() still returns
                                    // null normally.
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        },
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {


                                try {


                                    if (companyrow != null) {
                                        if (companyrow.hasField("image_local_path")) {
                                            File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" +
                                                    companyrow.getString("image_local_path"));
                                            if (file.exists()) {
                                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                                bitmap.compress(
                                                        Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                                companylogo = "data:image/png; base64," +
                                                        Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

                                            }
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Logo not available for print.",
                                                Toast.LENGTH_SHORT).show();
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // This call sits outside the try, so an exception from building
                                // the page leaves call() instead of being printed here.
                                constructHTMLNew();

                                return null;
                            }
                        }
                );
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * HTML-encodes any value for insertion into the page: String.valueOf turns null into the text
     * null, and TextUtils.htmlEncode replaces <, >, &, double quotes and apostrophes with
     * entities.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Builds the whole challan into htmltext and loads it. Contact details come from companyrow
     * and the vehicle number from the van user's attribute_json. The driver comes from today's
     * attendance of the logged-in user's employee record, and the From side comes from the
     * warehouse distributor reached through the van user's partner. Finally a fixed CSS header is
     * concatenated with the generated rows.
     */
    private void constructHTMLNew() throws Exception {
        String companyName = escapeHtml(companyrow.getString("name"));
        String Address = "";

        String companyAddress = "";

        String phoneNumber = "";
        // Mobile wins over phone: when both fields are present, only the mobile number is shown.
        if (companyrow.hasField("mobile")) {
            phoneNumber = escapeHtml(companyrow.getString("mobile"));
        } else if (companyrow.hasField("phone")) {
            phoneNumber = escapeHtml(companyrow.getString("phone"));
        }

        if (companyrow.hasField("street")) {
            Address = Address + companyrow.getString("street") + "<br>";
        }

        if (companyrow.hasField("street2")) {
            Address = Address + companyrow.getString("street2") + "<br>";
        }

        if (companyrow.hasField("zip")) {
            Address = Address + companyrow.getString("zip") + "<br>";
        }

        if (companyrow.hasField("phone")) {
            companyAddress = companyAddress + "Phone : " + companyrow.getString("phone");
            companyAddress = companyAddress + "<br>";
        }

        if (companyrow.hasField("mobile")) {
            companyAddress = companyAddress + "Mobile : " + companyrow.getString("mobile");
        }


        String vanno = "";
        // The sale's user_id is the van user; its record supplies the vehicle number and the
        // distributor partner.
        OEDataRow vanrow = new ResUsersDB(mContext).select(vansaleRow.getM2ORecord("user_id").getID());
        // attribute_json is read as a JSON object, and only its Vehicle Number key is used; the
        // value stays empty when the key is missing.
        if(vanrow != null && vanrow.hasField("attribute_json")){
            JSONObject attributeJson = vanrow.getJSON("attribute_json");
            if(attributeJson.has("Vehicle Number")){
                vanno = escapeHtml(attributeJson.getString("Vehicle Number"));
            }

        }


        HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(getActivity());
        // The logged-in user must have at least one employee row, because get(0) throws otherwise
        // and the page is not built.
        OEDataRow employee=hrEmployeeDB
                .select("user_id = ? ", new String[]{OEUser.current
                        (getActivity()).getUserId() + ""}).get(0);
        // Attendance rows are matched by this employee id, not by the user id.
        int employeeId = employee.getInt("id");


        String driver_name = "";

        // today's attendance of the current employee
        List<OEDataRow> attndRows = new HrAttendanceDB(getActivity()).select(
                " employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ",
                new String[]{"" + employeeId,
                        "" + OEDate.getTodayServerStartDate(OEDate.getLocalDay()),
                        "" + OEDate.getTodayServerEndDate(OEDate.getLocalDay())});


        // Both bounds come from OEDate for the local day and are compared against check_in
        // formatted as text; when several check-ins match, only the first returned row supplies
        // the driver name.
        if(attndRows.size()>0){
            if(attndRows.get(0).hasField("driver_name")){
                driver_name = escapeHtml(attndRows.get(0).getString("driver_name"));
            }
        }

        // Starts as an empty row rather than null, so the GST cell's hasField check still works
        // when no distributor is linked; it is replaced only when the lookup chain below reaches
        // the warehouse record.
        OEDataRow franchiseRow= new OEDataRow();;
        String distributorName = "";
        String distributorAddress = "";
        String distributorWarehouseAddress = "";

        if(vanrow!=null){
            if(vanrow.hasField("partner_id")){
                int dist_id = vanrow.getM2ORecord("partner_id").getID();
                // An id of zero or less is treated as no distributor, and the From address then
                // falls back to the company's.
                if(dist_id>0){
                    DistributorDB distributorDB = new DistributorDB(mContext);
                    OEDataRow dist_row =  distributorDB.select(dist_id);
                    // Only a distributor with a supplier_id is used. Its own address goes into the
                    // Van cell, while the record that supplier_id points to supplies the From
                    // name, warehouse address and GST number.
                    if(dist_row!= null && dist_row.hasField("supplier_id")){
                        if (dist_row.hasField("street")) {
                            distributorAddress = distributorAddress + escapeHtml(dist_row.getString("street")) + "<br>";
                        }

                        if (dist_row.hasField("street2")) {
                            distributorAddress = distributorAddress + escapeHtml(dist_row.getString("street2")) + "<br>";
                        }

                        if (dist_row.hasField("zip")) {
                            distributorAddress = distributorAddress + escapeHtml(dist_row.getString("zip")) + "<br>";
                        }

                        if (dist_row.hasField("phone")) {
                            distributorAddress = distributorAddress + "Phone : " + escapeHtml(dist_row.getString("phone")) + "<br>";
                        }

                        if (dist_row.hasField("mobile")) {
                            distributorAddress = distributorAddress + "Mobile : " + escapeHtml(dist_row.getString("mobile")) + "<br>";
                        }
                        int whse_id = dist_row.getM2ORecord("supplier_id").getID();
                        // The supplier_id is looked up in the distributor table, not the supplier
                        // table.
                        franchiseRow = new DistributorDB(mContext).select(whse_id);



                        if(franchiseRow!=null){
                            if (franchiseRow.hasField("street")) {
                                distributorWarehouseAddress = distributorWarehouseAddress + escapeHtml(franchiseRow.getString("street")) + "<br>";
                            }

                            if (franchiseRow.hasField("street2")) {
                                distributorWarehouseAddress = distributorWarehouseAddress + escapeHtml(franchiseRow.getString("street2")) + "<br>";
                            }

                            if (franchiseRow.hasField("zip")) {
                                distributorWarehouseAddress = distributorWarehouseAddress + escapeHtml(franchiseRow.getString("zip")) + "<br>";
                            }

                            if (franchiseRow.hasField("phone")) {
                                distributorWarehouseAddress = distributorWarehouseAddress + "Phone : " + escapeHtml(franchiseRow.getString("phone")) + "<br>";
                            }

                            if (franchiseRow.hasField("mobile")) {
                                distributorWarehouseAddress = distributorWarehouseAddress + "Mobile : " + escapeHtml(franchiseRow.getString("mobile")) + "<br>";
                            }
                            distributorName = escapeHtml(franchiseRow.getString("name"));
                        }

                    }
                }
            }

        }

        // An empty warehouse address is replaced by the company's street, zip and contact lines.
        // It is empty when no distributor was resolved or when the warehouse row has none of these
        // fields. distributorName is never taken from the company, so it stays empty unless the
        // warehouse row was found.
        if(distributorWarehouseAddress.equalsIgnoreCase("")){

            if(companyrow.hasField("street")){
                distributorWarehouseAddress = distributorWarehouseAddress + escapeHtml(companyrow.getString("street")) + "<br>";
            }
            if(companyrow.hasField("street2")){
                distributorWarehouseAddress = distributorWarehouseAddress + escapeHtml(companyrow.getString("street2")) + "<br>";
            }
            if(companyrow.hasField("zip")){
                distributorWarehouseAddress = distributorWarehouseAddress + escapeHtml(companyrow.getString("zip")) + "<br>";
            }
            if(companyrow.hasField("phone")){
                distributorWarehouseAddress = distributorWarehouseAddress + "Phone : "+escapeHtml(companyrow.getString("phone")) + "<br>";
            }
            if(companyrow.hasField("mobile")){
                distributorWarehouseAddress = distributorWarehouseAddress +"Mobile : "+ escapeHtml(companyrow.getString("mobile")) + "<br>";
            }


        }


        // The page is one concatenation evaluated left to right, which fixes the call order.
        // fetchProductLines runs first, resetting and filling totalQty and totalValue and writing
        // grossAmount into each row. Then fetchHsnSummaryLines reads those grossAmount values, and
        // only after that are the totals read for the footer. A null companylogo is written into
        // the img src as the text null.
        htmltext = "\n" +
                "\n" +
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3" +
                ".org/TR/html4/strict.dtd\">\n" +
                "<HTML>\n" +
                "<HEAD>\n" +
                "<STYLE type=\"text/css\">\n" +
                "\n" +
                "body {margin-top: 0px;margin-left: 0px;}\n" +
                "\n" +
                "#page_1 {position:relative; overflow: hidden;margin: 43px 0px 12px 39px;padding: 0px;border: none;width: 754px;}\n" +

                "#page_1 #id1_1 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border: 1px solid black;width: 752px;overflow: hidden;}\n"

                +

                "#page_1 #id1_2 {border:none;margin: 785px 0px 0px 221px;padding: 0px;border:none;width: 533px;overflow: hidden;}\n" +
                "\n" +
                "#page_1 #p1dimg1 {position:absolute;top:10px;left:6px;z-index:-1;width:68px;height:67px;}\n" +
                "#page_1 #p1dimg1 #p1img1 {width:68px;height:67px;}\n" +


                "\n" +
                "\n" +
                "\n" +
                "\n" +
                ".ft0{font: 1px 'Arial';line-height: 1px;}\n" +
                ".ft1{font: bold 20px 'Arial';line-height: 29px;}\n" +
                ".ft2{font: 11px 'Arial';line-height: 14px;}\n" +
                ".ft3{font: bold 11px 'Arial';line-height: 14px;}\n" +
                ".ft4{font: 1px 'Arial';line-height: 7px;}\n" +
                ".ft5{font: bold 13px 'Arial';line-height: 16px;}\n" +
                ".ft6{font: 1px 'Arial';line-height: 2px;}\n" +
                ".ft7{font: 14px 'Calibri';line-height: 10px;}\n" +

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
                ".p11{text-align: right;padding-right: 5px;margin-top: 4px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p12{text-align: left;margin-top: 2px;margin-bottom: 0px;}\n" +
                ".p13{text-align: left;margin-top: 0px;margin-bottom: 0px;}\n" +

                "\n" +
                ".table_style {\n" +
                "  font-family: arial, sans-serif;\n" +
                "  border-collapse: collapse;\n" +
                "   border:1;\n" +
                "  width: 100%;\n" +
                "}\n" +

                "\n" +
                "\n" +
                ".td0{border-left: #dddddd 1px solid;border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 100%;vertical-align: bottom;}\n" +
                ".td1{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".td2{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 229px;vertical-align: bottom;}\n" +
                ".td3{border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td4{border-right: #dddddd 1px solid;border-top: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td5{border-left: #dddddd 1px solid;padding: 0px;margin: 0px;width: 169px;vertical-align: bottom;}\n" +
                ".td6{padding: 0px;margin: 0px;width: 323px;vertical-align: bottom;}\n" +
                ".td7{padding: 0px;margin: 0px;width: 116px;vertical-align: bottom;}\n" +
                ".td8{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n" +
                ".td9{padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n" +
                ".slno{padding: 0px;margin: 0px;width: 20px;vertical-align: bottom;}\n" +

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
                ".td21{border-left: #dddddd 1px solid; solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td22{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td23{border-right: #dddddd 1px solid;padding: 0px;margin: 0px;width: 115px;vertical-align: bottom;}\n" +
                ".td24{border-left: #dddddd 1px solid;border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td25{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 168px;vertical-align: bottom;}\n" +
                ".td26{border-right: #dddddd 1px solid;border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 115px;vertical-align: bottom;}\n" +
                ".tdProdName{padding-left: 4px;margin: 0px;width : 20%; vertical-align: center;}\n" +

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
                "\n" +
                ".t0{width: 100%;font: 11px 'Arial';}\n" +
                "\n" +
                "</STYLE>\n" +
                "</HEAD>\n" +
                "\n" +
                "<BODY>\n" +
                "<DIV id=\"page_1\">\n" +

                "<DIV id=\"p1dimg1\">\n" +
                "<IMG src=\"" + companylogo + "\" id=\"p1img1\">" +
                "</DIV>" +

                "\n" +
                "\n" +

                "\n" +

                "<DIV id=\"id1_1\">\n" +

                "<P class=\"p11 ft7\">Original/Duplicate/Triplicate</P>\n"

                +
                "<P class=\"p1 ft1\">" + companyName + "</P>\n" +
                "<P class=\"p1 ft3\"></P>\n" +
                "" + "<br>\n"


                +

                "\n" +
                "<TABLE cellpadding=0 cellspacing=0 class=\"t0\">\n" +
                "<TR>\n\t" +
                "<TD class=\"tr3 td11\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr3 td13\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr3 td14\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr3 td15\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">GST: </SPAN>" +
                (franchiseRow != null && franchiseRow.hasField("gst_id") ? escapeHtml(franchiseRow.getString("gst_id")) : "") + "</P></TD>\n\t" +
                "<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Phone Number: </SPAN> " + phoneNumber + "</P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Email ID: </SPAN>" +
                (companyrow.hasField("email") ? escapeHtml(companyrow.getString("email")) : "") + "</P></TD>\t\n" +
                "</TR>\n" +
                "<TR>\n\t" +
                "<TD class=\"tr5 td11\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td12\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td19\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td14\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td15\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td16\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Bill No: <SPAN class=\"ft2\">" + vansaleRow.getInt("id") + "</SPAN></P></TD>\n\t" +
                "<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr2 td18\"><P class=\"p10 ft2\"><SPAN class=\"ft3\">Date: </SPAN>" + escapeHtml(vansaleRow.getString("schedule_date")) + "</P></TD>\n" +
                "</TR>\n" +


                "<TR>\n\t" +

                "<TD class=\"tr5 td11\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td12\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td19\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td14\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td15\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n\t" +
                "<TD class=\"tr5 td16\"><P class=\"p0 ft6\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "\n" +
                "\n" +
                "</Table>\n" +

                "<br><br>\n" +
                "\n" +
                "<P class=\"p1 ft1\"><u>Delivery Challan</u></P>\n" +


                "" +
                "<Table class=\"table_style\">\n" +
                "\n" +
                "<TR>\n\t" +
                "<TD class=\"tr6\"><P class=\"p7 ft3\">From : " + distributorName + "</P></TD>\n\t" +
                "<TD class=\"tr6\"><P class=\"p7 ft3\">TO : Line Sales</P></TD>\n" +
                "</TR>\n" +
                "\n"+
                "<TR>\n\t" +
                "<TD class=\"tr6\"><P class=\"p7 ft3\">" + distributorWarehouseAddress + "</P></TD>\n\t" +

                "<TD class=\"tr6\"><P class=\"p7 ft3\">Van : " + escapeHtml(vansaleRow.getM2ORecord("user_id").browse().getString("user_name"))+"<br>"+distributorAddress+"<br> Vehicle Number : "+vanno+" <br> Driver Name : "+driver_name+"<br> Remarks : Vansale <br></P></TD>\n" +
                "</TR>\n" +

                "\n" +
                "\n" +
                "</TABLE>\n" +

                "\n" +
                "<br>\n" +
                "\n" +
                "<Table class=\"table_style\">\n" +
                "\n" +

                "<TR bgcolor= \"#d1d1d1\">\n" +

                "\t<TD class=\"tr10 td9\"><P class=\"p7 ft3\">Sl. No.</P></TD>\n" +
                "\t<TD class=\"tr6 td10\"><P class=\"p7 ft3\">Particulars</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">HSN</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">Qty In</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">UOM</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">Unit Rate</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">Gross<br>Amount</P></TD>\n" +
                "</TR>\n" +
                "\n" +


                "\n" + fetchProductLines(products_list, companyName) +


                "<br>\n" +
                "<br>\n" +
                "<br>\n" +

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
                "            <tr bgcolor= \"#d1d1d1\">\n" +
                "\t<TD class=\"tr6 slno\"><P class=\"p7 ft3\">Sl. No.</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">HSN</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Qty</P></TD>\n" +
                "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Value</P></TD>\n" +
                "</tr>\n" +
                fetchHsnSummaryLines(products_list) +
                "</tbody></table>\n" +
                "\n" +
                "<br><br><P class=\"p11 ft2\">Total Qty : <SPAN class=\"ft3\"> " + totalQty + "</SPAN></P></TD>\n" +
                "<P class=\"p11 ft2\">Total Value : <SPAN class=\"ft3\"> " + MathHelper.roundConfig("" + totalValue) + "</SPAN></P></TD>\n" +
                "<br>\n" +
                "<p class=\"p11 ft2\">For " + companyName + "</p>\n" +
                "<br><br>\n" +
                "<p class=\"p11 ft2\">This is a system generated document. Does not require Signature.</p>\n" +
                "<br>\n" +

                "</BODY>\n" +
                "</HTML>\n" +
                "";


        // This load is what shows the page when the build finishes in the background task; in the
        // synchronous case onCreateView loads htmltext once more after this.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }



    /**
     * Groups the rows by HSN and emits one table row per group with a serial number, the summed
     * opening quantity and the summed grossAmount. Rows with no hsn or an empty hsn are left out,
     * so the summary can total less than the footer. Groups come out in HashMap iteration order,
     * not input order. Example: hsn 1905 rows with opening 10 and 5 and grossAmount 100.0 and 50.0
     * give one row with qty 15 and value 150.0, rounded by MathHelper.roundConfig.
     */
    private String fetchHsnSummaryLines(List<OEDataRow> products) {

        hsnSummary = new HashMap<String, List<OEDataRow>>();

        // The hsn read here is the one on the passed row, not the product record's hsn that
        // fetchProductLines prints in the Particulars table.
        for(OEDataRow prodRow : products)
        {
            if(prodRow.hasField("hsn")){
                if(!prodRow.getString("hsn").equalsIgnoreCase("")){

                    String hsn = prodRow.getString("hsn");
                    // Rows sharing an hsn are appended to the same list, so a duplicate code adds
                    // to one group instead of starting another.
                    if(hsnSummary.containsKey(hsn)){
                        List<OEDataRow> temp = hsnSummary.get(hsn);
                        temp.add(prodRow);
                        hsnSummary.put(hsn,temp);
                    }else{
                        List<OEDataRow> temp = new ArrayList<>();
                        temp.add(prodRow);
                        hsnSummary.put(hsn,temp);
                    }

                }

            }

        }
        String temp = "";
        int counter = 0;

        for (Map.Entry<String, List<OEDataRow>> entry : hsnSummary.entrySet()) {
            String key = entry.getKey().toString();
            List<OEDataRow> tempProdList = hsnSummary.get(key);
            // Each group's sums start at zero and are local, so building the summary never changes
            // the class-level totals.
            double totalAmt = 0;
            int grossQty = 0;

            for(OEDataRow tempProd : tempProdList){
                // grossAmount exists only after fetchProductLines has run on these rows; without
                // it the group's value stays 0.
                if(tempProd.hasField("grossAmount")){
                    totalAmt = totalAmt + tempProd.getDouble("grossAmount");

                }
                if(tempProd.hasField("opening")){
                    grossQty = grossQty + tempProd.getInt("opening");
                }

            }
            // counter numbers the groups from 1 in the order the map is visited.
            counter = counter +1;
            temp = temp + " <tr> " +

                    "<TD class=\"tr6 slno\"><P class=\"p7 ft3\">" + counter + "</P></TD>\n" +
                    "<TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + escapeHtml(key) + "</P></TD>\n" +
                    "<TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + grossQty + "</P></TD>\n" +

                    " <TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + MathHelper.roundConfig("" + totalAmt) + "</P></td> " +

                    " </tr> ";


        }
        return temp;


    }

    /**
     * Prices each row, writes price_unit and grossAmount back into it and adds to the running
     * totals. It returns the table rows followed by the closing tag of the products table whose
     * header constructHTMLNew wrote just before. Any exception is rethrown unchecked, which stops
     * the page build.
     */
    private String fetchProductLines(List<OEDataRow> products, String companyName) {
        List<OEDataRow> pList = new ArrayList<>();
        // The totals are fields, so they are reset here; without this a second build would add
        // onto the first build's sums.
        totalQty = 0;
        totalValue = 0;
        try {
            // Only the first pricelist with p_type P is used; with none, pList stays empty and
            // every product keeps its ptd price.
            List<OEDataRow> pricelist = new PricelistDB(mContext).selectRaw("p_type = 'P'");
            if(pricelist.size()>0){
                OEDataRow priceListRow = pricelist.get(0);
                pList = new PricelistItemDB(mContext).selectRaw("pricelist_id = " + priceListRow.getInt("id"));
            }

            // temp collects the rows as one string, and counter gives each printed row its serial
            // number starting at 1.
            String temp = "";
            int counter = 0;
            for (OEDataRow product : products) {

                // The product record supplies the printed HSN and the default price ptd, which
                // stays 0 when that field is missing.
                OEDataRow pRow = new ProductsDB(mContext).select(product.getInt("product_id"));

                String hsn = "";
                if(pRow.hasField("hsn")){
                    hsn = pRow.getString("hsn");
                }




                double finalPrice = 0;
                if(pRow.hasField("ptd")){
                    finalPrice = pRow.getDouble("ptd");
                }

                // first pricelist item of this product decides the price
                for(OEDataRow priceRow : pList)
                {
                    // If the first matching item has no final_price, the search still stops there
                    // and the ptd price is kept.
                    if(priceRow.getM2ORecord("product_id").getID() != product.getInt("product_id")){
                        continue;
                    }
                    if(priceRow.hasField("final_price")){
                        finalPrice = priceRow.getDouble("final_price");
                    }
                    break;
                }
                // Example: opening 12 with a pricelist final_price of 37.5 gives 12 * 37.5 =
                // 450.0; the int quantity is widened to double before multiplying.
                double grossAmount = product.getInt("opening") * finalPrice;

                // These writes change the caller's rows, and fetchHsnSummaryLines relies on
                // grossAmount being present on them.
                product.put("price_unit",finalPrice);
                product.put("grossAmount",grossAmount);

                counter = counter + 1;
                temp = temp + "<TR>\n" +
                        "\t<TD class=\"tr10 td9\"><P class=\"p7 ft3\">" + counter + "</P></TD>\n" +
                        "\t<TD class=\"tr6 td10\"><P class=\"p7 ft3\">"+escapeHtml(product.getString("product_name"))+"</P></TD>\n" +
                        "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">"+escapeHtml(hsn)+"</P></TD>\n" +
                        "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">"+product.getInt("opening")+"</P></TD>\n" +
                        "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">"+escapeHtml(product.getString("uom_name")) +"</P></TD>\n" +
                        "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">"+MathHelper.roundConfig("" + finalPrice)+"</P></TD>\n" +
                        "\t<TD class=\"tr6 td9\"><P class=\"p8 ft3\">"+MathHelper.roundConfig("" + grossAmount)+"</P></TD>\n" +
                        "</TR>\n";

                // totalQty sums opening as an int, so the footer quantity is a whole number;
                // totalValue keeps the unrounded sum and is rounded only when printed.
                totalQty = totalQty + product.getInt("opening");
                totalValue = totalValue + grossAmount;
            }

            // The closing tag ends the products table opened in constructHTMLNew, so the HSN table
            // that follows starts outside it.
            return temp + "</table>";

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
