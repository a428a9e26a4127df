/*
 * Maps the server's res.roles model to the local res_role table. Each role has a name, links to a
 * profile, an expense policy and a goal template, and a JSON config. downloadMyRole pulls only the
 * current user's role, found through the role_id of that user's local res.users row; performSync
 * pulls every role.
 */
package com.renroza.salesdiary.registrationwizard;

import android.content.Context;

import com.renroza.salesdiary.daily_goal.GoalTemplateDB;
import com.renroza.salesdiary.expensetracker.ExpensePolicyDB;
import com.renroza.salesdiary.master.ResProfileDB;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

public class ResRoleDB extends OEDatabase {

    Context mContext;

    public ResRoleDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        // Each many-to-one column builds the related table's helper from the stored context.
        columns.add(new OEColumn("profile_id", "Name", BaseFields.manyToOne(new ResProfileDB(mContext))));
        columns.add(new OEColumn("policy_id", "Expense Policy ID", BaseFields.manyToOne(new ExpensePolicyDB(mContext))));
        columns.add(new OEColumn("goal_tmpl_id", "Goal Template ID", BaseFields.manyToOne(new GoalTemplateDB(mContext))));
        columns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        return columns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "res.roles";
    }

    @Override
    public String getTableName() {
        return "res_role";
    }

    /**
     * Does nothing when the current user has no local row or the row has no role_id field.
     * Exceptions propagate to the caller.
     */
    public static void downloadMyRole(Context context) throws Exception {

        final ResRoleDB resRoleDB = new ResRoleDB(context);
        final ResUsersDB resUsersDB = new ResUsersDB(context);

        final OEDataRow currentUser = resUsersDB.select(OEUser.current(context).getUserId().intValue());
        if (currentUser != null && currentUser.hasField("role_id")) {
            ODomain domain = new ODomain();
            // Restricts the pull to the single role whose id matches the user's role_id.
            domain.add("id", "=", currentUser.getM2ORecord("role_id").getID());
            resRoleDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult response) throws Exception {
                    // The callback deletes the local res_role row with that id, using a raw
                    // where-clause built from the id.
                    resRoleDB.RemoveDataRaw("id = " + currentUser.getM2ORecord("role_id").getID());
                    return true;
                }
            });

        }
    }

    /**
     * Pulls every role from the server into the local role table.
     */
    public static void performSync(Context context) throws Exception {
        ResRoleDB resRoleDB = new ResRoleDB(context);
        resRoleDB.getOEInstance().PullFromServer(new ODomain(), false);
    }
}
