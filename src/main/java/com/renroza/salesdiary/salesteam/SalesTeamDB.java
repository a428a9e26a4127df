/*
 * Local store for the crm.team model. It declares the synced columns, pulls teams, their member
 * users and related records from the server, and answers questions about the current user's team
 * tree from the local table. Team-lead checks and tree walks read only local rows, so
 * SyncSalesTeamMembers must have filled the table before getMyTeams, getChildTeams or the member
 * queries return anything useful. The tree is followed through parent_id, level by level. Users
 * are tied to teams through their sale_team_id column in ResUsersDB. Member lookups fall back to
 * the current user's own row when module_manage_team is not installed or the user leads no team.
 */
package com.renroza.salesdiary.salesteam;

import android.content.Context;

import com.renroza.salesdiary.homedashboard.team.TeamReportDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;

import in.renroza.base.callbacks.BaseSyncHandleCallBack;
import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.ODomain;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.List;


public class SalesTeamDB extends OEDatabase {
    /**
     * Assigned only after super(context) returns, so it is still null for anything the superclass
     * constructor runs. It is used to build the related stores and to read the current user and
     * module settings.
     */
    Context mContext = null;

    public SalesTeamDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public boolean IsMaster() {
        return true;
    }

    @Override
    public String getModelName() {
        return "crm.team";
    }

    @Override
    public String getTableName() {
        return "crm_team";
    }

    /**
     * parent_id points back at this same model, so each call builds a fresh SalesTeamDB for it.
     * member_ids is the inverse of sale_team_id on the users table, the column the member queries
     * below filter on.
     */
    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        List<OEColumn> cols = new ArrayList<OEColumn>();
        cols.add(new OEColumn("name", "Name", BaseFields.varchar(50)));
        cols.add(new OEColumn("active", "Active", BaseFields.bool(true)));
        cols.add(new OEColumn("code", "Code", BaseFields.varchar(50)));
        cols.add(new OEColumn("user_id", "Sales Officer", BaseFields.manyToOne(new ResUsersDB(mContext))));
        cols.add(new OEColumn("member_ids", "Members", BaseFields.oneToMany(new ResUsersDB(mContext), "sale_team_id")));
        cols.add(new OEColumn("parent_id", "Parent", BaseFields.manyToOne(new SalesTeamDB(mContext)), 512));
        cols.add(new OEColumn("level_id", "Level", BaseFields.manyToOne(new TeamLevelDB(mContext))));
        cols.add(new OEColumn("ctc", "Child Team Count", BaseFields.integer(), 1));
        cols.add(new OEColumn("bc", "Beat Count", BaseFields.integer(), 1));
        cols.add(new OEColumn("dc", "Distributor Count", BaseFields.integer(), 1));
        cols.add(new OEColumn("tmc", "Total Member Count", BaseFields.integer(), 1));
        return cols;
    }

    /**
     * Syncs one team, or with team_id 0 the teams the current user leads or has as default. For
     * team leads it then walks down to child teams, refreshes member users, optionally fetches
     * today's team report, and pulls the parent team and its manager. Errors inside the main try
     * are only printed. The final pull of the default team runs regardless, and exceptions from it
     * or from OEUser.current reach the caller.
     */
    public void SyncSalesTeamMembers(final int team_id, Boolean isNecessary) throws Exception {
        final OEUser user = OEUser.current(mContext);
        try {
            ODomain domainmain = new ODomain();
            ODomain domain = new ODomain();
            // Only active teams match. A positive team_id narrows the pull to that one team;
            // otherwise the user condition and the default-team condition are joined through an
            // "or" sub-domain.
            domain.add("active", "=", true);
            if (team_id > 0) {
                domain.add("id", "=", team_id);
            } else {
                ODomain odmain = new ODomain();
                odmain.add("user_id", "=", user.getUserId());
                odmain.add("id", "=", user.getDefaultTeam());
                domain.add("", "or", odmain);
            }
            // Captured so the anonymous callbacks can clear this store's table.
            final SalesTeamDB odb = this;
            getOEInstance().PullFromServer(domain, true, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    if (result != null) {
                        // Only a full sync (no team id) clears the local teams
                        if (team_id == 0)
                            odb.RemoveAllData();
                    }
                    return true;
                }
            });

            // Check For Module Installed and User is a Lead or Not
            if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                if (CheckisTeamLead(user.getUserId())) {
                    List<OEDataRow> dataRows = select();
                    String tIds = "";
                    if (dataRows.size() > 0) {
                        // Each pass pulls the children of the teams found in the previous pass,
                        // then selects local rows whose ids are not yet in tIds, which are the
                        // children just stored. tIds keeps growing across passes, while tmpIds
                        // holds only the current level. Example: local teams 5 and 7 bring in
                        // child 9. The next select returns only 9, its pull brings nothing new,
                        // and "id not in(5,7,9)" comes back empty, so the loop stops.
                        while (dataRows.size() > 0) {
                            //Always new Set of parent ids
                            List<Object> tmpIds = new ArrayList<>();
                            for (OEDataRow row : dataRows) {
                                if (tIds.equalsIgnoreCase("")) {
                                    tIds = "" + row.getInt("id");
                                } else {
                                    tIds = tIds + "," + row.getInt("id");
                                }
                                tmpIds.add(row.getInt("id"));
                            }
                            if (tmpIds.size() > 0) {
                                ODomain TeamDomain = new ODomain();
                                TeamDomain.add("parent_id", "in", tmpIds);
                                getOEInstance().PullFromServer(TeamDomain, true);
                            }
                            if (!tIds.equalsIgnoreCase(""))
                                dataRows = selectRaw("id not in(" + tIds + ")");
                        }
                    }
                    else {
                        // No teams stored locally: fetch the user's default team
                        try {
                            // A default team id of 0 skips this pull, leaving the local table
                            // empty here.
                            if (user.getDefaultTeam() != 0) {
                                ODomain sp = new ODomain();
                                sp.add("id", "=", user.getDefaultTeam());
                                getOEInstance().PullFromServer(sp, false, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) {
                                        if (result != null) {
                                            odb.RemoveAllData();
                                        }
                                        return true;
                                    }
                                });
                            }
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                    // Runs after the team pulls above so that getMyTeam_ids sees the child teams
                    // just stored.
                    PullTeamMembers();
                    // Only adds the report fetch; the sync service passes false here.
                    if(isNecessary) {
                        // Team ids cover the whole subtree under every team the user leads, and
                        // user ids cover the active members of those teams, both read from the
                        // rows refreshed above.
                        List<OEDataRow> teamData = getMyTeams();
                        List<Integer> team_ids = new ArrayList();
                        List<Integer> user_ids = new ArrayList();

                        List<OEDataRow> teamMemberData = getMyTeamActiveMembers();
                        for (OEDataRow member : teamMemberData) {
                            int mid = member.getInt("id");
                            user_ids.add(mid);
                        }
                        for (OEDataRow team : teamData) {
                            int tid = team.getInt("id");
                            team_ids.add(tid);
                        }
                        // Today's local date, e.g. "2026-03-07". The same string is passed as
                        // both from and to, so the report covers the current day only.
                        String fromDate = OEDate.getLocalDay();
                        TeamReportDB teamReportDB = new TeamReportDB(mContext);
                        teamReportDB.FetchTeamReportData(mContext, fromDate, fromDate, team_ids, user_ids);
                    }
                    // Sync the parent team and its manager
                    OEDataRow teamInfo = select(user.getDefaultTeam());
                    // The parent team is pulled by id and then read back from the local table, so
                    // the pull must come before the second select.
                    if (teamInfo.hasField("parent_id")) {
                        ODomain odDomain = new ODomain();
                        odDomain.add("id", "=", teamInfo.getM2ORecord("parent_id").getID());
                        getOEInstance().PullFromServer(odDomain, false, new BaseSyncHandleCallBack() {
                            @Override
                            public boolean SyncHandleCallBack(OdooResult result) {
                                return true;
                            }
                        });

                        OEDataRow parentTeamInfo = select(teamInfo.getM2ORecord("parent_id").getID());
                        if (parentTeamInfo.hasField("user_id")) {
                            try {
                                int manager_id = parentTeamInfo.getM2ORecord("user_id").getID();
                                ResUsersDB resusersDB = new ResUsersDB(mContext);
                                ODomain rp = new ODomain();
                                rp.add("id", "=", manager_id);
                                resusersDB.getOEInstance().PullFromServer(rp, false, new BaseSyncHandleCallBack() {
                                    @Override
                                    public boolean SyncHandleCallBack(OdooResult result) {
                                        return true;
                                    }
                                });
                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the default team is pulled even when the steps above fail.
        // Unlike the first pull, no callback clears the table here.
        ODomain sp = new ODomain();
        sp.add("id", "=", user.getDefaultTeam());
        getOEInstance().PullFromServer(sp, false);
    }

    /**
     * Pulls users whose sale_team_id is one of the current user's teams into ResUsersDB. The
     * callback clears the local users table whenever the server answers with a non-null result.
     * Failures are printed rather than thrown, so SyncSalesTeamMembers carries on.
     */
    private void PullTeamMembers() {
        try
        {
            final ResUsersDB resusersDB = new ResUsersDB(mContext);
            ODomain ctd = new ODomain();
            ctd.add("sale_team_id", "in", getMyTeam_ids());
            resusersDB.getOEInstance().PullFromServer(ctd, false, new BaseSyncHandleCallBack() {
                @Override
                public boolean SyncHandleCallBack(OdooResult result) {
                    if (result != null) {
                        resusersDB.RemoveAllData();
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any locally stored team has crm_team_user_id as its user_id. It returns
     * false when the module is missing, no row matches or the lookup fails. The Integer argument
     * is unboxed for ==, so values are compared. A row whose user_id cannot be read prints its
     * exception and is skipped.
     */
    public Boolean CheckisTeamLead(Integer crm_team_user_id) {
        Boolean is_team_lead = false;
        try {
            if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                List<OEDataRow> dataRow = select();
                for (OEDataRow row : dataRow) {
                    try {
                        int user_id = row.getM2ORecord("user_id").getID();
                        if (crm_team_user_id == user_id) {
                            is_team_lead = true;
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return is_team_lead;

    }

    /**
     * A team lead gets every user, active or not, whose sale_team_id is in the lead's team
     * subtree. Anyone else gets a list holding only their own user row. An exception leaves the
     * empty list or whatever was assigned before it.
     */
    public List<OEDataRow> getMyTeamMembers() {
        List<OEDataRow> activeusers = new ArrayList<>();
        try {
            OEUser user = OEUser.current(mContext);
            if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                if (CheckisTeamLead(user.getUserId())) {
                    List<OEDataRow> TeamData = getMyTeams();
                    String teamIds = "";
                    // Builds the comma-separated id list for the IN clause; for example, teams 3,
                    // 4 and 8 give "3,4,8".
                    for (OEDataRow team : TeamData) {
                        if (teamIds.equalsIgnoreCase(""))
                            teamIds = "" + team.getInt("id");
                        else
                            teamIds = teamIds + "," + team.getInt("id");

                    }
                    ResUsersDB resusersDB = new ResUsersDB(mContext);
                    activeusers = resusersDB.selectRaw("sale_team_id IN (" + teamIds + ")");
                } else {
                    ResUsersDB resusersDB = new ResUsersDB(mContext);
                    activeusers = resusersDB.selectRaw("id=" + user.getUserId());
                }
            } else {
                ResUsersDB resusersDB = new ResUsersDB(mContext);
                activeusers = resusersDB.selectRaw("id=" + user.getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeusers;
    }

    /**
     * Same branching as getMyTeamMembers, but keeps only users whose active column equals the text
     * 'true'. Teams are read through a second SalesTeamDB instance rather than this one.
     */
    public List<OEDataRow> getMyTeamActiveMembers() {
        List<OEDataRow> activeusers = new ArrayList<>();
        try {
            OEUser user = OEUser.current(mContext);
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                if (salesTeamDB.CheckisTeamLead(user.getUserId())) {
                    List<OEDataRow> TeamData = salesTeamDB.getMyTeams();
                    String teamIds = "";
                    for (OEDataRow team : TeamData) {
                        if (teamIds.equalsIgnoreCase(""))
                            teamIds = "" + team.getInt("id");
                        else
                            teamIds = teamIds + "," + team.getInt("id");

                    }
                    ResUsersDB resusersDB = new ResUsersDB(mContext);
                    activeusers = resusersDB.selectRaw(" active = 'true' AND sale_team_id IN (" + teamIds + ")");
                } else {
                    ResUsersDB resusersDB = new ResUsersDB(mContext);
                    activeusers = resusersDB.selectRaw(" active = 'true' AND id=" + user.getUserId());
                }
            } else {
                ResUsersDB resusersDB = new ResUsersDB(mContext);
                activeusers = resusersDB.selectRaw(" active = 'true' AND id=" + user.getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeusers;
    }

    /**
     * In the lead branch, active team members are further narrowed to those whose name or email
     * contains searchText. The fallback branches ignore searchText and return the current user's
     * active row.
     */
    public List<OEDataRow> getFilteredMyTeamActiveMembers(String searchText) {
        List<OEDataRow> activeusers = new ArrayList<>();
        try {
            OEUser user = OEUser.current(mContext);
            SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
            if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                if (salesTeamDB.CheckisTeamLead(user.getUserId())) {
                    List<OEDataRow> TeamData = salesTeamDB.getMyTeams();
                    String teamIds = "";
                    for (OEDataRow team : TeamData) {
                        if (teamIds.equalsIgnoreCase(""))
                            teamIds = "" + team.getInt("id");
                        else
                            teamIds = teamIds + "," + team.getInt("id");

                    }
                    // Escape quotes so the search text stays inside the SQL string literal
                    String safeText = searchText == null ? null : searchText.replace("'", "''");
                    ResUsersDB resusersDB = new ResUsersDB(mContext);
                    // Example: a search for a'b becomes LIKE '%a''b%' on both name and email.
                    activeusers = resusersDB.selectRaw(" active = 'true' AND sale_team_id IN (" + teamIds +
                            ") AND (user_name LIKE '%" + safeText + "%' OR user_email LIKE '%" + safeText + "%')");
                } else {
                    ResUsersDB resusersDB = new ResUsersDB(mContext);
                    activeusers = resusersDB.selectRaw(" active = 'true' AND id=" + user.getUserId());
                }
            } else {
                ResUsersDB resusersDB = new ResUsersDB(mContext);
                activeusers = resusersDB.selectRaw(" active = 'true' AND id=" + user.getUserId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activeusers;
    }

    /**
     * Returns active users whose sale_team_id is in the subtree rooted at defaultTeamId, the root
     * included. It takes on getChildTeams' module and team-lead checks, and it throws rather than
     * catching.
     */
    public List<OEDataRow>  getChildTeamMembers(int defaultTeamId) throws Exception {
        List<OEDataRow> ChildTeams = getChildTeams(defaultTeamId);
        String ct_team_ids = "";
        for (OEDataRow children : ChildTeams) {
            if (ct_team_ids.equalsIgnoreCase(""))
                ct_team_ids = "" + children.getInt("id");
            else
                ct_team_ids = ct_team_ids + "," + children.getInt("id");
        }
        ResUsersDB resusersDB = new ResUsersDB(mContext);
        return resusersDB.selectRaw(" active = 'true' AND sale_team_id IN (" + ct_team_ids + ")");
    }

    /**
     * Collects active users tied to the selected user's team. The first pass adds the active
     * leaders of every active team in that team's subtree; the second adds the active direct
     * members of the team itself. Both passes skip the selected user. A user row without
     * sale_team_id is treated as team 0.
     */
    public List<OEDataRow> getSelectedUsersTeamMembers(int SelectedUser_id) throws Exception {
        List<OEDataRow> activeusers = new ArrayList<>();
        OEDataRow selectuser_team_id = new ResUsersDB(mContext).select(SelectedUser_id);
        int defaultTeamId = 0;
        if (selectuser_team_id.hasField("sale_team_id"))
            defaultTeamId = selectuser_team_id.getInt("sale_team_id");

        List<OEDataRow> ChildTeams = getChildTeams(defaultTeamId);
        for (OEDataRow children : ChildTeams) {
            if (children.hasField("active") && children.getBoolean("active") && children.hasField("user_id") && children.getM2ORecord("user_id").getID() != SelectedUser_id) {
                // The leader's own user row is read so its active flag can be checked; null rows
                // are skipped.
                OEDataRow ChildUser = new ResUsersDB(mContext).select(children.getM2ORecord("user_id").getID());
                if (ChildUser != null) {
                    if (ChildUser.hasField("active") && ChildUser.getBoolean("active"))
                        activeusers.add(ChildUser);
                }
            }
        }
        ChildTeams.clear();

        // Direct members only; people in child teams are reached through their team leaders in the
        // first pass.
        List<OEDataRow> activeusers_team = new ResUsersDB(mContext).selectRaw("sale_team_id = " + defaultTeamId);
        for (OEDataRow user : activeusers_team) {
            if (user.hasField("id") && user.getInt("id") != SelectedUser_id) {
                OEDataRow ChildUser = new ResUsersDB(mContext).select(user.getInt("id"));
                if (ChildUser != null) {
                    if (ChildUser.hasField("active") && ChildUser.getBoolean("active"))
                        activeusers.add(ChildUser);
                }
            }

        }

        return activeusers;
    }

    /**
     * Returns the team with id defaultTeamId followed by all its descendants, breadth first, from
     * the local table. The list is empty when the module is missing, the current user leads no
     * team, or the id is not stored. Example: team 3 with children 4 and 5, and grandchild 8 under
     * 5, gives the levels [3], [4, 5], [8], so the result is 3, 4, 5, 8. The loop stops at the
     * first level with no children; parent_id links must form no cycle for it to end.
     */
    public List<OEDataRow>  getChildTeams(int defaultTeamId) {

        List<OEDataRow> Teams = new ArrayList<>();
        try {
            if (ModulesConfig.IsInstalled("module_manage_team", mContext)) {
                OEUser user = OEUser.current(mContext);
                if (CheckisTeamLead(user.getUserId())) {
                    List<OEDataRow> TeamData = selectRaw("id=" + defaultTeamId);
                    while (TeamData.size() > 0) {
                        Teams.addAll(TeamData);
                        String tIds = "";
                        for (OEDataRow row : TeamData) {
                            if (tIds.equalsIgnoreCase(""))
                                tIds = "" + row.getInt("id");
                            else
                                tIds = tIds + "," + row.getInt("id");
                        }
                        TeamData = selectRaw("parent_id in (" + tIds + ")");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Teams;
    }

    /**
     * For every local team whose user_id is the current user, appends that team's full subtree
     * from getChildTeams.
     */
    public List<OEDataRow> getMyTeams() {
        List<OEDataRow> Teams = new ArrayList<>();
        OEUser user = OEUser.current(mContext);
        List<OEDataRow> TeamData = selectRaw("user_id =" + user.getUserId());
        if (TeamData.size() > 0) {
            for (OEDataRow row : TeamData) {
                 Teams.addAll(getChildTeams(row.getInt("id")));
            }
        }
        return Teams;
    }

    /**
     * The teams from getMyTeams turned into the id list, through getSyncedIds, that
     * PullTeamMembers filters sale_team_id on.
     */
    public List<Object> getMyTeam_ids() {
        return OEDatabase.getSyncedIds(getMyTeams());
    }
}
