/*
 * Builds a printable HTML order summary for one distributor and shows it in a WebView inside a
 * fragment, with menu actions to share it as a PDF or an image or to print it. onCreateView
 * collects every line of the given orders into totalOrderLines. createHTMLNew then loads the
 * company, distributor and supplier rows and passes control to constructHTMLNew. constructHTMLNew
 * writes the column header into headerText and calls fetchProducts, which emits one bordered table
 * for each run of consecutive lines that share a retailer. Feature flags from ModulesConfig choose
 * the reference column label, whether a tax column appears and how product names print, and the
 * finished markup in htmltext is loaded into browser, which the PrintHelper actions read.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class OrdersPrintWebView extends BaseFragment {
    /**
     * Context supplied by the constructor rather than the attached activity. It is used for every
     * DB helper, every feature-flag check and the error toast.
     */
    Context mContext;
    /**
     * WebView that holds the rendered summary. The PDF, image and print actions all pass this same
     * view to PrintHelper, so they act on whatever it currently shows.
     */
    WebView browser;
    /**
     * Reassigned at the start of createHTMLNew and again when a logo bitmap exists. It holds the
     * PNG bytes that are Base64 encoded into companylogo.
     */
    ByteArrayOutputStream byteArrayOutputStream;
    View mView;
    /**
     * Complete HTML page. It stays empty until constructHTMLNew assigns it, so a failure before
     * that point leaves nothing to load.
     */
    String htmltext = "";
    /**
     * Data URI of the company image. It is set only when the company row has an image field that
     * decodes to a non-null bitmap.
     */
    String companylogo;
    OEDataRow companyrow;
    /**
     * Lines of all selected orders, appended order by order. It is never cleared, so each
     * onCreateView run on the same instance adds the lines again on top of earlier ones.
     */
    List<OEDataRow> totalOrderLines = new ArrayList<OEDataRow>();
    OEDataRow orderObj, distributorRow, supplierRow;
    /**
     * Placeholder used in the page title and in the PDF and print titles whenever the distributor
     * lookup fails before overwriting it.
     */
    private String distributorName = "Distributor Name";
    /**
     * Header row built by constructHTMLNew. fetchProducts copies it into the top of every retailer
     * table, so it must be set before fetchProducts runs.
     */
    String headerText = "";
    List<OEDataRow> orders;
    /**
     * Distributor id, looked up separately in onCreateView for the name and in createHTMLNew for
     * the full row.
     */
    int distID;

    /**
     * Leaves mContext and orders null and distID 0. onCreateView then throws inside its try block,
     * prints the trace and loads nothing into the WebView.
     */
    public OrdersPrintWebView() {
    }

    /**
     * Keeps the context, the distributor id and a reference to the caller's order list. Because
     * the list is not copied, changes the caller makes before onCreateView appear in the output.
     */
    public OrdersPrintWebView(Context context, int distributorid, List<OEDataRow> josnOrders) {
        this.orders = josnOrders;
        this.mContext = context;
        this.distID = distributorid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);
        browser = (WebView) mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        try {
            DistributorDB distDB = new DistributorDB(mContext);
            // This local shadows the distributorRow field; only its name is used here. If the
            // lookup or getString throws, distributorName keeps its placeholder and no HTML is
            // built.
            OEDataRow distributorRow = distDB.select(distID);
            distributorName = distributorRow.getString("name");
            for (OEDataRow order : orders) {

                OrderItemDB orderItemDB = new OrderItemDB(mContext);
                // The condition is built by concatenating the integer id, so order id 12 gives
                // "order_id = 12". The selectRaw query returns only that order's lines.
                String condition = "order_id = " + order.getInt("id");
                List<OEDataRow> orderItems = orderItemDB.selectRaw(condition);
                // Appending order by order keeps each order's lines adjacent. fetchProducts
                // depends on this adjacency both to blank repeated references and to group lines
                // by retailer.
                totalOrderLines.addAll(orderItems);
            }
            // constructHTMLNew, reached through createHTMLNew, already loads htmltext into
            // browser, so the next line loads the same string a second time.
            createHTMLNew();
            browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * Calls initMenuFragment before any AddMenuButton and then adds three actions. Each action
     * builds its title from the distributorName current at click time, not at registration.
     */
    private void setAdditionalMenuItems() {

        initMenuFragment();

        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // The PDF is rendered from the browser's current content, with a title
                            // such as "Order Summary - " followed by the distributor name.
                            PrintHelper.createPDF(mContext, browser, "Order Summary - " + distributorName);
                            // Reached only if the PrintHelper call returns without throwing. On
                            // failure the trace is printed and the menu stays open; the image and
                            // print actions below behave the same way.
                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // Shares whatever the browser is showing; if the page failed to build,
                            // that content is empty.
                            PrintHelper.shareResultAsImage(mContext, browser);

                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
        AddMenuButton("Print", R.drawable.ic_print_white_24dp,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        try {
                            // Same title pattern as the PDF action, so a printed job and a shared
                            // PDF carry the same name.
                            String title = "Order Summary - " + distributorName;
                            PrintHelper.printHTML(mContext, browser, title);

                            closeMenuFragment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Supplies no database helper to the base fragment and returns null.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * Contributes no drawer entries and returns null.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {

        return null;
    }

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    /**
     * Loads the company, distributor and supplier rows and the logo. constructHTMLNew sits outside
     * the try block, so the page is still built, without a logo, when any lookup throws.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ResCompanyDB mrescompany = new ResCompanyDB(mContext);
            // Only the first company row is used. An empty result makes get(0) throw, the
            // exception is caught below, and the distributor, supplier and logo steps are skipped.
            List<OEDataRow> companyrows = mrescompany.select();
            OEDataRow company = companyrows.get(0);
            // companyrow is the record referenced by the company's partner_id, read through
            // SupplierDB rather than ResCompanyDB.
            companyrow = new SupplierDB(mContext).select(company.getM2ORecord("partner_id").getID());
            DistributorDB mDistributorDB = new DistributorDB(mContext);
            distributorRow = mDistributorDB.select(distID);

            // With role_vansales installed, the supplier is the distributor's supplier_id record.
            // Otherwise the distributor row itself serves as the supplier.
            if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                SupplierDB mSupplierDB = new SupplierDB(mContext);
                supplierRow = mSupplierDB.select(distributorRow.getM2ORecord("supplier_id").getID());
            } else {
                supplierRow = distributorRow;
            }

            // The logo is built only when the partner row carries an image field. A missing field
            // or an undecodable image leaves companylogo null.
            if (companyrow.hasField("image")) {
                String companyImage = companyrow
                        .getString("image");
                Bitmap bitmap = Base64Helper.getBitmapImage(mContext,
                        companyImage);
                if (bitmap != null) {
                    // A fresh stream ensures only this image's bytes are encoded. PNG is lossless,
                    // so Bitmap.compress ignores the quality value of 80.
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80,
                            byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // Prefixes the Base64 text with a PNG data-URI header so the bytes can be
                    // embedded in the page without a file.
                    companylogo = "data:image/png; base64,"
                            + Base64.encodeToString(byteArray, Base64.DEFAULT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even after a failed lookup, so the title and the product rows can still render.
        constructHTMLNew();
    }

    /**
     * Builds headerText first and then htmltext. The order matters: fetchProducts is called in the
     * middle of the htmltext concatenation and copies headerText into each retailer table.
     */
    private void constructHTMLNew() {
        // With feature_display_invoice the first column is labelled "Invoice Number", otherwise
        // "Order Reference". fetchProducts uses the same flag to pick invoice_no or name.
        String reference = ModulesConfig.IsInstalled("feature_display_invoice", mContext) ? "Invoice Number" : "Order Reference";

        // With feature_secondary_tax the header has six cells (reference, product, quantity, rate,
        // tax, total); without it, five. fetchProducts adds a matching tax cell to each row from
        // the same flag, which keeps the columns aligned.
        String taxText = ModulesConfig.IsInstalled("feature_secondary_tax", mContext) ? "\t<td class=\"tr10 td10\">Tax</td>\n" : "";

        headerText = "<tr>\n" +
                "\t<td class=\"tr10 td10\">" + reference + "</td>\n" +
                "\t<td class=\"tr10 td10\">Product Name</td>\n" +
                "\t<td class=\"tr10 td10\">Quantity</td>\n" +
                "\t<td class=\"tr10 td10\">Rate</td>\n" +
                taxText +
                "\t<td class=\"tr10 td10\">Total</td>\n" +
                "</tr>\n";

        // Assembles the stylesheet, the title block with the escaped distributor name, the output
        // of fetchProducts and the closing markup. If fetchProducts fails it returns an empty
        // string, and only the title appears.
        htmltext = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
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
                ".tdProdName{padding-left: 4px;margin: 0px;width : 20%; vertical-align: center;}\n" +
                ".td10{padding: 2px;text-align: center;margin: 0px;width : calc(100%/6); vertical-align: center;}\n" +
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
                "<div id=\"id1_1\">\n" +
                "<table>\n" +
                "<tbody><tr>\n" +
                "<td></td>\n" +
                "<td class=\"p1 ft1\">Order Summary - " + htmlText(distributorName) + "</td>\n" +
                "<td></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</div>\n" +
                fetchProducts() + // fetch products
                "<tr>\n" +
                "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "\t<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                "</tr>\n" +
                "\n" +
                "<br>\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "</div>\n" +
                "\n" +
                "\n" +
                "</body></html>";

        // Loads the finished page with a null base URL, so the page relies only on its inline
        // styles and embedded data.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /**
     * Turns totalOrderLines into table rows, opening a new retailer block whenever the retailer
     * changes. Any exception discards every row built so far, shows a toast and returns an empty
     * string.
     */
    private String fetchProducts() {

        try {
            // The tax and invoice flags are read once before the loop. The product code and name
            // flags, by contrast, are re-queried for every line.
            boolean hasSecondaryTax = ModulesConfig.IsInstalled("feature_secondary_tax",
                    mContext);

            boolean hasDisplayInvoice = ModulesConfig.IsInstalled("feature_display_invoice", mContext);

            String Content = "";
            // 0 acts as "no retailer yet", so the first block opens without closing a previous
            // table.
            int prevRetailerID = 0;
            OEDataRow orderObj;
            // Starts empty, so a first order whose reference is also empty compares equal and
            // prints blank either way.
            String prevOrderRef = "";
            for (OEDataRow orderLine : totalOrderLines) {

                // The order, retailer and unit are fetched again for every line, so an order with
                // n lines is looked up n times.
                OrdersDB ordersDB = new OrdersDB(mContext);
                orderObj = ordersDB.select(orderLine.getM2ORecord("order_id").getID());

                String orderRef;
                // A missing invoice_no or name field yields an empty reference rather than an
                // exception.
                if (hasDisplayInvoice) {
                    orderRef = !orderObj.hasField("invoice_no") ? "" : orderObj.getString("invoice_no");
                } else {
                    orderRef = !orderObj.hasField("name") ? "" : orderObj.getString("name");
                }

                // Show the reference only on the first line of each order
                if (prevOrderRef.equalsIgnoreCase(orderRef)) {
                    // Lines from orders SO1, SO1 and SO2 print "SO1", blank, "SO2". Because the
                    // comparison ignores case, "so1" following "SO1" is also blanked.
                    orderRef = "";
                } else {
                    prevOrderRef = orderRef;
                }

                RetailerDB retailerDB = new RetailerDB(mContext);
                // The retailer is the order's partner_id record, and its id drives the grouping
                // below.
                OEDataRow retailerObj = retailerDB.select(orderObj.getM2ORecord("partner_id").getID());
                int retailerID = retailerObj.getInt("id");

                String productUnit = "";
                // Without product_uom the unit stays empty, so the quantity cell shows the number
                // followed by a single trailing space.
                if (orderLine.hasField("product_uom")) {
                    ProductUomDB productUomDB = new ProductUomDB(mContext);
                    OEDataRow productUom = productUomDB.select(orderLine.getM2ORecord("product_uom").getID());
                    productUnit = productUom.getString("name");
                }

                // The product's default_code is always read, because it is the fallback label when
                // neither print flag is set.
                String itemCode = OEM2ORecord.CheckMany2OneFieldData(orderLine, "product_id", "default_code");
                String itemName = "";

                // The code flag starts the label with the code in brackets, for example "\n[A1]".
                if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                    itemName = "\n[" + itemCode + "]";
                }

                // For code A1 and name Soap: both flags give "\n[A1] Soap", the name flag alone
                // gives "\nSoap", and the code flag alone gives "\n[A1]". The leading newline
                // collapses to whitespace in the HTML cell.
                if (ModulesConfig.IsInstalled("feature_print_product_name", mContext)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", mContext)) {
                        itemName += " " + OEM2ORecord.CheckMany2OneFieldData(orderLine, "product_id", "name");
                    } else {
                        itemName = "\n" + OEM2ORecord.CheckMany2OneFieldData(orderLine, "product_id", "name");
                    }
                }

                // The tax cell is added only under feature_secondary_tax and shows price_tax
                // passed through MathHelper.roundConfig.
                String taxText = hasSecondaryTax ? "\t<td class=\"tr10 td10\"><P class=\"p7 ft2\">" + MathHelper.roundConfig(orderLine.getString("price_tax")) + "</P></td>\n" : "";

                // When neither print flag is set the label falls back to "\n" plus the item code,
                // so the code still prints.
                String pName = (ModulesConfig.IsInstalled("feature_print_product_name", mContext) || ModulesConfig.IsInstalled("feature_print_product_code", mContext)) ? itemName : "\n" + itemCode;

                // Start a new retailer block with its address and table header
                if (prevRetailerID != retailerID) {
                    // Closes the previous retailer's table and div before the next block opens.
                    // Grouping covers only consecutive lines, so a retailer that reappears after
                    // another gets a second block.
                    if (prevRetailerID != 0)
                        Content += "</table>" + "</div>\n";

                    // The address block includes only the fields the retailer row has, each
                    // escaped through htmlText. Phone, mobile and e-mail lines get text prefixes.
                    String RetailerText = "";

                    if (retailerObj.hasField("name")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailer\"><b>" + htmlText(retailerObj.getString("name")) + "</b></p>\n";
                    }
                    if (retailerObj.hasField("street")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailerAddress\">" + htmlText(retailerObj.getString("street")) + "</p>\n";
                    }
                    if (retailerObj.hasField("street2")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailerAddress\">" + htmlText(retailerObj.getString("street2")) + "</p>\n";
                    }
                    if (retailerObj.hasField("city")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailerAddress\">" + htmlText(retailerObj.getString("city")) + "</p>\n";
                    }
                    if (retailerObj.hasField("phone")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailerAddress\"> Phone : " + htmlText(retailerObj.getString("phone")) + "</p>\n";
                    }
                    if (retailerObj.hasField("mobile")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailerAddress\"> Mobile : " + htmlText(retailerObj.getString("mobile")) + "</p>\n";
                    }
                    if (retailerObj.hasField("email")) {
                        RetailerText = RetailerText + "<p class=\"p2 ftRetailerAddress\"> E-Mail : " + htmlText(retailerObj.getString("email")) + "</p>\n";
                    }

                    // Each block is the retailer address, then a bordered div holding a table that
                    // starts with headerText followed by spacer rows before the data rows.
                    Content += "<div >\n" +
                            "</br>\n" +
                            RetailerText +
                            "</br>\n" +
                            "</div>" +
                            "\n<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                            "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" + headerText +
                            "<tr>\n" +
                            "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "</tr>\n" +
                            "</tr><tr>\n" +
                            "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td23\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td24\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td25\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td26\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td27\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td29\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td30\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td28\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td31\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td32\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "</tr>\n";

                    // Remembering the id prevents a new header for the following lines of the same
                    // retailer.
                    prevRetailerID = retailerID;
                }


                // Rate is derived by dividing the line total by the quantity, so it carries
                // whatever price_total includes. For example, a total of 150.0 over a quantity of
                // 3 prints 50.0 after roundConfig. Quantity is read with getDouble, and a double
                // divided by zero gives Infinity or NaN in Java rather than throwing. Price
                // and tax cells are not passed through htmlText.
                Content += "<tr>\n" +
                        "\t<td class=\"tr10 td10\"><P class=\"p7 ft2\">" + htmlText(orderRef) + "</P></td>\n" +
                        "\t<td class=\"tr10 td10\"><P class=\"p7 ft2\">" + htmlText(pName) + "</P></td>\n" +
                        "\t<td class=\"tr10 td10\"><P class=\"p7 ft2\">" + orderLine.getDouble("product_uom_qty") +
                        " " + htmlText(productUnit) + "</P></td>\n" +
                        "\t<td class=\"tr10 td10\"><P class=\"p7 ft2\">" + MathHelper.roundConfig("" + orderLine.getDouble("price_total")
                        / orderLine.getDouble("product_uom_qty")) + "</P></td>\n" +
                        taxText +
                        "\t<td class=\"tr10 td10\"><P class=\"p7 ft2\">" + MathHelper.roundConfig("" + orderLine.getDouble("price_total")
                        ) + "</P></td>\n" +
                        "</tr>";
            }
            // Returns all blocks and rows joined in the order of totalOrderLines.
            return Content;
        } catch (Exception e) {
            e.printStackTrace();
            // The toast uses mContext, which is also the context used for the lookups that may
            // have failed here.
            Toast.makeText(mContext, "Something went wrong while fetching products.", Toast.LENGTH_SHORT).show();
        }
        return "";
    }

    /**
     * TextUtils.htmlEncode escapes <, >, &, and quote characters so data cannot break the markup.
     * A null value becomes the literal text "null" through String.valueOf.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
