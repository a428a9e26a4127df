/*
 * Shows a sales dashboard for one salesperson or for a whole sales team, over a day, week or month
 * that the user can step through. onCreate works out whose data to show from the fragment
 * arguments and falls back to the logged-in user. onCreateView inflates the layout only once,
 * wires the navigation, mode, call, edit and tracking controls, fills the profile and territory
 * section from the local database, then calls RefreshPage. RefreshPage hands two callables to
 * PerformAsyncTask. The first moves dbCalendar by currentCount for the current viewDashboardMode,
 * builds start_date and end_date, asks the server for dashboard data and stores each returned
 * array in a field. The second either leaves the screen on failure or calls RenderPage, whose
 * Populate methods each draw one section from those shared fields.
 */
package com.renroza.salesdiary.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResTerritoryDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatproduct.BeatProductTarget;
import com.renroza.salesdiary.beatproduct.BeatProductTargetDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.device.DeviceDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackDeviceList;
import com.renroza.salesdiary.mapping.TrackList;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.monthlyplan.MonthlyPlan;
import com.renroza.salesdiary.salesteam.ManageUserView;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;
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
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalespersonDashboard extends BaseFragment {
    /**
     * Static logger shared by every instance; most catch blocks in this class report through it
     * instead of rethrowing.
     */
    public static final BaseLogger aLog = BaseLogger.getLogger("AboutFragment");
    /**
     * Inflated on the first onCreateView and kept, so a later onCreateView reuses the same view
     * and does not rewire listeners or refetch.
     */
    View rootView = null;
    ImageView dashboard_next, dashboard_prev;
    TextView dashboard_mode_day, dashboard_mode_week, dashboard_mode_month;
    TextView territory,beats;
    ExpandableHeightListView territory_list,category_list,priority_list,landmark_list,unscheduled_list;
    ExpandableHeightGridView typegridview, classgridview;
    BeatDashboardAdapter typegridadaptor, classgridadapter;
    /**
     * Period bounds in OEDate.androidDayFormat, written by RefreshPage and read later by the beat
     * and focus product click handlers so that the screens they open use the same period; cleared
     * to "" at the start of every refresh.
     */
    String start_date = "", end_date = "";
    /**
     * Zero means no salesperson was passed; onCreate then uses the logged-in user, but only when
     * team_id is also zero.
     */
    private int salesman_id;
    /**
     * Filled from the salesman record's mobilenumber; the call button treats "", "null" and
     * "false" all as no number.
     */
    String mobileNum= "";
    TextView mobile;
    ImageView call,edit;
    /**
     * Whole days between period start and end, found by integer division in RefreshPage: 0 for a
     * day, 6 for a week, 27 to 30 for a month, so the check below 10 in
     * PopulateFocusProductInformation holds only for day and week views.
     */
    Integer period_count = 0;
    /**
     * currentCount is the step that the next RefreshPage applies to dbCalendar: -1 from prev, 1
     * from next, 0 to reload; RefreshPage sets it back to 0 after using it.
     */
    int selected_month = 0, currentCount = 0;
    /**
     * Day number passed to every ShowProgressBar call; set in onCreate, by the month button and by
     * PopulateBeatInformation.
     */
    private int day_of_the_month;
    /**
     * One of "month", "day" or "week"; it picks the branch in both RefreshPage and
     * PopulateDashboardTitle.
     */
    String viewDashboardMode = "month";
    /**
     * These arrays start empty and are replaced only when the server reply contains the matching
     * key, so a missing key leaves the previous period's array in place.
     */
    JSONArray users_beat_data = new JSONArray();
    JSONArray users_focus_data = new JSONArray();
    JSONArray users_monthlysummary_data = new JSONArray();
    JSONArray users_category_data = new JSONArray();
    JSONArray users_retailertype_data = new JSONArray();
    JSONArray users_retailerclass_data = new JSONArray();
    JSONArray users_attendance_data = new JSONArray();
    JSONArray users_leave_data = new JSONArray();
    JSONArray users_landmark_data = new JSONArray();

    /**
     * Team record loaded in onCreate when a team_id is passed, otherwise null; onCreateView uses
     * it to choose the title.
     */
    OEDataRow teamrow;
    /**
     * Non-zero team_id switches the screen into team mode: the profile block and attendance are
     * hidden and the members of the team and its child teams are queried.
     */
    int team_id = 0;
    ImageView tracking;
    JSONArray users_priority_product    = new JSONArray();
    JSONArray users_unscheduled_order   = new JSONArray();

    /**
     * Start of the shown period at midnight; RefreshPage moves it in place, and each mode button
     * resets it to today before refreshing.
     */
    Calendar dbCalendar;
    /**
     * Written by RefreshPage's fetch callable and read by its completion callable to choose
     * between the error path and RenderPage.
     */
    private boolean SyncFailed = false;
    private boolean page_not_refreshed = true;

    /**
     * Empty while device lookup has no error; FetchDevicesForTracking's completion callable shows
     * any other value as the alert text.
     */
    private String tracking_error_status = "";


    /**
     * Reads salesman_id and team_id from the arguments, loads the team row, sets dbCalendar to
     * today at midnight and registers the back handler; any exception is only logged, so the
     * fields keep their defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scope = new AppScope(getActivity());
        Bundle bundle = getArguments();
        try {
            // A salesman_id that is absent, zero or negative is ignored and the field stays 0.
            if (bundle != null && bundle.containsKey("salesman_id") && bundle.getInt("salesman_id") > 0) {
                this.salesman_id = bundle.getInt("salesman_id");
            }

            if(bundle !=null && bundle.containsKey("team_id") && bundle.getInt("team_id") > 0){
                this.team_id = bundle.getInt("team_id");
                SalesTeamDB salesTeam = new SalesTeamDB(getActivity());
                teamrow = salesTeam.select(team_id);
            }else{
                this.teamrow = null;
            }

            // With neither id passed, the dashboard is for the logged-in user; when both are
            // passed, team_id wins later, because the team checks come first.
            if (this.team_id == 0 && this.salesman_id == 0) {
                this.salesman_id = OEUser.current(getActivity()).getUserId();
            }
            this.selected_month = 0;
            dbCalendar = Calendar.getInstance();
            // The day is read before the time fields are cleared, though clearing only the time
            // does not change it.
            day_of_the_month = dbCalendar.get(Calendar.DAY_OF_MONTH);
            // Clearing minute, second and millisecond and setting the hour to 0 makes the period
            // start at 00:00:00.000 of today.
            dbCalendar.clear(Calendar.MINUTE);
            dbCalendar.clear(Calendar.SECOND);
            dbCalendar.clear(Calendar.MILLISECOND);
            dbCalendar.set(Calendar.HOUR_OF_DAY, 0);

            // The handler removes itself with setOnBackPressed(null, null) before navigating, so
            // the next back press is not caught by this dashboard again.
            scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // When opened from a notification, back goes to the home fragment; otherwise
                    // it pops this fragment off the back stack.
                    if(bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")) {
                        scope.main().setOnBackPressed(null, null);
                        scope.main().startHomeFragment();
                    } else {
                        scope.main().setOnBackPressed(null,null);
                        scope.main().getSupportFragmentManager().popBackStack();
                    }
                }
            }, requireActivity());

        } catch (Exception ex) {
            aLog.error(ex + "Failed to Fetch SalesMan and Team");
        }
    }

    /**
     * Sets the title, then builds and wires the view only on the first call; later calls just
     * reset the title and the menu and return the kept rootView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            final Bundle bundle = getArguments();
            // A team dashboard is titled with the team name plus " Dashboard"; a personal one uses
            // getTitle().
            if(teamrow == null)
                scope.main().setTitle(getTitle());
            else
                scope.main().setTitle(teamrow.getString("name")+" Dashboard");
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_monthly_dashboard, container, false);

                dashboard_next = rootView.findViewById(R.id.dashboard_next);
                dashboard_prev = rootView.findViewById(R.id.dashboard_prev);
                dashboard_mode_day = rootView.findViewById(R.id.dashboard_mode_day);
                dashboard_mode_week = rootView.findViewById(R.id.dashboard_mode_week);
                dashboard_mode_month = rootView.findViewById(R.id.dashboard_mode_month);
                territory = rootView.findViewById(R.id.salesteam_list_territory);
                beats = rootView.findViewById(R.id.salesteam_list_beats);
                territory_list = rootView.findViewById(R.id.salesteam_territorylist);
                category_list = rootView.findViewById(R.id.salesteam_categorylist);
                priority_list = rootView.findViewById(R.id.priority_productlist);
                landmark_list = rootView.findViewById(R.id.landmark_list);
                unscheduled_list = rootView.findViewById(R.id.unscheduled_orderslist);
                mobile = rootView.findViewById(R.id.txt_mobile);
                call = rootView.findViewById(R.id.img_call);
                edit = rootView.findViewById(R.id.memberdashboard_edit);
                tracking = rootView.findViewById(R.id.img_tracking);

                // dbCalendar is reset to today at midnight again here, so the first RefreshPage
                // always starts from the current period.
                dbCalendar = Calendar.getInstance();
                dbCalendar.clear(Calendar.MINUTE);
                dbCalendar.clear(Calendar.SECOND);
                dbCalendar.clear(Calendar.MILLISECOND);
                dbCalendar.set(Calendar.HOUR_OF_DAY, 0);

                // A notification opens the dashboard in day mode with the day tab highlighted; the
                // RefreshPage call at the end of this block then loads today only.
                if(bundle != null && bundle.containsKey("called_from_notification") && bundle.getBoolean("called_from_notification")){
                    viewDashboardMode="day";
                    dashboard_mode_day.setTextColor(Color.parseColor("#4BBC73"));
                    dashboard_mode_week.setTextColor(Color.GRAY);
                    dashboard_mode_month.setTextColor(Color.GRAY);
                }

                // Prev and next only set the step; RefreshPage applies it. For example, in month
                // mode showing March, prev sets currentCount to -1 and the refresh moves
                // dbCalendar to 1 February.
                dashboard_prev.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                currentCount = -1;
                                RefreshPage();
                            }
                        }
                );
                dashboard_next.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                currentCount = 1;
                                RefreshPage();
                            }
                        }
                );
                // Each mode button resets dbCalendar to today, moves the green highlight to itself
                // and reloads with step 0. Only the month button also refreshes day_of_the_month.
                dashboard_mode_month.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                viewDashboardMode = "month";
                                dbCalendar = Calendar.getInstance();
                                dbCalendar.clear(Calendar.MINUTE);
                                dbCalendar.clear(Calendar.SECOND);
                                dbCalendar.clear(Calendar.MILLISECOND);
                                dbCalendar.set(Calendar.HOUR_OF_DAY, 0);

                                day_of_the_month = dbCalendar.get(Calendar.DAY_OF_MONTH);

                                dashboard_mode_day.setTextColor(Color.GRAY);
                                dashboard_mode_week.setTextColor(Color.GRAY);
                                dashboard_mode_month.setTextColor(Color.parseColor("#4BBC73"));
                                currentCount = 0;
                                RefreshPage();
                            }
                        }
                );
                dashboard_mode_day.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                viewDashboardMode = "day";
                                dbCalendar = Calendar.getInstance();
                                dbCalendar.clear(Calendar.MINUTE);
                                dbCalendar.clear(Calendar.SECOND);
                                dbCalendar.clear(Calendar.MILLISECOND);
                                dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                dashboard_mode_day.setTextColor(Color.parseColor("#4BBC73"));
                                dashboard_mode_week.setTextColor(Color.GRAY);
                                dashboard_mode_month.setTextColor(Color.GRAY);
                                currentCount = 0;
                                RefreshPage();
                            }
                        }
                );
                dashboard_mode_week.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                viewDashboardMode = "week";
                                dbCalendar = Calendar.getInstance();
                                dbCalendar.clear(Calendar.MINUTE);
                                dbCalendar.clear(Calendar.SECOND);
                                dbCalendar.clear(Calendar.MILLISECOND);
                                dbCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                dashboard_mode_day.setTextColor(Color.GRAY);
                                dashboard_mode_week.setTextColor(Color.parseColor("#4BBC73"));
                                dashboard_mode_month.setTextColor(Color.GRAY);
                                currentCount = 0;
                                RefreshPage();
                            }
                        }
                );

                // The tracking icon is shown and wired only when module_track is installed;
                // otherwise it is removed from the layout with GONE.
                if(ModulesConfig.IsInstalled("module_track",getActivity())){
                    tracking.setVisibility(View.VISIBLE);
                    tracking.setOnClickListener(
                            new SingleClickListener() {
                                @Override
                                public void onClicked(View v) {
                                    FetchDevicesForTracking(salesman_id);
                                }
                            }
                    );
                }else{
                    tracking.setVisibility(View.GONE);
                }

                // Opens ManageUserView for salesman_id as member_id; in team mode that id may be
                // 0.
                edit.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                Bundle data = new Bundle();
                                data.putInt("member_id",salesman_id);
                                new AppScope(getContext()).main().startChildFragment(new ManageUserView(),data,true);
                            }
                        }
                );

                call.setOnClickListener(
                        new SingleClickListener() {
                            @Override
                            public void onClicked(View v) {
                                try{
                                    // Only a real-looking number opens the dialer, with a tel:
                                    // URI; startActivity failures are caught and shown as a short
                                    // toast.
                                    if(!"null".equals(mobileNum) && !"".equals(mobileNum) && !"false".equals(mobileNum)){
                                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobileNum));
                                        startActivity(intent);
                                    }else{
                                        Toast.makeText(getActivity(), "Mobile Number Not Available", Toast.LENGTH_LONG).show();
                                    }

                                } catch (Exception ex) {
                                    Toast.makeText(getActivity(), "Failed to make call", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );
                // For a team, the title is read again from SalesTeamDB by team_id.
                if(team_id > 0){
                    scope.main().setTitle(new SalesTeamDB(getActivity()).select(team_id).getString("name") + " Dashboard");
                }

                // Profile and territory data come from the local database and are loaded before
                // the first server refresh starts.
                LoadPersonalInformation();

                RefreshPage();
            }
            // The options menu and the extra menu buttons are set up on every onCreateView,
            // including when rootView is reused.
            setHasOptionsMenu(true);
            SetAdditionalMenuButton();
        } catch (Exception Ex) {
            aLog.error(Ex);
        }
        return rootView;
    }

    /**
     * Asks the server for the devices of one user and opens the device tracking list, or shows an
     * alert explaining why it could not.
     */
    private void FetchDevicesForTracking(final int salesman_id){
        // Filled by the fetch callable and read by the completion callable, so it is declared
        // final outside both.
        final JSONArray devices = new JSONArray();
        tracking_error_status = "";
        // The fetch callable calls getUserDevices through DeviceDB with user_id. An RPC error
        // stores its message; a result with "error" stores that text; a result with "success"
        // copies each device into devices; any other result stores its whole text. An exception is
        // only printed, leaving the status empty and devices empty.
        PerformAsyncTask(getActivity(), "Finding connected devices . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                JSONObject postData = new JSONObject();
                postData.put("user_id", salesman_id);
                OdooSyncResponse response = new OdooSyncResponse();
                try{
                    new DeviceDB(getActivity()).callMethod("getUserDevices",postData,response);
                    if(response.get().error !=null){
                        tracking_error_status = response.get().error.getString("message");
                    }else{
                        OdooResult result = response.get().result;
                        if(result != null){
                            if(result.has("error")){
                                tracking_error_status = result.getString("error");
                            }else if(result !=null && result.has("success")){
                                JSONArray success_devices = result.getJSONArray("success");
                                for (int index = 0; index < success_devices.length(); index++) {
                                    devices.put(success_devices.get(index));
                                }
                            }else{
                                tracking_error_status = result.toString();
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                return null;
            }
        },new Callable<String>() {
            @Override
            public String call() {
                if(tracking_error_status != ""){
                    ShowAlertDialog(getActivity(), "Oops !!", tracking_error_status);
                }else if(devices.length() > 0){
                    Bundle data = new Bundle();
                    data.putString("devices",devices.toString());
                    new AppScope(getContext()).main().startChildFragment(new TrackDeviceList(),data,true);
                }else{
                    if(MainActivity.hasConnection){
                        ShowAlertDialog(getActivity(), "Oops !!", "Failed to fetch devices !!");
                    }else{
                        ShowAlertDialog(getActivity(), "Oops !!", "Failed to connect to server, check connectivity !!");
                    }
                }
                return null;
            }
        });
    }

    /**
     * Works out the period from dbCalendar, viewDashboardMode and currentCount, fetches all
     * dashboard sections for it in one server call, and then renders the page or leaves the
     * screen.
     */
    private void RefreshPage() {
        SyncFailed = false;
        start_date = "";
        end_date = "";
        PerformAsyncTask(getActivity(), "Syncing . . . ", new Callable<String>() {
            @Override
            public String call() {
                try {
                    // end starts as today at 23:59:59.000; its month, day and year are then copied
                    // from dbCalendar, so it ends on the last second of the period.
                    Calendar end = Calendar.getInstance();
                    end.set(Calendar.MINUTE, 59);
                    end.set(Calendar.SECOND, 59);
                    end.clear(Calendar.MILLISECOND);
                    end.set(Calendar.HOUR_OF_DAY, 23);
                    switch (viewDashboardMode) {
                        // Month: shift by currentCount months, then go to day 1; end is the last
                        // day of that month. Example: dbCalendar on 15 March with step -1 becomes
                        // 15 February, then 1 February, and end becomes the 28th or 29th.
                        case "month":
                            dbCalendar.add(Calendar.MONTH, currentCount);
                            dbCalendar.set(Calendar.DAY_OF_MONTH, dbCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
                            end.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                            end.set(Calendar.DATE, dbCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                            break;
                        // Day: shift by currentCount days; start and end share that date, so the
                        // period runs from 00:00:00 to 23:59:59.
                        case "day":

                            dbCalendar.add(Calendar.DATE, currentCount);
                            end.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                            end.set(Calendar.DATE, dbCalendar.get(Calendar.DAY_OF_MONTH));
                            break;
                        // Week: shift by currentCount weeks, then go back to the locale's first
                        // day of the week; end is 6 days later. Example: with Sunday first, a
                        // Wednesday the 10th becomes Sunday the 7th and end becomes Saturday the
                        // 13th.
                        case "week":
                            dbCalendar.add(Calendar.WEEK_OF_YEAR, currentCount);
                            dbCalendar.set(Calendar.DAY_OF_WEEK, dbCalendar.getFirstDayOfWeek());
                            end.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                            end.set(Calendar.DATE, dbCalendar.get(Calendar.DATE));
                            end.add(Calendar.DATE, 6);
                            break;
                    }
                    // The step is used once, so a later refresh from the menu reloads the same
                    // period instead of moving again.
                    currentCount = 0;
                    // The year is copied last, so a step across a year boundary, such as January
                    // back to December, moves end into the same year as the start.
                    end.set(Calendar.YEAR, dbCalendar.get(Calendar.YEAR));

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(OEDate.androidDayFormat);
                    start_date = simpleDateFormat.format(dbCalendar.getTime());
                    end_date = simpleDateFormat.format(end.getTime());

                    // Integer division drops the final 23:59:59 part of a day. For a 30-day month
                    // this gives 29 days 23:59:59 and so 29; a single day gives 0.
                    period_count = (int) ((end.getTimeInMillis() - dbCalendar.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                    List<Integer> all_sub_users;
                    List<OEDataRow> team;
                    // Collect the members of the team and its sub teams
                    if(team_id>0){
                        // Team mode sends the id of every member returned by getChildTeamMembers;
                        // personal mode sends a one-element list with salesman_id.
                        all_sub_users = new ArrayList<Integer>();
                        SalesTeamDB salesTeamDB = new SalesTeamDB(mContext);
                        team = salesTeamDB.getChildTeamMembers(team_id);
                        for(OEDataRow user : team) {
                            all_sub_users.add(user.getInt("id"));
                        }
                    }else{
                        all_sub_users = new ArrayList<Integer>();
                        all_sub_users.add(salesman_id);
                    }

                    JSONObject params = new JSONObject();
                    params.put("user_ids", all_sub_users);
                    params.put("start_date",start_date);
                    params.put("end_date", end_date);

                    ResUsersDB resUsers = new ResUsersDB(getContext());

                    OdooSyncResponse response = new OdooSyncResponse();
                    // A single call to get_users_dashboard_data returns all sections at once; a
                    // null result marks the sync as failed.
                    OdooResult hasData = resUsers.callMethod("get_users_dashboard_data", params, response).get().result;

                    if (hasData != null) {
                        // Each section field is replaced only when its key is present, so a reply
                        // without a key keeps the earlier array. The retailer type array is read
                        // from the key "tetailertype_data".
                        try {
                            if (hasData.has("beat_data")) {
                                users_beat_data = hasData.getJSONArray("beat_data");
                            }
                            if (hasData.has("focus_data")) {
                                users_focus_data = hasData.getJSONArray("focus_data");
                            }
                            if (hasData.has("category_data")) {
                                users_category_data = hasData.getJSONArray("category_data");
                            }
                            if (hasData.has("tetailertype_data")) {
                                users_retailertype_data = hasData.getJSONArray("tetailertype_data");
                            }
                            if (hasData.has("monthlysummary_data")) {
                                users_monthlysummary_data = hasData.getJSONArray("monthlysummary_data");
                            }
                            if (hasData.has("class_data")) {
                                users_retailerclass_data = hasData.getJSONArray("class_data");
                            }
                            if (hasData.has("attendance_data")) {
                                users_attendance_data = hasData.getJSONArray("attendance_data");
                            }
                            if (hasData.has("leave_data")) {
                                users_leave_data = hasData.getJSONArray("leave_data");
                            }
                            if (hasData.has("landmark_data")) {
                                users_landmark_data = hasData.getJSONArray("landmark_data");
                            }
                            if (hasData.has("priority_product")) {
                                users_priority_product = hasData.getJSONArray("priority_product");
                            } if (hasData.has("unscheduled_order")) {
                                users_unscheduled_order = hasData.getJSONArray("unscheduled_order");
                            }
                            SyncFailed = false;
                        } catch (Exception Ex) {
                            aLog.error(Ex);
                            SyncFailed = true;
                        }
                    } else {
                        SyncFailed = true;
                    }
                } catch (Exception e) {
                    aLog.error(e);
                    SyncFailed = true;
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // On failure the back handler is cleared and a back press is run, so the dashboard
                // closes after the alert; on success RenderPage draws every section from the
                // fields just filled.
                if (SyncFailed) {
                    ShowAlertDialog(getActivity(), "Oops . . .",
                            "Failed to fetch data. Check internet connectivity . . . !!!!");
                    scope.main().setOnBackPressed(null,null);
                    scope.main().onBackPressed();
                } else {
                    page_not_refreshed = false;
                    RenderPage();
                }
                return null;
            }
        });
    }

    /**
     * Redraws every section from the stored JSON arrays in a fixed order, starting with the period
     * title; most Populate methods catch their own exceptions, so one bad section does not stop
     * the rest.
     */
    private void RenderPage() {
        PopulateDashboardTitle();//This will set the day month year
        PopulateMonthlyData();
        PopulateFocusProductInformation();
        //To hide attendance details for team
        if (team_id > 0){
            LinearLayout hr_attendence_layout = rootView.findViewById(R.id.hr_attendence_layout);
            hr_attendence_layout.setVisibility(View.GONE);
        }else{
            PopulateAttendenceData();
        }
        // PopulateBeatInformation sets day_of_the_month from dbCalendar when there are beats, so
        // the PopulateMonthlyData call after it can pass a different day than the first call.
        PopulateBeatInformation();
        PopulateMonthlyData();
        PopulateProductCategoryData();
        PopulateRetailerTypeData();
        PopulateRetailerClassData();
        PopulateProductPriorityData();
        PopulateProductUnscheduledData();
        PopulateProductLandmarkData();
    }

    /**
     * Fills the profile block and the territory list from local tables only. In team mode the
     * territories come from the team; otherwise they come from the salesman record. Any exception
     * hides the list and shows the empty text.
     */
    private void LoadPersonalInformation() {
        LinearLayout salesman_info = rootView.findViewById(R.id.lyt_salesman_info);
        TextView txt_salesman_name = rootView.findViewById(R.id.txt_salesman_name);
        TextView tvEmptyView = rootView.findViewById(R.id.salesteam_territorylist_empty);

        try {
            // ids builds an SQL IN list: for territories 3 and 7 the loop gives "(3,7," and the
            // substring below swaps the trailing comma for ")", giving "(3,7)".
            String ids="(";
            // Hide Salesman Info, only show territories.
            if(team_id>0){
                salesman_info.setVisibility(View.GONE);
                ResUsersDB resUsersDB = new ResUsersDB(getContext());
                List<Object> territories = resUsersDB.GetTeamTerritoryIds(team_id);

                for(int i=0; i<territories.size();i++){
                    ids += territories.get(i) + ",";
                }
                ids= ids.substring(0,ids.length()-1) +")";

                ResTerritoryDB resTerritoryDB = new ResTerritoryDB(getContext());
                // The IN list is put straight into the raw selection given to
                // ResTerritoryDB.selectRaw.
                List<OEDataRow> territories_data = resTerritoryDB.selectRaw("id in "+ids);

                DashboardTerritoryListAdapter territorylist_adapter = new DashboardTerritoryListAdapter(getContext(), territories_data);
                territory_list.setAdapter(territorylist_adapter);
                territory_list.setExpanded(true);
            }else{
                salesman_info.setVisibility(View.VISIBLE);
                salesman_info.requestFocus();
                ResUsersDB resUsers = new ResUsersDB(getActivity());
                OEDataRow salesman_data = resUsers.select(salesman_id);

                if (salesman_data != null) {
                    //these are view change if there is data
                    tvEmptyView.setVisibility(View.GONE);
                    territory_list.setVisibility(View.VISIBLE);

                    //set salesman name
                    txt_salesman_name.setText(salesman_data.getString("user_name"));

                    //profile pic in circular type
                    boolean is_image = false;

                    // A picture is drawn only when user_datas is neither "false" nor ""; a bitmap
                    // that Base64Helper cannot decode leaves the current image in place.
                    if (!salesman_data.getString("user_datas").equals("false") && !salesman_data.getString("user_datas").equals(""))
                        is_image = true;
                    if (!is_image)
                        if (!salesman_data.getString("user_datas").equals("false") && !salesman_data.getString("user_datas").equals(""))
                            is_image = true;
                    if (is_image){
                        CircularImageView image = rootView.findViewById(R.id.dashboardpic);
                        Bitmap photoBitmap = Base64Helper.getBitmapImage(getActivity(), salesman_data.getString("user_datas"));
                        if (photoBitmap == null) {
                            photoBitmap = Base64Helper.getBitmapImage(getActivity(), salesman_data.getString("user_datas"));
                        }
                        if (photoBitmap != null)
                            image.setImageBitmap(photoBitmap);
                    }

                    //set mobile number
                    if(salesman_data.hasField("mobilenumber")) {
                        mobileNum = salesman_data.getString("mobilenumber");
                        mobile.setText("Ph : " + mobileNum);
                        call.setVisibility(View.VISIBLE);
                    }else{
                        mobile.setText("Phone not set");
                        call.setVisibility(View.GONE);
                    }

                    ResUsersDB resUsersDB = new ResUsersDB(getContext());
                    // The personal territory list reuses the same "(" prefix in ids and the same
                    // trailing-comma trim as the team branch.
                    List<Object> territories = resUsersDB.GetUserTerritoryIds(salesman_data.getInt("id"));

                    for(int i=0; i<territories.size();i++){
                        ids += territories.get(i) + ",";
                    }

                    ids= ids.substring(0,ids.length()-1) +")";

                    ResTerritoryDB resTerritoryDB = new ResTerritoryDB(getContext());
                    List<OEDataRow> territories_data = resTerritoryDB.selectRaw("id in "+ids);

                    //setting the territories_data to set the data on the territory_list - ListView
                    DashboardTerritoryListAdapter territorylist_adapter = new DashboardTerritoryListAdapter(getContext(), territories_data);
                    territory_list.setAdapter(territorylist_adapter);
                    territory_list.setExpanded(true);

                } else {
                    //If the salesman record is not found, the empty message is displayed.
                    territory_list.setVisibility(View.GONE);
                    tvEmptyView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            territory_list.setVisibility(View.GONE);
            tvEmptyView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Draws one clickable progress bar per focus product, only when feature_focus_product is
     * installed. Day and week views, where period_count is below 10, show a hint to open the
     * monthly tab instead.
     */
    private void PopulateFocusProductInformation() {
        LinearLayout focus_feature = rootView.findViewById(R.id.focus_feature_layout);
        LinearLayout focus_pb_layout = rootView.findViewById(R.id.focus_pb_layout);
        try {
            if (ModulesConfig.IsInstalled("feature_focus_product",getActivity())) {
                // The layout is emptied first, so a refresh replaces the old bars instead of
                // adding to them.
                focus_pb_layout.removeAllViews();
                focus_feature.setVisibility(View.VISIBLE);

                if (users_focus_data != null) {
                    if (period_count < 10) {
                        TextView txt = new TextView(getActivity());
                        txt.setText("Click Monthly Tab To View Focus Products");
                        focus_pb_layout.addView(txt);
                    } else {
                        if (users_focus_data.length() == 0) {
                            TextView txt = new TextView(getActivity());
                            txt.setText("No Focus Products");
                            focus_pb_layout.addView(txt);
                        } else {
                            for (int a = 0; a < users_focus_data.length(); a++) {
                                try {
                                    String product_name = users_focus_data.getJSONObject(a).getString("name");
                                    // Each row is parsed in its own try, so a malformed row is
                                    // logged and skipped while the others still draw. Target and
                                    // achieved are parsed as floats and cut to int, so "12.7"
                                    // becomes 12.
                                    int product_id = Integer.parseInt(users_focus_data.getJSONObject(a).getString("product_id"));
                                    float achieved = Float.parseFloat(users_focus_data.getJSONObject(a).getString("achieved"));
                                    float target = Float.parseFloat(users_focus_data.getJSONObject(a).getString("target"));
                                    View Ruler_View = ShowProgressBar((int) target, (int) achieved, focus_pb_layout, product_name, 30, day_of_the_month);
                                    Ruler_View.setOnClickListener(
                                            new SingleClickListener() {
                                                @Override
                                                public void onClicked(View v) {
                                                    // The click first syncs BeatProductTargetDB for the
                                                    // current start_date and end_date, then opens
                                                    // BeatProductTarget with the product, salesman and
                                                    // team ids.
                                                    BaseFragment.PerformAsyncTask(getActivity(), "Syncing focus products . . .", new Callable<String>() {
                                                        @Override
                                                        public String call() throws Exception {
                                                            BeatProductTargetDB.PerformSyncData(getActivity(), start_date, end_date);
                                                            return null;
                                                        }
                                                    }, new Callable<String>() {
                                                        @Override
                                                        public String call() {
                                                            Bundle data = new Bundle();
                                                            data.putInt("product_id", product_id);
                                                            data.putInt("salesman_id",salesman_id);
                                                            data.putInt("team_id",team_id);
                                                            scope.main().startChildFragment(new BeatProductTarget(), data, true);
                                                            return null;
                                                        }
                                                    });
                                                }
                                            }
                                    );
                                } catch (Exception ex) {
                                    aLog.error(ex);
                                }
                            }
                        }
                    }
                }
            } else {
                focus_feature.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // An outer failure adds a "No Focus Products" line after whatever was already added to
            // the layout.
            aLog.error(ex);
            TextView txt = new TextView(getActivity());
            txt.setText("No Focus Products");
            focus_pb_layout.addView(txt);
        }
    }

    /**
     * Shows present and leave counts from the first row of each array, or "0" when an array is
     * empty. The section is hidden when module_attendance is missing or parsing fails.
     */
    private void PopulateAttendenceData() {
        LinearLayout hr_attendance_layout = rootView.findViewById(R.id.hr_attendence_layout);
        Button monthly_attendance_present = rootView.findViewById(R.id.monthly_attendance_present);
        Button monthly_attendance_leave = rootView.findViewById(R.id.monthly_attendance_leave);

        if (ModulesConfig.IsInstalled("module_attendance",getActivity())) {
            try {
                if (users_attendance_data != null) {
                    if (users_attendance_data.length() > 0) {
                        String present_count = users_attendance_data.getJSONObject(0).getString("present_count");
                        monthly_attendance_present.setText(present_count);
                    } else {
                        monthly_attendance_present.setText("0");
                    }
                }
                if (users_leave_data != null) {
                    if (users_leave_data.length() > 0) {
                        String leave_count = users_leave_data.getJSONObject(0).getString("leave_count");
                        monthly_attendance_leave.setText(leave_count);
                    } else {
                        monthly_attendance_leave.setText("0");
                    }
                }
            } catch (Exception ex) {
                aLog.error(ex);
                hr_attendance_layout.setVisibility(View.GONE);
            }
        } else {
            hr_attendance_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Draws one progress bar per beat, with revenue against target; a click opens
     * BeatPlanDashboard for that beat and the current period.
     */
    private void PopulateBeatInformation() {
        try {
            LinearLayout pbLayout = rootView.findViewById(R.id.beat_pb_layout);
            pbLayout.removeAllViews();
            if (users_beat_data != null) {
                if (users_beat_data.length() == 0) {
                    TextView txt = new TextView(getActivity());
                    txt.setText("No Beats Performed");
                    pbLayout.addView(txt);
                } else {
                    for (int i = 0; i < users_beat_data.length(); i++) {
                        try {
                            final int beat_plan_id = Integer.parseInt(users_beat_data.getJSONObject(i).getString("beat_plan_id"));
                            int revenue_generated;
                            // A missing revenue counts as 0, while target and beat_plan_id are
                            // read as strings and parsed, so a non-integer value skips that beat.
                            if (users_beat_data.getJSONObject(i).has("revenue")) {
                                revenue_generated = users_beat_data.getJSONObject(i).getInt("revenue");
                            } else {
                                revenue_generated = 0;
                            }
                            int target = Integer.parseInt(users_beat_data.getJSONObject(i).getString("target"));
                            String beat_name = users_beat_data.getJSONObject(i).getString("name");
                            // In month mode dbCalendar is on day 1, so this sets the shared
                            // day_of_the_month to 1 for this and later progress bars.
                            day_of_the_month = dbCalendar.get(Calendar.DAY_OF_MONTH);
                            View Inflated_View = ShowProgressBar(target, revenue_generated, pbLayout, beat_name, 30, day_of_the_month);
                            Inflated_View.setOnClickListener(
                                    new SingleClickListener() {
                                        @Override
                                        public void onClicked(View v) {
                                            Bundle data = new Bundle();
                                            data.putInt("beat_plan_id", beat_plan_id);
                                            data.putString("start_date", start_date);
                                            data.putString("end_date", end_date);
                                            // The detail screen gets team_id for a team dashboard,
                                            // or salesman_id otherwise; only one of the two is put
                                            // in the bundle.
                                            if(team_id>0){
                                                data.putInt("team_id", team_id);
                                            }else if(salesman_id>0){
                                                data.putInt("salesman_id", salesman_id);
                                            }

                                            scope.main().startDetailFragment(new BeatPlanDashboard(), data);
                                        }
                                    }
                            );
                        } catch (Exception ex) {
                            aLog.error(ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Writes the period label: month abbreviation and year for month mode, a single day for day
     * mode, or a start and end range for week mode. It has no try, so a format error reaches
     * RenderPage.
     */
    private void PopulateDashboardTitle() {
        SimpleDateFormat simpleDateFormat = null;
        TextView dashboard_date = rootView.findViewById(R.id.dashboard_date);
        switch (viewDashboardMode) {
            case "month":
                simpleDateFormat = new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
                dashboard_date.setText(simpleDateFormat.format(dbCalendar.getTime()));
                break;
            case "day":
                simpleDateFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                dashboard_date.setText(simpleDateFormat.format(dbCalendar.getTime()));
                break;
            case "week":
                // The week end is rebuilt here the same way RefreshPage builds end: the start date
                // plus 6 days.
                Calendar calendar_week_start = Calendar.getInstance();
                calendar_week_start.set(Calendar.MINUTE, 59);
                calendar_week_start.set(Calendar.SECOND, 59);
                calendar_week_start.clear(Calendar.MILLISECOND);
                calendar_week_start.set(Calendar.HOUR_OF_DAY, 23);
                calendar_week_start.set(Calendar.MONTH, dbCalendar.get(Calendar.MONTH));
                calendar_week_start.set(Calendar.DATE, dbCalendar.get(Calendar.DATE));
                calendar_week_start.set(Calendar.YEAR, dbCalendar.get(Calendar.YEAR));
                calendar_week_start.add(Calendar.DATE, 6);
                simpleDateFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                SimpleDateFormat weekEndFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                dashboard_date.setText(simpleDateFormat.format(dbCalendar.getTime()) + " - " + weekEndFormat.format(calendar_week_start.getTime()));
                break;
        }
    }

    /**
     * Draws the revenue-against-target bar and the retailer coverage bar from the first summary
     * row; both layouts are emptied first.
     */
    private void PopulateMonthlyData() {
        LinearLayout progressbar_achivement_view = (LinearLayout) rootView.findViewById(R.id.pgb_achivement_layout);
        LinearLayout progressbar_coverage_view = (LinearLayout) rootView.findViewById(R.id.pgb_coverage_layout);
        progressbar_achivement_view.removeAllViews();
        progressbar_coverage_view.removeAllViews();
        try {
            if (users_monthlysummary_data != null) {
                if (users_monthlysummary_data.length() > 0) {
                    // All four values are parsed with Integer.parseInt, so a decimal string such
                    // as "12.5" throws; the catch only logs it, leaving both layouts empty.
                    int achieved = Integer.parseInt(users_monthlysummary_data.getJSONObject(0).getString("revenue"));
                    int target = Integer.parseInt(users_monthlysummary_data.getJSONObject(0).getString("target"));

                    int retailer_count = Integer.parseInt(users_monthlysummary_data.getJSONObject(0).getString("retailer_count"));
                    int visited_count = Integer.parseInt(users_monthlysummary_data.getJSONObject(0).getString("visited_count"));

                    ShowProgressBar(target, achieved, progressbar_achivement_view, "  ", 30, day_of_the_month);
                    ShowProgressBar(getActivity(), retailer_count, visited_count, progressbar_coverage_view, " ", 30, day_of_the_month, "PCT", 0, 0, 0, 0);
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Shows the category list through DashboardSectionListAdapter, or hides it and shows the empty
     * text when the array is empty; a null array changes neither view.
     */
    private void PopulateProductCategoryData() {
        try {
            TextView tvProductCatListEmptyView = rootView.findViewById(R.id.salesteam_categorylist_empty);
            if (users_category_data != null) {
                if (users_category_data.length() == 0) {
                    category_list.setVisibility(View.GONE);
                    tvProductCatListEmptyView.setVisibility(View.VISIBLE);
                } else {
                    tvProductCatListEmptyView.setVisibility(View.GONE);
                    category_list.setVisibility(View.VISIBLE);
                    DashboardSectionListAdapter categorylist_adapter = new DashboardSectionListAdapter(getActivity(), users_category_data);
                    category_list.setAdapter(categorylist_adapter);
                    category_list.setExpanded(true);
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Same pattern as the category list, applied to the priority product array and its own empty
     * view.
     */
    private void PopulateProductPriorityData() {
        try {
            TextView priority_empty = rootView.findViewById(R.id.priority_productlist_empty);
            if (users_priority_product != null) {
                if (users_priority_product.length() == 0) {
                    priority_list.setVisibility(View.GONE);
                    priority_empty.setVisibility(View.VISIBLE);
                } else {
                    priority_empty.setVisibility(View.GONE);
                    priority_list.setVisibility(View.VISIBLE);
                    DashboardSectionListAdapter categorylist_adapter = new DashboardSectionListAdapter(getActivity(), users_priority_product);
                    priority_list.setAdapter(categorylist_adapter);
                    priority_list.setExpanded(true);
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Same pattern as the category list, applied to the landmark array.
     */
    private void PopulateProductLandmarkData() {
        try {
            TextView empty_landmark_list = rootView.findViewById(R.id.landmark_list_empty);
            if (users_landmark_data != null) {
                if (users_landmark_data.length() == 0) {
                    landmark_list.setVisibility(View.GONE);
                    empty_landmark_list.setVisibility(View.VISIBLE);
                } else {
                    empty_landmark_list.setVisibility(View.GONE);
                    landmark_list.setVisibility(View.VISIBLE);
                    DashboardSectionListAdapter landmarlist_adapter = new DashboardSectionListAdapter(getActivity(), users_landmark_data);
                    landmark_list.setAdapter(landmarlist_adapter);
                    landmark_list.setExpanded(true);
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Same pattern as the category list, but the empty text is built from
     * LabelConfigModel.SecondaryUnscheduledOrder with "No " in front.
     */
    private void PopulateProductUnscheduledData() {
        try {
            TextView empty_unscheduled_list = rootView.findViewById(R.id.unscheduled_orderslist_empty);
            if (users_unscheduled_order != null) {
                if (users_unscheduled_order.length() == 0) {
                    unscheduled_list.setVisibility(View.GONE);
                    empty_unscheduled_list.setVisibility(View.VISIBLE);
                    empty_unscheduled_list.setText("No " + LabelConfigModel.SecondaryUnscheduledOrder);
                } else {
                    empty_unscheduled_list.setVisibility(View.GONE);
                    unscheduled_list.setVisibility(View.VISIBLE);
                    DashboardSectionListAdapter unschedulelist_adapter = new DashboardSectionListAdapter(getActivity(), users_unscheduled_order);
                    unscheduled_list.setAdapter(unschedulelist_adapter);
                    unscheduled_list.setExpanded(true);
                }
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * The retailer type grid is shown through BeatDashboardAdapter only when the array has rows;
     * otherwise it is hidden, with no empty text.
     */
    private void PopulateRetailerTypeData() {
        try {
            typegridview = (ExpandableHeightGridView) rootView.findViewById(R.id.type_gridview);
            if (users_retailertype_data != null && users_retailertype_data.length() > 0) {
                typegridview.setVisibility(View.VISIBLE);
                typegridadaptor = new BeatDashboardAdapter(getActivity(), users_retailertype_data, true);
                typegridview.setAdapter(typegridadaptor);
                typegridview.setExpanded(true);
            } else {
                typegridview.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }

    /**
     * Same as the retailer type grid, applied to the retailer class array.
     */
    private void PopulateRetailerClassData() {
        try {
            classgridview = (ExpandableHeightGridView) rootView.findViewById(R.id.class_gridview);
            if (users_retailerclass_data != null && users_retailerclass_data.length() > 0) {
                classgridview.setVisibility(View.VISIBLE);
                classgridadapter = new BeatDashboardAdapter(getActivity(), users_retailerclass_data, true);
                classgridview.setAdapter(classgridadapter);
                classgridview.setExpanded(true);
            } else {
                classgridview.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
    }
    @Override
    protected String setFragmentTitle() {
        return "Dashboard";
    }

    /**
     * Gives BaseFragment a BeatScheduleDB built on the supplied context.
     */
    @Override
    public Object databaseHelper(Context context) throws Exception {
        return new BeatScheduleDB(context);
    }

    /**
     * Supplies no drawer entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Adds three menu entries after initMenuFragment. Refresh reloads the current period because
     * currentCount is 0 after each refresh. View Tracks and View Schedule pass salesman_id, which
     * may be 0 on a team dashboard.
     */
    public void SetAdditionalMenuButton(){
        initMenuFragment();

        AddMenuButton("Refresh",R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    RefreshPage();
                    closeMenuFragment();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        AddMenuButton("View Tracks", R.drawable.ic_map_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    Bundle data = new Bundle();
                    data.putInt("salesman_id", salesman_id);
                    scope.main().startChildFragment(new TrackList(), data, true);
                    closeMenuFragment();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        AddMenuButton("View Schedule", R.drawable.ic_map_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    Bundle data = new Bundle();
                    data.putInt("member_id",salesman_id);
                    scope.main().startChildFragment(new MonthlyPlan(), data, true);
                    closeMenuFragment();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
}
