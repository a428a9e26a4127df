/*
 * Lists team members, or all active users when the role_it_admin module is installed, each tagged
 * with this month's present-day and leave counts taken from local tables. Creating the view
 * broadcasts MARK_ATTENDANCE, loads rows into mRecordsList, builds the base list and adds menu
 * buttons. CreateListItemView decorates each row from the employee, attendance and leave tables,
 * and tapping a row opens HrAttendanceCalendar for that user. The Sync button runs the attendance
 * and leave syncs through PerformAsyncTask, and raiseSyncFinish reloads the list when the finish
 * broadcast arrives.
 */
package com.renroza.salesdiary.hrattendance;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.hrleaves.HrLeaveService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

public class AttendanceTeamUsersList extends BaseListFragment {

    public static final BaseLogger aLog=BaseLogger.getLogger(AttendanceTeamUsersList.class);
    public static final String TAG = "AttendanceTeamUsersList";
    public static int UpdatedRecords = 0;
    OEDataRow team;
    int team_id;
    List<OEDataRow> teamMembers;
    String team_members;
    String members;
    Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Widget arguments are read once here.
        scope = new AppScope(getActivity());
        bundle = getArguments();
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // The base list works on the users table.
        return new ResUsersDB(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Intent intentSync 		= new Intent();
        intentSync.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
        mContext.sendBroadcast(intentSync);
        // LoadData runs before super.onCreateView, so mRecordsList is already set when the base
        // class builds its view.
        LoadData();
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        SetAditionalMenuButton();
        return  v;
    }

    private void LoadData() {
        try {
            // IT admins see every active user, and everyone else sees only their own team's active
            // members. On failure a toast is shown and mRecordsList keeps its earlier value.
            if(ModulesConfig.IsInstalled("role_it_admin", getContext())) {
                mRecordsList = new ResUsersDB(mContext).selectRaw(" active = 'true'");
            } else {
                SalesTeamDB salesTeam = new SalesTeamDB(getActivity());
                mRecordsList = salesTeam.getMyTeamActiveMembers();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),"Failed to get Members",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public LinearLayout CreateListItemView(Context context, OEDataRow row,
                                           View convertView) {
        View layout = convertView;
        try {
            layout = super.CreateListItemView(context, row, convertView);
            LinearLayout tag_layout = (LinearLayout) layout.findViewById(R.id.listitem_bottomtagslayout);
            try {
                // Details are filled in only when team management is installed or the row is the
                // current user. Otherwise the item is hidden with GONE but stays in the list.
                if(ModulesConfig.IsInstalled("module_manage_team", getActivity()) || row.getInt("id") == OEUser.current(getActivity()).getUserId()) {
                    RenderNameField(layout, row.getString("user_name"));
                    // An unset sale_team_id arrives as no text (a JSON null) or "false".
                    if (!row.getString("sale_team_id").isEmpty() && !row.getString("sale_team_id").equalsIgnoreCase("false")) {
                        // sale_team_id holds the team's local id, so the team name is read from
                        // SalesTeamDB.
                        SalesTeamDB sdb = new SalesTeamDB(mContext);
                        OEDataRow sale_team_row = sdb.select(row.getInt("sale_team_id"));
                        RenderDetailsField(layout, "" + sale_team_row.getString("name"));
                    } else {
                        RenderDetailsField(layout, "Team : ---");
                    }
                    tag_layout.setVisibility(View.VISIBLE);
                    tag_layout.removeAllViews();
                    List<String> presentDays = new ArrayList<>();
                    List<String> absentDays = new ArrayList<>();
                    Calendar cal = Calendar.getInstance();
                    // Date.getMonth() counts from 0, hence +1, and the value is padded to two
                    // digits to match strftime('%m'). For example, March gives 2+1=3 and then
                    // "03".
                    int month = cal.getTime().getMonth()+1;
                    String getMonth = (month < 10 ? "0" + month : month + "");
                    HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(getActivity());
                    // The user's employee record is found by user_id, and the first match is used.
                    List<OEDataRow> employees = hrEmployeeDB.selectRaw(" user_id = " + row.getInt("id"));
                    if(employees.size() > 0) {
                        int employee_id = employees.get(0).getInt("id");
                        try {
                            HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(getActivity());

                            // Counts distinct days in the current year and month on which this
                            // employee has a check_in, leaving out days on which a validated leave
                            // of theirs starts. Example: check-ins on the 3rd (twice), 5th and
                            // 8th, with a validated leave starting on the 5th, give 2.
                            String query = " SELECT Count(Distinct strftime('%Y-%m-%d',check_in)) FROM hr_attendance WHERE " +
                                    "  strftime('%Y-%m-%d', `check_in`) NOT IN " +
                                    " ( select strftime('%Y-%m-%d', `date_from`) from hr_leave " +
                                    " where date_from IS NOT NULL AND state = 'validate' AND strftime('%Y', `date_from`) ='" + cal.get(Calendar.YEAR) + "' " +
                                    " AND strftime('%m', `date_from`) ='" + getMonth + "' " + "and employee_id = " + employee_id + " " +
                                    " ) " +
                                    " " +
                                    " AND strftime('%Y', `check_in`) ='" + cal.get(Calendar.YEAR) + "' " +
                                    " AND strftime('%m', `check_in`) ='" + getMonth + "' and employee_id = " + employee_id;

                            Cursor cr_presenty = hrAttendanceDB.RawQuery(query);
                            // COUNT returns a single row, so the Present tag shows whenever the
                            // query succeeds.
                            if(cr_presenty.moveToFirst()) {
                                tag_layout.addView(RenderGreyTagView("Present : " + cr_presenty.getString(0)));
                            }
                            if (cr_presenty != null) {
                                cr_presenty.close();
                            }
                        } catch (Exception e) {
                            aLog.error(e);
                        }
                        // Leaves are counted as validated leave records whose date_from falls in
                        // this month, not as days, so a three-day leave counts as 1.
                        HrLeaveDB hrLeaveDB = new HrLeaveDB(getActivity());
                        List<OEDataRow> leave_rows = hrLeaveDB.selectRaw("state = 'validate' AND strftime('%Y', `date_from`) ='" + cal.get(Calendar.YEAR) + "' " +
                                "AND strftime('%m', `date_from`) ='" + getMonth + "' " + "and employee_id = " + employee_id);
                        tag_layout.addView(RenderBlueTagView("Leaves : "+ leave_rows.size() + ""));
                    } else {
                        // With no employee record, no tags are shown for the user.
                        tag_layout.removeAllViews();
                    }
                } else {
                    layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Any error while building the details clears the tags, and the row still shows.
                tag_layout.removeAllViews();
            }
            // Context images are never shown on these rows.
            ShowContextImages(false, layout);
        } catch (Exception e) {
            aLog.error(e);
        }
        return (LinearLayout) layout;
    }

    @Override
    public void OnChildItemClickedEvent(OEDataRow row) {
        try {
            Bundle data = new Bundle();
            // member_id carries the users-table id of the tapped row.
            data.putInt("member_id", row.getInt("id"));
            HrAttendanceCalendar attCal = new HrAttendanceCalendar();
            new AppScope(getActivity()).main().startChildFragment(attCal, data, true);
        } catch(Exception e) {
            Toast.makeText(getActivity(),"Error Opening Sales Team Member Attendance details",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Boolean isMainModule() {
        return true;
    }

    @Override
    public String setFragmentTitle() {
        return "Team Members";
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    public void SetAditionalMenuButton() {
        // The menu fragment has to be set up before buttons can be added.
        initMenuFragment();
        AddMenuButton("Sync", R.drawable.ic_cached_white, new SingleClickListener() {

            @Override
            public void onClicked(View view) {
                PerformPageSync();
                closeMenuFragment();
            }
        });
        // The Mark Attendance button is added only when that feature module is installed.
        if(ModulesConfig.IsInstalled("feature_mark_attendance", getActivity())) {
            AddMenuButton("Mark Attendance", R.drawable.ic_attendance_white, new SingleClickListener() {

                @Override
                public void onClicked(View view) throws Exception {
                    HrAttendanceDB.showBeatMarkAttendancePopup(getActivity());
                    closeMenuFragment();
                }
            });
        }
    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        try {
            LoadData();
            // The adapter gets the reloaded rows and is told to redraw.
            listAdapter.setData(mRecordsList);
            listAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    private void PerformPageSync() {
        final Context context = getActivity();
        BaseFragment.PerformAsyncTask(getActivity(), "Syncing Attendance . . .", new Callable<String>() {

            @Override
            public String call() {
                try {
                    // With isManual true, performSync sends its own SYNC_FINISH, and another
                    // follows below once leaves are synced, so raiseSyncFinish can run twice.
                    // performSync catches its own errors, so only a leave sync failure reaches
                    // this catch and skips the second broadcast.
                    HrAttendanceService.performSync(context, true);
                    HrLeaveService.performSync(context);
                } catch (Exception e) {
                    aLog.error(e);
                    return null;
                }
                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                intent.putExtra("status", "Attendance Sync Complete");
                context.sendBroadcast(intent);
                return null;
            }
        });
    }
}
