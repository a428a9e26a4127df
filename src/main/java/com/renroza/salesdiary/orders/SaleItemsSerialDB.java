/*
 * Stores serial numbers recorded against sale order lines in the local sale_items_serial table,
 * linked to the remote "sale.items.serials" model. Each row holds an order id, an order line id
 * and a serial number of up to 100 characters.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class SaleItemsSerialDB extends OEDatabase {


    public SaleItemsSerialDB(Context context) throws Exception {
        super(context);
    }

    /**
     * order_id and line_id are plain integers, not many-to-one links. Unlike the order tables,
     * they are not tied to a related table class, so nothing here checks that they point to an
     * existing order or line.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("order_id", "Order ID", BaseFields
                .integer()));
        cols.add(new OEColumn("line_id", "Order Line ID", BaseFields
                .integer()));
        cols.add(new OEColumn("serial_no", "Serial Number", BaseFields
                .varchar(100)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "sale.items.serials";
    }

    @Override
    public String getTableName() {
        return "sale_items_serial";
    }
}
