package com.renroza.salesdiary.print;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.renroza.salesdiary.evoluteprinter.Products;
import com.renroza.salesdiary.orders.AccountInvoicesDB;
import com.renroza.salesdiary.orders.OrdersDB;
import in.renroza.base.orm.OEDataRow;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * The template-driven print of an invoice: the same fragment as CustomPrintWebview, which takes
 * exactly these arguments and the template chosen with setTemplateID. It is given the invoice's
 * mid; the template is filled from the sale order the invoice was raised from (the order whose
 * name is the invoice's origin), as InvoiceDetails links them.
 */
public class CustomInvoicePrintWebview extends CustomPrintWebview {

    public CustomInvoicePrintWebview(ArrayList<Products> productList, String salesmanName, String partnerId, Date date, String ordermid,
                                     double taxpercent, Context context, String type, String total, String subtotal, TreeMap<String, Double> taxes,
                                     String invoicenumber, String retailergst, int distId, String orderSequence, String routeName, String retailerAddress, TreeMap<String, Double> discount, double vps_discount, int templateID) {
        super(productList, salesmanName, partnerId, date, ordermid, taxpercent, context, type, total, subtotal, taxes,
                invoicenumber, retailergst, distId, orderSequence, routeName, retailerAddress, discount, vps_discount, templateID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            OEDataRow invoice = new AccountInvoicesDB(context).select(ordermid);
            if (invoice != null && invoice.hasField("origin")) {
                List<OEDataRow> orders = new OrdersDB(context).select("name = ?", new String[]{invoice.getString("origin")});
                if (orders.size() > 0) {
                    ordermid = orders.get(0).getString("mid");
                    type = "S";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
