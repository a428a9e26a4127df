package com.renroza.salesdiary.print;

import android.content.Context;
import com.renroza.salesdiary.evoluteprinter.Products;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * The template-driven print of an invoice: the same fragment as CustomPrintWebview, which takes
 * exactly these arguments and the template chosen with setTemplateID.
 */
public class CustomInvoicePrintWebview extends CustomPrintWebview {

    public CustomInvoicePrintWebview(ArrayList<Products> productList, String salesmanName, String partnerId, Date date, String ordermid,
                                     double taxpercent, Context context, String type, String total, String subtotal, TreeMap<String, Double> taxes,
                                     String invoicenumber, String retailergst, int distId, String orderSequence, String routeName, String retailerAddress, TreeMap<String, Double> discount, double vps_discount, int templateID) {
        super(productList, salesmanName, partnerId, date, ordermid, taxpercent, context, type, total, subtotal, taxes,
                invoicenumber, retailergst, distId, orderSequence, routeName, retailerAddress, discount, vps_discount, templateID);
    }
}
