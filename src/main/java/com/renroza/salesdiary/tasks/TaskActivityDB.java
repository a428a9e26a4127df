/*
 * Defines the local table for task activities, mapped to the "task.activities" model and the
 * "task_activity" table. Each row links a reason from BeatActivityTypeDB to a row in TaskLinesDB,
 * and carries a status, comments, a completion date and an attached file's stored name and local
 * path. New records are not allowed here, and rows are grouped by status. TasksDB uploads and
 * downloads these rows.
 */
package com.renroza.salesdiary.tasks;

import android.content.Context;

import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class TaskActivityDB extends OEDatabase {

    public TaskActivityDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "task.activities";
    }

    @Override
    public String getTableName() {
        return "task_activity";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The list is rebuilt on every call and stored in the inherited mColumns field before it
        // is returned.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("reason_id", "Reason ID", BaseFields.manyToOne(new BeatActivityTypeDB(mContext)),1024));
        mColumns.add(new OEColumn("task_line_id", "Task Line ID", BaseFields.manyToOne(new TaskLinesDB(mContext))));
        List<SpinnerObject> status = new ArrayList<>();
        // The download filters in TasksDB match on "published", so that is the stored value;
        // "pending" is paired with it as the second string.
        status.add(new SpinnerObject("published", "pending"));
        status.add(new SpinnerObject("completed", "completed"));
        status.add(new SpinnerObject("rejected", "rejected"));
        mColumns.add(new OEColumn("status", "status", BaseFields.Selection(status)));
        mColumns.add(new OEColumn("comments","comments", BaseFields.text()));
        mColumns.add(new OEColumn("date","Completed date", BaseFields.date()));
        mColumns.add(new OEColumn("task_activity_store_fname","Stored file name", BaseFields.text()));
        // TasksDB.uploadTaskActivityLines reads this path to attach the file's data under the
        // "task_activity_datas" key.
        mColumns.add(new OEColumn("task_activity_local_path","Local File Path",BaseFields.file(),1));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }
}
