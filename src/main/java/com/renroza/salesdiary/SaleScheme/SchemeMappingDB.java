/*
 * Stores which sale schemes apply to which territories and refreshes those links from the server.
 * SyncTerritorySchemes picks either one territory or all of the user's territories and pulls the
 * active mappings for them. Its callback clears the matching local rows and collects the scheme ID
 * of each returned record. The collected list feeds the service's merged scheme download, where
 * duplicates are removed.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.Context;

import com.renroza.salesdiary.Regions.ResTerritoryDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SchemeMappingDB extends OEDatabase {

    public SchemeMappingDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("scheme_id","Sale Scheme", BaseFields.manyToOne(new SaleSchemeDB(mContext))));
        cols.add(new OEColumn("territory_id","Territory", BaseFields.manyToOne(new ResTerritoryDB(mContext))));
        cols.add(new OEColumn("active","Active",BaseFields.bool(true)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "scheme.mapping";
    }

    @Override
    public String getTableName() {
        return "scheme_mapping";
    }

    /**
     * Exceptions are logged or printed rather than thrown, so a failure yields the IDs gathered so
     * far, possibly none.
     */
    public static List<Object> SyncTerritorySchemes(Context ctx, final int territory_id) {
        final List<Object> scheme_list=new ArrayList<>();
        try {
            final SchemeMappingDB schememappingDB = new SchemeMappingDB(ctx);
            List<Object> finalTerritoryIDs = null;
            try {
                List<Object> territoryIds = new ArrayList<>();
                // A territory_id of 0 means every territory returned by getMyTerritoryIDs.
                if (territory_id == 0) {
                    ResTerritoryDB territoryDB = new ResTerritoryDB(ctx);
                    territoryIds = territoryDB.getMyTerritoryIDs();
                } else {
                    territoryIds.add(territory_id);
                }
                finalTerritoryIDs = territoryIds;

                ODomain domain = new ODomain();
                domain.add("territory_id", "in", finalTerritoryIDs);
                domain.add("active", "=", true);
                // finalTerritoryIDs is assigned twice, so the anonymous callback captures this
                // final copy instead.
                final List<Object> finalTerritoryIDs1 = finalTerritoryIDs;
                schememappingDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        // With territory 0 the whole table is cleared, including rows for
                        // territories outside the user's list. Otherwise only that territory's
                        // rows go, for example territory_id in (6).
                        if(territory_id == 0)
                            schememappingDB.RemoveAllData();
                        else
                            schememappingDB.RemoveDataRaw("territory_id in ("+finalTerritoryIDs1.toString().replace("[","").replace("]","")+")");
                        try {
                            JSONArray recordsArray = result.getSyncRecordsJSONArray();
                            if (recordsArray.length() > 0) {
                                for (int i = 0; i < recordsArray.length(); i++) {
                                    try {
                                        // Each record's scheme_id arrives as text and is parsed as
                                        // an integer, and a record that fails to parse is printed
                                        // and skipped. Nothing removes duplicates here, so a
                                        // scheme mapped to two territories appears twice.
                                        Integer scheme_id = Integer.parseInt(result.getSyncRecordsJSONArray().getJSONObject(i).getString("scheme_id"));
                                        scheme_list.add(scheme_id);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
            } catch (Exception e) {
                aLog.error("performSync", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheme_list;
    }
}
