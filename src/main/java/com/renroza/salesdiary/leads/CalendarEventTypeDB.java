/*
 * Master table of calendar event types, holding only a name; CalendarEventDB refers to it through
 * type_id. Its sync pulls every record without a domain and uploads nothing.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class
        CalendarEventTypeDB extends OEDatabase {
    Context mContext;

    public CalendarEventTypeDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    public static void PerformSyncData(Context mContext) throws Exception {
        CalendarEventTypeDB calendarEventTypeDB = new CalendarEventTypeDB(
                mContext);
        OEHelper oe = calendarEventTypeDB.getOEInstance();
        // With no helper instance nothing is synced; an exception from the pull is printed and not
        // rethrown.
        if (oe != null) {
            try {
                // Performing Synchronization
                oe.PullFromServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 12));
        return mColumns;
    }

    /**
     * Returns true so the base class treats this table as master data.
     */
    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "calendar.event.types";
    }

    @Override
    public String getTableName() {
        return "calendar_event_type";
    }
}
