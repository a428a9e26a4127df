package com.renroza.salesdiary.print;

import android.content.Context;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.util.MathHelper;

import in.renroza.base.orm.OEDataRow;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Fragment that renders a bill of supply in a WebView and sends it to the print manager.
 * The constructor copies the incoming order data into the fields used for printing.
 */
public class BillOfSupplyPrintWebView extends BaseFragment {

    Double total_items_qty = 0.0, subtotal = 0.0;
    View mView;
    Context context;
    double taxpercent, vps_discount;
    Boolean containsPerUnitPrice = false;
    String orderno;
    String routename;
    String type;
    String email = "", phone = "", website = "", street = "", street2 = "", city = "", pin = "";
    String license = "", license2 = "", license3 = "";
    String htmllicense = "", htmllicense2 = "", htmllicense3 = "";
    boolean cgstPresent = false, sgstPresent = false, igstPresent = false, vatPresent = false, cessPresent = false, taxPresent = false, mrpPresent = false;
    String name, total, invoicenumber;
    private String IRN_html;
    String retaileraddress;
    String retailergst;
    String fssai;
    String gstn;
    int distid, partnerShippingID = 0, partnerInvID = 0;
    boolean companyRecord = false;
    String retailerCode = "";
    String poNumber = "";
    String grnNumber = "";
    String eSignedText = "";
    double totalTax = 0;
    String supplierImage = "";
    String companylogo = "";
    String irn = "";
    String qrCodeForPrint = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8/wUAAvgB9ao4KKIAAAAASUVORK5CYII=";
    String printText = "";
    double tcsValue = 0;
    String product_text = "";
    /**
     * These empty maps are replaced in the constructor, so they end up null if the caller passes
     * null.
     */
    TreeMap<String, Double> taxes = new TreeMap<String, Double>();
    TreeMap<String, Double> discount = new TreeMap<String, Double>();
    OEDataRow distributorRow = null;
    OEDataRow retailerRow = null;
    OEDataRow sellerRow = null;
    String retailerDetails = "";
    String shippingDetails = "";
    String supplierDetails = "";
    int supplierID = 0;
    private OEDataRow orderObj;
    OEDataRow tempDistRow;
    String salesman;
    String partner_name;
    Date time;
    String ordermid;
    ArrayList<Products> productList;
    ByteArrayOutputStream byteArrayOutputStream;
    DateFormat df;
    String htmltext, htmlend;
    private PrintManager mgr = null;
    private boolean is_return = false;
    WebView browser;
    private String DBtype = "";


    public BillOfSupplyPrintWebView(ArrayList<Products> productList, String salesman, String partner_name, Date time, String ordermid, double taxpercent, Context context, String type, String total, String orderid, TreeMap<String, Double> taxes, String invoicenumber, String retailergst, int distid, String orderno, String routename, String retaileraddress, TreeMap<String, Double> discount, double vps_discount) {
        this.productList = productList;
        this.salesman = salesman;
        this.partner_name = partner_name;
        this.time = time;
        this.ordermid = ordermid;
        this.taxpercent = taxpercent;
        this.context = context;
        this.type = type;
        // The sign is dropped and the result is turned into text, so a total that rounds to -150.0
        // is stored as "150.0". The text uses Java's default double format, with no grouping
        // separators.
        this.total = "" + Math.abs(MathHelper.roundConfig(total).doubleValue());
        // The caller's map is kept by reference and not copied, so later changes to it show up in
        // what gets printed.
        this.taxes = taxes;
        this.invoicenumber = invoicenumber;
        this.retailergst = retailergst;
        this.distid = distid;
        this.orderno = orderno;
        this.routename = routename;
        this.retaileraddress = retaileraddress;
        // context must be non-null, because the print service is looked up here while the fragment
        // is being built rather than when it is attached.
        this.mgr = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // The caller's map is kept by reference, the same as taxes.
        this.discount = discount;
        this.vps_discount = vps_discount;
    }
}
