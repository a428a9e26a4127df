/*
 * Describes the goal_template_line table, mapped to the goal.template.lines model. Each line has a
 * name, a sequence, a type chosen from a fixed list, and a goal_tmpl_id link to its template. That
 * link is the column that GoalTemplateDB's tmpl_line_ids relation uses.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.SpinnerObject;

import java.util.ArrayList;
import java.util.List;

public class GoalTemplateLineDB extends OEDatabase {
    public GoalTemplateLineDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getTableName() {
        return "goal_template_line";
    }

    @Override
    public String getModelName() {
        return "goal.template.lines";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("sequence", "Sequence", BaseFields.integer(0)));
        // Nine fixed choices for the type column, each given as a lowercase code and a readable
        // label; adding a type means adding an entry here.
        List<SpinnerObject> type_spinnerObjects = new ArrayList<>();
        type_spinnerObjects.add(new SpinnerObject("gap", "Gap"));
        type_spinnerObjects.add(new SpinnerObject("key_outlet", "Key Outlet"));
        type_spinnerObjects.add(new SpinnerObject("key_outlet_sales", "Key Outlet Sales"));
        type_spinnerObjects.add(new SpinnerObject("productive_call", "Productive Call"));
        type_spinnerObjects.add(new SpinnerObject("fss", "Fss Target"));
        type_spinnerObjects.add(new SpinnerObject("mss", "Mss Target"));
        type_spinnerObjects.add(new SpinnerObject("category", "Category"));
        type_spinnerObjects.add(new SpinnerObject("issue", "Issue in Beat"));
        type_spinnerObjects.add(new SpinnerObject("outlet_target", "Outlet Target"));

        mColumns.add(new OEColumn("type", "Type",  BaseFields.Selection(type_spinnerObjects)));
        // Many-to-one link to the owning template, the inverse of GoalTemplateDB's tmpl_line_ids.
        mColumns.add(new OEColumn("goal_tmpl_id", "Goal Template ID", BaseFields.manyToOne(new GoalTemplateDB(mContext))));
        return mColumns;
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }
}
