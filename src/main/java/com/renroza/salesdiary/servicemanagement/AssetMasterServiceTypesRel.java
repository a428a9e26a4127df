/*
 * Defines the local table that links sale assets to service types, each link carrying a status
 * chosen from a fixed list, and pulls those links from the server. getModelColumns declares two
 * many-to-one columns and a selection column, and getTableName and getModelName give the local and
 * server names. DownloadAssetServiceTypesRel reads the ids already synced into the service-type
 * and asset tables and asks only for links whose two ends are both in those lists. For that
 * reason, those two tables need to be synced before this download can match anything.
 */
package com.renroza.salesdiary.servicemanagement;

import android.content.Context;

import com.renroza.salesdiary.asset.SaleAssetDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class AssetMasterServiceTypesRel extends OEDatabase {

    public AssetMasterServiceTypesRel(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        // Each reference column builds a fresh SaleAssetDB or ServiceTypesDB on the shared
        // mContext to name its target table.
        mColumns.add(new OEColumn("asset_id", "Asset", BaseFields.manyToOne(new SaleAssetDB(mContext)), 1026));
        mColumns.add(new OEColumn("service_type_id", "Service Type", BaseFields.manyToOne(new ServiceTypesDB(mContext)), 1026));
        // Each status pairs a stored key with its display text; for example, "pending" shows as
        // "New Request".
        List<SpinnerObject> list = new ArrayList<>();
        list.add(new SpinnerObject("pending", "New Request"));
        list.add(new SpinnerObject("approved", "Approved"));
        list.add(new SpinnerObject("deployed", "Deployed"));
        list.add(new SpinnerObject("rejected", "Rejected"));
        list.add(new SpinnerObject("decommission_request", "Decommission Request"));
        list.add(new SpinnerObject("decommission_approved", "Decommission Approved"));
        list.add(new SpinnerObject("decommissioned", "Decommissioned"));
        list.add(new SpinnerObject("ended", "Ended"));
        mColumns.add(new OEColumn("status", "Status", BaseFields.Selection(list)));
        return mColumns;
    }

    @Override
    public String getTableName() {
        // The local table name uses underscores, while getModelName returns the dotted server
        // model name.
        return "asset_master_service_types_rel";
    }

    @Override
    public String getModelName() {
        return "asset.master.service.types.rels";
    }

    public static void DownloadAssetServiceTypesRel(Context context) throws Exception {
        OEDatabase db = new AssetMasterServiceTypesRel(context);
        List<Object> serviceType_ids = new ServiceTypesDB(context).getSyncedIds();
        List<Object> asset_ids = new SaleAssetDB(context).getSyncedIds();
        // Both "in" filters go into one domain, so a returned link must match the synced asset ids
        // and the synced service-type ids.
        ODomain domain = new ODomain();
        domain.add("asset_id", "in", asset_ids);
        domain.add("service_type_id", "in", serviceType_ids);
        // The callback returns true for every result and does nothing else per record.
        db.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult jsonObject) throws Exception {
                return true;
            }
        });
    }

}
