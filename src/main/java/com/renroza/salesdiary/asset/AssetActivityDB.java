/*
 * Tells the OEDatabase base which columns, server model and local table asset activity records
 * use. getModelColumns builds a new list on every call. Each many-to-one column gets a new helper
 * of its target table, made on the same context, so building the list also constructs those
 * helpers.
 */
package com.renroza.salesdiary.asset;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResCountryStateDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Local table asset_activity mirroring the asset.activities model: one row per check of a
 * deployed partner asset, linked to the beat activity it was recorded in. Pushed by
 * AssetService.uploadAssetActivity with the photo in local_path.
 */
public class AssetActivityDB extends OEDatabase {
    /**
     * The constructor declares Exception, so callers such as AssetActivityList create it inside a
     * try block.
     */
    public AssetActivityDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        // AssetActivityList selects rows by this column, using the partner asset's id.
        cols.add(new OEColumn("partner_asset_id", "Partner Asset", BaseFields.manyToOne(new PartnerAssetDB(mContext)), 1026));
        cols.add(new OEColumn("asset_id", "Asset", BaseFields.manyToOne(new SaleAssetDB(mContext)), 1026));
        // partner_id is a plain integer rather than a link, so no partner helper is built for it.
        cols.add(new OEColumn("partner_id", "Partner ID", BaseFields.integer()));
        cols.add(new OEColumn("condition_id", "Condition", BaseFields.manyToOne(new AssetMasterDB(mContext)), 1026));
        cols.add(new OEColumn("type_id", "Type", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)), 1024));
        cols.add(new OEColumn("salesman_id", "Salesman", BaseFields.manyToOne(new ResUsersDB(mContext)), 1026));
        cols.add(new OEColumn("comments", "Comments", BaseFields.text()));
        cols.add(new OEColumn("activity_date", "Activity Date", BaseFields.datetime()));
        cols.add(new OEColumn("state_id", "State", BaseFields.manyToOne(new ResCountryStateDB(mContext)), 1024));
        cols.add(new OEColumn("zone_id", "Zone", BaseFields.manyToOne(new ResZoneDB(mContext)), 1024));
        cols.add(new OEColumn("area_id", "Area", BaseFields.manyToOne(new ResAreaDB(mContext)), 1024));
        cols.add(new OEColumn("beat_id", "Beat Plan", BaseFields.manyToOne(new BeatPlanDB(mContext)), 1024));
        cols.add(new OEColumn("activity_id", "Activity", BaseFields.manyToOne(new BeatOrdersDB(mContext)), 1024));
        // The server-side file name. AssetActivityList downloads from it when local_path is empty.
        cols.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75)));
        // A path relative to the app's external "salesdiary" folder. AssetActivityList builds the
        // full path by joining that folder, "/" and this value.
        cols.add(new OEColumn("local_path", "Local File Path", BaseFields.file(), 1));
        return cols;
    }

    @Override
    public String getModelName() {
        // The server model these rows pair with; getTableName below gives the local table.
        return "asset.activities";
    }

    @Override
    public String getTableName() {
        return "asset_activity";
    }
}
