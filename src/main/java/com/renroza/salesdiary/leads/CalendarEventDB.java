/*
 * Defines the local table and server model for calendar events tied to leads, and syncs them.
 * PerformSyncData first pushes records selected for upload. It then pulls only events whose
 * opportunity_id is among the lead ids LeadsDB reports as synced, so the pull covers just those
 * leads. Exceptions during push or pull are printed and not rethrown; a failure while building
 * either database object still reaches the caller.
 */
package com.renroza.salesdiary.leads;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.ODomain;

import java.util.ArrayList;
import java.util.List;

public class CalendarEventDB extends OEDatabase {
    Context mContext;

    public CalendarEventDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    public static void PerformSyncData(Context mContext) throws Exception {
        CalendarEventDB calendarEventDB = new CalendarEventDB(mContext);
        OEHelper oe = calendarEventDB.getOEInstance();
        // When getOEInstance returns null, the whole sync is skipped without an error.
        if (oe != null) {
            try {
                // Performing Synchronization
                oe.PushToServer(calendarEventDB.SelectForUpload());

                LeadsDB leadsDB = new LeadsDB(mContext);
                List<Object> ids = leadsDB.getSyncedIds();

                // With no synced leads the pull is skipped instead of being sent with an empty
                // "in" list.
                if (ids.size() > 0) {
                    ODomain domain = new ODomain();
                    domain.add("opportunity_id", "in", ids);
                    oe.PullFromServer(domain);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The column list is rebuilt on each call and stored in the inherited mColumns field.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Subject", BaseFields.varchar(50),
                12));
        // The stored mode keys are lowercase and may contain spaces, such as "in person"; the
        // second value is the label shown to users.
        List<SpinnerObject> stringObjects = new ArrayList<>();
        stringObjects.add(new SpinnerObject("call", "Call"));
        stringObjects.add(new SpinnerObject("email", "Email"));
        stringObjects.add(new SpinnerObject("in person", "In Person"));
        stringObjects.add(new SpinnerObject("web meet", "Web Meet"));
        mColumns.add(new OEColumn("mode", "Mode", BaseFields
                .Selection(stringObjects), 12));
        // The stored state keys differ from their labels; for example, "open" is shown as
        // "Confirmed" and "draft" as "Unconfirmed".
        List<SpinnerObject> stateObject = new ArrayList<>();
        stateObject.add(new SpinnerObject("draft", "Unconfirmed"));
        stateObject.add(new SpinnerObject("open", "Confirmed"));
        stateObject.add(new SpinnerObject("completed", "Completed"));
        stateObject.add(new SpinnerObject("cancelled", "Cancelled"));
        mColumns.add(new OEColumn("state", "State",
                BaseFields.Selection(stateObject), 12));
        mColumns.add(new OEColumn("description", "Description",
                BaseFields.varchar(50)));
        mColumns.add(new OEColumn("user_id", "Sales Person",
                BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        mColumns.add(new OEColumn("create_date", "Creation Date",
                BaseFields.datetime()));
        mColumns.add(new OEColumn("start", "Start", BaseFields.datetime()));
        mColumns.add(new OEColumn("stop", "Stop", BaseFields.datetime()));
        // This link to LeadsDB is the field that the sync domain in PerformSyncData filters on.
        mColumns.add(new OEColumn("opportunity_id", "Opportunity ID",
                BaseFields.manyToOne(new LeadsDB(mContext)), 512));
        mColumns.add(new OEColumn("type_id", "Type ID",
                BaseFields.manyToOne(new CalendarEventTypeDB(mContext))));
        mColumns.add(new OEColumn("start_date", "Schedule Date",
                BaseFields.datetime()));
        mColumns.add(new OEColumn("location", "Location", BaseFields
                .varchar(50), 4));
        return mColumns;
    }

    @Override
    public String getModelName() {
        // The model name identifies records on the server side; getTableName gives the local table
        // name.
        return "calendar.events";
    }

    @Override
    public String getTableName() {
        return "calendar_event";
    }
}
