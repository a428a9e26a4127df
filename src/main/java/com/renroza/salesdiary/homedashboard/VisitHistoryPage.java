/*
 * Builds a merged activity history for the visits screen from attendance check-ins, beat-order
 * activities, visits and attendance check-outs, and shows it in a RecyclerView. Rows are grouped
 * into renderMap by day, then user, then time. onCreateView inflates the layout once and wires
 * pull-to-refresh to a visit sync followed by a reload. LoadData rebuilds renderMap through
 * fetchData, attaches a new VisitHistoryAdapter and sets up the add-activity card. raiseSyncFinish
 * reloads the same way when a sync broadcast reports "Activity Created".
 */
package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.manager.ManagerActivityDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.visits.VisitsDB;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class VisitHistoryPage extends BaseFragment {
    /**
     * Cached across onCreateView calls, so the layout is inflated and the refresh listener
     * attached only the first time the view is created.
     */
    private View viewmain;
    PullToRefreshView pull_to_refresh_activity;
    /**
     * Milliseconds the pull-to-refresh spinner stays visible before it is hidden and the sync is
     * scheduled.
     */
    private int REFRESH_DELAY = 500;
    RecyclerView vistsRV;
    /**
     * Nested as day key -> user key -> time key -> row, and every level uses
     * Collections.reverseOrder(), so iteration gives the greatest string first at each level. User
     * keys are strings, so user "9" comes before user "10" because "9" > "10" as text.
     */
    TreeMap<String, TreeMap<String, TreeMap<String, OEDataRow>>> renderMap = new TreeMap<>(Collections.reverseOrder());

    @Override
    protected String setFragmentTitle() {
        return LabelConfigModel.Visits;
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        return null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are looked up and the listener attached only on first inflation; later calls reuse
        // viewmain and go straight to LoadData.
        if (viewmain == null) {
            viewmain = inflater.inflate(R.layout.fragment_visit_history, container, false);
            vistsRV = (RecyclerView) viewmain.findViewById(R.id.vistsRV);
            pull_to_refresh_activity = (PullToRefreshView) viewmain.findViewById(R.id.pull_to_refresh_activity);
            pull_to_refresh_activity.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Refresh runs in two delayed steps: after REFRESH_DELAY (500 ms) the spinner
                    // is hidden, then after another 500 ms the sync task starts.
                    pull_to_refresh_activity.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    pull_to_refresh_activity.setRefreshing(false);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Two callables are passed: the first syncs visits
                                                // through VisitsDB.PerformSyncData with false, the
                                                // second rebuilds the list through LoadData.
                                                BaseFragment.PerformAsyncTask(getActivity(), "Syncing Visits . . . ", new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {

                                                        VisitsDB.PerformSyncData(mContext, false);
                                                        return null;
                                                    }
                                                }, new Callable<String>() {
                                                    @Override
                                                    public String call() throws Exception {

                                                        LoadData();
                                                        return null;
                                                    }
                                                });


                                            } catch (Exception e) {
                                                // An exception while starting the task is only
                                                // logged, and the list keeps its current contents.
                                                e.printStackTrace();
                                                aLog.error(e);
                                            }
                                        }
                                    }, 500);
                                }
                            }, REFRESH_DELAY);
                }
            });
        }
        // Runs on every onCreateView, including when viewmain was reused, so returning to the
        // fragment re-reads the database. A checked exception is rethrown unchecked and aborts
        // view creation.
        try {
            LoadData();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return viewmain;
    }

    /**
     * Each call replaces renderMap, builds a fresh adapter and layout manager, and re-evaluates
     * the add-activity card.
     */
    private void LoadData() throws Exception {
        fetchData(mContext);
        // A new adapter is needed each time because fetchData assigns a new map to renderMap, and
        // an older adapter would still hold the previous map.
        VisitHistoryAdapter visitAdapter = new VisitHistoryAdapter(mContext, renderMap);
        vistsRV.setAdapter(visitAdapter);
        vistsRV.setHasFixedSize(true);
        vistsRV.setNestedScrollingEnabled(false);
        visitAdapter.notifyDataSetChanged();
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        vistsRV.setLayoutManager(llm);
        // Always true here, so the card's visibility depends only on the strict-attendance check
        // and the feature_remove_add_activity flag.
        boolean isVisitActivityAllowed = true;
        SetupAddActivity(isVisitActivityAllowed, viewmain);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

    }

    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        super.raiseSyncFinish(context, intent);
        // Only the "Activity Created" status triggers a reload; other statuses are ignored.
        // requireNonNull throws if the intent carries no extras.
        if (Objects.requireNonNull(intent.getExtras()).containsKey("status")) {
            if (intent.getExtras().getString("status").equals("Activity Created")) {
                try {
                    LoadData();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The card is shown with a click handler only when activity is allowed and no check-in is
     * missing. The feature_remove_add_activity check runs last, so it hides the card even after it
     * was made visible.
     */
    private void SetupAddActivity(boolean isVisitActivityAllowed, View v) {
        final CardView layout_new_activity = v.findViewById(R.id.layout_new_activity);
        boolean visitMissing = false;
        // Finds the employee row for the current user, then counts attendance rows whose check_in
        // date, formatted by strftime as '%Y-%m-%d', equals OEDate.getLocalDay(). A count of zero
        // sets visitMissing.
        if (ModulesConfig.IsInstalled("feature_attendance_check_strict", mContext)) {
            // Hide the add-activity card when the current user's employee has no check-in for today
            try {
                List<OEDataRow> employees = new HrEmployeeDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId());
                // With no matching employee, or an employee row without id, visitMissing stays
                // false and the card is shown.
                if (employees != null && employees.size() > 0 && employees.get(0).hasField("id"))
                    visitMissing = new HrAttendanceDB(mContext).selectRaw("strftime('%Y-%m-%d',check_in) ='" + OEDate.getLocalDay() + "' and employee_id = " + employees.get(0).getInt("id")).size() == 0;
            } catch (Exception e) {
                // A query failure also leaves visitMissing false, so the card is shown.
                e.printStackTrace();
            }
        }

        if (isVisitActivityAllowed && !visitMissing) {
            layout_new_activity.setVisibility(View.VISIBLE);
            layout_new_activity.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // SingleClickListener routes the tap into ManagerActivityDB's popup for
                    // marking a manager activity.
                    ManagerActivityDB.showMarkManagerActivityPopup(mContext);
                }
            });
        } else {
            layout_new_activity.setVisibility(View.GONE);
        }
        if (ModulesConfig.IsInstalled("feature_remove_add_activity", mContext)) {
            layout_new_activity.setVisibility(View.GONE);
        }
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Makes four passes in a fixed order: check-ins tagged render_style "attendance", beat-order
     * activities tagged "activity", visits tagged "visit", and check-outs tagged "eod". Each row
     * goes to renderMap[day][user][time]. A row whose time key equals an earlier row's key under
     * the same day and user replaces that row, so later passes win on collisions.
     */
    private void fetchData(Context mContext) throws Exception {
        // A fresh map on every load keeps repeated loads from accumulating duplicate rows.
        renderMap = new TreeMap<>(Collections.reverseOrder());

        // Reused as a cursor onto the inner map of whichever day is being filled; its initial
        // empty map is never stored.
        TreeMap<String, TreeMap<String, OEDataRow>> tempUserMap = new TreeMap<>(Collections.reverseOrder());
        // Used only to restrict the visits query to users already synced locally.
        List<Integer> userlist = new ResUsersDB(mContext).getSyncedIds();

        // The SQL ordering has no effect on display order, because the TreeMaps re-sort every key.
        for (OEDataRow attendance : new HrAttendanceDB(mContext).selectRaw("check_in is not null and check_in > '' and employee_id != 'null'", "order by check_in desc")) {

            if (attendance.hasField("employee_id") && attendance.hasField("check_in")) {
                // Looks up employee then user for each row. user_id stays 0 when either is
                // missing, so such check-ins group under user key "0".
                OEDataRow emp = new HrEmployeeDB(mContext).select(attendance.getM2ORecord("employee_id").getID());
                int user_id = 0;
                if (emp != null && emp.hasField("user_id")) {
                    OEDataRow user = new ResUsersDB(mContext).select(emp.getM2ORecord("user_id").getID());
                    if (user != null) user_id = user.getInt("id");
                }
                attendance.put("render_style", "attendance");
                // The day key is the first 10 characters of the raw check_in text. The activity
                // and visit passes take it from getLocalDateTime instead, so the same instant can
                // land on a different day key if the two forms differ in date.
                String dayKey = attendance.getString("check_in").substring(0, 10);
                String userKey = user_id + "";
                String timeKey = attendance.getString("check_in");
                // Three cases: the day and user both exist, so the row is added to that user's
                // time map; the day exists but the user is new, so a user entry is created; or a
                // new day entry is created with its user and time maps.
                if (renderMap.containsKey(dayKey)) {
                    tempUserMap = renderMap.get(dayKey);
                    if (tempUserMap.containsKey(userKey)) {
                        TreeMap<String, OEDataRow> tempVisitsMap = tempUserMap.get(userKey);
                        tempVisitsMap.put(timeKey, attendance);
                    } else {
                        TreeMap<String, OEDataRow> tempVisitsMap = new TreeMap<>(Collections.reverseOrder());
                        tempVisitsMap.put(timeKey, attendance);
                        tempUserMap.put(userKey, tempVisitsMap);
                    }

                } else {
                    TreeMap<String, TreeMap<String, OEDataRow>> UserMap = new TreeMap<>(Collections.reverseOrder());
                    TreeMap<String, OEDataRow> visitMap = new TreeMap<>(Collections.reverseOrder());
                    visitMap.put(timeKey, attendance);
                    UserMap.put(userKey, visitMap);
                    renderMap.put(dayKey, UserMap);
                }
            }
        }


        // Column definitions tell parseCustomQuery how to read each field of the custom query's
        // result rows.
        List<OEColumn> cols = new ArrayList<>();
        List<OEDataRow> beat_order_ListData = new ArrayList<>();

        cols.add(new OEColumn("device_time", "Device Time", BaseFields.datetime()));
        cols.add(new OEColumn("user_id", "Salesman ID", BaseFields.integer()));
        cols.add(new OEColumn("comments", "comments", BaseFields.varchar(256)));
        cols.add(new OEColumn("activity_name", "activity_name", BaseFields.varchar(256)));

        // Selects beat orders whose type has action_type UserActivity or ManagerActivity.
        // salesman_id is aliased to user_id so these rows share the user-key scheme of the other
        // passes. activity_name comes from the joined activity type row.
        beat_order_ListData = new BeatOrdersDB(mContext).parseCustomQuery("select device_time, salesman_id as user_id, comments, bat.name as activity_name " +
                        "from beat_orders bo  left join beat_activity_type bat on bo.type_id = bat.id  " +
                        "where bo.type_id in (select id from beat_activity_type where action_type in ('UserActivity', 'ManagerActivity'))",
                cols);

        for (OEDataRow beat_order_obj : beat_order_ListData) {
            if (beat_order_obj.hasField("user_id")) {
                if (beat_order_obj.hasField("device_time")) {
                    beat_order_obj.put("render_style", "activity");
                    // Converted to local time before the date is cut, unlike the attendance
                    // passes.
                    String dayKey = beat_order_obj.getLocalDateTime("device_time").substring(0, 10);
                    String userKey = beat_order_obj.getInt("user_id") + "";
                    // timeKey keeps the raw device_time while the day key uses the local form.
                    // Sorting within a day therefore follows the stored text.
                    String timeKey = beat_order_obj.getString("device_time");

                    if (renderMap.containsKey(dayKey)) {
                        tempUserMap = renderMap.get(dayKey);
                        if (tempUserMap.containsKey(userKey)) {
                            TreeMap<String, OEDataRow> tempVisitsMap = tempUserMap.get(userKey);
                            tempVisitsMap.put(timeKey, beat_order_obj);
                        } else {
                            TreeMap<String, OEDataRow> tempVisitsMap = new TreeMap<>(Collections.reverseOrder());
                            tempVisitsMap.put(timeKey, beat_order_obj);
                            // Same inner map as tempUserMap, fetched again from renderMap.
                            renderMap.get(dayKey).put(userKey, tempVisitsMap);
                        }

                    } else {
                        TreeMap<String, TreeMap<String, OEDataRow>> UserMap = new TreeMap<>(Collections.reverseOrder());
                        TreeMap<String, OEDataRow> visitMap = new TreeMap<>(Collections.reverseOrder());
                        visitMap.put(timeKey, beat_order_obj);
                        UserMap.put(userKey, visitMap);
                        renderMap.put(dayKey, UserMap);
                    }
                }
            }
        }


        List<OEDataRow> visitLists = new ArrayList<>();
        VisitsDB visitdb = new VisitsDB(mContext);
        // The list's toString with brackets removed forms the IN clause, for example [3, 7, 12]
        // becomes "user_id in (3, 7, 12)". An empty list yields "in ()".
        String vstQry = "state in ('started','completed') and user_id in (" + userlist.toString().replace("[", "").replace("]", "") + ")";
        // As with attendance, the SQL ordering is discarded by the TreeMap keys.
        visitLists = visitdb.selectRaw(vstQry, "order by id desc, start_time desc");
        for (OEDataRow visit : visitLists) {
            if (visit.hasField("user_id")) {
                if (visit.hasField("start_time")) {
                    visit.put("render_style", "visit");
                    String dayKey = visit.getLocalDateTime("start_time").substring(0, 10);
                    // Taken from the user_id many-to-one record's id, so it matches the activity
                    // pass's user keys for the same user.
                    String userKey = visit.getM2ORecord("user_id").getID() + "";
                    // The raw start_time text, while the day key uses the local form.
                    String timeKey = visit.getString("start_time");

                    if (renderMap.containsKey(dayKey)) {
                        tempUserMap = renderMap.get(dayKey);
                        if (tempUserMap.containsKey(userKey)) {
                            TreeMap<String, OEDataRow> tempVisitsMap = tempUserMap.get(userKey);
                            tempVisitsMap.put(timeKey, visit);
                        } else {
                            TreeMap<String, OEDataRow> tempVisitsMap = new TreeMap<>(Collections.reverseOrder());
                            tempVisitsMap.put(timeKey, visit);
                            renderMap.get(dayKey).put(userKey, tempVisitsMap);
                        }

                    } else {
                        TreeMap<String, TreeMap<String, OEDataRow>> UserMap = new TreeMap<>(Collections.reverseOrder());
                        TreeMap<String, OEDataRow> visitMap = new TreeMap<>(Collections.reverseOrder());
                        visitMap.put(timeKey, visit);
                        UserMap.put(userKey, visitMap);
                        renderMap.put(dayKey, UserMap);
                    }
                }
            }
        }

        // Check-outs are grouped by the check_out day, so a check-out on a later day than its
        // check-in appears under that later day with render_style "eod".
        for (OEDataRow attendance : new HrAttendanceDB(mContext).selectRaw("check_out is not null and check_out > '' and check_out != 'null'", "order by check_out desc")) {

            if (attendance.hasField("employee_id") && attendance.hasField("check_out")) {
                // Same employee-to-user resolution as the check-in pass; unresolved rows fall
                // under user key "0".
                OEDataRow emp = new HrEmployeeDB(mContext).select(attendance.getM2ORecord("employee_id").getID());
                int user_id = 0;
                if (emp != null && emp.hasField("user_id")) {
                    OEDataRow user = new ResUsersDB(mContext).select(emp.getM2ORecord("user_id").getID());
                    if (user != null) user_id = user.getInt("id");
                }
                attendance.put("render_style", "eod");
                // Raw text prefix, matching the check-in pass rather than the local-time passes.
                String dayKey = attendance.getString("check_out").substring(0, 10);
                String userKey = user_id + "";
                String timeKey = attendance.getString("check_out");
                if (renderMap.containsKey(dayKey)) {
                    tempUserMap = renderMap.get(dayKey);
                    if (tempUserMap.containsKey(userKey)) {
                        TreeMap<String, OEDataRow> tempVisitsMap = tempUserMap.get(userKey);
                        tempVisitsMap.put(timeKey, attendance);
                    } else {
                        // Inner maps created in this loop use the same descending order as
                        // maps created by the earlier loops.
                        TreeMap<String, OEDataRow> tempVisitsMap = new TreeMap<>(Collections.reverseOrder());
                        tempVisitsMap.put(timeKey, attendance);
                        tempUserMap.put(userKey, tempVisitsMap);
                    }

                } else {
                    TreeMap<String, TreeMap<String, OEDataRow>> UserMap = new TreeMap<>(Collections.reverseOrder());
                    TreeMap<String, OEDataRow> visitMap = new TreeMap<>(Collections.reverseOrder());
                    visitMap.put(timeKey, attendance);
                    UserMap.put(userKey, visitMap);
                    renderMap.put(dayKey, UserMap);
                }
            }
        }
    }
}
