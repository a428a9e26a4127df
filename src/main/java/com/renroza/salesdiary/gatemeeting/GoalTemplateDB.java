/*
 * Stores goal templates locally under the server model "goal.templates" in table goal_template.
 * Each template has a name, a code and an active flag, plus three one-to-many lists of roles,
 * users and template lines. Those related tables point back through their goal_tmpl_id field, and
 * a daily goal's goal_tmpl_id column refers to this table. AllowAddNew returns false.
 */
package com.renroza.salesdiary.gatemeeting;

import android.content.Context;

import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;

import java.util.ArrayList;
import java.util.List;

public class GoalTemplateDB extends OEDatabase {

    public GoalTemplateDB(Context context) throws Exception {
        super(context);
    }

    @Override
    public String getModelName() {
        return "goal.templates";
    }

    @Override
    public String getTableName() {
        return "goal_template";
    }

    @Override
    public boolean AllowAddNew() {
        return false;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        mColumns = new ArrayList<OEColumn>();
        mColumns.add(new OEColumn("name", "Name", BaseFields.varchar(256)));
        mColumns.add(new OEColumn("code", "Code", BaseFields.varchar(256)));
        // Unlike the flags on goal lines, no default value is given here.
        mColumns.add(new OEColumn("active", "Active", BaseFields.bool()));
        // Each one-to-many is resolved through the goal_tmpl_id field of the related table, not
        // through a column on this table.
        mColumns.add(new OEColumn("role_ids", "role ids", BaseFields.oneToMany(new ResRoleDB(mContext), "goal_tmpl_id")));
        mColumns.add(new OEColumn("user_ids", "User ids", BaseFields.oneToMany(new ResUsersDB(mContext), "goal_tmpl_id")));
        mColumns.add(new OEColumn("tmpl_line_ids", "template line ids", BaseFields.oneToMany(new GoalTemplateLineDB(mContext), "goal_tmpl_id")));
        return mColumns;
    }
}
