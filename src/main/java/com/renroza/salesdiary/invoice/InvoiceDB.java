/*
 * Describes the local invoice table: its columns, its links to periods, retailers, companies,
 * users, delivery plans, items and payment vouchers, a default group key, and a helper that
 * inserts a new draft. getModelColumns builds the column list on top of the parent's, and
 * CreateNew writes through the inherited getNewId and create.
 */
package com.renroza.salesdiary.invoice;

import android.content.Context;

import com.renroza.salesdiary.base.tracking.TrackEventDB;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.payment.AccountVouchreDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

public class InvoiceDB extends TrackEventDB {

	/**
	 * Kept so getModelColumns can construct the related database objects that the many-to-one and
	 * one-to-many columns need.
	 */
	Context mContext = null;

	public InvoiceDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		// Starts from the parent's columns and appends to them, so inherited columns stay in the
		// list and come before these.
		mColumns = super.getModelColumns();

		// Each SpinnerObject pairs a value with its display label, giving the two choices for
		// "type".
		List<SpinnerObject> inv_types = new ArrayList<SpinnerObject>();
		inv_types.add(new SpinnerObject("out_invoice", "Customer Invoice"));
		inv_types.add(new SpinnerObject("out_refund", "Customer Refund"));

		this.mColumns.add(new OEColumn("type", "Invoice Type",
				BaseFields.Selection(inv_types)));
		this.mColumns.add(new OEColumn("internal_number", "Invoice Number",
				BaseFields.varchar(30)));
		this.mColumns.add(new OEColumn("comment", "Additional Information",
				BaseFields.text()));
		this.mColumns.add(new OEColumn("invoice_type", "invoice_type",
				BaseFields.varchar(256)));
		this.mColumns.add(new OEColumn("period_id", "Period", BaseFields
				.manyToOne(new JcPeriodDB(mContext)), 1536));
		this.mColumns.add(new OEColumn("write_date", "Last Update Time",
				BaseFields.datetime()));

		// "proforma" and "proforma2" share the label "Pro-forma", so the label alone cannot tell
		// them apart.
		List<SpinnerObject> inv_states = new ArrayList<SpinnerObject>();
		inv_states.add(new SpinnerObject("draft", "Draft"));
		inv_states.add(new SpinnerObject("proforma", "Pro-forma"));
		inv_states.add(new SpinnerObject("proforma2", "Pro-forma"));
		inv_states.add(new SpinnerObject("open", "Open"));
		inv_states.add(new SpinnerObject("paid", "Paid"));
		inv_states.add(new SpinnerObject("cancel", "Cancelled"));
		this.mColumns.add(new OEColumn("state", "State", BaseFields
				.Selection(inv_states), 2));
		this.mColumns.add(new OEColumn("date_invoice", "Invoice Date",
				BaseFields.datetime()));
		this.mColumns.add(new OEColumn("date_due", "Due Date", BaseFields
				.datetime()));
		this.mColumns.add(new OEColumn("partner_id", "Partner", BaseFields
				.manyToOne(new RetailerDB(mContext))));
		this.mColumns.add(new OEColumn("company_id", "Company", BaseFields
				.manyToOne(new ResCompanyDB(mContext)), 2));

		this.mColumns.add(new OEColumn("user_id", "Salesperson", BaseFields
				.manyToOne(new ResUsersDB(mContext)), 514));

		this.mColumns.add(new OEColumn("reconciled", "Reconciled", BaseFields
				.bool(), 2));
		// Invoice lines are found through their invoice_id column, which InvoiceItemDB declares as
		// a many-to-one back to this class.
		this.mColumns.add(new OEColumn("invoice_line", "Invoice Items",
				BaseFields.oneToMany(new InvoiceItemDB(mContext),
						"invoice_id")));

		this.mColumns.add(new OEColumn("amount_untaxed", "Subtotal",
				BaseFields.numeric()));
		this.mColumns.add(new OEColumn("amount_tax", "Tax", BaseFields
				.numeric()));
		this.mColumns
				.add(new OEColumn("amount_total", "Total", BaseFields.numeric()));

		// Payment vouchers are linked the same way, through an invoice_id column on the voucher
		// table.
		this.mColumns.add(new OEColumn("account_voucher_ids",
				"Invoice Payment Account Vouchers", BaseFields.oneToMany(
						new AccountVouchreDB(mContext), "invoice_id"), 3));
		this.mColumns.add(new OEColumn("inv_dp_id", "Invoice Delivery plan id",
				BaseFields.manyToOne(new InvoiceDeliveryPlanDB(mContext)), 2));
		this.mColumns.add(new OEColumn("d_status", "Delivery Status",
				BaseFields.varchar(30)));

		return mColumns;
	}

	/**
	 * Creates a draft invoice with the next local id, dated now. Its number is "DO_" plus rm_name,
	 * so "North" gives "DO_North". The returned values include the new id.
	 */
	public OEValues CreateNew(String rm_name, int company_id) throws Exception {

		// The id comes from getNewId and is placed in the values before create runs.
		int new_open_id = this.getNewId();

		OEValues values = new OEValues();

		values.put("id", new_open_id);
		values.put("internal_number", "DO_" + rm_name);
		values.put("date_invoice", OEDate.getDate());
		values.put("company_id", company_id);
		values.put("state", "draft");

		this.create(values);

		return values;

	}

	/**
	 * Rows are grouped by invoice date by default, the same field CreateNew fills with the current
	 * date.
	 */
	@Override
	public String DefaultGroupKey() {
		return "date_invoice";
	}

	/**
	 * The model name and the table name differ in form, so neither can be derived from the other.
	 */
	@Override
	public String getModelName() {
		return "account.invoices";
	}

	@Override
	public String getTableName() {
		return "account_invoice";
	}
}
