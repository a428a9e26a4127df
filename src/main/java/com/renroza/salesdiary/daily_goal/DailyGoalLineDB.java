/*
 * Describes the local table of goal lines, each tied to one daily goal through the goal_id
 * manyToOne column and to a product category through categ_id. Rows carry a target, an
 * achievement, a note and two flags defaulting to false, plus a type chosen from an eight-value
 * selection. The sync service repoints goal_id from a temporary negative goal id to the server id
 * after goals upload. It then pulls lines filtered by the ids of locally stored goals.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;

import com.renroza.salesdiary.master.ProductCatagoryDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class DailyGoalLineDB extends OEDatabase {
    public DailyGoalLineDB(Context context) throws Exception {
        super(context);
    }


    @Override
    public String getModelName() {
        return "daily.goal.lines";
    }

    @Override
    public String getTableName() {
        return "daily_goal_line";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        // DailyGoalService both rewrites goal_id after upload and filters on it when downloading,
        // so this column name must stay in step with that service.
        mColumns.add( new OEColumn("goal_id", "goal ID", BaseFields.manyToOne(new DailyGoalDB(mContext))));
        mColumns.add(new OEColumn("categ_id", "product category ID", BaseFields.manyToOne(new ProductCatagoryDB(mContext)), 1024));
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("target", "Target", BaseFields.integer()));
        mColumns.add(new OEColumn("resource_id", "Resource", BaseFields.integer()));
        mColumns.add(new OEColumn("achievement", "Achievement", BaseFields.integer()));
        mColumns.add(new OEColumn("note", "Note", BaseFields.text(), 2));
        mColumns.add(new OEColumn("is_checked", "Is checked", BaseFields.bool(false)));
        mColumns.add(new OEColumn("completed", "Completed", BaseFields.bool(false)));

        // As with the goal status column, the first string of each pair is what the type column
        // stores and the second is the label shown.
        List<SpinnerObject> selectionList = new ArrayList<SpinnerObject>();
        selectionList.add(new SpinnerObject("gap", "Gap"));
        selectionList.add(new SpinnerObject("key_outlet", "key outlet"));
        selectionList.add(new SpinnerObject("productive_call", "productive call"));
        selectionList.add(new SpinnerObject("fss", "fss target"));
        selectionList.add(new SpinnerObject("mss", "mss target"));
        selectionList.add(new SpinnerObject("category", "Category"));
        selectionList.add(new SpinnerObject("issue", "Issue in Beat"));
        selectionList.add(new SpinnerObject("outlet_target", "Outlet Target"));

        mColumns.add(new OEColumn("type", "Type", BaseFields.Selection(selectionList)));

        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
