/*
 * Defines the local expense_policy table for the server model expense.policies. Its columns are a
 * name, a code, HTML policy text, a company tax id, an active flag defaulting to true, and two
 * links to ResRoleDB for the first and second approver roles. Records come only through the model,
 * since AllowAddNew returns false.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import com.renroza.salesdiary.registrationwizard.ResRoleDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ExpensePolicyDB extends OEDatabase {
    public ExpensePolicyDB(Context mContext) throws Exception {
        super(mContext);
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("policy_html", "Policy HTML", BaseFields.varchar(2500)));
        mColumns.add(new OEColumn("company_tax_id", "company tax id", BaseFields.varchar(250)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        // Each many-to-one column is given its own new ResRoleDB instance, built with the same
        // context.
        mColumns.add(new OEColumn("app1_role", "Approver1", BaseFields.manyToOne(new ResRoleDB(mContext))));
        mColumns.add(new OEColumn("app2_role", "Approver2", BaseFields.manyToOne(new ResRoleDB(mContext))));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public String getModelName() {
        return "expense.policies";
    }

    @Override
    public String getTableName() {
        return "expense_policy";
    }
}
