/*
 * Defines the local table for the account.voucher model: a payment record linked to a retailer and
 * an invoice, with a reference, an amount, comments and a creation date stored as text. The base
 * database class gets the schema from getModelColumns, and records are grouped by partner_id by
 * default.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;

import com.renroza.salesdiary.invoice.InvoiceDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class AccountVouchreDB extends OEDatabase {

    public AccountVouchreDB(Context context) throws Exception {
        super(context);
        this.mContext = context;
    }

    Context mContext;

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The list is rebuilt on each call. The two many-to-one columns create RetailerDB and
        // InvoiceDB from mContext, so the stored context must be set when this runs.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("partner_id", "Partner", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("invoice_id", "Invoice", BaseFields.manyToOne(new InvoiceDB(mContext))));
        mColumns.add(new OEColumn("reference", "Payment Reference",
                BaseFields.varchar(25), 2));
        mColumns.add(new OEColumn("amount", "Payment Amount",
                BaseFields.numeric()));
        mColumns.add(new OEColumn("narration", "Comments",
                BaseFields.varchar(50)));

        mColumns.add(new OEColumn("create_date", "Date",
                BaseFields.varchar(50)));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "partner_id";
    }


    @Override
    public String getModelName() {
        return "account.voucher";
    }

}
