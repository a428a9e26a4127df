/*
 * Keeps the local parent_child_rel table for the server model parent.child.rels, each row linking
 * a child id to a parent id with a partner type. Download pulls the relations whose parent is a
 * synced retailer, project or distributor, then pulls the influencers named as children. Upload
 * pushes pending relation rows. InfluencersDB calls this upload after moving child ids from
 * negative local ids to server ids.
 */
package com.renroza.salesdiary.influencer;

import android.content.Context;

import com.renroza.salesdiary.distributor.DistributorDB;
import com.renroza.salesdiary.projects.ProjectsDB;
import com.renroza.salesdiary.retailer.RetailerDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParentChildRelDB extends OEDatabase {

    /**
     * @param context Context
     */
    public ParentChildRelDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "parent.child.rels";
    }

    @Override
    public String getTableName() {
        return "parent_child_rel";
    }

    /**
     * Perform Both Upload and Download for the parent-child relations
     */
    public String PerformFullSync() throws Exception {
        // Upload runs before download; an exception thrown by the upload stops the download.
        PerformUpload();
        PerformDownload();
        return "success";
    }

    public String PerformDownload() throws Exception {
        ODomain domain = new ODomain();
        List<Integer> parent_ids = new ArrayList<>();
        // Parent ids from the three tables are combined into one list, so the relation query
        // covers every parent kind at once.
        parent_ids.addAll(new RetailerDB(mContext).getSyncedIds());
        parent_ids.addAll(new ProjectsDB(mContext).getSyncedIds());
        parent_ids.addAll(new DistributorDB(mContext).getSyncedIds());
        // With no synced parents, neither relations nor influencers are pulled.
        if (parent_ids.size() > 0) {
            domain.add("parent_id", "in", parent_ids);
            getOEInstance().PullFromServer(domain);

            // pull the influencers referenced as children
            ODomain influencerdomain = new ODomain();

            List<Integer> partner_ids = new ArrayList<>();
            ParentChildRelDB parentChildRelDB = new ParentChildRelDB(mContext);

            // Reads every local relation, not only those just pulled; each child id is added once.
            List<OEDataRow> parentChildRels = parentChildRelDB.select();
            for (OEDataRow parentChild_rel : parentChildRels) {
                if (parentChild_rel.hasField("child_id") && !partner_ids.contains(parentChild_rel.getInt("child_id"))) {
                    partner_ids.add(parentChild_rel.getInt("child_id"));
                }
            }
            // The influencer pull is limited to the collected child ids.
            influencerdomain.add("id", "in", partner_ids);
            new InfluencersDB(mContext).getOEInstance().PullFromServer(influencerdomain);
        }
        return "success";
    }


    public String PerformUpload() throws Exception {
        JSONObject syncData = SelectForUpload();
        // A null payload skips the push.
        if (syncData != null) {
            getOEInstance().PushToServer(syncData);
        }
        return "success";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("child_id", "Child ID", BaseFields.integer()));
        mColumns.add(new OEColumn("parent_id", "Parent ID", BaseFields.integer()));
        mColumns.add(new OEColumn("partner_type", "Parent Type", BaseFields.varchar(50)));
        return mColumns;
    }

}
