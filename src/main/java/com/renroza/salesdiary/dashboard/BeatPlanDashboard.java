/*
 * Shows a monthly summary for one beat plan, for either one salesman or every member of a sales
 * team, with a selector for the current month and the two before it. onCreate reads the plan,
 * person or team from the arguments, and onCreateView binds grid and list adapters to empty JSON
 * arrays before calling RefreshPage. RefreshPage works out the month's date range, asks the
 * server's get_summary method for figures and stores each section in shared JSON fields. A second
 * step then pushes those fields into the adapters and fills the totals text views. The month
 * buttons and the Refresh menu entry repeat RefreshPage for the chosen month, and a failed first
 * load closes the screen while a later failure rebinds whatever the fields still hold.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.StringHelper;
import com.renroza.salesdiary.util.controls.ExpandableHeightGridView;
import com.renroza.salesdiary.util.controls.ExpandableHeightListView;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in fields shared between the click handlers and the two RefreshPage callables,
 * so every view update reads whatever the last fetch stored in them.
 */
public class BeatPlanDashboard extends BaseFragment {

    public static final BaseLogger aLog = BaseLogger.getLogger("AboutFragment");
    DashboardSectionListAdapter CategorySectionListAdapter;
    ExpandableHeightListView categorylistview;
    BeatDashboardAdapter classgridadapter;
    ExpandableHeightGridView classgridview;
    TextView currentmonthbutton;
    ExpandableHeightListView landmarklistview;

    DashboardSectionListAdapter landmarksSectionListAdapter;

    TextView oldmonthbutton;
    TextView prevmonthbutton;

    DashboardSectionListAdapter prioritySectionListAdapter;
    ExpandableHeightListView prioritylistview;

    DashboardSectionListAdapter unscheduledSectionListAdapter;
    ExpandableHeightListView unscheduledlistview;
    View rootView = null;
    /**
     * onCreate sets only one of salesman_id and team_id; a team_id above zero switches the title
     * and the user list sent to the server to the whole team.
     */
    private int beat_plan_id, salesman_id, team_id;
    BeatDashboardAdapter typegridadaptor;
    ExpandableHeightGridView typegridview;
    /**
     * Holds the class rows followed by the type rows of the last get_summary result;
     * PopulateMonthlyData reads its first class_data.length() entries as the class rows.
     */
    JSONArray resultdata = new JSONArray();
    JSONArray class_data = new JSONArray();
    JSONArray category_data = new JSONArray();
    JSONArray priority_data = new JSONArray();
    JSONArray landmark_data = new JSONArray();
    JSONArray unscheduled_data = new JSONArray();
    JSONArray type_data = new JSONArray();
    /**
     * Only the object at index 0 is read, for the overall achieved value, averages, SKU count and
     * productive retailers.
     */
    JSONArray total_data = new JSONArray();
    /**
     * Written by the fetch callable and read by the display callable to choose between showing
     * data and leaving the screen.
     */
    boolean SyncFailed = false;
    /**
     * Seeded from the arguments but overwritten by every RefreshPage with the selected month's
     * bounds.
     */
    String start_date = "", end_date = "";
    int day_of_the_month = 1;
    /**
     * Stays true until one load succeeds, so only a failure before any success closes the screen.
     */
    boolean FirstTimeLoad = true;
    /**
     * Offset in months from the current one, 0, -1 or -2, matching the three month buttons; kept
     * so Refresh reloads the same month.
     */
    private int selected_month = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // scope.main() is used later for the title and for back navigation after a failed first
        // load.
        this.scope = new AppScope(getActivity());
        Bundle args = getArguments();
        this.beat_plan_id = args.getInt("beat_plan_id");
        if (args.containsKey("start_date"))
            this.start_date = args.getString("start_date");
        if (args.containsKey("end_date"))
            this.end_date = args.getString("end_date");
        // A positive salesman_id wins over team_id, and with neither the logged-in user's id is
        // used; for example salesman_id 0 with team_id 5 gives a team summary.
        if (args != null && args.containsKey("salesman_id") && args.getInt("salesman_id") > 0) {
            salesman_id = args.getInt("salesman_id");
        } else if (args != null && args.containsKey("team_id") && args.getInt("team_id") > 0) {
            team_id = args.getInt("team_id");
        } else
            salesman_id = OEUser.current(getActivity()).getUserId();
        this.selected_month = 0;
        this.day_of_the_month = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.rootView = inflater.inflate(R.layout.beatplandashboard_layout, container, false);

            this.prevmonthbutton = (TextView) this.rootView.findViewById(R.id.prev_month);
            this.oldmonthbutton = (TextView) this.rootView.findViewById(R.id.next_prev_month);
            this.currentmonthbutton = (TextView) this.rootView.findViewById(R.id.current_month);
            // Labels read the current month and the two before it; add carries the year, so in
            // January they show January, December and November.
            Calendar calendar = Calendar.getInstance();
            CharSequence currentmonth = DateFormat.format("MMMM", calendar.getTime());
            this.currentmonthbutton.setText(currentmonth);
            calendar.add(Calendar.MONTH, -1);
            CharSequence prevtimeString = DateFormat.format("MMMM", calendar.getTime());
            this.prevmonthbutton.setText(prevtimeString);
            calendar.add(Calendar.MONTH, -1);
            CharSequence oldtimeString = DateFormat.format("MMMM", calendar.getTime());
            this.oldmonthbutton.setText(oldtimeString);
            // Each button stores its offset, highlights its own label, greys the other two and
            // reloads that month.
            this.currentmonthbutton.setOnClickListener(new SingleClickListener() {
                public void onClicked(View view) {
                    BeatPlanDashboard.this.selected_month = 0;
                    Calendar c = Calendar.getInstance();
                    BeatPlanDashboard.this.day_of_the_month = c.get(Calendar.DAY_OF_MONTH);
                    BeatPlanDashboard.this.prevmonthbutton.setTextColor(Color.GRAY);
                    BeatPlanDashboard.this.oldmonthbutton.setTextColor(Color.GRAY);
                    BeatPlanDashboard.this.currentmonthbutton.setTextColor(Color.parseColor("#4BBC73"));
                    BeatPlanDashboard.this.RefreshPage(BeatPlanDashboard.this.selected_month);
                }
            });
            this.prevmonthbutton.setOnClickListener(new SingleClickListener() {
                public void onClicked(View view) {
                    BeatPlanDashboard.this.selected_month = -1;
                    BeatPlanDashboard.this.day_of_the_month = 30;
                    BeatPlanDashboard.this.prevmonthbutton.setTextColor(Color.parseColor("#4BBC73"));
                    BeatPlanDashboard.this.oldmonthbutton.setTextColor(Color.GRAY);
                    BeatPlanDashboard.this.currentmonthbutton.setTextColor(Color.GRAY);
                    BeatPlanDashboard.this.RefreshPage(BeatPlanDashboard.this.selected_month);
                }
            });
            this.oldmonthbutton.setOnClickListener(new SingleClickListener() {
                public void onClicked(View view) {
                    BeatPlanDashboard.this.selected_month = -2;
                    BeatPlanDashboard.this.day_of_the_month = 30;
                    BeatPlanDashboard.this.prevmonthbutton.setTextColor(Color.GRAY);
                    BeatPlanDashboard.this.oldmonthbutton.setTextColor(Color.parseColor("#4BBC73"));
                    BeatPlanDashboard.this.currentmonthbutton.setTextColor(Color.GRAY);
                    BeatPlanDashboard.this.RefreshPage(BeatPlanDashboard.this.selected_month);
                }
            });

            // The title is the plan name, with the team name in brackets when the summary covers a
            // team.
            OEDataRow record = new BeatPlanDB(getActivity()).select(this.beat_plan_id);
            if (this.team_id > 0) {
                SalesTeamDB db = new SalesTeamDB(getActivity());
                String team_name = db.select(this.team_id).getString("name");
                this.scope.main().setTitle(record.getString("name") + " (" + team_name + ")");
            } else
                this.scope.main().setTitle(record.getString("name"));
            this.classgridview = (ExpandableHeightGridView) this.rootView.findViewById(R.id.class_gridview);
            // Adapters start on the field arrays, which are still empty here; RefreshPage later
            // assigns new arrays to the fields, so the adapters only see results through setData.
            this.classgridadapter = new BeatDashboardAdapter(getActivity(), this.class_data);
            this.classgridview.setAdapter(this.classgridadapter);
            this.classgridview.setExpanded(true);

            this.typegridview = (ExpandableHeightGridView) this.rootView.findViewById(R.id.type_gridview);
            this.typegridadaptor = new BeatDashboardAdapter(getActivity(), this.type_data);
            this.typegridview.setAdapter(this.typegridadaptor);
            this.typegridview.setExpanded(true);
            if (this.category_data != null) {
                this.categorylistview = (ExpandableHeightListView) this.rootView.findViewById(R.id.category_listview);
                this.CategorySectionListAdapter = new DashboardSectionListAdapter(getActivity(), this.category_data);
                this.categorylistview.setAdapter(this.CategorySectionListAdapter);
                this.categorylistview.setExpanded(true);
            }
            if (this.priority_data != null) {
                this.prioritylistview = (ExpandableHeightListView) this.rootView.findViewById(R.id.priority_listview);
                this.prioritySectionListAdapter = new DashboardSectionListAdapter(getActivity(), this.priority_data);
                this.prioritylistview.setAdapter(this.prioritySectionListAdapter);
                this.prioritylistview.setExpanded(true);
            }
            if (this.landmark_data != null) {
                this.landmarklistview = (ExpandableHeightListView) this.rootView.findViewById(R.id.landmark_listview);
                this.landmarksSectionListAdapter = new DashboardSectionListAdapter(getActivity(), this.landmark_data);
                this.landmarklistview.setAdapter(this.landmarksSectionListAdapter);
                this.landmarklistview.setExpanded(true);
            }
            if (this.unscheduled_data != null) {
                this.unscheduledlistview = (ExpandableHeightListView) this.rootView.findViewById(R.id.unscheduled_listview);
                this.unscheduledSectionListAdapter = new DashboardSectionListAdapter(getActivity(), this.unscheduled_data);
                this.unscheduledlistview.setAdapter(this.unscheduledSectionListAdapter);
                this.unscheduledlistview.setExpanded(true);
            }
            // Set before the first fetch so that a failure on this load leads to the alert and
            // back navigation rather than an empty screen.
            this.FirstTimeLoad = true;
            RefreshPage(this.selected_month);
            // Enables the options menu and adds the Refresh entry that reloads the selected month.
            setHasOptionsMenu(true);
            SetAdditionalMenuButton();
        } catch (Exception ex) {
            aLog.error(ex);
        }
        return this.rootView;
    }

    /**
     * Runs the fetch callable and then the display callable; the second relies on SyncFailed and
     * the data fields the first one wrote. pm is the month offset 0, -1 or -2.
     */
    private void RefreshPage(final int pm) {
        // Cleared before each fetch so SyncFailed reflects only this run and resultdata holds only
        // this run's class and type rows.
        this.SyncFailed = false;
        this.resultdata = new JSONArray();
        PerformAsyncTask(getActivity(), "Syncing . . . ", new Callable<String>() {
            public String call() {
                try {
                    // Start of the selected month (0 = current, -1 = previous, -2 = the one before)
                    Calendar c = Calendar.getInstance();
                    c.clear(Calendar.MINUTE);
                    c.clear(Calendar.SECOND);
                    c.clear(Calendar.MILLISECOND);
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.HOUR_OF_DAY, 0);

                    // Offset 0 matches no case and keeps the current month; for example on 15
                    // March, -2 moves c to midnight on 1 January.
                    switch (pm) {
                        case -2:
                            c.add(Calendar.MONTH, -2);
                            break;
                        case -1:
                            c.add(Calendar.MONTH, -1);
                            break;
                    }
                    // Start of the month following the selected one
                    Calendar nextMonth = Calendar.getInstance();
                    nextMonth.clear(Calendar.MINUTE);
                    nextMonth.clear(Calendar.SECOND);
                    nextMonth.clear(Calendar.MILLISECOND);
                    nextMonth.set(Calendar.DAY_OF_MONTH, 1);
                    nextMonth.set(Calendar.HOUR_OF_DAY, 0);
                    // nextMonth copies the month and year of c and then moves one month on. The range is
                    // therefore half open, from the first day of the selected month up to the
                    // first day of the next. Selecting December gives an end in January of the
                    // following year, because add carries the year.
                    nextMonth.set(Calendar.MONTH, c.get(Calendar.MONTH));
                    nextMonth.set(Calendar.YEAR, c.get(Calendar.YEAR));
                    nextMonth.add(Calendar.MONTH, 1);

                    // Both bounds use the same format; with -1 selected in March the range runs
                    // from 1 February up to 1 March.
                    SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                    BeatPlanDashboard.this.start_date = sdf.format(c.getTime());
                    BeatPlanDashboard.this.end_date = sdf.format(nextMonth.getTime());

                    OdooSyncResponse response = new OdooSyncResponse();
                    JSONObject params = new JSONObject();

                    List<Integer> existingUsers = new ArrayList<>();
                    // A team summary sends the id of every row in the team's member_ids; otherwise
                    // the list holds the single salesman id.
                    if (BeatPlanDashboard.this.team_id > 0) {
                        SalesTeamDB db = new SalesTeamDB(BeatPlanDashboard.this.getActivity());
                        OEDataRow record = db.select(BeatPlanDashboard.this.team_id);
                        List<OEDataRow> memberIDs = record.getO2MRecord("member_ids").browseEach();
                        for (OEDataRow r : memberIDs) {
                            existingUsers.add(r.getInt("id"));
                        }
                    } else {
                        existingUsers.add(BeatPlanDashboard.this.salesman_id);
                    }
                    params.put("user_ids", existingUsers);
                    params.put("beat_plan_id", BeatPlanDashboard.this.beat_plan_id);
                    params.put("start_date", BeatPlanDashboard.this.start_date);
                    params.put("end_date", BeatPlanDashboard.this.end_date);
                    BeatPlanDB db = new BeatPlanDB(BeatPlanDashboard.this.getActivity());

                    // get_summary receives the users, plan and date range; the code below reads
                    // one JSON array per dashboard section from the result.
                    response = db.callMethod("get_summary", params, response);
                    if (response != null && response.get() != null) {
                        if (response.get().result != null) {
                            OdooResult result = response.get().result;
                            if (result != null) {
                                try {
                                    // Class rows are appended before type rows, the order
                                    // PopulateMonthlyData relies on when it reads the class rows
                                    // from the front.
                                    BeatPlanDashboard.this.resultdata = new JSONArray();
                                    if (result.has("class")) {
                                        BeatPlanDashboard.this.class_data = result.getJSONArray("class");
                                        for (int i = 0; i < BeatPlanDashboard.this.class_data.length(); i++) {
                                            BeatPlanDashboard.this.resultdata.put(BeatPlanDashboard.this.class_data.get(i));
                                        }
                                    }
                                    if (result.has("type")) {
                                        BeatPlanDashboard.this.type_data = result.getJSONArray("type");
                                        for (int i = 0; i < BeatPlanDashboard.this.type_data.length(); i++) {
                                            BeatPlanDashboard.this.resultdata.put(BeatPlanDashboard.this.type_data.get(i));
                                        }
                                    }
                                    // A section is replaced only when its array's first element is
                                    // not null; an empty array also counts as null here, so the
                                    // previous list stays in place.
                                    if (result.has("category") && (result.getJSONArray("category").isNull(0) ^ true)) {
                                        BeatPlanDashboard.this.category_data = result.getJSONArray("category");
                                    }
                                    // total is replaced whenever the key holds a non-null value.
                                    if (result.has("total") && (result.isNull("total") ^ true)) {
                                        BeatPlanDashboard.this.total_data = result.getJSONArray("total");
                                    }
                                    if (result.has("priority_product") && (result.getJSONArray("priority_product").isNull(0) ^ true)) {
                                        BeatPlanDashboard.this.priority_data = result.getJSONArray("priority_product");
                                    }
                                    if (result.has("landmark_data") && (result.getJSONArray("landmark_data").isNull(0) ^ true)) {
                                        BeatPlanDashboard.this.landmark_data = result.getJSONArray("landmark_data");
                                    }
                                    if (result.has("unscheduled_order") && (result.getJSONArray("unscheduled_order").isNull(0) ^ true)) {
                                        BeatPlanDashboard.this.unscheduled_data = result.getJSONArray("unscheduled_order");
                                    }
                                    // Success returns with SyncFailed still false.
                                    return null;
                                } catch (Exception e) {
                                    aLog.error(e);
                                    BeatPlanDashboard.this.SyncFailed = true;
                                    return null;
                                }
                            }
                            BeatPlanDashboard.this.SyncFailed = true;
                            return null;
                        }
                    }
                    // Reached when the response or its payload is null, which marks the run as
                    // failed.
                    BeatPlanDashboard.this.SyncFailed = true;
                } catch (Exception e2) {
                    aLog.error(e2);
                    BeatPlanDashboard.this.SyncFailed = true;
                }
                return null;
            }
        }, new Callable<String>() {
            public String call() {
                // Data is shown unless this is the first load and it failed; a failed later load
                // rebinds what the fields still hold, from earlier fetches or from sections this
                // run replaced before failing.
                if (!BeatPlanDashboard.this.FirstTimeLoad || !BeatPlanDashboard.this.SyncFailed) {
                    BeatPlanDashboard.this.classgridadapter.setData(BeatPlanDashboard.this.class_data);
                    BeatPlanDashboard.this.classgridview.setExpanded(true);
                    BeatPlanDashboard.this.typegridadaptor.setData(BeatPlanDashboard.this.type_data);
                    if (BeatPlanDashboard.this.category_data != null) {
                        BeatPlanDashboard.this.CategorySectionListAdapter.setData(BeatPlanDashboard.this.category_data);
                    }
                    if (BeatPlanDashboard.this.landmark_data != null) {
                        BeatPlanDashboard.this.landmarksSectionListAdapter.setData(BeatPlanDashboard.this.landmark_data);
                    }
                    if (BeatPlanDashboard.this.category_data != null) {
                        BeatPlanDashboard.this.prioritySectionListAdapter.setData(BeatPlanDashboard.this.priority_data);
                    }
                    if (BeatPlanDashboard.this.category_data != null) {
                        BeatPlanDashboard.this.unscheduledSectionListAdapter.setData(BeatPlanDashboard.this.unscheduled_data);
                    }
                    BeatPlanDashboard.this.PopulateMonthlyData();
                    // Only a successful run ends the first-load phase, so a screen whose every
                    // load has failed still closes on its next failure.
                    if (!BeatPlanDashboard.this.SyncFailed) {
                        BeatPlanDashboard.this.FirstTimeLoad = false;
                    }
                } else {
                    // On a failed first load the user sees an alert, setOnBackPressed is called
                    // with nulls, and back navigation leaves the fragment.
                    BeatPlanDashboard.ShowAlertDialog(BeatPlanDashboard.this.getActivity(), "Oops . . .", "Failed to fetch data. Check internet connectivity . . . !!!!");
                    BeatPlanDashboard.this.scope.main().setOnBackPressed(null, null);
                    BeatPlanDashboard.this.scope.main().onBackPressed();
                }
                return null;
            }
        });
    }

    /**
     * Fills the totals panel: target, visited and total retailers are summed over the class rows,
     * while achieved value, averages, SKU count and productive retailers come from the first
     * total_data object. Every value is read before any text is set, so a missing key or short
     * array throws into the catch, which only logs and leaves all the views unchanged.
     */
    private void PopulateMonthlyData() {
        TextView total_achievement_title = (TextView) this.rootView.findViewById(R.id.total_achievement_title);
        TextView total_coverage_title = (TextView) this.rootView.findViewById(R.id.total_coverage_title);
        TextView total_productive = (TextView) this.rootView.findViewById(R.id.total_productive);
        TextView total_not_visited = (TextView) this.rootView.findViewById(R.id.total_not_visited);
        TextView total_avg_order = (TextView) this.rootView.findViewById(R.id.total_avg_order);
        TextView total_uniq_sku = (TextView) this.rootView.findViewById(R.id.total_uniq_sku);
        TextView total_no_order = (TextView) this.rootView.findViewById(R.id.total_no_order);
        TextView total_avg_sku = (TextView) this.rootView.findViewById(R.id.total_avg_sku);

        try {
            int target = 0, achieved = 0, retailers = 0, total_retailers = 0, avg_order = 0, avg_sku = 0, sku_count = 0, visited = 0;
            for (int i = 0; i < this.class_data.length(); i++) {
                // resultdata is indexed up to class_data's length because its leading entries are
                // the class rows; an empty resultdata after a failed fetch makes this get throw.
                JSONObject _o = (JSONObject) this.resultdata.get(i);
                target += StringHelper.roundtoInteger(_o.getString("total_target"));
                visited += StringHelper.roundtoInteger(_o.getString("visited_retailers"));
                total_retailers += StringHelper.roundtoInteger(_o.getString("total_retailers"));
            }

            achieved = StringHelper.roundtoInteger(this.total_data.getJSONObject(0).getString("total_value"));

            avg_order = StringHelper.roundtoInteger(this.total_data.getJSONObject(0).getString("order_avg"));

            sku_count = StringHelper.roundtoInteger(this.total_data.getJSONObject(0).getString("sku_count"));

            avg_sku = StringHelper.roundtoInteger(this.total_data.getJSONObject(0).getString("avg_sku_order"));

            retailers = StringHelper.roundtoInteger(this.total_data.getJSONObject(0).getString("productive_retailers"));

            // Example: 40 total retailers and 35 visited give 5; 42 visited would give -7, which
            // the branch below shows as 0.
            int not_visited = total_retailers - visited;

            // Shown as achieved over target, for example 12000/15000.
            total_achievement_title.setText("" + achieved + "/" + target);
            total_coverage_title.setText("" + total_retailers);
            total_productive.setText("" + retailers);
            if (not_visited > 0) {
                total_not_visited.setText("" + not_visited);
            } else {
                total_not_visited.setText("0");
            }
            total_avg_order.setText("" + avg_order);
            total_uniq_sku.setText("" + sku_count);
            total_avg_sku.setText("" + avg_sku);
            total_no_order.setText("" + visited);
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    public void raiseSyncFinish(Context mContext, Intent intent) {
        super.raiseSyncFinish(mContext, intent);
    }

    /**
     * Supplies a BeatScheduleDB as this fragment's database helper; the summary itself queries
     * BeatPlanDB and SalesTeamDB directly.
     */
    public Object databaseHelper(Context context) throws Exception {
        return new BeatScheduleDB(context);
    }

    /**
     * Builds the menu fragment and adds a Refresh entry that reloads the selected month and closes
     * the menu; an error thrown there is logged through MainActivity's logger.
     */
    public void SetAdditionalMenuButton() {
        initMenuFragment();
        AddMenuButton("Refresh", R.drawable.ic_cached_white, new SingleClickListener() {
            public void onClicked(View v) {
                try {
                    BeatPlanDashboard.this.RefreshPage(BeatPlanDashboard.this.selected_month);
                    BeatPlanDashboard.this.closeMenuFragment();
                } catch (Exception ex) {
                    MainActivity.aLog.error("Beat Plan DashBoard Refresh Error", ex);
                }
            }
        });
    }

    /**
     * This fixed title goes to the base class; onCreateView separately sets the main title from
     * the plan record.
     */
    protected String setFragmentTitle() {
        return "Monthly Summary";
    }

    /**
     * No drawer entries are supplied for this screen.
     */
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }
}
