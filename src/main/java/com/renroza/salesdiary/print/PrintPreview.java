/*
 * Builds a printable tax invoice for one sales order as an HTML page, then either sends it to the
 * Android print service or shares a plain-text version of the same invoice. The constructor
 * receives the order totals, the tax and discount maps and the retailer details. When the view is
 * created, createhtml reads the seller's header data from local tables, writes the top of the page
 * into htmltext and the totals and footer into htmlend, and then calls ShowProducts. ShowProducts
 * appends one table row per order line, joins the two halves and calls printWebPage. Almost all
 * state passes through instance fields, so createhtml must fill them before ShowProducts and the
 * print or share path read them.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.combo_cart.ComboCartObject;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fragment holds every invoice field. createhtml fills them once, and ShowProducts and
 * prepPrintWebView then read them. Nothing here resets them, so one instance serves one invoice.
 */
public class PrintPreview extends BaseFragment {
    String name;
    /**
     * email through pin start as empty strings. If the source row lacks a field, the header then
     * prints nothing for it instead of the word null.
     */
    String email = "";
    String phone = "";
    String website = "";
    String street = "";
    String street2 = "";
    String city = "";
    String pin = "";
    /**
     * gstn and fssai start as null. Both the HTML path and the text path test for null and for
     * empty before printing them.
     */
    String gstn;
    String fssai;
    /**
     * The three license strings are compared against both "" and the literal text "null" before
     * they are printed. That is why they must start non-null.
     */
    String license = "";
    String license2 = "";
    String license3 = "";
    String ordermid;
    ArrayList<Products> productList;
    Date time;
    String salesman;
    String partner_name;
    /**
     * htmltext collects the page head and then the product rows. htmlend holds the closing tbody,
     * the totals table and the footer. ShowProducts appends htmlend to htmltext only after the
     * last row.
     */
    String htmltext;
    String htmlend;
    double taxpercent;
    Context context;
    /**
     * The print manager is fetched in the constructor and used only by print. A null context
     * therefore fails at construction time, not at print time.
     */
    private PrintManager mgr = null;
    String total;
    String subtotal;
    /**
     * Because the map is a TreeMap, the tax rows come out sorted by tax name in both the HTML and
     * the shared text. The constructor replaces this empty default with the caller's map.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    String invoicenumber;
    String retailergst;
    int distid;
    Bitmap bitmap;
    String orderno;
    /**
     * Each of these holds the badge markup for one license once it is non-empty. They stay "" when
     * the matching license is blank.
     */
    String htmllicense = "";
    String htmllicense2 = "";
    String htmllicense3 = "";
    String retaileraddress;
    /**
     * Grows by one plain-text block per order line inside ShowProducts. The share text inserts it
     * between the header and the totals.
     */
    String product_text = "";
    /**
     * Stays null until createhtml loads the distributor for distid. Later steps that read the
     * supplier's name and GST id use this row.
     */
    OEDataRow distributorRow = null;
    LinearLayout printlayout;
    String routename;
    View mView;
    /**
     * Created lazily by getWebView and reused, so a print reuses one WebView instead of building a
     * new one each time.
     */
    WebView browser;
    /**
     * The value "share" (compared ignoring case) picks the plain-text share path. Any other value
     * prints the HTML page.
     */
    String type;
    /**
     * Named discounts, keyed by label. Only entries whose rounded amount is above zero get a row,
     * shown as a negative figure.
     */
    TreeMap<String, Double> discount = new TreeMap<>();
    /**
     * A separate discount amount. It gets its own Discount row only when it is greater than zero.
     */
    double vps_discount;

    LinearLayout productslayout;

    /**
     * The constructor stores the invoice inputs unchanged and fetches the PrintManager at once, so
     * context must be non-null here. The taxes and discounts passed in replace the empty default
     * maps, and both the HTML totals and the shared text iterate them later.
     */
    public PrintPreview(ArrayList<Products> _productList, String salesman, String partner_name, Date time, String ordermid, double saletaxpercent, Context context,
                        String type, String total, String subtotal, TreeMap<String, Double> taxes, String invoicenumber, String retailergst, int distid,
                        String orderno, String routename, String retaileraddress, TreeMap<String, Double> discounts, double vps_discount) {
        this.productList = _productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.time = time;
        this.ordermid = ordermid;
        this.taxpercent = saletaxpercent;
        this.context = context;
        this.type = type;
        this.total = total;
        this.subtotal = subtotal;
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distid;
        this.orderno = orderno;
        this.routename = routename;
        this.retaileraddress = retaileraddress;
        mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discounts;
        this.vps_discount = vps_discount;
    }

    /**
     * Draws the view onto a new ARGB_8888 bitmap of the given size, which takes four bytes per
     * pixel. The view is drawn at its current layout, and anything outside width by height is
     * clipped.
     */
    public static Bitmap loadBitmapFromView(View view, int width, int height) {
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);

        WebView webview = mView.findViewById(R.id.webview);
        createhtml();

        return mView;
    }


    /**
     * Gathers the seller, the logo, the totals and the footer, and builds both halves of the HTML.
     * It then hands off to ShowProducts for the rows and the final print. Each lookup sits in its
     * own try block, so a failed read leaves that part at its default and the rest of the invoice
     * still builds.
     */
    private void createhtml() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Stays "" if any step of the logo load fails. The header then leaves out the img tag
        // entirely instead of embedding a broken image.
        String encodedbase64 = "";
        try {

            // The logo comes from the partner linked to the first company row. If there is no
            // company row, get(0) throws and only the logo is skipped.
            ResCompanyDB resCompanyDB = new ResCompanyDB(context);
            List<OEDataRow> companies = resCompanyDB.select();
            OEDataRow company = companies.get(0);
            SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow partner = supplierDB.select(company.getM2ORecord("partner_id").getID());
            String imageData = partner.getString("image");
            Bitmap imbit = Base64Helper.getBitmapImage(context, imageData);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // PNG is lossless, so the quality value of 80 has no effect. The bytes are then
            // Base64-encoded so they can sit in a data URI in the header.
            imbit.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] byteArray = baos.toByteArray();

            encodedbase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed lookup leaves distributorRow null. The feature_print_distributor branch and the
        // supplier lines both read that row later.
        try {
            DistributorDB distributorDB = new DistributorDB(context);
            OEDataRow distributor = distributorDB.select(distid);
            distributorRow = distributor;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is the default footer text. The company partner's statutory_messages or the
        // distributor's print_text can replace it, and it is inserted near the end as plain text.
        String x = "        <div style=\"background-color:#F8F8F8; padding:5px;\">\n" +
                "         <div id=\"invoice\">\n" +
                "      <div style=\"text-align: left; font-size: 0.75em;\">E. & OE.</div>\n" +
                "\n" +
                "    </div>\n" +
                "          <div  style=\"margin-right:400px;font-size: 0.75em;\">I/We hereby certify that food/foods mentioned in this invoice is/are warranted to be of the nature and quality which it /these purpose/purport to be</div>\n" +
                "          <div style=\"text-align: center;margin-top:20px;font-size: 0.75em;\">This is a computer generated invoice. No signature required.</div>\n" +
                "        </div>\n\n"
                ;

        try {

            OrdersDB orm = new OrdersDB(context);
            OEDataRow order = orm.select(ordermid);

            // Three sources can supply the seller header. Without the distributor-print module, an
            // order that has inv_supplier_id uses the distributor, its linked supplier, or a
            // distributor contact. Other orders use the company's own partner. With the module
            // installed, the header uses distributorRow.
            if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                if (order.hasField("inv_supplier_id")) {
                    OEDataRow dummy = null;
                    DistributorDB distO = new DistributorDB(context);
                    OEDataRow dist = null;
                    try {
                        dist = distO.select(distid);
                        // For van sales, the header uses the supplier linked to the distributor
                        // instead of the distributor row itself.
                        if (ModulesConfig.IsInstalled("role_vansales", context)) {
                            SupplierDB suppO = new SupplierDB(context);
                            dummy = suppO.select(dist.getM2ORecord("supplier_id").getID());
                        } else {
                            dummy = dist;
                        }

                        // If the order names an invoice supplier other than distid, the header
                        // uses that distributor contact. This overrides both choices above.
                        if (order.hasField("inv_supplier_id")) {
                            if (!order.getInt("inv_supplier_id").equals(distid)) {
                                DistributorContactDB distcontact = new DistributorContactDB(context);
                                dummy = distcontact.select(order.getInt("inv_supplier_id"));
                            }
                        }
                        // dummy can only be null if no lookup replaced it. In that case the header
                        // keeps the distributor row loaded for distid.
                        if (dummy != null)
                            dist = dummy;
                        // Both branches copy the field unchanged, so the street is used as stored
                        // whether or not it contains a comma.
                        if (dist.hasField("street")) {
                            if (dist.getString("street").contains(",")) {
                                street = dist.getString("street");
                            } else {
                                street = dist.getString("street");
                            }
                        }
                        if (dist.hasField("street2")) {
                            if (dist.getString("street2").contains(",")) {
                                street2 = dist.getString("street2");
                            } else {
                                street2 = dist.getString("street2");
                            }
                        }
                        if (dist.hasField("city")) {
                            city = dist.getString("city");
                        }
                        if (dist.hasField("name")) {
                            name = dist.getString("name");
                        }

                        // The mobile number wins over the landline when the row has both fields.
                        if (dist.hasField("mobile")) {
                            phone = dist.getString("mobile");
                        } else if (dist.hasField("phone")) {
                            phone = dist.getString("phone");
                        }
                        if (dist.hasField("email")) {
                            email = dist.getString("email");
                        }
                        if (dist.hasField("fssai")) {
                            fssai = dist.getString("fssai");
                        }
                        if (dist.hasField("license")) {
                            license = dist.getString("license");
                        }
                        if (dist.hasField("license2")) {
                            license2 = dist.getString("license2");
                        }

                        if (dist.hasField("license3")) {
                            license3 = dist.getString("license3");
                        }
                        if (dist.hasField("gst_id")) {
                            // The GST id is upper-cased only on this path. The company and
                            // distributor paths keep it as stored.
                            gstn = dist.getString("gst_id").toUpperCase();
                        }
                        if (dist.hasField("zip")) {
                            pin = dist.getString("zip");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // This is the header from the company's own partner record. Fields are copied
                    // only when present and non-null, so the empty defaults remain otherwise.
                    try {

                        ResCompanyDB resCompanyDB = new ResCompanyDB(context);
                        List<OEDataRow> companies = resCompanyDB.select();
                        OEDataRow company = companies.get(0);
                        SupplierDB supplierDB = new SupplierDB(context);
                        OEDataRow partner = supplierDB.select(company.getM2ORecord("partner_id").getID());
                        if (partner.hasField("email")) {
                            if (partner.get("email") != null)
                                email = partner.getString("email");
                        }
                        if (partner.hasField("phone")) {
                            if (partner.get("phone") != null)
                                phone = partner.getString("phone");
                        }
                        // This falls back to mobile when phone is null, empty, or the literal text
                        // "null". For example, a phone stored as "null" and a mobile present gives
                        // the mobile number.
                        if (phone == null || phone.equalsIgnoreCase("")
                                || this.phone.equalsIgnoreCase("null")) {
                            if ((partner.hasField("mobile")) && partner.get("mobile") != null) {
                                phone = partner.getString("mobile");
                            }
                        }

                        // The partner's statutory messages replace the default footer text in x.
                        if (partner.hasField("statutory_messages")) {
                            x = partner.getString("statutory_messages");
                        }

                        if (partner.hasField("license")) {
                            license = partner.getString("license");
                        }
                        if (partner.hasField("license2")) {
                            license2 = partner.getString("license2");
                        }

                        if (partner.hasField("license3")) {
                            license3 = partner.getString("license3");
                        }
                        if (partner.hasField("statutory_messages")) {
                            x = partner.getString("statutory_messages");
                        }

                        if (partner.hasField("statutory_messages")) {
                            x = partner.getString("statutory_messages");
                        }

                        if ((partner.hasField("street") && partner.get("street") != null)) {
                            street = partner.getString("street");
                        }
                        if (partner.hasField("street2") && partner.get("street2") != null) {
                            street2 = partner.getString("street2");
                        }
                        if (partner.hasField("city") && partner.get("city") != null) {
                            city = partner.getString("city");
                        }
                        if (partner.hasField("zip") && partner.get("zip") != null) {
                            pin = partner.getString("zip");
                        }
                        // display_name is preferred. Without it, name is read directly.
                        if (partner.hasField("display_name") && partner.get("display_name") != null) {
                            name = partner.getString("display_name");
                        } else {
                            name = partner.getString("name");
                        }

                        if (partner.hasField("gst_id") && partner.get("gst_id") != null) {
                            gstn = partner.getString("gst_id");
                        }
                        if (partner.hasField("fssai") && partner.get("fssai") != null) {
                            fssai = partner.getString("fssai");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // This branch uses the distributor row loaded above. If that row is null, the
                // outer catch leaves every header field at its default.
                if (distributorRow.hasField("email")) {
                    if (distributorRow.get("email") != null)
                        email = distributorRow.getString("email");
                }
                if (distributorRow.hasField("phone")) {
                    if (distributorRow.get("phone") != null)
                        phone = distributorRow.getString("phone");
                }
                // The distributor's own print text replaces the default footer.
                if (distributorRow.hasField("print_text")) {
                    x = distributorRow.getString("print_text");
                }
                if (phone == null || phone.equalsIgnoreCase("") || phone.equalsIgnoreCase("null")) {
                    if ((distributorRow.hasField("mobile")) && distributorRow.get("mobile") != null) {
                        phone = distributorRow.getString("mobile");
                    }
                }
                if (distributorRow.hasField("license")) {
                    license = distributorRow.getString("license");
                }
                if (distributorRow.hasField("license2")) {
                    license2 = distributorRow.getString("license2");
                }

                if (distributorRow.hasField("license3")) {
                    license3 = distributorRow.getString("license3");
                }
                if ((distributorRow.hasField("street") && distributorRow.get("street") != null)) {
                    street = distributorRow.getString("street");
                }
                if (distributorRow.hasField("street2") && distributorRow.get("street2") != null) {
                    street2 = distributorRow.getString("street2");
                }
                if (distributorRow.hasField("city") && distributorRow.get("city") != null) {
                    city = distributorRow.getString("city");
                }
                if (distributorRow.hasField("zip") && distributorRow.get("zip") != null) {
                    pin = distributorRow.getString("zip");
                }
                if (distributorRow.hasField("name") && distributorRow.get("name") != null) {
                    name = distributorRow.getString("name");
                }
                // gstn and fssai are forced to "" when absent, so the badge checks below skip them
                // instead of printing a stale value.
                if (distributorRow.hasField("gst_id") && distributorRow.get("gst_id") != null) {
                    gstn = distributorRow.getString("gst_id");
                } else {
                    gstn = "";
                }
                if (distributorRow.hasField("fssai") && distributorRow.get("fssai") != null) {
                    fssai = distributorRow.getString("fssai");
                } else {
                    fssai = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // split the retailer address after its second comma; both parts stay empty otherwise
        int count1 = 0, i = 0;
        String addr1start = "", addr2start = "";
        try {
            // The loop counts commas and cuts right after the second one. For example, "Shop 1,
            // Main Rd, Town" gives "Shop 1, Main Rd," and " Town". A null address throws inside
            // the try and leaves both parts empty.
            while (i < retaileraddress.length()) {
                if (retaileraddress.charAt(i) == ',')
                    ++count1;
                if (count1 == 2) {
                    addr1start = retaileraddress.substring(0, i + 1);
                    addr2start = retaileraddress.substring(i + 1);
                    break;
                }
                ++i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The format is day/month/year with 12-hour time and an AM/PM marker. The share text uses
        // the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:mm a");

        // The page head carries the invoice number, the order number under the configured label,
        // the date and the optional logo. Then come the upper-cased seller name, the inline
        // stylesheet, and the address line with small embedded icons before the mobile and email
        // values. The second company div is left open for the badges that follow.
        htmltext = "<!DOCTYPE html>\n" +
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
                "      <div style=\"font-size: 0.75em\"><b>INVOICE NO : " + invoicenumber +
                "</b></div>\n" +
                "      <div  style=\"font-size: 0.75em\">" + LabelConfigModel.SecondaryNewOrder + " No : " + orderno + " </div>\n" +
                "      <div  style=\"font-size: 0.75em\">Date : " + sdf.format(time) + "</div>\n\n" +
                "    </div>\n\n" +
                "    <div class=\"clearfix\" style=\"text-align: center\">\n" +
                "      <div id=\"logo\">\n" + (encodedbase64.equalsIgnoreCase("") ? "" : "         <img src=\"data:image/png ;base64," + encodedbase64 + "\" />") + "" +
                "      </div>\n\n" +
                "      <div id=\"taxinvoice\">\n" +
                "        <p class=\"roundblack\" ><b>TAX INVOICE</b></p>\n" +
                "        <div style=\"color:#3B6C87; margin-top:7px;font-size:1.3em\"><b> " + name.toUpperCase() + "</b>\n" +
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
                "  height: 40px;\n" +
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
                "      <p>" + street + street2 + ", " + city + "-" + pin + "" +
                "        <p>\n" +
                "          <p><img style =\"margin-right:3px\"  src=\"data:image/png ;base64,iVBORw0KGgoAAAANSUhEUgAAACIAAAAiCAYAAAA6RwvCAAABS2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4KPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDAgNzkuMTYwNDUxLCAyMDE3LzA1LzA2LTAxOjA4OjIxICAgICAgICAiPgogPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIi8+CiA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgo8P3hwYWNrZXQgZW5kPSJyIj8+LUNEtwAAAeFJREFUWIXNlstx2zAQhj9xUoBKUCowXYGVCiyfcNmZiBXYrMDjCiJXIHlmLzglHYgluIOoBKYDHwDOcGQQfEig819IEFjy42IfWNCSWM2BJfPopEZOzWDRAvgNrGaCaFQBD2qkzsTqEjh+AQTA2n+bDNgw33aElIvVPONrPHGu5beEL9/56xrI+xanAjmokbIZ+DjMgXtgSyAUUoG8tAdqpMZlSCVW/wHP5wZZAoiqXR+GKgXI6xSja4Oc1Mif/wHkbcCauzlA7n2GxBRM5WuD5MDR965PijXVFMEag/nZZZQCBNxfh/58MzdIpUaq9gOxuiXS11KA1EAReP4YM0oB8nBeWcXqEz2NbwxIDbz3rCkCW7Ii0FumgJyAEviuRm79fQiyUCOHwNyeAQevWPetgNfzkq1GdmL1BtfOwXmpUCOfvCVW97jzSK+6QEo1suuYQ40U3uVvHV5osmQbmhsD0hcLqJEfXXNi9RfwNBQiBrLGbc0o+T6zJ1K4utQVrDcTIDbA3ykQEPfIUIAVzguDbULq8siyq4O2ADZi9YjzwkUQEE/fR7Fa4mrAyl9z3MHm4g+PAdkyIv0uVaruO1oZMOmwe0XVwHvmS/NL3+qEKtVIvWhGYnVNgiDs0aE5MnwAdg2J0tZvLNcAAAAASUVORK5CYII=\" width=\"10\" height=\"10\">Mobile: " + phone + " <img style =\"margin-right:3px; margin-left:5px\" src=\"data:image/png ;base64,iVBORw0KGgoAAAANSUhEUgAAACYAAAAdCAYAAADGgB7AAAABS2lUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4KPHg6eG1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDAgNzkuMTYwNDUxLCAyMDE3LzA1LzA2LTAxOjA4OjIxICAgICAgICAiPgogPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4KICA8cmRmOkRlc2NyaXB0aW9uIHJkZjphYm91dD0iIi8+CiA8L3JkZjpSREY+CjwveDp4bXBtZXRhPgo8P3hwYWNrZXQgZW5kPSJyIj8+LUNEtwAAAfBJREFUWIXNl81x4kAQRh8qB6AQcAYQASKClU+69GHJgI0AFAE4gvWhL3MyGViOwMpgCUEh7KF7tlQqsMzPWvqqVJSg1fOqv57WMAGQoFNgA8z8GkK1X6UWcpxI0BT4A6QDAXXVAI8JVqmxQIGxbBKGs+4zzZKhCc4pwTwdm5oEKLHdMBbVQJloITWwBF6G5QHgACy1kHrS/laC/gR2DLNLf2kh+3gzkaBroPLKIUFnwG++b7cegafO+nkC/AA+HJBvtvYAzFtQa+ADWDy0gnYSdAGstJAGWEnQd/6PtQ1m3YsDpZhLeQzozrEcq14G4A/Oue+urbEGj1AzrEp5O+jUgJ0CbxJ063BHLWQO7E/EXqq9Q0Xrtg417QZOJOgbkJ1JVGHWHj1RjpX8Umsbz3PwPCnw+tm6fa+kDLM2B/DEjw78VVVYg0eoHDvNnIMCTlvZVQq8StCdwzVayBJ7Y/Sp1EKWrYrvsEr1VrzPyq5qzJLYIxlm7bQTd/S4yuMunY3VpWBg/fIUF/WFt8DCb9+1kG3rt2v68iqwqD1m1cnTiTf4Blhfkbt66I85qzWQS9ASOERAB8q5cTDfUrGuKv+8S65bKtZVdsdcXxoXg2jUYKM98z8PTXFCz4kPyhXjqFx82Vf/zvw+f4b+81vHefgX9L/K2HhCj1IAAAAASUVORK5CYII=\" width=\"10\" height=\"8\"> Email: " + email +
                "</p>\n" +
                "    </div>\n" +
                "    <div id=\"company\" style=\"margin-top: 20px\">\n" +
                "";

        // With feature_hide_tax installed, the seller GST badge is left out. The FSSAI and license
        // badges are not affected.
        if (!ModulesConfig.IsInstalled("feature_hide_tax", getActivity())) {
            if (gstn != null && !gstn.equalsIgnoreCase(""))
                htmltext += "      <p class=\"roundblue\" style=\"font-size: 0.75em\">GST/Tax ID : " + gstn + "</p>\n";
        }
        if (fssai != null && !fssai.equalsIgnoreCase(""))
            htmltext += "      <p class=\"roundblue\" style=\"font-size: 0.75em\">FSSAI : " + fssai + "</p>\n";
        // Each license badge is written only when the value is neither empty nor the literal text
        // "null". The markup is kept in its own field as well as appended.
        if (!license.equalsIgnoreCase("") && !license.equalsIgnoreCase("null")) {
            htmllicense = "      <p class=\"roundblue\" style=\"font-size: 0.75em\">" + license + "</p>\n";
            htmltext += htmllicense;
        }
        if (!license2.equalsIgnoreCase("") && !license2.equalsIgnoreCase("null")) {
            htmllicense2 = "      <p class=\"roundblue\" style=\"font-size: 0.75em\">" + license2 + "</p>\n";
            htmltext += htmllicense2;
        }
        if (!license3.equalsIgnoreCase("") && !license3.equalsIgnoreCase("null")) {
            htmllicense3 = "      <p class=\"roundblue\" style=\"font-size: 0.75em\">" + license3 + "</p>\n";
            htmltext += htmllicense3;
        }
        // This closes the badge div and opens the block that carries the route and, when
        // applicable, the supplier.
        String temp = "    </div>\n" +
                "    <hr class=\"bluelinemedium\" style=\"margin-top: 20px\">\n" +
                "\n" +
                "    <div>\n" +
                "\n" +
                "     <div id=\"invoice\" style=\"text-align:left\">\n" +
                "        <div  style=\"font-size: 0.75em\"><b style=\"color:#3B6C87;\">Route :</b> " + routename + " </div>\n";
        htmltext += temp;

        // Supplier lines appear only without the distributor-print module, because with it the
        // header above already shows the distributor. The GST line prints whenever the field
        // exists, even if it is empty.
        if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
            temp = " <div  style=\"font-size: 0.75em;margin-top:3px\"><b style=\"color:#3B6C87;\">Supplier :</b> " + distributorRow.getString("name") + " </div>\n";
            htmltext += temp;
            if (distributorRow.hasField("gst_id")) {
                temp = " <div  style=\"font-size: 0.75em;margin-top:3px\"><b style=\"color:#3B6C87;\">GST/Tax ID :</b> " + distributorRow.getString("gst_id") + " </div>\n";
                htmltext += temp;
            }
        }
        // This adds the retailer name, the address split at its second comma, the retailer GST and
        // the table header. It leaves tbody open, so ShowProducts must append the rows before
        // htmlend is added.
        temp = "  </div>\n" +
                "\n" +
                "      <h4 style=\"color:#3B6C87;margin-bottom:2px; margin-top:4px\">" + partner_name + "</h4>\n" +
                "    </div>\n" +
                "     <div id=\"company\"  style=\"font-size: 0.75em;text-align:left\">\n" +
                "    <p>" + addr1start + "\n" +
                "      <p>\n" +
                "        <p > " + addr2start + "</p>\n" +
                "    <h4 > <b style=\"color:#3B6C87;\">GST/Tax ID : </b>" + retailergst + "</div>\n" +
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
        htmltext += temp;
        // htmlend opens with the closing tbody and table tags, so it is only valid once every
        // product row has been appended.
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

        // The figure is rounded to two places, and the minus sign is added as text, not computed.
        if(vps_discount > 0){
            temp = "<tr>\n" +
                    "            <th>Discount</th>\n" +
                    "            <td>-" + MathHelper.round(vps_discount, 2) + "</td>\n" +
                    "          </tr>";
            htmlend += temp;
        }

        // Named discounts follow. An entry is listed only if its rounded value is above zero, and
        // it is printed with a leading minus.
        for (Map.Entry<String, Double> entry : discount.entrySet()) {
            String taxname = entry.getKey();
            double amount = MathHelper.round(entry.getValue(), 2);
            if (amount > 0) {
                temp = "<tr>\n" +
                        "            <th>" + taxname + "</th>\n" +
                        "            <td>-" + amount + "</td>\n" +
                        "          </tr>";
                htmlend += temp;
            }
        }

        // Tax rows skip only a rounded zero, so negative tax amounts are still printed.
        for (Map.Entry<String, Double> entry : taxes.entrySet()) {
            String taxname = entry.getKey();
            double amount = MathHelper.round(entry.getValue(), 2);
            if (amount != 0) {
                temp = "<tr>\n" +
                        "            <th>" + taxname + "</th>\n" +
                        "            <td>" + amount + "</td>\n" +
                        "          </tr>";
                htmlend += temp;
            }
        }
        // amount stays "" unless the order is delivered. The TOTAL cell then shows only the
        // passed-in total.
        String amount = "";
        try {
            OrdersDB db = new OrdersDB(context);
            OEDataRow orderRow = db.select(ordermid);

            if ((orderRow != null) && (orderRow.hasField("d_status")
                    && orderRow.getString("d_status").equalsIgnoreCase("delivered"))) {
                double totaldelivered = 0;
                List<OEDataRow> orderlines = new ArrayList<>();
                OrderItemDB orm = new OrderItemDB(context);
                // This fetches every line of the order by its numeric id, including lines whose
                // ordered quantity is zero.
                orderlines = orm.selectRaw("order_id = " + orderRow.getInt("id"));

                for (OEDataRow record : orderlines) {
                    // Skipping lines with a zero ordered quantity avoids dividing by zero in the
                    // pro-rata step below.
                    if (record.getInt("product_uom_qty") == 0)
                        continue;
                    // Each line adds its rounded price_total scaled by delivered over ordered. For
                    // example, a total of 100 with 3 of 4 delivered adds 75.
                    totaldelivered += ((MathHelper.roundFloat(record.getFloat("price_total"))
                            * record.getInt("qty_delivered")) / record.getInt("product_uom_qty"));
                }
                // The delivered sum gets a trailing slash so that the TOTAL cell reads
                // delivered/ordered.
                amount = MathHelper.round(totaldelivered, 2) + "/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The total row, the thanks line, the footer text and a fixed branding block complete the
        // page. Html.fromHtml(x).toString() strips any markup from the footer, so it appears as
        // plain text inside the body.
        temp = "           <tr style=\"color:#3b6c87\">\n" +
                "                <th ><b >TOTAL</b></th>\n" +
                "            <td><b>" + amount + total + " </b></td>\n" +
                "          </tr>\n" +
                "        </table>\n" +
                "   \n" +
                "        <div style=\"margin-top:5px;font-size: 0.75em;color: #5ca9a4\">Thank you for your Business!</div>\n" +
                "    \n" +
                "    <div style = \"clear:both;\"></div>\n\n" +
                "" + Html.fromHtml(x).toString() +
                "" +
                "          <hr class=\"blueline\">\n          " +
                "\n          " +
                "<div id=\"invoice\">\n" +
                "      <div style=\"font-size:0.75em\"><i>https://invoice-vendor.example</i></div>\n" +
                "\n" +
                "    </div>" +
                "\n" +
                "<div class=\"clearfix\" style=\"text-align: center\">\n" +
                "    <div>\n" +

                "      <div  id=\"logo\">\n" +
                "         <img style =\"height:25px\" src=\"data:image/png ;base64," +
                "" +
                "iVBORw0KGgoAAAANSUhEUgAAAIAAAAAgCAYAAADaInAlAAAABHNCSVQICAgIfAhkiAAAAAlwSFlzAAALEgAACxIB0t1+/AAAABx0RVh0U29mdHdhcmUAQWRvYmUgRmlyZXdvcmtzIENTNui8sowAAAruSURBVHic7Zt7kBXFFcZ/u4ALCsggSAw+mEERMIo6KmoqMRotSUSFstQYH4XmxEcVGhNjwJQxBhDRKCqJMUpj8BGjxoiiRERNqYWKkhFEdFVghiDiE1txeS+7+eP0cGdn7929K7BUwn5Vt+5MP093nz79ndP3VtTX19OGHReV21uANmxftCnADo72La3gGTMGGAnsBDwN3GJFZm9twdrQOqgolwN4xnQG7gZOAapcch3wKTAdGGdFlm0LIduw7dCSI+B24HQKi5/W7wX8FFjgGfODrShbG1oBZVkAz5hdgeVA52aK1gHHWZEXtoJsbWgFlKsA3YH3gZ3LaPNjoL8V+WILZWsRgtDfhQKnWRdHyfrW7P9/FeWSwM+BecC3yyjbCxgFXFWqQBD6PjAQ6AGsAZYBb8dR8lWZ8hTDdOAw9zwR+N0WtNUs3KaoArI7qMK9f2VFVjdR9wwgAG6yIrXbUs7mUJYCWBE8Y64EXi6z3Qs8Y8ZYkbXZxCD0DwF+DxxLY/6xMgj9WcAfgTlxlNSV2VeKXYGu7rkcS7WleAQ4hhI8yjNmPnAnMNmKbMpl34XK+xCQbEshm0PZJNCKvIJ6ALaM4rsDYTYhCP3BwCvA90v0uxtwFvAS8N1y5cogO8ktVZ6vgx7AImAYMNx9hqFEeRRq2e4Aqj1jBuXqngtcCvynFeRsEi2KA1iRJzxjDgJGA+egWlwK/YHZAEHoV6BeRNaDeB41/XuiypK2FQOvtkSu7YT2wAor8niJ/Bs9Y44BHgZe9Yw5zIosBJ3H1hKyObQ4EGRFlgMjPWPGAhOAESWKdsk870NDi3BXHCUXpS9B6HdHrcto4I44StZm8noCxwOHo8pSiRLSZ+MomVGOzEHot0d353dQjlIDzAemxVHyQa5sZ+BslO90A75A+c/MOEqqM0XraWb+rMgLnjGHAguBaZ4xA63IRs+YgYBnRV7KlveM6Qfsi3KJ2IpUZ/J6obxpjhVZ6xnTBTgYWArsD1RbkQZjydStwFnVvIdWcgCeMQcDpwLzrMj0IoP7GDjfM6YdatLyyHoBu+TyGliOOEo+B6YGoX8f7ngIQr8K+ANwJoWzPYvLg9CfCZwWR8maUuMIQv9INIA1oEj2+CD0L4+j5G5X9kCUTPbJlTsXmBiE/r3tVq4csWjpqrJv0KzIB54xI4DHgPOAKcB44ARgF8+YDqhyjgP6AevQdWnvGTMH+LEVSYAfunF8wzPmPJQrtUf51GTgQ+DoEmKcCDwFXKM6V2C8IOPNxwMAAAAASUVORK5CYII=\" />\n" +
                "      </div>\n" +
                "\n" +
                "      <div id=\"notices\">\n" +
                "        <div class=notice style=\"font-size:0.75em\"><b><i>Sell With Precision, Manage with Insight</div>\n" +
                "      </div>\n        </div>\n" +
                "  </main>\n" +
                "  </body>\n" +
                "</html>";
        htmlend += temp;
        // ShowProducts appends the rows and triggers the print. If it throws, the page is built
        // but never printed or shared.
        try {
            ShowProducts(context, ordermid);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pads str to at least n characters with c, on the left when paddingLeft is true. For example,
     * "12.5", 13 and a space on the left give nine spaces then "12.5". A null str yields n copies
     * of c. A string of n or more characters is returned unchanged.
     */
    public static String paddingString(String str, int n, char c, boolean paddingLeft) {
        String paddedString;
        if (str == null) {
            StringBuffer stringBuffer = new StringBuffer();
            char[] charArray = new char[n];
            Arrays.fill(charArray, c);
            if (paddingLeft) {
                stringBuffer.insert(0, charArray);
            } else {
                stringBuffer.append(charArray);
            }
            paddedString = stringBuffer.toString();
        } else {
            // strLength is the number of pad characters needed. For example, n = 13 with a
            // five-character string needs 8.
            int strLength = n - str.length();
            if (strLength <= 0) {
                paddedString = str;
            } else {
                StringBuffer stringBuffer = new StringBuffer(str);
                char[] charArray = new char[strLength];
                Arrays.fill(charArray, c);
                if (paddingLeft) {
                    stringBuffer.insert(0, charArray);
                } else {
                    stringBuffer.append(charArray);
                }
                paddedString = stringBuffer.toString();
            }
        }
        return paddedString;
    }

    /**
     * prepPrintWebView runs before the load, so the print callback is in place when loading
     * finishes. On the share path, the same HTML is still loaded, but no client is set to print
     * it.
     */
    private void printWebPage() {
        WebView webView = prepPrintWebView("TAX INVOICE");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /**
     * On the share path, this builds and sends the plain-text invoice. Otherwise it attaches a
     * client that prints once the page finishes loading. Either way it returns the shared WebView
     * for the caller to load.
     */
    private WebView prepPrintWebView(final String docname) {
        WebView webView = getWebView();
        // The share text reuses the header fields that createhtml filled and the product_text that
        // ShowProducts built. It must therefore run after both.
        if (type.equalsIgnoreCase("share")) {
            try {
                StringBuilder text = new StringBuilder();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:mm a");

                text.append("\n------------------------------------------\n");
                text.append("              TAX INVOICE");
                text.append("\n------------------------------------------\n");
                text.append("Date     : " + sdf.format(time) + "\n");
                text.append(LabelConfigModel.SecondaryNewOrder + " No : " + orderno + "\n");
                // The invoice number line is written only when the number is present and
                // non-empty.
                if (invoicenumber != null && !invoicenumber.equalsIgnoreCase(""))
                    text.append("Invoice No : " + invoicenumber + "\n");
                text.append("\n");
                // The label follows the same module switch that chose the header source in
                // createhtml.
                if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                    text.append("Company name : " + name.toUpperCase() + "\n");
                } else {
                    text.append("Distributor name : " + name.toUpperCase() + "\n");
                }
                // street, street2 and city are joined with no separator. Only the pin is set off,
                // by a dash.
                text.append(street + street2 + city + "-" + pin + "\n");
                text.append("Mobile : " + phone + "\n");
                text.append("Email : " + email + "\n");
                if (gstn != null && !gstn.equalsIgnoreCase(""))
                    text.append(LabelConfigModel.TaxLabel + " : " + gstn + "\n");
                if (fssai != null && !fssai.equalsIgnoreCase("")) {
                    text.append("FSSAI : " + fssai + "\n");
                }
                text.append("\n");
                text.append("Retailer : " + partner_name + "\n");
                text.append(retaileraddress + "\n");
                text.append("Retailer " + LabelConfigModel.TaxLabel + " : " + retailergst + "\n");
                text.append("Salesman : " + salesman + "\n");
                text.append("Route : " + routename + "\n");
                if (!ModulesConfig.IsInstalled("feature_print_distributor", context)) {
                    text.append("Supplier : " + distributorRow.getString("name") + "\n");
                    if (distributorRow.hasField("gst_id"))
                        text.append("GST/Tax ID : " + distributorRow.getString("gst_id") + "\n");
                }
                text.append("------------------------------------------\n");
                text.append(product_text);
                text.append("------------------------------------------\n");
                // Padding each figure to 13 characters right-aligns the numbers after the colon.
                // Values longer than 13 characters push the column out.
                text.append("SubTotal                       :" + paddingString(subtotal, 13, ' ', true) + "\n");
                if(vps_discount > 0){
                    // The amount is negated before rounding, so the text shows a negative figure.
                    text.append(" Discount                      :" + paddingString(String.valueOf(MathHelper.round(-vps_discount, 2)), 13, ' ', true) + "\n");
                }
                for (Map.Entry<String, Double> entry : discount.entrySet()) {
                    String taxname = entry.getKey();
                    double amount = MathHelper.round(entry.getValue(), 2);
                    if (amount > 0) {
                        text.append(taxname + "                     :" + paddingString(String.valueOf(-amount), 13, ' ', true) + "\n");
                    }
                }
                for (Map.Entry<String, Double> entry : taxes.entrySet()) {
                    String taxname = entry.getKey();
                    double amount = MathHelper.round(entry.getValue(), 2);
                    if (amount != 0) {
                        text.append(taxname + "                     :" + paddingString(String.valueOf(amount), 13, ' ', true) + "\n");
                    }
                }
                // orderRow starts as an empty row. The tax_source check below then still has a row
                // to test when the lookup inside the try throws.
                OEDataRow orderRow = new OEDataRow();
                String amount = "";
                try {
                    OrdersDB db = new OrdersDB(context);
                    orderRow = db.select(ordermid);

                    if ((orderRow != null) && (orderRow.hasField("d_status")
                            && orderRow.getString("d_status").equalsIgnoreCase("delivered"))) {
                        double totaldelivered = 0;
                        List<OEDataRow> orderlines = new ArrayList<>();
                        OrderItemDB orm = new OrderItemDB(context);
                        orderlines = orm.selectRaw("order_id = " + orderRow.getInt("id"));

                        // The delivered total uses the same pro-rata formula as the HTML total:
                        // rounded price_total times delivered over ordered, summed per line.
                        for (OEDataRow record : orderlines) {
                            totaldelivered += ((MathHelper.roundFloat(record.getFloat("price_total"))
                                    * record.getInt("qty_delivered")) / record.getInt("product_uom_qty"));
                        }
                        amount = MathHelper.round(totaldelivered, 2) + "/";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // tcs_tax stays 0 when the order has no tax_source field. The TCS and Total
                // Payable lines are then left out.
                double tcs_tax = 0;
                if (orderRow.hasField("tax_source")) {
                    tcs_tax = orderRow.getDouble("tax_source");
                }

                text.append("\nTotal                         :" + paddingString(amount + total, 13, ' ', true));
                if (tcs_tax != 0) {
                    text.append("\nTCS                         :" + paddingString("" + MathHelper.roundConfig("" + tcs_tax), 13, ' ', true));
                    // Total Payable parses total as a double and adds the TCS. For example, a
                    // total of "100" with a TCS of 1.5 gives 101.5 before roundConfig formats it.
                    text.append("\nTotal Payable               :" + paddingString("" + MathHelper.roundConfig("" + (Double.parseDouble(total) + tcs_tax)), 13, ' ', true));
                }
                text.append("\n------------------------------------------").append("\n                     Powered by SalesDiary")
                        .append("\n\n");
                // The text goes out through a standard send chooser as text/plain, with no
                // attachment.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
                startActivity(Intent.createChooser(sharingIntent, "Share using"));

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // The adapter is created from the finished page, so the print dialog shows the fully
            // loaded HTML. A later load into the same WebView would trigger another print.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    print(docname, view.createPrintDocumentAdapter(),
                            new PrintAttributes.Builder().build());
                }
            });
        }
        return webView;
    }

    /**
     * Creates the WebView on first use with the stored context, then returns the same instance.
     */
    private WebView getWebView() {
        if (browser == null) {
            browser = new WebView(context);
        }
        return browser;
    }

    /**
     * Starts the print monitor service, then passes the adapter to the PrintManager and returns
     * the job it creates.
     */
    private PrintJob print(String jobName, PrintDocumentAdapter documentAdapter,
                           PrintAttributes attributes) {
        context.startService(new Intent(context, PrintJobMonitorService.class));
        return (mgr.print(jobName, documentAdapter, attributes));
    }

    /**
     * Looks up the order by the mobile id passed in, under the "S" kind. It adds one HTML row and
     * one text block per line with a non-zero quantity, then joins htmlend and prints. If no order
     * or no lines are found, nothing is printed.
     */
    private void ShowProducts(Context context, String partnerId) throws Exception {
        OEDataRow order = ComboCartObject.GetOrderFromMID(context, partnerId, "S");
        boolean delivered = false;
        if (order != null) {
            if (order.hasField("d_status") && order.getString("d_status").equalsIgnoreCase("delivered"))
                delivered = true;
            String[] param = new String[1];
            param[0] = order.getInt("id") + "";
            List<OEDataRow> orderlines = new ArrayList<>();
            OrderItemDB orm = new OrderItemDB(context);
            // The query excludes lines with a zero ordered quantity, so each division by
            // product_uom_qty below has a non-zero divisor.
            orderlines = orm.select("order_id = ? " + " and product_uom_qty != 0 ", param);
            if (orderlines.size() > 0) {
                int count = 1;
                for (OEDataRow record : orderlines) {
                    double fixed_cost = 0.0;
                    String focproduct_code = "";
                    // For a free line, this finds the order line whose product matches
                    // foc_product_id and takes its default code. If the lookup throws, the code
                    // becomes ERR.
                    if (record.getBoolean("foc")) {
                        for (OEDataRow product : orderlines) {
                            try {
                                if (record.getM2ORecord("foc_product_id").getValue().equalsIgnoreCase(product.getM2ORecord("product_id").getValue())) {
                                    focproduct_code = OEM2ORecord.CheckMany2OneFieldData(product, "product_id", "default_code");
                                    break;
                                }
                            } catch (Exception e) {
                                focproduct_code = "ERR";
                                break;
                            }
                        }
                    } else {
                        // A damaged line takes its code directly from its own foc_product_id, when
                        // that field has a value.
                        if (record.hasField("type") && record.getString("type").equalsIgnoreCase("damaged")) {
                            if (record.hasField("foc_product_id") && record.getM2ORecord("foc_product_id").getValue() != null) {
                                focproduct_code = OEM2ORecord.CheckMany2OneFieldData(record, "foc_product_id", "default_code");
                            }
                        }
                    }

                    String productcode = "";
                    // A linked code is appended in parentheses. For example, code A1 with linked
                    // code B2 becomes "A1 (B2)".
                    if (focproduct_code.equalsIgnoreCase("")) {
                        productcode = OEM2ORecord.CheckMany2OneFieldData(record, "product_id", "default_code");
                    } else {
                        productcode = OEM2ORecord.CheckMany2OneFieldData(record, "product_id", "default_code") + " (" + focproduct_code + ")";
                    }
                    String productname = "";
                    // The name text depends on two modules. Code only gives "\n[code]". Both give
                    // "\n[code] name". Name only gives "\nname", plus the linked code in
                    // parentheses when there is one. Neither gives "\ncode".
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productname += "\n[" + productcode + "]";
                    }
                    if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                        if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                            productname += " " + OEM2ORecord.CheckMany2OneFieldData(record, "product_id", "name");
                        } else if (focproduct_code.equalsIgnoreCase("")) {
                            productname += "\n" + OEM2ORecord.CheckMany2OneFieldData(record, "product_id", "name");
                        } else {
                            productname += "\n" + OEM2ORecord.CheckMany2OneFieldData(record, "product_id", "name") + " (" + focproduct_code + ")";
                        }
                    }
                    if (!ModulesConfig.IsInstalled("feature_print_product_name", context) && !ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                        productname += "\n" + productcode;
                    }
                    // fixed_cost stays 0.0 unless the line has that field. It is added to the unit
                    // price only in the plain-text details.
                    if (record.hasField("fixed_cost"))
                        fixed_cost = record.getDouble("fixed_cost");
                    // productname goes into the HTML table, productdetails into the shared plain text
                    String productdetails;
                    // The text unit price is price_unit less its percentage discount, plus
                    // fixed_cost. For example, 50 with a 10 percent discount and a fixed cost of 2
                    // gives 47. Delivered orders show the quantity as delivered/ordered.
                    if (delivered) {
                        productdetails = productname + "\n" + record.getInt("qty_delivered") + "/" + record.getInt("product_uom_qty")
                                + OEM2ORecord.CheckMany2OneFieldData(record, "product_uom") + "  @ "
                                + MathHelper.round((record.getDouble("price_unit") - (record.getDouble("price_unit")
                                * record.getDouble("discount") / 100) + fixed_cost), 2);
                    } else {
                        productdetails = productname + "\n" + record.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(record, "product_uom")
                                + "  @ " + MathHelper.round((record.getDouble("price_unit") - (record.getDouble("price_unit")
                                * record.getDouble("discount") / 100) + fixed_cost), 2);
                    }
                    // With this module, each line does one product lookup to add its MRP to the
                    // text.
                    if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                        ProductsDB pdb = new ProductsDB(context);
                        OEDataRow productrow = pdb.select(record.getM2ORecord("product_id").getID());
                        productdetails += "\nMrp : " + productrow.getString("mrp");
                    }
                    // Installing this module adds a per-line Tax entry to the shared text. The
                    // HTML table always has its own tax column.
                    if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                        productdetails += "\nTax : " + MathHelper.roundFloat(record.getFloat("price_tax"));
                    }
                    // A delivered line shows its pro-rated price over the full price. For example,
                    // a total of 100 with 3 of 4 delivered shows 75 over 100.
                    if (delivered) {
                        productdetails += "\nPrice : "
                                + MathHelper.roundFloat(((MathHelper.roundFloat(record.getFloat("price_total"))
                                * record.getInt("qty_delivered")) / (record.getInt("product_uom_qty"))))
                                + "/" + MathHelper.roundFloat(record.getFloat("price_total")) + "\n";
                    } else {
                        productdetails += "\nPrice : " + MathHelper.roundFloat(record.getFloat("price_total")) + "\n";
                    }
                    // The HSN code goes into the text and, as a line break plus label, into the
                    // product cell. Empty values and the literal text "null" are treated as no
                    // code.
                    String hsn = OEM2ORecord.CheckMany2OneFieldData(record, "product_id", "hsn");
                    if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                        try {
                            productdetails += "HSN : " + hsn + "\n";
                        } catch (Exception e) {
                            hsn = "";
                            e.printStackTrace();
                        }
                    } else {
                        hsn = "";
                    }
                    String hsnHtml = hsn.equalsIgnoreCase("") ? "" : "<br>HSN : " + hsn;
                    // The simple retailer layout always shows the ordered quantity and the
                    // discounted unit price, even for delivered orders.
                    if (ModulesConfig.IsInstalled("feature_retailer_simple_ui", context)) {
                        String html = "<tr>\n" +
                                "            <td class=\"no\">" + (count) + "</td>\n" +
                                "            <td class=\"desc\">" + productname + hsnHtml + "</td>\n" +
                                "             <td class=\"qty\">" + record.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(record, "product_uom") + "</td>\n" +
                                "            <td class=\"unit\">" + MathHelper.round(record.getDouble("price_unit") - (record.getDouble("price_unit")
                                * record.getDouble("discount") / 100), 2) + "</td>     \n" +
                                "            <td class=\"tax\">" + MathHelper.roundFloat(record.getFloat("price_tax")) + "</td>     \n" +
                                "            <td class=\"total\">" + MathHelper.roundFloat(record.getFloat("price_total")) + "</td>\n" +
                                "          </tr>";
                        htmltext += html;
                    } else {
                        // A delivered row shows delivered/ordered quantities and the pro-rated
                        // total over the full total. The unit price comes from roundConfig,
                        // without the discount.
                        if (delivered) {
                            String html = "<tr>\n" +
                                    "            <td class=\"no\">" + (count) + "</td>\n" +
                                    "            <td class=\"desc\">" + productname + hsnHtml + "</td>\n" +
                                    "             <td class=\"qty\">" + record.getInt("qty_delivered") + "/" + record.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(record, "product_uom") + "</td>\n" +
                                    "            <td class=\"unit\">" + MathHelper.roundConfig("" + record.getDouble("price_unit")) + "</td>     \n" +
                                    "            <td class=\"tax\">" + MathHelper.roundFloat(record.getFloat("price_tax")) + "</td>     \n" +
                                    "            <td class=\"total\">" + MathHelper.roundFloat((MathHelper.roundFloat(record.getFloat("price_total"))
                                    * record.getInt("qty_delivered")) / (record.getInt("product_uom_qty")))
                                    + "/" + MathHelper.roundFloat(record.getFloat("price_total"))
                                    + "</td>\n" +
                                    "          </tr>";
                            htmltext += html;
                        } else {
                            String html = "<tr>\n" +
                                    "            <td class=\"no\">" + (count) + "</td>\n" +
                                    "            <td class=\"desc\">" + productname + hsnHtml + "</td>\n" +
                                    "             <td class=\"qty\">" + record.getInt("product_uom_qty") + " " + OEM2ORecord.CheckMany2OneFieldData(record, "product_uom") + "</td>\n" +
                                    "            <td class=\"unit\">" + MathHelper.roundConfig("" + record.getDouble("price_unit")) + "</td>     \n" +
                                    "            <td class=\"tax\">" + MathHelper.roundFloat(record.getFloat("price_tax")) + "</td>     \n" +
                                    "            <td class=\"total\">" + MathHelper.roundFloat(record.getFloat("price_total")) + "</td>\n" +
                                    "          </tr>";
                            htmltext += html;
                        }
                    }
                    // The text block is collected for the share path, which reads product_text
                    // after this loop finishes.
                    product_text += productdetails;
                    ++count;
                }
                // count goes up once per line, so this holds once every row has been appended. The
                // closing half is then added, the page is printed or shared, and the fragment pops
                // itself.
                if (count == (orderlines.size() + 1)) {
                    htmltext += htmlend;
                    printWebPage();
                    scope.main().onBackPressed();
                }
            } else {
                TextView noItemsTextView = new TextView(context);
                noItemsTextView.setText("NO ITEMS");
                noItemsTextView.setTextSize(16);
                noItemsTextView.setPadding(5, 5, 5, 5);
                noItemsTextView.setTypeface(null, Typeface.BOLD);
            }
        } else {
            TextView noItemsTextView = new TextView(context);
            noItemsTextView.setText("NO ITEMS");
            noItemsTextView.setTextSize(16);
            noItemsTextView.setPadding(5, 5, 5, 5);
            noItemsTextView.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * The fragment has no database helper of its own, so this returns null.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    /**
     * The fragment adds no drawer entries, so this returns null.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * The fixed title shown while the preview fragment is on screen.
     */
    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }
}
