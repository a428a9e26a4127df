/*
 * Describes the local invoice line table: description, sequence, prices, discount, tax amounts and
 * quantity, plus links to the invoice, product, unit of measure and tax master. Each call to
 * getModelColumns builds a fresh list of these columns and new related database objects.
 */
package com.renroza.salesdiary.invoice;

import android.content.Context;

import com.renroza.salesdiary.products.ProductUomDB;
import com.renroza.salesdiary.products.ProductsDB;
import com.renroza.salesdiary.tax.TaxMasterDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class InvoiceItemDB extends OEDatabase {

	Context mContext = null;

	public InvoiceItemDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// Unlike InvoiceDB, this starts from an empty list, so no parent columns are included.
		mColumns = new ArrayList<OEColumn>();
		this.mColumns.add(new OEColumn("name", "Description",
				BaseFields.text()));
		this.mColumns.add(new OEColumn("sequence", "Sequence",
				BaseFields.integer()));
		// This back-link is the column that InvoiceDB's invoice_line one-to-many is keyed on, so
		// renaming it breaks that relation.
		this.mColumns.add(new OEColumn("invoice_id", "Invoice Reference",
				BaseFields.manyToOne(new InvoiceDB(mContext))));
		this.mColumns.add(new OEColumn("price_unit", "Price",
				BaseFields.numeric()));
		this.mColumns.add(new OEColumn("discount", "Discount",
				BaseFields.numeric()));
		this.mColumns.add(new OEColumn("price_subtotal", "Price Subtotal",
				BaseFields.numeric()));
		// Quantity is an integer column, while the price fields are numeric.
		this.mColumns.add(new OEColumn("quantity", "Qty",
				BaseFields.integer()));
		this.mColumns.add(new OEColumn("product_id", "Product ID",
				BaseFields.manyToOne(new ProductsDB(mContext))));
		this.mColumns.add(new OEColumn("price_total", "Price Total",
				BaseFields.numeric()));
		this.mColumns.add(new OEColumn("price_tax", "Price Tax",
				BaseFields.numeric()));
		this.mColumns.add(new OEColumn("uom_id", "UOM ID",
				BaseFields.manyToOne(new ProductUomDB(mContext))));
		this.mColumns.add(new OEColumn("taxmaster_id", "Taxmaster ID",
				BaseFields.manyToOne(new TaxMasterDB(mContext))));
		this.mColumns.add(new OEColumn("write_date", "Last Update Time",
				BaseFields.datetime()));
		this.mColumns.add(new OEColumn("type", "Type",
				BaseFields.varchar(25)));

		return mColumns;
	}

	/**
	 * The model and table names are returned separately and are not derived from each other.
	 */
	@Override
	public String getModelName() {
		return "account.invoice.lines";
	}

	@Override
	public String getTableName() {
		return "account_invoice_line";
	}

}
