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

/**
 * Builds an order or invoice document as HTML from the order record, the buyer's billing and
 * shipping addresses and the seller's details. It shows the result in a WebView and makes a
 * PrintManager available.
 */
public class CustomPrintWebview extends BaseFragment {

    Double total_items_qty = 0.0;
    WebView browser;
    ArrayList<Products> productList;
    String salesman, htmltext, htmlend, eSignedText = "";
    String partner_name;
    String total, subtotal, routename, retailergst, invoicenumber, orderno, retaileraddress;
    Date orderdate;
    String ordermid;
    double taxpercent;
    String type;
    View mView;
    DateFormat df;
    double lineSchemeDiscount = 0.0;
    Boolean containsPerUnitPrice = false;
    ByteArrayOutputStream byteArrayOutputStream;
    String email = "", phone = "", website = "", street = "", street2 = "", city = "", pin = "", license = "", license2 = "", license3 = "", htmllicense = "", htmllicense2 = "", htmllicense3 = "";
    String name, gstn, fssai, username;
    boolean cgstPresent = false, sgstPresent = false, igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false;
    int partnerShippingID = 0;
    int partnerInvID = 0;
    OEDataRow tempDistRow;
    boolean companyRecord = false;
    private OEDataRow orderObj;
    private String IRN_html;

    String retailerCode = "", poNumber = "", grnNumber = "", panNumber = "", supplierImage = "", companylogo = "",
            irn = "", qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=", printText = "";
    double totalTax = 0, tcsValue = 0.0;
    String product_text = "";
    String orderVolume;
    String orderWeight;

    TreeMap<String, Double> taxes = new TreeMap<>();
    TreeMap<String, Double> discount = new TreeMap<>();

    OEDataRow distributorRow = null;
    OEDataRow retailerRow = null;
    OEDataRow sellerRow = null;

    String retailerDetails = "";
    String shippingDetails = "";
    String supplierDetails = "";
    int supplierID = 0, distid;

    private PrintManager mgr = null;

    Context context;
    double vps_discount;
    private boolean is_return = false;
    private String DBtype = "";
    int templateID;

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
        // The sign is dropped after rounding, so a negative total such as -250.5 prints the same
        // as 250.5. subtotal below is treated the same way.
        this.total = String.valueOf(Math.abs(MathHelper.roundConfig(total).doubleValue()));
        this.subtotal = String.valueOf(Math.abs(MathHelper.roundConfig(subtotal).doubleValue()));
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distId;
        this.orderno = orderSequence;
        this.routename = routeName;
        this.retaileraddress = retailerAddress;
        // The print service is taken from the context passed in, not from the fragment's own
        // context.
        mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        this.discount = discount;
        this.vps_discount = vps_discount;
        this.templateID = templateID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.print_preview, container, false);
        // Day, month and four-digit year, with day and month padded to two digits.
        df = new SimpleDateFormat("dd/MM/yyyy");
        browser = (WebView) mView.findViewById(R.id.webview);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);
        try {
            // The type is matched ignoring case. "s" reads OrdersDB, "t" reads TertiaryOrdersDB,
            // and any other value reads PrimaryOrdersDB.
            if (type.equalsIgnoreCase("s")) {
                orderObj = new OrdersDB(context).select(ordermid);
            } else if (type.equalsIgnoreCase("t")) {
                orderObj = new TertiaryOrdersDB(context).select(ordermid);
            } else {
                orderObj = new PrimaryOrdersDB(context).select(ordermid);
            }
            // is_return is true only when order_type equals "return", ignoring case.
            is_return = orderObj.getString("order_type").equalsIgnoreCase("return");
            partnerInvID = 0;
            // Billing (invoice) address of the buyer
            if (orderObj.hasField("partner_id")) {
                // A separate billing contact is used only when partner_invoice_id differs from
                // partner_id. Type "S" looks it up in ContactDB, and every other type uses
                // DistributorContactDB.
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
                // This fallback is reached when there is no separate billing contact or the
                // contact lookup returned null. Types "S" and "T" read RetailerDB, and other types
                // read DistributorDB. retailerCode is set only on this path.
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
                // Names longer than 50 characters are wrapped, and shorter ones get one trailing
                // <br/>. The same rule is used for the shipping and seller names.
                if (retailerRow.getString("name").length() > 50) {
                    retailerDetails = wrapName(retailerRow.getString("name"));
                } else {
                    retailerDetails = (TextUtils.htmlEncode(retailerRow.getString("name")) + "<br/>");
                }
                // tax_source is read again in the shipping and seller blocks. All three reads take
                // the same field, so the last one simply overwrites it with the same value.
                if (orderObj.hasField("tax_source")) {
                    tcsValue = orderObj.getDouble("tax_source");
                }
                if (retailerRow.hasField("street")) {
                    // htmlEncode leaves commas unchanged, so the replace still finds them after
                    // encoding. Each comma in the street starts a new line.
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
                // mobile takes precedence over phone, and both are printed under the label
                // "Mobile".
                if (retailerRow.hasField("mobile")) {
                    retailerDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("mobile")));
                } else if (retailerRow.hasField("phone")) {
                    retailerDetails += ("<br/> Mobile : " + TextUtils.htmlEncode(retailerRow.getString("phone")));
                }
                if (retailerRow.hasField("email")) {
                    retailerDetails += ("<br/> Email : " + TextUtils.htmlEncode(retailerRow.getString("email")));
                }
                // GST and PAN are upper-cased here. The shipping block prints GST as stored and
                // does not print PAN.
                if (retailerRow.hasField("gst_id")) {
                    retailerDetails += ("<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(retailerRow.getString("gst_id").toUpperCase()));
                }
                if (retailerRow.hasField("pan")) {
                    retailerDetails += ("<br/> PAN : " + TextUtils.htmlEncode(retailerRow.getString("pan").toUpperCase()));
                }
            }
            // Resetting retailerRow to null is required. Without it, the billing row would still
            // be here, the null check in the shipping block would be skipped, and the shipping
            // address would silently repeat the billing one.
            partnerShippingID = 0;
            retailerRow = null;
            // Shipping address of the buyer
            if (orderObj.hasField("partner_id")) {
                // When no separate shipping contact applies, partnerShippingID is the partner_id.
                // The fallback below sets it to the same value again.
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
                    shippingDetails += ("<br/> " + LabelConfigModel.TaxLabel + " : " + TextUtils.htmlEncode(retailerRow.getString("gst_id")));
                }
            }
            // Seller details
            if (orderObj.hasField("partner_id")) {
                DBtype = "distributor";
                OEDataRow row = new DistributorDB(context).select(distid);
                // The seller source depends on type. For "S" with role_vansales installed, it is
                // the distributor's supplier. For "P", it is distributor_id if present, otherwise
                // the distributor's supplier. Otherwise it is the distributor row itself.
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
                // For type "T" the seller is retailerRow. At this point that is the
                // shipping-address row chosen in the block above, not the billing row.
                if (type.equalsIgnoreCase("T"))
                    sellerRow = retailerRow;
                // supplierID is read before any inv_supplier_id override. The non-"S" comparison
                // below therefore tests against the originally chosen seller, while the "S" branch
                // tests against distid.
                supplierID = sellerRow.getInt("id");
                if (type.equalsIgnoreCase("S")) {
                    if (orderObj.hasField("inv_supplier_id") && !orderObj.getInt("inv_supplier_id").equals(distid)) {
                        DistributorContactDB distributorContractDB = new DistributorContactDB(mContext);
                        sellerRow = distributorContractDB.select(orderObj.getInt("inv_supplier_id").intValue());
                        DBtype = "contact";
                    }
                    // If the contact lookup found nothing, the same inv_supplier_id is tried in
                    // SupplierDB. If the seller is still null, it falls back to the distributor
                    // row further down.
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
                // A JSONException here is rethrown unchecked and caught by the outer catch, which
                // skips every remaining step.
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
                if (sellerRow == null)
                    sellerRow = row;

                if (sellerRow.getString("name").length() > 50) {
                    supplierDetails = wrapName(sellerRow.getString("name"));
                } else {
                    supplierDetails = (TextUtils.htmlEncode(sellerRow.getString("name")) + "<br/>");
                }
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
            // This step runs even when the order has no partner_id. sellerRow is then null, and
            // the resulting exception lands in the catch below, so po and grn are not read.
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
        // Each tax amount goes through MathHelper.round(..., 2) before it is added, so totalTax is
        // a sum of rounded values rather than a rounded sum. This loop is outside the try, so
        // taxes must not be null.
        for (Map.Entry<String, Double> entry : this.taxes.entrySet()) {
            double amt = MathHelper.round(entry.getValue(), 2);
            totalTax += amt;
        }
        // The HTML can only be built after all header fields and totalTax are set.
        createHTMLNew();
        // With a null base URL, the page has no real origin, so relative links or image paths in
        // the HTML will not resolve.
        browser.loadDataWithBaseURL(null, htmltext, "text/html", "UTF-8", null);
        setAdditionalMenuItems();
        setHasOptionsMenu(true);
        return mView;
    }

    /**
     * Splits text into 50-character chunks and HTML-encodes each chunk separately, so an entity is
     * never split by a <br/>. A 120-character name gives chunks of 50, 50 and 20, and only the
     * last has no <br/>. A 100-character name ends with <br/>. Because "." does not match a line
     * break, a newline in the text is carried into the next chunk, which can then exceed 50.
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

}
