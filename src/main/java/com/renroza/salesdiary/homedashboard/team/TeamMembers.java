/*
 * Shows the sales-team members of one team and their report figures for one date range, as a
 * fragment. onCreateView copies the team id, dates, frequency and heading from the fragment
 * arguments into fields and sets the screen title from the team record. It then calls loadData,
 * which gathers the team's child-team ids and runs one raw SQL join over users, member reports and
 * roles. loadData turns each row into a TeamMembersModel and binds the list to a RecyclerView
 * through MemberAdapter. The extra menu button reads the same fields to open
 * MemberSummaryActivity, so they must be set before it is clicked.
 */
package com.renroza.salesdiary.homedashboard.team;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TeamMembers extends BaseFragment {
    View mView;
    private RecyclerView rvTeamMembers;
    /**
     * Rows for the adapter; loadData clears it first so a repeat load does not append a second
     * copy of each member.
     */
    private List<TeamMembersModel> memberCards = new ArrayList<>();
    TextView tvDate;
    /**
     * When getArguments returns null these fields keep their Java defaults, 0 and null, and are
     * passed on unchanged to loadData and the summary screen.
     */
    int team_id;
    String start_date, end_date, frequency;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.team_members, container, false);
        rvTeamMembers = mView.findViewById(R.id.rvTeamMembers);
        tvDate = mView.findViewById(R.id.tvFrequency);
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Only a positive id is accepted; the title falls back to fixed text when the team
                // row or its name field is missing.
                if (bundle.containsKey("team_id") && bundle.getInt("team_id") > 0) {
                    team_id = bundle.getInt("team_id");
                    SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
                    OEDataRow dataRow = salesTeamDB.select(team_id);
                    if (dataRow != null && dataRow.hasField("name")) {
                        scope.main().setTitle(dataRow.getString("name") + " Members");
                    } else
                        scope.main().setTitle("Team Members");
                } else {
                    // A missing or non-positive team_id leaves 0, which is still passed to the
                    // child-team lookup.
                    team_id = 0;
                }
                if (bundle.containsKey("start_date") && !Objects.requireNonNull(bundle.getString("start_date")).equalsIgnoreCase("")) {
                    start_date = bundle.getString("start_date");
                } else {
                    // Absent or empty string arguments become "", so the date fields are non-null
                    // strings for the query and the summary intent.
                    start_date = "";
                }
                if (bundle.containsKey("end_date") && bundle.getString("end_date") != null && !Objects.requireNonNull(bundle.getString("end_date")).equalsIgnoreCase("")) {
                    end_date = bundle.getString("end_date");
                } else {
                    end_date = "";
                }
                if (bundle.containsKey("frequency") && bundle.getString("frequency") != null && !Objects.requireNonNull(bundle.getString("frequency")).equalsIgnoreCase("")) {
                    frequency = bundle.getString("frequency");
                } else {
                    frequency = "";
                }

                // The heading text goes into the tvFrequency view; with no heading the view is set
                // to empty text.
                if (bundle.containsKey("heading") && bundle.getString("heading") != null && !Objects.requireNonNull(bundle.getString("heading")).equalsIgnoreCase("")) {
                    tvDate.setText(bundle.getString("heading"));
                } else {
                    tvDate.setText("");
                }
            }
            // onCreateView runs on the main thread, so this load blocks the UI thread; any
            // exception while reading arguments or loading is printed and the view is still
            // returned.
            loadData(getActivity(), team_id, start_date, end_date, frequency);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the try, so the menu and its extra button are set up even when loading
        // fails.
        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    /**
     * Registers one extra menu entry after initMenuFragment; the click handler reads the fields
     * when clicked, so it sends whatever values onCreateView stored.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("DSR", R.drawable.ic_excel, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                try {
                    Intent ii = new Intent(getActivity(), MemberSummaryActivity.class);
                    ii.putExtra("start_date", start_date);
                    ii.putExtra("end_date", end_date);
                    ii.putExtra("team_id", team_id);
                    ii.putExtra("frequency", frequency);
                    startActivity(ii);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try, so the menu closes whether or not the activity started.
                closeMenuFragment();
            }
        });
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ResUsersDB(context);
    }

    @Override
    protected String setFragmentTitle() {
        return "Members";
    }

    // Doubles single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Null passes through as null; for example O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Fills memberCards from the local database and then always builds a new adapter, even after
     * an exception, so the list shows whatever rows were added before the failure.
     */
    private void loadData(Context ctx, int team_id, String start_date, String end_date, String frequency) {
        try {
            memberCards.clear();
            // comma-separated ids of the child teams
            String childids = "";
            SalesTeamDB salesTeamDB = new SalesTeamDB(getActivity());
            List<OEDataRow> submenus = salesTeamDB.getChildTeams(team_id);
            // Child teams with ids 4, 7 and 9 give "4,7,9"; only the first id is added without a
            // leading comma.
            for (int i = 0; i < submenus.size(); i++) {
                if (i == 0)
                    childids = childids + submenus.get(i).getInt("id");
                else
                    childids = childids + "," + submenus.get(i).getInt("id");
            }
            // Keeps users of the child teams whose active column holds the text 'true' and whose
            // report row matches both dates exactly as text; the dates are escaped, while the ids
            // come from getInt. Columns are read below by position, so adding or reordering a
            // selected column shifts every later index.
            String query = "SELECT u.user_name,u.mobilenumber, mr.tc, mr.dc, mr.bc, mr.nrc, mr.st, mr.sa, mr.pt, mr.pa, " +
                    "mr.sd, mr.vc, r.name, mr.member_id, mr.tc, mr.gcc, mr.present, mr.leave, mr.absent, " +
                    "mr.weekly_off, mr.total_working_days, u.user_datas, mr.src, mr.pc, mr.nv, mr.focus_target, mr.focus_achieved_value, " +
                    "mr.focus_achieved_qty, mr.sq, mr.uo, mr.uoq, mr.ruq, mr.usruq, mr.faruq, mr.ftruq, mr.mt, u.attendace_lat, u.attendace_long, mr.tertiary_target, mr.tertiary_ach , mr.secondary_target  FROM res_users AS u LEFT JOIN member_reports AS mr ON mr.member_id = u.id LEFT JOIN res_role AS r ON u.role_id = r.id WHERE u.sale_team_id in (" + childids + ") and u.active = 'true' and mr.start_date = '" + escapeSql(start_date) + "' and mr.end_date = '" + escapeSql(end_date) + "'";
            ResUsersDB resUsersDB = new ResUsersDB(ctx);
            Cursor cursor = resUsersDB.RawQuery(query);
            // The finally block closes the cursor even if reading a row throws.
            try {
            // An empty result hides the list; the adapter below is still set, with an empty list.
            if (cursor.getCount() > 0) {
                rvTeamMembers.setVisibility(View.VISIBLE);
                if (cursor.moveToFirst()) {
                    do {
                        String user_name = cursor.getString(0);
                        String mobilenumber = cursor.getString(1);
                        int tc = cursor.getInt(2);
                        int dc = cursor.getInt(3);
                        int bc = cursor.getInt(4);
                        int nrc = cursor.getInt(5);
                        int st = cursor.getInt(6);
                        int sa = cursor.getInt(7);
                        int pt = cursor.getInt(8);
                        int pa = cursor.getInt(9);
                        int sd = cursor.getInt(10);
                        int vc = cursor.getInt(11);
                        String rolename = cursor.getString(12);
                        int memberid = cursor.getInt(13);
                        int total_outlets = cursor.getInt(14);
                        int gcc = cursor.getInt(15);
                        int present = cursor.getInt(16);
                        int leave = cursor.getInt(17);
                        int absent = cursor.getInt(18);
                        int weekly_off = cursor.getInt(19);
                        int total_working_days = cursor.getInt(20);
                        String userdata = cursor.getString(21);
                        int src = cursor.getInt(22);
                        int pc = cursor.getInt(23);
                        int nv = cursor.getInt(24);
                        int focus_target = cursor.getInt(25);
                        int focus_achieved_value = cursor.getInt(26);
                        int focus_achieved_qty = cursor.getInt(27);
                        int sq = cursor.getInt(28);
                        int uo = cursor.getInt(29);
                        double uoq = cursor.getDouble(30);
                        double ruq = cursor.getDouble(31);
                        double usrq = cursor.getDouble(32);
                        double faruq = cursor.getDouble(33);
                        double ftruq = cursor.getDouble(34);
                        int mt = cursor.getInt(35);
                        double att_lat = cursor.getDouble(36);
                        double att_long = cursor.getDouble(37);
                        int ter_target = cursor.getInt(38);
                        int ter_ach = cursor.getInt(39);
                        int secondary_target = cursor.getInt(40);
                        // Arguments are positional and must follow the model constructor's order:
                        // sa goes to secondarySalesPerformance, st to secondarySalesTarget, tc to
                        // totalOutlets, total_outlets to retailerCount and userdata to profilePic.
                        memberCards.add(new TeamMembersModel(user_name, mobilenumber, sa, st, pa, pt, tc, vc, dc, bc, nrc, sd, rolename, frequency, memberid, total_outlets, userdata, team_id, gcc, present, leave, absent, weekly_off, total_working_days, src, pc, nv, focus_target, focus_achieved_qty, focus_achieved_value, sq, uo, uoq, ruq, usrq, faruq, ftruq, mt, att_lat, att_long, ter_target, ter_ach, secondary_target));
                    } while (cursor.moveToNext());
                }
            } else {
                rvTeamMembers.setVisibility(View.GONE);
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new adapter and layout manager are created on each call, replacing any earlier binding
        // of the RecyclerView.
        MemberAdapter adapter = new MemberAdapter(memberCards, R.layout.card_team_member, getActivity(), false);
        rvTeamMembers.setHasFixedSize(false);
        rvTeamMembers.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        rvTeamMembers.setLayoutManager(layoutManager);
        rvTeamMembers.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
