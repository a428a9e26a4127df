/*
 * Maps the server model "res.areas" onto the local table res_area, with name, code, postal code,
 * locality, an active flag and a many-to-one link to zones. PerformSyncData uploads area rows and
 * reads back the server's old-to-new id pairs. For each pair whose old id is negative,
 * UpdateAreaDependencies rewrites area_id in the retailer, lead, distributor and customer tables
 * to the new id. Those tables then reference the ids the server assigned.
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

public class ResAreaDB extends OEDatabase {
	/**
	 * Kept so getModelColumns can build the ResZoneDB that backs the zone_id relation.
	 */
	Context mContext;
	public ResAreaDB(Context context) throws Exception {
		super(context);
		mContext = context;
	}

	@Override
	public boolean AllowAddNew() {
		return false;
	}

	@Override
	public String getModelName() {
		return "res.areas";
	}

	@Override
	public List<OEColumn> getModelColumns() throws Exception {
		List<OEColumn> cols = new ArrayList<OEColumn>();
		cols.add(new OEColumn("name","name",BaseFields.varchar(64)));
		cols.add(new OEColumn("code","code",BaseFields.varchar(64)));
		cols.add(new OEColumn("postalcode","zipcode",BaseFields.varchar(64)));
        cols.add(new OEColumn("locality","Locality",BaseFields.varchar(64)));
        // Many-to-one to ResZoneDB, so each area row stores the id of one zone row.
        cols.add(new OEColumn("zone_id","Zone", BaseFields.manyToOne(new ResZoneDB(mContext))));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true)));		
		return cols;
	}

	@Override
	public String getTableName() {
		return "res_area";
	}

    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * Errors are caught and printed at both levels, so the caller never learns whether the upload
     * or the id rewriting failed.
     */
    public static void PerformSyncData(final Context context) {
        try {
            ResAreaDB areaDB = new ResAreaDB(context);
            OEHelper oe = areaDB.getOEInstance();
            if(oe != null)
                try {
                    // The callback runs with the server's result; each element of
                    // getSyncRecordsJSONArray carries an "old_id" and a "new_id".
                    oe.PushToServer(areaDB.SelectForUpload(true),new BaseSyncHandleCallBack() {
                        @Override
                        public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                            JSONArray new_ids = result.getSyncRecordsJSONArray();
                            for (int i = 0; i < new_ids.length(); i++) {
                                JSONObject new_record = new_ids.getJSONObject(i);
                                // Only negative old ids trigger rewriting; pairs with an old id of
                                // zero or more leave dependent tables untouched.
                                if(new_record.getInt("old_id") < 0) {
                                    UpdateAreaDependencies(context, new_record.getInt("old_id"), new_record.getInt("new_id"));
                                }
                            }
                            return true;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void UpdateAreaDependencies(Context context, int old_id, int new_id) throws Exception{
        try {
            OEValues newAreaValues = new OEValues();
            // Example: old_id -3, new_id 57 sets area_id = 57 on every row holding area_id = -3 in
            // the four tables, and those rows are flagged UN_SYNCED.
            newAreaValues.put("area_id",new_id);

            new RetailerDB(context).update(newAreaValues,"area_id = ?",new String[]{old_id+""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            new LeadsDB(context).update(newAreaValues,"area_id = ?",new String[]{old_id+""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            new DistributorDB(context).update(newAreaValues,"area_id = ?",new String[]{old_id+""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
            new CustomerDB(context).update(newAreaValues, "area_id = ?", new String[]{old_id + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            // Any failure is rethrown with its message prefixed; this method does not undo updates
            // already applied to earlier tables.
            throw new Exception("Error updating Area dependencies : " + e.getMessage());
        }
    }
}
