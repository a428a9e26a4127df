/*
 * Declares the hr_company_holidays table for the hr.company.holidays model to OEDatabase: a name,
 * a datetime date and a many-to-one link to the company table, with name as the default group key.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;

import com.renroza.salesdiary.master.ResCompanyDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class HrCompanyHolidaysDB extends OEDatabase {

    public static final BaseLogger aLog = BaseLogger.getLogger(HrCompanyHolidaysDB.class.getSimpleName());

    public HrCompanyHolidaysDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String DefaultGroupKey() {
        return "name";
    }

    @Override
    public String getTableName() {
        return "hr_company_holidays";
    }

    @Override
    public String getModelName() {
        return "hr.company.holidays";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception{
        // Each call starts a fresh inherited mColumns list, so columns are not added twice on
        // repeated calls.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        mColumns.add(new OEColumn("date", "Date", BaseFields.datetime()));
        // A new ResCompanyDB is built from the inherited mContext on each call; its constructor
        // can throw, which is why this method declares Exception.
        mColumns.add(new OEColumn("company_id","Company", BaseFields.manyToOne(new ResCompanyDB(mContext))));
        return mColumns;
    }
}
