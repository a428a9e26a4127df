/*
 * Declares the local table for primary order lines and its columns. Each line holds quantities,
 * prices, discounts, tax and scheme fields, plus many-to-one links to its order, product, unit of
 * measure, tax master, schemes and a replacement reason. Its order_id is the key that
 * PrimaryOrdersDB's order_line one-to-many column reads, and lines are grouped by that order by
 * default.
 */
package com.renroza.salesdiary.primaryorder;

import android.content.Context;

import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tax.TaxMasterDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class PrimaryOrderItemsDB extends OEDatabase {

    /**
     * Kept so that getModelColumns can build the related database objects that its many-to-one
     * columns need.
     */
    Context mContext;

    public PrimaryOrderItemsDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "sale.order.lines";
    }

    @Override
    public String getTableName() {
        return "primary_order_line";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // Builds a new list on every call without calling super. The related database objects,
        // including PrimaryOrdersDB, are created only when this method runs, not in the
        // constructor.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
        cols.add(new OEColumn("price_unit", "Price", BaseFields.numeric()));
        cols.add(new OEColumn("product_uom_qty", "Qty", BaseFields.integer()));
        cols.add(new OEColumn("qty_delivered", "Qty Delivered", BaseFields.integer()));
        cols.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
        cols.add(new OEColumn("th_weight", "Weight", BaseFields.numeric()));
        // Back-reference to the parent order; its name must stay "order_id" because
        // PrimaryOrdersDB's order_line column names it as the inverse key.
        cols.add(new OEColumn("order_id", "Order ID", BaseFields.manyToOne(new PrimaryOrdersDB(mContext))));
        cols.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
        cols.add(new OEColumn("state", "Confirmation Status", BaseFields.varchar(25), 2));
        cols.add(new OEColumn("type", "Type", BaseFields.varchar(25)));
        cols.add(new OEColumn("product_uom", "Product Uom", BaseFields.manyToOne(new ProductUomDB(mContext))));
        cols.add(new OEColumn("foc", "Free Of Cost", BaseFields.bool(false)));
        // foc_product_id points to a product separately from product_id.
        cols.add(new OEColumn("foc_product_id", "FOC Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));

        cols.add(new OEColumn("taxmaster_id", "Tax ID", BaseFields.manyToOne(new TaxMasterDB(mContext)), 1024));
        cols.add(new OEColumn("price_subtotal", "Price", BaseFields.numeric()));
        cols.add(new OEColumn("tax_notes", "Tax Notes", BaseFields.json()));
        cols.add(new OEColumn("price_tax", "Price", BaseFields.numeric()));
        cols.add(new OEColumn("price_total", "Price", BaseFields.numeric()));
        // scheme_id and reward_scheme_id both reference sale schemes as two separate links.
        cols.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        cols.add(new OEColumn("reward_scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        cols.add(new OEColumn("scheme_discount", "Scheme Discount", BaseFields.numeric()));
        cols.add(new OEColumn("fixed_cost", "Fixed Cost", BaseFields.numeric()));
        cols.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric()));
        cols.add(new OEColumn("rewards", "Order Line Rewards", BaseFields.numeric()));
        cols.add(new OEColumn("replacement_reason_id", "Replacement Reason", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
        cols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));

        cols.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime(), 2));

        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "order_id";
    }
}
