/*
 * Declares the hr_action_reason table for the hr.action.reasons model to the OEDatabase base, with
 * a single 50-character name column labelled Reason.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class HrActionReasonDB extends OEDatabase {
    public static final BaseLogger aLog = BaseLogger.getLogger(HrActionReasonDB.class.getSimpleName());

    public HrActionReasonDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "hr_action_reason";
    }

    @Override
    public String getModelName() {
        return "hr.action.reasons";
    }

    @Override
    public List<OEColumn> getModelColumns() {
        // Each call puts a fresh list into the inherited mColumns field, so calling it more than
        // once never stacks duplicate columns.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name","Reason",BaseFields.varchar(50)));
        return  mColumns;
    }
}
