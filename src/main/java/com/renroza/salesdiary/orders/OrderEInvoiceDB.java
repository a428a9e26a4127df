/*
 * Describes the local table einvoice_orders, mapped to the model einvoice.orders. Each row links
 * to one order through order_id and stores the e-invoice type, signed QR, status and IRN.
 * OEDatabase takes this column list, table name and model name from the three overrides.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class OrderEInvoiceDB extends OEDatabase {

    public OrderEInvoiceDB(Context mContext) throws Exception {
        super(mContext);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        List<OEColumn> model = new ArrayList<>();
        // Builds a fresh OrdersDB on every call, using the context held by OEDatabase.
        model.add(new OEColumn("order_id", "Order ID", BaseFields.manyToOne(new OrdersDB(mContext))));
        model.add(new OEColumn("type", "Type", BaseFields.varchar(100)));
        model.add(new OEColumn("signed_qr", "Signed QR", BaseFields.varchar(100)));
        model.add(new OEColumn("status", "Status", BaseFields.varchar(100)));
        // irn allows 32 characters; the other text columns allow 100.
        model.add(new OEColumn("irn", "IRN", BaseFields.varchar(32)));

        return model;
    }

    @Override
    public String getTableName() {
        return "einvoice_orders";
    }

    @Override
    public String getModelName() {
        return "einvoice.orders";
    }
}
