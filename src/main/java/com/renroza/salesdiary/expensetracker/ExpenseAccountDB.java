/*
 * Describes the "expense.accounts" model for the ORM base class: it names the local table
 * expense_account, lists its name, description and active columns, and turns off adding new
 * records.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ExpenseAccountDB extends OEDatabase {

    public ExpenseAccountDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "expense.accounts";
    }

    @Override
    public String getTableName() {
        return "expense_account";
    }

    @Override
    public List<OEColumn> getModelColumns() {
        // mColumns is replaced with a new list on each call, so a list handed out earlier is not
        // changed by later calls.
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(50),
                4));
        mColumns.add(new OEColumn("description", "Description",
                BaseFields.varchar(150)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
