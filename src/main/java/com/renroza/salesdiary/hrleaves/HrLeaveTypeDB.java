/*
 * Maps the server model hr.holidays.states to the local table hr_holidays_state with name, active
 * and max_limit columns, and provides a static sync. AllowAddNew returns false, so rows are not
 * meant to be created locally. Records arrive by pull, and the pull callback empties the table.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEHelper;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HrLeaveTypeDB extends OEDatabase {

    public HrLeaveTypeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public List<OEColumn> getModelColumns() {
        // A fresh list is built on each call and also stored in the inherited mColumns field.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50), 64));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(), 64));
        mColumns.add(new OEColumn("max_limit", "Max Limit", BaseFields.integer(), 64));


        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public String getModelName() {

        return "hr.holidays.states";
    }

    @Override
    public String getTableName() {
        return "hr_holidays_state";
    }


    /**
     * The DB object is created outside the try, so a constructor exception propagates to the
     * caller, while failures during the push or pull are only printed.
     */
    public static void PerformSyncData(Context context) throws Exception {
        final HrLeaveTypeDB hrLeaveTypeDB = new HrLeaveTypeDB(context);
        OEHelper oe = hrLeaveTypeDB.getOEInstance();
        if (oe != null) {
            try {
                JSONObject jsonObject = hrLeaveTypeDB.SelectForUpload();
                // Local rows are pushed before anything is pulled.
                oe.PushToServer(jsonObject);
                String lastUpdatedTime = hrLeaveTypeDB.getLastUpdatedTime();
                ODomain oDomain = new ODomain();

                if (lastUpdatedTime.length() > 0) {
                    oDomain.add("write_date", ">", lastUpdatedTime);
                }
                oe.PullFromServer(null, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult records) throws Exception {
                        // The callback empties the whole local table and returns true to
                        // PullFromServer.
                        hrLeaveTypeDB.RemoveAllData();
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
