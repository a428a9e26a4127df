/*
 * Describes the local table of tertiary order lines for the ORM layer: the server model name, the
 * local table name, the column list and the key that rows are grouped by. Each line points to its
 * parent order through order_id, which TertiaryOrdersDB's order_line one-to-many uses as its
 * back-reference. Product, unit, tax and scheme are linked through many-to-one columns that build
 * their own table objects.
 */
package com.renroza.salesdiary.tertiaryorder;

import android.content.Context;

import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tax.TaxMasterDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class TertiaryOrderItemsDB extends OEDatabase {
    /**
     * Kept so getModelColumns can build the related table objects; it is set right after
     * super(context) returns.
     */
    Context mContext;

    @Override
    public String getModelName() {
        return "sale.order.lines";
    }

    public TertiaryOrderItemsDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }


    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a fresh list, and fresh related DB objects, on every call; the order of the adds
        // is the column order handed to the ORM.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        {
            cols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
            cols.add(new OEColumn("price_unit", "Price", BaseFields.numeric()));
            cols.add(new OEColumn("product_uom_qty", "Qty", BaseFields.integer()));
            cols.add(new OEColumn("qty_delivered", "Qty Delivered", BaseFields.integer()));
            cols.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
            cols.add(new OEColumn("th_weight", "Weight", BaseFields.numeric()));
            // Parent link. TertiaryOrdersService rewrites this value from the local order id to
            // the server id after the order is pushed, so the lines stay attached to it.
            cols.add(new OEColumn("order_id", "Order ID", BaseFields.manyToOne(new TertiaryOrdersDB(mContext))));
            cols.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
            cols.add(new OEColumn("state", "Confirmation Status", BaseFields.varchar(25), 2));
            cols.add(new OEColumn("type", "Type", BaseFields.varchar(25)));
            cols.add(new OEColumn("product_uom", "Product Uom", BaseFields.manyToOne(new ProductUomDB(mContext))));
            // Defaults to false, so a line is charged unless marked otherwise.
            cols.add(new OEColumn("foc", "Free Of Cost", BaseFields.bool(false)));
            cols.add(new OEColumn("foc_product_id", "FOC Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
            cols.add(new OEColumn("taxmaster_id", "Tax ID", BaseFields.manyToOne(new TaxMasterDB(mContext)), 1024));
            cols.add(new OEColumn("price_subtotal", "Price", BaseFields.numeric()));
            cols.add(new OEColumn("price_tax", "Price", BaseFields.numeric()));
            cols.add(new OEColumn("price_total", "Price", BaseFields.numeric()));
            cols.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
            cols.add(new OEColumn("scheme_discount","Scheme Discount",BaseFields.numeric()));
            cols.add(new OEColumn("config_json","Config JSON",BaseFields.json()));

        }

        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by parent order, the same column the order's one-to-many points at.
        return "order_id";
    }


    @Override
    public String getTableName() {
        return "tertiary_order_line";
    }
}
