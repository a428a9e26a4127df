/*
 * Defines the local table territory_distributor_categ for the server model
 * territory.distributor.categs. Each row links a territory, a product category and a distributor
 * through three many-to-one columns, grouped by territory_id by default. PerformSyncData pushes
 * the rows waiting for upload. It then deletes local rows that are already synced and marked mid =
 * 'unlink'.
 */
package com.renroza.salesdiary.manageterritory;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class TerritoryDistributorCategDB extends OEDatabase {
    public TerritoryDistributorCategDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("territory_id", "Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext), 512)));
        columns.add(new OEColumn("categ_id", "Product Category ID", BaseFields.manyToOne(new ProductCatagoryDB(mContext))));
        columns.add(new OEColumn("distributor_id", "Distributor", BaseFields.manyToOne(new DistributorDB(mContext))));

        return columns;
    }


    @Override
    public String DefaultGroupKey() {
        return "territory_id";
    }

    @Override
    public String getTableName() {
        return "territory_distributor_categ";
    }

    @Override
    public String getModelName() {
        return "territory.distributor.categs";
    }
    @Override
    public boolean IsMaster() {
        return true;
    }

    /**
     * Creating the database can throw to the caller, but failures during the push or the cleanup
     * are only printed. If no OEHelper instance is available, nothing happens.
     */
    public static void PerformSyncData(Context context)throws Exception {
        TerritoryDistributorCategDB territoryDistributorCategDB = new TerritoryDistributorCategDB(context);
        OEHelper oe = territoryDistributorCategDB.getOEInstance();
        if (oe != null) {
            try {
                oe.PushToServer(territoryDistributorCategDB.SelectForUpload(false));
                // The cleanup runs after the push, so unlink rows are deleted only once their
                // sync_status is SYNCED. The filter compares against the enum's ordinal, so it
                // follows the declaration order of SYNC_STATUS.
                territoryDistributorCategDB.RemoveDataRaw("sync_status = " + OEDatabase.SYNC_STATUS.SYNCED.ordinal() + " and mid = 'unlink' ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
