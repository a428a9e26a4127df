/*
 * Defines the local sale_credit_notes table and pushes its rows to the server. uploadCreditNote
 * first sends the rows picked by SelectForUpload, then makes a second pass that sends the rows
 * picked by SelectErrorUpload, each through the database's server instance. The column list from
 * getModelColumns describes the stored fields: names, comments and payment type, linked partner,
 * supplier, invoice, payment and order ids, a credit note date, amount and balance, a JSON config
 * field and a type.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SaleCreditNotesDB extends OEDatabase {

    public SaleCreditNotesDB(Context context) throws Exception {
        super(context);
    }

    /**
     * The error pass runs only after the first push returns; an exception from building the helper
     * or from the first push reaches the caller and skips the error pass.
     */
    public static void uploadCreditNote(Context mContext) throws Exception {
        SaleCreditNotesDB creditNotesDB = new SaleCreditNotesDB(mContext);
        JSONObject values = creditNotesDB.SelectForUpload();
        creditNotesDB.getOEInstance().PushToServer(values, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
        UploadErrorCreditNote(mContext);
    }

    private static void UploadErrorCreditNote(Context mContext) throws Exception {
        // The error pass builds its own helper instance rather than reusing the one from the first
        // push.
        SaleCreditNotesDB creditNotesDB = new SaleCreditNotesDB(mContext);
        JSONObject values = creditNotesDB.SelectErrorUpload(true, false, true);
        creditNotesDB.getOEInstance().PushToServer(values, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // A new list is built on every call and stored in mColumns, replacing any earlier one.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("comments", "Comments", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("payment_type", "Payment Type", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("partner_id", "Customer", BaseFields.integer()));
        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.integer()));
        mColumns.add(new OEColumn("invoice_id", "Invoice", BaseFields.integer()));
        mColumns.add(new OEColumn("payment_id", "Payment", BaseFields.integer()));
        mColumns.add(new OEColumn("order_id", "Order", BaseFields.integer()));
        mColumns.add(new OEColumn("cn_date", "CN Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("amount", "Amount", BaseFields.numeric()));
        mColumns.add(new OEColumn("balance", "Balance", BaseFields.numeric()));
        mColumns.add(new OEColumn("config_json", "Config Json", BaseFields.json()));
        mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(64), 1));
        return mColumns;
    }

    /**
     * The model name and the table name are the same string.
     */
    @Override
    public String getModelName() {
        return "sale_credit_notes";
    }

    @Override
    public String getTableName() {
        return "sale_credit_notes";
    }
}
