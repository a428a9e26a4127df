/*
 * Maps the local beat_activity_type table to the server model beat.activity.types. PerformSyncData
 * pulls the types from the server and then pulls their sub-activities through BeatSubActivityDB.
 * getModelColumns defines the schema, which includes a one-to-many link to sub-activities through
 * their activity_id.
 */
package com.renroza.salesdiary.beatorders;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class BeatActivityTypeDB extends OEDatabase {
    public BeatActivityTypeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "beat_activity_type";
    }

    @Override
    public String getModelName() {
        return "beat.activity.types";
    }

    /**
     * Does nothing when getOEInstance returns null. Exceptions thrown by the first constructor
     * reach the caller; everything inside the try is only printed.
     */
    public static void PerformSyncData(Context context) throws Exception {
        BeatActivityTypeDB db = new BeatActivityTypeDB(context);
        OEHelper oe = db.getOEInstance();

        if (oe != null) {
            try {

                String lastUpdatedTime = db.getLastUpdatedTime();

                ODomain domain = new ODomain();

                /*
                 * Adding Last Updated Time
                 */
                if (lastUpdatedTime.length() > 0) {
                    domain.add("write_date", ">", lastUpdatedTime);
                }

                oe.PullFromServer();

                /*
                 * Sync Sub Activities
                 */
                BeatSubActivityDB subActivityDB = new BeatSubActivityDB(context);
                OEHelper oehelper = subActivityDB.getOEInstance();
                oehelper.PullFromServer();

            }catch (Exception e){
                e.printStackTrace();

            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Each call rebuilds mColumns from scratch and replaces the previous list.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 4));
        mColumns.add(new OEColumn("description", "Description", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(64), 2));
        mColumns.add(new OEColumn("action_type", "Action Type", BaseFields.varchar(150)));
        mColumns.add(new OEColumn("model", "Model", BaseFields.varchar(50), 2));
        // Links each type to the BeatSubActivityDB rows whose activity_id points back to it.
        mColumns.add(new OEColumn("sub_acivity_ids", "Sub Activity", BaseFields.oneToMany(new BeatSubActivityDB(mContext), "activity_id")));
        mColumns.add(new OEColumn("save_location", "save_location", BaseFields.bool(), 8));
        mColumns.add(new OEColumn("sequence", "sequence", BaseFields.integer()));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
