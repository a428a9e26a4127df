/*
 * Defines the local table for task types, mapped to the "task.type" model and the "task_type"
 * table. It holds a name, a code, a start-date flag and a partner type. TasksDB points at it
 * through type_id, and new records are not allowed here.
 */
package com.renroza.salesdiary.tasks;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class TaskTypeDB extends OEDatabase {

    public TaskTypeDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "task.type";
    }

    @Override
    public String getTableName() {
        return "task_type";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        // The name and code columns are each limited to 100 characters.
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(100)));
        mColumns.add(new OEColumn("allow_start_date", "Allow Start Date",BaseFields.bool()));
        mColumns.add(new OEColumn("partner_type", "Partner Type", BaseFields.varchar(100)));
        return mColumns;
    }

    @Override
    public String DefaultGroupKey() {
        return "status";
    }
}
