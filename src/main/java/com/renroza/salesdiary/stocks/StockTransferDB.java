/*
 * Stores stock.transfers records locally in the stock_transfer table. Each record has from and to
 * distributor links, from and to territory links, app and create dates, a JSON config, a status
 * and a type. syncStockTransfer pulls transfers that leave or enter any of the user's territories
 * and collects the distributor and territory ids those records reference. syncDependents then
 * pulls those distributors and territories so the many-to-one links have local rows.
 */
package com.renroza.salesdiary.stocks;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.distributor.DistributorDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockTransferDB extends OEDatabase {


    public StockTransferDB(Context context) throws Exception {
        super(context);

    }

    public static void syncStockTransfer(final Context context) throws Exception {
        // Created outside the callback and final so the anonymous handler can add to them; ids are
        // deduplicated by contains checks.
        final List<Integer> distributorIds = new ArrayList<>();
        final List<Integer> territoryIds = new ArrayList<>();
        StockTransferDB stockTransferDB = new StockTransferDB(context);
        // Part 1 -  Updating Stock Transfer
        ODomain domains = new ODomain();
        // The two domains are joined with "mor" so a transfer matches when either end is the
        // user's territory. For example, with territories [3, 5], a transfer from 7 to 5 matches
        // through domain2.
        ODomain domain = new ODomain();
        domain.add("from_territory_id", "in", new ResTerritoryDB(context).getMyTerritoryIDs());
        ODomain domain2 = new ODomain();
        domain2.add("to_territory_id", "in", new ResTerritoryDB(context).getMyTerritoryIDs());
        List<ODomain> orDomains =new ArrayList<>();
        orDomains.add(domain);
        orDomains.add(domain2);
        domains.add("","mor",orDomains);

        stockTransferDB.getOEInstance().PullFromServer(domains, false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult response) throws Exception {
                // Collects ids from the records in this response. If the callback runs more than
                // once, the lists keep growing across calls and each call pulls the whole set
                // collected so far.
                JSONArray records = response.getSyncRecordsJSONArray();
                for (int a = 0; a < records.length(); a++) {
                    JSONObject record = records.getJSONObject(a);
                    // A transfer whose from_id equals its to_id, say 4 and 4, adds 4 only once.
                    if (!distributorIds.contains(record.getInt("from_id")))
                        distributorIds.add(record.getInt("from_id"));
                    if (!distributorIds.contains(record.getInt("to_id")))
                        distributorIds.add(record.getInt("to_id"));
                    if (!territoryIds.contains(record.getInt("from_territory_id")))
                        territoryIds.add(record.getInt("from_territory_id"));
                    if (!territoryIds.contains(record.getInt("to_territory_id")))
                        territoryIds.add(record.getInt("to_territory_id"));

                }
                syncDependents(context, distributorIds, territoryIds);
                return true;
            }
        });
    }

    /**
     * Each pull is skipped when its id list is empty, so no "id in" query is sent with no ids.
     */
    private static void syncDependents(Context context, List<Integer> distributorIds, List<Integer> territoryIds) throws Exception {
        if (distributorIds.size() > 0) {// Download Distributor Details.
            DistributorDB distributorDB = new DistributorDB(context);
            ODomain iDomain = new ODomain();
            iDomain.add("id", "in", distributorIds);
            distributorDB.getOEInstance().PullFromServer(iDomain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult response) throws Exception {
                    // Returns true without further handling of the pulled distributor records.
                    return true;
                }
            });

        }
        if (territoryIds.size() > 0) {// Download Territory Details.
            ResTerritoryDB resTerritoryDB = new ResTerritoryDB(context);
            ODomain iDomain = new ODomain();
            iDomain.add("id", "in", territoryIds);
            resTerritoryDB.getOEInstance().PullFromServer(iDomain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult response) throws Exception {
                    return true;
                }
            });
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("from_id", "From ID", BaseFields.manyToOne(new DistributorDB(mContext)),512));
        cols.add(new OEColumn("to_id", "To ID", BaseFields.manyToOne(new DistributorDB(mContext)),512));
        cols.add(new OEColumn("from_territory_id", "From Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)),512));
        cols.add(new OEColumn("to_territory_id", "To Territory ID", BaseFields.manyToOne(new ResTerritoryDB(mContext)),512));
        cols.add(new OEColumn("app_date", "App Date", BaseFields.datetime()));
        cols.add(new OEColumn("create_date", "Create Date", BaseFields.datetime()));
        cols.add(new OEColumn("config_json", "Config Json", BaseFields.json()));
        cols.add(new OEColumn("status", "status", BaseFields.varchar(256)));
        cols.add(new OEColumn("type", "type", BaseFields.varchar(256)));
        return cols;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }

    @Override
    public String getModelName() {
        return "stock.transfers";
    }

    @Override
    public String getTableName() {
        return "stock_transfer";
    }
}
