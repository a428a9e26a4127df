/*
 * Maps the server's role.configs model to the local role_config table. Each entry has a name, a
 * type and a sequence, is tied to a role through role_id, and carries a JSON config.
 * downloadMyRoleConfigs pulls only the entries for the current user's role, found through the
 * role_id of that user's local res.users row.
 */
package com.renroza.salesdiary.registrationwizard;

import android.content.Context;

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

public class RoleConfigDB extends OEDatabase {

    Context mContext;

    public RoleConfigDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> columns = new ArrayList<>();
        columns.add(new OEColumn("name", "Name", BaseFields.varchar(64)));
        columns.add(new OEColumn("type", "Type", BaseFields.varchar(64)));
        columns.add(new OEColumn("sequence", "Sequence", BaseFields.integer()));
        // Links each entry to a row of the res_role table kept by ResRoleDB.
        columns.add(new OEColumn("role_id", "Name", BaseFields.manyToOne(new ResRoleDB(mContext))));
        columns.add(new OEColumn("config_json", "config json", BaseFields.json()));
        return columns;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "role.configs";
    }

    @Override
    public String getTableName() {
        return "role_config";
    }


    /**
     * Unlike ResRoleDB.downloadMyRole, this catches and logs every exception, so callers never see
     * a failure. It does nothing when the user has no local row or no role_id field.
     */
    public static void downloadMyRoleConfigs(Context context) {


        try {
            final RoleConfigDB roleConfigDB = new RoleConfigDB(context);
            final ResUsersDB resUsersDB = new ResUsersDB(context);

            final OEDataRow currentUser = resUsersDB.select(OEUser.current(context).getUserId().intValue());
            if (currentUser != null && currentUser.hasField("role_id")) {
                ODomain domain = new ODomain();
                // Filters on role_id rather than id, so every entry of the role comes back; a user
                // with role 7 gets all configs whose role_id is 7.
                domain.add("role_id", "=", currentUser.getM2ORecord("role_id").getID());
                roleConfigDB.getOEInstance().PullFromServer(domain, false, new BaseSyncHandleCallBack() {
                    @Override
                    public boolean SyncHandleCallBack(OdooResult response) throws Exception {
                        // The callback deletes the local rows carrying that role_id, using a raw
                        // where-clause.
                        roleConfigDB.RemoveDataRaw("role_id = " + currentUser.getM2ORecord("role_id").getID() );
                        return true;
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
