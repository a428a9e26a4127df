/*
 * Describes the order line table sale_order_line, mapped to the model sale.order.lines. OEDatabase
 * reads the column list from getModelColumns and the names from getTableName and getModelName.
 * Each line holds prices, quantities, discounts, weight and tax figures. It links many-to-one to
 * its order, product, unit, tax master, schemes, claim and replacement reason. Stock rows point
 * back at a line through their order_line_id column, which gives the one-to-many stock_line.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;

import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.retailer.SaleClaimDB;
import com.renroza.salesdiary.stocks.TerritoryProductStockDB;
import com.renroza.salesdiary.tax.TaxMasterDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class OrderItemDB extends OEDatabase {
    /**
     * Assigned after super returns; getModelColumns uses it to build every related database
     * object.
     */
    Context mContext;

    public OrderItemDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each call creates new instances of all related database classes along with the columns.
        List<OEColumn> model = new ArrayList<>();
        model.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
        model.add(new OEColumn("price_unit", "Price", BaseFields.numeric()));
        model.add(new OEColumn("purchase_price", "purchase price", BaseFields.numeric()));
        // Quantities are stored as integers, while prices, discounts and weight use numeric
        // columns.
        model.add(new OEColumn("product_uom_qty", "Qty", BaseFields.integer()));
        model.add(new OEColumn("qty_delivered", "Qty Delivered", BaseFields.integer()));
        model.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
        model.add(new OEColumn("th_weight", "Weight", BaseFields.numeric()));

        model.add(new OEColumn("order_id", "Order ID", BaseFields.manyToOne(new OrdersDB(mContext))));
        model.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
        model.add(new OEColumn("state", "Confirmation Status", BaseFields.varchar(25), 2));
        model.add(new OEColumn("type", "Type", BaseFields.varchar(25)));
        model.add(new OEColumn("product_uom", "Product Uom", BaseFields.manyToOne(new ProductUomDB(mContext))));
        model.add(new OEColumn("foc", "Free Of Cost", BaseFields.bool(false)));
        model.add(new OEColumn("foc_product_id", "FOC Product ID", BaseFields.manyToOne(new ProductsDB(mContext)), 1024));
        model.add(new OEColumn("currency_id", "Currency", BaseFields.integer()));
        model.add(new OEColumn("taxmaster_id", "Tax ID", BaseFields.manyToOne(new TaxMasterDB(mContext)), 1024));
        // price_subtotal, price_tax and price_total all carry the label "Price", so only their
        // column names tell them apart.
        model.add(new OEColumn("price_subtotal", "Price", BaseFields.numeric()));
        model.add(new OEColumn("price_tax", "Price", BaseFields.numeric()));
        model.add(new OEColumn("price_total", "Price", BaseFields.numeric()));
        // scheme_id and reward_scheme_id both point at SaleSchemeDB and share the label "Scheme
        // Id".
        model.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        model.add(new OEColumn("reward_scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        model.add(new OEColumn("scheme_discount", "Scheme Discount", BaseFields.numeric()));
        model.add(new OEColumn("replacement_reason_id", "Replacement Reason", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
        model.add(new OEColumn("rewards", "Order Line Rewards", BaseFields.numeric()));
        model.add(new OEColumn("claim_id", "Claim ID", BaseFields.manyToOne(new SaleClaimDB(mContext)), 1024));
        model.add(new OEColumn("reusable_qty", "Reusable Quantity", BaseFields.numeric()));
        model.add(new OEColumn("fixed_cost", "Fixed Cost", BaseFields.numeric()));
        model.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric()));
        model.add(new OEColumn("tax_notes", "Tax Notes", BaseFields.json()));
        // Not a column of this table's own data: it collects TerritoryProductStockDB rows whose
        // order_line_id refers to this line.
        model.add(new OEColumn("stock_line", "Stock Line", BaseFields.oneToMany(new TerritoryProductStockDB(mContext),"order_line_id")));
        model.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));

        // Datetime column holding the row's last update time.
        model.add(new OEColumn("write_date", "Last Update Time", BaseFields.datetime()));
        return model;
    }

    @Override
    public String getTableName() {
        return "sale_order_line";
    }

    @Override
    public String getModelName() {
        return "sale.order.lines";
    }


}
