/*
 * Holds scheme campaigns and refreshes those referenced by locally stored sale schemes.
 * DownloadSchemeCampaigns reads the distinct positive campaign IDs from the sale scheme table. It
 * then pulls the active campaigns with those IDs from the server, and its callback clears the
 * local rows with the same IDs. Exceptions are logged or printed rather than thrown.
 */
package com.renroza.salesdiary.SaleScheme;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import java.util.ArrayList;
import java.util.List;

public class SchemeCampaignDB extends OEDatabase {

    public SchemeCampaignDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<>();
        cols.add(new OEColumn("name", "Campaign Name", BaseFields.varchar(100)));
        cols.add(new OEColumn("code", "Campaign code", BaseFields.varchar(100)));
        cols.add(new OEColumn("objective", "Campaign Objective", BaseFields.varchar(500)));
        cols.add(new OEColumn("expected_growth", "Expected growth", BaseFields.varchar(500)));
        cols.add(new OEColumn("start_date", "start date", BaseFields.date(),8));
        cols.add(new OEColumn("end_date", "end date", BaseFields.date(),8));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        return cols;
    }

    @Override
    public String getModelName() {
        return "scheme.campaign";
    }

    @Override
    public String getTableName() {
        return "scheme_campaign";
    }

    public static void DownloadSchemeCampaigns(Context ctx) {
        try {
            final SchemeCampaignDB schemCampaignDB = new SchemeCampaignDB(ctx);
            List<Object> finalSchemeIDs = new ArrayList<>();
            try {
                SaleSchemeDB schemeDB = new SaleSchemeDB(ctx);
                // Both the SQL filter and the hasField check require a positive campaign_id, and
                // contains keeps each ID once. Scheme rows with campaigns 5, 5 and 8 give [5, 8].
                for (OEDataRow item : schemeDB.selectRaw("campaign_id > 0")) {
                    if (item.hasField("campaign_id") && item.getInt("campaign_id") > 0) {
                        if (!finalSchemeIDs.contains(item.getInt("campaign_id")))
                            finalSchemeIDs.add(item.getInt("campaign_id"));
                    }
                }
                ODomain domain = new ODomain();
                domain.add("id", "in", finalSchemeIDs);
                domain.add("active", "=", true);
                schemCampaignDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) {
                        // The brackets are stripped from the list text, so [5, 8] becomes id in
                        // (5, 8).
                        schemCampaignDB.RemoveDataRaw("id in ("+finalSchemeIDs.toString().replace("[","").replace("]","")+")");
                        return true;
                    }
                });
            } catch (Exception e) {
                // Failures while reading schemes or pulling are logged under the performSync tag.
                // The outer catch covers opening the campaign table.
                aLog.error("performSync", e);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
