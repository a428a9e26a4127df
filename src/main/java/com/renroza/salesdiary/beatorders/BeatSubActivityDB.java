/*
 * Describes the local beat_sub_activities table for the model beat.sub_activity. Each row holds a
 * name of up to 100 characters and a many-to-one link to a beat activity type.
 */
package com.renroza.salesdiary.beatorders;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class BeatSubActivityDB extends OEDatabase {
    /**
     * Kept from the constructor because getModelColumns needs a context to build the
     * BeatActivityTypeDB target of the many-to-one column.
     */
    Context mContext;
    public BeatSubActivityDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The column list is rebuilt from scratch on each call, replacing whatever mColumns held
        // before.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Sub Activity Name", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("activity_id", "Activity Id", BaseFields.manyToOne(new BeatActivityTypeDB(mContext))));
       return mColumns;
    }

    @Override
    public String getTableName() {
        return "beat_sub_activities";
    }

    @Override
    public String getModelName() {
        return "beat.sub_activity";
    }
}
