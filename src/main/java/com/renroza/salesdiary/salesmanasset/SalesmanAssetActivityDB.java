/*
 * Local ORM model for salesman.asset.activities records kept in the table salesman_asset_activity,
 * plus static sync helpers. The download helper pulls the server records whose asset_id belongs to
 * an active asset line of the user's team members. The upload helper pushes local records and, for
 * each one newly created on the server, repoints the gallery rows that referenced its local id.
 * That repoint marks the gallery rows unsynced, so a gallery upload run afterwards sends the
 * server id.
 */
package com.renroza.salesdiary.salesmanasset;

import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.asset.AssetGalleryDB;
import com.renroza.salesdiary.asset.AssetMasterDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesmanAssetActivityDB extends in.renroza.base.orm.OEDatabase {
    public SalesmanAssetActivityDB(android.content.Context context) throws Exception {
        super(context);
    }
    /**
     * Each many-to-one names the DB class it refers to: asset_id points at
     * SalesmanAssetMasterLineDB rows, while asset_master_id points at AssetMasterDB.
     */
    @Override
    public List<in.renroza.base.orm.OEColumn> getModelColumns() throws Exception {
        List<in.renroza.base.orm.OEColumn> cols = new ArrayList<>();
        cols.add(new in.renroza.base.orm.OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)),1026));
        cols.add(new in.renroza.base.orm.OEColumn("asset_id", "Asset Master", BaseFields.manyToOne(new SalesmanAssetMasterLineDB(mContext)),1026));
        cols.add(new in.renroza.base.orm.OEColumn("asset_master_id", "Asset Master", BaseFields.manyToOne(new AssetMasterDB(mContext)),1026));
        cols.add(new in.renroza.base.orm.OEColumn("condition_id", "Condition", BaseFields.manyToOne(new SalesmanAssetConditionDB(mContext)),1026));
        cols.add(new in.renroza.base.orm.OEColumn("comments", "Comments", BaseFields.varchar(256)));
        cols.add(new in.renroza.base.orm.OEColumn("activity_date", "Activity Date", BaseFields.datetime()));
        cols.add(new in.renroza.base.orm.OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext)),1024));
        cols.add(new in.renroza.base.orm.OEColumn("team_id", "Team", BaseFields.manyToOne(new SalesTeamDB(mContext)),1024));
        cols.add(new in.renroza.base.orm.OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)),1024));
        return cols;
    }
    @Override
    public String getModelName() {
        return "salesman.asset.activities";
    }

    @Override
    public String getTableName() {
        return "salesman_asset_activity";
    }
    @Override
    public String DefaultGroupKey() {
        return "status";
    }
    /**
     * Limits the pull to activities of asset lines held by the current team, found first in the
     * local line table.
     */
    public static void downloadSalesmanAssetActivity(android.content.Context context) throws Exception {
        final SalesmanAssetActivityDB assetActivityDB = new SalesmanAssetActivityDB(context);
        ODomain domain = new ODomain();
        SalesmanAssetMasterLineDB salesmanAssetMasterLineDB = new SalesmanAssetMasterLineDB(context);
        // Member ids become an SQL list by stripping the brackets from List.toString, so [5, 7]
        // yields salesman_id in (5, 7).
        String whereCondition = "active = 'true' and salesman_id in (" + (new ResUsersDB(context).getMembersList().toString().replace("[", "").replace("]","")) + ") ";
        List<in.renroza.base.orm.OEDataRow> oeDataRowList = salesmanAssetMasterLineDB.selectRaw(whereCondition);
        List assetIds = new ArrayList<>();
        for(in.renroza.base.orm.OEDataRow oeDataRow: oeDataRowList){
            assetIds.add(oeDataRow.getInt("id"));
        }

        // The server is asked only for activities whose asset_id is one of those line ids.
        domain.add("asset_id","in",assetIds);

        BaseSyncHandleCallBack callback = new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(in.renroza.base.sync.OdooResult im) throws Exception {
                // Once the pull result arrives, local rows matching sync_status = 0 and an empty
                // error_status are removed with a raw where clause.
                assetActivityDB.RemoveDataRaw("sync_status =0 and error_status=''");
                return true;
            }
        };
        assetActivityDB.getOEInstance().PullFromServer(domain, false, callback);
    }

    public static void uploadSalesmanAssetActivity(final android.content.Context context) throws Exception {
        final SalesmanAssetActivityDB db = new SalesmanAssetActivityDB(context);
        // Nothing is pushed when SelectForUpload returns null.
        JSONObject obj = db.SelectForUpload();
        if (obj != null)
            db.getOEInstance().PushToServer(obj, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(in.renroza.base.sync.OdooResult resultObj) throws Exception {
                    JSONArray result = resultObj.getSyncRecordsJSONArray();
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject record = result.getJSONObject(i);
                        // A new_id containing error marks a failed record, which is skipped; an
                        // old_id below zero marks a record that had only a local id, so its
                        // gallery references are moved, e.g. old_id -3 and new_id 42 repoint
                        // gallery rows from -3 to 42.
                        if (!record.getString("new_id").contains("error")) {
                            if (record.getInt("old_id") < 0) {
                                SalesmanAssetActivityDB.UpdateAssetActivityDependencies(context, record.getInt("old_id"), record.getInt("new_id"));
                            }
                        }
                    }
                    return true;
                }
            });
    }
    /**
     * Errors are logged and swallowed, so one failed rewrite does not stop the loop over the
     * remaining records.
     */
    public static void UpdateAssetActivityDependencies(android.content.Context context, int id, Integer new_id) {
        try {
            OEValues values = new OEValues();
            values.put("salesman_asset_activity_id", new_id);
            AssetGalleryDB assetGalleryDB = new AssetGalleryDB(context);
            // UN_SYNCED makes the changed gallery rows due for upload again, now carrying the
            // server activity id.
            assetGalleryDB.update(values, "salesman_asset_activity_id = ?", new String[]{"" + id}, in.renroza.base.orm.OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            aLog.error(e);
            e.printStackTrace();
        }
    }

}
