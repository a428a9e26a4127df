/*
 * Local table "firebase_notifications" mirroring the server model "firebase.notifications" through
 * the OEDatabase base class. The static helpers run one sync cycle. performDownload first pushes
 * pending local records through performUpload and error records through errorNotificationUpload.
 * Only when both return true does it pull the current user's changed records and then trim old
 * rows. Each helper builds its own NotificationDB and turns any exception into a false return.
 */
package com.renroza.salesdiary.firebase;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationDB extends OEDatabase {

    public NotificationDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "firebase_notifications";
    }

    @Override
    public String getModelName() {
        return "firebase.notifications";
    }

    /**
     * @return list of columns (model fields) for the database
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a new list on every call and keeps it in the inherited mColumns; manyToOne with a
        // ResUsersDB links user_id to that users model.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("user_id", "Sales Person", BaseFields.manyToOne(new ResUsersDB(mContext)), 512));
        mColumns.add(new OEColumn("create_date", "Create Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("shown_time", "Shown Time", BaseFields.datetime()));
        mColumns.add(new OEColumn("date", "Date", BaseFields.datetime()));
        mColumns.add(new OEColumn("message", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("category", "Category", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("trigger_type", "trigger_type", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
        mColumns.add(new OEColumn("image", "Image", BaseFields.blob(), 1));
        return mColumns;
    }

    /**
     * Records are grouped by their category column by default.
     */
    @Override
    public String DefaultGroupKey() {
        return "category";
    }

    /**
     * Pushes pending notification records to the server.
     */
    public static boolean performUpload(Context context) {
        try {
            NotificationDB notificationDB = new NotificationDB(context);
            JSONObject data = notificationDB.SelectForUpload();
            // The callback accepts every server result, so true here means only that no exception
            // was thrown while selecting or pushing.
            notificationDB.getOEInstance().PushToServer(data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean errorNotificationUpload(Context context) {
        try {
            NotificationDB notificationDB = new NotificationDB(context);
            // Same pattern as performUpload, but with the records chosen by SelectErrorUpload;
            // true likewise means only that no exception was thrown.
            JSONObject data = notificationDB.SelectErrorUpload( false, false, true);
            notificationDB.getOEInstance().PushToServer(data, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Uploads pending records, then pulls the current user's notifications
     * changed since the last update and drops entries older than 30 days.
     */
    public static boolean performDownload(final Context context) {
        try {
            // Both uploads run before the check, so the error upload still runs when the first
            // upload fails.
            boolean uploadResponse = performUpload(context);
            boolean uploadErrrrorResponse = errorNotificationUpload(context);

            if (uploadResponse && uploadErrrrorResponse) {
                final NotificationDB notificationDB = new NotificationDB(context);
                String lastdate = notificationDB.getLastUpdatedTime();
                ODomain domain = new ODomain();
                // With an empty stored sync time, or one equal to the androidStartingDate marker,
                // the lower bound on write_date falls back to OEDate.getDate().
                if (lastdate.length() > 0 && !lastdate.equalsIgnoreCase(OEDate.androidStartingDate)) {
                    domain.add("write_date", ">", lastdate);
                } else {
                    domain.add("write_date", ">", OEDate.getDate());
                }
                // If OEUser.current returns null, getUserId throws, and the catch below makes the
                // method return false without pulling.
                domain.add("user_id", "=", OEUser.current(context).getUserId());

                notificationDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult result) throws Exception {
                        // Trimming runs inside the pull callback, and the callback always reports
                        // success.
                        notificationDB.RemoveOldData(30, "date");
                        return true;
                    }
                });
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
