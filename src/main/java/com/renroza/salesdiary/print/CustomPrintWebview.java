/*
 * Turns one order into a printable tax invoice or credit note shown in a WebView. onCreateView
 * loads the order from the table picked by type, builds HTML blocks for the billing party, the
 * shipping party and the seller into fields, and sums the constructor's taxes. createHTMLNew
 * settles the seller logo, fetching the image in the background when no local copy exists.
 * constructHTMLNew then fills a stored share template, with fetchProducts, fetchTaxesNew and
 * fillParty expanding the line, tax and party placeholders. The template step reads the fields
 * onCreateView sets, so that order must hold. Menu buttons then share the page as PDF or image, or
 * print it.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.contact.ContactDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.orders.OrdersDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrdersDB;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.Toast;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.util.FileHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import in.renroza.base.orm.OEDatabase;
import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;
import com.renroza.salesdiary.Regions.TerritoryProductDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.orders.OrderItemDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrderItemsDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tax.TaxMasterDB;
import com.renroza.salesdiary.tertiaryorder.TertiaryOrderItemsDB;
import com.google.zxing.qrcode.QRCodeWriter;
import in.renroza.base.orm.OEM2ORecord;
import in.renroza.base.utils.DrawerItem;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import com.renroza.salesdiary.orders.ShareTemplateDB;
import java.net.URLDecoder;

/**
 * Builds an order or invoice document as HTML from the order record, the buyer's billing and
 * shipping addresses and the seller's details. It shows the result in a WebView and makes a
 * PrintManager available.
 */
// Fragment that builds an invoice as HTML in a webview and shares or prints it.
public class CustomPrintWebview extends BaseFragment {

    /**
     * Running item count for the template's $$order.items_count. fetchProducts resets it to zero
     * and adds each printed line's delivered or ordered quantity, so rebuilding the HTML does not
     * double it.
     */
    Double total_items_qty = 0.0;
    WebView browser;
    ArrayList<Products> productList;
    /**
     * eSignedText is appended after the filled template in constructHTMLNew. htmltext holds the
     * final page that the WebView loads.
     */
    String salesman, htmltext, htmlend, eSignedText = "";
    String partner_name;
    /**
     * total and subtotal are kept as strings of absolute, rounded values (see the constructor), so
     * a return order with negative amounts still prints positive figures.
     */
    String total, subtotal, routename, retailergst, invoicenumber, orderno, retaileraddress;
    Date orderdate;
    String ordermid;
    double taxpercent;
    String type;
    View mView;
    /**
     * Date format set in onCreateView and used only for $$order.date. It must exist before
     * constructHTMLNew runs.
     */
    DateFormat df;
    /**
     * Added to for every merged batch line that carries scheme_discount while fetchProducts groups
     * lines by product. It is an instance field, so it keeps growing across repeated builds.
     */
    double lineSchemeDiscount = 0.0;
    /**
     * Gates the per-unit price computation inside fetchProducts. It starts false.
     */
    Boolean containsPerUnitPrice = false;
    ByteArrayOutputStream byteArrayOutputStream;
    String email = "", phone = "", website = "", street = "", street2 = "", city = "", pin = "", license = "", license2 = "", license3 = "", htmllicense = "", htmllicense2 = "", htmllicense3 = "";
    String name, gstn, fssai, username;
    /**
     * Flags checked once per printed line in fetchProducts. All start false.
     */
    boolean cgstPresent = false, sgstPresent = false, igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false;
    /**
     * Id of the partner whose address fills the shipping block: either the order's separate
     * shipping contact or the order partner itself.
     */
    int partnerShippingID = 0;
    /**
     * Id of the partner whose address fills the billing block, chosen the same way from
     * partner_invoice_id.
     */
    int partnerInvID = 0;
    /**
     * Seller row re-read from the table named by DBtype so its logo can be found. It is reassigned
     * inside the background callable and read again by the completion callable, so both share this
     * field.
     */
    OEDataRow tempDistRow;
    boolean companyRecord = false;
    /**
     * Order header row loaded in onCreateView. It stays null if that lookup throws, and
     * fetchProducts then prints no lines.
     */
    private OEDataRow orderObj;
    private String IRN_html;

    /**
     * When irn is empty, the $$qr_code image encodes the invoice number instead. companylogo is a
     * data URI once a logo is found, and stays empty otherwise so the template gets no img tag.
     */
    String retailerCode = "", poNumber = "", grnNumber = "", panNumber = "", supplierImage = "", companylogo = "",
            irn = "", qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=", printText = "";
    /**
     * totalTax is the sum of the constructor's tax map, each entry rounded to two places first.
     * tcsValue is read from the order's tax_source field.
     */
    double totalTax = 0, tcsValue = 0.0;
    String product_text = "";
    String orderVolume;
    String orderWeight;

    /**
     * Keyed by tax name. TreeMap keeps the keys sorted, and the constructor replaces this empty
     * map with the caller's map.
     */
    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> discount = new TreeMap<>();

    OEDataRow distributorRow = null;
    /**
     * After onCreateView this holds the shipping party, not the billing party, because the
     * shipping step reuses the field. $$customer.* placeholders and the print job name both read
     * it.
     */
    OEDataRow retailerRow = null;
    /**
     * Party printed as seller. It is chosen by order type and inv_supplier_id in onCreateView and
     * falls back to the distributor row.
     */
    OEDataRow sellerRow = null;

    /**
     * HTML fragments with the name and address lines, phone, email and tax ids. They are built
     * with htmlEncode so that record text cannot inject markup.
     */
    String retailerDetails = "";
    String shippingDetails = "";
    String supplierDetails = "";
    /**
     * supplierID is the id of the seller row chosen before the inv_supplier_id override. distid is
     * the distributor id from the constructor, used both as the default seller and for comparison.
     */
    int supplierID = 0, distid;

    private PrintManager mgr = null;

    Context context;
    double vps_discount;
    private boolean is_return = false;
    /**
     * Names the table that createHTMLNew reads supplierID from: "distributor", "supplier" or
     * "contact". Any other value falls back to the distributor table.
     */
    private String DBtype = "";
    /**
     * Id of the ShareTemplateDB row whose HTML and config drive the whole layout. setTemplateID
     * can change it before the view is built.
     */
    int templateID;

    /**
     * Only stores the arguments and obtains the print service. All database reads wait until
     * onCreateView.
     */
    public CustomPrintWebview(ArrayList<Products> productList, String salesmanName, String partnerId, Date date, String ordermid,
                              double taxpercent, Context context, String type, String total, String subtotal, TreeMap<String, Double> taxes,
                              String invoicenumber, String retailergst, int distId, String orderSequence, String routeName, String retailerAddress, TreeMap<String, Double> discount, double vps_discount, int templateID) {

        this.productList = productList;
        this.salesman = salesmanName;
        this.partner_name = partnerId;
        this.orderdate = date;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        // roundConfig is applied to the string and then Math.abs drops the sign, so a credit note
        // total of minus 250.5 is stored as 250.5. The rounding itself follows MathHelper's
        // configuration.
        this.total = String.valueOf(Math.abs(MathHelper.roundConfig(total).doubleValue()));
        this.subtotal = String.valueOf(Math.abs(MathHelper.roundConfig(subtotal).doubleValue()));
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distId;
        this.orderno = orderSequence;
        this.routename = routeName;
        this.retaileraddress = retailerAddress;
        // The print manager comes from the passed context, which must be able to supply
        // PRINT_SERVICE.
        mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discount;
        this.vps_discount = vps_discount;
        this.templateID = templateID;
    }

    /**
     * Runs the full build: it loads the order and its parties, sums the taxes, builds the HTML
     * (possibly finishing after a background image fetch), loads it and registers the menu
     * buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);
        df = new SimpleDateFormat("dd/MM/yyyy");
        browser = (WebView) mView.findViewById(R.id.webview);
        // Zoom controls let a wide invoice table be read on a phone screen.
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        try {
            // Type selects the order table: "s" for sales orders, "t" for tertiary orders, any
            // other value for primary orders. The comparison ignores case.
            if (type.equalsIgnoreCase("s")) {
                orderObj = new OrdersDB(context).select(ordermid);
            } else if (type.equalsIgnoreCase("t")) {
                orderObj = new TertiaryOrdersDB(context).select(ordermid);
            } else {
                orderObj = new PrimaryOrdersDB(context).select(ordermid);
            }
            // A return order prints with the heading CREDIT NOTE instead of TAX INVOICE.
            is_return = orderObj.getString("order_type").equalsIgnoreCase("return");
            partnerInvID = 0;
            // Billing (invoice) address of the buyer
            if (orderObj.hasField("partner_id")) {
                // A separate billing contact is used only when partner_invoice_id is present and
                // differs from the order partner. Sales orders look it up in ContactDB, all other
                // types in DistributorContactDB.
                if (orderObj.hasField("partner_invoice_id") && !orderObj.getInt("partner_invoice_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                    if (type.equalsIgnoreCase("S")) {
                        ContactDB contactDB = new ContactDB(mContext);
                        retailerRow = contactDB.select(orderObj.getInt("partner_invoice_id").intValue());
                    } else {
                        DistributorContactDB distributorContractDB = new DistributorContactDB(mContext);
                        retailerRow = distributorContractDB.select(orderObj.getInt("partner_invoice_id").intValue());
                    }
                    partnerInvID = orderObj.getInt("partner_invoice_id");
                }
                // No separate contact (or its lookup gave null), so the order partner itself is
                // billed. Sales and tertiary orders read retailers, and primary orders read
                // distributors. retailerCode is only filled on this path.
                if (retailerRow == null) {
                    if (type.equalsIgnoreCase("S") || type.equalsIgnoreCase("T")) {
                        retailerRow = new RetailerDB(mContext).select(orderObj.getM2ORecord("partner_id").getID());
                    } else {
                        retailerRow = new DistributorDB(mContext).select(orderObj.getM2ORecord("partner_id").getID());
                    }
                    if (retailerRow.hasField("code")) {
                        retailerCode = retailerRow.getString("code");
                    }
                    partnerInvID = orderObj.getM2ORecord("partner_id").getID();
                }
                // Names longer than 50 characters are split into 50-character chunks by wrapName.
                // Shorter names are encoded and ended with a line break.
                if (retailerRow.getString("name").length() > 50) {
                    retailerDetails = wrapName(retailerRow.getString("name"));
                } else {
                    retailerDetails = (TextUtils.htmlEncode(retailerRow.getString("name")) + "<br/>");
                }
                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }
                if (retailerRow.hasField("street")) {
                    // Encoding runs before the comma replace, so the inserted br tags survive. For
                    // example "12 Main St, Block B" becomes "12 Main St,<br/> Block B<br/>".
                    if (retailerRow.getString("street").contains(","))
                        retailerDetails += (TextUtils.htmlEncode(retailerRow.getString("street")).replace(",", ",<br/>") + "<br/>");
                    else
                        retailerDetails += (TextUtils.htmlEncode(retailerRow.getString("street")) + "<br/>");
                }
                if (retailerRow.hasField("street2")) {
                    if (retailerRow.getString("street2").contains(","))
                        retailerDetails += (TextUtils.htmlEncode(retailerRow.getString("street2")).replace(",", ",<br/>") + "<br/>");
                    else
                        retailerDetails += (TextUtils.htmlEncode(retailerRow.getString("street2")) + "<br/>");
                }
                if (retailerRow.hasField("city")) {
                    retailerDetails += (TextUtils.htmlEncode(retailerRow.getString("city")) + "<br/>");
                }
                if (retailerRow.hasField("zip")) {
                    retailerDetails += (TextUtils.htmlEncode(retailerRow.getString("zip")) + "<br/>");
                }
                // mobile wins over phone. A record with both shows only the mobile number, under
                // the label Mobile in either case.
                if (retailerRow.hasField("mobile")) {
                    retailerDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("mobile")));
                } else if (retailerRow.hasField("phone")) {
                    retailerDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("phone")));
                }
                if (retailerRow.hasField("email")) {
                    retailerDetails += ("<br/> Email : " + TextUtils.htmlEncode(retailerRow.getString("email")));
                }
                if (retailerRow.hasField("gst_id")) {
                    // TaxLabel comes from the label configuration, so the printed caption follows
                    // that setting. The id itself is upper-cased.
                    retailerDetails += ("<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(retailerRow.getString("gst_id").toUpperCase()));
                }
                if (retailerRow.hasField("pan")) {
                    retailerDetails += ("<br/> PAN : " + TextUtils.htmlEncode(retailerRow.getString("pan").toUpperCase()));
                }
            }
            partnerShippingID = 0;
            // Cleared so the shipping lookup below starts afresh. Without it the billing row would
            // already satisfy the null check and the shipping block would repeat the billing
            // party.
            retailerRow = null;
            // Shipping address of the buyer
            if (orderObj.hasField("partner_id")) {
                // Same choice as for billing, but driven by partner_shipping_id. When that id
                // matches the order partner, the partner's own id is recorded as the shipping id.
                if (orderObj.hasField("partner_shipping_id") && !orderObj.getInt("partner_shipping_id").equals(orderObj.getM2ORecord("partner_id").getID())) {
                    if (type.equalsIgnoreCase("S")) {
                        ContactDB contactDB = new ContactDB(mContext);
                        retailerRow = contactDB.select(orderObj.getInt("partner_shipping_id").intValue());
                    } else {
                        DistributorContactDB distributorContractDB = new DistributorContactDB(mContext);
                        retailerRow = distributorContractDB.select(orderObj.getInt("partner_shipping_id").intValue());
                    }
                    partnerShippingID = orderObj.getInt("partner_shipping_id");
                } else {
                    partnerShippingID = orderObj.getM2ORecord("partner_id").getID();
                }
                // Falls back to the order partner when no shipping contact was loaded. The
                // shipping id is reset to the partner id in that case.
                if (retailerRow == null) {
                    if (type.equalsIgnoreCase("S") || type.equalsIgnoreCase("T")) {
                        retailerRow = new RetailerDB(mContext).select(orderObj.getM2ORecord("partner_id").getID());
                    } else {
                        retailerRow = new DistributorDB(mContext).select(orderObj.getM2ORecord("partner_id").getID());
                    }
                    partnerShippingID = orderObj.getM2ORecord("partner_id").getID();
                }
                if (retailerRow.getString("name").length() > 50) {
                    shippingDetails = wrapName(retailerRow.getString("name"));
                } else {
                    shippingDetails = (TextUtils.htmlEncode(retailerRow.getString("name")) + "<br/>");
                }
                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }
                if (retailerRow.hasField("street")) {
                    if (retailerRow.getString("street").contains(","))
                        shippingDetails += (TextUtils.htmlEncode(retailerRow.getString("street")).replace(",", ",<br/>") + "<br/>");
                    else
                        shippingDetails += (TextUtils.htmlEncode(retailerRow.getString("street")) + "<br/>");
                }
                if (retailerRow.hasField("street2")) {
                    if (retailerRow.getString("street2").contains(","))
                        shippingDetails += (TextUtils.htmlEncode(retailerRow.getString("street2")).replace(",", ",<br/>") + "<br/>");
                    else
                        shippingDetails += (TextUtils.htmlEncode(retailerRow.getString("street2")) + "<br/>");
                }
                if (retailerRow.hasField("city")) {
                    shippingDetails += (TextUtils.htmlEncode(retailerRow.getString("city")) + "<br/>");
                }
                if (retailerRow.hasField("zip")) {
                    shippingDetails += (TextUtils.htmlEncode(retailerRow.getString("zip")) + "<br/>");
                }
                if (retailerRow.hasField("mobile")) {
                    shippingDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("mobile")));
                } else if (retailerRow.hasField("phone")) {
                    shippingDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("phone")));
                }
                if (retailerRow.hasField("email")) {
                    shippingDetails += ("<br/> Email : " + TextUtils.htmlEncode(retailerRow.getString("email")));
                }
                if (retailerRow.hasField("gst_id")) {
                    // Unlike the billing block, the shipping block keeps the tax id's original
                    // case and adds no PAN line.
                    shippingDetails += ("<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(retailerRow.getString("gst_id")));
                }
            }
            // Seller details
            if (orderObj.hasField("partner_id")) {
                // Seller choice starts from the distributor given by distid, with DBtype tracking
                // which table the chosen row came from.
                DBtype = "distributor";
                OEDataRow row = new DistributorDB(context).select(distid);
                // Sales orders with the role_vansales module installed print the distributor's
                // supplier. Primary orders print the order's distributor_id when present, or else
                // the distributor's supplier. All other cases print the distributor itself.
                if (type.equalsIgnoreCase("S") && ModulesConfig.IsInstalled("role_vansales", context)) {
                    DBtype = "supplier";
                    sellerRow = new SupplierDB(context).select(row.getM2ORecord("supplier_id").getID());
                } else if (type.equalsIgnoreCase("P")) {
                    if (orderObj.hasField("distributor_id"))
                        sellerRow = new SupplierDB(context).select(orderObj.getM2ORecord("distributor_id").getID());
                    else
                        sellerRow = new SupplierDB(context).select(row.getM2ORecord("supplier_id").getID());
                } else {
                    sellerRow = row;
                }
                // For tertiary orders the seller becomes retailerRow, which by now holds the
                // shipping party.
                if (type.equalsIgnoreCase("T"))
                    sellerRow = retailerRow;
                // supplierID is captured before the inv_supplier_id override, so it keeps the id
                // of the seller chosen above.
                supplierID = sellerRow.getInt("id");
                if (type.equalsIgnoreCase("S")) {
                    // Sales orders compare inv_supplier_id with distid, and other types compare it
                    // with supplierID. When they differ, the seller is loaded from
                    // DistributorContactDB. If that yields null, SupplierDB is tried with the same
                    // id.
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)) {
                        DistributorContactDB distributorContractDB = new DistributorContactDB(mContext);
                        sellerRow = distributorContractDB.select(orderObj.getInt("inv_supplier_id").intValue());
                        DBtype = "contact";
                    }
                    if (sellerRow == null) {
                        sellerRow = new SupplierDB(mContext).select(orderObj.getInt("inv_supplier_id").intValue());
                        DBtype = "supplier";
                    }
                } else {
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(supplierID)) {
                        DistributorContactDB distributorContractDB = new DistributorContactDB(mContext);
                        sellerRow = distributorContractDB.select(orderObj.getInt("inv_supplier_id").intValue());
                        DBtype = "contact";
                    }
                    if (sellerRow == null) {
                        sellerRow = new SupplierDB(mContext).select(orderObj.getInt("inv_supplier_id").intValue());
                        DBtype = "supplier";
                    }
                }
                orderWeight = "";
                // Order weight and volume come from the order's config_json as rounded strings and
                // stay empty when the keys are absent. A JSONException is rethrown unchecked and
                // lands in the outer catch, which skips the rest of this block.
                if (orderObj.hasField("config_json")) {
                    JSONObject config_json = orderObj.getJSON("config_json");
                    if (config_json.has("totalWeight")) {
                        try {
                            orderWeight = "" + MathHelper.roundConfig(config_json.getString("totalWeight"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                orderVolume = "";
                if (orderObj.hasField("config_json")) {
                    JSONObject config_json = orderObj.getJSON("config_json");
                    if (config_json.has("totalVolume")) {
                        try {
                            orderVolume = "" + MathHelper.roundConfig(config_json.getString("totalVolume"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // Last fallback: the distributor row read from distid.
                if (sellerRow == null)
                    sellerRow = row;

                if (sellerRow.getString("name").length() > 50) {
                    supplierDetails = wrapName(sellerRow.getString("name"));
                } else {
                    supplierDetails = (TextUtils.htmlEncode(sellerRow.getString("name")) + "<br/>");
                }
                // print_text is kept from the seller row if present. It is not written into the
                // template by constructHTMLNew.
                if (sellerRow.hasField("print_text")) {
                    printText = sellerRow.getString("print_text");
                }
                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }
                if (sellerRow.hasField("street")) {
                    if (sellerRow.getString("street").contains(","))
                        supplierDetails += (TextUtils.htmlEncode(sellerRow.getString("street")).replace(",", ",<br/>") + "<br/>");
                    else
                        supplierDetails += (TextUtils.htmlEncode(sellerRow.getString("street")) + "<br/>");
                }
                if (sellerRow.hasField("street2")) {
                    if (sellerRow.getString("street2").contains(","))
                        supplierDetails += (TextUtils.htmlEncode(sellerRow.getString("street2")).replace(",", ",<br/>") + "<br/>");
                    else
                        supplierDetails += (TextUtils.htmlEncode(sellerRow.getString("street2")) + "<br/>");
                }
                if (sellerRow.hasField("city")) {
                    supplierDetails += (TextUtils.htmlEncode(sellerRow.getString("city")) + "<br/>");
                }
                if (sellerRow.hasField("zip")) {
                    supplierDetails += (TextUtils.htmlEncode(sellerRow.getString("zip")) + "<br/>");
                }
                if (sellerRow.hasField("mobile")) {
                    supplierDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(sellerRow.getString("mobile")));
                } else if (sellerRow.hasField("phone")) {
                    supplierDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(sellerRow.getString("phone")));
                }
                if (sellerRow.hasField("email")) {
                    supplierDetails += ("<br/> Email : " + TextUtils.htmlEncode(sellerRow.getString("email")));
                }
                // FSSAI is labelled, but the three license fields are appended as bare lines
                // without captions.
                if (sellerRow.hasField("fssai")) {
                    supplierDetails += ("<br/> FSSAI : " + TextUtils.htmlEncode(sellerRow.getString("fssai")));
                }
                if (sellerRow.hasField("license")) {
                    supplierDetails += ("<br/> " + TextUtils.htmlEncode(sellerRow.getString("license")));
                }
                if (sellerRow.hasField("license2")) {
                    supplierDetails += ("<br/> " + TextUtils.htmlEncode(sellerRow.getString("license2")));
                }
                if (sellerRow.hasField("license3")) {
                    supplierDetails += ("<br/> " + TextUtils.htmlEncode(sellerRow.getString("license3")));
                }
                if (sellerRow.hasField("gst_id")) {
                    supplierDetails += ("<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(sellerRow.getString("gst_id").toUpperCase()));
                }
                if (sellerRow.hasField("pan")) {
                    supplierDetails += ("<br/> PAN : " + TextUtils.htmlEncode(sellerRow.getString("pan").toUpperCase()));
                }
            }
            // The seller's stored image string becomes the last logo fallback in constructHTMLNew.
            // This check sits outside the partner_id block, so it runs whenever sellerRow was set.
            if (sellerRow.hasField("image_path")) {
                supplierImage = sellerRow.getString("image_path");
            }
            if (orderObj.hasField("po")) {
                poNumber = orderObj.getString("po");
            }
            if (orderObj.hasField("grn")) {
                grnNumber = orderObj.getString("grn");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each tax amount is rounded to two places before summing. For example CGST 9.004 and SGST
        // 9.004 give 9.0 + 9.0 = 18.0 for $$order.amount_tax.
        for (Map.Entry<String, Double> entry : this.taxes.entrySet()) {
            double amt = MathHelper.round(entry.getValue(), 2);
            totalTax += amt;
        }
        // createHTMLNew may finish later through a background task. The load below shows whatever
        // htmltext holds now, and constructHTMLNew loads the page again itself when it completes.
        createHTMLNew();
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * Each 50-character chunk is encoded and followed by a br tag, and the remainder is encoded
     * without one. A 120-character name gives chunks of 50, 50 and 20. The dot in the pattern does
     * not match line terminators, so chunking restarts after any newline.
     */
    private static String wrapName(String text) {
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("(.{50})").matcher(text);
        int last = 0;
        while (m.find()) {
            sb.append(TextUtils.htmlEncode(text.substring(last, m.end()))).append("<br/>");
            last = m.end();
        }
        sb.append(TextUtils.htmlEncode(text.substring(last)));
        return sb.toString();
    }

    /**
     * Encodes id as a 300 by 300 QR code with UTF-8 text and a 4-module quiet zone. It is returned
     * as PNG bytes in Base64; the DEFAULT flag inserts line breaks into the output.
     */
    public static String GenerateBase64QRCode(String id) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Getting hints, to be encoded in the QRCode
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);

            BitMatrix bitMatrix = multiFormatWriter.encode(id, BarcodeFormat.QR_CODE, 300, 300, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            //Get Base64 string for QR Code image
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (WriterException e) {
            e.printStackTrace();
            //Fallback image returned when encoding fails
            return "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
        }
    }

    /**
     * Same 300 by 300 QR encoding as GenerateBase64QRCode, but the bitmap itself is returned. On a
     * WriterException the trace is printed and null is returned.
     */
    public static Bitmap GenerateQRCode(String id) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Getting hints, to be encoded in the QRCode
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);

            BitMatrix bitMatrix = multiFormatWriter.encode(id, BarcodeFormat.QR_CODE, 300, 300, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            //Compress to JPEG; the stream is not used further
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * initMenuFragment must run before AddMenuButton. Each button works on the WebView as
     * currently loaded, and a failing action is only logged while the menu stays open.
     */
    private void setAdditionalMenuItems() {
        initMenuFragment();

        AddMenuButton("Share PDF", R.drawable.ic_picture_as_pdf_white_24dp, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    PrintHelper.createPDF((context), browser, invoicenumber);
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
                    PrintHelper.shareResultAsImage(context, browser);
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
                    // The job name has the form "INV-" followed by the shipping party's code, then
                    // "-" and the invoice number. A null retailerRow throws, and the catch below
                    // stops the print.
                    String jobName = "INV-" + retailerRow.getString("code") + "-" + invoicenumber;
                    PrintHelper.printHTML(context, browser, jobName);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds the logo in two stages: first the company partner's image, then the seller's local
     * image file, which overrides the first when it exists. After that constructHTMLNew builds the
     * page, either directly or after a background fetch.
     */
    private void createHTMLNew() {
        byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ResCompanyDB resCompanyDB = new ResCompanyDB(context);
            // Only the first company record is used. Its partner is looked up in SupplierDB for an
            // image.
            OEDataRow comp = resCompanyDB.select().get(0);
            final SupplierDB supplierDB = new SupplierDB(context);
            OEDataRow partner = supplierDB.select(comp.getM2ORecord("partner_id").getID());
            if (partner.hasField("image")) {
                String path = partner.getString("image");
                Bitmap bmp = Base64Helper.getBitmapImage(context, path);
                if (bmp != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    // The data URI keeps a space after the semicolon, and the same form is written
                    // by all four logo assignments in this class.
                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            DistributorDB distributorDB = new DistributorDB(context);
            // distributorRow is kept on the fragment, but the page build below does not read it.
            distributorRow = distributorDB.select(distid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tempDistRow = new OEDataRow();

        // The seller is re-read from the table DBtype names, using supplierID as the key, so the
        // logo matches the table the seller came from.
        try {
            final OEDatabase db;
            if (DBtype.equalsIgnoreCase("distributor")) {
                db = new DistributorDB(mContext);
                tempDistRow = db.select(supplierID);
            } else if (DBtype.equalsIgnoreCase("contact")) {
                db = new DistributorContactDB(mContext);
                tempDistRow = db.select(supplierID);
            } else if (DBtype.equalsIgnoreCase("supplier")) {
                db = new SupplierDB(mContext);
                tempDistRow = db.select(supplierID);
            } else {
                db = new DistributorDB(mContext);
                tempDistRow = db.select(supplierID);
            }

            if (tempDistRow.hasField("image_local_path")) {
                // Local images live under the app's external files directory, in "salesdiary" and
                // then the stored relative path.
                final File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + (tempDistRow.getString("image_local_path")));
                if (imgFile.exists()) {

                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                    companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                }
                // A local path exists, so the page is built at once, with or without a logo
                // depending on whether the file was found.
                constructHTMLNew(tempDistRow);
            } else {
                // No local image yet: fetch it in the background, reload the row, then build the HTML
                BaseFragment.PerformAsyncTask(getActivity(), "Loading image . . .", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            // The first callable downloads the image through the db chosen above
                            // and then re-reads the row so image_local_path is filled in. Errors
                            // are logged and leave tempDistRow as it was.
                            FileHelper.fetchImage(context, db, tempDistRow);
                            if (DBtype.equalsIgnoreCase("distributor")) {
                                OEDatabase db = new DistributorDB(mContext);
                                tempDistRow = db.select(supplierID);
                            } else if (DBtype.equalsIgnoreCase("contact")) {
                                OEDatabase db = new DistributorContactDB(mContext);
                                tempDistRow = db.select(supplierID);
                            } else if (DBtype.equalsIgnoreCase("supplier")) {
                                OEDatabase db = new SupplierDB(mContext);
                                tempDistRow = db.select(supplierID);
                            } else {
                                OEDatabase db = new DistributorDB(mContext);
                                tempDistRow = db.select(supplierID);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            // The second callable decodes the freshly stored file if present and
                            // then always calls constructHTMLNew. A null row only shows a toast,
                            // and the page is still built without the local logo.
                            if (tempDistRow != null) {
                                if (tempDistRow.hasField("image_local_path")) {
                                    final File imgFile = new File(context.getExternalFilesDir("salesdiary") + "/" + (tempDistRow.getString("image_local_path")));
                                    if (imgFile.exists()) {

                                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        byteArrayOutputStream = new ByteArrayOutputStream();
                                        myBitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
                                        companylogo = "data:image/png; base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                    }
                                }
                            } else {
                                Toast.makeText(context, "Logo not available for print.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        constructHTMLNew(tempDistRow);
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Even after a failure the page is built with whatever tempDistRow holds.
            constructHTMLNew(tempDistRow);
        }
    }

    /**
     * Fills the chosen share template (templateID) and loads it. The template holds $$
     * placeholders for the order, the customer, the seller and the totals. config_json.products_list
     * gives the URL-encoded layout of one product line in "data" (with optional "alter" and
     * "batch_line" entries) and config_json.taxes_list the layout of one tax line. row is the seller
     * record read for the logo; its stored image is used when no logo was found earlier.
     */
    private void constructHTMLNew(OEDataRow row) {
        try {
            // Logo order: a logo already found (local file or company image), then the row's image
            // when longer than 100 characters, then supplierImage. The length check keeps short or
            // empty values out of the data URI.
            if (companylogo.equalsIgnoreCase("") && row != null && row.hasField("image") && row.getString("image").length() > 100)
                companylogo = "data:image/png; base64," + row.getString("image");
            if (companylogo.equalsIgnoreCase("") && !supplierImage.equalsIgnoreCase(""))
                companylogo = "data:image/png; base64," + supplierImage;

            OEDataRow template = new ShareTemplateDB(context).select(templateID);
            String html = template.getString("template");
            // A template without config_json gets an empty config. Product and tax lists then
            // expand to nothing.
            JSONObject config = template.hasField("config_json") ? template.getJSON("config_json") : new JSONObject();
            String productLayout = "", alter = "", batchLayout = "", taxLayout = "";
            if (config.has("products_list")) {
                JSONObject products = config.getJSONObject("products_list");
                // Layouts are stored URL-encoded and decoded as UTF-8, so "%3Ctr%3E" in the config
                // becomes "<tr>". alter selects per-product grouping when it equals "products".
                productLayout = URLDecoder.decode(products.getString("data"), "UTF-8");
                alter = products.optString("alter", "");
                if (products.has("batch_line"))
                    batchLayout = URLDecoder.decode(products.getString("batch_line"), "UTF-8");
            }
            if (config.has("taxes_list"))
                taxLayout = URLDecoder.decode(config.getJSONObject("taxes_list").getString("data"), "UTF-8");

            // Product and tax rows are inserted first, so placeholders written inside those
            // layouts, such as $$order.* or $$customer.*, are filled by the later replaces too.
            // String.replace changes every occurrence, not only the first.
            html = html.replace("$$product_list", fetchProducts(productLayout, alter, batchLayout))
                    .replace("$$tax_list", fetchTaxesNew(taxLayout))
                    .replace("$$heading", is_return ? "CREDIT NOTE" : "TAX INVOICE")
                    .replace("$$order.invoicenumber", TextUtils.htmlEncode("" + invoicenumber))
                    .replace("$$order.date", orderdate != null ? df.format(orderdate) : "")
                    .replace("$$order.salesman", TextUtils.htmlEncode("" + salesman))
                    .replace("$$order.reference", TextUtils.htmlEncode("" + orderno))
                    .replace("$$order.beat_plan", TextUtils.htmlEncode("" + routename))
                    .replace("$$order.items_count", "" + Math.abs(total_items_qty))
                    .replace("$$order.amount_untaxed", "" + MathHelper.roundConfig(subtotal))
                    .replace("$$order.amount_tax", "" + MathHelper.roundConfig(Math.abs(totalTax) + ""))
                    .replace("$$order.amount_total", "" + MathHelper.roundConfig(total))
                    .replace("$$order.amount_in_words", PrintHelper.convertToIndianCurrency(total))
                    .replace("$$order.amount_in_arabic", PrintHelper.convertToArabicCurrency(total))
                    .replace("$$order.discount", "" + MathHelper.roundConfig(vps_discount + ""))
                    .replace("$$order.order_type", orderObj != null ? TextUtils.htmlEncode(orderObj.getString("order_type")) : "")
                    .replace("$$order.volume", "" + orderVolume)
                    .replace("$$order.weight", "" + orderWeight)
                    .replace("$$po_number", TextUtils.htmlEncode(poNumber))
                    .replace("$$supplier.logo", companylogo.equalsIgnoreCase("") ? "" : "<img src=\"" + companylogo + "\">")
                    .replace("$$qr_code", "<img src=\"data:image/png;base64," + getQRfromInvoiceNumber(irn.equalsIgnoreCase("") ? "" + invoicenumber : irn) + "\">");
            // Customer fields come from retailerRow, the shipping party. Supplier fields come from
            // sellerRow, or from the logo row when sellerRow is null.
            html = fillParty(fillParty(html, "$$customer.", retailerRow), "$$supplier.", sellerRow != null ? sellerRow : row);
            htmltext = html + eSignedText;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during filling, including a QR encoding failure or a missing template,
            // replaces the page with a one-line message.
            htmltext = "<html><body><p>Unable to build the print from the template.</p></body></html>";
        }
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
    }

    /**
     * Replaces prefix + name, code, street, city, pin, phone, email, gst, gstn, pan and fssai with
     * the party's values, or with nothing when the party lacks them.
     */
    private static String fillParty(String html, String prefix, OEDataRow party) {
        // Each pair maps a template suffix to a record field. "gstn" is listed before "gst",
        // because replacing "$$customer.gst" first would leave "$$customer.gstn" as the gst value
        // followed by a stray "n".
        String[][] fields = {{"name", "name"}, {"code", "code"}, {"street", "street"}, {"city", "city"}, {"pin", "zip"},
                {"phone", "mobile"}, {"email", "email"}, {"gstn", "gst_id"}, {"gst", "gst_id"}, {"pan", "pan"}, {"fssai", "fssai"}};
        for (String[] field : fields) {
            String value = party != null && party.hasField(field[1]) ? party.getString(field[1]) : "";
            // The phone placeholder falls back to the phone field when mobile is absent or empty.
            if (field[0].equals("phone") && value.equals("") && party != null && party.hasField("phone"))
                value = party.getString("phone");
            html = html.replace(prefix + field[0], TextUtils.htmlEncode(value));
        }
        return html;
    }

    /**
     * Renders one layout copy per printed order line and returns them concatenated. Spacer rows go
     * between lines. It returns an empty string when there is no order or no line.
     */
    private String fetchProducts(String layout, String alter, String batch_line_layout) {
        String productlist = "";
        try {
            // Reset here because each call recounts the quantities into the shared field.
            total_items_qty = 0.0;

            if (orderObj == null) {
                TextView t = new TextView(context);
                t.setText("NO ITEMS");
                t.setTextSize(16);
                t.setPadding(5, 5, 5, 5);
                t.setTypeface(null, Typeface.BOLD);

                return productlist;
            }

            /***
             * Required field for Order
             */
            boolean isDelivered = false;
            // Delivered orders count qty_delivered instead of the ordered quantity when totalling
            // items.
            if (orderObj.hasField("d_status") && orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                isDelivered = true;
            }

            /***
             * Territory ID for fetching MRP
             */
            int territory_id = orderObj.getM2ORecord("territory_id").getID();

            /***
             * Fetching all order line item
             */
            List<OEDataRow> orderitemList;
            // Lines with zero quantity are filtered out in the query, so they never print or
            // count.
            if (type.equalsIgnoreCase("S")) {
                orderitemList = new OrderItemDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{orderObj.getInt("id") + ""});
            } else if (type.equalsIgnoreCase("T")) {
                orderitemList = new TertiaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{orderObj.getInt("id") + ""});
            } else {
                orderitemList = new PrimaryOrderItemsDB(context).select("order_id = ?  and product_uom_qty != 0 ", new String[]{orderObj.getInt("id") + ""});
            }

            if (orderitemList.size() <= 0) {
                TextView t = new TextView(context);
                t.setText("NO ITEMS");
                t.setTextSize(16);
                t.setPadding(5, 5, 5, 5);
                t.setTypeface(null, Typeface.BOLD);
                return productlist;
            }

            /***
             * Order Line Item for per product, group all the batch line
             * */



            List<OEDataRow> printItemList = new ArrayList<>();
            // With alter "products", the lines are grouped by product id and each group is merged
            // into a single printed line. HashMap iteration order decides the printed order of the
            // merged products, not the order of the lines.
            if (alter.equalsIgnoreCase("products")) {
                HashMap<Integer, List<OEDataRow>> orderitemsByProduct = new HashMap<>();

                for (OEDataRow i : orderitemList) {
                    int product_id = i.getM2ORecord("product_id").getID();
                    if (orderitemsByProduct.containsKey(product_id)) {
                        List<OEDataRow> tmp = orderitemsByProduct.get(product_id);
                        tmp.add(i);
                        orderitemsByProduct.put(product_id, tmp);
                    } else {
                        List<OEDataRow> tmp = new ArrayList<>();
                        tmp.add(i);
                        orderitemsByProduct.put(product_id, tmp);
                    }
                }

                for (Map.Entry<Integer, List<OEDataRow>> productEntry : orderitemsByProduct.entrySet()) {

                    List<OEDataRow> batch_line = productEntry.getValue();

                    // The merged line is the last row of the group itself, with summed values
                    // written over its fields. Other fields, such as price_unit and config_json,
                    // keep that last row's values.
                    OEDataRow merged_line = new OEDataRow();

                    int qty = 0;
                    int delivered_qty = 0;
                    double scheme_discount = 0;
                    double price_total = 0;
                    double price_subtotal = 0;
                    double totalVolume = 0;
                    double totalNetWeight = 0;
                    String cgstPer = "";
                    String sgstPer = "";
                    String igstPer = "";
                    String vatPer = "";
                    String cessPer = "";
                    double cgstAmt = 0;
                    double sgstAmt = 0;
                    double vatAmt = 0;
                    double igstAmt = 0;
                    double cessAmt = 0;

                    for (OEDataRow i : batch_line) {
                        merged_line = i;
                        // Example: two batch lines of one product with quantities 3 and 2 and
                        // price totals 300 and 200 merge into quantity 5 and price total 500.
                        qty += i.getInt("product_uom_qty");

                        if (i.hasField("qty_delivered"))
                            if (i.getInt("qty_delivered") > 0)
                                delivered_qty += i.getInt("qty_delivered");

                        double scheme = i.getDouble("scheme_discount");
                        scheme_discount += scheme;
                        price_total += i.getDouble("price_total");
                        price_subtotal += i.getDouble("price_subtotal");
                        if (i.hasField("config_json")) {
                            JSONObject config_json = i.getJSON("config_json");
                            if (config_json.has("totalVolume"))
                                try {
                                    totalVolume += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalVolume")) + "");
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            if (config_json.has("totalWeight"))
                                try {
                                    totalNetWeight += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalWeight")) + "");
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                        }

                        if (i.hasField("scheme_discount")) lineSchemeDiscount += i.getDouble("scheme_discount");

                        if (i.hasField("tax_notes")) {
                            // Line tax notes hold strings like "4.5(2.5%)". The part before "(" is
                            // added to the amount and the part after it becomes the rate, so the
                            // rate is the last one seen in the group.
                            JSONObject tax_notes = new JSONObject(i.getString("tax_notes"));
                            if (tax_notes.length() > 0) {
                                for (int j = 0; j < tax_notes.names().length(); j++) {
                                    if (tax_notes.names().get(j).toString().contains("CGST")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] cgst = amt.split("\\(");
                                        if (cgst.length > 0) {
                                            cgstAmt += Double.parseDouble(cgst[0]);
                                            if (cgst.length > 1) cgstPer = cgst[1].replace(")", "");
                                        } else {
                                            cgstAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("SGST")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] sgst = amt.split("\\(");
                                        if (sgst.length > 0) {
                                            sgstAmt += Double.parseDouble(sgst[0]);
                                            if (sgst.length > 1) sgstPer = sgst[1].replace(")", "");
                                        } else {
                                            sgstAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("IGST")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] igst = amt.split("\\(");
                                        if (igst.length > 0) {
                                            igstAmt += Double.parseDouble(igst[0]);
                                            if (igst.length > 1) igstPer = igst[1].replace(")", "");
                                        } else {
                                            igstAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("VAT")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] cgst = amt.split("\\(");
                                        if (cgst.length > 0) {
                                            vatAmt += Double.parseDouble(cgst[0]);
                                            if (cgst.length > 1) vatPer = cgst[1].replace(")", "");
                                        } else {
                                            vatAmt += 0.0;
                                        }
                                    } else if (tax_notes.names().get(j).toString().contains("CESS")) {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] cgst = amt.split("\\(");
                                        if (cgst.length > 0) {
                                            cessAmt += Double.parseDouble(cgst[0]);
                                            if (cgst.length > 1) cessPer = cgst[1].replace(")", "");
                                        } else {
                                            cessAmt += 0.0;
                                        }
                                    } else {
                                        String amt = tax_notes.getString(tax_notes.names().get(j).toString());
                                        String[] x = amt.split("\\(");
                                        if (x.length > 0)
                                            Double.parseDouble(x[0]);
                                    }
                                }
                            }
                        }

                    }

                    // Sums are written back only when positive. A group whose totals are zero or
                    // negative, such as returned lines, keeps the last row's own values.
                    if (qty > 0) merged_line.put("product_uom_qty", qty);
                    if (totalVolume > 0) merged_line.put("totalVolume", totalVolume);
                    if (totalNetWeight > 0) merged_line.put("totalWeight", totalNetWeight);
                    if (scheme_discount > 0) merged_line.put("scheme_discount", scheme_discount);
                    if (delivered_qty > 0) merged_line.put("qty_delivered", delivered_qty);
                    if (price_total > 0) merged_line.put("price_total", price_total);
                    if (price_subtotal > 0) merged_line.put("price_subtotal", price_subtotal);

                    // The rebuilt notes hold only the five named taxes that have a positive sum,
                    // written as "amount(rate)" with the rate defaulting to "0%". Keys outside
                    // those five do not carry into the merged notes.
                    JSONObject tax_notes = new JSONObject();
                    if(cgstAmt > 0) tax_notes.put("CGST", MathHelper.roundConfig("" + cgstAmt) + "(" + (cgstPer.equalsIgnoreCase("")?"0%":cgstPer) + ")");
                    if(sgstAmt > 0) tax_notes.put("SGST", MathHelper.roundConfig("" + sgstAmt) + "(" + (sgstPer.equalsIgnoreCase("")?"0%":sgstPer) + ")");
                    if(igstAmt > 0) tax_notes.put("IGST", MathHelper.roundConfig("" + igstAmt) + "(" + (igstPer.equalsIgnoreCase("")?"0%":igstPer) + ")");
                    if(vatAmt > 0) tax_notes.put("VAT", MathHelper.roundConfig("" + vatAmt) + "(" + (vatPer.equalsIgnoreCase("")?"0%":vatPer) + ")");
                    if(cessAmt > 0) tax_notes.put("CESS", MathHelper.roundConfig("" + cessAmt) + "(" + (cessPer.equalsIgnoreCase("")?"0%":cessPer) + ")");

                    merged_line.put("tax_notes",tax_notes);

                    printItemList.add(merged_line);
                }
            } else {
                // Without grouping, every order line prints on its own.
                printItemList = orderitemList;
            }

            // One-based position used to decide whether a spacer row follows the line.
            int linePosition = 1;
            for (OEDataRow orderline : printItemList) {


                String product_name = "";

                // With only the code module, the name text becomes a newline plus "[code]". With
                // code and name it becomes "[code] name", and with the name module alone just the
                // name. With neither module it is the code without brackets.
                String name = OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "default_code");
                if (ModulesConfig.IsInstalled("feature_print_product_code", context)) {
                    product_name += "\n[" + name + "]";
                }

                if (ModulesConfig.IsInstalled("feature_print_product_name", context)) {
                    if (ModulesConfig.IsInstalled("feature_print_product_code", context))
                        product_name += " " + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "name");
                    else
                        product_name += "\n" + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "name");
                } else {
                    if (!ModulesConfig.IsInstalled("feature_print_product_code", context))
                        product_name += "\n" + name;
                }


                // FREE and PROMO tags in green are added only to ungrouped lines, because a merged
                // line's type is just that of the last row.
                if (!alter.equalsIgnoreCase("products")) {
                    if (orderline.hasField("type")) {
                        if (orderline.getString("type").equalsIgnoreCase("free")) {
                            product_name = "<font color=#00A651><b>" + "[FREE]" + "</b></font>" + product_name;
                        } else if (orderline.getString("type").equalsIgnoreCase("promo")) {
                            product_name = "<font color=#00A651><b>" + "[PROMO]" + "</b></font> " + product_name;
                        }
                    }
                }
                // fixed_cost is added to the unit price shown in the detail text.
                double excise = 0;
                if (orderline.hasField("fixed_cost")) {
                    excise = orderline.getDouble("fixed_cost");
                }
                // Detail text built from the name; the template only receives the name itself
                String product_detail;
                if (isDelivered) {
                    // Example: 4 delivered of 5 ordered adds 4 to the item count, and the detail
                    // text reads "4/5".
                    total_items_qty += orderline.getInt("qty_delivered");


                    product_detail = product_name + "\n" + Math.abs(orderline.getInt("qty_delivered")) + "/" + Math.abs(orderline.getInt("product_uom_qty"))
                            + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_uom") + "  @ "
                            + (MathHelper.roundFloat(orderline.getFloat("price_unit")) + excise);
                } else {
                    total_items_qty += orderline.getInt("product_uom_qty");

                    product_detail = product_name + "\n" + orderline.getInt("product_uom_qty") + OEM2ORecord.CheckMany2OneFieldData(orderline, "product_uom")
                            + "  @ " + (MathHelper.roundFloat(orderline.getFloat("price_unit")) + excise);

                }


                if (ModulesConfig.IsInstalled("feature_display_mrp", context)) {
                    ProductsDB productsDB = new ProductsDB(context);
                    OEDataRow product = productsDB.select(orderline.getM2ORecord("product_id").getID());
                    product_detail += "\nMrp : " + product.getString("mrp");
                }

                if (ModulesConfig.IsInstalled("feature_hide_product_tax", context)) {
                    product_detail += "\nTax : " + MathHelper.roundFloat(orderline.getFloat("price_tax"));
                }
                product_detail += "\nPrice : " + MathHelper.roundFloat(orderline.getFloat("price_total")) + "\n";
                // A product without an HSN code, or with the text "null", gets an empty value for
                // $$product.hsn.
                String hsn = OEM2ORecord.CheckMany2OneFieldData(orderline, "product_id", "hsn");
                if (hsn != null && !hsn.equalsIgnoreCase("") && !hsn.equalsIgnoreCase("null")) {
                    try {
                        product_detail.concat("HSN : " + hsn + "\n");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        hsn = "";
                    }
                } else {
                    hsn = "";
                }


                // MRP comes from the territory row when it exists and is positive, otherwise from
                // the product. If both ids are positive but no territory row exists, mrp stays 0.
                // If either id is not positive, the product's MRP is used.
                double mrp = 0;
                ProductsDB productsDB = new ProductsDB(mContext);
                int product_id = orderline.getM2ORecord("product_id").getID();
                OEDataRow product = productsDB.select(product_id);

                if (territory_id > 0 && product_id > 0) {
                    TerritoryProductDB territoryDB = new TerritoryProductDB(mContext);
                    List<OEDataRow> territoryData = territoryDB.selectRaw("territory_id = " + territory_id + " and product_id = " + product_id);
                    /***
                     * If Territory have MRP then show it, or else show product mrp
                     */
                    if (territoryData.size() > 0) {
                        if (territoryData.get(0).getDouble("mrp") > 0) {
                            mrp = territoryData.get(0).getDouble("mrp");
                        } else {
                            mrp = product.getDouble("mrp");
                        }
                    }
                } else {
                    mrp = product.getDouble("mrp");
                }

                double cgst_amount = 0;
                String cgst_percent = "";
                double sgst_amount = 0;
                String sgst_percent = "";
                double igst_amount = 0;
                String igst_percent = "";
                double vat_amount = 0;
                String vat_percent = "";
                double cess_amount = 0;
                String cess_percent = "";
                double tax_amount = 0;

                // Each tax amount is assigned, not added, so a repeated match keeps the last
                // value. Keys outside the five named taxes add into tax_amount. For example
                // {"CGST":"9(9%)","TCS":"1.5"} gives cgst 9.0 with rate "9%" and tax_amount 1.5.
                if (orderline.hasField("tax_notes")) {
                    JSONObject tax_notes = new JSONObject(orderline.getString("tax_notes"));
                    if (tax_notes.length() > 0) {
                        for (int i = 0; i < tax_notes.names().length(); i++) {
                            if (tax_notes.names().get(i).toString().contains("CGST")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] cgst = amt.split("\\(");
                                if (cgst.length > 0) {
                                    cgst_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) cgst_percent = cgst[1].replace(")", "");
                                } else {
                                    cgst_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("SGST")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] sgst = amt.split("\\(");
                                if (sgst.length > 0) {
                                    sgst_amount = Double.parseDouble(sgst[0]);
                                    if (sgst.length > 1)
                                        sgst_percent = sgst[1].replace(")", "");
                                } else {
                                    sgst_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("IGST")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] igst = amt.split("\\(");
                                if (igst.length > 0) {
                                    igst_amount = Double.parseDouble(igst[0]);
                                    if (igst.length > 1)
                                        igst_percent = igst[1].replace(")", "");
                                } else {
                                    igst_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("VAT")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] cgst = amt.split("\\(");
                                if (cgst.length > 0) {
                                    vat_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) vat_percent = cgst[1].replace(")", "");
                                } else {
                                    vat_amount = 0.0;
                                }
                            } else if (tax_notes.names().get(i).toString().contains("CESS")) {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] cgst = amt.split("\\(");
                                if (cgst.length > 0) {
                                    cess_amount = Double.parseDouble(cgst[0]);
                                    if (cgst.length > 1) cess_percent = cgst[1].replace(")", "");
                                } else {
                                    cess_amount = 0.0;
                                }
                            } else {
                                String amt = tax_notes.getString(tax_notes.names().get(i).toString());
                                String[] x = amt.split("\\(");
                                if (x.length > 0)
                                    tax_amount += Double.parseDouble(x[0]);
                                else
                                    tax_amount = 0.0;
                            }
                        }
                    }
                }


                if (cgstPresent) {
                    JSONObject tax_notes = new JSONObject();
                    cgst_percent.equalsIgnoreCase("");
                    tax_notes.put("CGST", MathHelper.roundConfig("" + Math.abs(cgst_amount)) + "(" + (cgst_percent.equalsIgnoreCase("") ? "" : cgst_percent));
                }
                if (sgstPresent) {
                    JSONObject tax_notes = new JSONObject();
                    sgst_percent.equalsIgnoreCase("");
                    tax_notes.put("SGST", MathHelper.roundConfig("" + Math.abs(sgst_amount)) + "(" + (sgst_percent.equalsIgnoreCase("") ? "" : sgst_percent));
                }
                if (igstPresent) {
                    JSONObject tax_notes = new JSONObject();
                    igst_percent.equalsIgnoreCase("");
                    tax_notes.put("IGST", MathHelper.roundConfig("" + Math.abs(igst_amount)) + "(" + (igst_percent.equalsIgnoreCase("") ? "" : igst_percent));
                }
                if (vatPresent) {
                    JSONObject tax_notes = new JSONObject();
                    vat_percent.equalsIgnoreCase("");
                    tax_notes.put("VAT", MathHelper.roundConfig("" + Math.abs(vat_amount)) + "(" + (vat_percent.equalsIgnoreCase("") ? "" : vat_percent));
                }
                if (cessPresent) {
                    JSONObject tax_notes = new JSONObject();
                    cess_percent.equalsIgnoreCase("");
                    tax_notes.put("CESS", MathHelper.roundConfig("" + Math.abs(cess_amount)) + "(" + (cess_percent.equalsIgnoreCase("") ? "" : cess_percent));
                }
                if (taxPresent) {
                    JSONObject tax_notes = new JSONObject();
                    tax_notes.put("TAX", MathHelper.roundConfig("" + Math.abs(tax_amount)));
                }


                if (orderline.hasField("qty_delivered")) {
                    int delivered_qty = orderline.getInt("qty_delivered");
                }
                double per_unit_price = 0;
                if (containsPerUnitPrice) {
                    if (orderObj.hasField("d_status") && orderObj.getString("d_status").equalsIgnoreCase("delivered")) {
                        per_unit_price = Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total") / orderline.getInt("qty_delivered")));
                    } else {
                        per_unit_price = Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total") / orderline.getInt("product_uom_qty")));
                    }
                }

                // Scheme discount of this line, or the summed one for a merged line. It stays 0
                // when the field is absent.
                double scheme_discount = 0;
                if(orderline.hasField("scheme_discount"))
                    scheme_discount = orderline.getDouble("scheme_discount");

                double discountValue = 0;

                double sale_rate = 0;
                double unit_discount = 0;
                double unit_tax = 0;
                // Unit figures are computed only for positive quantities, so return lines print 0
                // for them. Example: price_subtotal 450, quantity 5, scheme 50, taxes 81 and
                // price_unit 100 give sale_rate 90, unit_discount 10, unit_tax 16.2 and
                // discount_value 100 × 5 − 450 = 50.
                if(orderline.getInt("product_uom_qty")> 0) {

                    double price_subtotal = orderline.getDouble("price_subtotal");
                    sale_rate = price_subtotal / (Math.abs(orderline.getInt("product_uom_qty")));
                    unit_discount = scheme_discount / (Math.abs(orderline.getInt("product_uom_qty")));
                    unit_tax = (cgst_amount + sgst_amount + igst_amount + cess_amount + vat_amount + tax_amount) / (Math.abs(orderline.getInt("product_uom_qty")));
                    discountValue = (orderline.getDouble("price_unit") * Math.abs(orderline.getInt("product_uom_qty"))) - (orderline.getDouble("price_subtotal"));
                }

                double totalVolume = 0;
                double totalNetWeight = 0;
                // Volume and weight are read from the line's config_json first. The totalVolume
                // and totalWeight fields that grouping writes on merged lines then take precedence
                // when positive.
                if (orderline.hasField("config_json")) {
                    JSONObject config_json = orderline.getJSON("config_json");
                    if (config_json.has("totalVolume"))
                        try {
                            totalVolume += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalVolume")) + "");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    if (config_json.has("totalWeight"))
                        try {
                            totalNetWeight += Double.parseDouble(MathHelper.roundConfig(config_json.getString("totalWeight")) + "");
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                }
                if (orderline.hasField("totalVolume"))
                    if (orderline.getDouble("totalVolume")>0)
                        totalVolume = orderline.getDouble("totalVolume");
                if (orderline.hasField("totalWeight"))
                    if (orderline.getDouble("totalWeight")>0)
                        totalNetWeight = orderline.getDouble("totalWeight");

                // $$product.discount_value is replaced before $$product.discount, since the
                // shorter name is a prefix of the longer one and would otherwise break it. Tax
                // amounts and the MRP are inserted as plain doubles without rounding.
                product_name = layout.replace("$$product.name", product_name)
                        .replace("$$product.mrp",mrp+"")
                        .replace("$$product.hsn", hsn+"")
                        .replace("$$product.qty", Math.abs(orderline.getInt("product_uom_qty")) + "")
                        .replace("$$product.uom", OEM2ORecord.CheckMany2OneFieldData(orderline, "product_uom"))
                        .replace("$$product.price_unit", MathHelper.roundConfig("" + Math.abs(orderline.getDouble("price_unit"))) + "")
                        .replace("$$product.price_subtotal", Math.abs(MathHelper.roundFloat(orderline.getFloat("price_subtotal"))) + "")
                        .replace("$$product.price_non_gst_subtotal", Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total"))) + "")
                        .replace("$$product.cgst_amount", cgst_amount+"")
                        .replace("$$product.cgst_rate", (cgst_percent.equalsIgnoreCase("") ? "0%" : cgst_percent) + "")
                        .replace("$$product.sgst_amount", sgst_amount + "")
                        .replace("$$product.sgst_rate", (sgst_percent.equalsIgnoreCase("") ? "0%" : sgst_percent) + "")
                        .replace("$$product.igst_amount", igst_amount + "")
                        .replace("$$product.igst_rate", (igst_percent.equalsIgnoreCase("") ? "0%" : igst_percent) + "")
                        .replace("$$product.cess_amount", cess_amount + "")
                        .replace("$$product.cess_rate", (cess_percent.equalsIgnoreCase("") ? "0%" : cess_percent) + "")
                        .replace("$$product.vat_amount", vat_amount + "")
                        .replace("$$product.vat_rate", (vat_percent.equalsIgnoreCase("") ? "0%" : vat_percent) + "")
                        .replace("$$product.tax_amount", tax_amount + "")

                        .replace("$$product.price_total", Math.abs(MathHelper.roundFloat(orderline.getFloat("price_total"))) + "")
                        .replace("$$product.discount_value", Math.abs(MathHelper.roundFloat((float)discountValue)) + "")
                        .replace("$$product.discount", Math.abs(MathHelper.roundFloat(orderline.getFloat("discount"))) + "")
                        .replace("$$product.scheme_discount", Math.abs(MathHelper.roundFloat(orderline.getFloat("scheme_discount"))) + "")
                        .replace("$$product.volume", Math.abs(totalVolume) + "")
                        .replace("$$product.weight", Math.abs(totalNetWeight) + "")
                        .replace("$$product.sale_rate", Math.abs(MathHelper.roundFloat((float)sale_rate)) + "")
                        .replace("$$product.unit_discount", Math.abs(MathHelper.roundFloat((float)unit_discount)) + "")
                        .replace("$$product.unit_tax", Math.abs(MathHelper.roundFloat((float)unit_tax)) + "");
                // With a single batch, the quantity placeholder is blanked, because the line
                // quantity already shows it. With several batches, each gets "Qty : n" and its own
                // copy of the batch layout. Missing date, expiry or code fields become empty.
                if (orderline.hasField("config_json")) {
                    JSONObject config = orderline.getJSON("config_json");
                    if (config != null && config.has("batch_json")) {
                        JSONArray batchjson = config.getJSONArray("batch_json");
                        int b_json = batchjson.length();
                        if (b_json > 0) {
                            if (b_json == 1) {

                                String batch_line = batch_line_layout.replace("$$batchline.qty", "");
                                if (batchjson.getJSONObject(0).has("batch_date"))
                                    batch_line = batch_line.replace("$$batchline.batch_date", batchjson.getJSONObject(0).getString("batch_date"));
                                else
                                    batch_line = batch_line.replace("$$batchline.batch_date", "");
                                if (batchjson.getJSONObject(0).has("expiry_date"))
                                    batch_line = batch_line.replace("$$batchline.expiry", batchjson.getJSONObject(0).getString("expiry_date"));
                                else
                                    batch_line = batch_line.replace("$$batchline.expiry", "");
                                if (batchjson.getJSONObject(0).has("code"))
                                    batch_line = batch_line.replace("$$batchline.batch_code", batchjson.getJSONObject(0).getString("code"));
                                else
                                    batch_line = batch_line.replace("$$batchline.batch_code", "");

                                product_name = product_name.replace("$$product.batch_details", batch_line);
                            } else {
                                String b_line = "";
                                for (int b1 = 0; b1 < batchjson.length(); b1++) {
                                    String batch_line = batch_line_layout.replace("$$batchline.qty", "Qty : " + batchjson.getJSONObject(b1).getString("qty"));
                                    if (batchjson.getJSONObject(b1).has("batch_date"))
                                        batch_line = batch_line.replace("$$batchline.batch_date", batchjson.getJSONObject(b1).getString("batch_date"));
                                    else
                                        batch_line = batch_line.replace("$$batchline.batch_date", "");
                                    if (batchjson.getJSONObject(b1).has("expiry_date"))
                                        batch_line = batch_line.replace("$$batchline.expiry", batchjson.getJSONObject(b1).getString("expiry_date"));
                                    else
                                        batch_line = batch_line.replace("$$batchline.expiry", "");
                                    if (batchjson.getJSONObject(b1).has("code"))
                                        batch_line = batch_line.replace("$$batchline.batch_code", batchjson.getJSONObject(b1).getString("code"));
                                    else
                                        batch_line = batch_line.replace("$$batchline.batch_code", "");
                                    b_line += batch_line;
                                }
                                product_name = product_name.replace("$$product.batch_details", b_line);
                            }
                        }
                    } else {
                        product_name = product_name.replace("$$product.batch_details", "");
                    }
                } else {
                    product_name = product_name.replace("$$product.batch_details", "");
                }

                // $$product.scheme_campaign_type gets the scheme's campaign type, or nothing when
                // the line has no scheme, the scheme is not found or it lacks that field.
                if (orderline.hasField("scheme_id")) {
                    SaleSchemeDB schemeDB = new SaleSchemeDB(mContext);
                    OEDataRow scheme = schemeDB.select(orderline.getM2ORecord("scheme_id").getID());
                    if(scheme != null) {
                        if(scheme.hasField("campaign_type"))
                            product_name = product_name.replace("$$product.scheme_campaign_type" , scheme.getString("campaign_type"));
                        else
                            product_name = product_name.replace("$$product.scheme_campaign_type" , "");
                    } else {
                        product_name = product_name.replace("$$product.scheme_campaign_type" , "");
                    }
                } else {
                    product_name = product_name.replace("$$product.scheme_campaign_type" , "");
                }
                // The basic rate removes any tax included in the unit price. With 18% included,
                // 118 becomes 118 / 1.18 = 100. A fixed included amount of 5 gives 118 − 5 = 113.
                // Taxes not marked price_include leave the price unchanged.
                double basicRate = Math.abs(orderline.getDouble("price_unit"));

                if(orderline.hasField("taxmaster_id")) {
                    basicRate =  Math.abs(orderline.getDouble("price_unit"));
                    TaxMasterDB taxDB = new TaxMasterDB(mContext);

                    OEDataRow taxMaster = taxDB.select(orderline.getM2ORecord("taxmaster_id").getID());

                    if (taxMaster != null) {
                        if(taxMaster.hasField("amount") && taxMaster.hasField("price_include")) {
                            if (taxMaster.getBoolean("price_include")) {
                                if (taxMaster.hasField("amount_type") && taxMaster.getString("amount_type").equalsIgnoreCase("fixed")) {
                                    basicRate = basicRate - taxMaster.getDouble("amount");
                                } else {
                                    basicRate = (basicRate) / (1 + (taxMaster.getDouble("amount")/100));
                                }
                            }
                        }
                    }
                }

                product_name = product_name.replace("$$product.basic_rate", MathHelper.roundConfig("" + basicRate) + "");
                product_name = product_name.replace("$$product.non_gst_basic_rate", MathHelper.roundConfig("" + Math.abs(orderline.getDouble("price_unit"))) + "");

                // Tags like "##product.attribute.color" take the value from the product's
                // attribute_json, so {"color":"Red"} prints "Red". Unknown attributes are removed.
                // The matcher scans the text as it was before replacement, which is fine because
                // each replace covers every copy.
                Pattern pattern = Pattern.compile("##product.attribute.\\w+");
                Matcher matcher = pattern.matcher(product_name);
                while (matcher.find()) {
                    String[] att = matcher.group().split("\\.");
                    String attribute_name = att[att.length - 1];
                    if (!product.hasField("attribute_json") || !product.getJSON("attribute_json").has(attribute_name)) {
                        product_name = product_name.replace("##product.attribute." + attribute_name, "");
                        continue;
                    }
                    Object attribute_value = product.getJSON("attribute_json").get(attribute_name);
                    product_name = product_name.replace("##product.attribute." + attribute_name, attribute_value.toString());
                }
                productlist += product_name;

                // Spacer row between lines, none after the last printed line
                if (linePosition != printItemList.size()) {
                    productlist += "<tr>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "\t<td class=\"tr11 td22\"><p class=\"p2 ft7\">&nbsp;</p></td>\n" +
                            "</tr>\n";
                }
                linePosition++;
            }


        } catch (Exception e) {
            // An exception part way through returns the rows built so far, so the page may show
            // only some of the lines.
            e.printStackTrace();
        }
        return productlist;
    }

    /**
     * For each key in the order's tax_notes, one copy of the tax layout is appended and filled
     * with the key and its amount, rounded to two places and then by roundConfig. Earlier copies
     * are already filled, so the replaces affect only the new copy. Here the values must be
     * numbers, and a non-number throws unchecked. A null order also throws, and constructHTMLNew
     * then shows its error page.
     */
    private String fetchTaxesNew(String row) {

        String product_name = "";
        if (orderObj.hasField("tax_notes")) {
            JSONObject tax_notes = orderObj.getJSON("tax_notes");
            Iterator<String> keys = tax_notes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                product_name += row;
                double amt = 0;
                try {
                    amt = MathHelper.round(tax_notes.getDouble(key), 2);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                product_name = product_name.replace("$$taxline.name", key)
                        .replace("$$taxline.value", MathHelper.roundConfig("" + Math.abs(amt)) + "");
            }
        }
        return product_name;
    }

    @Override
    protected String setFragmentTitle() {
        return "Print Preview";
    }

    /**
     * Takes effect only if called before onCreateView builds the page, because constructHTMLNew
     * reads the id once.
     */
    public void setTemplateID(int templateID) {
        this.templateID = templateID;
    }

    /**
     * Draws a 500 by 500 QR code with a 1-module margin by copying the matrix into RGB_565 pixels
     * row by row. Index i × width + j holds the module at x = j, y = i. It returns the PNG in
     * Base64 for the $$qr_code data URI, and encoding errors propagate to constructHTMLNew.
     */
    private String getQRfromInvoiceNumber(String invoice) throws WriterException {
        int width = 500;
        int height = 500;
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hintMap = new HashMap<>();
        hintMap.put(EncodeHintType.MARGIN, 1);
        BitMatrix bitMatrix = writer.encode(invoice, BarcodeFormat.QR_CODE, width, height, hintMap);
        int pixels[] = new int[width * height];
        for (int i = 0; i < height; i++) {
            int offset = i * width;
            for (int j = 0; j < width; j++) {
                pixels[offset + j] = bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        ByteArrayOutputStream s = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        return Base64.encodeToString(s.toByteArray(), Base64.DEFAULT);
    }

    /**
     * No drawer entries for this screen.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * No database helper is bound to this fragment.
     */
    @Override
    public Object databaseHelper(Context db) throws Exception {
        return null;
    }

}
