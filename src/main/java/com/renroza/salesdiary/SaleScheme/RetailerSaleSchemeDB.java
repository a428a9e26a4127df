/*
 * Stores the links between sale schemes and retailers and refreshes them from the server. The
 * refresh covers either one retailer or every synced retailer, supplier, distributor and project.
 * SyncRetalerSchemes splits the IDs into batches of 100 and pulls each batch. Its callback first
 * deletes the local rows for that batch, then inserts the returned rows itself inside one
 * transaction. The distinct scheme IDs seen across all batches are returned, so the caller can
 * download those schemes.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.distributor.SupplierDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerSaleSchemeDB extends OEDatabase {

    public RetailerSaleSchemeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("scheme_id","Sale Scheme", BaseFields.manyToOne(new SaleSchemeDB(mContext))));
        cols.add(new OEColumn("retailer_id","Retailer ID", BaseFields.manyToOne(new RetailerDB(mContext)),512));
        cols.add(new OEColumn("active","Active",BaseFields.bool(true)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "retailer.sale.scheme";
    }

    @Override
    public String getTableName() {
        return "retailer_sale_scheme";
    }

    /**
     * Exceptions propagate to the caller. A retailer_id of 0 means all synced partners of the four
     * kinds; any other value means just that one.
     */
    public static List<Object> SyncRetalerSchemes(final Context mContext, final int retailer_id) throws Exception {
        final List<Object> scheme_list=new ArrayList<>();
        final RetailerSaleSchemeDB retailerSaleSchemeDB = new RetailerSaleSchemeDB(mContext);
        List<Object> finalRetailerIDs=new ArrayList<>();
        if(retailer_id==0){
            finalRetailerIDs = new RetailerDB(mContext).getSyncedIds();
            finalRetailerIDs.addAll(new SupplierDB(mContext).getSyncedIds());
            finalRetailerIDs.addAll(new DistributorDB(mContext).getSyncedIds());
            finalRetailerIDs.addAll(new ProjectsDB(mContext).getSyncedIds());
        } else {
            finalRetailerIDs.add(retailer_id);
        }
        //bulk download
        int limit = 0,increement = 100, ilim = 0;
        while (true) {
            ilim = limit + increement;
            // Clamping keeps subList within the list size. With an empty ID list the loop body
            // still runs once, pulling with an empty ID set.
            if (ilim >= finalRetailerIDs.size()) {
                ilim = finalRetailerIDs.size();
            }
            // subList is a view of the ID list, and the callback captures it for the delete below.
            final List<Object> temRetailerIds = finalRetailerIDs.subList(limit, ilim);

            ODomain domain = new ODomain();
            domain.add("retailer_id", "in", temRetailerIds);
            domain.add("active", "=", true);

            retailerSaleSchemeDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    JSONArray recordsArray = result.getSyncRecordsJSONArray();
                    // Deleting before the inserts means each batch replaces only the rows of its
                    // own retailers. For IDs [3, 7] the condition becomes retailer_id in (3, 7).
                    retailerSaleSchemeDB.RemoveDataRaw("retailer_id in ("+temRetailerIds.toString().replace("[","").replace("]","")+")");
                    if (recordsArray.length() > 0) {
                        // All inserts of a batch share one transaction, which is committed once
                        // after the loop.
                        SQLiteDatabase sd= retailerSaleSchemeDB.sqlHelper.getWritableDatabase();
                        sd.beginTransaction();
                        for (int i = 0; i < recordsArray.length(); i++) {
                            try {
                                JSONObject recordItem = recordsArray.getJSONObject(i);
                                // scheme_id and retailer_id arrive as strings and are parsed as
                                // integers. A record that fails to parse is printed and skipped,
                                // and the rest of the batch continues.
                                Integer schemeID=Integer.parseInt(recordItem.getString("scheme_id"));
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("id", recordItem.getInt("id"));
                                initialValues.put("scheme_id", schemeID);
                                initialValues.put("retailer_id", Integer.parseInt(recordItem.getString("retailer_id")));
                                initialValues.put("active", true);
                                // The rows come straight from the server, so they are stored with
                                // the synced status and the current cid.
                                initialValues.put("sync_status", OEDatabase.SYNC_STATUS.SYNCED.ordinal());
                                initialValues.put("cid", retailerSaleSchemeDB.getCID());
                                sd.insert(retailerSaleSchemeDB.tableName(), null, initialValues);
                                // The contains check keeps each scheme ID once across all records
                                // and batches.
                                if(!scheme_list.contains(schemeID))
                                    scheme_list.add(schemeID);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sd.setTransactionSuccessful();
                        sd.endTransaction();
                    }
                    return false;
                }
            });

            limit = limit + increement;
            if (ilim >= finalRetailerIDs.size())
                break;
        }
        return scheme_list;
    }
}
