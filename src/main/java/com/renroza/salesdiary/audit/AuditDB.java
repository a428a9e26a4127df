/*
 * Syncs local audit records and their stock lines with the server, and declares the columns of the
 * audit table. performAuditSync runs performUpload and then performDownload. performUpload pushes
 * audits, uses UpdateAuditDependencies to move audit_stock rows from a negative old audit id to
 * the new one, and then calls AuditStockDB.performUpload. Both download methods first pull audits
 * filtered by partner, territory and start date. Then, inside the pull callback, they pull the
 * audit.stocks rows whose audit_id is among the ids just received, since the two tables are linked
 * only through audit_id.
 */
package com.renroza.salesdiary.audit;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditDB extends OEDatabase {
    public AuditDB(Context context) throws Exception {
        super(context);
    }
    /**
     * Returns true only when both upload and download finish without throwing. Any exception from
     * either one is swallowed and reported as false. An upload that throws means the download
     * never runs.
     */
    public static boolean performAuditSync(final android.content.Context context)
    {
        try {

            performUpload(context);

            performDownload(context);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Three conditions go into one domain: partner among the synced distributor ids, territory
     * among the synced territory ids, and start_date after OEDate.getDateBefore(10).
     */
    public static void performDownload(final Context context) throws Exception {

        ODomain domain = new ODomain();
        domain.add("partner_id", "in", new DistributorDB(context).getSyncedIds());
        domain.add("territory_id", "in", new ResTerritoryDB(context).getSyncedIds());
        domain.add("start_date", ">", OEDate.getDateBefore(10));
        AuditDB stockDB = new AuditDB(context);
        stockDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                // The ids of the audits in this pull result drive the second pull. When the result
                // has no records the list stays empty, and the stock pull still runs with it.
                List<Integer> res_ids = new ArrayList<>();
                JSONArray recordArray = odooResult.getSyncRecordsJSONArray();

                // Iterate through each object in the JSONArray
                for (int i = 0; i < recordArray.length(); i++) {
                    // Get each JSON object in the array
                    JSONObject record = recordArray.getJSONObject(i);

                    // Extract the 'id' value from the JSON object and add it to the list
                    int id = record.getInt("id");
                    res_ids.add(id);
                }
                {
                    // Stock lines are fetched only for the audits in this result, matched on
                    // audit_id. Their own callback does no further work and returns true.
                    ODomain domain = new ODomain();
                    domain.add("audit_id", "in", res_ids);
                    AuditStockDB stockDB = new AuditStockDB(context);
                    stockDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {

                            return true;
                        }
                    });
                }
                return true;
            }
        });
       }
    /**
     * Same two-stage pull as performDownload, except that territory_id is compared with '='
     * against the one given id instead of the synced territory list. The partner and start_date
     * filters are unchanged.
     */
    public static void performDownloadForTerritory(final Context context, int territory_id) throws Exception {

        ODomain domain = new ODomain();
        domain.add("partner_id", "in", new DistributorDB(context).getSyncedIds());
        domain.add("territory_id", "=", territory_id);
        domain.add("start_date", ">", OEDate.getDateBefore(10));
        AuditDB stockDB = new AuditDB(context);
        stockDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                List<Integer> res_ids = new ArrayList<>();
                JSONArray recordArray = odooResult.getSyncRecordsJSONArray();

                // Iterate through each object in the JSONArray
                for (int i = 0; i < recordArray.length(); i++) {
                    // Get each JSON object in the array
                    JSONObject record = recordArray.getJSONObject(i);

                    // Extract the 'id' value from the JSON object and add it to the list
                    int id = record.getInt("id");
                    res_ids.add(id);
                }
                {
                    ODomain domain = new ODomain();
                    domain.add("audit_id", "in", res_ids);
                    AuditStockDB stockDB = new AuditStockDB(context);
                    stockDB.getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {

                            return true;
                        }
                    });
                }
                return true;
            }
        });
       }
    /**
     * Audits are pushed first and stock lines after. When SelectForUpload gives null or an empty
     * object, no audit push happens, but AuditStockDB.performUpload below still runs.
     */
    public static void performUpload(final Context context) throws Exception {
        AuditDB auditDB=new AuditDB(context);
        JSONObject jsonObject = auditDB.SelectForUpload();
        if (jsonObject != null && jsonObject.length() > 0) {
            {
                auditDB.getOEInstance().PushToServer(jsonObject, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult odooResult) throws Exception {
                        JSONArray recordArray = odooResult.getSyncRecordsJSONArray();

                        // Iterate through each object in the JSONArray
                        for (int i = 0; i < recordArray.length(); i++) {
                            // Get each JSON object in the array
                            JSONObject jsonObject = recordArray.getJSONObject(i);

                            // Each result record carries old_id and new_id. Only a negative old_id
                            // triggers remapping. For example, old_id -3 with new_id 57 rewrites
                            // every audit_stock row whose audit_id is -3 to audit_id 57.
                            int old_id = jsonObject.getInt("old_id");
                            if(old_id<0)
                            {
                                AuditDB.UpdateAuditDependencies(context, jsonObject.getInt("old_id"), jsonObject.getInt("new_id"));

                            }
                        }

                        return true;
                    }
                });
            }
        }
        // Runs after PushToServer returns, so stock rows already rewritten by the callback above
        // carry new_id instead of the negative id.
        AuditStockDB.performUpload(context);

    }
    /**
     * Rewrites audit_id from old_id to new_id on every audit_stock row matching the '?'
     * placeholder, and marks those rows UN_SYNCED. old_id is passed as a string bind argument.
     */
    private static void  UpdateAuditDependencies(final Context context,int old_id,int new_id) throws Exception
    {
        {
            OEValues values=new OEValues();
            values.put("audit_id",new_id);
            AuditStockDB Address=new AuditStockDB(context);
            Address.update(values,"audit_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }

    }
    /**
     * The partner_id, territory_id and start_date columns declared here are the fields the
     * download domains filter on. stock_type offers opening and closing, and status offers draft,
     * completed, approved and closed, each with identical value and label. The many-to-one columns
     * point at the beat-order, user, distributor, territory and period tables.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext))));
        cols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("partner_id", "Partner", BaseFields.manyToOne(new DistributorDB(mContext))));
        cols.add(new OEColumn("territory_id", "Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        cols.add(new OEColumn("start_date", "Start date", BaseFields.datetime()));
        cols.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        cols.add(new OEColumn("last_audit_date", "Last Audit Date", BaseFields.date()));
        List< SpinnerObject> Stocktype = new ArrayList<SpinnerObject>();
        Stocktype.add(new SpinnerObject("opening", "opening"));
        Stocktype.add(new SpinnerObject("closing", "closing"));
        cols.add(new OEColumn("stock_type", "Stock Type", BaseFields.Selection(Stocktype)));
        cols.add(new OEColumn("stock_qty", "Stock Qty", BaseFields.integer()));
        cols.add(new OEColumn("stock_value", "Stock Value", BaseFields.integer()));
        cols.add(new OEColumn("primary_value", "Primary Value", BaseFields.integer()));
        cols.add(new OEColumn("primary_qty", "Primary Qty", BaseFields.integer()));
        cols.add(new OEColumn("secondary_value", "Secondary Value", BaseFields.integer()));
        cols.add(new OEColumn("period_id", "Period", BaseFields.manyToOne(new JcPeriodDB(mContext))));
        cols.add(new OEColumn("secondary_qty", "Secondary Qty", BaseFields.integer()));
        cols.add(new OEColumn("product_count", "product_count", BaseFields.integer()));
        cols.add(new OEColumn("period_name", "period_name", BaseFields.varchar(100), 1));
        List< SpinnerObject> statusList = new ArrayList<SpinnerObject>();
        statusList.add(new SpinnerObject("draft", "draft"));
        statusList.add(new SpinnerObject("completed", "completed"));
        statusList.add(new SpinnerObject("approved", "approved"));
        statusList.add(new SpinnerObject("closed", "closed"));
        cols.add(new OEColumn("status", "status",BaseFields.Selection(statusList)));
        cols.add(new OEColumn("approver_id", "Approved By", BaseFields.manyToOne(new ResUsersDB(mContext)),1024));
        cols.add(new OEColumn("approved_date", "Approved Date", BaseFields.date()));
        return cols;
    }

    /**
     * Rows are grouped by their status value by default.
     */
    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    /**
     * The model name 'audits' differs from the local table name 'audit' returned below.
     */
    @Override
    public String getModelName() {
        return "audits";
    }@Override
    public String getTableName() {
        return "audit";
    }
}
