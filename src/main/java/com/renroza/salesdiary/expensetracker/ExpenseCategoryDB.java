/*
 * Describes the "expense.categories" master model, stored in the expense_category table with name
 * and description columns. getFilterColumns derives the filter set from the model columns, and
 * records are grouped by category_id by default.
 */
package com.renroza.salesdiary.expensetracker;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class ExpenseCategoryDB extends OEDatabase {

    /**
     * Kept alongside the context passed to the base constructor.
     */
    Context mContext;

    public ExpenseCategoryDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "expense.categories";
    }

    @Override
    public String getTableName() {
        return "expense_category";
    }

    @Override
    public List<OEColumn> getModelColumns() {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50), 8));
        cols.add(new OEColumn("description", "Description", BaseFields.text()));
        return cols;
    }

    @Override
    public List<OEColumn> getFilterColumns() {
        List<OEColumn> filtercols = new ArrayList<OEColumn>();
        // Builds a new column list through getModelColumns on each call and keeps only the columns
        // whose isFilter() is true, in their declared order.
        for (OEColumn col : getModelColumns()) {
            if (col.isFilter()) {
                filtercols.add(col);
            }
        }
        return filtercols;
    }

    @Override
    public String DefaultGroupKey() {
        return "category_id";
    }

}
