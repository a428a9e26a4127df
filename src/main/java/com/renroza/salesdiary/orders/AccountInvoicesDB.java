/*
 * Declares the account_invoices table for the account.invoices model and provides static helpers
 * that sync invoices and their lines with the server. Each download helper first pulls invoice
 * headers through getOEInstance().PullFromServer with a domain filter. It then pulls the matching
 * AccountInvoiceLinesDB rows by invoice_id, taking the invoice ids from getSyncedIds or from the
 * pulled records, so the header pull must run first. The helpers differ in how they choose
 * invoices: by the names of local orders, by invoice ids, by a single id, or by retailer.
 * SyncIndividualInvoice pushes one local invoice and then downloads it again.
 */
package com.renroza.salesdiary.orders;

import android.content.Context;
import android.database.DatabaseUtils;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.SaleScheme.SaleSchemeDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.invoicedeliveryplan.InvoiceDeliveryPlanDB;
import com.renroza.salesdiary.master.ResCompanyDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.pricelist.PricelistDB;
import com.renroza.salesdiary.primaryorder.PrimaryOrdersDB;
import com.renroza.salesdiary.retailer.RetailerDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * DB Class to persist the columns of Model Account Invoices.
 * This class is to do the sync and persist columns to database.
 * </p>
 */
public class AccountInvoicesDB extends OEDatabase {


    /**
     * Set by the constructor and reused to build the related DB objects in getModelColumns.
     */
    Context mContext = null;

    public AccountInvoicesDB(Context context) throws Exception {
        super(context);
        mContext = context;

    }

    @Override
    public String getModelName() {
        return "account.invoices";
    }

    @Override
    public String getTableName() {
        return "account_invoices";

    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {

        // Replaces mColumns with a freshly built list on each call, with new related DB instances
        // each time.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(30), 2));
        // performSyncData matches this column against the names of local orders and primary
        // orders.
        mColumns.add(new OEColumn("origin", "origin", BaseFields.varchar(100), 2));
        // DownloadRetailerInvoices filters on this retailer link.
        mColumns.add(new OEColumn("partner_id", "Retailer", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("supplier_id", "Supplier", BaseFields.manyToOne(new DistributorDB(mContext)), 1024));
        mColumns.add(new OEColumn("partner_shipping_id", "Partner Shipping ID", BaseFields.integer()));
        mColumns.add(new OEColumn("user_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 514));
        mColumns.add(new OEColumn("team_id", "Sales Team", BaseFields.manyToOne(new SalesTeamDB(mContext)), 1538));
        mColumns.add(new OEColumn("pricelist_id", "Price List", BaseFields.manyToOne(new PricelistDB(mContext)), 2));
        mColumns.add(new OEColumn("currency_id", "Currency ID", BaseFields.integer()));
        mColumns.add(new OEColumn("invoice_type", "Invoice Type", BaseFields.varchar(10)));
        mColumns.add(new OEColumn("company_id", "Company", BaseFields.manyToOne(new ResCompanyDB(mContext))));
        mColumns.add(new OEColumn("state_id", "State ID", BaseFields.manyToOne(new ResCountryStateDB(mContext)), 1024));
        mColumns.add(new OEColumn("zone_id", "Zone ID", BaseFields.manyToOne(new ResZoneDB(mContext)), 1024));
        mColumns.add(new OEColumn("area_id", "Area ID", BaseFields.manyToOne(new ResAreaDB(mContext)), 1024));
        mColumns.add(new OEColumn("type", "Type", BaseFields.text(), 2));
        mColumns.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
        mColumns.add(new OEColumn("supplier_territory_id", "Supplier Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext)), 1536));
        mColumns.add(new OEColumn("beat_id", "Beat ID", BaseFields.manyToOne(new BeatPlanDB(mContext)), 1536));
        // Delivery status stores the keys new, partial and delivered, each shown with its label.
        List<SpinnerObject> d_sta = new ArrayList<SpinnerObject>();
        d_sta.add(new SpinnerObject("new", "Not Delivered"));
        d_sta.add(new SpinnerObject("partial", "Partially Delivered"));
        d_sta.add(new SpinnerObject("delivered", "Delivered"));
        mColumns.add(new OEColumn("d_status", "Delivery Status", BaseFields.Selection(d_sta)));
        // Payment status reuses the keys new and partial from d_status, under different labels,
        // and adds paid.
        List<SpinnerObject> p_sta = new ArrayList<SpinnerObject>();
        p_sta.add(new SpinnerObject("new", "Not Paid"));
        p_sta.add(new SpinnerObject("partial", "Partially Paid"));
        p_sta.add(new SpinnerObject("paid", "Paid"));
        mColumns.add(new OEColumn("p_status", "Payment Status", BaseFields.Selection(p_sta)));
        mColumns.add(new OEColumn("state", "State", BaseFields.varchar(20), 2));
        mColumns.add(new OEColumn("scheme_id", "Scheme Id", BaseFields.manyToOne(new SaleSchemeDB(mContext)), 1024));
        mColumns.add(new OEColumn("amount_untaxed", "Subtotal", BaseFields.numeric()));
        mColumns.add(new OEColumn("scheme_discount", "Scheme Discount", BaseFields.numeric()));
        mColumns.add(new OEColumn("discount", "Discount", BaseFields.numeric()));
        mColumns.add(new OEColumn("amount_tax", "Tax", BaseFields.numeric()));
        mColumns.add(new OEColumn("tax_source", "Tax Source", BaseFields.numeric()));
        mColumns.add(new OEColumn("amount_total", "Total", BaseFields.numeric()));
        mColumns.add(new OEColumn("comment", "comment", BaseFields.text()));
        mColumns.add(new OEColumn("date_delivered", "Delivered Date", BaseFields.datetime(), 1024));
        mColumns.add(new OEColumn("date_delivery", "Delivery Date", BaseFields.datetime(), 1024));
        mColumns.add(new OEColumn("date_invoice", "Order Invoice", BaseFields.datetime()));
        mColumns.add(new OEColumn("config_json", "Config Json", BaseFields.json()));
        mColumns.add(new OEColumn("inv_dp_id", "Invoice Delivery plan id", BaseFields.manyToOne(new InvoiceDeliveryPlanDB(mContext)), 1024));

        return mColumns;

    }

    @Override
    public String DefaultGroupKey() {
        // Groups invoices by the state column declared above.
        return "state";
    }

    /**
     * Joins values into a comma-separated SQL list, quoting each one with
     * DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles any inner quote;
     * for example SO1 and O'K give 'SO1','O''K'. An empty list gives an empty string.
     */
    private static String toQuotedList(List<Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return sb.toString();
    }


    /**
     * Downloads the invoices whose origin matches a local order or primary order name, then their
     * lines, and returns a status message. A null invoice_origin takes every order and primary
     * order with a non-empty name; otherwise it takes only the orders whose id is in the list.
     * Every path that returns sets msg.
     */
    public static String performSyncData(Context context, final List<Object> invoice_origin) {

        String msg = null;
        if (BaseLogger.isDebugEnabled()) {

            aLog.info(TAG + "DownloadAccountInvoices()");
        }

        try {
            final AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);

            final ODomain where = new ODomain();
            List<OEDataRow> parents = new ArrayList<OEDataRow>();
            if (invoice_origin == null) {

                parents = new OrdersDB(context).selectRaw("name != ''");
                parents.addAll(new PrimaryOrdersDB(context).selectRaw("name != ''"));
            } else {
                // The list's toString, with its brackets removed, becomes the SQL id list; for
                // example [5, 9] gives id in (5, 9). The same ids are looked up in both orders and
                // primary orders.
                parents = new OrdersDB(context).selectRaw("id in (" + invoice_origin.toString().replace("[", "").replace("]", "") + ")");
                parents.addAll(new PrimaryOrdersDB(context).selectRaw("id in (" + invoice_origin.toString().replace("[", "").replace("]", "") + ")"));
            }
            final List<Object> parent_ids = new ArrayList<>();
            for (OEDataRow parent : parents) {
                // Each distinct name is collected once and rows without a name field are skipped,
                // so an order and a primary order with the same name add a single entry.
                if (parent.hasField("name") && !parent_ids.contains(parent.getString("name"))) {
                    parent_ids.add(parent.getString("name"));
                }
            }
            where.add("origin", "in", parent_ids);
            // Pulls the server invoices whose origin is one of the collected names.
            accountInvoicesDB.getOEInstance().PullFromServer(where, false,
                    new BaseSyncHandleCallBack() {

                        @Override
                        public boolean SyncHandleCallBack(OdooResult result)
                                throws Exception {
                            // When PullFromServer calls back, this deletes the local invoices with
                            // those origins. The names are text, so they go through toQuotedList
                            // rather than the bracket-stripping used for numeric ids.
                            accountInvoicesDB.RemoveDataRaw("origin in (" + toQuotedList(parent_ids) + ")");

                            return true;
                        }
                    });

            //Download INVOICE LINES
            List<Object> invoiceIds = accountInvoicesDB.getSyncedIds();
            // Lines are requested only when getSyncedIds returns at least one id; with none, no
            // line request is made.
            if (invoiceIds.size() > 0) {
                final ODomain inVoiceLines = new ODomain();
                inVoiceLines.add("invoice_id", "in", invoiceIds);

                final AccountInvoiceLinesDB accountInvoiceLinesDB = new AccountInvoiceLinesDB(context);
                accountInvoiceLinesDB.getOEInstance().PullFromServer(inVoiceLines, false,
                        new BaseSyncHandleCallBack() {

                            @Override
                            public boolean SyncHandleCallBack(OdooResult result)
                                    throws Exception {
                                // Clears the local lines of those invoices. The ids are joined
                                // unquoted, so [3, 4] gives invoice_id in (3, 4).
                                accountInvoiceLinesDB.RemoveDataRaw("invoice_id in (" + invoiceIds.toString().replace("[", "").replace("]", "") + ")");

                                return true;
                            }
                        });

            }

            msg = "Invoices Sync Complete";
        } catch (LogHandledExecption e) {
            // A LogHandledExecption gives a TAG-prefixed message without logging here; any other
            // exception is logged through aLog.error first.
            msg = TAG + " : Error Occured Syncing!!";
        } catch (Exception e) {
            aLog.error(e);
            msg = "Error Occured !!";

        }
        return msg;
    }

    /**
     * Works like performSyncData, but the invoices are chosen directly by their server ids in
     * invoice_ids, and the callback deletes the local invoices with those ids.
     */
    public static String performInvoiceSync(Context context, final List<Object> invoice_ids) {

        String msg = null;
        if (BaseLogger.isDebugEnabled()) {

            aLog.info(TAG + "DownloadAccountInvoices()");
        }

        try {
            final AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);

            final ODomain where = new ODomain();
            where.add("id", "in", invoice_ids);
            accountInvoicesDB.getOEInstance().PullFromServer(where, false,
                    new BaseSyncHandleCallBack() {

                        @Override
                        public boolean SyncHandleCallBack(OdooResult result)
                                throws Exception {
                            // The ids come from the list's toString with its brackets removed, so
                            // [7, 8] gives id in (7, 8).
                            accountInvoicesDB.RemoveDataRaw("id in (" + invoice_ids.toString().replace("[", "").replace("]", "") + ")");

                            return true;
                        }
                    });

            //Download INVOICE LINES
            List<Object> invoiceIds = accountInvoicesDB.getSyncedIds();
            // As in performSyncData, line download is skipped when getSyncedIds is empty.
            if (invoiceIds.size() > 0) {
                final ODomain inVoiceLines = new ODomain();
                inVoiceLines.add("invoice_id", "in", invoiceIds);

                final AccountInvoiceLinesDB accountInvoiceLinesDB = new AccountInvoiceLinesDB(context);
                accountInvoiceLinesDB.getOEInstance().PullFromServer(inVoiceLines, false,
                        new BaseSyncHandleCallBack() {

                            @Override
                            public boolean SyncHandleCallBack(OdooResult result)
                                    throws Exception {
                                accountInvoiceLinesDB.RemoveDataRaw("invoice_id in (" + invoiceIds.toString().replace("[", "").replace("]", "") + ")");

                                return true;
                            }
                        });

            }

            msg = "Invoices Sync Complete";
        } catch (LogHandledExecption e) {
            // These messages differ in spelling from the ones in performSyncData, so callers
            // comparing message text must allow for both.
            msg = TAG + " : Error Occurred Syncing!!";
        } catch (Exception e) {
            aLog.error(e);
            msg = "Error Occurred !!";

        }
        return msg;
    }


    /**
     * Pushes one local invoice and then downloads it again. The row is selected by its id as a
     * bound argument, and the push callback only returns true. An exception from the push or the
     * download is printed and turned into false, but the constructor above the try can still throw
     * to the caller.
     */
    public static boolean SyncIndividualInvoice(Context context, OEDataRow invoice) throws Exception {
        final AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);
        try {
            JSONObject jsonObject = accountInvoicesDB.SelectForUpload("id=?",
                    new String[]{invoice.getString("id")},
                    true, false, true);

            accountInvoicesDB.getOEInstance().PushToServer(jsonObject, new BaseSyncHandleCallBack() {

                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    return true;
                }
            });
            // Runs only after PushToServer has returned; an exception from either call reaches the
            // catch below.
            DownloadIndividualInvoice(context, invoice);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Pulls one invoice by its integer id, then, inside the callback, pulls the lines of each
     * returned record with one request per record. The method returns false only when an exception
     * reaches its catch, and true otherwise.
     */
    public static boolean DownloadIndividualInvoice(Context context, final OEDataRow invoice) throws Exception {
        final AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);

        try {
            ODomain inVoices = new ODomain();
            inVoices.add("id", "=", invoice.getInt("id"));
            accountInvoicesDB.getOEInstance().PullFromServer(inVoices, true, new
                    BaseSyncHandleCallBack() {

                        @Override
                        public boolean SyncHandleCallBack(OdooResult result)
                                throws Exception {
                            final JSONArray invoiceArray = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < invoiceArray.length(); i++) {
                                // This local variable shadows the invoice parameter; inside the
                                // loop, invoice is the JSON record returned by the server.
                                JSONObject invoice = invoiceArray.getJSONObject(i);
                                // Pull the lines of each downloaded invoice
                                ODomain where = new ODomain();
                                where.add("invoice_id", "=", invoice.getInt("id"));

                                final AccountInvoiceLinesDB accountInvoiceLinesDB = new AccountInvoiceLinesDB(context);
                                // Uses the one-argument PullFromServer with no callback, so no
                                // local lines are deleted first, unlike the bulk helpers.
                                accountInvoiceLinesDB.getOEInstance().PullFromServer(where);

                            }
                            return true;
                        }
                    });

            return true;
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Pulls every invoice whose partner_id equals retailer_id, then the lines of each one in the
     * same way as DownloadIndividualInvoice. It returns false only when an exception reaches its
     * catch.
     */
    public static boolean DownloadRetailerInvoices(Context context, int retailer_id) throws Exception {
        final AccountInvoicesDB accountInvoicesDB = new AccountInvoicesDB(context);

        try {
            ODomain inVoices = new ODomain();
            inVoices.add("partner_id", "=", retailer_id);
            accountInvoicesDB.getOEInstance().PullFromServer(inVoices, true, new
                    BaseSyncHandleCallBack() {

                        @Override
                        public boolean SyncHandleCallBack(OdooResult result)
                                throws Exception {
                            final JSONArray invoiceArray = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < invoiceArray.length(); i++) {
                                JSONObject invoice = invoiceArray.getJSONObject(i);
                                // Pull the lines of each downloaded invoice
                                ODomain where = new ODomain();
                                where.add("invoice_id", "=", invoice.getInt("id"));

                                // A new lines DB object is built for each returned invoice record.
                                final AccountInvoiceLinesDB accountInvoiceLinesDB = new AccountInvoiceLinesDB(context);
                                accountInvoiceLinesDB.getOEInstance().PullFromServer(where);

                            }
                            return true;
                        }
                    });

            return true;
        } catch (Exception ex) {
            return false;
        }
    }


}
