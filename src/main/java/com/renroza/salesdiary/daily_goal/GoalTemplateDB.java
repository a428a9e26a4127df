/*
 * Describes the goal_template table for the local ORM and ties it to the goal.templates model.
 * Besides name, code and an active flag, it declares three one-to-many relations. Each points to
 * rows in another table that link back through their goal_tmpl_id column.
 */
package com.renroza.salesdiary.daily_goal;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class GoalTemplateDB extends OEDatabase{
    public GoalTemplateDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public String getTableName() {
        return "goal_template";
    }

    @Override
    public String getModelName() {
        return "goal.templates";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Builds a new column list on each call and creates fresh related table objects each time.
        mColumns = new ArrayList<>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        mColumns.add(new OEColumn("role_ids", "role ids",BaseFields.oneToMany(new ResRoleDB(mContext),"goal_tmpl_id")));
        mColumns.add(new OEColumn("user_ids", "User ids",BaseFields.oneToMany(new ResUsersDB(mContext),"goal_tmpl_id")));
        // GoalTemplateLineDB declares goal_tmpl_id as a many-to-one back to this class, which
        // pairs with this relation.
        mColumns.add(new OEColumn("tmpl_line_ids", "template line ids",BaseFields.oneToMany(new GoalTemplateLineDB(mContext),"goal_tmpl_id")));
        return mColumns;
    }
}
