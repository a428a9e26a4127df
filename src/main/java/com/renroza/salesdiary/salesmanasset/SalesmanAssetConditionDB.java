/*
 * Defines the local "salesman_asset_condition" table for the server model
 * "salesman.asset.conditions": name, code and description text columns, a many-to-one link to the
 * asset master table, and an active flag. downloadAssetCondition pulls this model from the server
 * through the base ORM, and the callback it passes clears the whole local table.
 */
package com.renroza.salesdiary.salesmanasset;

import android.content.Context;

import com.renroza.salesdiary.asset.AssetMasterDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class SalesmanAssetConditionDB extends OEDatabase {


    public SalesmanAssetConditionDB(Context mContext) throws Exception {
        super(mContext);
    }

    @Override
    public String getModelName() {
        return "salesman.asset.conditions";
    }

    @Override
    public String getTableName() {
        return "salesman_asset_condition";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        cols.add(new OEColumn("code", "code", BaseFields.varchar(64)));
        cols.add(new OEColumn("description", "description", BaseFields.varchar(64)));
        cols.add(new OEColumn("asset_master_id", "Asset Master", BaseFields.manyToOne(new AssetMasterDB(mContext)),1026));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(),2));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        // Rows are grouped by their name column by default.
        return "name";
    }

    public static void downloadAssetCondition(final Context context) throws Exception {
        final SalesmanAssetConditionDB salesmanAssetConditionDB = new SalesmanAssetConditionDB(context);
        salesmanAssetConditionDB.getOEInstance().PullFromServer(null, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult downloaded_data) throws Exception {
                // Each call of this callback deletes every local condition row and returns true;
                // what PullFromServer does with the downloaded rows and that flag is up to
                // PullFromServer.
                salesmanAssetConditionDB.RemoveAllData();
                return true;
            }
        });
    }
}
