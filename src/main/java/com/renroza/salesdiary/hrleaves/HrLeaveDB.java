/*
 * Declares the hr_leave table for the hr.holidays model: each row is one leave request with its
 * reason, manager comments, state, date range, day counts and links to the employee, manager and
 * leave type tables. HrLeavePlan reads it by the day of date_from and by employee, and date_from
 * is also the default group key.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;

import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class HrLeaveDB extends OEDatabase {
    public static final BaseLogger aLog = BaseLogger.getLogger(HrLeaveDB.class.getSimpleName());

    public HrLeaveDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String DefaultGroupKey() {
        return "date_from";
    }

    @Override
    public String getTableName() {
        return "hr_leave";
    }

    @Override
    public String getModelName() {
        return "hr.holidays";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Rebuilt into the inherited mColumns field on every call, so repeated calls do not
        // duplicate columns.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name","Reason",BaseFields.varchar(50)));
        mColumns.add(new OEColumn("manager_comments", "manager_comments", BaseFields.text()));
        mColumns.add(new OEColumn("holiday_type", "Holiday Type", BaseFields.varchar(10)));
        mColumns.add(new OEColumn("type", "Type", BaseFields.varchar(10)));
        // Each option pairs the stored code, the first argument, with its shown label, so a stored
        // validate1 displays as Second Approval and validate as Approved.
        final List<SpinnerObject> typeOptions = new ArrayList<>();
        typeOptions.add(new SpinnerObject("draft","To Submit"));
        typeOptions.add(new SpinnerObject("cancel","Cancelled"));
        typeOptions.add(new SpinnerObject("confirm","To Approve"));
        typeOptions.add(new SpinnerObject("refuse","Refused"));
        typeOptions.add(new SpinnerObject("validate1","Second Approval"));
        typeOptions.add(new SpinnerObject("validate","Approved"));
        mColumns.add(new OEColumn("state", "State", BaseFields.Selection(typeOptions)));
        // Stored as a datetime; HrLeavePlan matches leaves to a day by formatting this column with
        // strftime('%Y-%m-%d').
        mColumns.add(new OEColumn("date_from","From  Date",BaseFields.datetime()));
        mColumns.add(new OEColumn("date_to","To  Date",BaseFields.datetime()));
        // The three linked tables below are constructed on every call from mContext, and any of
        // their constructors may throw.
        mColumns.add(new OEColumn("employee_id","Employee",BaseFields.manyToOne(new HrEmployeeDB(mContext))));
        mColumns.add(new OEColumn("manager_id", "Manager", BaseFields.manyToOne(new ResUsersDB(mContext)),1024));
        mColumns.add(new OEColumn("holiday_status_id","Leave Type",BaseFields.manyToOne(new HrLeaveTypeDB(mContext))));
        mColumns.add(new OEColumn("number_of_days_temp", "Days Temp", BaseFields.numeric()));
        mColumns.add(new OEColumn("number_of_days","Days", BaseFields.numeric()));
        mColumns.add(new OEColumn("override", "override", BaseFields.bool(false)));
        mColumns.add(new OEColumn("config_json", "config_json", BaseFields.json()));
        return  mColumns;
    }
}
