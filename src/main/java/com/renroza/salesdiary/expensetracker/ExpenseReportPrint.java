/*
 * Builds a printable monthly expense report as an HTML page from a list of expense rows, shows it
 * in a WebView, and adds menu buttons that share it as a PDF or an image, or print it, through
 * PrintHelper. onCreateView sets up the WebView and calls createHTMLNew, which runs
 * constructHTMLNew. That method totals the rows by state, builds the whole page into the htmltext
 * field, and pulls in one table row per expense from fetchExpenseLines. The salesmanWise flag
 * controls whether a Salesman column appears in the detail table. The header and the rows must
 * agree on this, so that code appears in two places.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.print.PrintHelper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment holding the report page. Its state is set by the four-argument constructor and is read
 * later, when the view is created.
 */
public class ExpenseReportPrint extends BaseFragment{
    /**
     * WebView that shows the report. The print and share buttons pass this same view to
     * PrintHelper, so they act on the page as it was last loaded.
     */
    WebView browser;
    /**
     * Full HTML of the report. It is replaced as a whole by each run of constructHTMLNew.
     */
    String htmltext = "";
    View mView;
    Context mContext;
    /**
     * Expense records shown in the report. Each is read by field name, for example "state",
     * "amount", "app_amount", "expense_date" and "name".
     */
    List<OEDataRow> expenseRows;
    /**
     * Month label placed, HTML-escaped, in front of " Expense Report" in the page title.
     */
    String monthName;
    /**
     * When true, the Salesman column is left out of both the header row and every detail row. When
     * false, it is present in both.
     */
    boolean salesmanWise;
    /**
     * No-argument constructor leaves expenseRows, mContext and monthName null. With no rows, the
     * totals loop in constructHTMLNew throws and onCreateView's catch leaves the WebView empty.
     */
    public ExpenseReportPrint(){
    }

    /**
     * Stores the inputs for later use. Nothing is built here; the HTML is produced only when
     * onCreateView runs.
     */
    public ExpenseReportPrint(Context context,List<OEDataRow> expenseRows, String monthName, boolean salesmanWise){
        this.expenseRows = expenseRows;
        this.mContext = context;
        this.monthName = monthName;
        this.salesmanWise = salesmanWise;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);

        browser = (WebView) mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        // Any exception while building the page, such as a null row list, is only printed. The
        // fragment still returns its view and menu, with an empty or stale WebView.
        try {
            // Fills htmltext and already loads it into browser. The next line loads the same text
            // again with a null base URL, so the page has no base for relative links.
            createHTMLNew();
            browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Adds the menu buttons after the WebView exists, because each button's handler reads
        // browser when clicked.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }
    /**
     * Adds three menu buttons, Share PDF, Share Image and Print, each handing the current WebView
     * to a PrintHelper call.
     */
    private void setAdditionalMenuItems(){
        // Runs before any AddMenuButton call, so the menu is set up first and the buttons below
        // are added to it.
        initMenuFragment();

        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // closeMenuFragment comes after the PDF call inside the try. If createPDF
                    // throws, the menu stays open and the error is only printed.
                    PrintHelper.createPDF(mContext,browser,"expense_report");
                    closeMenuFragment();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // Same pattern as the PDF button: the menu closes only when sharing the image
                    // does not throw.
                    PrintHelper.shareResultAsImage(mContext,browser);
                    closeMenuFragment();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try{
                    // The job name passed here differs from the PDF file name used above. If
                    // printHTML throws, the menu is not closed.
                    PrintHelper.printHTML(mContext,browser,"ExpenseReport");

                    closeMenuFragment();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Only delegates to constructHTMLNew. onCreateView calls the page build through this method.
     */
    private void createHTMLNew() {


        constructHTMLNew();

    }

    /**
     * Sums the four report totals, then concatenates the stylesheet, title, summary table and
     * detail table into htmltext and loads it. Detail rows come from fetchExpenseLines, which is
     * called in the middle of the concatenation.
     */
    private void constructHTMLNew() {
        double totalRequestedAmount = 0.0;
        double totalRejectedAmount = 0.0;
        double totalPendingAmount = 0.0;
        double totalApprovedAmount = 0.0;

        // Rows for which hasField("state") is false are skipped entirely and add to none of the
        // totals, not even Total Requested. Rows whose state is none of rejected, approved, new or
        // pending add only to Total Requested.
        for(OEDataRow expenseRow: expenseRows){
            if(expenseRow.hasField("state")){
                // Every row with a state adds its full requested amount here, whatever the state.
                // For example, an approved row with amount 500 and app_amount 400 adds 500 here,
                // 400 to approved and 100 to rejected.
                totalRequestedAmount += expenseRow.getDouble("amount");
                if(expenseRow.getString("state").equalsIgnoreCase("rejected")){
                    totalRejectedAmount += expenseRow.getDouble("amount");
                }else if(expenseRow.getString("state").equalsIgnoreCase("approved")){
                    // Approved rows count their app_amount, not the requested amount, toward the
                    // approved total.
                    totalApprovedAmount += expenseRow.getDouble("app_amount");
                    // the part of the request that was not approved counts as rejected
                    if(expenseRow.getDouble("app_amount") != expenseRow.getDouble("amount"))
                        totalRejectedAmount += expenseRow.getDouble("amount") - expenseRow.getDouble("app_amount");
                }else if(expenseRow.getString("state").equalsIgnoreCase("new")
                        || expenseRow.getString("state").equalsIgnoreCase("pending")
                        ){
                    // State "new" and state "pending" both count as pending. The match ignores
                    // case, so "Pending" and "NEW" are included too.
                    totalPendingAmount += expenseRow.getDouble("amount");
                }
            }
        }


        // Extra header cell for the Salesman column. It stays empty when salesmanWise is true,
        // matching fetchExpenseLines, which then emits no salesman cell per row.
        String salesmanName = "";
        if(salesmanWise == false){
            salesmanName = "	<td class=\"tr10 td10\">Salesman</td>\n";
        }
        // The page is one string: inline CSS, a title box with the month, a summary table with the
        // four totals, and a detail table framed by spacer rows. User-supplied text is passed
        // through htmlText, while the totals are numbers formatted by MathHelper.roundConfig.
        htmltext ="<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
                "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "<style type=\"text/css\">\n" +
                "\n" +
                "body {margin-top: 0px;margin-left: 0px;}\n" +
                "\n" +
                "#page_1 {position:relative; overflow: hidden;margin: 16px 0px 0px 16px;padding: 0px;border: none;width: 804px;}\n" +
                "#page_1 #id1_1 {border:none;margin: 0px 0px 0px 0px;padding: 0px;border: 1px solid black;height: 50px;width: 802px;overflow: hidden;}\n" +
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
                ".p1{text-align: center;width: 100%;margin-bottom: 0px;}\n" +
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
                ".tdProdName{padding-left: 4px;margin: 0px;width : 20%; text-align: center; vertical-align: center;}\n" +
                ".td10{padding: 2px;text-align: center;margin: 0px;width : 10%; vertical-align: center;}\n" +
                ".location{padding: 2px;text-align: center;margin: 0px;width : 50%; vertical-align: center;}\n" +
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
                "\n" +
                "<div id=\"id1_1\">\n" +
                "<table>\n" +
                "<tbody><tr>\n" +
                "<td></td>\n" +
                "<td class=\"p1 ft1\">" + htmlText(monthName) + " Expense Report</td>\n" +
                "<td></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</table>\n" +
                "</div>\n" +
                "<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                "<tbody>\n" +
                "<tr>\n" +
                "<td class=\"tr10 tdProdName\">Salesman Name</td>" +
                "<td class=\"tr10 tdProdName\">Total Requested</td>" +
                "<td class=\"tr10 tdProdName\">Total Pending</td>" +
                "<td class=\"tr10 tdProdName\">Total Approved</td>" +
                "<td class=\"tr10 tdProdName\">Total Rejected</td>" +
                "</tr>" +
                "<tr>" +
                "<td class=\"tr10 tdProdName\">" + htmlText(OEUser.current(mContext).getName().toUpperCase()) + "</td>" +
                "<td class=\"tr10 tdProdName\">" + MathHelper.roundConfig("" + totalRequestedAmount) + "</td>" +
                "<td class=\"tr10 tdProdName\">" + MathHelper.roundConfig("" + totalPendingAmount) + "</td>" +
                "<td class=\"tr10 tdProdName\">" + MathHelper.roundConfig("" + totalApprovedAmount) + "</td>" +
                "<td class=\"tr10 tdProdName\">" + MathHelper.roundConfig("" + totalRejectedAmount) + "</td>" +
                "</tr>" +
                "</tbody></table></div>" +

                "<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                "<tbody>\n" +
                "\n" +
                "<tr>\n" +
                "	<td class=\"tr10 td10\">Date</td>\n" +
                "" + (salesmanName) + "" +
                "	<td class=\"tr10 td10\">Name</td>\n" +
                "	<td class=\"tr10 td10\">Amount</td>\n" +
                "	<td class=\"tr10 td10\">Status</td>\n" +
                "	<td class=\"tr10 location\">Location</td>\n" +
                "	<td class=\"tr10 td10\">Distance</td>\n" +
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
                "" + (fetchExpenseLines()) + "\n" +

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
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "	<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<br>\n" +
                "</body></html>";

        // Loads the finished page into the WebView as UTF-8 HTML with no base URL. onCreateView
        // repeats this load once this method returns.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }
    /**
     * Builds one HTML table row per expense, with columns in the same order as the header in
     * constructHTMLNew. Each row sits in its own try, so a row that fails, for example on a date
     * that does not parse or a bad JSON entry, is printed and dropped while the others are still
     * emitted. An empty list gives an empty string.
     */
    private String fetchExpenseLines(){
        String result = "";

        for(OEDataRow expenseRow: expenseRows){
            try{
                // A new formatter is made for each row. Its pattern reads only the date part of
                // expense_date.
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
                String dateStr;
                Date parsedDate;

                dateStr = expenseRow.getString("expense_date");
                // Keeps the text before the first space, so a value with a time after a space is
                // parsed by its date part alone. A value that cannot be parsed throws, and the
                // whole row is skipped.
                parsedDate = simpleDate.parse(dateStr.split(" ")[0]);
                // Reformats the parsed date with the app's display day pattern in English, so
                // month and day names do not depend on the device locale.
                String date = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH).format(parsedDate);

                String amount = "";
                // Approved rows show the approved amount and all other rows show the requested
                // one. The text is rounded further down, after the location and distance are
                // built.
                if(expenseRow.getString("state").equalsIgnoreCase("approved")){
                    amount = expenseRow.getString("app_amount");
                }else{
                    amount = expenseRow.getString("amount");
                }

                // Defaults to "NA" when the row has no salesman_id or the looked-up user row has
                // no user_name.
                String salesman = "NA";
                if(!salesmanWise) {
                    if (expenseRow.hasField("salesman_id")) {
                        // Opens a new ResUsersDB for every row and selects the user by the id of
                        // the row's salesman_id many-to-one record.
                        ResUsersDB rdb = new ResUsersDB(mContext);
                        OEDataRow salesmanRow = rdb.select(
                                expenseRow.getM2ORecord("salesman_id").getID());
                        if (salesmanRow.hasField("user_name")) {
                            salesman = salesmanRow.getString("user_name");
                        }
                    }
                    // Wraps the name in its own cell here, so the row template below can insert
                    // either this cell or nothing.
                    salesman = "<TD class=\"tr12 td10\">" + htmlText(salesman) + "</TD>";
                }else{
                    // An empty string removes the Salesman cell, in step with the missing header
                    // cell when salesmanWise is true.
                    salesman = "";
                }

                // Builds the Location cell as a start location in bold, the distinct intermediate
                // stops each on its own line, then an end location in bold. Each text part is
                // escaped separately because the cell also holds <b> and <br> markup that must
                // stay intact.
                String travelPathString = "";

                // Start location: "area, zone" when both fields exist, area alone when only area
                // exists, and zone alone when only zone exists. With neither field the start part
                // is empty.
                if(expenseRow.hasField("area")){
                    travelPathString += "<b>" + htmlText(expenseRow.getString("area"));
                    if(expenseRow.hasField("zone")){
                        travelPathString += ", "+htmlText(expenseRow.getString("zone"));
                    }
                    travelPathString += "</b>";
                }else if(expenseRow.hasField("zone")){
                    travelPathString += "<b>" + htmlText(expenseRow.getString("zone")) + "</b>";
                }


                List<String> pathArray = new ArrayList<>();
                // Intermediate stops come from a JSON array of objects that may each carry area
                // and zone keys.
                if(expenseRow.hasField("travel_path_locations")){
                    JSONArray travelArray = expenseRow.getJSONArray("travel_path_locations");
                    if(travelArray != null && travelArray.length() > 0){
                        for(int i=0;i<travelArray.length();i++){
                            JSONObject travelObj = travelArray.getJSONObject(i);
                            // An entry with neither key gives an empty string. Since entries are
                            // deduplicated, at most one such empty entry is kept, and it shows as
                            // a bare line break.
                            String pathStr = "";

                            if(travelObj.has("area")){
                                pathStr = travelObj.getString("area");
                                if(travelObj.has("zone")){
                                    pathStr += ", "+travelObj.getString("zone");
                                }
                            }else if(travelObj.has("zone")){
                                pathStr += travelObj.getString("zone");
                            }

                            // Keeps only the first occurrence of each stop text, in array order.
                            // For example, stops A, B, A, C become A, B, C.
                            if(!pathArray.contains(pathStr)){
                                pathArray.add(pathStr);
                            }
                        }
                    }
                }

                String intermediateLocations = "";

                for(String loc: pathArray){
                    intermediateLocations += "<br>"+htmlText(loc);
                }
                // start location, then the intermediate stops, then the end location
                travelPathString = travelPathString + intermediateLocations;

                // End location uses end_area and end_zone with the same rules as the start, each
                // preceded by a line break so it appears below the stops.
                if(expenseRow.hasField("end_area")){
                    travelPathString += "<br><b>" + htmlText(expenseRow.getString("end_area"));
                    if(expenseRow.hasField("end_zone")){
                        travelPathString += ", "+htmlText(expenseRow.getString("end_zone"));
                    }
                    travelPathString += "</b>";
                }else if(expenseRow.hasField("end_zone")){
                    travelPathString += "<br><b>" + htmlText(expenseRow.getString("end_zone")) + "</b>";
                }

                // Shows "NA" when the row has no distance field. Otherwise, values above 1000 are
                // divided by 1000 and labelled " kms", and smaller values are labelled " mts". For
                // example, 2500 shows "2.5 kms" and exactly 1000 shows "1000.0 mts", because
                // Java's default double-to-text conversion is used.
                String distance = "NA";
                if(expenseRow.hasField("distance")){
                    double distFrom = expenseRow.getDouble("distance");
                    if(distFrom > 1000.0){
                        distance = (distFrom/1000.0)+" kms";
                    }else{
                        distance = distFrom+" mts";
                    }
                }

                // Rounds the amount chosen above, whether approved or requested, using the app's
                // configured rounding.
                amount = "" + MathHelper.roundConfig("" + amount);

                // Status is shown as the state in upper case and is HTML-escaped when placed in
                // the row.
                String status= "" + expenseRow.getString("state").toUpperCase();
                // partially approved: approved amount followed by the requested amount
                if(expenseRow.getString("state").equalsIgnoreCase("approved")
                        && expenseRow.getDouble("app_amount") != expenseRow.getDouble("amount")){
                    // Partially approved rows override the rounded amount with both figures. For
                    // example, app_amount 400 and amount 500 show as "400 (500)", each rounded
                    // with roundConfig.
                    amount = MathHelper.roundConfig("" + expenseRow.getDouble("app_amount"))+" ("+MathHelper.roundConfig("" + expenseRow.getDouble("amount"))+")";
                }

                // The date, amount and distance are built by this code from numbers and date
                // formats and are inserted without escaping. The name and status are escaped, and
                // the salesman and location cells were escaped piece by piece above.
                String htmlLine = ""
                        + "<TR>"
                        +"<TD class=\"tr12 td10\">"+date+"</TD>"
                        +""+(salesman)+""
                        +"<TD class=\"tr12 td10\">"+htmlText(expenseRow.getString("name"))+"</TD>"
                        +"<TD class=\"tr12 td10\">"+amount+"</TD>"
                        +"<TD class=\"tr12 td10\">"+htmlText(status)+"</TD>"
                        +"<TD class=\"tr12 location\">"+travelPathString+"</TD>"
                        +"<TD class=\"tr12 td10\">"+distance+"</TD>"
                        +"</TR>";
                // Appends to a plain String, so the result grows by copying once per row.
                result+=htmlLine;

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Escapes text for HTML through TextUtils.htmlEncode. String.valueOf turns a null value into
     * the text "null" instead of throwing.
     */
    private static String htmlText(String value){
        return TextUtils.htmlEncode(String.valueOf(value));
    }
    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
