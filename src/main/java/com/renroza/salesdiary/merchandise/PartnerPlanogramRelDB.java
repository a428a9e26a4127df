/*
 * Downloads the planogram links of the given retailers and uses them to fetch the linked
 * planograms. PerformDownload pulls relation rows for the retailers and collects their
 * planogram_id values in the callback. Still inside the callback, it pulls those planograms into
 * PlanogramDB and then removes all rows of the relation table.
 */
package com.renroza.salesdiary.merchandise;

import android.content.Context;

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

public class PartnerPlanogramRelDB extends OEDatabase {

    public PartnerPlanogramRelDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        // partner_id is a plain integer column rather than a many-to-one link, so retailer IDs are
        // stored as given.
        mColumns.add(new OEColumn("partner_id", "Retailer ID", BaseFields.integer()));
        mColumns.add(new OEColumn("planogram_id", "Planogram ID", BaseFields.manyToOne(new PlanogramDB(mContext))));
        return mColumns;
    }

    @Override
    public String getModelName() {
        return "partner.planogram.rel";
    }

    @Override
    public String getTableName() {
        return "partner_planogram_rel";
    }

    public static void PerformDownload(final Context mContext, List<Object> partners) throws Exception {
        ODomain domain = new ODomain();
        final PartnerPlanogramRelDB partnerPlanogramRelDB = new PartnerPlanogramRelDB(mContext);
        // Filled and read inside the callback, so the planogram pull there sees every ID collected
        // from the records handled so far.
        final List synced_ids = new ArrayList();
        domain.add("partner_id", "in", partners);
        partnerPlanogramRelDB.getOEInstance().PullFromServer(domain,false, new BaseSyncHandleCallBack() {
            @Override
            public boolean SyncHandleCallBack(OdooResult syncData) throws Exception {
                try {
                    JSONArray sync_recs = syncData.getSyncRecordsJSONArray();
                    if (sync_recs.length() > 0) {
                        for (int j = 0; j < sync_recs.length(); j++) {
                            JSONObject content = (JSONObject) syncData.getSyncRecordsJSONArray().get(j);
                            synced_ids.add(content.get("planogram_id"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The planogram pull runs even if reading the records failed, using whatever IDs
                // were collected.
                ODomain domain = new ODomain();
                domain.add("id", "in", synced_ids);
                new PlanogramDB(mContext).getOEInstance().PullFromServer(domain);
                // All relation rows are then deleted, including the ones just pulled.
                partnerPlanogramRelDB.RemoveAllData();
                return true;
            }
        });
    }
}
