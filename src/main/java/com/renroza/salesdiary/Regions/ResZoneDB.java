/*
 * Maps the local res_zone table to the res.zones model and pushes changed zones to the server.
 * After a push, each zone reported with a negative old id gets its new server id written into the
 * zone_id column of the territory, area, retailer, lead, distributor and customer tables. Those
 * rewritten rows are marked UN_SYNCED.
 */
package com.renroza.salesdiary.Regions;

import android.content.Context;

import com.renroza.salesdiary.customer.CustomerDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.leads.LeadsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResZoneDB extends OEDatabase {

    public ResZoneDB(Context context) throws Exception {
        super(context);
    }


    /**
     * Uploads the records returned by SelectForUpload(false) through the OEHelper, and sends
     * nothing if no helper is available. Push errors are printed, not rethrown, but creating
     * ResZoneDB can still throw to the caller.
     */
    public static void PerformSyncData(final Context con) throws Exception {
        final ResZoneDB odb = new ResZoneDB(con);
        OEHelper ohelper = odb.getOEInstance();
        if (ohelper != null) {
            try {
                ohelper.PushToServer(odb.SelectForUpload(false), new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult res) throws Exception {
                        // Update Dependencies
                        JSONArray mSyncRecords = res.getSyncRecordsJSONArray();
                        for (int i = 0; i < mSyncRecords.length(); i++) {
                            JSONObject jRecord = mSyncRecords.getJSONObject(i);

                            // Only records reported with a negative old_id trigger remapping. For
                            // example, old_id -3 with new_id 42 changes zone_id -3 to 42 in every
                            // dependent table.
                            if (jRecord.getInt("old_id") < 0) {
                                UpdateZoneDependencies(con, jRecord.getInt("old_id"),
                                        jRecord.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Rewrites zone_id from old_id to new_id in six dependent tables, one update call per table,
     * and marks the changed rows UN_SYNCED. A failure is rethrown as a plain Exception carrying
     * the original message, and updates already run on earlier tables stay in place.
     */
    public static void UpdateZoneDependencies(Context con, int old_id, int new_id) throws Exception {
        try {
            OEValues values = new OEValues();
            values.put("zone_id", new_id);
            new ResTerritoryDB(con).update(values, "zone_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);
            new ResAreaDB(con).update(values, "zone_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);
            new RetailerDB(con).update(values, "zone_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);
            new LeadsDB(con).update(values, "zone_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);
            new DistributorDB(con).update(values, "zone_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);
            new CustomerDB(con).update(values, "zone_id = ?", new String[]{old_id + ""}, SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            throw new Exception("Error updating Area dependencies : " + e.getMessage());
        }
    }

    @Override
    public String getModelName() {
        return "res.zones";
    }

    @Override
    public String getTableName() {
        return "res_zone";
    }

    /**
     * state_id is a many-to-one link to ResCountryStateDB, separate from the plain text columns
     * state and country.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "name", BaseFields.varchar(64)));
        cols.add(new OEColumn("code", "code", BaseFields.varchar(64)));
        cols.add(new OEColumn("state", "state", BaseFields.varchar(64)));
        cols.add(new OEColumn("country", "country", BaseFields.varchar(64)));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        cols.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext)), 64));
        return cols;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

}
