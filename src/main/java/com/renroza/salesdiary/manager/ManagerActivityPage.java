/*
 * Shows the signed-in user's manager activity records for one day, week or month, with
 * previous/next stepping, and menu actions to sync, add and share a report. The fields
 * `viewactivityMode`, `currentCount` and `dbCalendar` hold the shared state. Each tap sets the
 * mode or step and then calls `RefreshPage`. `RefreshPage` moves `dbCalendar` by `currentCount`
 * units of the mode, works out `start_date` and `end_date`, and then calls `PopulateactivityTitle`
 * for the header and share title and `LoadRecordsList` for the list. `ShareManagerActivity` reuses
 * whatever bounds and title the last refresh left behind.
 */
package com.renroza.salesdiary.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.listview.OEGroup;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesofficertrack.SalesOfficerTrackService;
import com.renroza.salesdiary.salesteam.SalesTeamDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class ManagerActivityPage extends BaseFragment {

    /**
     * Rows for the displayed period, newest first; replaced on every `LoadRecordsList` call.
     */
    public List<OEDataRow> activityList = null;
    /**
     * Filled from the "device_time" fragment argument when one is present; otherwise it stays
     * empty.
     */
    String devicetime = "";
    OEUser userdata = null;
    /**
     * Header text for the shared report, rebuilt by `PopulateactivityTitle` on every refresh;
     * `ShareActivityList` below is built from it by `ShareManagerActivity`.
     */
    String ShareActivityTitle = "";
    String ShareActivityList = "";

    @Override
    protected String setFragmentTitle() {
        return "My Activity";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new ManagerActivityDB(context);
    }

    Context mContext;
    /**
     * Start of the displayed period at midnight; `RefreshPage` shifts it in place, so its value
     * carries over from one refresh to the next.
     */
    Calendar dbCalendar;
    ImageView activity_prev;
    ImageView activity_next;
    TextView activity_mode_day;
    TextView activity_mode_week;
    TextView activity_mode_month;
    ManagerActivityAdapter managerActivityAdapter;

    ExpandableListView listview;
    List<OEDataRow> oeBeatActivityTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        dbCalendar = Calendar.getInstance();
        // Clearing minutes, seconds and milliseconds and setting the hour to 0 pins the calendar
        // to today's midnight, so later day, week and month arithmetic starts from a day boundary.
        dbCalendar.clear(Calendar.MINUTE);// Clear
        dbCalendar.clear(Calendar.SECOND);
        dbCalendar.clear(Calendar.MILLISECOND);
        dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
    }


    /**
     * One of "day", "week" or "month"; `RefreshPage` and `PopulateactivityTitle` switch on these
     * exact strings.
     */
    String viewactivityMode = "week";
    /**
     * Step applied once by each `RefreshPage` call: -1 for previous, 1 for next, 0 to redraw in
     * place. Prev/next leave it at ±1, so any refresh that should not move the period must set it
     * to 0 first, as the mode taps and the sync callback do.
     */
    int currentCount = 0;
    View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userdata = OEUser.current(getActivity());
        mView = inflater.inflate(R.layout.manager_activity_report, container, false);
        listview = (ExpandableListView) mView
                .findViewById(R.id.manager_activity_list);
        activity_next = (ImageView) mView.findViewById(R.id.activity_next);
        activity_prev = (ImageView) mView.findViewById(R.id.activity_prev);
        activity_mode_day = (TextView) mView
                .findViewById(R.id.activity_mode_day);
        activity_mode_week = (TextView) mView
                .findViewById(R.id.activity_mode_week);
        activity_mode_month = (TextView) mView
                .findViewById(R.id.activity_mode_month);
        Bundle bdl = getArguments();
        if (bdl != null && bdl.containsKey("device_time")) {
            devicetime = bdl.getString("device_time");
        }
        // Reset to today's midnight again, so a recreated view always opens on the current period,
        // whatever `onCreate` or earlier navigation left.
        dbCalendar = Calendar.getInstance();
        dbCalendar.clear(Calendar.MINUTE);// Clear
        dbCalendar.clear(Calendar.SECOND);
        dbCalendar.clear(Calendar.MILLISECOND);
        dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
        activity_prev.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // With `currentCount` at -1, `RefreshPage` steps back one day, one week or one
                // month, depending on the mode.
                currentCount = -1;
                RefreshPage();
            }
        });
        activity_next.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                currentCount = 1;
                RefreshPage();
            }
        });
        activity_mode_month
                .setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        viewactivityMode = "month";
                        // The calendar is reset to today before refreshing; with `currentCount` 0
                        // the month case then snaps it to day 1 of the current month.
                        dbCalendar = Calendar.getInstance();
                        dbCalendar.clear(Calendar.MINUTE);// Clear
                        dbCalendar.clear(Calendar.SECOND);
                        dbCalendar.clear(Calendar.MILLISECOND);
                        dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        day_of_the_month = dbCalendar.get(Calendar.DAY_OF_MONTH);
                        currentCount = 0;
                        RefreshPage();
                    }
                });
        activity_mode_day.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                viewactivityMode = "day";
                dbCalendar = Calendar.getInstance();
                dbCalendar.clear(Calendar.MINUTE);// Clear
                dbCalendar.clear(Calendar.SECOND);
                dbCalendar.clear(Calendar.MILLISECOND);
                dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCount = 0;
                RefreshPage();
            }
        });
        activity_mode_week.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                viewactivityMode = "week";
                dbCalendar = Calendar.getInstance();
                dbCalendar.clear(Calendar.MINUTE);// Clear
                dbCalendar.clear(Calendar.SECOND);
                dbCalendar.clear(Calendar.MILLISECOND);
                dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
                currentCount = 0;
                RefreshPage();
            }
        });
        // Initial state: week mode, today, no step. The colours set just below are overwritten by
        // `PopulateactivityTitle` during the `RefreshPage` call.
        lastopenedgroup = null;
        viewactivityMode = "week";
        dbCalendar = Calendar.getInstance();
        dbCalendar.clear(Calendar.MINUTE);// Clear
        dbCalendar.clear(Calendar.SECOND);
        dbCalendar.clear(Calendar.MILLISECOND);
        dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
        activity_mode_day.setTextColor(Color.parseColor("#4BBC73"));
        activity_mode_week.setTextColor(Color.GRAY);
        activity_mode_month.setTextColor(Color.GRAY);
        currentCount = 0;
        RefreshPage();
        setHasOptionsMenu(true);
        SetManagerActivityMenu();
        // Only a child row whose `error_status` contains "error" opens a dialog. Returning false
        // leaves the click unconsumed for the list's default handling.
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
                final OEDataRow row = (OEDataRow) managerActivityAdapter.getChild(groupPosition, childPosition);
                if (row.getString("error_status").contains("error")) {
                    ShowCustomAlertDialog(getActivity(), "Sync Error", "Do you want to view error report?", "View Report",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ShowAlertDialog(getActivity(), "Error Report", row.getString("error_status"));
                                }
                            }, "Resync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The resync runs `ManagerActivityDB.performSync` inside
                                    // `PerformAsyncTask`, then broadcasts `SYNC_FINISH` with a
                                    // status text. `setPackage` limits delivery to this app's own
                                    // receivers.
                                    PerformAsyncTask(getActivity(), "Resyncing Activity", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            ManagerActivityDB.performSync(getActivity());
                                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            intent.setPackage(getActivity().getPackageName());
                                            intent.putExtra("status", "Resync Complete");
                                            getActivity().sendBroadcast(intent);
                                            return null;
                                        }
                                    });
                                }
                            }
                    );
                }
                return false;
            }
        });
        return mView;
    }

    private int day_of_the_month;
    String start_date = "";
    String end_date = "";

    /**
     * Recolours the mode labels so the active one is green, sets the visible date range, and
     * rebuilds `ShareActivityTitle` from scratch. It appends the report date and the user's name
     * looked up in `ResUsersDB`; a failed lookup throws to `RefreshPage`, which logs it.
     */
    private void PopulateactivityTitle() throws Exception {
        TextView activity_date = (TextView) mView
                .findViewById(R.id.activity_date);
        ShareActivityTitle = "";
        switch (viewactivityMode) {
            case "day":
                SimpleDateFormat displayFormat = new SimpleDateFormat(
                        OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                activity_date.setText(displayFormat.format(dbCalendar.getTime()));
                activity_mode_day.setTextColor(Color.parseColor("#4BBC73"));
                activity_mode_week.setTextColor(Color.GRAY);
                activity_mode_month.setTextColor(Color.GRAY);
                ShareActivityTitle += "\tACTIVITY DAILY REPORT \n" +
                        "\t(" + OEDate.FormatDate(dbCalendar.getTime(), OEDate.androidDisplayFormat) + ")\n";
                break;
            case "week":
                // The week's end is recomputed here rather than taken from `RefreshPage`: the same
                // date as `dbCalendar` plus 6 days, at 23:59:59. For example, a week starting
                // Sunday the 7th shows the 7th to the 13th.
                Calendar weekcal = Calendar.getInstance();
                weekcal.set(Calendar.MINUTE, 59);
                weekcal.set(Calendar.SECOND, 59);
                weekcal.clear(Calendar.MILLISECOND);
                weekcal.set(Calendar.HOUR_OF_DAY, 23);
                weekcal.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                weekcal.set(Calendar.DAY_OF_MONTH, dbCalendar.get(Calendar.DAY_OF_MONTH));
                weekcal.set(Calendar.YEAR, dbCalendar.get(Calendar.YEAR));
                weekcal.add(Calendar.DAY_OF_MONTH, 6);
                SimpleDateFormat displaySdf = new SimpleDateFormat(
                        OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                SimpleDateFormat displaySdfupdate = new SimpleDateFormat(
                        OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                activity_mode_day.setTextColor(Color.GRAY);
                activity_mode_week.setTextColor(Color.parseColor("#4BBC73"));
                activity_mode_month.setTextColor(Color.GRAY);
                activity_date.setText(displaySdf
                        .format(dbCalendar.getTime()) + " - " + displaySdfupdate
                        .format(weekcal.getTime()));
                ShareActivityTitle += "\tACTIVITY WEEKLY REPORT \n" +
                        "(" + displaySdf.format(dbCalendar.getTime()) + " - "
                        + displaySdfupdate.format(weekcal.getTime()) + ")\n";
                break;
            case "month":
                activity_mode_day.setTextColor(Color.GRAY);
                activity_mode_week.setTextColor(Color.GRAY);
                activity_mode_month.setTextColor(Color.parseColor("#4BBC73"));
                // Month mode shows only month and year, since `dbCalendar` is always day 1 there.
                SimpleDateFormat displayformat = new SimpleDateFormat("MMM yyyy",
                        Locale.ENGLISH);
                activity_date.setText(displayformat.format(dbCalendar.getTime()));
                ShareActivityTitle += "\tACTIVITY MONTHLY REPORT \n\t(" +
                        displayformat.format(dbCalendar.getTime()) + ")\n";
                break;

        }
        ShareActivityTitle += "\tReport Date : " + OEDate.getDisplayDay(OEDate.getDate()) + "\n";
        // Looks up the display name by the current user id on every refresh.
        ShareActivityTitle += "\tName : " + new ResUsersDB(getActivity()).select(OEUser.current(getActivity()).getUserId()).getString("user_name") + "\n";
    }

    /**
     * Team leads (module installed and `CheckisTeamLead` true) get both ManagerActivity and
     * UserActivity types; everyone else gets only UserActivity. For each type it runs one count
     * query over the last refreshed `start_date`..`end_date`, then offers to send the text.
     */
    private void ShareManagerActivity() throws Exception {
        if (ModulesConfig.IsInstalled("module_manage_team", getActivity()) &&
                new SalesTeamDB(getActivity()).CheckisTeamLead(userdata.getUserId())) {
            oeBeatActivityTypes = new BeatActivityTypeDB(getActivity()).selectRaw("action_type IN ('ManagerActivity','UserActivity')");
        } else {
            oeBeatActivityTypes = new BeatActivityTypeDB(getActivity()).selectRaw("action_type IN ('UserActivity')");
        }
        ShareActivityList = ShareActivityTitle + "\n";
        int totalactivity = 0;
        for (OEDataRow row : oeBeatActivityTypes) {
            // The bounds are compared as text against the date part of `device_time`. This only
            // matches correctly when `androidDayFormat` yields the same year-month-day form as
            // `strftime('%Y-%m-%d')`.
            String countSql = "SELECT count(id) as count FROM manager_activity ma " +
                    "WHERE strftime('%Y-%m-%d',device_time) >= '" + start_date + "' and strftime('%Y-%m-%d',device_time) <= '" + end_date + "' " +
                    "and activity =" + row.getInt("id") + "";
            Cursor cursorCount = db(getActivity()).RawQuery(countSql);
            int mTodayVisited = 0;
            // If the cursor has no first row, the count stays 0.
            if (cursorCount.moveToFirst()) {
                mTodayVisited = cursorCount.getInt(0);
            }
            if (cursorCount != null)
                cursorCount.close();
            // Types with a zero count are left out of the report but are still included in the
            // total. For example, Visit 3 and Meeting 2 give two lines and "Total Activities : 5".
            if (mTodayVisited > 0) {
                totalactivity = totalactivity + mTodayVisited;
                ShareActivityList += "\t" + row.getString("name") + " : " + mTodayVisited + "\n";
            }
        }
        ShareActivityList += "\n\tTotal Activities : " + totalactivity + "\n";
        if (ShareActivityList.length() >= 1) {
            ShowCustomAlertDialog(getActivity(), "SHARE ACTIVITY",
                    "Are you sure you want to share Activity Report?", false,
                    "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // `ACTION_SEND` with type text/plain lets the system offer any app
                            // that accepts plain text; the body is the `ShareActivityList` as it
                            // stands when Yes is tapped.
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_TEXT, ShareActivityList);
                            i.setType("text/plain");
                            startActivity(i);
                        }
                    }, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        }
    }

    /**
     * Turns the mode and step into inclusive date bounds. For example, in week mode on Wednesday
     * the 10th with Sunday as first day, step 0 gives the 7th to the 13th. In month mode, step -1
     * from 15 March gives 1 February to the 28th, or the 29th in a leap year.
     */
    private void RefreshPage() {
        // Both bounds are emptied first, so if an exception stops the method they stay empty until
        // the next successful refresh.
        start_date = "";
        end_date = "";
        try {
            Calendar weekcal = Calendar.getInstance();
            weekcal.set(Calendar.MINUTE, 59);
            weekcal.set(Calendar.SECOND, 59);
            weekcal.clear(Calendar.MILLISECOND);
            weekcal.set(Calendar.HOUR_OF_DAY, 23);
            switch (viewactivityMode) {
                case "day":
                    // Calendar rolls over month and year boundaries on its own
                    dbCalendar.add(Calendar.DAY_OF_MONTH, currentCount);
                    weekcal.set(Calendar.YEAR, dbCalendar.get(Calendar.YEAR));
                    weekcal.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                    weekcal.set(Calendar.DAY_OF_MONTH, dbCalendar.get(Calendar.DAY_OF_MONTH));

                    break;
                case "week":
                    // The week is added first and then the calendar snaps to the locale's first
                    // day of the week, so a step always lands on a week start, even from mid-week.
                    dbCalendar.add(Calendar.WEEK_OF_YEAR, currentCount);
                    dbCalendar.set(Calendar.DAY_OF_WEEK, dbCalendar.getFirstDayOfWeek());
                    weekcal.set(Calendar.YEAR, dbCalendar.get(Calendar.YEAR));
                    weekcal.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                    weekcal.set(Calendar.DAY_OF_MONTH, dbCalendar.get(Calendar.DAY_OF_MONTH));
                    weekcal.add(Calendar.DAY_OF_MONTH, 6);
                    break;
                case "month":
                    dbCalendar.add(Calendar.MONTH, currentCount);
                    // Snapping to the first day after adding the month keeps `dbCalendar` on day 1
                    // for later steps.
                    dbCalendar.set(Calendar.DAY_OF_MONTH, dbCalendar
                            .getActualMinimum(Calendar.DAY_OF_MONTH));
                    weekcal.set(Calendar.YEAR, dbCalendar.get(Calendar.YEAR));
                    weekcal.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                    // `getActualMaximum` is taken from `dbCalendar`, already moved to the target
                    // month, so the end is that month's real length (28–31). `weekcal`'s year and
                    // month are set first so the day is applied in that month.
                    weekcal.set(
                            Calendar.DAY_OF_MONTH,
                            dbCalendar
                                    .getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
            }
            // Both bounds use the same date-only pattern, so the 23:59:59 on `weekcal` does not
            // affect the strings; inclusion of the last day comes from the `<=` comparison on
            // dates.
            SimpleDateFormat setStartdate = new SimpleDateFormat(OEDate.androidDayFormat, Locale.ENGLISH);
            start_date = setStartdate.format(dbCalendar.getTime());
            end_date = setStartdate.format(weekcal.getTime());
            PopulateactivityTitle();
            LoadRecordsList();
        } catch (Exception e) {
            aLog.error(e);
        }
    }

    private void SetManagerActivityMenu() {
        AddMenuButton("Sync", R.drawable.ic_cached_white,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        // The officer-track sync runs before the activity sync, then a
                        // `SYNC_FINISH` broadcast reports completion. The second callable resets
                        // `currentCount` to 0 so its refresh redraws the current period instead of
                        // stepping.
                        PerformAsyncTask(getActivity(), "Syncing Activities", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                SalesOfficerTrackService.performSync(getActivity());
                                ManagerActivityDB.performSync(getActivity());
                                Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                intent.setPackage(getActivity().getPackageName());
                                intent.putExtra("status", "Activity Sync Complete");
                                getActivity().sendBroadcast(intent);
                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                currentCount = 0;
                                RefreshPage();
                                return null;
                            }
                        });
                        closeMenuFragment();
                    }
                });
        // The Add button is shown unless the "feature_remove_add_activity" module is installed.
        if (!ModulesConfig.IsInstalled("feature_remove_add_activity", mContext)) {
            AddMenuButton("Add", R.drawable.ic_add_white,
                    new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            ManagerActivityDB.showMarkManagerActivityPopup(mContext);
                            closeMenuFragment();
                        }
                    });
        }
        // Sharing uses the bounds and title from the most recent refresh, so it reports exactly
        // the period on screen.
        AddMenuButton("Share Activity", R.drawable.ic_share_white,
                new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        ShareManagerActivity();
                        closeMenuFragment();
                    }
                });
    }

    private OEGroup lastopenedgroup = null;

    private void LoadRecordsList() throws Exception {
        // Unlike the share counts, rows here are also filtered to `manager_id` equal to the
        // current user, and are ordered newest first.
        activityList = db(getActivity()).selectRaw(
                "strftime('%Y-%m-%d',device_time) >= '" + start_date + "'"
                        + " and strftime('%Y-%m-%d',device_time) <= '" + end_date + "' "
                        + "and manager_id=" + OEUser.current(getActivity()).getUserId(),
                "ORDER BY device_time DESC");

        // With no rows, the adapter field is set to null too; the child-click handler reads that
        // field, but an empty list has no children to click.
        if (activityList.size() > 0) {

            managerActivityAdapter = new ManagerActivityAdapter(mContext,
                    "device_time", db(getActivity()), activityList, Color.GREEN);
            listview.setAdapter(managerActivityAdapter);

        } else {
            managerActivityAdapter = null;
            // The cast selects `ExpandableListView`'s own `setAdapter` overload; the inherited
            // `setAdapter(ListAdapter)` throws on an `ExpandableListView`.
            listview.setAdapter((ExpandableListAdapter) null);
        }

    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {

    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
