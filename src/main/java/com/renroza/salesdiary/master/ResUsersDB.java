/*
 * Maps the server's res.users model onto the local res_users master table. It also answers
 * territory, state and team-member lookups for the current user from local tables such as
 * beat_plan, territory_product and res_territory. Territory lookups choose their source by
 * installed modules: distributor and delivery executive installs read territory_product through
 * the user's own or parent partner, and other installs read beat_plan by salesman. Team-based
 * methods take member ids from SalesTeamDB rows and join them into SQL IN lists. Password changes
 * go to the server through callMethod, and server errors are turned into LogHandledExecption
 * messages.
 */
package com.renroza.salesdiary.master;

import android.content.Context;
import android.database.Cursor;

import com.renroza.salesdiary.daily_goal.GoalTemplateDB;
import com.renroza.salesdiary.expensetracker.ExpensePolicyDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.registrationwizard.ResRoleDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.callbacks.BaseSyncErrorCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OArguments;
import in.renroza.base.sync.ORecordValues;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ResUsersDB extends OEDatabase {

    public ResUsersDB(Context context) throws Exception {
        super(context);
        // Keeps the context that getModelColumns and the query methods use to build related
        // database helpers such as ResPartnerDB and SalesTeamDB.
        mContext = context;
    }

    @Override
    public String getModelName() {
        return "res.users";
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getTableName() {
        return "res_users";
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // The partner, role, expense policy and goal template columns are manyToOne relations,
        // each built from a helper that uses the stored context. sale_team_id and state_id are
        // plain integers, not relations.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("user_datas", "User Image", BaseFields.blob(), 128));
        cols.add(new OEColumn("user_store_fname", "User Stored file name", BaseFields.varchar(120), 130));
        cols.add(new OEColumn("user_datas_fname", "User Datas File name", BaseFields.varchar(120), 2));
        cols.add(new OEColumn("user_name", "Name", BaseFields.varchar(64)));
        cols.add(new OEColumn("mobilenumber", "Mobile", BaseFields.phone()));
        cols.add(new OEColumn("user_email", "Email", BaseFields.email()));
        cols.add(new OEColumn("partner_id", "Company", BaseFields.manyToOne(new ResPartnerDB(mContext))));

        cols.add(new OEColumn("role_id", "Role", BaseFields.manyToOne(new ResRoleDB(mContext))));
        cols.add(new OEColumn("sale_team_id", "Sales Team", BaseFields.integer(), 1600));
        cols.add(new OEColumn("supplier", "Supplier", BaseFields.bool(false), 2));

        cols.add(new OEColumn("active", "Active", BaseFields.bool(), 2));
        cols.add(new OEColumn("sales_area_code", "Sales Area Code", BaseFields.varchar(64)));
        cols.add(new OEColumn("tnc_acceptance", "T&C Acceptance", BaseFields.bool(false)));
        cols.add(new OEColumn("tnc_acceptance_version", "T&C Acceptance Version", BaseFields.varchar(10)));
        cols.add(new OEColumn("oc", "Outlet Count", BaseFields.integer()));
        cols.add(new OEColumn("bc", "Beat Count", BaseFields.integer()));
        cols.add(new OEColumn("dc", "Distributor Count", BaseFields.integer()));
        cols.add(new OEColumn("nc", "New Outlet Count", BaseFields.integer()));
        cols.add(new OEColumn("emp_code", "Employee Code", BaseFields.varchar(64)));
        cols.add(new OEColumn("attendace_lat", "Attendance Lattitude", BaseFields.varchar(64)));
        cols.add(new OEColumn("attendace_long", "Attendance Longitude", BaseFields.varchar(64)));
        cols.add(new OEColumn("attendace_proximity", "Attendance Proximity", BaseFields.varchar(64)));
        cols.add(new OEColumn("policy_id", "Expense Policy ID", BaseFields.manyToOne(new ExpensePolicyDB(mContext))));
        cols.add(new OEColumn("goal_tmpl_id", "Goal Template ID", BaseFields.manyToOne(new GoalTemplateDB(mContext))));
        cols.add(new OEColumn("new", "New", BaseFields.bool(), 3));
        cols.add(new OEColumn("state_id", "State", BaseFields.integer()));
        cols.add(new OEColumn("create_date", "Creation Date", BaseFields.datetime()));
        cols.add(new OEColumn("config_json", "Config JSON", BaseFields.json()));
        cols.add(new OEColumn("attribute_json", "Attribute JSON", BaseFields.json()));

        return cols;
    }

    public List<SpinnerObject> selectUsersInTerritory(int TerritoryId) {
        List<SpinnerObject> obj = new ArrayList<>();
        try {
            // Returns id and name pairs for every user who appears as salesman in any beat plan of
            // the given territory. The territory id is joined directly into the SQL text. Any
            // exception is swallowed here, so a failed query gives back an empty or partly filled
            // list.
            Cursor cursor = RawQuery("select id, " + "user_name from res_users where id " +
                    "in (select distinct(salesman_id) from beat_plan where territory_id = " + TerritoryId + ")");
            if (cursor.moveToFirst()) {
                do {
                    obj.add(new SpinnerObject(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("user_name"))
                    ));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        }

        return obj;
    }

    public String GetComaSeperatedTerritoryIds(int salesmanId) {
        String ids = "";
        try {
            Cursor cursor = RawQuery("SELECT territory_id FROM beat_plan WHERE salesman_id = " +
                    salesmanId);
            if (cursor.moveToFirst()) {
                do {
                    // Every id is added with a leading comma. For example, territories 4 and 7
                    // build ",4,7", and the replaceFirst on return strips the first comma to give
                    // "4,7". No rows give "". There is no distinct here, so a territory that
                    // appears in several beat plans repeats.
                    ids = ids + "," + cursor.getInt(cursor.getColumnIndex("territory_id"));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            aLog.error(e);
        }
        return ids.replaceFirst(",", "");
    }

    public List<Object> GetUserTerritoryIds(int salesmanId) {
        List<Object> ids = new ArrayList<>();
        try {
            // When either the distributor or the delivery executive module is installed,
            // salesmanId is ignored and the territories come from the distributor's
            // territory_product rows instead of beat_plan.
            if (ModulesConfig.IsInstalled("feature_distributor", mContext)
                    || ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
                ids = new ResUsersDB(mContext).GetDistributorTerritoryIds();
            } else {
                Cursor cursor = RawQuery("SELECT distinct territory_id FROM beat_plan WHERE salesman_id = " +
                        salesmanId);
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("territory_id")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            aLog.error(e);
        }
        return ids;
    }

    public List<Object> GetUserTerritoriesState() {
        List<Object> ids = new ArrayList<>();
        try {
            // Returns the distinct state ids of territories planned for any member of the current
            // user's team. getMembersList().toString() gives text such as "[3, 5]", and stripping
            // the brackets leaves "3, 5" for the IN clause.
            Cursor cursor = RawQuery("SELECT distinct state_id FROM res_territory rt " +
                    " left join beat_plan bp on bp.territory_id = rt.id" +
                    "  WHERE bp.salesman_id in (" +
                    new ResUsersDB(mContext).getMembersList().toString().replace("[", "").replace("]", "") +
                    " )");
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("state_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            aLog.error(e);
        }
        return ids;
    }

    public List<Object> GetDistributorTerritoryIds() {
        List<Object> ids = new ArrayList<>();
        try {
            // partner_id stays 0 when neither module is installed. The query then looks for
            // distributor_id 0.
            int partner_id = 0;
            if (ModulesConfig.IsInstalled("feature_distributor", mContext)) {
                partner_id = OEUser.current(mContext).getPartnerId();
            } else if (ModulesConfig.IsInstalled("feature_delivery_executive", mContext)) {
                int parent_id = 0;
                // A delivery executive works under the parent of their own partner record, so that
                // parent is used as the distributor. If the partner row is not found locally, the
                // id stays 0.
                OEDataRow po = new ResPartnerDB(mContext).select(OEUser.current(mContext).getPartnerId().intValue());
                if (po != null) {
                    parent_id = po.getInt("parent_id");
                }
                partner_id = parent_id;
            }
            try {
                Cursor cursor = RawQuery("SELECT distinct territory_id FROM territory_product WHERE distributor_id = " +
                        partner_id);
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("territory_id")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception e) {
                aLog.error(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    public List<Object> GetTeamTerritoryIds(int team_id){
        List<Object> ids = new ArrayList<>();
        try {
            List<Object> possibleTeams = new ArrayList<Object>();
            // Collects the ids of the child team members that SalesTeamDB returns for team_id.
            // Their beat plans then decide which territories are returned.
            for(OEDataRow row: new SalesTeamDB(mContext).getChildTeamMembers(team_id)){
                possibleTeams.add(row.getInt("id"));
            }
            Cursor cursor = RawQuery("SELECT distinct territory_id FROM beat_plan WHERE salesman_id in (" +
                    possibleTeams.toString().replace("[","").replace("]","") +
                    ")");
            if (cursor.moveToFirst()) {
                do {
                    ids.add(cursor.getInt(cursor.getColumnIndex("territory_id")));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            aLog.error(e);

        }
        return ids;
    }
    public boolean ChangePassword(JSONObject new_password, final boolean request_load,
                                  final BaseSyncErrorCallBack errorCallBack) throws Exception {
        // Returns false without calling the server when no new password is given. Otherwise it
        // returns true or throws, so false only means null input.
        boolean result_status = false;
        OArguments Arguments = new OArguments();
        OdooResult pulldata = null;
        if (new_password == null)
            return result_status;
        Arguments.add(new_password);
        new ORecordValues();

        try {
            JSONObject mArguments = new JSONObject();
            // The server receives the current user's id and locally stored old password along with
            // the "new_password" value taken from the given JSON.
            mArguments.put("id", OEUser.current(mContext).getUserId());
            mArguments.put("old_password", OEUser.current(mContext).getPassword());
            mArguments.put("new_password", new_password.get("new_password"));
            pulldata = new ResUsersDB(mContext).callMethod("change_password", mArguments, new OdooSyncResponse()).get().result;
        } catch (Exception e) {
            aLog.error(getModelName() + " : PushToServer -> call_kw : " + e.getMessage());
            // Any failure while reaching the server is logged with its real message. It is then
            // rethrown as a generic LogHandledExecption whose text is shown to the user.
            throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
        }
        // Success needs both no "error" key and a "newpassword" key in the result. A response with
        // neither key is logged and reported as a failed change. An error response throws with the
        // server's own error message.
        if (!pulldata.has("error")) {
            if (pulldata.has("newpassword")) {
                return true;
            } else {
                aLog.error(getModelName() + ": Result Not Fount in Response.");
                throw new LogHandledExecption("Error: failed to change password.");
            }
        } else {
            aLog.error(getModelName() + ": Failed.");
            throw new LogHandledExecption(((JSONObject) pulldata.get("error")).get("message").toString());
        }
    }

    public List<Integer> getMembersList() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Lists the ids of the current user's team members as returned by SalesTeamDB.
        // GetUserTerritoriesState uses this list to build its IN clause.
        List<OEDataRow> records = new SalesTeamDB(mContext).getMyTeamMembers();
        for (OEDataRow row: records){
            ids.add(row.getInt("id"));
        }
        return ids;
    }

    public List<Integer> getMembersListWithoutManager() throws Exception {
        List<Integer> ids = new ArrayList<>();
        List<OEDataRow> records = new SalesTeamDB(mContext).getMyTeamMembers();
        for (OEDataRow row: records){
            // Integer ids are compared with equals, not ==, so the current user is found and left
            // out even when the boxed values are different objects.
            if(!row.getInt("id").equals(OEUser.current(mContext).getUserId())) {
                ids.add(row.getInt("id"));
            }
        }
        return ids;
    }

    public List<Integer> getPartnerIDs(Context context) throws Exception {
        List<Integer> ids = new ArrayList<>();
        List<OEDataRow> records = new SalesTeamDB(context).getMyTeamMembers();
        for (OEDataRow row: records){
            // Only members whose partner_id relation has a value add an id. The team is looked up
            // with the passed context, not mContext.
            if(row.getM2ORecord("partner_id").getValue() != null) {
                ids.add(row.getM2ORecord("partner_id").getID());
            }
        }
        return ids;
    }

}
