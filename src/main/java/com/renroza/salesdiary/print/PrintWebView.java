/*
 * Builds a print preview of an order as one HTML string and shows it in a WebView inside the app's
 * fragment frame. The constructor only stores the values passed in; onCreateView inflates the
 * layout, loads the markup from buildHtml and adds three menu buttons that pass the same WebView
 * to PrintHelper for PDF, image or print output. Line amounts come from the products' sale prices,
 * the summary from the caller's untaxed, discount and tax values, and the total is also spelled in
 * words through PrintHelper.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.MathHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import in.renroza.base.utils.DrawerItem;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Default print preview of a cart order (type S, P, T or M): the order reference, the party, one
 * row per product, the untaxed amount, scheme discounts and taxes, rendered as HTML in a WebView
 * with Share PDF, Share Image and Print actions.
 */
public class PrintWebView extends BaseFragment {
    /**
     * Set in onCreateView and read by the menu actions, so they act on the page loaded there.
     */
    WebView browser;
    View mView;
    ArrayList<Products> productList;
    String salesman, partner_name, ordermid, type, orderRef, untaxed, order_category, res_model, code, ledger_name, footer;
    Date orderdate;
    int taxpercent, which;
    /**
     * Held from construction and used for every PrintHelper call, including starting the share
     * chooser.
     */
    Context context;
    TreeMap<String, Double> taxes, discounts;
    double vps_discount;

    public PrintWebView(ArrayList<Products> productList, String salesman, String partner_name, Date date, String ordermid,
                        int taxpercent, Context context, String type, String orderRef, String untaxed, TreeMap<String, Double> taxes,
                        String order_category, String res_model, int which, String code, String ledger_name, String footer,
                        TreeMap<String, Double> discounts, double vps_discount) {
        this.productList = productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.orderdate = date;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        this.orderRef = orderRef;
        this.untaxed = untaxed;
        this.taxes = taxes;
        this.order_category = order_category;
        this.res_model = res_model;
        this.which = which;
        this.code = code;
        this.ledger_name = ledger_name;
        this.footer = footer;
        this.discounts = discounts;
        this.vps_discount = vps_discount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);
        browser = mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        // With a null base URL the markup cannot load relative resources, so all styling is inline
        // in the string.
        browser.loadDataWithBaseURL(null, buildHtml(), "text/html", "UTF-8", null);
        setAdditionalMenuItems();
        return mView;
    }

    /**
     * The HTML of the order. Line amounts are quantity times the sale price; the grand total is
     * the untaxed amount less the value scheme discount plus every tax.
     */
    String buildHtml() {
        StringBuilder rows = new StringBuilder();
        int totalQty = 0;
        for (Products product : productList) {
            // The sale price arrives as text; a null or non-numeric price throws and no preview is
            // built. Example: qty 3 at 12.5 gives an amount of 37.5 before rounding.
            double price = Double.parseDouble(product.getSalePrice());
            totalQty += product.getQty();
            // Names go through htmlEncode so characters such as < or & show as text instead of
            // breaking the table.
            rows.append("<tr><td>").append(TextUtils.htmlEncode(product.getName())).append("</td><td class=\"r\">")
                    .append(product.getQty()).append("</td><td class=\"r\">").append(MathHelper.roundConfig("" + price))
                    .append("</td><td class=\"r\">").append(MathHelper.roundConfig("" + price * product.getQty())).append("</td></tr>\n");
        }
        // Example: untaxed 1000, scheme discount 50 and two taxes of 47.5 each give 1000 − 50 + 95
        // = 1045.
        double total = Double.parseDouble(untaxed) - vps_discount;
        StringBuilder summary = new StringBuilder(line("Untaxed Amount", Double.parseDouble(untaxed)));
        if (discounts != null) {
            // TreeMap iteration lists the discount and tax rows sorted by name.
            for (Map.Entry<String, Double> e : discounts.entrySet()) {
                summary.append(line(TextUtils.htmlEncode(e.getKey()), e.getValue()));
            }
        }
        // A zero or negative scheme discount adds no row.
        if (vps_discount > 0) {
            summary.append(line("Scheme Discount", vps_discount));
        }
        if (taxes != null) {
            for (Map.Entry<String, Double> e : taxes.entrySet()) {
                summary.append(line(TextUtils.htmlEncode(e.getKey()), e.getValue()));
                total += e.getValue();
            }
        }
        // The label is passed as markup here; line does not encode labels, so callers encode any
        // text label before passing it.
        summary.append(line("<b>Total</b>", total));
        // The AM/PM marker follows the device's default locale; a null date leaves the field
        // blank.
        String date = orderdate != null ? new SimpleDateFormat("dd/MM/yyyy h:mm a").format(orderdate) : "";
        // The words line converts the same rounded total the Total row shows.
        return "<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;font-size:12px}"
                + "table{width:100%;border-collapse:collapse}td,th{border-bottom:1px solid #ccc;padding:4px}.r{text-align:right}</style></head><body>"
                + "<h3>" + TextUtils.htmlEncode(ledger_name == null || ledger_name.equals("") ? "Order" : ledger_name) + "</h3>"
                + "<p>Ref: " + TextUtils.htmlEncode("" + orderRef) + (code == null || code.equals("") ? "" : " (" + TextUtils.htmlEncode(code) + ")")
                + "<br/>Date: " + date + "<br/>Party: " + TextUtils.htmlEncode("" + partner_name)
                + "<br/>Salesman: " + TextUtils.htmlEncode("" + salesman) + "</p>"
                + "<table><tr><th>Product</th><th class=\"r\">Qty</th><th class=\"r\">Price</th><th class=\"r\">Amount</th></tr>\n"
                + rows + "<tr><td><b>Total Items</b></td><td class=\"r\">" + totalQty + "</td><td></td><td></td></tr></table><br/>"
                + "<table>" + summary + "</table>"
                + "<p>Amount In Words: " + PrintHelper.convertToIndianCurrency("" + MathHelper.roundConfig("" + total)) + "</p>"
                + (footer == null ? "" : "<p>" + TextUtils.htmlEncode(footer) + "</p>") + "</body></html>";
    }

    private String line(String label, double value) {
        // Amounts print as absolute values after the currency symbol, so a negative entry appears
        // without its sign.
        return "<tr><td>" + label + "</td><td class=\"r\">" + MainActivity.currency_symbol + " "
                + MathHelper.roundConfig("" + Math.abs(value)) + "</td></tr>";
    }

    private void setAdditionalMenuItems() {
        // initMenuFragment runs before any button is added; each action closes the menu after
        // handing the WebView to PrintHelper.
        initMenuFragment();
        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // The order reference names both the PDF file and, below, the print job.
                PrintHelper.createPDF(context, browser, "" + orderRef);
                closeMenuFragment();
            }
        });
        AddMenuButton("Share Image", R.drawable.ic_image_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                PrintHelper.shareResultAsImage(context, browser);
                closeMenuFragment();
            }
        });
        AddMenuButton("Print", R.drawable.ic_print_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                PrintHelper.printHTML(context, browser, "" + orderRef);
                closeMenuFragment();
            }
        });
    }

    /**
     * Returns the 300x300 QR bitmap, or null if encoding fails.
     */
    public static Bitmap GenerateQRCode(String qrcodetext) {
        try {
            Hashtable<EncodeHintType, Object> hintMap = new Hashtable<>();
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 4 leaves a four-module quiet zone around the code; the UTF-8 hint lets
            // non-ASCII text be encoded.
            hintMap.put(EncodeHintType.MARGIN, 4);
            // Any encoding failure surfaces as WriterException and becomes a null result, so
            // callers check for null.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(qrcodetext, BarcodeFormat.QR_CODE, 300, 300, hintMap);
            return new BarcodeEncoder().createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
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
