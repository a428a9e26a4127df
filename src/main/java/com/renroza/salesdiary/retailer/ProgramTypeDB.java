/*
 * Keeps a local program_type table mirrored with the server model program.types and runs its
 * two-way sync. PerformSyncData first pushes the rows SelectForUpload returns. The push callback
 * rewrites retailer references for records that came back with a new id. After that it pulls
 * server records changed since the table's last update time. UpdateRetailerTypeDependencies ties
 * this table to RetailerDB, whose program_type column points here.
 */
package com.renroza.salesdiary.retailer;

import android.content.Context;

import com.renroza.salesdiary.pricelist.PricelistDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramTypeDB extends OEDatabase {


    public ProgramTypeDB(Context context) throws Exception {
        super(context);
    }


    /**
     * Does nothing when getOEInstance returns null. Any failure during the push or the pull is
     * printed and rethrown to the caller, so a failed push also skips the pull.
     */
    public static void PerformSyncData(final Context context) throws Exception {
        final ProgramTypeDB programTypeDB = new ProgramTypeDB(context);
        OEHelper operator = programTypeDB.getOEInstance();
        if (operator != null) {
            try {
                operator.PushToServer(programTypeDB.SelectForUpload(), new BaseSyncHandleCallBack() {


                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        JSONArray jsonArray = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject res = jsonArray.getJSONObject(i);
                            // A record with a negative old_id has been given a server id, and
                            // retailers still pointing at the old one are rewritten. For example,
                            // old_id -3 with new_id 17 updates every res_retailer row with
                            // program_type = -3 to 17.
                            if (res.getInt("old_id") < 0) {
                                UpdateRetailerTypeDependencies(context, res.getInt("old_id"), res.getInt("new_id"));
                            }
                        }
                        return true;
                    }

                });
                String writeDate = programTypeDB.getLastUpdatedTime();
                ODomain domain = new ODomain();
                // With no recorded last update time (length 0), the domain passed to
                // PullFromServer stays empty. Otherwise it asks only for records whose write_date
                // is later than that time.
                if (writeDate.length() > 0) {
                    domain.add("write_date", ">", writeDate);
                }

                operator.PullFromServer(domain);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static void UpdateRetailerTypeDependencies(Context context, int oldId, int newId) throws Exception {
        try {
            OEValues values = new OEValues();
            values.put("program_type", newId);
            // Passes SYNC_STATUS.UN_SYNCED along with the changed retailer rows. Any failure is
            // rethrown as a plain Exception that carries only the original message text.
            new RetailerDB(context).update(values, "program_type = ?", new String[]{"" + oldId}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            throw new Exception("Error updating Retailer Type dependencies : " + e.getMessage());
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a new column list on every call and also stores it in mColumns.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(64), 2));
        mColumns.add(new OEColumn("pricelist_id", "State", BaseFields.manyToOne(new PricelistDB(mContext)), 64));
        return mColumns;
    }
    @Override
    public boolean AllowAddNew() {
        return false;
    }
    @Override
    public String getModelName() {
        return "program.types";
    }

    @Override
    public String getTableName() {
        return "program_type";
    }
}
