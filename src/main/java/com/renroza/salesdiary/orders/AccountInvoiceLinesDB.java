/*
 * Declares the local table account_invoice_lines and its columns for the account.invoice.lines
 * model, on top of OEDatabase. Each line links to its invoice, product, unit, sale scheme and tax
 * master through manyToOne columns, and stores quantity plus price, discount, tax and total
 * amounts. AccountInvoicesDB uses the invoice_id column when it pulls lines for a set of invoices
 * and when it clears local lines before replacing them.
 */
package com.renroza.salesdiary.orders;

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

/**
 * <p>
 * DB Class to persist the columns of Model Account Invoice Lines.
 * </p>
 */
public class AccountInvoiceLinesDB extends OEDatabase {
    /**
     * Set by the constructor so getModelColumns can build the related DB objects with the same
     * context.
     */
    Context mContext = null;

    public AccountInvoiceLinesDB(Context context) throws Exception {
        super(context);
        mContext = context;

    }


    @Override
    public String getModelName() {
        return "account.invoice.lines";
    }

    @Override
    public String getTableName() {
        return "account_invoice_lines";

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // A new list, and new related DB instances, are built on every call; nothing is cached
        // between calls.
        List<OEColumn> mColumns = new ArrayList<OEColumn>();
        // The sync code in AccountInvoicesDB filters both server pulls and local deletions by the
        // column name invoice_id, so renaming this column breaks that code.
        mColumns.add(new OEColumn("invoice_id", "Invoice ID", BaseFields.manyToOne(new AccountInvoicesDB(mContext))));
        mColumns.add(new OEColumn("origin", "origin", BaseFields.varchar(100), 2));
        mColumns.add(new OEColumn("product_id", "Product ID", BaseFields.manyToOne(new ProductsDB(mContext))));
        mColumns.add(new OEColumn("quantity", "Qty", BaseFields.integer()));
        mColumns.add(new OEColumn("uom_id", "Product Uom", BaseFields.manyToOne(new ProductUomDB(mContext))));
        mColumns.add(new OEColumn("type", "Type", BaseFields.text(), 2));
        mColumns.add(new OEColumn("price_unit", "Price", BaseFields.numeric()));
        mColumns.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
        mColumns.add(new OEColumn("trade_disc", "Trade Discount", BaseFields.numeric()));
        mColumns.add(new OEColumn("fixed_cost", "Fixed Cost", BaseFields.numeric()));
        mColumns.add(new OEColumn("scheme_discount", "Scheme Discount", BaseFields.numeric()));
        mColumns.add(new OEColumn("price_subtotal", "Price", BaseFields.numeric()));
        mColumns.add(new OEColumn("price_tax", "Price", BaseFields.numeric()));
        mColumns.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric()));
        mColumns.add(new OEColumn("price_total", "Price", BaseFields.numeric()));
        mColumns.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        mColumns.add(new OEColumn("taxmaster_id", "Tax ID", BaseFields.manyToOne(new TaxMasterDB(mContext)), 1024));


        return mColumns;

    }


}
