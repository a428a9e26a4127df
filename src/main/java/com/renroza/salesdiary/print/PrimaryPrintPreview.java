/*
 * Builds an HTML tax invoice, or a credit note for return orders, for one primary order and shows
 * it in a WebView, with menu buttons that turn the page into a PDF, an image or a print job.
 * onCreateView loads the company, order, retailer and supplier rows and sums the tax amounts into
 * totalTax. It then calls createHTMLNew, which gathers the customer and supplier blocks and hands
 * over to constructHTMLNew. That step runs either at once or after an asynchronous server refresh
 * of the supplier logo, and it lays out the page with fetchProducts and fetchTaxesNew. In "share"
 * mode createhtml also builds a simpler HTML layout; ShowProducts appends its item rows,
 * printWebPage and prepPrintWebView send a plain-text invoice through a share chooser, and the
 * screen is then popped. Most intermediate results live in fields that later steps read, so the
 * order of these calls matters.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.sync.ODomain;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class PrimaryPrintPreview extends BaseFragment {
    ArrayList<Products> productList;
    /**
     * name is not passed in. It is filled later from the supplier, company or distributor row, and
     * createhtml upper-cases it in the page header, so one of those loaders has to set it before
     * that header is built.
     */
    String salesman, name, partner_name;
    /**
     * Order time. The page layouts format it with the day-first field formatter, while the shared
     * text and the share-mode HTML use their own month-first pattern.
     */
    Date time;
    int orderid;
    double taxpercent;
    /**
     * Stays null when the system recreates the fragment through the no-arg constructor, until
     * onCreate copies the activity into it. That null is also the test onCreate uses to decide
     * whether to restore the other values from the arguments.
     */
    Context context;
    /**
     * type is compared case-insensitively with "share" in onCreateView and prepPrintWebView, so it
     * must not be null. total and subtotal are preformatted strings that are printed exactly as
     * given; amount-in-words is also derived from total.
     */
    String type, total, subtotal;
    /**
     * The on-screen preview. The menu buttons pass this same view to PrintHelper, so PDF, image
     * and print output all reflect whatever HTML was last loaded into it.
     */
    WebView browser;
    View mView;
    /**
     * Day-first formatter created in onCreateView and used by constructHTMLNew. For example, day 5
     * of month 3 at 14:30 prints as 05/03/yyyy 2:30 PM. createhtml and prepPrintWebView declare a
     * local month-first formatter that shadows this field.
     */
    DateFormat df;
    /**
     * Running quantity total. fetchProducts resets it to zero and adds each item's delivered or
     * ordered quantity, so the value is only meaningful once fetchProducts has run.
     * constructHTMLNew prints it as a Double, for example 10.0.
     */
    Double total_items_qty = Double.valueOf(0);
    /**
     * Header contact fields start as empty strings so that the equalsIgnoreCase checks on them
     * work even when no source row supplies the column. Each loader overwrites a field only when
     * its row has a non-null value, so whichever loader ran last wins.
     */
    String email = "";
    String phone = "";
    String gstn;
    String website = "";
    String street = "";
    String street2 = "";
    String city = "";
    String pin = "";
    String license = "";
    String license2 = "";
    String license3 = "";
    /**
     * These hold the rendered HTML paragraph for each license. They stay empty unless createhtml
     * finds a license value that is neither empty nor the text null.
     */
    String htmllicense = "";
    String htmllicense2 = "";
    String htmllicense3 = "";
    /**
     * The tax flags are set by the tax_notes scan in constructHTMLNew and read by fetchProducts to
     * decide which per-item tax cells to emit. Nothing sets them back to false, so they keep their
     * values for the life of the fragment.
     */
    boolean cgstPresent = false;
    boolean sgstPresent = false;
    boolean igstPresent = false;
    boolean vatPresent = false;
    boolean cessPresent = false;
    boolean taxPresent = false;
    /**
     * Set only when feature_display_mrp is installed. It adds an MRP header column in
     * constructHTMLNew and an MRP cell in each fetchProducts row.
     */
    boolean mrpPresent = false;
    String fssai;
    /**
     * HTML fragments with <br/> between lines. Each value is escaped separately before its line
     * break is added, so the break tags themselves stay live markup.
     */
    String supplierDetails = "";
    String retailerDetails = "";
    String supplierImage = "";
    /**
     * Plain-text item lines that ShowProducts appends for each item. prepPrintWebView copies the
     * whole string into the shared text, so ShowProducts has to fill it before printWebPage runs.
     */
    String product_text = "";
    /**
     * Tax name mapped to amount. Because it is a TreeMap, every loop over it prints the tax rows
     * in ascending key order, for example CGST before SGST.
     */
    TreeMap<String,Double> taxes = new TreeMap<>();
    /**
     * The meaning of this row depends on which step ran last. onCreateView sets it to the order's
     * retailer row, createHTMLNew to the DistributorDB row for distid, and createhtml to the
     * SupplierDB row for distid, falling back to DistributorDB.
     */
    OEDataRow distributorRow;
    OEDataRow companyrow = null;
    TreeMap<String,Double> discount = new TreeMap<>();
    /**
     * Starts as the value passed in. createHTMLNew replaces it with the order's invoice_no
     * whenever the order row has that field.
     */
    String invoicenumber;
    String retailergst;
    int distid;
    LinearLayout printlayout;
    LinearLayout productslayout;
    /**
     * htmltext holds the page being built or shown. In share mode createhtml leaves it ending at
     * the open product table body, ShowProducts appends the item rows, and then htmlend supplies
     * the totals and the footer.
     */
    String htmltext, htmlend;
    String orderno;
    String retaileraddress;
    Bitmap bitmap;
    /**
     * Shared buffer for the supplier logo. It is replaced with a fresh stream before each
     * compress, so bytes from an earlier image are never mixed into a new one.
     */
    ByteArrayOutputStream byteArrayOutputStream;
    String retailerCode = "";
    String poNumber = "";
    String grnNumber = "";
    /**
     * Starts as an empty row so that the hasField checks in createHTMLNew and constructHTMLNew
     * have something to query if the lookup in onCreateView throws. onCreateView replaces it with
     * whatever PrimaryOrdersDB.select returns.
     */
    OEDataRow orderObj = new OEDataRow();
    /**
     * Sum of the tax amounts, each rounded to two places first. onCreateView fills it before any
     * page is built.
     */
    double totalTax = 0.0;
    /**
     * Taken from the order's distributor_id. createHTMLNew loads the supplier block and logo with
     * it, and 0 means no supplier was found, which skips the asynchronous logo load.
     */
    int supplierID = 0;
    /**
     * Data URI of the supplier logo, or empty. constructHTMLNew falls back to the raw
     * supplierImage string when this is empty but an image string exists.
     */
    String companylogo = "";
    private android.print.PrintManager mgr = null;
    /**
     * Order-level discount amount. The share layouts show it as a negative line only when it is
     * above zero, while the constructHTMLNew totals print it in every case, 0 included.
     */
    double vps_discount;
    /**
     * No-arg constructor used when the system recreates the fragment. The fields are then restored
     * in onCreate from the arguments that the full constructor stored.
     */
    public PrimaryPrintPreview() {
    }

    /**
     * The values also go in the arguments, so a preview the system restores reads them again. The
     * product list does not fit in them and stays null then.
     */
    public PrimaryPrintPreview(ArrayList<Products> productList, String salesman, String partner_name, Date time,
                               int orderid, double taxpercent,
                               Context context, String type, String total, String subtotal, TreeMap<String,Double> taxes,
                               String invoicenumber, String partnergst, int distid, String orderno, String orderfor,
                               String partnerAddress, TreeMap<String,Double> discount, double vps_discount) {
        super();
        this.productList = productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.time = time;
        this.orderid = orderid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        this.total = total;
        this.subtotal = subtotal;
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = partnergst;
        this.distid = distid;
        this.orderno = orderno;
        this.retaileraddress = partnerAddress;
        mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discount;
        this.vps_discount = vps_discount;
        // context and taxpercent are not copied into the arguments. time, taxes and discount are
        // stored as Serializable, which works because Date and TreeMap both implement it.
        Bundle args = new Bundle();
        args.putString("salesman", salesman);
        args.putString("partner_name", partner_name);
        args.putSerializable("time", time);
        args.putInt("orderid", orderid);
        args.putString("type", type);
        args.putString("total", total);
        args.putString("subtotal", subtotal);
        args.putSerializable("taxes", taxes);
        args.putString("invoicenumber", invoicenumber);
        args.putString("retailergst", partnergst);
        args.putInt("distid", distid);
        args.putString("orderno", orderno);
        args.putString("retaileraddress", partnerAddress);
        args.putSerializable("discount", discount);
        args.putDouble("vps_discount", vps_discount);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is null only when the no-arg constructor built this instance, so that marks a
        // restored fragment. The hosting activity is used as the context from then on.
        if (context == null && getArguments() != null) {
            context = getActivity();
            salesman = getArguments().getString("salesman");
            partner_name = getArguments().getString("partner_name");
            time = (Date) getArguments().getSerializable("time");
            orderid = getArguments().getInt("orderid");
            type = getArguments().getString("type");
            total = getArguments().getString("total");
            subtotal = getArguments().getString("subtotal");
            // The serialized map is copied into a new TreeMap, so the field is a sorted map
            // whatever Map type the bundle hands back.
            taxes = new TreeMap<>((Map<String,Double>) getArguments().getSerializable("taxes"));
            invoicenumber = getArguments().getString("invoicenumber");
            retailergst = getArguments().getString("retailergst");
            distid = getArguments().getInt("distid");
            orderno = getArguments().getString("orderno");
            retaileraddress = getArguments().getString("retaileraddress");
            discount = new TreeMap<>((Map<String,Double>) getArguments().getSerializable("discount"));
            vps_discount = getArguments().getDouble("vps_discount");
        }
    }

    @Override
    protected String setFragmentTitle() {

        return "Print Preview";
    }

    /**
     * Returns null. This screen creates the database classes it needs, such as ResCompanyDB and
     * PrimaryOrdersDB, inside each method instead.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * No drawer entries are supplied for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * String.valueOf turns a null into the text null, so a missing value prints as that word
     * instead of throwing. TextUtils.htmlEncode then encodes <, >, & and quote characters; for
     * example, A&B becomes A&amp;B.
     */
    private static String escapeHtml(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);
        // Day-first pattern with a 12-hour clock and AM/PM marker, stored in the field for
        // constructHTMLNew to use.
        df = new SimpleDateFormat("dd/MM/yyyy h:mm a");
        browser = mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        try{
            // The first ResCompanyDB row gives the company's partner, and that partner's
            // SupplierDB row is the issuing company. An empty company table throws on get(0),
            // jumps to the catch, and leaves companyrow and orderObj unchanged.
            ResCompanyDB resCompanyDB = new ResCompanyDB(context);
            OEDataRow companyResRow = resCompanyDB.select().get(0);
            SupplierDB supplierDB = new SupplierDB(context);
            companyrow = supplierDB.select(companyResRow.getM2ORecord("partner_id").getID());
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(context);
            orderObj = primaryOrdersDB.select(orderid);
            // Only when the order row carries partner_id: distributorRow becomes that partner's
            // retailer row, and supplierID becomes the order's distributor_id, which createHTMLNew
            // later uses for the supplier block and logo.
            if(orderObj.hasField("partner_id")){
                RetailerDB retailerDB = new RetailerDB(mContext);
                distributorRow = retailerDB.select(orderObj.getM2ORecord("partner_id").getID());
                supplierID = orderObj.getM2ORecord("distributor_id").getID();
            }
        }
        catch (Exception e){
            // Failures here are only logged. The steps that follow then run with the defaults, for
            // example supplierID 0 and an empty orderObj.
            e.printStackTrace();
        }

        // Each amount is rounded to two places before it is added, so totalTax is a sum of rounded
        // figures. For example, 10.001 and 5.002 contribute 10.0 and 5.0, giving 15.0.
        for(Map.Entry<String,Double> tax:taxes.entrySet()){
            double value = MathHelper.round(tax.getValue(),2);
            totalTax = totalTax+value;
        }
        // Builds the invoice page. When a supplier logo is stored locally, this finishes and loads
        // the browser before returning; otherwise the page is built later by the asynchronous
        // callback.
        createHTMLNew();

        // Loads htmltext as it stands now. On the synchronous path this repeats what
        // constructHTMLNew already loaded; on the asynchronous path the callback's later load
        // replaces whatever is shown here.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        // Adds the PDF, image and print buttons. Each one works on the browser view, so it always
        // uses the page that is currently loaded.
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        // Share mode also builds the share-mode HTML and the text invoice. That path ends with
        // ShowProducts popping this fragment, so the preview is not left on screen in this mode.
        if (type.equalsIgnoreCase("share")) {
            createhtml();
        }
        return mView;
    }

    /**
     * Builds the share-mode HTML invoice: header, seller details, retailer block, table head, and
     * then htmlend with totals and footer. ShowProducts then adds the item rows, joins htmlend and
     * starts the share. Seller contact data comes from the distributor row when
     * feature_print_distributor is installed, otherwise from the issuing company's supplier row.
     */
    private void createhtml() {
        // The app's bundled logo drawable, encoded for the small footer image.
        Bitmap webbitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.salesdiary_logo);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, and Android's Bitmap.compress ignores the quality setting for it, so 80
        // has no effect on the output bytes.
        webbitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);


        byte[] byteArray = stream.toByteArray();
        // Base64.DEFAULT wraps its output with line breaks, so the data URI text built from it
        // contains newlines.
        String image = Base64.encodeToString(byteArray, Base64.DEFAULT);
        String companyImage;

        try{
            ResCompanyDB resCompanyDB = new ResCompanyDB(context);
            OEDataRow companyResRow = resCompanyDB.select().get(0);
            SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow companyrow = supplierDB.select(companyResRow.getM2ORecord("partner_id").getID());
            // Uses a local companyrow that shadows the field, reading the stored base64 image of
            // the issuing company's partner.
            String image2 = companyrow.getString("image");

            Bitmap companyBitmap = Base64Helper.getBitmapImage(context,image2);

            ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
            companyBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream2);


            byte[] companyBytes = stream2.toByteArray();
            companyImage = Base64.encodeToString(companyBytes, Base64.DEFAULT);
        }
        catch (Exception e){
            // Any failure here, such as no company row, no image or an image that cannot be
            // decoded, leaves companyImage empty. The header check further down treats that as no
            // logo.
            e.printStackTrace();
            companyImage = "";
        }
        try{
            SupplierDB supplierDB = new SupplierDB(context);
            // distid is looked up first as a supplier. If this call throws, distributorRow keeps
            // its earlier value and the null check below does not switch to DistributorDB.
            distributorRow = supplierDB.select(distid);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // DistributorDB is tried only when the supplier lookup returned null.
        if(distributorRow==null){
            try{
                DistributorDB distributorDB = new DistributorDB(context);
                distributorRow = distributorDB.select(distid);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        // Chooses which row supplies the header contact fields here, and also decides the label
        // and Supplier line in the shared text.
        boolean printdistributor = ModulesConfig.IsInstalled("feature_print_distributor", context);

        // Default footer text. It is replaced by the row's print_text whenever that column exists,
        // even if its value is empty.
        String printtext = "        <div style=\"background-color:#F8F8F8; padding:5px;\">\n" +
                "         <div id=\"invoice\">\n" +
                "      <div style=\"text-align: left; font-size: 0.75em;\">E. & OE.</div>\n" +
                "\n" +
                "    </div>\n" +
                "          <div  style=\"margin-right:400px;font-size: 0.75em;\">I/We hereby certify that food/foods mentioned in this invoice is/are warranted to be of the nature and quality which it /these purpose/purport to be</div>\n" +
                "          <div style=\"text-align: center;margin-top:20px;font-size: 0.75em;\">This is a computer generated invoice. No signature required.</div>\n" +
                "        </div>\n" +
                "\n";
        if(printdistributor){
            try{
                // Each value is copied only when the column exists and is non-null, so a missing
                // column keeps the field's earlier value. If distributorRow is null, the first
                // check throws and no field is changed.
                if(distributorRow.hasField("email")&&distributorRow.get("email")!=null){
                    email = distributorRow.getString("email");
                }
                if(distributorRow.hasField("phone")&&distributorRow.get("phone")!=null){
                    phone = distributorRow.getString("phone");
                }
                // A phone counts as missing when it is null, blank, or the text null in any case.
                // Only then is the mobile column used.
                if(phone==null||phone.equalsIgnoreCase("")||phone.equalsIgnoreCase("null")){
                    if(distributorRow.hasField("mobile")&&distributorRow.get("mobile")!=null){
                        phone = distributorRow.getString("mobile");
                    }
                }
                // License columns are copied whenever they exist, without a null test. The
                // rendering below skips empty strings and the text null.
                if(distributorRow.hasField("license")){
                    license = distributorRow.getString("license");
                }
                if(distributorRow.hasField("license2")){
                    license2 = distributorRow.getString("license2");
                }
                if(distributorRow.hasField("license3")){
                    license3 = distributorRow.getString("license3");
                }
                if(distributorRow.hasField("print_text")){
                    printtext = distributorRow.getString("print_text");
                }
                if(distributorRow.hasField("street")&&distributorRow.get("street")!=null){
                    street = distributorRow.getString("street");
                }
                if(distributorRow.hasField("street2")&&distributorRow.get("street2")!=null){
                    street2 = distributorRow.getString("street2");
                }
                if(distributorRow.hasField("city")&&distributorRow.get("city")!=null){
                    city = distributorRow.getString("city");
                }
                if(distributorRow.hasField("zip")&&distributorRow.get("zip")!=null){
                    pin = distributorRow.getString("zip");
                }
                if(distributorRow.hasField("display_name")&&distributorRow.get("display_name")!=null){
                    name = distributorRow.getString("display_name");
                }
                // gstn and fssai become empty strings when absent, so the printing checks further
                // down simply leave those badges out.
                if(distributorRow.hasField("gst_id")&&distributorRow.get("gst_id")!=null){
                    gstn = distributorRow.getString("gst_id");
                }
                else {
                    gstn = "";
                }
                if(distributorRow.hasField("fssai")&&distributorRow.get("fssai")!=null){
                    fssai = distributorRow.getString("fssai");
                }
                else {
                    fssai = "";
                }
            }
            catch (Exception e){
                // A failure part-way through keeps every field assigned before the failing column.
                e.printStackTrace();
            }
        }
        else{
            try{
                ResCompanyDB resCompanyDB = new ResCompanyDB(context);
                OEDataRow companyResRow = resCompanyDB.select().get(0);
                SupplierDB supplierDB = new SupplierDB(context);
                // Same field rules as the distributor branch, applied to the issuing company's
                // supplier row. This local companyrow also shadows the field.
                OEDataRow companyrow = supplierDB.select(companyResRow.getM2ORecord("partner_id").getID());
                if(companyrow.hasField("email")&&companyrow.get("email")!=null){
                    email = companyrow.getString("email");
                }
                if(companyrow.hasField("phone")&&companyrow.get("phone")!=null){
                    phone = companyrow.getString("phone");
                }
                if(phone==null||phone.equalsIgnoreCase("")||phone.equalsIgnoreCase("null")){
                    if(companyrow.hasField("mobile")&&companyrow.get("mobile")!=null){
                        phone = companyrow.getString("mobile");
                    }
                }
                if(companyrow.hasField("license")){
                    license = companyrow.getString("license");
                }
                if(companyrow.hasField("license2")){
                    license2 = companyrow.getString("license2");
                }
                if(companyrow.hasField("license3")){
                    license3 = companyrow.getString("license3");
                }
                if(companyrow.hasField("print_text")){
                    printtext = companyrow.getString("print_text");
                }
                if(companyrow.hasField("street")&&companyrow.get("street")!=null){
                    street = companyrow.getString("street");
                }
                if(companyrow.hasField("street2")&&companyrow.get("street2")!=null){
                    street2 = companyrow.getString("street2");
                }
                if(companyrow.hasField("city")&&companyrow.get("city")!=null){
                    city = companyrow.getString("city");
                }
                if(companyrow.hasField("zip")&&companyrow.get("zip")!=null){
                    pin = companyrow.getString("zip");
                }
                if(companyrow.hasField("display_name")&&companyrow.get("display_name")!=null){
                    name = companyrow.getString("display_name");
                }
                if(companyrow.hasField("gst_id")&&companyrow.get("gst_id")!=null){
                    gstn = companyrow.getString("gst_id");
                }
                else {
                    gstn = "";
                }
                if(companyrow.hasField("fssai")&&companyrow.get("fssai")!=null){
                    fssai = companyrow.getString("fssai");
                }
                else {
                    fssai = "";
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // Splits the retailer address after its second comma. For example, "Shop 4, Main Rd, Ward
        // 2, Town" gives "Shop 4, Main Rd," and " Ward 2, Town".
        String retailerAdd1="",retailerAdd2="";
        try{
            int comacount=0;
            for(int i=0;i<retaileraddress.length();i++){
                char comma=',';
                if(retaileraddress.charAt(i)== comma){
                    comacount++;
                }
                // The break happens right after the counter reaches two, so retailerAdd1 keeps the
                // second comma and retailerAdd2 starts just after it.
                if(comacount==2){
                    retailerAdd1 = retaileraddress.substring(0,i+1);
                    retailerAdd2 = retaileraddress.substring(i+1);
                    break;
                }
            }
            // With zero or one comma the whole address goes into the first line and the second
            // line stays empty.
            if(comacount<2){
                retailerAdd1 = retaileraddress;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Month-first pattern that shadows the day-first field for the rest of this method. For
        // example, day 5 of month 3 prints as 03/05/yyyy.
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a");

        htmltext =
                "<!DOCTYPE html>\n" +
                        "<html lang=\"en\">\n" +
                        "\n" +
                        "<head>\n" +
                        "  <meta charset=\"utf-8\">\n" +
                        "  <title>Example 2</title>\n" +
                        "  <link rel=\"stylesheet\" href=\"style.css\" media=\"all\" />\n" +
                        "</head>\n" +
                        "\n" +
                        "<body>\n" +
                        "  <header>\n" +
                        "\n" +
                        "    <div id=\"invoice\" style=\"text-align:left\">\n" +
                        "      <div style=\"font-size: 0.75em\"><b>INVOICE NO : "+escapeHtml(invoicenumber)+"</b></div>\n" +
                        "      <div  style=\"font-size: 0.75em\">"+LabelConfigModel.SecondaryNewOrder+" No : "+escapeHtml(orderno)+" </div>\n" +
                        "      <div  style=\"font-size: 0.75em\">Date : "+df.format(time)+"</div>\n" +
                        "\n" +
                        "    </div>\n" +
                        "\n" +
                        "    <div class=\"clearfix\" style=\"text-align: center\">\n" +
                        "      <div id=\"logo\">\n";
        // An empty companyImage means no logo image tag is written into the logo div.
        if(companyImage.equalsIgnoreCase("")){
            htmltext = htmltext +
                    "";
        }
        else{
            htmltext = htmltext +
                    "         <img src=\"data:image/png ;base64,"+companyImage+"\" />";
        }

        // name.toUpperCase needs name to have been set by one of the loaders above, and the
        // escaping is applied after upper-casing.
        htmltext = htmltext+"      </div>\n" +
                "\n" +
                "      <div id=\"taxinvoice\">\n" +
                "        <p class=\"roundblack\" ><b>TAX INVOICE</b></p>\n" +
                "        <div style=\"color:#3B6C87; margin-top:7px;font-size:1.3em\"><b> "+escapeHtml(name.toUpperCase())+"</b>\n" +
                "      </div>\n" +
                "<style>     @font-face {\n" +
                "  font-family: SourceSansPro;\n" +
                "  src: url(SourceSansPro-Regular.ttf);\n" +
                "}\n" +
                "\n" +
                ".clearfix:after {\n" +
                "  content: \"\";\n" +
                "  display: table;\n" +
                "  clear: both;\n" +
                "}\n" +
                "\n" +
                "a {\n" +
                "  color: #0087c3;\n" +
                "  text-decoration: none;\n" +
                "}\n" +
                "\n" +
                "p.roundblack {\n" +
                "  border: 1px solid #5e5e5e;\n" +
                "  border-radius: 5px;\n" +
                "  display: inline;\n" +
                "  color: #5e5e5e;\n" +
                "  padding: 5px;\n" +
                "  font-size: 0.5em;\n" +
                "}\n" +
                "\n" +
                "p.roundblue {\n" +
                "  border: 1px solid #3b6c87;\n" +
                "  border-radius: 5px;\n" +
                "  display: inline;\n" +
                "  color: #5e5e5e;\n" +
                "  padding: 4px;\n" +
                "}\n" +
                "\n" +
                "hr.blueline {\n" +
                "  margin-top: 10px;\n" +
                "  border: 1px solid #5ca9a4;\n" +
                "}\n" +
                "\n" +
                "hr.bluelinemedium {\n" +
                "  margin-top: 10px;\n" +
                "  border: 0.75px solid #5ca9a4;\n" +
                "}\n" +
                "\n" +
                "hr.bluelinethin {\n" +
                "  margin-top: 5px;\n" +
                "  border: 0.5px solid #5ca9a4;\n" +
                "}\n" +
                "\n" +
                "body {\n" +
                "  position: relative;\n" +
                "  width: 21cm;\n" +
                "  height: 29.7cm;\n" +
                "  margin: 0 auto;\n" +
                "  color: #555555;\n" +
                "  background: #ffffff;\n" +
                "  font-family: Arial, sans-serif; \n" +
                "  font-size: 14px;\n" +
                "  font-family: SourceSansPro;\n" +
                "  \n" +
                "}\n" +
                "\n" +
                "header {\n" +
                "  padding: 10px 0;\n" +
                "  margin-bottom: 0px;\n" +
                "  padding-bottom: 0px;\n" +
                "}\n" +
                "\n" +
                "#logo {\n" +
                "  float: left;\n" +
                "  margin-top: 0px;\n" +
                "}\n" +
                "\n" +
                "#logo img {\n" +
                "  height: 50px;\n" +
                "  margin-top: -5px;\n" +
                "}\n" +
                "\n" +
                "#company {\n" +
                "  float: center;\n" +
                "  text-align: center;\n" +
                "    line-height: 0.25em;\n" +
                "}\n" +
                "\n" +
                "#company h1 {\n" +
                "  color: #3b6c87;\n" +
                "  font-size: 1.5em;\n" +
                "  line-height: 0.75em;\n" +
                "  font-weight: normal;\n" +
                "}\n" +
                "\n" +
                "#comproute,\n" +
                "#comporder {\n" +
                "  display: inline;\n" +
                "}\n" +
                "\n" +
                "#compmob,\n" +
                "#compemail,\n" +
                "# compweb {\n" +
                "  display: inline;\n" +
                "}\n" +
                "\n" +
                "#details {\n" +
                "  margin-bottom: 50px;\n" +
                "}\n" +
                "\n" +
                "#client {\n" +
                "  padding-left: 6px;\n" +
                "  border-left: 6px;\n" +
                "  float: left;\n" +
                "}\n" +
                "\n" +
                "#client .to {\n" +
                "  color: #777777;\n" +
                "}\n" +
                "\n" +
                "h2.name {\n" +
                "  font-size: 1.4em;\n" +
                "  font-weight: normal;\n" +
                "  margin: 0;\n" +
                "}\n" +
                "\n" +
                "#client h2 {\n" +
                "  color: #3b6c87;\n" +
                "}\n" +
                "\n" +
                "#taxinvoice {\n" +
                "  float: center;\n" +
                "  text-align: center;\n" +
                "  margin-left:200px;\n" +
                "}\n" +
                "\n" +
                "#invoice {\n" +
                "  float: right;\n" +
                "  text-align: right;\n" +
                "}\n" +
                "\n" +
                "#invoice h1 {\n" +
                "  color: #0087c3;\n" +
                "  font-size: 2.4em;\n" +
                "  line-height: 1em;\n" +
                "  font-weight: normal;\n" +
                "}\n" +
                "\n" +
                "#invoice h2 {\n" +
                "  color: #3b6c87;\n" +
                "}\n" +
                "\n" +
                "#invoice .date {\n" +
                "  font-size: 1.1em;\n" +
                "  color: #777777;\n" +
                "}\n" +
                "\n" +
                "table {\n" +
                "  width: 100%;\n" +
                "  border-collapse: collapse;\n" +
                "  border-spacing: 0;\n" +
                "}\n" +
                "\n" +
                "table th,\n" +
                "table td {\n" +
                "  padding: 3px;\n" +
                "  text-align: left;\n" +
                "    font-size: 0.75em;\n" +
                "}\n" +
                "\n" +
                "table th {\n" +
                "  white-space: nowrap;\n" +
                "}\n" +
                "\n" +
                "table th h5 {\n" +
                "  color: #3b6c87;\n" +
                "}\n" +
                "\n" +
                "table td h2 {\n" +
                "  color: #3b6c87;\n" +
                "}\n" +
                "\n" +
                "table .right {\n" +
                "  text-align: right;\n" +
                "}\n" +
                "\n" +
                "table .left {\n" +
                "  text-align: left;\n" +
                "}\n" +
                "\n" +
                "table .center {\n" +
                "  text-align: center;\n" +
                "}\n" +
                "\n" +
                "table .no {\n" +
                "  border-bottom: 0.5px solid #E1E1E1;\n" +
                "}\n" +
                "\n" +
                "table .desc {\n" +
                "  text-align: left;\n" +
                "  border-bottom: 0.5px solid #E1E1E1;\n" +
                "}\n" +
                "\n" +
                "table .unit {\n" +
                "  border-bottom: 0.5px solid #E1E1E1;\n" +
                "}\n" +
                "\n" +
                "table .qty {\n" +
                "  border-bottom: 0.5px solid #E1E1E1;\n" +
                "}\n" +
                "\n" +
                "table .total {\n" +
                "  border-bottom: 0.5px solid #E1E1E1;\n" +
                "}\n" +
                "\n" +
                "\n" +
                "\n" +
                "table tbody tr:last-child td {\n" +
                "  border: none;\n" +
                "}\n" +
                "\n" +
                "table tfoot td {\n" +
                "  padding: 10px 20px;\n" +
                "  background: #ffffff;\n" +
                "  border-bottom: none;\n" +
                "  font-size: 1.2em;\n" +
                "  white-space: nowrap;\n" +
                "  border-top: 1px solid #aaaaaa;\n" +
                "}\n" +
                "\n" +
                "table tfoot tr:first-child td {\n" +
                "  border-top: none;\n" +
                "}\n" +
                "\n" +
                "table tfoot tr:last-child td {\n" +
                "  color: #57b223;\n" +
                "  font-size: 1.4em;\n" +
                "  border-top: 1px solid #57b223;\n" +
                "}\n" +
                "\n" +
                "table tfoot tr td:first-child {\n" +
                "  border: none;\n" +
                "}\n" +
                "\n" +
                " table.balance { float: right; width: 40%; }\n" +
                "\n" +
                "table.balance th, table.balance td { width: 50%; font-weight:normal; }\n" +
                "table.balance td { text-align: left; }\n" +
                "\n" +
                "#thanks {\n" +
                "  font-size: 1.6em;\n" +
                "  margin-bottom: 50px;\n" +
                "}\n" +
                "\n" +
                "#notices {\n" +
                "  padding-left: 6px;\n" +
                "  border-left: 6px;\n" +
                "}\n" +
                "\n" +
                "#notices .notice {\n" +
                "  font-size: 1.2em;\n" +
                "  color: #5ca9a4;\n" +
                "}\n" +
                "\n" +
                "footer {\n" +
                "  color: #777777;\n" +
                "  width: 100%;\n" +
                "  height: 30px;\n" +
                "  position: absolute;\n" +
                "  bottom: 0;\n" +
                "  border-top: 5px solid #3b6c87;\n" +
                "  padding: 8px 0;\n" +
                "  text-align: center;\n" +
                "}\n" +
                "</style>\n" +
                "  </header>\n" +
                "  <main>\n" +
                "    <div id=\"company\"  style=\"font-size: 0.75em\">\n" +
                "      <p>" + escapeHtml(street+street2) + ", " + escapeHtml(city) + "-" + escapeHtml(pin) + "        <p>\n" +
                "          <p><img style =\"margin-right:3px\"  src=\"data:image/png ;base64,iVBORw0KGgoAAAANSUhEUgAAACIAAAAiCAYAAAA6RwvCAAABS2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4KPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDAgNzkuMTYwNDUxLCAyMDE3LzA1LzA2LTAxOjA4OjIxICAgICAgICAiPgogPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIi8+CiA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgo8P3hwYWNrZXQgZW5kPSJyIj8+LUNEtwAAAeFJREFUWIXNlstx2zAQhj9xUoBKUCowXYGVCiyfcNmZiBXYrMDjCiJXIHlmLzglHYgluIOoBKYDHwDOcGQQfEig819IEFjy42IfWNCSWM2BJfPopEZOzWDRAvgNrGaCaFQBD2qkzsTqEjh+AQTA2n+bDNgw33aElIvVPONrPHGu5beEL9/56xrI+xanAjmokbIZ+DjMgXtgSyAUUoG8tAdqpMZlSCVW/wHP5wZZAoiqXR+GKgXI6xSja4Oc1Mif/wHkbcCauzlA7n2GxBRM5WuD5MDR965PijXVFMEag/nZZZQCBNxfh/58MzdIpUaq9gOxuiXS11KA1EAReP4YM0oB8nBeWcXqEz2NbwxIDbz3rCkCW7Ii0FumgJyAEviuRm79fQiyUCOHwNyeAQevWPetgNfzkq1GdmL1BtfOwXmpUCOfvCVW97jzSK+6QEo1suuYQ40U3uVvHV5osmQbmhsD0hcLqJEfXXNi9RfwNBQiBrLGbc0o+T6zJ1K4utQVrDcTIDbA3ykQEPfIUIAVzguDbULq8siyq4O2ADZi9YjzwkUQEE/fR7Fa4mrAyl9z3MHm4g+PAdkyIv0uVaruO1oZMOmwe0XVwHvmS/NL3+qEKtVIvWhGYnVNgiDs0aE5MnwAdg2J0tZvLNcAAAAASUVORK5CYII=\" width=\"10\" height=\"10\">" +
                "Mobile: " + escapeHtml(phone) + " <img style =\"margin-right:3px; margin-left:5px\" src=\"data:image/png ;base64,iVBORw0KGgoAAAANSUhEUgAAACYAAAAdCAYAAADGgB7AAAABS2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4KPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDAgNzkuMTYwNDUxLCAyMDE3LzA1LzA2LTAxOjA4OjIxICAgICAgICAiPgogPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIi8+CiA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgo8P3hwYWNrZXQgZW5kPSJyIj8+LUNEtwAAAfBJREFUWIXNl81x4kAQRh8qB6AQcAYQASKClU+69GHJgI0AFAE4gvWhL3MyGViOwMpgCUEh7KF7tlQqsMzPWvqqVJSg1fOqv57WMAGQoFNgA8z8GkK1X6UWcpxI0BT4A6QDAXXVAI8JVqmxQIGxbBKGs+4zzZKhCc4pwTwdm5oEKLHdMBbVQJloITWwBF6G5QHgACy1kHrS/laC/gR2DLNLf2kh+3gzkaBroPLKIUFnwG++b7cegafO+nkC/AA+HJBvtvYAzFtQa+ADWDy0gnYSdAGstJAGWEnQd/6PtQ1m3YsDpZhLeQzozrEcq14G4A/Oue+urbEGj1AzrEp5O+jUgJ0CbxJ063BHLWQO7E/EXqq9Q0Xrtg417QZOJOgbkJ1JVGHWHj1RjpX8Umsbz3PwPCnw+tm6fa+kDLM2B/DEjw78VVVYg0eoHDvNnIMCTlvZVQq8StCdwzVayBJ7Y/Sp1EKWrYrvsEr1VrzPyq5qzJLYIxlm7bQTd/S4yuMunY3VpWBg/fIUF/WFt8DCb9+1kG3rt2v68iqwqD1m1cnTiTf4Blhfkbt66I85qzWQS9ASOERAB8q5cTDfUrGuKv+8S65bKtZVdsdcXxoXg2jUYKM98z8PTXFCz4kPyhXjqFx82Vf/zvw+f4b+81vHefgX9L/K2HhCj1IAAAAASUVORK5CYII=\" width=\"10\" height=\"8\"> Email: " + escapeHtml(email) + "</p>\n" +
                "    </div>\n" +
                "    <div id=\"company\" style=\"margin-top: 20px\">\n";

        // The GST badge is hidden when feature_hide_tax is installed, and it is also skipped when
        // gstn is empty or null.
        if(!ModulesConfig.IsInstalled("feature_hide_tax", getActivity())){
            if(gstn!=null&&!gstn.equalsIgnoreCase("")){
                htmltext = htmltext+"      <p class=\"roundblue\" style=\"font-size: 0.75em\">GST/Tax ID : "+escapeHtml(gstn)+"</p>\n";
            }
        }
        if(fssai!=null && !fssai.equalsIgnoreCase("") ){
            htmltext = htmltext+"      <p class=\"roundblue\" style=\"font-size: 0.75em\">FSSAI : "+escapeHtml(fssai)+"</p>\n";
        }

        // Each license badge is written only when its value is neither empty nor the text null in
        // any case. The matching htmllicense field keeps the generated paragraph.
        if(!license.equalsIgnoreCase("")&&!license.equalsIgnoreCase("null")){
            htmllicense ="  <p class=\"roundblue\" style=\"font-size: 0.75em\">" + escapeHtml(license) + "</p>\n";
            htmltext = htmltext +htmllicense;
        }
        if(!license2.equalsIgnoreCase("")&&!license2.equalsIgnoreCase("null")){
            htmllicense2 = "      <p class=\"roundblue\" style=\"font-size: 0.75em\">" + escapeHtml(license2) + "</p>\n";
            htmltext = htmltext +htmllicense2;
        }
        if(!license3.equalsIgnoreCase("") &&!license3.equalsIgnoreCase("null")){
            htmllicense3 = "      <p class=\"roundblue\" style=\"font-size: 0.75em\">" + escapeHtml(license3) + "</p>\n";
            htmltext = htmltext +htmllicense3;
        }

        htmltext = htmltext + "    </div>\n" +
                "    <hr class=\"bluelinemedium\" style=\"margin-top: 20px\">\n" +
                "\n" +
                "    <div>\n" +
                "\n" +
                "     <div id=\"invoice\" style=\"text-align:left\">\n";

        // When distributor printing is off, the header shows the company, so the distributor row
        // is printed here as the Supplier line with its GST ID.
        if(!ModulesConfig.IsInstalled("feature_print_distributor", context) ){
            htmltext = htmltext + " <div  style=\"font-size: 0.75em;margin-top:3px\"><b style=\"color:#3B6C87;\">Supplier :</b> "+escapeHtml(distributorRow.getString("name"))+" </div>\n";
            if(distributorRow.hasField("gst_id")){
                htmltext = htmltext + " <div  style=\"font-size: 0.75em;margin-top:3px\"><b style=\"color:#3B6C87;\">GST/Tax ID :</b> "+escapeHtml(distributorRow.getString("gst_id"))+" </div>\n";
            }
        }

        // Retailer block: the name, then the two halves of the address split above, then the
        // retailer GST number.
        htmltext = htmltext + "  </div>\n" +
                "\n" +
                "      <h4 style=\"color:#3B6C87;margin-bottom:2px; margin-top:4px\">"+escapeHtml(partner_name)+"</h4>\n" +
                "    </div>\n" +
                "     <div id=\"company\"  style=\"font-size: 0.75em;text-align:left\">\n" +
                "    <p>"+escapeHtml(retailerAdd1)+"\n" +
                "      <p>\n" +
                "        <p > "+escapeHtml(retailerAdd2)+"</p>\n" +
                "    <h4 > <b style=\"color:#3B6C87;\">GST/Tax ID : </b>"+escapeHtml(retailergst)+"</div>\n" +
                "    </div>\n" +
                "\n" +
                "        <hr class=\"bluelinemedium\">\n" +
                "\n" +
                "    <div style=\"font-size: 0.75em\"><b>PRODUCT DETAILS</b></div>\n" +
                "\n" +
                "        <hr class=\"bluelinethin\">\n" +
                "\n" +
                "  <table >\n" +
                "          <thead>\n" +
                "            <tr>\n" +
                "              <th class=\"no\" style=\"width:30px; color:#3b6c87\">\n" +
                "                S.No.\n" +
                "              </th>\n" +
                "              <th class=\"desc\" style=\"width:400px; color:#3b6c87\">\n" +
                "                Product\n" +
                "              </th>\n" +
                "              <th class=\"qty\" style=\" color:#3b6c87\">\n" +
                "                Quantity\n" +
                "              </th>\n" +
                "              <th class=\"unit\" style=\" color:#3b6c87\">\n" +
                "                Unit Price\n" +
                "              </th>\n" +
                "              <th class=\"unit\" style=\" color:#3b6c87\">\n" +
                "                Tax\n" +
                "              </th>\n" +
                "              <th class=\"total\" style=\" color:#3b6c87\">\n" +
                "                Cost\n" +
                "              </th>\n" +
                "            </tr>\n" +
                "          </thead>\n" +
                "          <tbody>  ";

        // Totals and footer, kept apart from htmltext so that ShowProducts can add the item rows
        // first and then join this text.
        htmlend = " </tbody>\n" +
                        "        </table>\n" +
                        "\n" +
                        "        <hr class=\"bluelinethin\">\n" +
                        "\n" +
                        "        <table class=\"balance\">\n" +
                        "          <tr>\n" +
                        "            <th>SubTotal</th>\n" +
                        "            <td>" + subtotal + "</td>\n" +
                        "          </tr>";
                // The order-level discount is shown negated and rounded to two places, and only
                // when it is above zero.
                if(vps_discount>0) {
                    String vps_discount_text = "<tr>\n" +
                            "            <th>Discount</th>\n" +
                            "            <td>-" + MathHelper.round(vps_discount,2) + "</td>\n" +
                            "          </tr>";
                    htmlend = htmlend + vps_discount_text;
                }
                // Named discounts are shown only when the rounded amount is above zero; each one
                // prints with a leading minus sign.
                for (Map.Entry<String, Double> entry : discount.entrySet()) {
                    double amount = MathHelper.round(entry.getValue(), 2);
                    if (amount > 0) {
                        String taxhtml = "<tr>\n" +
                                "            <th>" + escapeHtml(entry.getKey()) + "</th>\n" +
                                "            <td>-" + amount + "</td>\n" +
                                "          </tr>";
                        htmlend = htmlend + taxhtml;
                    }
                }
                // Tax rows skip amounts that round to zero but keep negative ones, printing them
                // in TreeMap key order.
                for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                    double amount = MathHelper.round(entry.getValue(), 2);
                    if(amount != 0) {
                        String taxhtml = "<tr>\n" +
                                "            <th>" + escapeHtml(entry.getKey()) + "</th>\n" +
                                "            <td>" + amount + "</td>\n" +
                                "          </tr>";
                        htmlend = htmlend + taxhtml;
                    }
                }
                // Stays empty unless the order is delivered. When it is set, it is written right
                // before total, so the cell reads delivered/ordered.
                String deliveredTotal = "";
                try{
                    boolean delivered = false;

                    if(orderObj!=null){
                        // A delivered order is one whose d_status equals delivered in any case. A
                        // missing d_status field means not delivered.
                        if((orderObj.hasField("d_status")&&orderObj.getString("d_status").equalsIgnoreCase("delivered"))){
                            delivered=true;
                        }

                    }
                    if(delivered){
                        double delivered_total = 0;
                        PrimaryOrderItemsDB primaryOrderItemsDB = new PrimaryOrderItemsDB(context);
                        // The numeric order id is placed straight into the raw selection text.
                        List<OEDataRow> itemObjList = primaryOrderItemsDB.selectRaw("order_id = "+orderObj.getInt("id"));
                        for(OEDataRow itemObj:itemObjList){
                            // Skipping zero ordered quantities keeps the division below from using
                            // a zero divisor.
                            if(itemObj.getInt("product_uom_qty")==0){
                                continue;
                            }
                            // Each item's rounded price_total is scaled by qty_delivered over
                            // product_uom_qty. For example, 100.0 with 3 of 4 delivered adds
                            // 100.0*3/4 = 75.0. The float product avoids integer truncation.
                            delivered_total = delivered_total + (MathHelper.roundFloat(itemObj.getFloat("price_total"))*itemObj.getInt("qty_delivered")/itemObj.getInt("product_uom_qty"));
                        }
                        // For example, a delivered total of 75.0 becomes the prefix "75.0/", so
                        // the TOTAL cell shows 75.0/ followed by the ordered total.
                        deliveredTotal = MathHelper.round(delivered_total,2)+"/";
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                htmlend = htmlend + "           <tr style=\"color:#3b6c87\">\n" +
                        "                <th ><b >TOTAL</b></th>\n" +
                        "            <td><b>"+deliveredTotal + total + " </b></td>\n" +
                        "          </tr>\n" +
                        "        </table>\n" +
                        "   \n" +
                        "        <div style=\"margin-top:5px;font-size: 0.75em;color: #5ca9a4\">Thank you for your Business!</div>\n" +
                        "    \n" +
                        "    <div style = \"clear:both;\"></div>\n\n"+
                        "" + escapeHtml(Html.fromHtml(printtext).toString()) + ""+
                        "          <hr class=\"blueline\">\n" +
                        "          \n" +
                        "          <div id=\"invoice\">\n" +
                        "      <div style=\"font-size:0.75em\"><i>https://northwind.example</i></div>\n" +
                        "\n" +
                        "    </div>\n" +
                        "<div class=\"clearfix\" style=\"text-align: center\">\n" +
                        "    <div>\n" +
                        "      <div  id=\"logo\">\n" +
                        "         <img style =\"height:25px\" src=\"data:image/png ;base64,"+image+"\" />\n" +
                        "      </div>\n" +
                        "\n" +
                        "      <div id=\"notices\">\n" +
                        "        <div class=notice style=\"font-size:0.75em\"><b><i>Sell With Precision, Manage with Insight</div>\n" +
                        "      </div>\n" +
                        "        </div>\n" +
                        "  </main>\n" +
                        "  </body>\n" +
                        "</html>";
        try{


            // This must come last: ShowProducts appends the item rows and htmlend to htmltext,
            // then starts the text share and pops the screen.
            ShowProducts(context,orderid);


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pads str to at least n characters with c, on the left when left is true. For example,
     * ("250.00", 13, ' ', true) gives seven spaces and then 250.00, which right-aligns numbers in
     * the shared text.
     */
    public static String paddingString(String str, int n, char c, boolean left) {
        // A null string yields n copies of c, so an absent amount still takes up the full column
        // width.
        if (str == null) {
            StringBuffer buf = new StringBuffer();
            char[] chars = new char[n];
            Arrays.fill(chars, c);
            if (left) {
                buf.insert(0, chars);
            } else {
                buf.append(chars);
            }
            return buf.toString();
        } else {
            int size = n - str.length();
            // Strings already n characters or longer are returned unchanged, so long values push
            // the column out instead of being cut.
            if (size <= 0) {
                return str;
            } else {
                StringBuffer buf = new StringBuffer(str);
                char[] chars = new char[size];
                Arrays.fill(chars, c);
                if (left) {
                    buf.insert(0, chars);
                } else {
                    buf.append(chars);
                }

                return buf.toString();
            }
        }
    }


    /**
     * Runs the share step in prepPrintWebView, then loads the finished htmltext, rows and htmlend
     * included, into the same WebView.
     */
    private void printWebPage() {

        WebView webView = prepPrintWebView("TAX INVOICE");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }



    /**
     * In share mode, builds a fixed-width plain-text invoice and offers it through an ACTION_SEND
     * chooser, then returns the preview's WebView. It reads name, phone, email, gstn and fssai as
     * createhtml left them, and product_text as ShowProducts filled it.
     */
    private WebView prepPrintWebView(String html) {
        WebView webView = getWebView();
        // Outside share mode, nothing is built or sent and only the WebView is returned.
        if (type.equalsIgnoreCase("share")) {
            try{

                StringBuilder text = new StringBuilder();
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a");
                text.append("\n------------------------------------------\n");
                text.append("              TAX INVOICE");
                text.append("\n------------------------------------------\n");
                text.append("Date     : "+df.format(time)+"\n");
                text.append(LabelConfigModel.SecondaryNewOrder+" No : "+orderno+"\n");

                // The invoice line is left out when the invoice number is null or empty.
                if(invoicenumber!=null && !invoicenumber.equalsIgnoreCase("")){
                    text.append("Invoice No : "+invoicenumber+"\n");
                }
                text.append("\n");



                // The seller label follows the same feature flag that chose the data source in
                // createhtml: Company name when distributor printing is off, Distributor name when
                // it is on.
                if(!ModulesConfig.IsInstalled("feature_print_distributor", context) ){
                    text.append("Company name : "+name.toUpperCase()+"\n");
                }
                else{
                    text.append("Distributor name : "+name.toUpperCase()+"\n");
                }

                // street, street2 and city are joined with no separator, and pin follows after a
                // dash.
                text.append(street+street2 + city + "-" + pin + "\n");
                text.append("Mobile : "+phone+"\n");
                text.append("Email : "+email+"\n");

                if(gstn!=null&&!gstn.equalsIgnoreCase("")){
                    text.append(LabelConfigModel.TaxLabel+" : "+gstn+"\n");
                }
                if(fssai!=null&&!fssai.equalsIgnoreCase("")){
                    text.append("FSSAI : "+fssai+"\n");
                }


                text.append("\n");

                // The order's partner is printed here under the Distributor label, with its
                // address and tax ID on the following lines.
                text.append("Distributor : "+partner_name+"\n");
                text.append(retaileraddress+"\n");
                text.append( "Distributor "+LabelConfigModel.TaxLabel+ " : " +retailergst+"\n");
                text.append("Salesman : " +salesman+"\n");

                // The Supplier line appears only when distributor printing is off. It reads
                // distributorRow as createhtml left it.
                if(!ModulesConfig.IsInstalled("feature_print_distributor", context) ){
                    text.append("Supplier : "+distributorRow.getString("name")+"\n");
                }

                text.append("------------------------------------------\n");


                // Item lines that ShowProducts appended, each starting with a blank line and a
                // Product line.
                text.append(product_text);
                String noItemsPrint = subtotal;

                text.append("------------------------------------------\n");
                // Labels are padded with spaces up to the colon, and the numbers are right-aligned
                // in 13 characters. For example, a subtotal of 1250.50 gets six leading spaces.
                text.append("SubTotal                       :"+paddingString(noItemsPrint,13,' ',true) +"\n");
                if(vps_discount>0) {
                    // The discount is negated before rounding, so it prints as a negative number,
                    // and only when it is above zero.
                    String vps_discount_text =  " Discount                      :" + paddingString(String.valueOf(MathHelper.round(-vps_discount,2)),13,' ',true)+"\n";
                    text.append(vps_discount_text);
                }
                for (Map.Entry<String, Double> entry : discount.entrySet())
                {
                    double value = MathHelper.round(entry.getValue(),2);
                    if(value > 0) {
                        // Named discounts above zero print negated. The key is followed by a fixed
                        // run of spaces, so the colons line up only for keys of similar length.
                        String taxtext = entry.getKey() + "                     :" + paddingString(String.valueOf(-value),13,' ',true) + "\n";
                        text.append(taxtext);
                    }
                }
                for (Map.Entry<String,Double> entry:taxes.entrySet()){
                    double value = MathHelper.round(entry.getValue(),2);
                    // Tax lines skip amounts that round to zero, in the same way as the HTML
                    // totals.
                    if(value != 0) {
                        String taxtext = entry.getKey() + "                     :" + paddingString(String.valueOf(value),13,' ',true) + "\n";
                        text.append(taxtext);
                    }
                }
                String deliveredTotal = "";
                try{
                    // The order is re-read here to decide the delivered status rather than using
                    // orderObj.
                    PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(context);
                    OEDataRow primaryOrderObj = primaryOrdersDB.select(orderid);
                    boolean delivered = false;

                    if(primaryOrderObj!=null){
                        if((primaryOrderObj.hasField("d_status")&&primaryOrderObj.getString("d_status").equalsIgnoreCase("delivered"))){
                            delivered=true;
                        }

                    }
                    if(delivered){
                        double delivered_total = 0;
                        PrimaryOrderItemsDB primaryOrderItemsDB = new PrimaryOrderItemsDB(context);
                        List<OEDataRow> itemObjList = primaryOrderItemsDB.selectRaw("order_id = "+primaryOrderObj.getInt("id"));
                        for(OEDataRow itemObj:itemObjList){
                            // Each item's rounded price_total is scaled by the share of its
                            // quantity that was delivered, as in the HTML totals.
                            delivered_total = delivered_total + (MathHelper.roundFloat(itemObj.getFloat("price_total"))*itemObj.getInt("qty_delivered")/itemObj.getInt("product_uom_qty"));
                        }
                        deliveredTotal = MathHelper.round(delivered_total,2)+"/";
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // For a delivered order the total reads delivered/ordered, for example
                // 75.0/100.00, padded to 13 characters.
                text.append("\nTotal                         :"+paddingString(deliveredTotal+total,13,' ',true));

                text.append("\n------------------------------------------");
                text.append("\n                     Powered by Northwind");
                text.append("\n\n");
                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.putExtra(Intent.EXTRA_TEXT, text.toString());
                // Opens the system chooser with the text as EXTRA_TEXT. Any failure while building
                // or sending is only logged, and the WebView is still returned.
                startActivity(Intent.createChooser(shareintent, "Share using"));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return webView;
    }


    /**
     * Returns the preview's WebView. A bare WebView is created from context only when onCreateView
     * has not set browser.
     */
    private WebView getWebView() {
        if (browser == null) {
            browser = new WebView(context);
        }
        return browser;
    }

    /**
     * Used only by the share path. For each item with a non-zero quantity it appends an HTML row
     * to htmltext and a text block to product_text. Then it closes the page with htmlend, runs the
     * text share and pops the screen.
     */
    private void ShowProducts(Context context, final Integer id) throws Exception {

        PrimaryOrdersDB primarypurchorderDB = new PrimaryOrdersDB(context);
        OEDataRow primaryorderobject = primarypurchorderDB.select(id);
        boolean delivered = false;

        // The delivered status switches the quantity and cost cells to delivered/ordered form.
        if((primaryorderobject.hasField("d_status")&&primaryorderobject.getString("d_status").equalsIgnoreCase("delivered"))){
            delivered=true;
        }
        // The placeholder takes the order id from args, and zero-quantity items are left out at
        // the query.
        String selection = "order_id = ?  and product_uom_qty != 0 ";

        String[] args = new String[]{id + ""};

        PrimaryOrderItemsDB pordorderitemdb = new PrimaryOrderItemsDB(context);

        List<OEDataRow> itemlist = pordorderitemdb.select(selection, args);

        int i = 1;

        if (itemlist.size() > 0) {
            for (OEDataRow itemrow : itemlist) {
                String focPrint = "";
                String foc_code = "";
                // A free-of-charge item is tagged with the default code of the order line whose
                // product matches its foc_product_id. Display values are compared
                // case-insensitively.
                if (itemrow.getBoolean("foc")) {
                    // a failed lookup leaves the code as "ERR"; no match leaves it empty
                    boolean matched = false;
                    for (OEDataRow otherItem : itemlist) {
                        foc_code = "ERR";
                        try {
                            if (itemrow.getM2ORecord("foc_product_id")
                                    .getValue().equalsIgnoreCase(otherItem.getM2ORecord("product_id").getValue())) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(otherItem, "product_id", "default_code");
                                matched = true;
                                break;
                            }
                        } catch (Exception ex) {
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        foc_code = "";
                    }
                } else if (itemrow.hasField("type") && (itemrow.getString("type").equalsIgnoreCase("damaged"))) {
                    if (itemrow.hasField("foc_product_id")) {
                        if (itemrow.getM2ORecord("foc_product_id").getValue() != null) {
                            foc_code = OEM2ORecord.CheckMany2OneFieldData(itemrow, "foc_product_id", "default_code");
                        }
                    }
                }
                // focPrint is the item's own default code, followed by the tag in brackets when
                // there is one. For example, P100 with tag P200 gives P100 (P200).
                if(foc_code.equalsIgnoreCase("")){
                    focPrint = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "default_code");
                }
                else{
                    focPrint = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "default_code")+" ("+foc_code+")";
                }

                String product = "";
                // The two print flags choose the description. Code only gives P100 (P200); name
                // only gives Soap (P200); both give P100 (P200) Soap; with neither flag, the code
                // form is used.
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    product = focPrint;
                }
                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        product = product +" "+OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "name");}
                    else {
                        if(foc_code.equalsIgnoreCase("")) {
                            product = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "name");
                        }
                        else{
                            product = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "name")+" ("+foc_code+")";
                        }
                    }
                }
                if (!(ModulesConfig.IsInstalled("feature_print_product_name", context)) && !(ModulesConfig.IsInstalled("feature_print_product_code", context)))
                    product = focPrint;


                String text;
                String itemText;
                // Delivered rows show quantities as delivered/ordered, for example 3/4 Box, and
                // the cost as the prorated total over the full total.
                if (delivered) {
                    text = "<tr>\n" +
                            "            <td class=\"no\">" + i + "</td>\n" +
                            "            <td class=\"desc\">" + escapeHtml(product) + "</td>\n" +
                            "             <td class=\"qty\">" + itemrow.getInt("qty_delivered") +"/"+itemrow.getInt("product_uom_qty")
                            + " " + escapeHtml(OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom")) + "</td>\n" +
                            "            <td class=\"unit\">" + MathHelper.roundFloat((itemrow.getFloat("price_unit") - (itemrow.getFloat("price_unit") * itemrow.getFloat("discount") / 100))) + "</td>     \n" +
                            "            <td class=\"Tax\">" + MathHelper.roundFloat((itemrow.getFloat("price_tax"))) + "</td>     \n" +
                            "            <td class=\"total\">" + MathHelper.roundFloat(MathHelper.roundFloat(itemrow.getFloat("price_total"))*itemrow.getInt("qty_delivered")/itemrow.getInt("product_uom_qty")) +"/"+ MathHelper.roundFloat(itemrow.getFloat("price_total")) + "</td>\n" +
                            "          </tr>";

                    itemText = "\nProduct : " + product + "\n" +
                            "Qty :  " + itemrow.getInt("qty_delivered") +"/"+itemrow.getInt("product_uom_qty")
                            + " " + OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom") + "\n" +
                            "Unit Price : " + MathHelper.roundFloat((itemrow.getFloat("price_unit") - (itemrow.getFloat("price_unit") * itemrow.getFloat("discount") / 100))) + "\n" +
                            "Tax : " + MathHelper.roundFloat((itemrow.getFloat("price_tax"))) + "\n" +
                            "Price : " + MathHelper.roundFloat(MathHelper.roundFloat(itemrow.getFloat("price_total"))*itemrow.getInt("qty_delivered")/itemrow.getInt("product_uom_qty")) +"/"+ MathHelper.roundFloat(itemrow.getFloat("price_total")) + "\n";

                } else {
                    // Undelivered rows show the ordered quantity and the price_subtotal as the
                    // cost, while the text block shows price_total instead.
                    text = "<tr>\n" +
                            "            <td class=\"no\">" + i + "</td>\n" +
                            "            <td class=\"desc\">" + escapeHtml(product) + "</td>\n" +
                            "             <td class=\"qty\">" + itemrow.getInt("product_uom_qty")
                            + " " + escapeHtml(OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom")) + "</td>\n" +
                            "            <td class=\"unit\">" + MathHelper.roundFloat((itemrow.getFloat("price_unit") - (itemrow.getFloat("price_unit") * itemrow.getFloat("discount") / 100))) + "</td>     \n" +
                            "            <td class=\"unit\">" + MathHelper.roundFloat((itemrow.getFloat("price_tax"))) + "</td>     \n" +
                            "            <td class=\"total\">" + MathHelper.roundFloat(itemrow.getFloat("price_subtotal")) + "</td>\n" +
                            "          </tr>";

                    itemText = "\nProduct : " + product + "\n" +
                            "Qty :  " + itemrow.getInt("product_uom_qty")
                            + " " + OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom") + "\n" +
                            "Unit Price : " + MathHelper.roundFloat((itemrow.getFloat("price_unit") - (itemrow.getFloat("price_unit") * itemrow.getFloat("discount") / 100))) + "\n" +
                            "Tax : " + MathHelper.roundFloat((itemrow.getFloat("price_tax"))) + "\n" +
                            "Price : " + MathHelper.roundFloat(itemrow.getFloat("price_total")) + "\n";
                }

                // When the item has an hsn column, its bare value is added as an extra line of the
                // text block. A read failure only skips that line.
                if(itemrow.hasField("hsn")){
                    try{
                        itemText = itemText.concat(itemrow.getString("hsn")+"\n");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The row numbers in i start at 1 and increase once per item, in query order.
                htmltext = htmltext + text;
                product_text = product_text.concat(itemText);
                i++;

            }

            // i grows by one per item with no skips, so after the loop it equals size+1 and this
            // closing block runs once.
            if (i == itemlist.size() + 1) {
                htmltext = htmltext.concat(htmlend);
                printWebPage();
                // Leaves the preview right after the share chooser has been started.
                scope.main().onBackPressed();
            }
        } else {

            TextView tx = new TextView(context);
            tx.setText("NO ITEMS");
            tx.setTextSize(16);
            tx.setPadding(5, 5, 5, 5);
            tx.setTypeface(null, Typeface.BOLD);

        }

    }

    /**
     * Fills the customer block from the DistributorDB row for distid and the supplier block from
     * the SupplierDB row for supplierID, then builds the page. When the supplier logo is not
     * stored locally and supplierID is set, the build waits for an asynchronous server refresh of
     * that record.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        try{
            DistributorDB distributorDB = new DistributorDB(context);
            distributorRow = distributorDB.select(distid);
            retailerCode = distributorRow.getString("code");
            // The name and the address are escaped, and then each ", " in the address becomes
            // ",<br/>". For example, "Shop 4, Main Rd" shows as two lines, and the inserted break
            // tags stay unescaped.
            retailerDetails = escapeHtml(distributorRow.getString("name"))+"\n"+TextUtils.htmlEncode(retaileraddress).replace(", ",",<br/>");
            if(distributorRow.hasField("phone")){
                retailerDetails = retailerDetails+"<br/> Phone : "+escapeHtml(distributorRow.getString("phone"));
            }
            if(distributorRow.hasField("email")){
                retailerDetails = retailerDetails+"<br/> Email : "+escapeHtml(distributorRow.getString("email"));
            }
            if(distributorRow.hasField("gst_id")){
                retailerDetails = retailerDetails+"<br/> GST ID : "+escapeHtml(distributorRow.getString("gst_id"));
            }
            // The order's invoice_no replaces the invoice number passed in, so the printed number
            // follows the stored order.
            if(orderObj.hasField("invoice_no")) {
                invoicenumber = orderObj.getString("invoice_no");
            }
            // po and grn are read directly. A failure here or anywhere above in this block only
            // logs and keeps the values read so far.
            poNumber = orderObj.getString("po");
            grnNumber = orderObj.getString("grn");
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try{
            SupplierDB supplierDB = new SupplierDB(mContext);
            // supplierID comes from the order's distributor_id. If select returns null, the
            // supplier block stays empty and supplierID is left as it was.
            OEDataRow supplierRow = supplierDB.select(supplierID);
            if(supplierRow!=null) {
                supplierID = supplierRow.getInt("id");
                // A stored supplier image is decoded and re-encoded as PNG base64, and the result
                // becomes the logo data URI.
                if(supplierRow.hasField("image")){
                    supplierImage = supplierRow.getString("image");
                    Bitmap supplierBitmap = Base64Helper.getBitmapImage(context,supplierImage);
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    supplierBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    companylogo = "data:image/png; base64,"+Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
                }
                // print_name, when present, heads the supplier block, followed by the name and
                // then the address lines.
                if(supplierRow.hasField("print_name")){
                    supplierDetails = supplierDetails+escapeHtml(supplierRow.getString("print_name"))+"<br/>";
                }
                if(supplierRow.hasField("name")&&supplierRow.get("name")!=null){
                    name = supplierRow.getString("name");
                    supplierDetails = supplierDetails+escapeHtml(name)+"<br/>";
                }
                if(supplierRow.hasField("street")&&supplierRow.get("street")!=null){
                    street = supplierRow.getString("street");
                    // Commas followed by a space inside street and street2 become line breaks in
                    // the supplier block.
                    supplierDetails = supplierDetails+escapeHtml(street).replace(", ","<br/>")+"<br/>";
                }
                if(supplierRow.hasField("street2")&&supplierRow.get("street2")!=null){
                    street2 = supplierRow.getString("street2");
                    supplierDetails = supplierDetails+escapeHtml(street2).replace(", ","<br/>")+"<br/>";
                }
                if(supplierRow.hasField("city")&&supplierRow.get("city")!=null){
                    city = supplierRow.getString("city");
                    supplierDetails = supplierDetails+escapeHtml(city)+"<br/>";
                }
                if(supplierRow.hasField("zip")&&supplierRow.get("zip")!=null){
                    pin = supplierRow.getString("zip");
                    supplierDetails = supplierDetails+escapeHtml(pin)+"<br/>";
                }
                // A non-null phone column wins. Otherwise mobile is used, but only when the phone
                // field still holds nothing usable from an earlier step.
                if(supplierRow.hasField("phone")&&supplierRow.get("phone")!=null){
                    phone = supplierRow.getString("phone");
                    supplierDetails = supplierDetails+"Phone : "+escapeHtml(phone)+"<br/>";
                }
                else if(phone==null||phone.equalsIgnoreCase("")||phone.equalsIgnoreCase("null")){
                    if(supplierRow.hasField("mobile")&&supplierRow.get("mobile")!=null){
                        phone = supplierRow.getString("mobile");
                        supplierDetails = supplierDetails+"Phone : "+escapeHtml(phone)+"<br/>";
                    }
                }
                if(supplierRow.hasField("email")&&supplierRow.get("email")!=null){
                    email = supplierRow.getString("email");
                    supplierDetails = supplierDetails+"Email : "+escapeHtml(email)+"<br/>";
                }
                if(supplierRow.hasField("license")){
                    license = supplierRow.getString("license");
                    supplierDetails = supplierDetails+escapeHtml(license)+"<br/>";
                }
                if(supplierRow.hasField("license2")){
                    license2 = supplierRow.getString("license2");
                    supplierDetails = supplierDetails+escapeHtml(license2)+"<br/>";
                }
                if(supplierRow.hasField("license3")){
                    license3 = supplierRow.getString("license3");
                    supplierDetails = supplierDetails+escapeHtml(license3)+"<br/>";
                }
                // GST and FSSAI lines are added only for non-null values, and both also update
                // gstn and fssai.
                if(supplierRow.hasField("gst_id")&&supplierRow.get("gst_id")!=null){
                    gstn = supplierRow.getString("gst_id");
                    supplierDetails = supplierDetails+"GST : "+escapeHtml(gstn)+"<br/>";
                }
                if(supplierRow.hasField("fssai")&&supplierRow.get("fssai")!=null){
                    fssai = supplierRow.getString("fssai");
                    supplierDetails = supplierDetails+"FSSAI : "+escapeHtml(fssai)+"<br/>";
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // With no locally stored image, the logo is fetched from the server when a supplier id is
        // known; with an image already stored, the page is built at once.
        if(supplierImage.equalsIgnoreCase("")){
            if(supplierID>0){
                try{
                    // The id of this supplier row drives both callables. The server refresh and
                    // the re-read go through DistributorDB with that id.
                    final OEDataRow tempDistRow = new SupplierDB(mContext).select(supplierID);
                    PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            // The domain id = supplier id limits the server load to that one
                            // record. Failures are logged, and the second callable still runs its
                            // local read.
                            ODomain params = new ODomain();
                            params.add("id","=",tempDistRow.getInt("id"));
                            OEHelper oe = new DistributorDB(mContext).getOEInstance();
                            try {
                                oe.LazyLoadFromServer(params, null);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            DistributorDB supplierDB = new DistributorDB(mContext);
                            // Re-reads the local row, expecting the first callable's server load
                            // to have refreshed its image and image_path.
                            OEDataRow supplier = supplierDB.select(tempDistRow.getInt("id"));
                            tempDistRow.put("image",supplier.getString("image"));
                            tempDistRow.put("image_path",supplier.getString("image_path"));
                            // A stored image string of 100 characters or fewer is treated as no
                            // logo, and the user is told instead.
                            if(tempDistRow.getString("image")!=null && tempDistRow.getString("image").length()>100 ){
                                supplierImage = supplier.getString("image");
                                Bitmap supplierBitmap = Base64Helper.getBitmapImage(context,supplierImage);
                                byteArrayOutputStream = new ByteArrayOutputStream();
                                supplierBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                companylogo = "data:image/png; base64,"+Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
                            }
                            else{
                                Toast.makeText(context,"Logo not available for print.",Toast.LENGTH_SHORT).show();
                            }
                            // The page is built here in either case, so a missing logo still gives
                            // a complete invoice, only without the image.
                            constructHTMLNew();
                            return null;
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else{

                // With supplierID 0, only this message is shown, and no page is built by this
                // method.
                Toast.makeText(context,"Failed to fetch supplier details.",Toast.LENGTH_SHORT).show();
            }

        }
        else{
            constructHTMLNew();
        }
    }

    private void constructHTMLNew() {
        // With no decoded logo but a raw supplier image string, that string is used directly as
        // base64 data in the URI.
        if(companylogo.equalsIgnoreCase("")&&!supplierImage.equalsIgnoreCase("")){
            companylogo = "data:image/png; base64,"+supplierImage;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.salesdiary_logo);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG ignores the quality argument, so 100 and 80 produce the same bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] imageBytes = stream.toByteArray();
        String logoimage = "data:image/png;base64,"+Base64.encodeToString(imageBytes, Base64.DEFAULT);
        String tcsText = "";
        String creditNote="TAX INVOICE";
        // A non-zero tax_source adds a TCS row and a Total Payable row of amount_total plus
        // tax_source. For example, 1000 and 1 give 1001.0 before roundConfig formats it.
        if(orderObj.hasField("tax_source") && orderObj.getDouble("tax_source") != 0) {
            tcsText = "<TR>\n" +
                    "\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">TCS</P></TD>\n" +
                    "\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">"+ MathHelper.roundConfig(orderObj.getString("tax_source"))+ "</P></TD>\n" +
                    "</TR>\n" +
                    "<TR>\n" +
                    "\t<TD class=\"trsubtotal td47\"><P class=\"p2 ft2\">Total Payable</P></TD>\n" +
                    "\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">"+MathHelper.roundConfig(orderObj.getDouble("amount_total")+orderObj.getDouble("tax_source")+"")+"</P></TD>\n" +
                    "</TR>\n";
        }
        String taxColumns = "";
        String sgstColumn = "";
        String igstColumn = "";
        String vatColumn = "";
        String cessColumn = "";
        String otherTaxColumn = "";
        try{
            // The order-level tax_notes keys decide which tax columns the table gets.
            // fetchProducts, called later in this method, reads the same flags to emit the
            // matching row cells.
            if(orderObj.hasField("tax_notes")){
                JSONObject tax_notes = new JSONObject(orderObj.getString("tax_notes"));
                if(tax_notes.length()>0){

                    for(int i=0;i<tax_notes.names().length();i++){
                        // Keys are tested by substring, in the order CGST, SGST, IGST, VAT, CESS.
                        // For example, "VAT 5%" makes a VAT column, and a key matching none, such
                        // as TCS, adds one generic TAX column.
                        if(tax_notes.names().get(i).toString().contains("CGST")){
                            taxColumns = "<TD class=\"tr10 td10\"><P class=\"p12 ft2\">CGST</P></TD>\n";
                            cgstPresent = true;
                        }
                        else if(tax_notes.names().get(i).toString().contains("SGST")){
                            sgstColumn = "<TD class=\"tr10 td10\"><P class=\"p12 ft2\">SGST</P></TD>\n";
                            sgstPresent = true;
                        }else if(tax_notes.names().get(i).toString().contains("IGST")){
                            igstColumn = "<TD class=\"tr10 td10\"><P class=\"p12 ft2\">IGST</P></TD>\n";
                            igstPresent = true;
                        }
                        else if(tax_notes.names().get(i).toString().contains("VAT")){
                            vatColumn = "<TD class=\"tr10 td10\"><P class=\"p12 ft2\">VAT</P></TD>\n";
                            vatPresent = true;
                        }
                        else if(tax_notes.names().get(i).toString().contains("CESS")){
                            cessColumn = "<TD class=\"tr10 td10\"><P class=\"p12 ft2\">CESS</P></TD>\n";
                            cessPresent = true;
                        }
                        else{
                            otherTaxColumn = "<TD class=\"tr10 td10\"><P class=\"p12 ft2\">TAX</P></TD>\n";
                            taxPresent = true;
                        }
                    }
                }
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // Seven fixed columns: Product, HSN, Qty, UOM, Price, Sub Total and Total. Each tax flag
        // and the MRP option adds one. For example, CGST, SGST and MRP give 10, so each td10 cell
        // is 10% wide.
        int totalColumns = 7;
        if(cgstPresent){
            totalColumns++;
        }
        if(sgstPresent){
            totalColumns++;
        }
        if(igstPresent){
            totalColumns++;
        }
        if(cessPresent){
            totalColumns++;
        }
        if(vatPresent){
            totalColumns++;
        }
        if(taxPresent){
            totalColumns++;
        }
        String htmlmrp = "";
        if(ModulesConfig.IsInstalled("feature_display_mrp", context)) {
            totalColumns++;
            mrpPresent = true;
            htmlmrp = "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">MRP</p></td>\n";
        }
        // A return order changes the title to CREDIT NOTE; every other order keeps TAX INVOICE.
        if(orderObj.hasField("order_type")&&orderObj.getString("order_type").equalsIgnoreCase("return")){
            creditNote =  "CREDIT NOTE";
        }
        // The Discount row is built even when vps_discount is 0, and it sits between the tax rows
        // and Total.
        String discountHtml = "<tr>\n" +
                "\t<td class=\"trtax td47\"><p class=\"p2 ft4\">Discount</p></td>\n" +
                "\t<td class=\"trtax td48\"><p class=\"p24 ft4\">"+MathHelper.roundConfig(vps_discount+"")+"</p></td>\n" +
                "</tr>\n";
        // Java evaluates the concatenation left to right, so fetchProducts runs, and sets
        // total_items_qty, before the Total Qty line further along reads it. The amount in words
        // comes from PrintHelper using the total string.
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
                "#page_1 #p1dimg2  {width:100px;height:100px;}#p1img2 {position:absolute;left:2px;top:2px;}\t\n" +
                "#p1img2 {padding:2px,2px,2px,2px; width:auto; height:60px;max-width : 250px}\n" +
                "\n" +
                ".plainLine{width : 100%;border : #000000 1px solid;}\n" +
                ".bottomLogo{width:50px;height:20px;position: relative;top: 5px;}\n" +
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
                ".pDisclaimerText{padding-left: 4px; padding-top: 4px;padding-bottom: 4px;text-align: left; border-left: #000000 1px solid;border-right: #000000 1px solid;margin-block-start:0em;margin-block-end : 0em}\n" +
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
                ".td10{padding: 0px;margin: 0px;width : calc(100%/"+totalColumns+"); vertical-align: bottom;}\n" +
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
                ".td22{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 40px;vertical-align: bottom;}\n" +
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
                ".tr10{height: 23px;}\n" +
                ".tr11{height: 4px;}\n" +
                ".tr12{height: 14px;}\n" +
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
                "<img src=\"\" id=\"p1img1\"></div>\n" +
                "<div id=\"p1img2\">\n" +
                "<img src=\""+escapeHtml(companylogo)+"\"   id=\"p1img2\"></div>\n" +
                "\n" +
                "<div id=\"id1_1\">\n" +
                "<table>\n" +
                "<tbody><tr>\n" +
                "<td></td>\n" +
                "<td class=\"p1 ft1\">"+creditNote+"</td>\n" +
                "<td></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t0\">\n" +
                "<tbody><tr>\n" +
                "\t<td class=\"tr0 td2\"><p class=\"p2 ft2\">Order number:</p></td>\n" +
                "\t<td class=\"tr0 td2\"><p class=\"p2 ft2\">Invoice Date:</p></td>\n" +
                "\t<td class=\"tr0 td2\"><p class=\"p2 ft2\">Salesperson:</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "\t<td class=\"tr1 td2\"><p class=\"p2 ft4\">"+escapeHtml(orderno)+"</p></td>\n" +
                "\t<td class=\"tr1 td2\"><p class=\"p2 ft4\">"+df.format(time)+"</p></td>\n" +
                "\t<td class=\"tr1 td2\"><p class=\"p2 ft4\">"+escapeHtml(salesman)+"</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "\t<td class=\"tr0 td2\"><p class=\"p2 ft2\">Invoice No :</p></td>\n" +
                "\t<td class=\"tr0 td2\"><p class=\"p2 ft2\"></p></td>\n" +
                "\t<td class=\"tr0 td2\"><p class=\"p2 ft2\"></p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "\t<td class=\"tr1 td2\"><p class=\"p2 ft4\">"+escapeHtml(invoicenumber)+"</p></td>\n" +
                "\t<td class=\"tr1 td2\"><p class=\"p2 ft4\"></p></td>\n" +
                "\t<td class=\"tr1 td2\"><p class=\"p2 ft4\"></p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "<p class=\"pIRN ft2\">IRN: </p>\n" +
                "</div>\n" +
                "<div id=\"id1_3\">\n" +
                "<div id=\"id1_3_1\">\n" +
                "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t1\">\n" +
                "<tbody><tr>\n" +
                "\t<td class=\"trb td4\"><p class=\"ps ft2\">Customer</p></td>\n" +
                "\t<td class=\"trb td4\"><p class=\"ps ft2\">"+LabelConfigModel.SupplierLabel+"</p></td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "\t<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">"+retailerDetails+"</p></td>\n" +
                "\t<td class=\"tr4 tdaddress\"><p class=\"p2 ft4\">"+supplierDetails+"</p></td>\n" +
                "</tr>\n" +
                "</tbody></table>\n" +
                "</div>\n" +
                "</div>\n" +
                "<div id=\"id1_4\" class=\"surroundBorder\">\n" +
                    "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t2\">\n" +
                        "<tbody><tr>\n" +
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">Product</p></td>\n" +
                                        htmlmrp +
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">HSN</p></td>\n" +
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">Qty</p></td>\n" +
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">UOM</p></td>\n" +
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">Price</p></td>\n" +
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">Sub Total</p></td>\n" +
                            taxColumns+
                            sgstColumn+
                            igstColumn+
                            cessColumn+
                            vatColumn+
                            otherTaxColumn+
                            "\t<td class=\"tr10 td10\"><p class=\"p12 ft2\">Total</p></td>\n" +
                        "</tr>\n" +
                        "<tr>\n" +
                            "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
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
                        "</tr>\n" +
                            fetchProducts() +
                        "<tr>\n" +
                            "\t<td class=\"tr11 td21\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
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
                        "</tr>\n" +
                        "</tbody></table>\n" +
                        "\n" +
                        "<br>\n" +
                        "\n" +
            "<table cellpadding=\"0\" cellspacing=\"0\" class=\"t3\">\n" +
            "<tbody>\n" +
            "<tr>\n" +
            "\t<td class=\"trsubtotal td47\"><p class=\"p2 ft4\">Subtotal</p></td>\n" +
            "\t<td class=\"trsubtotal td48\"><p class=\"p24 ft4\">"+subtotal+"</p></td>\n" +
            "</tr>\n" +
            ""+fetchTaxesNew()+""+discountHtml+"" +
            "<tr>\n" +
            "\t<td class=\"trsubtotal td47\"><p class=\"p2 ft2\">Total</p></td>\n" +
            "\t<td class=\"trsubtotal td48\"><p class=\"p24 ft4\">"+total+"</p></td>\n" +
            "</tr>\n" +tcsText+
            "</tbody></table>\n" +
            "<p class=\"pBottomText ft2\">Total Qty: <span class=\"ft4\">"+total_items_qty+"</span></p>\n" +
            "<p class=\"pBottomText ft4\"><span class=\"ft2\">Amount In Words: </span>"+PrintHelper.convertToIndianCurrency(total)+"</p>\n" +
            "\n" +
            "</div>\n" +
                "\n" +
            "<div class = \"plainLine\">\n" +
            "<p class=\"pDisclaimerText ftdisclaimer\"></p>\n" +
            "<div>\n" +
                "\n" +
                "\n" +
            "<p class=\"ftdisclaimer\">This is a computer generated invoice, No signature is required.</p>"+
            "<div class = \"plainLine\" >\n" +
            "<p style = \"display : inline\"> created by </p>\n" +
            "<img class = \"bottomLogo\" src = \""+logoimage+"\"></img>\n" +

            "\n" +
            "</div>\n" +
                "\n" +
            "</div>\n" +
                "\n" +
            "</body></html>";

        // The browser shows this layout. The PDF, image and print buttons then render whatever was
        // last loaded here.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }

    private void constructHTML() {
        htmltext =
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n" +
             "<HTML>\n" +
                "<HEAD>\n"+
                "<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"+
                "<STYLE type=\"text/css\">\n"+

                "\n"+
                "body {margin-top: 0px;margin-left: 0px;}\n"+
                "\n"+
                "#page_1 {position:relative; overflow: hidden;margin: 152px 0px 12px 39px;padding: 0px;border: none;width: 1000px;}\n"+
                "#page_1 #id1_1 {border:none;margin: 21px 0px 0px 0px;padding: 0px;border:none;width: 1000px;overflow: hidden;}\n"+
                "#page_1 #id1_2 {border:none;margin: 241px 0px 0px 221px;padding: 0px;border:none;width: 533px;overflow: hidden;}\n"+
                "\n"+
                "#page_1 #p1dimg1 {position:absolute;top:0px;left:0px;z-index:-1;width:4px;height:4px;font-size: 1px;line-height:nHeight;}\n"+
                "#page_1 #p1dimg1 #p1img1 {max_width:auto;height:50px;background: #ffffff;}\n"+
                "\n"+
                "\n"+
                "\n"+
                "\n"+
                ".dclr {clear:both;float:none;height:1px;margin:0px;padding:0px;overflow:hidden;}\n"+
                "\n"+
                ".ft0{font: bold 25px 'Arial';line-height: 30px;}\n"+
                ".ft1{font: bold 12px 'Arial';line-height: 15px;}\n"+
                ".ft2{font: 1px 'Arial';line-height: 1px;}\n"+
                ".ft3{font: 11px 'Arial';line-height: 14px;}\n"+
                ".ft4{font: 12px 'Arial';line-height: 15px;}\n"+
                ".ft5{font: 1px 'Arial';line-height: 5px;}\n"+
                ".ft6{font: 1px 'Arial';line-height: 6px;}\n"+
                ".ft7{font: 1px 'Arial';line-height: 8px;}\n"+
                ".ft8{font: 1px 'Arial';line-height: 7px;}\n"+
                ".ft9{font: 1px 'Arial';line-height: 3px;}\n"+
                ".ft10{font: 1px 'Arial';line-height: 4px;}\n"+
                ".ft11{font: 8px 'Calibri';line-height: 10px;}\n"+
                "\n"+
                ".p0{text-align: left;padding-left: 292px;margin-top: 0px;margin-bottom: 0px;}\n"+
                ".p1{text-align: left;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p2{text-align: left;padding-left: 51px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p3{text-align: left;padding-left: 19px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p4{text-align: right;padding-right: 82px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p5{text-align: left;padding-left: 5px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p6{text-align: left;padding-left: 4px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p7{text-align: left;padding-left: 3px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p8{text-align: right;padding-right: 101px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p9{text-align: left;padding-left: 63px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p10{text-align: right;padding-right: 8px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p11{text-align: right;padding-right: 17px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p12{text-align: right;padding-right: 13px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p13{text-align: right;padding-right: 4px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p14{text-align: right;padding-right: 9px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p15{text-align: right;padding-right: 3px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p16{text-align: left;padding-left: 47px;margin-top: 0px;margin-bottom: 0px;white-space: nowrap;}\n"+
                ".p17{text-align: left;margin-top: 20px;margin-bottom: 0px;}\n"+
                ".p18{text-align: left;margin-top: 35px;margin-bottom: 0px;}\n"+
                ".p19{text-align: left;margin-top: 0px;margin-bottom: 0px;}\n"+
                "\n"+
                ".td0{padding: 0px;margin: 0px;width: 134px;vertical-align: bottom;}\n"+
                ".td1{padding: 0px;margin: 0px;width: 172px;vertical-align: bottom;}\n"+
                ".td2{padding: 0px;margin: 0px;width: 45px;vertical-align: bottom;}\n"+
                ".td3{padding: 0px;margin: 0px;width: 127px;vertical-align: bottom;}\n"+
                ".td4{padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n"+
                ".td5{padding: 0px;margin: 0px;width: 59px;vertical-align: bottom;}\n"+
                ".td6{padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n"+
                ".td7{padding: 0px;margin: 0px;width: 67px;vertical-align: bottom;}\n"+
                ".td8{padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;}\n"+
                ".td9{padding: 0px;margin: 0px;width: 73px;vertical-align: bottom;}\n"+
                ".td10{padding: 0px;margin: 0px;width: 54px;vertical-align: bottom;}\n"+
                ".td11{padding: 0px;margin: 0px;width: 87px;vertical-align: bottom;}\n"+
                ".td12{padding: 0px;margin: 0px;width: 19px;vertical-align: bottom;}\n"+
                ".td13{padding: 0px;margin: 0px;width: 66px;vertical-align: bottom;}\n"+
                ".td14{padding: 0px;margin: 0px;width: 240px;vertical-align: bottom;}\n"+
                ".td15{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 134px;vertical-align: bottom;}\n"+
                ".td16{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 87px;vertical-align: bottom;}\n"+
                ".td17{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 19px;vertical-align: bottom;}\n"+
                ".td18{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 111px;vertical-align: bottom;}\n"+
                ".td19{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 73px;vertical-align: bottom;}\n"+
                ".td20{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 54px;vertical-align: bottom;}\n"+
                ".td21{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n"+
                ".td22{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 59px;vertical-align: bottom;}\n"+
                ".td23{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n"+
                ".td24{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 67px;vertical-align: bottom;}\n"+
                ".td25{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;}\n"+
                ".td26{border-left: #000000 1px solid;padding: 0px;margin: 0px;width: 133px;vertical-align: bottom;}\n"+
                ".td27{border-right: #000000 1px solid;padding: 0px;margin: 0px;width: 18px;vertical-align: bottom;}\n"+
                ".td28{padding: 0px;margin: 0px;width: 111px;vertical-align: bottom;}\n"+
                ".td29{border-right: #000000 1px solid;padding: 0px;margin: 0px;width: 53px;vertical-align: bottom;}\n"+
                ".td30{padding: 0px;margin: 0px;width: 76px;vertical-align: bottom;}\n"+
                ".td31{padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;background: #000000;}\n"+
                ".td32{border-left: #000000 1px solid;border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 220px;vertical-align: bottom;}\n"+
                ".td33{border-right: #000000 1px solid;border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 18px;vertical-align: bottom;}\n"+
                ".td34{border-right: #000000 1px solid;border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 237px;vertical-align: bottom;}\n"+
                ".td35{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 153px;vertical-align: bottom;}\n"+
                ".td36{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;background: #000000;}\n"+
                ".td37{border-left: #f9f9f9 1px solid;border-right: #f9f9f9 1px solid;padding: 0px;margin: 0px;width: 238px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td38{border-right: #f9f9f9 1px solid;padding: 0px;margin: 0px;width: 237px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td39{padding: 0px;margin: 0px;width: 170px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td40{padding: 0px;margin: 0px;width: 67px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td41{border-left: #f9f9f9 1px solid;padding: 0px;margin: 0px;width: 133px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td42{padding: 0px;margin: 0px;width: 87px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td43{border-right: #f9f9f9 1px solid;padding: 0px;margin: 0px;width: 18px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td44{padding: 0px;margin: 0px;width: 66px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td45{padding: 0px;margin: 0px;width: 45px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td46{padding: 0px;margin: 0px;width: 73px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td47{border-right: #f9f9f9 1px solid;padding: 0px;margin: 0px;width: 53px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td48{padding: 0px;margin: 0px;width: 76px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td49{padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td50{padding: 0px;margin: 0px;width: 237px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td51{padding: 0px;margin: 0px;width: 111px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td52{padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td53{padding: 0px;margin: 0px;width: 59px;vertical-align: bottom;background: #f9f9f9;}\n"+
                ".td54{padding: 0px;margin: 0px;width: 106px;vertical-align: bottom;}\n"+
                ".td55{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 85px;vertical-align: bottom;}\n"+
                ".td56{border-bottom: #000000 1px solid;padding: 0px;margin: 0px;width: 45px;vertical-align: bottom;}\n"+
                ".td57{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 134px;vertical-align: bottom;}\n"+
                ".td58{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 87px;vertical-align: bottom;}\n"+
                ".td59{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 85px;vertical-align: bottom;}\n"+
                ".td60{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 45px;vertical-align: bottom;}\n"+
                ".td61{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 73px;vertical-align: bottom;}\n"+
                ".td62{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 54px;vertical-align: bottom;}\n"+
                ".td63{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 17px;vertical-align: bottom;}\n"+
                ".td64{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 59px;vertical-align: bottom;}\n"+
                ".td65{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 94px;vertical-align: bottom;}\n"+
                ".td66{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 67px;vertical-align: bottom;}\n"+
                ".td67{border-bottom: #dddddd 1px solid;padding: 0px;margin: 0px;width: 1px;vertical-align: bottom;}\n"+
                ".td68{padding: 0px;margin: 0px;width: 153px;vertical-align: bottom;}.tr0{height: 21px;}\n"+
                ".td69{padding: 0px;margin: 0px;width: 170px;vertical-align: top;background: #f9f9f9;}\n"+
                ".tr1{height: 16px;}\n"+
                ".tr2{height: 25px;}\n"+
                ".tr3{height: 17px;}\n"+
                ".tr4{height: 20px;}\n"+
                ".tr5{height: 5px;}\n"+
                ".tr6{height: 22px;}\n"+
                ".tr7{height: 36px;}\n"+
                ".tr8{height: 6px;}\n"+
                ".tr9{height: 19px;}\n"+
                ".tr10{height: 8px;}\n"+
                ".tr11{height: 7px;}\n"+
                ".tr12{height: 3px;}\n"+
                ".tr13{height: 4px;}\n"+
                "\n"+
                ".t0{width: 716px;margin-top: 12px;font: 12px 'Arial';}\n"+
                "\n"+
                "</STYLE>\n"+
                "</HEAD><BODY>\n"+
                    "<DIV id=\"page_1\">\n"+
                        "\n"+
                        "<DIV class=\"dclr\"></DIV>\n"+
                        "<DIV id=\"id1_1\">\n"+
                            "<TABLE><TR><TD style =\"width:110px;\"><img style =\"height:35px;\" src=\""+escapeHtml(companylogo)+"\" /></TD><TD><P class=\"p0 ft0\" style=\"padding-left:150px !important\">Tax Invoice</P></TD></TR></TABLE>"+
                                "<TABLE cellpadding=0 cellspacing=0 class=\"t0\"><TR>\n"+
                                        "\t<TD class=\"tr0 td0\"><P class=\"p1 ft1\">Invoice No:</P></TD>\n"+
                                        "\t<TD colspan=3 class=\"tr0 td1\"><P class=\"p2 ft1\">Invoice Date:</P></TD>\n"+
                                        "\t<TD class=\"tr0 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr0 td3\"><P class=\"p3 ft1\">Sales Person:</P></TD>\n"+
                                        "\t<TD class=\"tr0 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr0 td5\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr0 td6\"><P class=\"p1 ft1\">Beat:</P></TD>\n"+
                                        "\t<TD class=\"tr0 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr0 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr1 td0\"><P class=\"p4 ft3\">"+escapeHtml(invoicenumber)+"</P></TD>\n"+
                                        "\t<TD colspan=3 class=\"tr1 td1\"><P class=\"p2 ft4\">"+ df.format(time)+"</P></TD>\n"+
                                        "\t<TD class=\"tr1 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td9\"><P class=\"p3 ft4\"><NOBR>"+escapeHtml(salesman)+"</NOBR></P></TD>\n"+
                                        "\t<TD class=\"tr1 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td5\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td6\"><P class=\"p1 ft4\"><NOBR>Route</NOBR></P></TD>\n"+
                                        "\t<TD class=\"tr1 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr2 td0\"><P class=\"p1 ft1\">Order Reference:</P></TD>\n"+
                                        "\t<TD class=\"tr2 td11\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td5\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr2 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR><TR>\n"+
                                        "\t<TD colspan=3 class=\"tr3 td14\"><P class=\"p1 ft4\"><NOBR>"+escapeHtml(orderno)+"</NOBR></P></TD>\n"+
                                        "\t<TD class=\"tr3 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td5\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr3 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr1 td15\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td16\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td17\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr1 td18\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td19\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td20\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td21\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td22\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td23\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td24\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr1 td25\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr4 td26\"><P class=\"p5 ft1\">Customer</P></TD>\n"+
                                        "\t<TD class=\"tr4 td11\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr4 td27\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr4 td28\"><P class=\"p6 ft1\">Shipping Address</P></TD>\n"+
                                        "\t<TD class=\"tr4 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr4 td29\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr4 td30\"><P class=\"p6 ft1\">Supplier</P></TD>\n"+
                                        "\t<TD class=\"tr4 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr4 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr4 td31\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD colspan=2 class=\"tr5 td32\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td33\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=4 class=\"tr5 td34\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td21\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr5 td35\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td24\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td36\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD colspan=3 class=\"tr4 td69\"><P class=\"p6 ft4\">"+retailerDetails+"</P></TD>\n"+
                                        "\t<TD colspan=4 class=\"tr4 td69\"><P class=\"p7 ft4\">"+retailerDetails+"</P></TD>\n"+
                                        "\t<TD colspan=3 class=\"tr4 td69 \"><P class=\"p7 ft4\">"+supplierDetails+"</P></TD>\n"+
                                        "\t<TD class=\"tr4 td40\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr4 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr5 td41\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td42\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td43\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td44\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td45\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td46\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td47\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td52\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td53\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td49\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td40\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td8\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr6 td0\"><P class=\"p1 ft1\">Code:</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr6 td54\"><P class=\"p2 ft1\">PO:</P></TD>\n"+
                                        "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td9\"><P class=\"p3 ft1\">GRN:</P></TD>\n"+
                                        "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td5\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr6 td0\"><P class=\"p1 ft1\">"+escapeHtml(retailerCode)+"</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr6 td54\"><P class=\"p2 ft1\">"+escapeHtml(poNumber)+"</P></TD>\n"+
                                        "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td9\"><P class=\"p3 ft1\">"+escapeHtml(grnNumber)+"</P></TD>\n"+
                                        "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td5\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td7\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr7 td0\"><P class=\"p6 ft1\">Product</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr7 td54\"><P class=\"p9 ft1\">HSN</P></TD>\n"+
                                        "\t<TD class=\"tr7 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr7 td2\"><P class=\"p10 ft1\">Qty</P></TD>\n"+
                                        "\t<TD class=\"tr7 td9\"><P class=\"p1 ft1\">UOM</P></TD>\n"+
                                        "\t<TD class=\"tr7 td10\"><P class=\"p11 ft1\">Price</P></TD>\n"+
                                        "\t<TD class=\"tr7 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr7 td5\"><P class=\"p7 ft1\">Sub Total</P></TD>\n"+
                                        "\t<TD class=\"tr7 td6\"><P class=\"p12 ft1\">Tax</P></TD>\n"+
                                        "\t<TD class=\"tr7 td7\"><P class=\"p13 ft1\">Total</P></TD>\n"+
                                        "\t<TD class=\"tr7 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                                    "<TR>\n"+
                                        "\t<TD class=\"tr5 td15\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td16\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD colspan=2 class=\"tr5 td55\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td56\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td19\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td20\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td21\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td22\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td23\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td24\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                        "\t<TD class=\"tr5 td25\"><P class=\"p1 ft5\">&nbsp;</P></TD>\n"+
                                    "</TR>\n"+
                            fetchProducts() +
                            fetchTaxes() +
                                "</TABLE>\n"+
                                "<P class=\"p17 ft4\"><SPAN class=\"ft1\">Amount In Words: </SPAN>"+PrintHelper.convertToIndianCurrency(total)+"</P>\n"+
                                "<P class=\"p18 ft4\">This is a computer generated invoice. No signature required</P>\n"+ "</DIV>\n"+
                            "</DIV>\n" +"</HTML>" ;

                                browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);

    }

    /**
     * Builds the item rows for constructHTMLNew and totals the quantities. It returns "" when the
     * order is missing, when there are no items, or when the outer lookup fails; a failing single
     * item only drops that item's row.
     */
    private String fetchProducts() {
        String returnString = "";
        // The reset makes repeated builds restart the count instead of adding to the previous
        // total.
        total_items_qty = Double.valueOf(0);
        try{
            PrimaryOrdersDB primaryOrdersDB = new PrimaryOrdersDB(mContext);
            OEDataRow primaryorderobject = primaryOrdersDB.select(orderid);
            // A missing order returns an empty string, so the table keeps its header and spacer
            // rows with no items.
            if(primaryorderobject==null){
                TextView tx = new TextView(context);
                tx.setText("NO ITEMS");
                tx.setTextSize(16);
                tx.setPadding(5, 5, 5, 5);
                tx.setTypeface(null, Typeface.BOLD);
                return "";
            }
            boolean delivered = false;

            if((primaryorderobject.hasField("d_status")&&primaryorderobject.getString("d_status").equalsIgnoreCase("delivered"))){
                delivered=true;
            }

            String selection = "order_id = ?  and product_uom_qty != 0 ";

            // The order's own id column is used, and zero-quantity items are left out, so the
            // divisions below always have a non-zero ordered quantity.
            String[] args = new String[]{primaryorderobject.getInt("id") + ""};

            PrimaryOrderItemsDB pordorderitemdb = new PrimaryOrderItemsDB(context);

            List<OEDataRow> itemlist = pordorderitemdb.select(selection, args);

            if (itemlist.size() > 0) {
                for (OEDataRow itemrow : itemlist) {
                  // Each item has its own try block, so an error on one item, for example bad
                  // tax_notes JSON, skips only that row.
                  try {
                    String focPrint = "";
                    String foc_code = "";
                    if (itemrow.getBoolean("foc") ) {
                        // a failed lookup leaves the code as "ERR"; no match leaves it empty
                        boolean matched = false;
                        for (OEDataRow otherItem : itemlist) {
                            foc_code = "ERR";
                            try {
                                if (itemrow.getM2ORecord("foc_product_id")
                                        .getValue().equalsIgnoreCase(otherItem.getM2ORecord("product_id").getValue())) {
                                    foc_code = OEM2ORecord.CheckMany2OneFieldData(otherItem, "product_id", "default_code");
                                    matched = true;
                                    break;
                                }
                            } catch (Exception ex) {
                                matched = true;
                                break;
                            }
                        }
                        if (!matched) {
                            foc_code = "";
                        }
                    } else if (itemrow.hasField("type") && (itemrow.getString("type").equalsIgnoreCase("damaged"))) {
                        if (itemrow.hasField("foc_product_id")) {
                            if (itemrow.getM2ORecord("foc_product_id").getValue() != null) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(itemrow, "foc_product_id", "default_code");
                            }
                        }
                    }
                    if(foc_code.equalsIgnoreCase("")){
                        focPrint = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "default_code");
                    }
                    else{
                        focPrint = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "default_code")+" ("+foc_code+")";
                    }

                    String product = "";
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        // With the code flag, the description starts with a line break and the
                        // code in brackets, for example "\n[P100 (P200)]". The name flag then
                        // appends " Soap".
                        product = "\n[" + focPrint+"]";
                    }
                    if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                        if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                            product = product +" "+OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "name");}
                        else {
                            if(foc_code.equalsIgnoreCase("")) {
                                product = "\n" + OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "name");
                            }
                            else{
                                product = "\n" + OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "name")+" ("+foc_code+")";
                            }
                        }
                    }
                    if (!(ModulesConfig.IsInstalled("feature_print_product_name", context)) && !(ModulesConfig.IsInstalled("feature_print_product_code", context)))
                        product = "\n" + focPrint;

                    // fixed_cost, when present, is added to the printed unit price. Without the
                    // column it is 0.
                    double fixedCost = 0;
                    if(itemrow.hasField("fixed_cost")){
                        fixedCost = itemrow.getDouble("fixed_cost");
                    }

                    // plain-text item summary; only the HSN value and the running quantity are used below
                    String itemText;
                    if (delivered) {
                        // Delivered orders count delivered quantities and other orders count
                        // ordered quantities. For example, 4 and 6 ordered give 10.0.
                        total_items_qty = total_items_qty + itemrow.getInt("qty_delivered");
                        itemText = product.concat("\n" + itemrow.getInt("qty_delivered") + "/" + itemrow.getInt("product_uom_qty")
                                + OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom") + "  @ "
                                + (MathHelper.roundFloat(itemrow.getFloat("price_unit")) + fixedCost));
                    } else {
                        total_items_qty = total_items_qty + itemrow.getInt("product_uom_qty");
                        itemText = product.concat("\n" + itemrow.getInt("product_uom_qty")
                                + OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom") + "  @ "
                                + (MathHelper.roundFloat(itemrow.getFloat("price_unit")) + fixedCost));
                    }
                    if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                        itemText = itemText.concat("\nMrp : " + new ProductsDB(context)
                                .select(itemrow.getM2ORecord("product_id").getID()).getString("mrp"));
                    }
                    if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                        itemText = itemText.concat("\nTax : " + MathHelper.roundFloat(itemrow.getFloat("price_tax")));
                    }
                    itemText = itemText.concat("\nPrice : " + MathHelper.roundFloat(itemrow.getFloat("price_total")) + "\n");
                    // The HSN comes from the product record. A null, blank, or text null value
                    // prints as an empty cell.
                    String hsn = OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_id", "hsn");
                    if(hsn!=null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")){
                        try{
                            itemText.concat("HSN : "+hsn+"\n");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            hsn = "";
                        }
                    }
                    else{
                        hsn = "";
                    }

                    if(itemrow.hasField("taxmaster_id"))
                        itemrow.getM2ORecord("taxmaster_id").browse().getString("name");
                    // MRP comes from the first territory product row when that row's mrp is above
                    // zero, otherwise from the product record. With no territory row it stays 0.
                    double mrp =0;
                    int id = itemrow.getM2ORecord("product_id").getID();
                    if(id>0){
                        TerritoryProductDB territoryProductDB = new TerritoryProductDB(mContext);
                        List<OEDataRow> productsList = territoryProductDB.selectRaw("product_id = "+id);
                        if(productsList.size()>0){
                            if(productsList.get(0).getDouble("mrp")>0){
                                mrp = productsList.get(0).getDouble("mrp");
                            }
                            else{
                                ProductsDB productsDB = new ProductsDB(mContext);
                                OEDataRow productRow = productsDB.select(id);
                                mrp = productRow.getDouble("mrp");
                            }
                        }
                    }
                    else{
                        ProductsDB productsDB = new ProductsDB(mContext);
                        OEDataRow productRow = productsDB.select(id);
                        mrp = productRow.getDouble("mrp");
                    }

                    double cgstAmount = 0, sgstAmount = 0, igstAmount=0, vatAmount=0, cessAmount=0, otherTaxAmount=0;
                    String cgstRate = "";
                    String sgstRate = "";
                    String igstRate = "";
                    String vatRate = "";
                    String cessRate = "";
                    String cgstColumn = "";
                    String sgstColumn = "";
                    String igstColumn = "";
                    String vatColumn = "";
                    String cessColumn = "";
                    String otherTaxColumn = "";
                    // Per-item tax_notes fill the named amounts for the exact keys CGST, SGST,
                    // IGST, VAT and CESS, in any case. Any other key goes to otherTaxAmount, and
                    // with several such keys the last one read is kept.
                    if(itemrow.hasField("tax_notes")){
                        JSONObject taxNotes = new JSONObject(itemrow.getString("tax_notes"));
                        if(taxNotes.length()>0){

                            for(int tax=0;tax<taxNotes.names().length();tax++){
                                if(taxNotes.names().getString(tax).equalsIgnoreCase("CGST")){
                                    JSONObject taxObject = taxNotes.getJSONObject(taxNotes.names().getString(tax));
                                    if(taxObject!=null){
                                        cgstAmount = taxObject.getDouble("amt");
                                        cgstRate  = taxObject.getString("rt");
                                    }
                                    else{
                                        cgstAmount = 0;
                                        cgstRate  = "";
                                    }
                                }
                                else if(taxNotes.names().getString(tax).equalsIgnoreCase("SGST")){
                                    JSONObject taxObject = taxNotes.getJSONObject(taxNotes.names().getString(tax));
                                    if(taxObject!=null){
                                        sgstAmount = taxObject.getDouble("amt");
                                        sgstRate  = taxObject.getString("rt");
                                    }
                                    else{
                                        sgstAmount = 0;
                                        sgstRate  = "";
                                    }
                                }
                                else if(taxNotes.names().getString(tax).equalsIgnoreCase("IGST")){
                                    JSONObject taxObject = taxNotes.getJSONObject(taxNotes.names().getString(tax));
                                    if(taxObject!=null){
                                        igstAmount = taxObject.getDouble("amt");
                                        igstRate  = taxObject.getString("rt");
                                    }
                                    else{
                                        igstAmount = 0;
                                        igstRate  = "";
                                    }
                                }
                                else if(taxNotes.names().getString(tax).equalsIgnoreCase("VAT")){
                                    JSONObject taxObject = taxNotes.getJSONObject(taxNotes.names().getString(tax));
                                    if(taxObject!=null){
                                        vatAmount = taxObject.getDouble("amt");
                                        vatRate  = taxObject.getString("rt");
                                    }
                                    else{
                                        vatAmount = 0;
                                        vatRate  = "";
                                    }
                                }
                                else if(taxNotes.names().getString(tax).equalsIgnoreCase("CESS")){
                                    JSONObject taxObject = taxNotes.getJSONObject(taxNotes.names().getString(tax));
                                    if(taxObject!=null){
                                        cessAmount = taxObject.getDouble("amt");
                                        cessRate  = taxObject.getString("rt");
                                    }
                                    else{
                                        cessAmount = 0;
                                        cessRate  = "";
                                    }
                                }else{
                                    JSONObject taxObject = taxNotes.getJSONObject(taxNotes.names().getString(tax));
                                    if(taxObject!=null){
                                        otherTaxAmount = taxObject.getDouble("amt");
                                    }
                                    else{
                                        otherTaxAmount = 0;
                                    }
                                }

                            }
                        }
                    }
                    // A cell is emitted only for flags set by the order-level scan. Its text is
                    // the rounded amount followed directly by the rate string.
                    if(cgstPresent){
                        cgstColumn = "<TD class=\"tr12 td10\"><P class=\"p12 ft8\"> Amt : "+ MathHelper.roundConfig(cgstAmount+"")+escapeHtml(cgstRate)+"</P></TD>\n";
                    }
                    if(sgstPresent){
                        sgstColumn = "<TD class=\"tr12 td10\"><P class=\"p12 ft8\">Amt : "+MathHelper.roundConfig(sgstAmount+"")+escapeHtml(sgstRate)+"</P></TD>\n";
                    }
                    if(igstPresent){
                        igstColumn = "<TD class=\"tr12 td10\"><P class=\"p12 ft8\">Amt : "+MathHelper.roundConfig(igstAmount+"")+escapeHtml(igstRate)+"</P></TD>\n";
                    }
                    if(vatPresent){
                        vatColumn = "<TD class=\"tr12 td10\"><P class=\"p12 ft8\">Amt : "+MathHelper.roundConfig(vatAmount+"")+escapeHtml(vatRate)+"</P></TD>\n";
                    }
                    if(cessPresent){
                        cessColumn = "<TD class=\"tr12 td10\"><P class=\"p12 ft8\">Amt : "+MathHelper.roundConfig(cessAmount+"")+escapeHtml(cessRate)+"</P></TD>\n";
                    }
                    if(taxPresent){
                        // The generic tax cell shows only the rounded amount, with no rate.
                        otherTaxColumn = "<TD class=\"tr12 td10\"><P class=\"p12 ft8\">"+MathHelper.roundConfig(otherTaxAmount+"")+"</P></TD>\n";
                    }
                    String mrpHTML= "";
                    if(mrpPresent){
                        mrpHTML = "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">"+mrp+"</P></TD>\n";
                    }
                    // Without a qty_delivered column, the delivered quantity counts as 0.
                    int qty_delivered = 0;
                    if(itemrow.hasField("qty_delivered")){
                        qty_delivered = itemrow.getInt("qty_delivered");
                    }
                    if (delivered) {
                        // The delivered quantity prints without a sign. When it differs from the
                        // ordered quantity, the ordered value follows a slash; for example, 3 of 4
                        // gives 3/4, while 4 of 4 gives just 4.
                        String qty = String.valueOf(Math.abs(qty_delivered));
                        if(qty_delivered != itemrow.getInt("product_uom_qty")){
                            qty = Math.abs(qty_delivered)+"/"+itemrow.getInt("product_uom_qty");
                        }
                        // Price is |price_unit minus its percentage discount| minus
                        // scheme_discount per unit, plus fixedCost. For example, price 50,
                        // discount 10, scheme 20 on 4 units and fixedCost 2 give 45 - 5 + 2 =
                        // 42.0.
                        String text = "<TR>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + escapeHtml(product) + "</P></TD>\n"+mrpHTML+
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + escapeHtml(hsn) + "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" +
                                qty +
                                "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + escapeHtml(OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom")) + "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + MathHelper.roundConfig("" + (Math.abs(itemrow.getDouble("price_unit") -
                                (itemrow.getDouble("price_unit") * itemrow.getDouble("discount") / 100))-((itemrow.getDouble("scheme_discount"))/itemrow.getInt("product_uom_qty")) + fixedCost))  + "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + Math.abs(MathHelper.roundFloat(itemrow.getFloat("price_subtotal"))) + "</P></TD>\n" +
                                  cgstColumn+ sgstColumn+ igstColumn+ vatColumn+cessColumn+otherTaxColumn+
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + Math.abs(MathHelper.roundFloat(itemrow.getFloat("price_total"))) + "</P></TD>\n" +
                                "</TR>\n";
                        returnString = returnString.concat(text);


                    } else {
                        // The undelivered row has the same cells, with the ordered quantity
                        // printed without a sign.
                        String text = "<TR>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + escapeHtml(product) + "</P></TD>\n"+mrpHTML+
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + escapeHtml(hsn) + "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + Math.abs(itemrow.getInt("product_uom_qty"))+
                                "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + escapeHtml(OEM2ORecord.CheckMany2OneFieldData(itemrow, "product_uom")) + "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + MathHelper.roundConfig("" + (Math.abs(itemrow.getDouble("price_unit") -
                                (itemrow.getDouble("price_unit") * itemrow.getDouble("discount") / 100))-((itemrow.getDouble("scheme_discount"))/itemrow.getInt("product_uom_qty")) + fixedCost))  + "</P></TD>\n" +
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + Math.abs(MathHelper.roundFloat(itemrow.getFloat("price_subtotal"))) + "</P></TD>\n" +
                                cgstColumn+ sgstColumn+ igstColumn+ vatColumn+ cessColumn+ otherTaxColumn+
                                "\t<TD class=\"tr12 td10\"><P class=\"p12 ft8\">" + Math.abs(MathHelper.roundFloat(itemrow.getFloat("price_total"))) + "</P></TD>\n" +
                                "</TR>\n";
                        returnString = returnString.concat(text);
                    }
                  }
                  catch (Exception e){
                      // The failed item's row is left out, and its quantity stays counted only if
                      // the failure came after the running total was updated.
                      e.printStackTrace();
                  }

                }


            } else {

                TextView tx = new TextView(context);
                tx.setText("NO ITEMS");
                tx.setTextSize(16);
                tx.setPadding(5, 5, 5, 5);
                tx.setTypeface(null, Typeface.BOLD);
                return "";

            }

        }
        catch (Exception e){
            // A failure outside the item loop returns the rows collected so far.
            e.printStackTrace();
        }

        return returnString;
    }

    private String fetchTaxes() {
        String returnstring = "";
        if(taxes.size()==0){
            returnstring =  "<TR>\n" +
                    "\t<TD class=\"tr6 td0\"><P class=\"p6 ft4\"></P></TD>\n" +
                    "\t<TD class=\"tr6 td11\"><P class=\"p16 ft4\"></P></TD>\n" +
                    "\t<TD class=\"tr6 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr6 td68\"><P class=\"p6 ft1\">Total Payable</P></TD>\n" +
                    "\t<TD class=\"tr6 td7\"><P class=\"p13 ft3\">"+total+MainActivity.currency_symbol+"</P></TD>\n" +
                    "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "</TR>\n";
        }
        else if(taxes.size()==1){
            returnstring = "<TR>\n" +
                    "\t<TD class=\"tr6 td0\"><P class=\"p6 ft1\">Tax</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr6 td54\"><P class=\"p1 ft1\">Amount</P></TD>\n" +
                    "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr6 td68\"><P class=\"p6 ft1\">Total Without Taxes</P></TD>\n" +
                    "\t<TD class=\"tr6 td7\"><P class=\"p13 ft3\">"+ subtotal+MainActivity.currency_symbol+"</P></TD>\n" +
                    "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "</TR>\n" +
                    "<TR>\n" +
                    "\t<TD class=\"tr12 td57\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td58\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td12\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td13\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td2\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td9\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td10\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td4\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td64\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td65\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td66\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td67\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "</TR>\n" +
                    "<TR>\n" +
                    "\t<TD class=\"tr6 td0\"><P class=\"p6 ft4\">CGST(2.5%)</P></TD>\n" +
                    "\t<TD class=\"tr6 td11\"><P class=\"p16 ft4\">716.86</P></TD>\n" +
                    "\t<TD class=\"tr6 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td5\"><P class=\"p6 ft4\">Taxes</P></TD>\n" +
                    "\t<TD class=\"tr6 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td7\"><P class=\"p13 ft4\">"+ MathHelper.roundConfig(""+totalTax)+"</P></TD>\n" +
                    "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "</TR>\n" +
                    "<TR>\n" +
                    "\t<TD class=\"tr12 td57\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td58\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td12\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td13\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td2\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td9\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td10\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td4\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr12 td35\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td24\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td25\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "</TR>\n" +
                    "<TR>\n" +
                    "\t<TD class=\"tr6 td0\"><P class=\"p6 ft4\"></P></TD>\n" +
                    "\t<TD class=\"tr6 td11\"><P class=\"p16 ft4\"></P></TD>\n" +
                    "\t<TD class=\"tr6 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr6 td68\"><P class=\"p6 ft1\">Total Payable</P></TD>\n" +
                    "\t<TD class=\"tr6 td7\"><P class=\"p13 ft3\">"+total+MainActivity.currency_symbol+"</P></TD>\n" +
                    "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "</TR>\n";
        }
        else if(taxes.size()>1){
            returnstring = "<TR>\n" +
                    "\t<TD class=\"tr6 td0\"><P class=\"p6 ft1\">Tax</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr6 td54\"><P class=\"p1 ft1\">Amount</P></TD>\n" +
                    "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "\t<TD colspan=2 class=\"tr6 td68\"><P class=\"p6 ft1\">Total Without Taxes</P></TD>\n" +
                    "\t<TD class=\"tr6 td7\"><P class=\"p13 ft3\">"+subtotal+MainActivity.currency_symbol+"</P></TD>\n" +
                    "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                    "</TR>\n" +
                    "<TR>\n" +
                    "\t<TD class=\"tr12 td57\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td58\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td12\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td13\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td2\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td9\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td10\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr13 td4\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td64\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td65\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td66\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "\t<TD class=\"tr12 td67\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                    "</TR>\n";
            int index = 0;
            for(Map.Entry<String,Double> tax:taxes.entrySet()){
                double value = MathHelper.round(tax.getValue(),2);
                if(value!=0) {
                    if(index==0){
                        returnstring = returnstring+"<TR>\n" +
                                "\t<TD class=\"tr6 td0\"><P class=\"p6 ft4\">" + escapeHtml(tax.getKey()) + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td11\"><P class=\"p16 ft4\">" + value + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td5\"><P class=\"p6 ft4\">Taxes</P></TD>\n" +
                                "\t<TD class=\"tr6 td6\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td7\"><P class=\"p13 ft4\">" + MathHelper.roundConfig(""+totalTax) + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "</TR>\n" +
                                "<TR>\n" +
                                "\t<TD class=\"tr12 td57\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr12 td58\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr13 td12\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr13 td13\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr13 td2\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr13 td9\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr13 td10\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr13 td4\"><P class=\"p1 ft10\">&nbsp;</P></TD>\n" +
                                "\t<TD colspan=2 class=\"tr12 td35\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr12 td24\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr12 td25\"><P class=\"p1 ft9\">&nbsp;</P></TD>\n" +
                                "</TR>\n";
                    }
                    else if(index==1){
                        returnstring = returnstring+"<TR>\n" +
                                "\t<TD class=\"tr6 td0\"><P class=\"p6 ft4\">" + escapeHtml(tax.getKey()) + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td11\"><P class=\"p16 ft4\">" + value + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD colspan=2 class=\"tr6 td68\"><P class=\"p6 ft1\">Total Payable</P></TD>\n" +
                                "\t<TD class=\"tr6 td7\"><P class=\"p13 ft3\">"+total+MainActivity.currency_symbol+"</P></TD>\n" +
                                "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "</TR>\n" ;
                    }
                    else{
                        returnstring = returnstring+"<TR>\n" +
                                "\t<TD class=\"tr6 td0\"><P class=\"p6 ft4\">" + escapeHtml(tax.getKey()) + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td11\"><P class=\"p16 ft4\">" + value + "</P></TD>\n" +
                                "\t<TD class=\"tr6 td12\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td13\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td2\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td9\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td10\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD class=\"tr6 td4\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "\t<TD colspan=2 class=\"tr6 td68\"><P class=\"p6 ft1\"></P></TD>\n" +
                                "\t<TD class=\"tr6 td7\"><P class=\"p13 ft3\"></P></TD>\n" +
                                "\t<TD class=\"tr6 td8\"><P class=\"p1 ft2\">&nbsp;</P></TD>\n" +
                                "</TR>\n" ;
                    }
                    index++;
                }
            }
        }
        return returnstring;
    }

    /**
     * initMenuFragment has to run before the buttons are added. Each handler passes the current
     * browser to PrintHelper and closes the menu only after the call returns without throwing.
     */
    private void setAdditionalMenuItems() {

        initMenuFragment();

        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Renders the page currently in the WebView to a PDF and shares it. Errors are
                    // logged, and the menu stays open.
                    PrintHelper.createPDF(context, browser, "");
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
                    // Shares the loaded page as an image. A failure is logged, and the menu stays
                    // open.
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
                    // Sends the loaded page to the system print flow. A failure is logged, and the
                    // menu stays open.
                    PrintHelper.printHTML(context, browser, "");
                    closeMenuFragment();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * Produces one totals row per tax entry, in TreeMap key order. Zero amounts are printed too,
     * unlike the share-mode totals, which skip them.
     */
    private String fetchTaxesNew() {
        String returnString ="";
        for(Map.Entry<String,Double> tax:taxes.entrySet()){
            // The absolute value of the two-place rounding is printed, so a stored -12.5 shows as
            // 12.5 after roundConfig.
            double value = Math.abs(MathHelper.round(tax.getValue(),2));
            returnString = returnString+"<TR>\n" +
                    "\t<TD class=\"trtax td47\"><P class=\"p2 ft4\">"+escapeHtml(tax.getKey())+"</P></TD>\n" +
                    "\t<TD class=\"trtax td48\"><P class=\"p24 ft4\">"+MathHelper.roundConfig(""+value)+"</P></TD>\n" +
                    "</TR>\n";
        }
        return returnString;
    }

}
