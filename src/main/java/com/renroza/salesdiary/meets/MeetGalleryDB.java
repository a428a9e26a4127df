/*
 * Defines the local meet_gallery table that syncs with the meet.galleries model. Each row holds a
 * photo's name, its stored file name, its local file and the meet it belongs to, and rows group by
 * meeting_id.
 */
package com.renroza.salesdiary.meets;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Local table meet_gallery mirroring the meet.galleries model: photos taken at a meet. The file
 * sits under local_path until MeetsDB.performMeetGallerySyncData uploads it.
 */
public class MeetGalleryDB extends OEDatabase {

    public MeetGalleryDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        mColumns.add(new OEColumn("store_fname", "Image path", BaseFields.varchar(75), 2));
        mColumns.add(new OEColumn("local_path", "Local File Path", BaseFields.file(), 1));
        // meeting_id is a many-to-one into the meets table, so building this column list creates a
        // MeetsDB on mContext.
        mColumns.add(new OEColumn("meeting_id", "Meet", BaseFields.manyToOne(new MeetsDB(mContext)), 512));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "meeting_id";
    }

    @Override
    public String getModelName() {
        return "meet.galleries";
    }

    @Override
    public String getTableName() {
        return "meet_gallery";
    }
}
