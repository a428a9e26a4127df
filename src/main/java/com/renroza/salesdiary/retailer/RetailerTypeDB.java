/*
 * Keeps a local table of retailer types mirroring the server's res.partner.types model and keeps
 * it in step with the server. The column list covers names, flags, ordering, a price list link and
 * a fixed category choice. Syncing pushes local changes first. When the server assigns a real id
 * to a type created locally with a negative id, every retailer still pointing at the old id is
 * moved to the new one. It then pulls types changed since the last update, or all types when no
 * time is stored.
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
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetailerTypeDB extends OEDatabase {

    public RetailerTypeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "res_partner_type";
    }

    @Override
    public String getModelName() {
        return "res.partner.types";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    /**
     * Builds a new column list each call and stores it in mColumns. The pricelist_id column
     * constructs a PricelistDB from mContext.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name","Name", BaseFields.varchar(50),4));
        mColumns.add(new OEColumn("description","Description", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("is_landmark","Landmark", BaseFields.bool(false)));
        mColumns.add(new OEColumn("allow_merchandise","Merchandise", BaseFields.bool(false)));
        mColumns.add(new OEColumn("has_purchase_order","Has Purchase Order", BaseFields.bool()));
        mColumns.add(new OEColumn("is_doctor","Landmark", BaseFields.bool(false)));
        mColumns.add(new OEColumn("sequence","Sequence", BaseFields.integer()));
        mColumns.add(new OEColumn("active","Active", BaseFields.bool()));
        mColumns.add(new OEColumn("pricelist_id","State", BaseFields.manyToOne(new PricelistDB(mContext)),64));

        // The first argument of each SpinnerObject is the value stored in category, and the second
        // is the label shown to the user. Only these five values are offered.
        List<SpinnerObject> retailerObject = new ArrayList<>();
        retailerObject.add(new SpinnerObject("fmcg","Fmcg"));
        retailerObject.add(new SpinnerObject("pharma","Pharma"));
        retailerObject.add(new SpinnerObject("doctor","Doctor"));
        retailerObject.add(new SpinnerObject("landmark","landmark"));
        retailerObject.add(new SpinnerObject("other","Other"));

        mColumns.add(new OEColumn("category","Category", BaseFields.Selection(retailerObject)));


        return mColumns;
    }

    /**
     * Requires getOEInstance to return a helper; with none, nothing is synced and no error is
     * raised. Failures inside the push or pull are printed and swallowed, so callers only see
     * exceptions from the constructor.
     */
    public static void PerformSyncData(final Context context) throws Exception {
        RetailerTypeDB db = new RetailerTypeDB(context);
        OEHelper oe = db.getOEInstance();
        if (oe != null) {
            try {
                oe.PushToServer(db.SelectForUpload(), new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // Each synced record reports old_id and new_id. Only negative old ids
                        // trigger remapping, so records that already had server ids leave
                        // retailers untouched.
                        JSONArray updatedIds = result.getSyncRecordsJSONArray();
                        for (int i = 0; i < updatedIds.length(); i++) {
                            JSONObject row = updatedIds.getJSONObject(i);
                            if (row.getInt("old_id") < 0) {
                                UpdateRetailerTypeDependencies(context, row.getInt("old_id"), row.getInt("new_id"));
                            }
                        }
                        return true;
                    }
                });
                // An empty last-update time leaves the domain empty, so the pull is not filtered
                // by write_date.
                String lastUpdatedTime = db.getLastUpdatedTime();
                ODomain domain = new ODomain();
                if(lastUpdatedTime.length() > 0) domain.add("write_date", ">" , lastUpdatedTime);

                oe.PullFromServer(domain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves every retailer whose retailer_type equals the old id over to the new id. Any failure
     * is rethrown as a new exception that carries only the original message.
     */
    public static void UpdateRetailerTypeDependencies(Context context, int oldTypeId, int newTypeId) throws Exception {
        try {
            OEValues vals = new OEValues();
            vals.put("retailer_type", newTypeId);
            // Marking the changed retailers UN_SYNCED makes the next retailer sync send the new
            // type id to the server.
            new RetailerDB(context).update(vals, "retailer_type = ?", new String[]{oldTypeId + ""}, OEDatabase.SYNC_STATUS.UN_SYNCED);
        } catch (Exception e) {
            throw new Exception("Error updating Retailer Type dependencies : " + e.getMessage());
        }
    }
}
