/*
 * Keeps a local copy of the server model sale.payments and drives the combined payment sync for a
 * list of partners. uploadPayment pushes these rows, then sale-order payments through
 * SaleOrderPaymentDB.PerformUpload, then credit notes. DownloadPartnerPayment and GetPaymentData
 * call that upload first and then pull the same three models, differing only in the date cutoff.
 * Both end by asking CustomerSupplierBalanceDB for the partners' outstanding balances.
 */
package com.renroza.salesdiary.payment;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SalePaymentDB extends OEDatabase {

    public SalePaymentDB(Context context) throws Exception {
        super(context);
    }

    /**
     * Exceptions from any of the three uploads propagate, and a failure stops the later ones: if
     * the sale.payments push throws, order payments and credit notes are not uploaded.
     */
    public static void uploadPayment(Context context) throws Exception {
        SalePaymentDB db = new SalePaymentDB(context);
        // The result is passed to PushToServer without a null or length check.
        JSONObject upload_payment_data = db.SelectForUpload();
        OEHelper uoe = db.getOEInstance();
        // The callback returns true and does nothing with the result.
        uoe.PushToServer(upload_payment_data, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
        SaleOrderPaymentDB.PerformUpload(context);
        SaleCreditNotesDB.uploadCreditNote(context);
    }

    /**
     * Uploads first, so local changes reach the server before the pulls.
     */
    public static void DownloadPartnerPayment(Context context, List<Object> partner_id) throws Exception {
        uploadPayment(context);
        SalePaymentDB db = new SalePaymentDB(context);
        ODomain pay_domian = new ODomain();
        pay_domian.add("partner_id", "in", partner_id);
        // The cutoff for sale.payments and order payments is OEDate.getDateBefore(180), and each
        // model is filtered on its own date field: pay_date here, payment_date for order payments.
        pay_domian.add("pay_date", ">", OEDate.getDateBefore(180));
        OEHelper dhelper = db.getOEInstance();
        dhelper.PullFromServer(pay_domian, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
        SaleOrderPaymentDB pay_db = new SaleOrderPaymentDB(context);
        ODomain o_pay_domian = new ODomain();
        o_pay_domian.add("partner_id", "in", partner_id);
        o_pay_domian.add("payment_date", ">", OEDate.getDateBefore(180));
        OEHelper pay_helper = pay_db.getOEInstance();
        pay_helper.PullFromServer(o_pay_domian, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
        SaleCreditNotesDB cnDB = new SaleCreditNotesDB(context);
        ODomain cn_pay_domian = new ODomain();
        cn_pay_domian.add("partner_id", "in", partner_id);
        // Credit notes have no date bound; any note of these partners with a balance above 0 is
        // pulled.
        cn_pay_domian.add("balance", ">", 0);
        OEHelper cn_helper = cnDB.getOEInstance();
        cn_helper.PullFromServer(cn_pay_domian, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                return true;
            }
        });
        // The balance refresh runs last, after all three pulls have returned.
        CustomerSupplierBalanceDB.GetOutstandingBalance(context, partner_id);
    }

    /**
     * Returns true only if the upload, all three pulls and the balance refresh complete; any
     * exception is printed and yields false.
     */
    public static boolean GetPaymentData(Context context, String refresh_date, List<Object> partner_id) {
        try {
            uploadPayment(context);
            SalePaymentDB db = new SalePaymentDB(context);
            ODomain pay_domian = new ODomain();
            pay_domian.add("partner_id", "in", partner_id);
            // Each model uses the cutoff that OEDate.getTodayServerStartDate returns for
            // refresh_date.
            pay_domian.add("pay_date", ">", OEDate.getTodayServerStartDate(refresh_date));
            OEHelper dhelper = db.getOEInstance();
            dhelper.PullFromServer(pay_domian, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    return true;
                }
            });
            SaleOrderPaymentDB pay_db = new SaleOrderPaymentDB(context);
            ODomain o_pay_domian = new ODomain();
            o_pay_domian.add("partner_id", "in", partner_id);
            o_pay_domian.add("payment_date", ">", OEDate.getTodayServerStartDate(refresh_date));
            OEHelper pay_helper = pay_db.getOEInstance();
            pay_helper.PullFromServer(o_pay_domian, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    return true;
                }
            });
            SaleCreditNotesDB cnDB = new SaleCreditNotesDB(context);
            ODomain cn_pay_domian = new ODomain();
            cn_pay_domian.add("partner_id", "in", partner_id);
            // Credit notes are filtered by cn_date here, not by the balance filter that
            // DownloadPartnerPayment uses.
            cn_pay_domian.add("cn_date", ">", OEDate.getTodayServerStartDate(refresh_date));
            OEHelper cn_helper = cnDB.getOEInstance();
            cn_helper.PullFromServer(cn_pay_domian, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    return true;
                }
            });
            CustomerSupplierBalanceDB.GetOutstandingBalance(context, partner_id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getModelName() {
        return "sale.payments";
    }

    /**
     * This class overrides tableName(), whereas SaleOrderPaymentDB overrides getTableName().
     */
    @Override
    public String tableName() {
        return "sale_payments";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        // partner_id, order_id, user_id and supplier_id are plain integer columns, not many-to-one
        // links as in SaleOrderPaymentDB.
        mColumns.add(new OEColumn("partner_id", "Partner", BaseFields.integer()));
        mColumns.add(new OEColumn("order_id", "Order", BaseFields.integer(), 1024));
        mColumns.add(new OEColumn("user_id", "Salesman", BaseFields.integer()));
        mColumns.add(new OEColumn("amount", "Amount", BaseFields.numeric()));
        // balance is separate from amount; no method in this class reads it.
        mColumns.add(new OEColumn("balance", "balance", BaseFields.numeric()));
        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.integer()));
        mColumns.add(new OEColumn("pay_date", "Payment Date", BaseFields.datetime()));
        List<SpinnerObject> states = new ArrayList<>();
        states.add(new SpinnerObject("posted", "Posted"));
        states.add(new SpinnerObject("draft", "Draft"));
        states.add(new SpinnerObject("rejected", "Rejected"));
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(states)));
        mColumns.add(new OEColumn("comments", "comments", BaseFields.text()));
        mColumns.add(new OEColumn("store_fname", "store_fname", BaseFields.varchar(75), 128));
        List<SpinnerObject> payment_types = new ArrayList<>();
        payment_types.add(new SpinnerObject("cash", "Cash"));
        payment_types.add(new SpinnerObject("cheque", "Cheque"));
        payment_types.add(new SpinnerObject("upi", "UPI"));
        payment_types.add(new SpinnerObject("Cr Note", "Cr Note"));
        mColumns.add(new OEColumn("payment_type", "State", BaseFields.Selection(payment_types)));
        mColumns.add(new OEColumn("type", "Type", BaseFields.text()));
        mColumns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        mColumns.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        // o_type is a varchar(64) column that passes 1 as its fourth argument.
        mColumns.add(new OEColumn("o_type", "Order Type", BaseFields.varchar(64), 1));
        return mColumns;
    }


}
