/*
 * Builds a printable HTML expense-claim form for one meet and shows it in a WebView, with menu
 * actions to share it as a PDF or an image or to print it. The constructor queries the meet's
 * attendee records and stores prospect and attendance counts in fields. onCreateView calls
 * createHTMLNew, which either reads the company logo from local storage or fetches it through an
 * async task. Either route ends in constructHTMLNew, which assembles the page and loads it into
 * the WebView. The expense, gift, host and budget helpers each return an HTML fragment and also
 * set total fields. Those totals are read later in the same string concatenation, so the helpers
 * must run before the summary lines that print them.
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
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.expensetracker.SaleExpenseDB;
import com.renroza.salesdiary.influencer.InfluencersDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ProductCatagoryDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.meets.MeetAttendeesDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding one meet's print preview; all report data comes from the constructor arguments
 * and the local database tables queried below, and the finished markup lives in htmltext.
 */
public class MeetDetailsPrintWebView extends BaseFragment {

    /**
     * Root view inflated from the print_preview layout; it holds the WebView the report is
     * rendered into.
     */
    View mView;
    /**
     * Context passed to the constructor and used for every database and file lookup, rather than
     * the fragment's own attached context.
     */
    Context mContext;
    /**
     * Attendee count supplied by the caller and printed as "Actual Attendees"; it is not
     * recomputed here, unlike attendeesPresent.
     */
    int attendeesCount;
    /**
     * The meet record being printed; its id links attendee, expense and budget data, and its
     * config_json supplies address, advance, gifts and budgets.
     */
    OEDataRow meetsRow;
    /**
     * Host rows passed in by the caller; fetchHosts resolves each one to a partner record for the
     * Sponsors list.
     */
    List<OEDataRow> hosts;
    /**
     * Complete HTML document written by constructHTMLNew; it stays empty until that method runs.
     */
    String htmltext = "";
    /**
     * Buffer for the PNG-compressed logo; createHTMLNew creates a fresh one on each call so logo
     * bytes from an earlier build are not appended to.
     */
    ByteArrayOutputStream byteArrayOutputStream;
    /**
     * Logo as a data URI, set only when a logo bitmap was decoded; otherwise it stays null and
     * that value is concatenated into the IMG src.
     */
    String companylogo;
    /**
     * Supplier row for the company's partner, shared between the synchronous path and both async
     * callables in createHTMLNew.
     */
    OEDataRow companyrow;
    /**
     * Sum of all expense amounts; fetchExpenseLines resets it to zero and refills it on every page
     * build.
     */
    double totalExpenses = 0;
    /**
     * Meet-level budget parsed from config_json key t_bud by fetchBudgets.
     */
    double totalBudget = 0;
    /**
     * Summary paragraph for the total budget; it stays empty, and so prints nothing, when
     * config_json has no t_bud.
     */
    String totalBudgetLine = "";
    /**
     * Summary paragraph for the variance percentage; it stays empty when config_json has no t_var.
     */
    String totalVarianceLine = "";
    /**
     * Meet-level variance from config key t_var, printed with a % sign after rounding.
     */
    double totalVariance = 0;
    /**
     * Sum of amount × share / 100 over every expense line; for example, 2000 at 25% adds 500.
     */
    double totalCompanyShare = 0;
    /**
     * Base name handed to PrintHelper.createPDF when sharing as PDF.
     */
    private String receiptName = "meet";
    /**
     * Prospect counters filled by the constructor; a prospect with neither flag set counts toward
     * the total only.
     */
    int totalProspects = 0,wonProspects = 0 , lostProspects = 0;
    /**
     * attendeesPresent counts attendees marked present, and totalGuests adds up the lengths of
     * their members arrays.
     */
    int attendeesPresent = 0, totalGuests = 0;
    /**
     * WebView that displays the report and is the source for the PDF, image and print actions.
     */
    WebView browser;
    /**
     * Terms text printed, HTML-encoded, near the end of the form; a null value prints as the word
     * null.
     */
    String terms;
    /**
     * Android creates fragments through a public no-argument constructor when it restores them; an
     * instance made that way has no meet, hosts, context or counts set.
     */
    public MeetDetailsPrintWebView() {
    }

    /**
     * Stores the caller's data and counts attendee records up front, so the later page build needs
     * no further attendee queries.
     */
    public MeetDetailsPrintWebView(Context context, OEDataRow meetsRow, int attendeesCount, List<OEDataRow> hosts,String terms) {
        this.attendeesCount = attendeesCount;
        this.meetsRow = meetsRow;
        this.mContext = context;
        this.hosts = hosts;
        this.terms = terms;
        try{
            // Where clause built by concatenating the meet id, selecting only rows whose role is
            // prospect for this meeting.
            List<OEDataRow> prospectList = new MeetAttendeesDB(context).selectRaw("meeting_id = " + meetsRow.getInt("id") + " and role = 'prospect'");
            totalProspects = prospectList.size();
            wonProspects = 0;
            lostProspects = 0;

            // Each prospect is classified once: converted takes priority, so a prospect flagged
            // both converted and marked_lost counts as won, not lost.
            for(OEDataRow prospect : prospectList){
                // Prospects without a config_json field or with a null config are counted in
                // totalProspects but neither won nor lost.
                if(prospect.hasField("config_json")){
                    JSONObject config = prospect.getJSON("config_json");
                    if(config != null){
                        // has() is checked before getBoolean because getBoolean throws
                        // JSONException when the key is absent.
                        if(config.has("converted") && config.getBoolean("converted")){
                            wonProspects += 1;
                        }else if(config.has("marked_lost") && config.getBoolean("marked_lost")){
                            lostProspects += 1;
                        }
                    }
                }
            }

            // attendance is compared as the text 'true', so only rows stored with that exact value
            // count as present.
            List<OEDataRow> attendeesPresentList = new MeetAttendeesDB(context).selectRaw("meeting_id = " + meetsRow.getInt("id") + " and role = 'attendee' and attendance = 'true'");
            attendeesPresent = attendeesPresentList.size();
            // Guests are counted from present attendees only; an attendee with a members array of
            // 3 entries adds 3 to totalGuests.
            for(OEDataRow attendee : attendeesPresentList){
                if(attendee.hasField("config_json")){
                    JSONObject config = attendee.getJSON("config_json");
                    if(config != null){
                        if(config.has("members")){
                            JSONArray members = config.getJSONArray("members");
                            totalGuests += members.length();
                        }
                    }
                }
            }


        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }


    /**
     * Inflates the preview layout, configures the WebView and starts the page build before the
     * menu is set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's result is discarded; this fragment returns its own inflated view.
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview,container,false);

        // The WebView must be assigned before createHTMLNew runs, because constructHTMLNew loads
        // its HTML into this field.
        browser = mView.findViewById(R.id.webview);
        // Zoom controls let the fixed-width 754px page be scaled on small screens.
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        try{
            // On the local-logo path constructHTMLNew has already filled htmltext and loaded it;
            // on the fetch path htmltext is still empty at this point, and the page appears only
            // when the second callable builds and loads it.
            createHTMLNew();
            browser.loadDataWithBaseURL(null,htmltext, "text/html", "UTF-8", null);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The share and print buttons are added after the page build has started, and they read
        // whatever the WebView holds when clicked.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);

        return mView;
    }


    /**
     * Adds three menu buttons that hand the current WebView content to PrintHelper; each closes
     * the menu only after its action returns without throwing.
     */
    private void setAdditionalMenuItems() {

        // initMenuFragment has to run before AddMenuButton so the buttons have a menu to attach
        // to.
        initMenuFragment();


        // SingleClickListener is used for each button, so each action goes through onClicked
        // rather than a plain click handler.
        AddMenuButton( "Share PDF", R.drawable.ic_picture_as_pdf_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {

                            // The PDF is created from the WebView using receiptName, which is the
                            // value meet.
                            PrintHelper.createPDF(mContext, browser, receiptName);
                            // closeMenuFragment sits inside the try, so if the share throws, the
                            // menu stays open and the stack trace is printed.
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });



        AddMenuButton( "Share Image", R.drawable.ic_image_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // Image sharing takes its content from the WebView, so it reflects
                            // whichever HTML was last loaded.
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
                    // The print job is named CashReceipt regardless of the meet being printed.
                    PrintHelper.printHTML(mContext, browser, "CashReceipt");
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Resolves the company logo and then triggers constructHTMLNew, either immediately when a
     * local image path is recorded or after fetching the image.
     */
    private void createHTMLNew() {
        // A fresh buffer per build keeps logo bytes from accumulating across repeated builds.
        byteArrayOutputStream = new ByteArrayOutputStream();
        try{
            // Takes the first company row; an empty company table makes get(0) throw, which the
            // outer catch prints, and then no page is built.
            OEDataRow company = new ResCompanyDB(mContext).select().get(0);
            // The company's partner_id points at a supplier record, and that record carries the
            // logo path and the company name printed in the header.
            companyrow = new SupplierDB(mContext).select(company.getM2ORecord("partner_id").getID());
            // A path stored as the text failed is treated as absent, so the code falls through to
            // the fetch path.
            if (companyrow.hasField("image_local_path") && !companyrow.getString("image_local_path").equalsIgnoreCase("failed")) {
                // Logo files are resolved under the app's external files directory named
                // salesdiary, joined with the stored relative path.
                File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                if (file.exists()) {
                    // decodeFile returns null for unreadable images; the logo is then left unset
                    // and the page is still built.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        // PNG is lossless, so the quality value 80 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        // Flag 0 is Base64.DEFAULT, which wraps the encoded text with line breaks
                        // inside the data URI.
                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArray, 0);
                    }
                }

                // The return keeps the fetch path below from running when a local path is
                // recorded, even if the file was missing or did not decode.
                constructHTMLNew();
                return;
            }
            // Logo not stored locally yet: download it first, then build the page
            BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        // fetchImage receives the supplier table and companyrow and is expected to
                        // record a local path that the second callable reads; a failure is only
                        // printed, so the page is still built.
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
                        // companyrow is set before the async task starts, but a failed select
                        // could leave it null; then a toast reports the missing logo instead of
                        // reading a file.
                        if (companyrow != null) {
                            if (companyrow.hasField("image_local_path")) {
                                File file = new File(mContext.getExternalFilesDir("salesdiary") + "/" + companyrow.getString("image_local_path"));
                                if (file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    // Unlike the synchronous path there is no null check on the
                                    // bitmap, so an undecodable file throws here; the catch prints
                                    // it and the page is built without a logo.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArray, 0);
                                }
                            }
                        } else {
                            Toast.makeText(mContext, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Called outside the try so the form is produced even when logo handling
                    // failed.
                    constructHTMLNew();
                    return null;
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Gathers salesman, team leader, territory, category, address and advance values, then
     * concatenates the whole HTML document and loads it into the WebView.
     */
    private void constructHTMLNew() throws Exception {

        // Every database or JSON value placed into the markup goes through htmlText so characters
        // such as < and & cannot break the page structure.
        String companyname = htmlText(companyrow.getString("name"));

        // These stay empty strings when the meet has no user, so the salesman and team-leader
        // fields print blank rather than failing.
        String salesman = "", salesmanNumber="",tgm= "";

        if(meetsRow.hasField("user_id")){
            // The meet's user_id many-to-one is resolved to the full user row to read name, mobile
            // number and sales team.
            OEDataRow userRow = new ResUsersDB(mContext).select(meetsRow.getM2ORecord("user_id").getID());
            if(userRow != null){
                salesman = htmlText(userRow.getString("user_name"));
                salesmanNumber = userRow.hasField("mobilenumber") ? htmlText(userRow.getString("mobilenumber")) : "";
                // tgm is the user linked to the team row, so it is left empty when the user has no
                // sales team.
                if( userRow.hasField("sale_team_id")){
                     SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
                     OEDataRow teamRow = salesTeamDB.select(userRow.getInt("sale_team_id"));
                    // The team is replaced by its parent team only when the team module is
                    // installed and the logged-in user, not the meet's user, is a team lead.
                    if (teamRow != null && ModulesConfig.IsInstalled("module_manage_team", getActivity()) && new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(getActivity()).getUserId())) {
                        // select may return null for a missing parent; the check below then leaves
                        // tgm empty.
                        teamRow = salesTeamDB.select(teamRow.getM2ORecord("parent_id").getID());
                    }
                    // A user_id id of 0 or less means no lead is set on the team, so no name is
                    // looked up.
                    if(teamRow != null && teamRow.hasField("name") && teamRow.hasField("user_id") && teamRow.getM2ORecord("user_id").getID()>0){
                        OEDataRow leadrow = teamRow.getM2ORecord("user_id").browse();
                        if(leadrow != null){
                            tgm = htmlText(leadrow.getString("user_name"));
                        }
                    }
                }
            }
        }

        String territoryName = "";

        if(meetsRow.hasField("territory_id")){
            // Territory is a many-to-one on the meet; a row that cannot be found leaves
            // territoryName empty.
            OEDataRow territoryRow = new ResTerritoryDB(mContext).select(meetsRow.getM2ORecord("territory_id").getID());
            if(territoryRow != null){
                territoryName = htmlText(territoryRow.getString("name"));
            }
        }

        String productCategory = "";

        if(meetsRow.hasField("product_category")){
            // product_category is read as a plain integer id, unlike territory and user which go
            // through getM2ORecord.
            OEDataRow prodCatRow = new ProductCatagoryDB(mContext).select(meetsRow.getInt("product_category"));
            if(prodCatRow != null){
                productCategory = htmlText(prodCatRow.getString("name"));
            }
        }

        String address = "";
        double advanceReceived = 0;
        if(meetsRow.hasField("config_json")){
            // config_json is parsed here with new JSONObject, so malformed JSON throws out of this
            // method and no page is loaded.
            JSONObject config = new JSONObject(meetsRow.getString("config_json"));
            if(config.has("address")){
                address = htmlText(config.getString("address"));
            }
            if(config.has("adv_received")){
                // adv_received defaults to 0 and is printed both as a number such as 1500.0 and in
                // words through PrintHelper.convertToIndianCurrency.
                advanceReceived = config.getDouble("adv_received");
            }
        }

        // Java evaluates this concatenation left to right, so fetchExpenseLines and fetchBudgets
        // run before totalExpenses, totalCompanyShare, totalBudgetLine and totalVarianceLine are
        // read further down; moving those summary lines above the helper calls would print stale
        // or zero values.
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
                ".p50{text-align: center;padding-left: 2px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p6{text-align: left;padding-left: 1px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p7{text-align: left;padding-left: 6px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p8{text-align: left;padding-left: 3px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p9{text-align: left;padding-left: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p10{text-align: right;padding-right: 6px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
                ".p11{text-align: right;padding-right: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n" +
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
                "\n" +
                ".serialNumber{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 10%;vertical-align: bottom;}\n" +
                ".expenseType{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 30%;vertical-align: bottom;}\n" +
                ".amount{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 30%;vertical-align: bottom;}\n" +
                ".companyShare{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 30%;vertical-align: bottom;}" +
                "" +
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
                "<IMG src=\" "+companylogo+"\" id=\"p1img1\"></DIV>\n" +
                "\n" +
                "\n" +
                "<DIV id=\"id1_1\">\n" +
                "<P class=\"p1 ft1\"><u>"+companyname+"</u></P><P class=\"p1 ft1\"><u>Promotional Activity Expense Claim Form -  "+htmlText(meetsRow.getString("type"))+"</u></P>\n" +
                "\n" +
                "<TABLE cellpadding=0 cellspacing=0 class=\"t0\">\n" +
                "<TR>\n" +
                "\t<TD class=\"tr3 td11\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td12\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td13\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td14\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td15\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr3 td16\"><P class=\"p0 ft4\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Salesman: </SPAN>"+salesman+"</P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Meet Ref: </SPAN>"+htmlText(meetsRow.getString("name"))+"</P></TD>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p50 ft2\"><SPAN class=\"ft3\">Meet ID: </SPAN>"+meetsRow.getInt("id")+"</P></TD>" +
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
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Salesman No: <SPAN class=\"ft2\">"+salesmanNumber+"</SPAN></P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft2\"><SPAN class=\"ft3\">Date: </SPAN>"+ OEDate.getDisplayDateTime(meetsRow.getLocalDateTime("start_time"))+"</P></TD>\n" +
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
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Expected Attendees: <SPAN class=\"ft2\">"+htmlText(meetsRow.getString("exp_attendees"))+"</SPAN></P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft2\"><SPAN class=\"ft3\">Actual Attendees: </SPAN>"+attendeesCount+"</P></TD>\n" +
                "\t<TD class=\"tr2 td7\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td8\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Attendees Present: </SPAN>"+attendeesPresent+"</P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Total Guests: </SPAN>"+totalGuests+"</P></TD>\n" +
                "\t<TD class=\"tr2 td7\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td8\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "</TR>\n" +
                "<TR>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Total Prospects: </SPAN>"+totalProspects+"</P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft2\"><SPAN class=\"ft3\">Prospects Won: </SPAN>" + wonProspects + "</P></TD>\n" +
                "\t<TD class=\"tr2 td5\"><P class=\"p50 ft2\"><SPAN class=\"ft3\">Prospects Lost: </SPAN>" + lostProspects + "</P></TD>" +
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
                "\t<TD class=\"tr2 td5\"><P class=\"p5 ft3\">Territory: <SPAN class=\"ft2\">"+territoryName+"</SPAN></P></TD>\n" +
                "\t<TD class=\"tr2 td9\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td17\"><P class=\"p0 ft0\">&nbsp;</P></TD>\n" +
                "\t<TD class=\"tr2 td18\"><P class=\"p6 ft2\"><SPAN class=\"ft3\">Product Category: </SPAN>"+productCategory+"</P></TD>\n" +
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
                "\n" +
                "</Table>\n" +
                "\n" +
                "<P class=\"p12 ft2\"><b>Meeting Location: </b> " +address+"</P>" +
                "<br>" +
                "<P class=\"p1 ft1\"><u>Expenses</u></P>\n" +
                "\n" +
                "\n" +
                "<Table class=\"table_style\">\n" +
                "\n" +
                "<TR>\n" +
                "\t\n" +
                "\t<TD class=\"tr6 serialNumber\"><P class=\"p7 ft3\">Sl. No.</P></TD>\n" +
                "\t<TD class=\"tr6 expenseType\"><P class=\"p7 ft3\">Expense Type</P></TD>\n" +
                "\t<TD class=\"tr6 amount\"><P class=\"p7 ft3\">Amount</P></TD>\n" +
                "\t<TD class=\"tr6 companyShare\"><P class=\"p8 ft3\">Company Share</P></TD>\n" +
                "</TR>\n" +
                 fetchExpenseLines(meetsRow) +
                "\n" +
                "\n" +
                "</TABLE>\n" + fetchGiftLines(meetsRow) + "\n" +
                "<br><br>\n" +
                "<div style=\"display: flex; width: 100%;\">\n" +
                "\n" +
                "<div style=\"flex: 1;\">\n" +
                "<h2 class=\"p7 ft3\">Sponsors : </h2>\n" +
                "\n" +
                fetchHosts(hosts)+
                "\n" +
                "\n" +
                "</div>" +
                fetchBudgets() +
                "</div>\n" +

                "<br><br>\n" +
                "<div style=\"display: flex; width: 100%;\">\n" +
                "  <div style=\"flex: 1;\">\n" +
                "     <P class=\"p5 ft3\">Name of TGM/Salesman : "+salesman+"</p>\n" +
                "  </div>\n" +
                "  <div style=\"flex: 1;\">\n" +
                "    <P class=\"p5 ft3\">Signature of TGM/Salesman : _______________________________</p>\n" +
                "  </div>\n" +
                "</div>\n" +
                "\n" +
                "<br><br>\n" +
                "\n" +
                "<div style=\"display: flex; width: 100%;\">\n" +
                "  <div style=\"flex: 1;\">\n" +
                "     <P class=\"p5 ft3\">Name of Team Leader : "+tgm+"</p>\n" +
                "  </div>\n" +
                "  <div style=\"flex: 1;\">\n" +
                "     <P class=\"p5 ft3\">Signature of Team Leader : ________________________________</p>\n" +
                "  </div>\n" +
                "</div>\n" +
                "\n" +
                "<br><br>" +
                "<P class=\"p12 ft2\"><b>Advance Recieved from Company Name : </b> " + advanceReceived + " ("+ PrintHelper.convertToIndianCurrency(advanceReceived+"") + ") " +"</P>" +
                "<br>\n" +
                totalBudgetLine + "" +
                "<P class=\"p12 ft2\"><b>Total Expense raised : </b> " + totalExpenses + " ("+ PrintHelper.convertToIndianCurrency(totalExpenses+"") + ") " +"</P>" +
                "<br>\n" +
                totalVarianceLine + "" +
                "<P class=\"p12 ft2\"><b>Total Company Share : </b> " + totalCompanyShare + " ("+ PrintHelper.convertToIndianCurrency(totalCompanyShare+"") + ") " +"</P>" +
                "<br>\n" +
                "<P class=\"p12 ft2\"><b>Terms and Conditions : </b><br> " + htmlText(terms) +"</P>\n"+
                "<P class=\"p12 ft2\"><br><b>Note : Please enclose all the original vouchers and photographs in support of the claim.</b></P>\n" +

                "</DIV>\n" +
                "</DIV>\n" +
                "</BODY>\n" +
                "</HTML>\n";

        // Loading here is what makes the fetch path display: it runs after the async logo step,
        // when onCreateView's own load has already shown the empty htltext.
        browser.loadDataWithBaseURL(null,htmltext, "text/html", "UTF-8", null);

    }

    /**
     * Builds the per-type budget table from config_json var_by_type and, as a side effect, sets
     * the total budget and variance summary lines used later in the page.
     */
    private String fetchBudgets() {
        // Starts empty so a meet without var_by_type produces no table and an empty string.
        JSONArray budgets = new JSONArray();
        if(meetsRow.hasField("config_json")){
            JSONObject config = meetsRow.getJSON("config_json");
            // A var_by_type value that is not an array makes getJSONArray throw, and that is
            // rethrown unchecked.
            if(config.has("var_by_type")){
                try {
                    budgets = config.getJSONArray("var_by_type");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            try {
                if(config.has("t_bud")) {
                    // t_bud is read as text, rounded by MathHelper.roundConfig, then parsed back
                    // to a double for display and currency wording.
                    totalBudget = Double.parseDouble("" + MathHelper.roundConfig(config.getString("t_bud")));
                    totalBudgetLine = "<P class=\"p12 ft2\"><b>Total Budget : </b> " + totalBudget + " ("+ PrintHelper.convertToIndianCurrency(totalBudget+"") + ") " +"</P>" +
                            "<br>\n";
                }
                // A failure parsing either total is printed and skipped, so a bad t_var still
                // leaves any t_bud line that was already set.
                if(config.has("t_var")) {
                    totalVariance =Double.parseDouble("" + MathHelper.roundConfig(config.getString("t_var")));
                    // Variance is printed as a percentage, so a t_var of 12.5 after rounding shows
                    // as 12.5%.
                    totalVarianceLine = "<P class=\"p12 ft2\"><b>Variance : </b> " + totalVariance + "% </P>" +
                            "<br>\n";
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        String budgetLines = "";

        // The outer flex div is emitted only when there are budget rows, so the Sponsors column
        // then takes the full width.
        if(budgets.length() > 0){
            // The first row of eight empty cells uses classes tr10, tdProdName and t2 that the
            // stylesheet does not define, so those cells get default sizing.
            budgetLines = "<div style=\"flex: 1;\">\n" +
                    "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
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
                    "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Type</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Per Attendee</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Budget</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Expense</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p7 ft3\">Variance</P></TD>\n" +
                    "</tr>\n" +
                    "\n" +
                    "\n" +
                    "\n";
            // Each var_by_type entry becomes one row; missing numeric keys print 0 instead of
            // failing.
            for(int i = 0; i < budgets.length(); i++) {
                try {
                    JSONObject budget = budgets.getJSONObject(i);


                    budgetLines += " <tr> \n" +
                            " <TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + htmlText(OEDataRow.capitalizeEveryWord(budget.getString("type"))) + "</P></TD>\n" +
                            "<TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + (budget.has("bud_per_att") ? MathHelper.roundConfig(budget.getString("bud_per_att")) : 0) + "</P></TD>\n" +
                            "<TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + (budget.has("t_bud") ? MathHelper.roundConfig(budget.getString("t_bud")) : 0) + "</P></TD>\n" +
                            "<TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + (budget.has("exp_per_att") ? MathHelper.roundConfig(budget.getString("exp_per_att")) : 0) + "</P></TD>\n" +
                            " <TD class=\"tr6 td9\"><P class=\"p7 ft3\">" + (budget.has("variance") ? MathHelper.roundConfig(budget.getString("variance")) : 0) + "%</P></td> \n" +
                            "</tr>\n";

                } catch (JSONException e) {
                    // A non-object entry or a missing type key stops the build with an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }
            }
            budgetLines += " </tbody></table>\n" +
                    " </div>";
        }
        return budgetLines;
    }

    /**
     * Builds the Gifts table from config_json gift_json; it returns an empty string when there is
     * no config, no gift_json key or an empty array.
     */
    private String fetchGiftLines(OEDataRow row) {
        String html = "";
        if(row.hasField("config_json")){
            JSONObject config = row.getJSON("config_json");
            if(config != null && config.has("gift_json")){
                try {
                    JSONArray gifts = config.getJSONArray("gift_json");
                        // The heading and table are written only when at least one gift exists, so
                        // no empty Gifts section appears.
                        if(gifts.length()>0){
                            html += "<br><br><P class=\"p1 ft1\"><u>Gifts</u></P>\n" +
                                    "\n" +
                                    "\n" +
                                    "<Table class=\"table_style\">\n" +
                                    "\n" +
                                    "<TR>\n" +
                                    "\t\n" +
                                    "\t<TD class=\"tr6 serialNumber\"><P class=\"p7 ft3\">Sl. No.</P></TD>\n" +
                                    "\t<TD class=\"tr6 expenseType\"><P class=\"p7 ft3\">Gift Type</P></TD>\n" +
                                    "\t<TD class=\"tr6 amount\"><P class=\"p7 ft3\">Quantity</P></TD>\n" +
                                    "</TR>";
                            for(int i = 0; i < gifts.length(); i++){
                                JSONObject gift = gifts.getJSONObject(i);
                                // Type and quantity are read as text and encoded; a missing key
                                // prints an empty cell instead of failing.
                                String giftType = gift.has("type") ? htmlText(gift.getString("type")) : "";
                                String giftQty = gift.has("qty") ? htmlText(gift.getString("qty")) : "";

                                html += "<TR>\n" +
                                        "\t<TD class=\"tr7 serialNumber\"><P class=\"p7 ft2\">"+(i+1)+"</P></TD>\n" +
                                        "\t<TD class=\"tr7 expenseType\"><P class=\"p7 ft2\">"+ giftType +"</P></TD>\n" +
                                        "\t<TD class=\"tr7 amount\"><P class=\"p7 ft2\">"+ giftQty+"</P></TD>\n" +
                                        "</TR>";
                            }
                            html += "\n</TABLE>\n";
                        }

                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return html;
    }

    /**
     * Produces the Sponsors bullet list, one item per host that resolves to a record, labeled with
     * its name and upper-cased type.
     */
    private String fetchHosts(List<OEDataRow> hosts) throws Exception {
        // An empty hosts list still yields an empty ul element.
        String html = "\n<ul>";
        // Each host is resolved first through partner_type and then, if that finds nothing,
        // through type; a host matching neither is left out of the list.
        for(OEDataRow host : hosts){
            OEDataRow hostRow=null;
            // Most partner types look up partner_id; users use user_id and leads use lead_id, so
            // those fields must be present for those types.
            if(host.hasField("partner_type")){
                if(host.getString("partner_type").equalsIgnoreCase("influencer")){
                    hostRow = new InfluencersDB(mContext).select(host.getInt("partner_id"));
                }else if(host.getString("partner_type").equalsIgnoreCase("project")){
                    hostRow = new ProjectsDB(mContext).select(host.getInt("partner_id"));
                }else if(host.getString("partner_type").equalsIgnoreCase("retailer")){
                    hostRow = new RetailerDB(mContext).select(host.getInt("partner_id"));
                }else if(host.getString("partner_type").equalsIgnoreCase("supplier")){
                    hostRow = new DistributorDB(mContext).select(host.getInt("partner_id"));
                }else if(host.getString("partner_type").equalsIgnoreCase("contacts")){
                    hostRow = new ContactDB(mContext).select(host.getInt("partner_id"));
                }else if(host.getString("partner_type").equalsIgnoreCase("users")){
                    hostRow = new ResUsersDB(mContext).select(host.getInt("user_id"));
                }else if(host.getString("partner_type").equalsIgnoreCase("leads")){
                    hostRow = new LeadsDB(mContext).select(host.getInt("lead_id"));
                }
            }
            // Fall back to the host's own type when no partner record was resolved
            if(hostRow == null && host.hasField("type")){
                if(host.getString("type").equalsIgnoreCase("influencer")){
                    hostRow = new InfluencersDB(mContext).select(host.getInt("id"));
                }else if(host.getString("type").equalsIgnoreCase("project")){
                    hostRow = new ProjectsDB(mContext).select(host.getInt("id"));
                }else if(host.getString("type").equalsIgnoreCase("retailer")){
                    hostRow = new RetailerDB(mContext).select(host.getInt("id"));
                }else if(host.getString("type").equalsIgnoreCase("supplier")){
                    hostRow = new DistributorDB(mContext).select(host.getInt("id"));
                }else if(host.getString("type").equalsIgnoreCase("contacts")){
                    hostRow = new ContactDB(mContext).select(host.getInt("id"));
                }else if(host.getString("type").equalsIgnoreCase("users")){
                    hostRow = new ResUsersDB(mContext).select(host.getInt("user_id"));
                }else if(host.getString("type").equalsIgnoreCase("leads")){
                    hostRow = new LeadsDB(mContext).select(host.getInt("lead_id"));
                }
                if(hostRow != null){
                    // Rows found through the fallback are tagged with new set to true on the
                    // returned row object.
                    hostRow.put("new", true);
                }
            }
            if(hostRow != null){
                // Partner records expose name while user records expose user_name; when neither
                // field exists the item shows only the type.
                String name = hostRow.hasField("name") ? hostRow.getString("name") : (hostRow.hasField("user_name") ? hostRow.getString("user_name") : "");
                // The label prefers partner_type even when the row was found through type, so an
                // unmatched partner_type can still be the printed label.
                String typeStr = host.hasField("partner_type") ? host.getString("partner_type") : host.getString("type");
                html += "<li class=\"p7 ft2\">"+htmlText(name) + " - " + htmlText(typeStr.toUpperCase()) + "</li>";
            }

        }

        html+="</ul>";
        return html;
    }

    /**
     * Returns the rows of the Expenses table and recomputes totalExpenses and totalCompanyShare
     * from two sources: the meet's expense_json array and the non-cancelled expense records linked
     * to the meet.
     */
    private String fetchExpenseLines(OEDataRow row) throws JSONException {
        String expHtml = "";
        // Both totals are reset here so a repeated build does not add onto sums from an earlier
        // call.
        totalExpenses = 0;
        totalCompanyShare = 0;
        if(row.hasField("expense_json")){

            // Lines from expense_json are listed first, numbered from 1 by their array index.
            JSONArray expenses = row.getJSONArray("expense_json");
            for(int i = 0; i < expenses.length(); i++){
                JSONObject expense = expenses.getJSONObject(i);

                double amount = 0;
                if(expense.has("amount")){
                    amount = expense.getDouble("amount");
                    // amount falls back to 0 when missing, so an entry without amount adds nothing
                    // to the totals but still gets a row.
                    totalExpenses += expense.getDouble("amount");

                }
                double share = 0;
                if(expense.has("companyShare")){
                    share = expense.getDouble("companyShare");
                    // The company share is a percentage of this line's amount: amount 2000 with
                    // companyShare 25 adds 2000 × 25 / 100 = 500.
                    totalCompanyShare += amount * share / 100;

                }
                String expenseName = expense.has("type") ? htmlText(expense.getString("type")) : "";
                // Amount and share are doubles, so they print in Java's default form, such as
                // 2000.0 and 25.0%.
                expHtml += "<TR>\n" +
                        "\t<TD class=\"tr7 serialNumber\"><P class=\"p7 ft2\">"+(i+1)+"</P></TD>\n" +
                        "\t<TD class=\"tr7 expenseType\"><P class=\"p7 ft2\">"+ expenseName+ "</P></TD>\n" +
                        "\t<TD class=\"tr7 amount\"><P class=\"p7 ft2\">"+ amount+"</P></TD>\n" +
                        "\t<TD class=\"tr7 companyShare\"><P class=\"p8 ft2\">"+share+"%</P></TD>\n" +
                        "</TR>";
            }
        }
        try{
            // Linked expense records are matched by resource_id equal to the meet id with
            // resource_type Meet, excluding rows whose state is cancelled.
            List<OEDataRow> expenseRows = new SaleExpenseDB(mContext).selectRaw("state != 'cancelled' and resource_id = " + row.getInt("id") + " and resource_type = 'Meet'");
            if(expenseRows.size() > 0){
                // This counter starts at 0 separately from the first loop, so these rows are
                // numbered from 1 again after the expense_json rows.
                int i = 0;
                for(OEDataRow expense : expenseRows){
                    double amount = 0;
                    if(expense.hasField("amount")){
                        amount = expense.getDouble("amount");
                        totalExpenses += expense.getDouble("amount");

                    }
                    double share = 0;
                    if(expense.hasField("config_json")){
                        JSONObject config = expense.getJSON("config_json");
                        if(config != null && config.has("companyShare")){
                            share = config.getDouble("companyShare");
                            // Same percentage rule as above, here using the record's amount and
                            // the companyShare from its config_json.
                            totalCompanyShare += expense.getDouble("amount") * config.getDouble("companyShare") / 100;

                        }
                    }
                    // Linked records print their name as the expense type, while expense_json
                    // lines use their type key.
                    String expenseName = expense.hasField("name") ? htmlText(expense.getString("name")) : "";
                    expHtml += "<TR>\n" +
                            "\t<TD class=\"tr7 serialNumber\"><P class=\"p7 ft2\">"+(i+1)+"</P></TD>\n" +
                            "\t<TD class=\"tr7 expenseType\"><P class=\"p7 ft2\">"+ expenseName+ "</P></TD>\n" +
                            "\t<TD class=\"tr7 amount\"><P class=\"p7 ft2\">"+ amount+"</P></TD>\n" +
                            "\t<TD class=\"tr7 companyShare\"><P class=\"p8 ft2\">"+share+"%</P></TD>\n" +
                            "</TR>";
                    i++;
                }
            }
        }catch (Exception e){
            // Any lookup or JSON failure here is rethrown unchecked, which stops constructHTMLNew
            // and leaves the previous page in the WebView.
            throw new RuntimeException(e);
        }
        return expHtml;
    }

    /**
     * String.valueOf turns null into the text null before encoding, so missing values print that
     * word instead of throwing; TextUtils.htmlEncode escapes <, >, &, ' and ".
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }
}
