/*
 * Declares the local production_order_line table, which mirrors the model "sale.order.lines"
 * through the OEDatabase base class. getModelColumns lists the line's scalar fields together with
 * many-to-one links to production orders, products, units, taxes and sale schemes. Every call
 * builds fresh related DB helpers from the stored context. DefaultGroupKey returns order_id as
 * this table's grouping column.
 */
package com.renroza.salesdiary.productionorder;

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

public class ProductionOrderItemsDB extends OEDatabase {
    /**
     * Kept because getModelColumns needs a context to construct the related DB helpers for its
     * many-to-one columns.
     */
    Context mContext;
    private final String MODEL_NAME = "sale.order.lines";
    private final String TABLE_NAME = "production_order_line";

    public ProductionOrderItemsDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
        cols.add(new OEColumn("price_unit", "Price", BaseFields.numeric()));
        cols.add(new OEColumn("product_uom_qty", "Qty", BaseFields.integer()));
        cols.add(new OEColumn("qty_delivered", "Qty Delivered", BaseFields.integer()));
        cols.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
        cols.add(new OEColumn("th_weight", "Weight", BaseFields.numeric()));

        // Links each line to its parent row in ProductionOrdersDB, the same column that
        // DefaultGroupKey names.
        cols.add(new OEColumn(
                "order_id",
                "Order ID",
                BaseFields.manyToOne(new ProductionOrdersDB(mContext))
        ));
        cols.add(new OEColumn(
                "product_id",
                "Product ID",
                BaseFields.manyToOne(new ProductsDB(mContext))
        ));
        cols.add(new OEColumn(
                "state",
                "Confirmation Status",
                BaseFields.varchar(25),
                2
        ));
        cols.add(new OEColumn("type", "Type", BaseFields.varchar(25)));

        cols.add(new OEColumn(
                "product_uom",
                "Product Uom",
                BaseFields.manyToOne(new ProductUomDB(mContext))
        ));

        // Marks a free-of-cost line and defaults to false; foc_product_id below is a second
        // product link stored next to product_id.
        cols.add(new OEColumn(
                "foc",
                "Free Of Cost",
                BaseFields.bool(false)
        ));

        cols.add(new OEColumn(
                "foc_product_id",
                "FOC Product ID",
                BaseFields.manyToOne(new ProductsDB(mContext)),
                1024
        ));


        cols.add(new OEColumn(
                "taxmaster_id",
                "Tax ID",
                BaseFields.manyToOne(new TaxMasterDB(mContext)),
                1024
        ));

        // These three amount columns share the label "Price" with price_unit, so only the column
        // names tell them apart.
        cols.add(new OEColumn("price_subtotal", "Price", BaseFields.numeric()));
        cols.add(new OEColumn("price_tax", "Price", BaseFields.numeric()));
        cols.add(new OEColumn("price_total", "Price", BaseFields.numeric()));


        cols.add(new OEColumn(
                "scheme_id",
                "Scheme Id",
                BaseFields.manyToOne(new SaleSchemeDB(mContext)),
                1024
        ));
        // Stored as a JSON field, with no structure imposed by this class.
        cols.add(new OEColumn(
                "config_json",
                "Config JSON",
                BaseFields.json()
        ));

        return cols;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns the foreign-key column order_id as the default grouping key, to the OEDatabase base
     * class.
     */
    @Override
    public String DefaultGroupKey() {
        return "order_id";
    }
}
