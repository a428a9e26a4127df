/*
 * Keeps one local row per sales team and date range in the team_reports table, fills it from the
 * server, and rolls totals up the team tree. FetchTeamReportData asks the server's mobile_reports
 * model for team figures (get_teams_data) and, in batches, member figures (get_teams_user_data).
 * Member figures are stored through MemberReportDB and team figures in this table.
 * updateTeamReportRecursive then starts at the current user's default team and adds each child
 * team's and each member's figures onto the parent row. The order matters: member rows and fresh
 * team rows for the range must be written before the rollup reads them, and each child is finished
 * before its parent reads it.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;
import android.util.Log;

import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.BaseFields;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamReportDB extends OEDatabase {
    /**
     * Context from the constructor, used to build SalesTeamDB for the many-to-one columns and
     * MemberReportDB during the rollup.
     */
    Context mContext;

    public TeamReportDB(Context context) throws Exception {
        super(context);
        mContext = context;
    }

    @Override
    public List<OEColumn> getModelColumns() throws Exception {
        // Defines the team_reports columns. The short names (st, sa, pt, pa, sd, vc, ctc and so
        // on) are the same keys written by FetchTeamReportData and read and rewritten by
        // updateTeamReportRecursive, so renaming one means changing every put and get of it in
        // this class.
        List<OEColumn> cols = new ArrayList<OEColumn>();
        // Both team_id and parent_id point at SalesTeamDB records; the rollup finds a team's
        // children by matching their parent_id to the team's id.
        cols.add(new OEColumn("team_id", "Team Id", BaseFields.manyToOne(new SalesTeamDB(mContext))));
        cols.add(new OEColumn("parent_id", "Team Id", BaseFields.manyToOne(new SalesTeamDB(mContext))));
        cols.add(new OEColumn("start_date", "Start Date", BaseFields.datetime()));
        cols.add(new OEColumn("end_date", "End Date", BaseFields.datetime()));
        cols.add(new OEColumn("st", "Secondary Target", BaseFields.integer()));
        cols.add(new OEColumn("sa", "Secondary Achievement", BaseFields.integer()));
        cols.add(new OEColumn("pt", "Primary Target", BaseFields.integer()));
        cols.add(new OEColumn("pa", "Primary Achievement", BaseFields.integer()));
        cols.add(new OEColumn("sd", "Schedule Days", BaseFields.integer()));
        cols.add(new OEColumn("vc", "Visited Count", BaseFields.integer()));
        cols.add(new OEColumn("ctc", "Child Team Count", BaseFields.integer()));
        cols.add(new OEColumn("bc", "Beat Count", BaseFields.integer()));
        cols.add(new OEColumn("dc", "Distributor Count", BaseFields.integer()));
        cols.add(new OEColumn("tmc", "Total Member Count", BaseFields.integer()));
        cols.add(new OEColumn("nrc", "New Retailer Count", BaseFields.integer()));
        cols.add(new OEColumn("tc", "Retailer Count", BaseFields.integer()));
        cols.add(new OEColumn("gcc", "Green Call Count", BaseFields.integer()));
        cols.add(new OEColumn("present", "present", BaseFields.integer()));
        cols.add(new OEColumn("leave", "leave", BaseFields.integer()));
        cols.add(new OEColumn("absent", "absent", BaseFields.integer()));
        cols.add(new OEColumn("weekly_off", "weekly_off", BaseFields.integer()));
        cols.add(new OEColumn("total_working_days", "total_working_days", BaseFields.integer()));
        cols.add(new OEColumn("src", "Scheduled Retailer Count", BaseFields.integer()));

        cols.add(new OEColumn("pc", "Productive Call", BaseFields.integer()));
        cols.add(new OEColumn("nv", "Not Visited", BaseFields.integer()));
        cols.add(new OEColumn("sq", "Scheduled Qty", BaseFields.integer()));
        cols.add(new OEColumn("uo", "Unsheduled Order", BaseFields.integer()));
        cols.add(new OEColumn("uoq", "Unscheduled Qty", BaseFields.numeric()));
        cols.add(new OEColumn("focus_target", "Focus Target", BaseFields.integer()));
        cols.add(new OEColumn("focus_achieved_value", "Focus Achieved Value", BaseFields.integer()));
        cols.add(new OEColumn("focus_achieved_qty", "Focus Achieved Qty", BaseFields.integer()));
        cols.add(new OEColumn("ruq", "Reporting UOM Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("usruq", "Unscheduled Reporting UOM Quantity", BaseFields.numeric()));
        cols.add(new OEColumn("faruq", "Focus Achieved RUQ", BaseFields.numeric()));
        cols.add(new OEColumn("ftruq", "Focus Target RUQ", BaseFields.numeric()));

        return cols;
    }

    /**
     * Calls get_teams_user_data for one batch described by obj and inserts one MemberReportDB row
     * per returned entry. The start_date and end_date passed separately are stamped on every row,
     * so the rollup's exact date match finds them.
     */
    private void downloadUserData(Context context, String start_date, String end_date, JSONObject obj) throws Exception {
        OdooSyncResponse response = new OdooSyncResponse();
        // If the reply has no result or no userdata array, the method stores nothing and returns
        // without error.
        OdooResult result = new AppScope(context).getServerInstance()
                .callCustomMethod("mobile_reports", "get_teams_user_data", obj, null, null, null, response).get().result;
        MemberReportDB memberReportDB = new MemberReportDB(context);
        if (result != null && result.has("userdata")) {
            JSONArray teams = result.getJSONArray("userdata");
            for (int j = 0; j < teams.length(); j++) {
                JSONObject team = teams.getJSONObject(j);
                // Each entry has its own try, so a missing or malformed field drops only that
                // member's row; the error is logged and the loop moves on.
                try {
                    OEValues values1 = new OEValues();
                    values1.put("member_id", team.getInt("member_id"));
                    values1.put("team_id", team.getInt("sale_team_id"));
                    values1.put("start_date", start_date);
                    values1.put("end_date", end_date);

                    // Secondary achievement arrives as a string and is clamped at zero: "-3.5" is
                    // stored as 0 and "120.0" as 120.0.
                    double levelSecAch = Double.parseDouble(team.getString("sec_ach"));
                    if (levelSecAch > 0) {
                        values1.put("sa", levelSecAch);
                    } else {
                        values1.put("sa", 0);
                    }

                    // Targets and primary achievement are also parsed from strings, while the
                    // remaining counts use getInt or getDouble on the JSON value.
                    values1.put("st", Double.valueOf(team.getString("target_sec")));
                    values1.put("pa", Double.valueOf(team.getString("primary_ach")));
                    values1.put("pt", Double.valueOf(team.getString("target_pri")));
                    values1.put("sd", team.getInt("schedule_days"));
                    values1.put("vc", team.getInt("visited_count"));
                    values1.put("tc", team.getInt("retailer_count"));
                    values1.put("nrc", team.getInt("new_retailer_count"));
                    values1.put("dc", team.getInt("distributor_count"));

                    values1.put("pc", team.getInt("productive_call"));
                    values1.put("src", team.getInt("total_count"));
                    values1.put("nv", team.getInt("not_visited"));

                    values1.put("bc", team.getInt("beat_count"));
                    values1.put("gcc", team.getInt("green_call_count"));

                    values1.put("total_working_days", team.getInt("total_working_days"));
                    values1.put("present", team.getInt("present"));
                    values1.put("leave", team.getInt("leave"));
                    values1.put("weekly_off", team.getInt("weekly_off"));
                    values1.put("absent", team.getInt("absent"));
                    values1.put("sq", team.getInt("sheduled_qty"));
                    values1.put("uo", team.getInt("un_sheduled_order"));
                    values1.put("uoq", team.getDouble("un_sheduled_qty"));
                    values1.put("focus_target", team.getInt("focus_target"));
                    values1.put("focus_achieved_value", team.getInt("focus_value_achieved"));
                    values1.put("focus_achieved_qty", team.getInt("focus_qty_achieved"));
                    values1.put("ruq", team.getDouble("reporting_qty"));
                    values1.put("faruq", team.getDouble("focus_ru_ach_qty"));
                    values1.put("ftruq", team.getDouble("focus_ru_target_qty"));
                    values1.put("usruq", team.getDouble("unscheduled_reporting_qty"));

                    values1.put("mt", team.getDouble("monthly_target"));
                    values1.put("tertiary_target", team.getDouble("tertiary_target"));
                    values1.put("tertiary_ach", team.getDouble("tertiary_ach"));
                    values1.put("secondary_target", team.getDouble("secondary_target"));
                    values1.put("secondary_ach", team.getDouble("secondary_ach"));

                    // The member row is keyed by member_id and team_id (sale_team_id from the
                    // server); the rollup later selects these rows by team_id and date range.
                    memberReportDB.create(values1);
                } catch (Exception ex) {
                    aLog.error(ex.getMessage());
                }
            }
        }
    }


    /**
     * Entry point. teams and users go to the server as team_ids and member_ids along with the date
     * strings. All exceptions are caught and printed, so a failed download leaves the tables as
     * far as it got without telling the caller.
     */
    public void FetchTeamReportData(Context context, String startDate, String endDate, List<Integer> teams, List<Integer> users) {

        try {
            JSONObject obj = new JSONObject();

            obj.put("member_ids", users);
            obj.put("team_ids", teams);
            obj.put("start_date", startDate);
            obj.put("end_date", endDate);
            SalesTeamDB salesTeamDB = new SalesTeamDB(context);
            new MemberReportDB(context);

            OdooSyncResponse response = new OdooSyncResponse();
            OdooResult result = new AppScope(context).getServerInstance()
                    .callCustomMethod("mobile_reports", "get_teams_data", obj, null, null, null, response).get().result;

            // Clears member rows for exactly this date range before the batches insert new ones,
            // so fetching the same range again does not duplicate members. Only rows whose
            // start_date and end_date strings match exactly are removed.
            String delSQL = "Delete from member_reports where start_date = '" + startDate + "' and end_date = '" + endDate + "'";
            ExecuteQuery(delSQL);


            // count decides when a batch is sent. Since the check comes before the increment, 120
            // members give calls for members 1 to 51, 52 to 101, and then the leftover 102 to 120
            // after the loop.
            int count =0;
            //getting user report in batches
            JSONObject userObj = new JSONObject();
            List<Integer> filteredMembers = new ArrayList<>();
            for (Integer member : users) {
                filteredMembers.add(member);
                // Each batch request repeats the full team list and date range; only member_ids
                // changes.
                if(count == 50){
                    userObj = new JSONObject();
                    userObj.put("member_ids", filteredMembers);
                    userObj.put("team_ids", teams);
                    userObj.put("start_date", startDate);
                    userObj.put("end_date", endDate);
                    downloadUserData(context,startDate,endDate,userObj);
                    count =0;
                    filteredMembers = new ArrayList<>();
                }
                count++;
            }
            // Sends whatever is left after the loop. With an empty users list count stays at 0 and
            // no member request is made.
            if(count > 0){
                userObj = new JSONObject();
                userObj.put("member_ids", filteredMembers);
                userObj.put("team_ids", teams);
                userObj.put("start_date", startDate);
                userObj.put("end_date", endDate);
                downloadUserData(context,startDate,endDate,userObj);
                filteredMembers = new ArrayList<>();
            }

            // Team rows for the range are replaced only when the reply has teamdata; otherwise the
            // old team_reports rows stay as they were, next to the freshly downloaded member rows.
            if (result != null && result.has("teamdata")) {
                try {
                    JSONArray jsonObject = result.getJSONArray("teamdata");
                    ExecuteQuery("Delete from team_reports where start_date = '" + startDate + "' and end_date = '" + endDate + "'");

                    for (int i = 0; i < jsonObject.length(); i++) {
                        JSONObject object = jsonObject.getJSONObject(i);
                        try {
                                // A team must exist in the local SalesTeamDB to get a row here.
                                // Unknown team ids are only logged, so they and anything reached
                                // only through them drop out of the rollup.
                                OEDataRow row = salesTeamDB.select(object.getInt("team_id"));
                                if(row != null){
                                    OEValues values = new OEValues();
                                    values.put("team_id",object.getInt("team_id"));
                                    try {
                                        // parent_id comes from the local sales team record, not
                                        // the server reply, and is 0 when the team has no parent.
                                        // This is the link updateTeamReportRecursive follows.
                                        if (row.hasField("parent_id")) {
                                            values.put("parent_id",row.getM2ORecord("parent_id").getID());
                                        } else {
                                            values.put("parent_id",0);
                                        }
                                        values.put("start_date",startDate);
                                        values.put("end_date",endDate);
                                        // Only st, pa, pt, nrc and gcc come from the server for a
                                        // team. Every other figure starts at zero so that after
                                        // the rollup it holds the sum of the team's members and
                                        // child teams.
                                        values.put("sa",0);
                                        values.put("st",Double.valueOf(object.getString("sec_target")));
                                        values.put("pa",Double.valueOf(object.getString("primary_ach")));
                                        values.put("pt",Double.valueOf(object.getString("pri_target")));
                                        values.put("sd",0);
                                        values.put("vc",0);
                                        values.put("ctc",0);
                                        values.put("dc",0);
                                        values.put("bc",0);
                                        values.put("tmc",0);
                                        values.put("tc",0);
                                        // nrc is the team's own server value; the rollup later
                                        // adds its child teams' nrc to it.
                                        values.put("nrc",object.getInt("new_retailer_count"));

                                        // gcc is the only team figure the rollup never changes, so
                                        // it stays at the server value.
                                        values.put("gcc", object.getInt("green_call_count"));
                                        values.put("total_working_days", 0);
                                        values.put("present", 0);
                                        values.put("leave", 0);
                                        values.put("weekly_off", 0);
                                        values.put("absent", 0);
                                        values.put("sq", 0);
                                        values.put("uo", 0);
                                        values.put("uoq", 0);

                                        values.put("pc", 0);
                                        values.put("src", 0);
                                        values.put("nv", 0);
                                        values.put("focus_target", 0);
                                        values.put("focus_achieved_value", 0);
                                        values.put("focus_achieved_qty", 0);
                                        values.put("ruq", 0);
                                        values.put("usruq", 0);
                                        values.put("faruq", 0);
                                        values.put("ftruq" , 0);
                                        // Inserted through the inherited create, so the row goes
                                        // into team_reports for this model.
                                        create(values);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        aLog.error(ex.getMessage());
                                    }
                                }else{
                                    Log.d("missing_team","Team data missing for - "+object.getInt("team_id"));
                                }


                        } catch (Exception ex) {
                            ex.printStackTrace();
                            aLog.error(ex.getMessage());
                        }
                    }


                    // now calculation

                    OEUser user = OEUser.current(context);
                    // The rollup covers only the subtree under the current user's default team;
                    // team rows outside it keep their initial values.
                    Integer teamId = user.getDefaultTeam();
                    updateTeamReportRecursive(teamId, startDate, endDate);
                    Log.d("team_calulate","Team data calculation completed");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Rolls up one team for the date range. It first finishes every direct child team (rows whose
     * parent_id is team_id), then adds in member rows whose team_id matches, and writes the totals
     * back onto the team's own row. Each call assumes the team's row still holds the values
     * written by FetchTeamReportData, because figures are added onto what is stored.
     */
    private void updateTeamReportRecursive(Integer team_id,String startDate ,String endDate) {
        try {
            double team_sec_target = 0;
            double team_sec_achievement =0;
            double team_sec_pri_target = 0;
            double team_sec_primary_ach = 0;
            double team_sec_uoq = 0;
            double team_sec_ruq = 0;
            double team_sec_faruq = 0;
            double team_sec_ftruq = 0;
            double team_sec_usruq = 0;


            // Counts child teams at every depth, not only direct children.
            int team_sec_child_team = 0;



            int team_sec_sd = 0;
            int team_sec_vc = 0;
            int team_sec_dc = 0;
            int team_sec_bc = 0;
            int team_sec_tmc = 0;
            int team_sec_pc = 0;
            int team_sec_src = 0;
            int team_sec_nv =0;
            int team_sec_sq = 0;
            int team_sec_uo = 0;
            int team_sec_wd =0;
            int team_sec_abs = 0;
            int team_sec_lev = 0;
            int team_sec_wo = 0;
            int team_sec_pres = 0;
            int team_sec_ft = 0;
            int team_sec_fv = 0;
            int team_sec_fq = 0;



            int team_sec_nrc =0;
            int team_sec_tc = 0;
            // aggregate child team reports, updating each child recursively first
            boolean team_info_fetched = false;
            boolean member_info_fetched = false;
            // Dates are matched as exact strings, so they must be in the same format used when the
            // rows were inserted.
            List<OEDataRow> rows = selectRaw("start_date = '"+startDate+"' and end_date = '"+endDate+"' and parent_id="+team_id );
            if(rows != null && rows.size() > 0) {

                for (OEDataRow row : rows) {
                    try {
                        if (row.hasField("team_id")) {
                            // The child is updated before it is read, so the values added to this
                            // team already include the child's own subtree.
                            updateTeamReportRecursive(row.getM2ORecord("team_id").getID(), startDate, endDate);

                            // Re-reads the child row by id, because the recursive call changed the
                            // stored record and the row in hand still holds its values from before
                            // the call.
                            row = select(row.getInt("id"));
                        }

                        // From child teams, both targets (st, pt) and achievements (sa, pa) are
                        // added, along with nrc; members contribute no targets, no pa and no nrc.
                        team_sec_achievement = team_sec_achievement + Double.valueOf(row.getDouble("sa"));
                        team_sec_target = team_sec_target + Double.valueOf(row.getDouble("st"));
                        team_sec_primary_ach = team_sec_primary_ach + Double.valueOf(row.getDouble("pa"));
                        team_sec_pri_target = team_sec_pri_target + Double.valueOf(row.getDouble("pt"));

                        team_sec_sd = team_sec_sd + row.getInt("sd");
                        team_sec_vc = team_sec_vc + row.getInt("vc");
                        team_sec_child_team = team_sec_child_team + row.getInt("ctc");
                        team_sec_dc = team_sec_dc + row.getInt("dc");
                        team_sec_bc = team_sec_bc + row.getInt("bc");
                        team_sec_tmc = team_sec_tmc + row.getInt("tmc");
                        team_sec_pc = team_sec_pc + row.getInt("pc");
                        team_sec_src = team_sec_src + row.getInt("src");
                        team_sec_nv = team_sec_nv + row.getInt("nv");
                        team_sec_sq = team_sec_sq + row.getInt("sq");
                        team_sec_uo = team_sec_uo + row.getInt("uo");
                        team_sec_uoq = team_sec_uoq + row.getDouble("uoq");
                        team_sec_wd = team_sec_wd + row.getInt("total_working_days");
                        team_sec_abs = team_sec_abs + row.getInt("absent");

                        team_sec_lev = team_sec_lev + row.getInt("leave");
                        team_sec_wo = team_sec_wo + row.getInt("weekly_off");
                        team_sec_pres = team_sec_pres + row.getInt("present");
                        team_sec_ft = team_sec_ft + row.getInt("focus_target");
                        team_sec_fv = team_sec_fv + row.getInt("focus_achieved_value");
                        team_sec_fq = team_sec_fq + row.getInt("focus_achieved_qty");

                        team_sec_ruq = team_sec_ruq + row.getDouble("ruq");
                        team_sec_nrc = team_sec_nrc + row.getInt("nrc");
                        team_sec_tc = team_sec_tc + row.getInt("tc");
                        team_sec_usruq = team_sec_usruq + row.getDouble("usruq");
                        team_sec_faruq = team_sec_faruq + row.getDouble("faruq");
                        team_sec_ftruq = team_sec_ftruq + row.getDouble("ftruq");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Adds the number of direct children to the children's own ctc totals. Example: A
                // has children B and C, and B has child D. D gets 0, B gets 0 + 1 = 1, and A gets
                // 1 + 0 + 2 = 3.
                team_sec_child_team = team_sec_child_team + rows.size();
                team_info_fetched = true;

            }

            // Uses the stored context because this method takes no context parameter.
            MemberReportDB memberReportDB = new MemberReportDB(mContext);

            // Member rows are matched on team_id and the exact date strings, the same values
            // downloadUserData stamped on them.
            List<OEDataRow> member_rows = memberReportDB.selectRaw("start_date = '"+startDate+"' and end_date = '"+endDate+"' and team_id="+team_id );
            if(member_rows != null && member_rows.size() > 0) {

                for (OEDataRow row : member_rows) {

                    // Each member adds secondary achievement and the activity, attendance, focus
                    // and quantity figures; gcc is not read from members.
                    team_sec_achievement = team_sec_achievement + Double.valueOf(row.getDouble("sa"));
                    team_sec_sd = team_sec_sd + row.getInt("sd");
                    team_sec_dc = team_sec_dc + row.getInt("dc");
                    team_sec_bc = team_sec_bc + row.getInt("bc");
                    team_sec_vc = team_sec_vc + row.getInt("vc");
                    team_sec_tc = team_sec_tc + row.getInt("tc");
                    team_sec_pc = team_sec_pc + row.getInt("pc");
                    team_sec_src = team_sec_src + row.getInt("src");
                    team_sec_nv = team_sec_nv + row.getInt("nv");
                    team_sec_sq = team_sec_sq + row.getInt("sq");
                    team_sec_uo = team_sec_uo + row.getInt("uo");
                    team_sec_uoq = team_sec_uoq + row.getDouble("uoq");
                    team_sec_wd = team_sec_wd + row.getInt("total_working_days");
                    team_sec_abs = team_sec_abs + row.getInt("absent");
                    team_sec_pres = team_sec_pres + row.getInt("present");
                    team_sec_lev = team_sec_lev + row.getInt("leave");
                    team_sec_wo = team_sec_wo + row.getInt("weekly_off");
                    team_sec_ft = team_sec_ft + row.getInt("focus_target");
                    team_sec_fv = team_sec_fv + row.getInt("focus_achieved_value");
                    team_sec_fq = team_sec_fq + row.getInt("focus_achieved_qty");
                    team_sec_ruq = team_sec_ruq + row.getDouble("ruq");
                    team_sec_usruq = team_sec_usruq + row.getDouble("usruq");
                    team_sec_faruq = team_sec_faruq + row.getDouble("faruq");
                    team_sec_ftruq = team_sec_ftruq + row.getDouble("ftruq");

                }

                // tmc counts members at every depth: each child's tmc, which already includes its
                // own subtree, plus this team's member rows. For example, two members here and a
                // child with tmc 3 give 5.
                team_sec_tmc = team_sec_tmc + member_rows.size();
                member_info_fetched = true;
            }

            // A team with no child rows and no member rows is left exactly as downloaded.
            if(team_info_fetched || member_info_fetched ) {
                List<OEDataRow> team_sec_rows = selectRaw("start_date = '"+startDate+"' and end_date = '"+endDate+"' and team_id="+team_id );

                // If the team has no row of its own for the range, the totals are computed but
                // never written.
                if (team_sec_rows.size() > 0) {
                    OEDataRow row = team_sec_rows.get(0);
                    OEValues values = new OEValues();

                    // sa, st, pa, pt, sd, vc, ctc, dc, bc, tmc, tc, nrc and the four RUQ figures
                    // are added onto the stored values. Working days, attendance, sq, uo, uoq, pc,
                    // src, nv and the focus counts replace them; those start at zero for teams, so
                    // the result is the same on the first pass.
                    values.put("sa", Double.parseDouble(row.getString("sa")) + team_sec_achievement);
                    values.put("st", Double.valueOf(row.getString("st")) + team_sec_target);
                    values.put("pa", Double.valueOf(row.getString("pa")) + team_sec_primary_ach);
                    values.put("pt", Double.valueOf(row.getString("pt")) + team_sec_pri_target);
                    values.put("sd", row.getInt("sd") + team_sec_sd);
                    values.put("vc", row.getInt("vc") + team_sec_vc);
                    values.put("ctc", row.getInt("ctc") + team_sec_child_team);
                    values.put("dc", row.getInt("dc") + team_sec_dc);
                    values.put("bc", row.getInt("bc") + team_sec_bc);
                    values.put("tmc", row.getInt("tmc") + team_sec_tmc);
                    values.put("tc", row.getInt("tc") + team_sec_tc);
                    values.put("nrc", row.getInt("nrc") + team_sec_nrc);
                    // Adding zero keeps the team's own green call count unchanged.
                    values.put("gcc", row.getInt("gcc") + 0);
                    values.put("total_working_days", team_sec_wd);
                    values.put("present", team_sec_pres);
                    values.put("leave", team_sec_lev);
                    values.put("weekly_off", team_sec_wo);
                    values.put("absent", team_sec_abs);
                    values.put("sq", team_sec_sq);
                    values.put("uo", team_sec_uo);
                    values.put("uoq", team_sec_uoq);
                    values.put("pc", team_sec_pc);
                    values.put("src", team_sec_src);
                    values.put("nv", team_sec_nv);
                    values.put("focus_target", team_sec_ft);
                    values.put("focus_achieved_value", team_sec_fv);
                    values.put("focus_achieved_qty", team_sec_fq);
                    values.put("ruq", row.getDouble("ruq") + team_sec_ruq);
                    values.put("usruq", row.getDouble("usruq") + team_sec_usruq);
                    values.put("faruq", row.getDouble("faruq") + team_sec_faruq);
                    values.put("ftruq", row.getDouble("ftruq") + team_sec_ftruq);
                    // Updates the existing row by its id instead of inserting a second row for the
                    // same team and range.
                    update(values, row.getInt("id"));

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            aLog.error(ex.getMessage());
        }

    }

    /**
     * Report rows are grouped by team_id by default.
     */
    @Override
    public String DefaultGroupKey() {
        return "team_id";
    }

    @Override
    public String getModelName() {
        // Server model name; the figures themselves come from the mobile_reports custom methods.
        return "team.reports";
    }

    @Override
    public String getTableName() {
        // Must stay the same as the table name used in the raw delete SQL in FetchTeamReportData.
        return "team_reports";
    }

}
