/*
 * Stores merchandise masters, the parent records that merchandise visits point to through
 * master_id, and starts the upload chain for the whole merchandise group. performUpload pushes
 * pending masters first and rewrites visits that still hold a master's local negative ID to the
 * server's ID. It then hands over to MerchandiseDB.performUpload, which pushes visits and their
 * dependents in turn.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MerchandiseMasterDB extends OEDatabase {

    public MerchandiseMasterDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("partner_id", "Retailer ID", BaseFields.manyToOne(new RetailerDB(mContext))));
        mColumns.add(new OEColumn("salesman_id", "Salesman ID", BaseFields.manyToOne(new ResUsersDB(mContext))));
        mColumns.add(new OEColumn("period_id", "Period ID", BaseFields.manyToOne(new JcPeriodDB(mContext))));
        mColumns.add(new OEColumn("territory_id", "Terr ID", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        mColumns.add(new OEColumn("comments", "Comments", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("date", "Date", BaseFields.date()));
        mColumns.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "merchandise.masters";
    }

    @Override
    public String getTableName() {
        return "merchandise_master";
    }

    /**
     * Masters go to the server before visits, because a visit's master_id can only be rewritten
     * from the local ID once the master's new ID comes back.
     */
    public static void performUpload(final Context context) throws Exception {

        MerchandiseMasterDB merchandiseMasterDB = new MerchandiseMasterDB(context);
        JSONObject merchandise_master_data = merchandiseMasterDB.SelectForUpload();
        if (merchandise_master_data != null && merchandise_master_data.length() > 0) {
            merchandiseMasterDB.getOEInstance().PushToServer(merchandise_master_data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult syncData) throws Exception {
                    JSONArray sync_recs = syncData.getSyncRecordsJSONArray();
                    for (int i = 0; i < sync_recs.length(); i++) {
                        JSONObject data = sync_recs.getJSONObject(i);
                        String new_id = data.getString("new_id");
                        // Only records whose new_id does not contain "error" and whose old_id is
                        // negative, that is rows created on the device, are remapped. Example:
                        // old_id -2 returned as new_id 35 moves visits with master_id -2 to 35.
                        if (!new_id.contains("error") && data.getInt("old_id") < 0) {
                            UpdateMasterDependencies(context, data.getInt("old_id"), data.getInt("new_id"));
                        }
                    }
                    return true;
                }
            });
        }

        // Runs even when no master was pending, so visits, competitor rows and shelf rows are
        // still uploaded.
        MerchandiseDB.performUpload(context);
    }

    /**
     * Updated visits are flagged UN_SYNCED; nothing changes when the two IDs already match.
     */
    private static void UpdateMasterDependencies(Context context, int old_id, int new_id) throws Exception {
        if (old_id != new_id) {
            OEValues values = new OEValues();
            values.put("master_id", new_id);
            new MerchandiseDB(context).update(values, "master_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        }
    }
}
