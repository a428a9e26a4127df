/*
 * Builds a tax invoice for one tertiary order as an HTML page, then either sends it to the Android
 * print framework or shares a plain-text version through a send intent. The constructor stores the
 * order figures and a PrintManager. onCreateView calls createhtml, which loads seller details from
 * the supplier, distributor or company tables and writes the page head and party blocks into
 * htmltext and the totals block into htmlend. ShowProducts then appends one table row per order
 * line to htmltext and the same lines as text to product_text, joins htmlend and calls
 * printWebPage. prepPrintWebView branches on type: "share" builds and sends the text invoice, and
 * any other value prints the WebView once its page has loaded.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.cart_tertiary.TertiaryProductSelector;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every field below is written during createhtml or ShowProducts and read again by
 * prepPrintWebView, so createhtml must run to completion before ShowProducts, and both before the
 * print or share step. The instance is tied to the single order passed to its constructor.
 */
public class TertiaryPrintPreview extends BaseFragment {

    /**
     * WebView reused by getWebView. It is created on first use and held in this field, so the same
     * instance loads the page and later raises onPageFinished for printing.
     */
    WebView browser;
    /**
     * Image that createPdf scales to the screen size and draws onto its single PDF page.
     */
    Bitmap bitmap;

    /**
     * Growing invoice document. createhtml writes the head, styles, seller, supplier and retailer
     * blocks and the table header; ShowProducts appends each row and then htmlend; printWebPage
     * loads the result.
     */
    String htmltext;
    /**
     * Closing part of the page: the totals table, footer text and app logo. It is built in
     * createhtml before any row exists and appended only after the last product row.
     */
    String htmlend;
    LinearLayout printlayout;
    LinearLayout productslayout;

    /**
     * Seller contact and address fields start as empty strings, so a column missing from the
     * seller row prints as nothing in the page. The share path later overwrites the address fields
     * with retailer data.
     */
    String email = "";
    String phone = "";
    String website = "";
    String street = "";
    String street2 = "";
    String city = "";
    String pin = "";
    /**
     * Licence texts are printed only when they are neither empty nor the literal text "null",
     * because they are copied without the null check used for the other fields.
     */
    String license = "";
    String license2 = "";
    String license3 = "";
    /**
     * HTML badge fragments for each licence that passed the checks, kept after being appended to
     * htmltext.
     */
    String htmllicense = "";
    String htmllicense2 = "";
    String htmllicense3 = "";
    /**
     * Plain-text listing of the order lines, built alongside the HTML rows in ShowProducts and
     * inserted into the shared text invoice between its header and totals.
     */
    String product_text = "";
    /**
     * Maps each tax label to its amount. As a TreeMap it yields entries in key order, so tax lines
     * print alphabetically. The constructor replaces this default instance with the caller's map.
     */
    TreeMap<String,Double> taxes = new TreeMap<String, Double>();
    View mView;
    /**
     * Seller row looked up by distid, first in SupplierDB and then in DistributorDB. It stays null
     * if neither lookup returns a row.
     */
    OEDataRow distributorRow = null;
    String name;
    /**
     * Seller GST and FSSAI numbers. Each is set to "" when the row lacks it, so the later
     * non-empty checks skip its badge.
     */
    String gstn,fssai;
    /**
     * Maps each discount label to its amount. Each entry becomes a negative line after the
     * subtotal. The constructor replaces this default map.
     */
    TreeMap<String, Double> discount = new TreeMap<String, Double>();


    /**
     * Print service obtained in the constructor; print() submits every job through it.
     */
    private PrintManager mgr=null;

    ArrayList<Products> productList;
    String salesman,partner_name,type;
    Date time;
    int orderid;
    double taxpercent;
    /**
     * total and subtotal arrive as already formatted strings and are printed as given.
     * invoicenumber heads the page and appears in the shared text only when it is not empty.
     */
    String total,subtotal,invoicenumber;
    int distid;
    /**
     * retaileraddress is split at its second comma for the page, but printed whole in the shared
     * text.
     */
    String orderno,retailergst,retaileraddress;
    Context context;
    /**
     * Order-level discount, shown as its own negative line only when it is greater than zero.
     */
    double vps_discount;
    /**
     * Public no-argument constructor, which Android needs in order to recreate a fragment; it sets
     * none of the order fields.
     */
    public TertiaryPrintPreview()
    {
    }

    /**
     * Stores the caller's order data and maps by reference and resolves the PrintManager
     * immediately, so context must be non-null when this runs.
     */
    public TertiaryPrintPreview(ArrayList<Products> productList, String salesman, String partner_name, Date time, int orderid, double taxpercent, Context context, String type, String total, String subtotal, TreeMap<String, Double> taxes, String invoicenumber, String retailergst, int distid, String orderno, String name, String retaileraddress,TreeMap<String, Double> discount,double vps_discount)
    {
        this.productList=productList;
        this.salesman=salesman;
        this.partner_name=partner_name;
        this.time=time;
        this.orderid=orderid;
        this.taxpercent=taxpercent;
        this.context=context;
        this.type=type;
        this.total=total;
        this.subtotal=subtotal;
        this.taxes=taxes;
        this.invoicenumber=invoicenumber;
        this.retailergst=retailergst;
        this.distid=distid;
        this.orderno=orderno;
        this.retaileraddress=retaileraddress;
        this.mgr=(PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);
        this.discount=discount;
        this.vps_discount=vps_discount;
    }




    /**
     * Draws a view into a new ARGB_8888 bitmap of the requested size through a Canvas backed by
     * that bitmap. The view should already be measured and laid out, and width and height must be
     * positive or createBitmap throws.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Inflates the preview layout and builds the invoice at once, which in turn starts printing or
     * sharing. Any failure while building is caught and logged, so the view is still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.print_preview, container, false);

        WebView layoutWebView = (WebView) mView.findViewById(R.id.webview);
        try {
            createhtml();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mView;
    }

    /**
     * Gathers seller, retailer and order details, assembles htmltext and htmlend, then hands off
     * to ShowProducts. Each database lookup is wrapped in its own try, so a missing row leaves its
     * fields empty instead of stopping the build.
     */
    private void createhtml()
    {

        // Encodes the bundled app logo as a base64 PNG for the footer image. PNG is lossless, so
        // the quality value 80 has no effect.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.salesdiary_logo);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
        byte[] byteArray = baos.toByteArray();
        String converted = Base64.encodeToString(byteArray, Base64.DEFAULT);
        String compbase64="";
        try
        {
            // Company logo: the first company row's partner_id points at a SupplierDB record,
            // whose base64 image is decoded and re-encoded as PNG. On any failure compbase64 stays
            // empty and the header leaves out the img tag.
            OEDataRow company = new ResCompanyDB(context).select().get(0);
            OEDataRow partner= new SupplierDB(context).select(company.getM2ORecord("partner_id").getID());
            String image_data = partner.getString("image");
            Bitmap imagebit = Base64Helper.getBitmapImage(context, image_data);
            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
            imagebit.compress(Bitmap.CompressFormat.PNG, 80, baos1);
            byte[] byteArray1 = baos1.toByteArray();
             compbase64 = Base64.encodeToString(byteArray1, Base64.DEFAULT);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // SupplierDB is tried first; DistributorDB is tried only when that lookup returns null or
        // throws.
        try {
            distributorRow =new SupplierDB(context).select(distid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(distributorRow==null)
        {
            try {
                distributorRow=new DistributorDB(context).select(distid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // feature_print_distributor decides whose details head the invoice: the distributor row
        // when the feature is installed, otherwise the company's partner record.
        boolean isPrintSupplier = ModulesConfig.IsInstalled("feature_print_distributor",context);
        // Default footer markup. It is replaced whenever the chosen seller row has a print_text
        // column.
        String printtext="        <div style=\"background-color:#F8F8F8; padding:5px;\">\n" +
                "         <div id=\"invoice\">\n" +
                "      <div style=\"text-align: left; font-size: 0.75em;\">E. & OE.</div>\n" +
                "\n" +
                "    </div>\n" +
                "          <div  style=\"margin-right:400px;font-size: 0.75em;\">I/We hereby certify that food/foods mentioned in this invoice is/are warranted to be of the nature and quality which it /these purpose/purport to be</div>\n" +
                "          <div style=\"text-align: center;margin-top:20px;font-size: 0.75em;\">This is a computer generated invoice. No signature required.</div>\n" +
                "        </div>\n\n";
        if(isPrintSupplier)
        {

            try
            {
                // Each field is copied only if the row has the column and its value is not null,
                // so absent data keeps the empty default set on the field.
                if (distributorRow.hasField("email") && distributorRow.get("email") != null)
                    this.email = distributorRow.getString("email");
                if (distributorRow.hasField("phone") && distributorRow.get("phone") != null)
                    this.phone = distributorRow.getString("phone");
                // Phone falls back to mobile when it is null, empty or the literal text "null".
                // For example, an empty phone with a filled mobile prints the mobile number after
                // "Mobile:".
                if (this.phone == null || this.phone.equalsIgnoreCase("") || this.phone.equalsIgnoreCase("null")) {
                    if (distributorRow.hasField("mobile") && distributorRow.get("mobile") != null)
                        this.phone = distributorRow.getString("mobile");
                }
                // Licences and print_text are copied whenever the column exists, without the null
                // check applied to the address fields.
                if (distributorRow.hasField("license"))
                    this.license = distributorRow.getString("license");
                if (distributorRow.hasField("license2"))
                    this.license2 = distributorRow.getString("license2");
                if (distributorRow.hasField("license3"))
                    this.license3 = distributorRow.getString("license3");
                if (distributorRow.hasField("print_text"))
                    printtext = distributorRow.getString("print_text");

                if (distributorRow.hasField("street") && distributorRow.get("street") != null)
                    street = distributorRow.getString("street");
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null)
                    street2 = distributorRow.getString("street2");
                if (distributorRow.hasField("city") && distributorRow.get("city") != null)
                    city = distributorRow.getString("city");
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null)
                    pin = distributorRow.getString("zip");
                if (distributorRow.hasField("display_name") && distributorRow.get("display_name")!=null)
                    name = distributorRow.getString("display_name");
                // gstn and fssai are reset to "" when absent, so a value from an earlier run
                // cannot leak into this invoice.
                if(distributorRow.hasField("gst_id") && distributorRow.get("gst_id")!=null)
                    gstn = distributorRow.getString("gst_id");
                else gstn = "";
                if(distributorRow.hasField("fssai") && distributorRow.get("fssai")!=null)
                    fssai = distributorRow.getString("fssai");
                else fssai = "";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            try{
                // Uses the same field mapping as the distributor branch, but reads from the
                // company's partner record in SupplierDB.
                OEDataRow company = new ResCompanyDB(context).select().get(0);
                OEDataRow partner = new SupplierDB(context).select(company.getM2ORecord("partner_id").getID());

                if (partner.hasField("email") && partner.get("email") != null)
                    this.email = partner.getString("email");
                if (partner.hasField("phone") && partner.get("phone") != null)
                    this.phone = partner.getString("phone");
                if (this.phone == null || this.phone.equalsIgnoreCase("") || this.phone.equalsIgnoreCase("null")) {
                    if (partner.hasField("mobile") && partner.get("mobile") != null)
                        this.phone = partner.getString("mobile");
                }
                if (partner.hasField("license"))
                    this.license = partner.getString("license");
                if (partner.hasField("license2"))
                    this.license2 = partner.getString("license2");
                if (partner.hasField("license3"))
                    this.license3 = partner.getString("license3");
                if (partner.hasField("print_text"))
                    printtext = partner.getString("print_text");

                if (partner.hasField("street") && partner.get("street") != null)
                    street = partner.getString("street");
                if (partner.hasField("street2") && partner.get("street2") != null)
                    street2 = partner.getString("street2");
                if (partner.hasField("city") && partner.get("city") != null)
                    city = partner.getString("city");
                if (partner.hasField("zip") && partner.get("zip") != null)
                    pin = partner.getString("zip");
                if (partner.hasField("display_name") && partner.get("display_name")!=null)
                    name = partner.getString("display_name");
                if(partner.hasField("gst_id") && partner.get("gst_id")!=null)
                    gstn = partner.getString("gst_id");
                else gstn = "";
                if(partner.hasField("fssai") && partner.get("fssai")!=null)
                    fssai = partner.getString("fssai");
                else fssai = "";

            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

        // Split the retailer address after its second comma
        String address1="",address2="";
        // Scans characters and counts commas. At the second comma, address1 takes everything up to
        // and including it and address2 takes the rest. Example: "12 Main St, Ward 5, Townsville"
        // gives address1 "12 Main St, Ward 5," and address2 " Townsville". With fewer than two
        // commas both stay empty, and a null address is caught with both empty.
        int i=0,count=0;
        try {

            while (i<retaileraddress.length())
            {
                if(retaileraddress.charAt(i)==',')
                    count++;
                if(count==2)
                {
                    address1=retaileraddress.substring(0,i+1);
                    address2=retaileraddress.substring(i+1);
                    break;
                }
                i++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Produces month/day/year followed by 12-hour time and an AM/PM marker, using the device's
        // default locale.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");

        // Page head: invoice number, order number and date at the top, the optional company logo,
        // the TAX INVOICE badge and the seller name in upper case (blank when null). It continues
        // with the embedded stylesheet, the seller address line with two 10-pixel inline images
        // before the mobile and email values, and the opening of the licence badge block.
        htmltext="<!DOCTYPE html>\n" +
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
                "      <div style=\"font-size: 0.75em\"><b>INVOICE NO : "+invoicenumber+"</b></div>\n" +
                "      <div  style=\"font-size: 0.75em\">"+ LabelConfigModel.SecondaryNewOrder+" No : "+orderno+" </div>\n" +
                "      <div  style=\"font-size: 0.75em\">Date : "+dateFormat.format(time)+"</div>\n" +
                "\n" +
                "    </div>\n" +
                "\n" +
                "    <div class=\"clearfix\" style=\"text-align: center\">\n" +
                "      <div id=\"logo\">\n" +
                (compbase64.equalsIgnoreCase("")? "" : "         <img src=\"data:image/png ;base64,"+compbase64+"\" />") +
                "      </div>\n" +
                "\n" +
                "      <div id=\"taxinvoice\">\n" +
                "        <p class=\"roundblack\" ><b>TAX INVOICE</b></p>\n" +
                "        <div style=\"color:#3B6C87; margin-top:7px;font-size:1.3em\"><b> "+(name == null ? "" : name.toUpperCase())+"</b>\n" +
                "      </div>\n"
                +"<style>     @font-face {\n" +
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
                "</style>\n"+
                "  </header>\n" +
                "  <main>\n" +
                "    <div id=\"company\"  style=\"font-size: 0.75em\">\n" +
                "      <p>"+street+street2+", "+city+"-"+pin+"        <p>\n" +
                "          <p><img style =\"margin-right:3px\"  src=\"data:image/png ;base64,iVBORw0KGgoAAAANSUhEUgAAACIAAAAiCAYAAAA6RwvCAAABS2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4KPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDAgNzkuMTYwNDUxLCAyMDE3LzA1LzA2LTAxOjA4OjIxICAgICAgICAiPgogPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIi8+CiA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgo8P3hwYWNrZXQgZW5kPSJyIj8+LUNEtwAAAeFJREFUWIXNlstx2zAQhj9xUoBKUCowXYGVCiyfcNmZiBXYrMDjCiJXIHlmLzglHYgluIOoBKYDHwDOcGQQfEig819IEFjy42IfWNCSWM2BJfPopEZOzWDRAvgNrGaCaFQBD2qkzsTqEjh+AQTA2n+bDNgw33aElIvVPONrPHGu5beEL9/56xrI+xanAjmokbIZ+DjMgXtgSyAUUoG8tAdqpMZlSCVW/wHP5wZZAoiqXR+GKgXI6xSja4Oc1Mif/wHkbcCauzlA7n2GxBRM5WuD5MDR965PijXVFMEag/nZZZQCBNxfh/58MzdIpUaq9gOxuiXS11KA1EAReP4YM0oB8nBeWcXqEz2NbwxIDbz3rCkCW7Ii0FumgJyAEviuRm79fQiyUCOHwNyeAQevWPetgNfzkq1GdmL1BtfOwXmpUCOfvCVW97jzSK+6QEo1suuYQ40U3uVvHV5osmQbmhsD0hcLqJEfXXNi9RfwNBQiBrLGbc0o+T6zJ1K4utQVrDcTIDbA3ykQEPfIUIAVzguDbULq8siyq4O2ADZi9YjzwkUQEE/fR7Fa4mrAyl9z3MHm4g+PAdkyIv0uVaruO1oZMOmwe0XVwHvmS/NL3+qEKtVIvWhGYnVNgiDs0aE5MnwAdg2J0tZvLNcAAAAASUVORK5CYII=\" width=\"10\" height=\"10\">Mobile: "+ phone+" "+"<img style =\"margin-right:3px; margin-left:5px\" src=\"data:image/png ;base64,iVBORw0KGgoAAAANSUhEUgAAACYAAAAdCAYAAADGgB7AAAABS2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4KPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDAgNzkuMTYwNDUxLCAyMDE3LzA1LzA2LTAxOjA4OjIxICAgICAgICAiPgogPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIi8+CiA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgo8P3hwYWNrZXQgZW5kPSJyIj8+LUNEtwAAAfBJREFUWIXNl81x4kAQRh8qB6AQcAYQASKClU+69GHJgI0AFAE4gvWhL3MyGViOwMpgCUEh7KF7tlQqsMzPWvqqVJSg1fOqv57WMAGQoFNgA8z8GkK1X6UWcpxI0BT4A6QDAXXVAI8JVqmxQIGxbBKGs+4zzZKhCc4pwTwdm5oEKLHdMBbVQJloITWwBF6G5QHgACy1kHrS/laC/gR2DLNLf2kh+3gzkaBroPLKIUFnwG++b7cegafO+nkC/AA+HJBvtvYAzFtQa+ADWDy0gnYSdAGstJAGWEnQd/6PtQ1m3YsDpZhLeQzozrEcq14G4A/Oue+urbEGj1AzrEp5O+jUgJ0CbxJ063BHLWQO7E/EXqq9Q0Xrtg417QZOJOgbkJ1JVGHWHj1RjpX8Umsbz3PwPCnw+tm6fa+kDLM2B/DEjw78VVVYg0eoHDvNnIMCTlvZVQq8StCdwzVayBJ7Y/Sp1EKWrYrvsEr1VrzPyq5qzJLYIxlm7bQTd/S4yuMunY3VpWBg/fIUF/WFt8DCb9+1kG3rt2v68iqwqD1m1cnTiTf4Blhfkbt66I85qzWQS9ASOERAB8q5cTDfUrGuKv+8S65bKtZVdsdcXxoXg2jUYKM98z8PTXFCz4kPyhXjqFx82Vf/zvw+f4b+81vHefgX9L/K2HhCj1IAAAAASUVORK5CYII=\" width=\"10\" height=\"8\"> Email: "+ email+ "</p>\n" +
                "    </div>\n" +
                "    <div id=\"company\" style=\"margin-top: 20px\">\n";

        // The GST badge appears only for a non-empty number and only when feature_hide_tax is not
        // installed. The FSSAI badge has no such switch.
        if(!ModulesConfig.IsInstalled("feature_hide_tax", getActivity()))
            if(gstn!=null && !gstn.equalsIgnoreCase(""))
                htmltext=htmltext.concat("      <p class=\"roundblue\" style=\"font-size: 0.75em\">GST/Tax ID : "+gstn+"</p>\n");

        if(fssai!=null && !fssai.equalsIgnoreCase(""))
            htmltext=htmltext.concat("      <p class=\"roundblue\" style=\"font-size: 0.75em\">FSSAI : "+fssai+"</p>\n");

        // Each licence prints as its own badge unless it is empty or the literal text "null"; the
        // fragment is also kept in its htmllicense field.
        if(!license.equalsIgnoreCase("") && !license.equalsIgnoreCase("null"))
        {
            htmllicense="  <p class=\"roundblue\" style=\"font-size: 0.75em\">"+license+"</p>\n";
            htmltext=htmltext.concat(htmllicense);
        }
        if(!license2.equalsIgnoreCase("") && !license2.equalsIgnoreCase("null"))
        {
            htmllicense2="      <p class=\"roundblue\" style=\"font-size: 0.75em\">"+license2+"</p>\n";
            htmltext=htmltext.concat(htmllicense2);
        }
        if(!license3.equalsIgnoreCase("") && !license3.equalsIgnoreCase("null"))
        {
            htmllicense3="      <p class=\"roundblue\" style=\"font-size: 0.75em\">"+license3+"</p>\n";
            htmltext=htmltext.concat(htmllicense3);
        }



        // Closes the licence block and opens the party section, which starts with the left-aligned
        // supplier details.
        htmltext=htmltext.concat("    </div>\n" +
                "    <hr class=\"bluelinemedium\" style=\"margin-top: 20px\">\n" +
                "\n" +
                "    <div>\n" +
                "\n" +
                "     <div id=\"invoice\" style=\"text-align:left\">\n" );



        // When the company heads the invoice, the distributor is named separately as Supplier,
        // with its GST id when the column exists. This reads distributorRow directly, so it relies
        // on the lookup above having found a row. The local gstn shadows the field and leaves the
        // seller's number untouched.
        if(!ModulesConfig.IsInstalled("feature_print_distributor",context))
        {
            String supplier=" <div  style=\"font-size: 0.75em;margin-top:3px\"><b style=\"color:#3B6C87;\">Supplier :</b> "+distributorRow.getString("name")+" </div>\n";
            htmltext=htmltext.concat(supplier);
            if(distributorRow.hasField("gst_id"))
            {
                String gstn=" <div  style=\"font-size: 0.75em;margin-top:3px\"><b style=\"color:#3B6C87;\">GST/Tax ID :</b> "+distributorRow.getString("gst_id")+" </div>\n";
                htmltext=htmltext.concat(gstn);
            }

        }



        // Retailer block: partner_name, the two address halves and retailergst. It is followed by
        // the six-column product table header, whose tbody ShowProducts fills.
        htmltext=htmltext.concat("  </div>\n" +
                "\n" +
                "      <h4 style=\"color:#3B6C87;margin-bottom:2px; margin-top:4px\">"+partner_name+"</h4>\n" +
                "    </div>\n" +
                "     <div id=\"company\"  style=\"font-size: 0.75em;text-align:left\">\n" +
                "    <p>"+address1+"\n" +
                "      <p>\n" +
                "        <p > "+address2+"</p>\n" +
                "    <h4 > <b style=\"color:#3B6C87;\">GST/Tax ID : </b>"+retailergst+"</div>\n" +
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
                "          <tbody>  ");

        // Totals table, built before the rows exist. It lists the subtotal, then the optional
        // order discount, then named discounts, then taxes, then the total.
        htmlend=" </tbody>\n" +
                "        </table>\n" +
                "\n" +
                "        <hr class=\"bluelinethin\">\n" +
                "\n" +
                "        <table class=\"balance\">\n" +
                "          <tr>\n" +
                "            <th>SubTotal</th>\n" +
                "            <td>"+subtotal+"</td>\n" +
                "          </tr>";
        // The order discount is shown with a leading minus only when positive, so zero or negative
        // values add no row.
        if(vps_discount>0)
        {
            htmlend=htmlend.concat("<tr>\n" +
                    "            <th>Discount</th>\n" +
                    "            <td>-"+MathHelper.round(vps_discount,2)+"</td>\n" +
                    "          </tr>");
        }
        // Named discounts print in key order with a minus sign. An entry whose value after
        // MathHelper.round(value, 2) is not above zero is skipped.
        for(Map.Entry dis:discount.entrySet()) {
            double ltt = MathHelper.round((double) dis.getValue(), 2);
            if(ltt > 0)
                htmlend=htmlend.concat( "<tr>\n" +
                        "            <th>"+dis.getKey()+"</th>\n" +
                        "            <td>-"+ltt+"</td>\n" +
                        "          </tr>");
        }
        // Taxes print in key order and are skipped only when the rounded amount is exactly zero,
        // so a negative tax still gets a row.
        for(Map.Entry ent:taxes.entrySet())
        {
            double ltt= TertiaryProductSelector.round((Double) ent.getValue(), 2).doubleValue();
            if(ltt!=0)
                htmlend=htmlend.concat("<tr>\n" +
                        "            <th>"+ent.getKey()+"</th>\n" +
                        "            <td>"+ltt+"</td>\n" +
                        "          </tr>");
        }

        // For a delivered order, the total cell shows the delivered value, a slash, then the
        // ordered total. Each line contributes price_total times qty_delivered divided by
        // product_uom_qty; for example, price_total 100 with 3 of 4 units delivered adds 100 × 3 /
        // 4 = 75. Other orders, or any lookup failure, leave prefix empty and show only the total.
        String prefix = "";

        try {
            OEDataRow order=new TertiaryOrdersDB(context).select(orderid);
            boolean check = order!=null && order.hasField("d_status") && order.getString("d_status").equalsIgnoreCase("delivered");
            if(check)
            {
                List<OEDataRow> result = new TertiaryOrderItemsDB(context).selectRaw("order_id = " +order.getInt("id"));
                double top = 0;
                for(OEDataRow iterator: result)
                {
                    top+=(double)(MathHelper.roundFloat(iterator.getFloat("price_total"))*iterator.getInt("qty_delivered")/iterator.getInt("product_uom_qty"));
                }
                prefix=MathHelper.round(top,2)+"/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Html.fromHtml(printtext).toString() turns printtext into plain text, so its tags are
        // dropped and only its wording reaches the page. The app logo encoded at the start is
        // placed last, above the tagline.
        htmlend=htmlend.concat("           <tr style=\"color:#3b6c87\">\n" +
                "                <th ><b >TOTAL</b></th>\n" +
                "            <td><b>"+prefix+total+" </b></td>\n" +
                "          </tr>\n" +
                "        </table>\n" +
                "   \n" +
                "        <div style=\"margin-top:5px;font-size: 0.75em;color: #5ca9a4\">Thank you for your Business!</div>\n" +
                "    \n" +
                "    <div style = \"clear:both;\"></div>\n" +
                "\n" +
                Html.fromHtml(printtext).toString()+
                "          <hr class=\"blueline\">\n" +
                "          \n" +
                "          <div id=\"invoice\">\n" +
                "      <div style=\"font-size:0.75em\"><i>https://vendor.example</i></div>\n" +
                "\n" +
                "    </div>\n" +
                "<div class=\"clearfix\" style=\"text-align: center\">\n" +
                "    <div>\n" +
                "      <div  id=\"logo\">\n" +
                "         <img style =\"height:25px\" src=\"data:image/png ;base64,"+converted+"\" />\n" +
                "      </div>\n" +
                "\n" +
                "      <div id=\"notices\">\n" +
                "        <div class=notice style=\"font-size:0.75em\"><b><i>Sell With Precision, Manage with Insight</div>\n" +
                "      </div>\n" +

                "        </div>\n" +
                "  </main>\n" +
                "  </body>\n" +
                "</html>");
        // Rows are added only now that htmlend is ready, because ShowProducts appends htmlend
        // itself and then starts printing.
        try {
            ShowProducts(context,orderid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Pads valString with padChar to strLength characters, on the left or the right. A null value
     * yields strLength pad characters, and a value already that long or longer is returned
     * unchanged. Example: ("12.5", 13, ' ', true) gives nine spaces then "12.5", which
     * right-aligns amounts in the shared text.
     */
    public static String paddingString(String valString, int strLength, char padChar, boolean padLeft) {
        if (valString == null) {
            StringBuffer sb = new StringBuffer();
            char[] ach = new char[strLength];
            Arrays.fill(ach, padChar);
            if (padLeft) {
                sb.insert(0, ach);
            } else {
                sb.append(ach);
            }
            return (sb.toString());
        }
        int iTotalPadLen = strLength - valString.length();
        if (iTotalPadLen <= 0) {
            return valString;
        }

        StringBuffer sb = new StringBuffer(valString);
        char[] ach = new char[iTotalPadLen];
        Arrays.fill(ach, padChar);
        if (padLeft) {
            sb.insert(0, ach);
        } else {
            sb.append(ach);
        }
        return (sb.toString());
    }

    /**
     * prepPrintWebView runs before the load, so the print listener is attached before
     * onPageFinished can fire. The HTML is then loaded as UTF-8 with JavaScript enabled and no
     * base URL.
     */
    private void printWebPage() {
        String file_name = "TAX INVOICE";
        WebView webView = prepPrintWebView(file_name);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /**
     * Returns the shared WebView prepared for the chosen mode. For "share" it sends the text
     * invoice immediately and attaches no client, so the page loaded afterwards is never printed.
     * For any other type it installs a client that prints once loading ends.
     */
    private WebView prepPrintWebView(final String docname) {

        WebView webView = getWebView();

        if (this.type.equalsIgnoreCase("share")) {
            try {
                // Re-reads the order's retailer and overwrites street, street2, city, pin, name,
                // gstn and fssai with its values, so the text shows retailer details under
                // "Retailer name". Phone and email keep the seller's values.
                OEDataRow order = new TertiaryOrdersDB(context).select(orderid);
                OEDataRow partner = new RetailerDB(context).select(order.getM2ORecord("partner_id").getID());
                if (partner.hasField("street") && partner.get("street") != null)
                    this.street = partner.getString("street");
                if (partner.hasField("street2") && partner.get("street2") != null)
                    this.street2 = partner.getString("street2");
                if (partner.hasField("city") && partner.get("city") != null)
                    this.city = partner.getString("city");
                if (partner.hasField("zip") && partner.get("zip") != null)
                    this.pin = partner.getString("zip");
                if(partner.hasField("name") && partner.get("name")!=null)
                    name = partner.getString("name");
                if(partner.hasField("gst_id") && partner.get("gst_id")!=null)
                    gstn = partner.getString("gst_id");
                else gstn = "";
                if(partner.hasField("fssai") && partner.get("fssai")!=null)
                    fssai = partner.getString("fssai");
                else fssai = "";

                // Text invoice between dashed rules, in this order: title, date, order and invoice
                // numbers, the retailer block, the full retaileraddress, retailer tax id,
                // salesman, product_text, then totals.
                StringBuilder sb = new StringBuilder();
                DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy h:mm a");
                sb.append("\n------------------------------------------\n");
                sb.append("              " + "TAX INVOICE");
                sb.append("\n------------------------------------------\n");
                sb.append("Date     : " + dateFormat.format(this.time) + "\n");
                sb.append(LabelConfigModel.SecondaryNewOrder + " No : " + orderno + "\n");
                if(this.invoicenumber!=null && !this.invoicenumber.equalsIgnoreCase(""))
                    sb.append("Invoice No : "+this.invoicenumber+"\n");
                sb.append("\n");
                sb.append("Retailer name : " + name.toUpperCase() + "\n");
                sb.append(street + street2 + city + "-" + pin + "\n");
                sb.append("Mobile : " + phone + "\n");
                sb.append("Email : " + email + "\n");
                if(this.gstn!=null && !this.gstn.equalsIgnoreCase(""))
                    sb.append(LabelConfigModel.TaxLabel+" : " + this.gstn + "\n");
                if(this.fssai!=null && !this.fssai.equalsIgnoreCase(""))
                    sb.append("FSSAI : " + this.fssai + "\n");
                sb.append("\n");
                sb.append(this.retaileraddress + "\n");
                sb.append("Retailer "+LabelConfigModel.TaxLabel+" : "+retailergst+"\n");

                sb.append("Salesman : " + salesman + "\n");
                sb.append("------------------------------------------\n");

                sb.append(product_text);

                String subt = this.subtotal;

                sb.append("------------------------------------------\n");
                // Labels are followed by spaces and a colon, and amounts are right-aligned in 13
                // columns by paddingString. The order discount and named discounts are printed
                // negated, and the same zero filters as the HTML totals apply.
                sb.append("SubTotal                       :"+paddingString(subt, 13, ' ', true)+"\n");
                if(vps_discount>0)
                    sb.append(" Discount                      :"+paddingString(String.valueOf(MathHelper.round(-vps_discount,2)),13, ' ', true)+"\n");
                for(Map.Entry dis:discount.entrySet())
                {
                    double ltt = MathHelper.round((double) dis.getValue(), 2);
                    if(ltt > 0)
                        sb.append(dis.getKey()+"                     :"+ paddingString(String.valueOf(-ltt),13, ' ', true)+"\n");
                }
                for(Map.Entry ent:taxes.entrySet()) {
                    double ltt = TertiaryProductSelector.round((Double) ent.getValue(), 2).doubleValue();
                    if(ltt!=0)
                        sb.append(ent.getKey()+"                     :"+ paddingString(String.valueOf(ltt),13, ' ', true)+"\n");
                }

                // Repeats the delivered-value prefix from createhtml. With 3 of 4 units delivered
                // on a line with price_total 100, the total reads the delivered value 75, a slash,
                // then the ordered total.
                String prefix = "";

                try {
                    OEDataRow order1=new TertiaryOrdersDB(context).select(orderid);
                    boolean check = order1!=null && order1.hasField("d_status") && order1.getString("d_status").equalsIgnoreCase("delivered");
                    if(check)
                    {
                        List<OEDataRow> result = new TertiaryOrderItemsDB(context).selectRaw("order_id = " +order1.getInt("id"));
                        double top = 0;
                        for(OEDataRow iterator: result)
                        {
                            top+=(double)(MathHelper.roundFloat(iterator.getFloat("price_total"))*iterator.getInt("qty_delivered")/iterator.getInt("product_uom_qty"));
                        }
                        prefix=MathHelper.round(top,2)+"/";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sb.append("\nTotal                         :" + paddingString(prefix+this.total, 13, ' ', true));

                sb.append("\n------------------------------------------");
                sb.append("\n                     Powered by Vendor");
                sb.append("\n\n");
                // Sends the text through ACTION_SEND as text/plain, inside a chooser titled "Share
                // using".
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                startActivity(Intent.createChooser(shareIntent, "Share using"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Printing waits for the page to finish loading: the adapter is created from the
            // loaded WebView in onPageFinished and submitted under docname with default print
            // attributes.
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    PrintDocumentAdapter pda = view.createPrintDocumentAdapter();
                    PrintAttributes printAttrs = new PrintAttributes.Builder().build();
                    print(docname, pda, printAttrs);
                }

            });
        }

        return webView;
    }

    /**
     * Creates the WebView from the stored context on first use and returns the same instance on
     * every later call.
     */
    private WebView getWebView() {

        if (browser == null) {
            browser = new WebView(this.context);
        }

        return browser;
    }

    /**
     * Renders bitmap onto a single PDF page sized to the screen in pixels, writes the document to
     * a fixed file path, then submits a PdfDocumentAdapter print job named "Test PDF".
     */
    private void createPdf() {

        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);

        // Page width and height are taken from the display metrics in pixels, and the bitmap is
        // scaled to exactly that size, so it fills the page.
        float hight = displaymetrics.heightPixels;
        float width = displaymetrics.widthPixels;

        int convertHighet = (int) hight, convertWidth = (int) width;

        PdfDocument document = new PdfDocument();

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth,
                convertHighet, 1).create();

        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();

        Paint paint = new Paint();
        canvas.drawPaint(paint);

        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHighet,
                true);

        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        document.finishPage(page);

        // write the document content

        String targetPdf = "/sdcard/test.pdf";
        File filePath = new File(targetPdf);

        // A write failure is logged and shown in a toast. The document is still closed and the
        // print job is still requested.
        try {
            document.writeTo(new FileOutputStream(filePath));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.context,
                    "Something wrong: " + e.toString(), Toast.LENGTH_LONG)
                    .show();
        }

        // close the document
        document.close();
        PrintDocumentAdapter pda = new PdfDocumentAdapter(
                this.context);
        PrintAttributes printAttrs = new PrintAttributes.Builder().build();
        print("Test PDF", pda, printAttrs);
    }

    /**
     * Starts PrintJobMonitorService before each submission and returns the PrintJob created by
     * PrintManager.print.
     */
    private PrintJob print(String name, PrintDocumentAdapter pda,
                           PrintAttributes attrs) {
        this.context.startService(new Intent(this.context,
                PrintJobMonitorService.class));
        return (this.mgr.print(name, pda, attrs));
    }

    /**
     * No database helper backs this fragment.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * The fragment contributes no drawer entries.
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
     * Appends one invoice row per order line with non-zero quantity to htmltext, and a matching
     * text block to product_text, numbering rows from 1. Delivered orders show delivered/ordered
     * quantity and a prorated cost; other orders show the ordered quantity and price_subtotal.
     * After the last row it adds htmlend, starts printing or sharing, and navigates back.
     */
    private void ShowProducts(Context context, Integer orderid) throws Exception {

        OEDataRow order=new TertiaryOrdersDB(context).select(orderid);
        // The order is not null-checked here, so a missing order throws to createhtml's catch and
        // nothing is printed.
        boolean check = order.hasField("d_status") && order.getString("d_status").equalsIgnoreCase("delivered");

        // orderid is bound as a parameter, and lines with product_uom_qty 0 are excluded, so the
        // delivered-quantity division below never divides by zero.
        String sql = "order_id = ?  and product_uom_qty != 0 ";
        String[] args = { "" + orderid };
        List<OEDataRow> result = new TertiaryOrderItemsDB(context).select(sql, args);

        if (result.size() > 0) {
            int sno = 1;
            for (OEDataRow iterator : result) {
                String prodcode;

                String foc_code = "";

                // Free item: its related code is the default_code of the line whose product_id
                // display value equals this line's foc_product_id. If no line matches, the code
                // stays empty; any lookup error marks it "ERR".
                if (iterator.getBoolean("foc")) {
                    // Look up the code of the product this free item belongs to
                    for (OEDataRow temp : result) {
                        try {
                            if (iterator.getM2ORecord("foc_product_id").getValue()
                                    .equalsIgnoreCase(temp.getM2ORecord("product_id").getValue())) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(temp, "product_id", "default_code");
                                break;
                            }
                        } catch (Exception e) {
                            foc_code = "ERR";
                            break;
                        }
                    }
                } else {
                    // Damaged lines take the default_code of their own foc_product_id, when one is
                    // set.
                    if (iterator.hasField("type") && iterator.getString("type").equalsIgnoreCase("damaged")) {
                        if (iterator.hasField("foc_product_id")) {
                            if (iterator.getM2ORecord("foc_product_id").getValue() != null) {
                                foc_code = OEM2ORecord.CheckMany2OneFieldData(iterator, "foc_product_id", "default_code");
                            }
                        }
                    }
                }

                // A related code is added in brackets. For example, code A12 on a free line tied
                // to B7 gives "A12 (B7)".
                if (foc_code.equalsIgnoreCase(""))
                    prodcode = OEM2ORecord.CheckMany2OneFieldData(iterator, "product_id", "default_code");
                else
                    prodcode = OEM2ORecord.CheckMany2OneFieldData(iterator, "product_id", "default_code") + " ("
                            + foc_code + ")";

                String prodname = "";

                // feature_print_product_code and feature_print_product_name pick the label. Both
                // flags give the code with its bracket, a space, then the name, e.g. "A12 (B7)
                // Soap". The name alone gives "Soap (B7)", and the code alone gives "A12 (B7)".
                if(ModulesConfig.IsInstalled("feature_print_product_code",context))
                    prodname = prodname+prodcode;
                if(ModulesConfig.IsInstalled("feature_print_product_name",context))
                {
                    if(ModulesConfig.IsInstalled("feature_print_product_code",context))
                        prodname = prodname+" "+OEM2ORecord.CheckMany2OneFieldData(iterator, "product_id", "name");
                    else
                    {
                        if (foc_code.equalsIgnoreCase(""))
                            prodname=OEM2ORecord.CheckMany2OneFieldData(iterator, "product_id", "name");
                        else
                            prodname=OEM2ORecord.CheckMany2OneFieldData(iterator, "product_id", "name")+ " ("
                                    + foc_code + ")";
                    }
                }

                // prodname replaces prodcode only when a flag is set, because with neither flag
                // prodname is still empty and the bracketed code is kept.
                if(ModulesConfig.IsInstalled("feature_print_product_name",context) || ModulesConfig.IsInstalled("feature_print_product_code",context))
                    prodcode=prodname;

                // Delivered order: quantity reads delivered/ordered plus the unit, and cost reads
                // the prorated amount, a slash, then the rounded price_total. For price_total 100
                // with 3 of 4 delivered, the cost begins with 75.
                if(check)
                {
                    String tableRow = "<tr>\n" +
                            "            <td class=\"no\">" + sno + "</td>\n" +
                            "            <td class=\"desc\">" + prodcode + "</td>\n" +
                            "             <td class=\"qty\">" + iterator.getInt("qty_delivered") +"/"+ iterator.getInt("product_uom_qty")+" "
                            + OEM2ORecord.CheckMany2OneFieldData(iterator, "product_uom") + "</td>\n" +
                            "            <td class=\"unit\">" + TertiaryProductSelector.roundFloat( iterator.getFloat("price_unit")) + "</td>     \n" +
                            "            <td class=\"total\">" + MathHelper.roundFloat(iterator.getFloat("price_total"))*iterator.getInt("qty_delivered")/iterator.getInt("product_uom_qty") +"/"+ TertiaryProductSelector.roundFloat( iterator.getFloat("price_total"))+ "</td>\n" +
                            "          </tr>";
                    htmltext = htmltext.concat(tableRow);
                    product_text = product_text.concat("\nProduct : " + prodcode + "\nQty :  " +iterator.getInt("qty_delivered")+"/"
                            + iterator.getInt("product_uom_qty") + " "
                            + OEM2ORecord.CheckMany2OneFieldData(iterator, "product_uom") + "\nUnit Price : "
                            + TertiaryProductSelector.roundFloat(iterator.getFloat("price_unit")) + "\nPrice : "
                            + MathHelper.roundFloat(iterator.getFloat("price_total"))*iterator.getInt("qty_delivered")/iterator.getInt("product_uom_qty") +"/"+
                            TertiaryProductSelector.roundFloat(iterator.getFloat("price_total"))+ "\n");
                }
                else
                {
                    // Undelivered order: the table shows ordered quantity and price_subtotal,
                    // while the text block below uses price_total for its price.
                    String tableRow = "<tr>\n" +
                            "            <td class=\"no\">" + sno + "</td>\n" +
                            "            <td class=\"desc\">" + prodcode + "</td>\n" +
                            "             <td class=\"qty\">" + iterator.getInt("product_uom_qty") + " "
                            + OEM2ORecord.CheckMany2OneFieldData(iterator, "product_uom") + "</td>\n" +
                            "            <td class=\"unit\">" + TertiaryProductSelector.roundFloat(iterator.getFloat("price_unit")) + "</td>     \n" +
                            "            <td class=\"total\">" + TertiaryProductSelector.roundFloat(iterator.getFloat("price_subtotal")) + "</td>\n" +
                            "          </tr>";
                    htmltext = htmltext.concat(tableRow);

                    product_text = product_text.concat("\nProduct : " + prodcode + "\nQty :  " + iterator.getInt("product_uom_qty") + " "
                            + OEM2ORecord.CheckMany2OneFieldData(iterator, "product_uom") + "\nUnit Price : "
                            + TertiaryProductSelector.roundFloat(iterator.getFloat("price_unit")) + "\nPrice : "
                            + TertiaryProductSelector.roundFloat(iterator.getFloat("price_total")) + "\n");
                }


                // HSN, when the column exists, is added only to the text version, on its own line
                // after the line's price.
                if (iterator.hasField("hsn")) {
                    try {
                        product_text = product_text.concat(iterator.getString("hsn") + "\n");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sno++;
            }
            // sno ends at result.size() + 1 after the loop, so this branch runs for every
            // non-empty result. htmlend closes the page, printWebPage loads it, and onBackPressed
            // on scope.main() leaves the preview; the print itself starts later from
            // onPageFinished.
            if (sno == result.size() + 1) {
                htmltext = htmltext.concat(htmlend);
                printWebPage();
                scope.main().onBackPressed();
            }

        } else {
            // With no matching lines, htmlend is never appended and nothing is printed or shared.
            TextView tv = new TextView(this.context);
            tv.setText("NO ITEMS");
            tv.setTextSize(16.0f);
            tv.setPadding(5, 5, 5, 5);
            tv.setTypeface(null, Typeface.BOLD);
        }
    }
}
