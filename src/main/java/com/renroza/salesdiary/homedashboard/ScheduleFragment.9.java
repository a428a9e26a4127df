package com.renroza.salesdiary.homedashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.alerts.AlertLinesDB;
import com.renroza.salesdiary.alerts.AlertsDB;
import com.renroza.salesdiary.alerts.AlertsService;
import com.renroza.salesdiary.alerts.AlertsTeamPage;
import com.renroza.salesdiary.alerts.PartnerAlertsList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.meets.MeetsDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.tasks.TaskDetails;
import com.renroza.salesdiary.tasks.TaskLinesDB;
import com.renroza.salesdiary.tasks.UserTaskList;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class ScheduleFragment extends BaseFragment {
    private Context context;
    private boolean syncStatus = false;
    TextView viewTeam;
    TextView
            meetPending,
            meetPlanned,
            meetOverdue,
            userTasksViewMore,
            noUserTasks,
            partnerAlertsCount;
    LinearLayout
            alertsCard,
            userTaskList,
            user_tasks_card,
            userAlertsLayout,
            partnerAlertsCard;

    /**
     * All meets data for user
     */
    private void loadMeets() {
        // Three scalar subqueries give a single row of counts. Dates go through strftime to
        // 'YYYY-MM-DD' so that plain string comparison against the local day orders them
        // correctly.
        try {
            // An overdue meet is one planned before today that is still 'scheduled'. The today
            // count takes planned_date alone, whatever the status.
            String query =
                    "select " +
                            "(select count(distinct id) from partner_meet where status = 'pending') as pending, " +
                            "(select count(distinct id) from partner_meet where strftime('%Y-%m-%d',planned_date) < '" + OEDate.getLocalDay() + "' and status = 'scheduled') as overdue, " +
                            "(select count(distinct id) from partner_meet where strftime('%Y-%m-%d',planned_date) = '" + OEDate.getLocalDay() + "') as today";

            List<OEColumn> columnList = new ArrayList<>();
            columnList.add(new OEColumn("pending", "pending", BaseFields.integer()));
            columnList.add(new OEColumn("overdue", "overdue", BaseFields.integer()));
            columnList.add(new OEColumn("today", "today", BaseFields.integer()));

            MeetsDB meetsDB = new MeetsDB(mContext);
            List<OEDataRow> dataRowList = meetsDB.parseCustomQuery(query, columnList);
            // If the query fails or returns nothing, the counters keep whatever text they already
            // had.
            if (dataRowList.size() > 0) {
                OEDataRow row = dataRowList.get(0);
                if (row.hasField("pending"))
                    meetPending.setText(row.getString("pending"));
                if (row.hasField("overdue"))
                    meetOverdue.setText(row.getString("overdue"));
                if (row.hasField("today"))
                    meetPlanned.setText(row.getString("today"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
    Load User specific tasks for today's plan
     */
    private void loadUserTasks() {
        user_tasks_card.setVisibility(View.VISIBLE);
        try {
            TaskLinesDB taskLinesDB = new TaskLinesDB(mContext);
            // Selects task lines of the current user whose task is published and runs today
            // (start_date <= today <= end_date). Rows are sorted by type name so that tasks of one
            // type sit next to each other.
            String taskQuery = " select " +
                    "tl.id as task_line_id, " +
                    "t.id as task_id, " +
                    "t.name as task_name,  " +
                    "t.end_date, " +
                    "tt.name as task_type, " +
                    "tl.status as task_line_status, " +
                    "t.config_json " +
                    "from task_line tl " +
                    " left join task t on t.id = tl.task_id " +
                    " left join task_type tt on tt.id = t.type_id " +
                    " where strftime('%Y-%m-%d',t.end_date) >= '" + OEDate.getLocalDay() + "' " +
                    " and strftime('%Y-%m-%d',t.start_date) <= '" + OEDate.getLocalDay() + "' " +
                    " and tl.partner_type = 'user' " +
                    "and t.status = 'published' " +
                    "and tl.user_id = " + OEUser.current(mContext).getUserId() + " " +
                    "order by tt.name, t.end_date asc";

            List<OEColumn> columnList = new ArrayList<>();
            columnList.add(new OEColumn("task_line_id", "Task Line ID", BaseFields.integer()));
            columnList.add(new OEColumn("task_id", "Task ID", BaseFields.integer()));
            columnList.add(new OEColumn("task_name", "Task Name", BaseFields.varchar(250)));
            columnList.add(new OEColumn("end_date", "End Date", BaseFields.date()));
            columnList.add(new OEColumn("task_type", "Task Type", BaseFields.varchar(250)));
            columnList.add(new OEColumn("task_line_status", "Task Line Status", BaseFields.varchar(250)));
            columnList.add(new OEColumn("config_json", "Task Config JSON", BaseFields.json()));

            List<OEDataRow> taskLines = taskLinesDB.parseCustomQuery(taskQuery, columnList);
            if (taskLines.size() > 0) {
                userTaskList.removeAllViews();
                // Holds the type of the previous row. The type header is shown only on the first
                // task of each group, and the sort order above is what makes that work.
                String prevTaskType = "";
                for (OEDataRow taskline : taskLines) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                    RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.task_activity_item, null);

                    TextView
                            taskType = (TextView) inflatedView.findViewById(R.id.taskType),
                            taskName = (TextView) inflatedView.findViewById(R.id.taskName),
                            taskEndDate = (TextView) inflatedView.findViewById(R.id.taskEndDate);
                    ImageView
                            taskIndicator = (ImageView) inflatedView.findViewById(R.id.taskIndicator);
                    RelativeLayout taskItemLayout = (RelativeLayout) inflatedView.findViewById(R.id.taskItemLayout);


                    // The comparison ignores case. Two type names that differ only in letter case
                    // are therefore treated as one group.
                    if (taskline.getString("task_type").equalsIgnoreCase(prevTaskType)) {
                        taskType.setVisibility(View.GONE);
                    } else {
                        taskType.setVisibility(View.VISIBLE);
                    }
                    prevTaskType = taskline.getString("task_type");
                    taskType.setText(taskline.getString("task_type"));
                    taskName.setText(taskline.getString("task_name"));
                    if (taskline.hasField("end_date")) {
                        // A negative day count from today to end_date shows the date in red. Zero
                        // or more shows it in the primary colour.
                        if (OEDate.getCountOfDays(OEDate.getDay(), taskline.getString("end_date")) < 0)
                            taskEndDate.setTextColor(context.getResources().getColor(R.color.android_red));
                        else
                            taskEndDate.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                        // end_date holds only a day, so a midnight time is appended to form the
                        // date-time string that getDisplayDay takes.
                        taskEndDate.setText(OEDate.getDisplayDay(taskline.getString("end_date") + " 00:00:00"));
                    } else {
                        taskEndDate.setVisibility(View.GONE);
                    }

                    // Statuses other than pending, rejected or completed keep the indicator image
                    // from the layout.
                    if (taskline.hasField("task_line_status")) {
                        if (taskline.getString("task_line_status").equalsIgnoreCase("pending")) {
                            taskIndicator.setImageResource(R.drawable.grey_border_slightly_rounded);
                        } else if (taskline.getString("task_line_status").equalsIgnoreCase("rejected")) {
                            taskIndicator.setImageResource(R.drawable.ic_cross);
                        } else if (taskline.getString("task_line_status").equalsIgnoreCase("completed")) {
                            taskIndicator.setImageResource(R.drawable.ic_check);
                        }
                    }

                    taskItemLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle args = new Bundle();
                            args.putInt("task_id", taskline.getInt("task_id"));
                            args.putInt("task_line_id", taskline.getInt("task_line_id"));
                            // This default stays in place when config_json is absent, has no
                            // "frequency" key, or cannot be parsed. A parse failure also shows a
                            // toast.
                            String taskFreq = "repeat_till_complete";
                            if (taskline.hasField("config_json")) {
                                try {
                                    JSONObject taskConfig = new JSONObject(taskline.getString("config_json"));
                                    if (taskConfig.has("frequency"))
                                        taskFreq = taskConfig.getString("frequency");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(mContext, "Task Config error.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            args.putString("freqConfig", taskFreq);
                            // Activity is allowed unless the interval check below succeeds and
                            // returns a positive count. If the check throws, activity stays
                            // allowed.
                            args.putBoolean("allowActivity", true);
                            try {
                                // A positive interval from end_date disables adding activity
                                if (taskline.hasField("end_date")) {
                                    int counts = OEDate.getIntervalFromLocalDays(taskline.getString("end_date"));
                                    if (counts > 0)
                                        args.putBoolean("allowActivity", false);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            args.putBoolean("unscheduled_visit", true);
                            AppScope baseApp = new AppScope(mContext);
                            baseApp.main().startDetailFragment(new TaskDetails(), args);
                        }
                    });

                    userTaskList.addView(inflatedView);
                }
            } else {
                noUserTasks.setVisibility(View.VISIBLE);
            }

            // This checks for any user-type task line at all, with no date, status or user filter.
            // "View more" can therefore appear while today's list is empty.
            if (new TaskLinesDB(mContext).selectRaw("partner_type = 'user'").size() > 0) {
                userTasksViewMore.setVisibility(View.VISIBLE);
                userTasksViewMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppScope baseApp = new AppScope(context);
                        baseApp.main().startChildFragment(new UserTaskList(), null, false);
                    }
                });
            } else {
                userTasksViewMore.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Every failure in this method is rethrown unchecked, unlike loadMeets, which only
            // logs.
            throw new RuntimeException(ex);
        }
    }

    private void loadAlerts() throws Exception {

        AlertsDB alertsDB = new AlertsDB(mContext);

        //LoadUserSpecificAlerts
        List<OEDataRow> userAlertRowsList = new ArrayList<>();
        // One row per alert, where alert_count is the number of pending lines for that alert
        // addressed to the current user (rel_id). alert_line_id is a bare column in a grouped
        // query, so SQLite fills it from one of the grouped lines.
        String userAlerts = "select al.id as alert_line_id, a.id as alert_id, count(a.id) as alert_count, a.name, a.description from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " where a.active = 'true' " +
                " and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and  partner_type = 'user' " +
                " and rel_id = " + OEUser.current(mContext).getUserId() + " " +
                " and al.status = 'pending' group by a.id";

        List<OEColumn> columnList = new ArrayList<>();
        columnList.add(new OEColumn("alert_line_id", "alert line id", BaseFields.integer()));
        columnList.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        columnList.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        columnList.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        columnList.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        userAlertRowsList = alertsDB.parseCustomQuery(userAlerts, columnList);

        userAlertsLayout.removeAllViews();
        // Each row becomes one card showing the alert name and its pending-line count. A tap opens
        // the popup for that alert and line.
        for (final OEDataRow userAlert : userAlertRowsList) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            RelativeLayout inflatedView = (RelativeLayout) inflater.inflate(R.layout.user_alert_card, null);
            TextView
                    alertText = inflatedView.findViewById(R.id.alertText),
                    alertCount = inflatedView.findViewById(R.id.alertCount);
            alertText.setText(userAlert.getString("name"));
            alertCount.setText(userAlert.getString("alert_count"));
            inflatedView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    AlertsService.showAlertPopup(
                            mContext,
                            OEUser.current(mContext).getUserId(),
                            "user",
                            userAlert.getInt("alert_id"),
                            userAlert.getInt("alert_line_id"),
                            userAlert.getString("alert_count"),
                            ""
                    );
                }
            });
            ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) params;
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // setMargins works in pixels, so these gaps do not scale with screen density.
            layoutParams.setMargins(12, 8, 12, 8);
            inflatedView.setLayoutParams(layoutParams);
            userAlertsLayout.addView(inflatedView);
        }

        //Partner Alerts
        List<OEDataRow> partnerAlertRowsList = new ArrayList<>();
        // Grouping by rel_id, alert and type yields one row per partner per alert. This query has
        // no user filter; only the partner types listed are included.
        String partnerAlertsQuery = "select count((a.id)) as alert_count, alty.name as alert_type, a.id as alert_id, a.name, a.description from alert_line al " +
                " left join alert a on a.id = al.alert_id " +
                " left join alert_type alty on alty.id = a.type_id " +
                " where a.active = 'true' " +
                " and strftime('%Y-%m-%d',a.end_date) >= '" + OEDate.getLocalDay() + "' " +
                " and  strftime('%Y-%m-%d',a.start_date) <= '" + OEDate.getLocalDay() + "' " +
                " and al.partner_type in ('retailer','project','influencer','supplier') " +
                " and al.status = 'pending' group by al.rel_id, a.id, alty.name";
        List<OEColumn> partnerAlertColumns = new ArrayList<>();
        partnerAlertColumns.add(new OEColumn("alert_count", "alert count", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("alert_type", "alert type", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("alert_id", "alert id", BaseFields.integer()));
        partnerAlertColumns.add(new OEColumn("name", "alert name", BaseFields.varchar(256)));
        partnerAlertColumns.add(new OEColumn("description", "alert desc", BaseFields.varchar(256)));
        partnerAlertRowsList = alertsDB.parseCustomQuery(partnerAlertsQuery, partnerAlertColumns);

        // The badge shows the number of grouped rows, not the sum of alert_count. For example, two
        // partners with three pending lines each on one alert give 2 rows, and the badge shows
        // "2".
        int pAlertSize = partnerAlertRowsList.size();
        if (partnerAlertRowsList.size() == 0) {
            partnerAlertsCard.setVisibility(View.GONE);
        } else {
            partnerAlertsCount.setText("" + pAlertSize);
            partnerAlertsCard.setVisibility(View.VISIBLE);
            partnerAlertsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        AppScope baseApp = new AppScope(mContext);
                        baseApp.main().startChildFragment(new PartnerAlertsList(), null, false);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

        if (userAlertRowsList.size() > 0) {
            userAlertsLayout.setVisibility(View.VISIBLE);
        } else {
            userAlertsLayout.setVisibility(View.GONE);
        }

        if (partnerAlertRowsList.size() > 0) {
            partnerAlertsCard.setVisibility(View.VISIBLE);
        } else {
            partnerAlertsCard.setVisibility(View.GONE);
        }

        // Team leads get the team link, and for them the alerts card also counts any alert line at
        // all, with no filter.
        if (new SalesTeamDB(mContext).CheckisTeamLead(OEUser.current(mContext).getUserId())) {
            viewTeam.setVisibility(View.VISIBLE);
            viewTeam.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    try {
                        AppScope baseApp = new AppScope(mContext);
                        baseApp.main().startChildFragment(new AlertsTeamPage(), null, false);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });

            AlertLinesDB alertLinesDB = new AlertLinesDB(mContext);
            List<OEDataRow> teamAlerts = alertLinesDB.select();

            // For a team lead the card stays visible while any alert line exists, even when both
            // of today's lists are empty.
            if (userAlertRowsList.size() > 0 || partnerAlertRowsList.size() > 0 || teamAlerts.size() > 0) {
                alertsCard.setVisibility(View.VISIBLE);
            } else {
                alertsCard.setVisibility(View.GONE);
            }
        } else {
            // Non-team-leads see the card only when they have user or partner alerts for today.
            if (userAlertRowsList.size() > 0 || partnerAlertRowsList.size() > 0) {
                alertsCard.setVisibility(View.VISIBLE);
            } else {
                alertsCard.setVisibility(View.GONE);
            }
            viewTeam.setVisibility(View.GONE);
        }
    }

    @Override
    public Object databaseHelper(Context mContext) throws Exception {
        // The helper for this fragment is the beat schedule table, not the meets, tasks or alerts
        // tables this screen reads.
        return new BeatScheduleDB(mContext);
    }


    /**
     * Adds partner_id only if it is not already present, so the list keeps one entry per id.
     * contains is a linear scan, so each call costs O(n).
     */
    public static void addUniqueId(List<Integer> visited_meet_with_ids, Integer partner_id) {
        if (!visited_meet_with_ids.contains(partner_id)) {
            visited_meet_with_ids.add(partner_id);
        }
    }

    private void syncSchedule(final Context mContext) {
        // Reset before the background work so that a success from an earlier run cannot hide a
        // failure in this one. If performSync throws, the flag stays false.
        syncStatus = false;
        PerformAsyncTask(mContext, "Syncing todays plan",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The performance trace records the company key and whether the sync
                        // returned success. If performSync throws, stop is never reached.
                        Trace mydataSync = FirebasePerformance.getInstance().newTrace("MyPlanSync");
                        mydataSync.putAttribute("ckey", OEUser.current(mContext).getCompanyKey());
                        mydataSync.start();
                        syncStatus = performSync(mContext);
                        mydataSync.putAttribute("success", String.valueOf(syncStatus));
                        mydataSync.stop();
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        // A failed sync offers a retry that starts a fresh sync through the
                        // fragment's own context field. "Close" only dismisses the dialog.
                        if (!syncStatus) {
                            ShowCustomAlertDialog(
                                    mContext,
                                    "Sync Failed",
                                    "Check your Internet Connectivity",
                                    "Resync",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                syncSchedule(context);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    },
                                    "Close",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }
                            );
                        }
                        // The page is reloaded whether or not the sync succeeded, so data already
                        // stored locally is still shown.
                        LoadPage();
                        return null;
                    }
                }
        );
    }
}
