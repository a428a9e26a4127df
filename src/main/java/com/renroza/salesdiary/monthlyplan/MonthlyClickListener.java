/*
 * Handles a tap on a day in the monthly plan. It works out which actions the user may take for
 * that day and shows them in a centred popup, with the screen dimmed behind it. onClick compares
 * the tapped day with today and with the JC freeze date from the application record, then passes
 * the resulting permission flags to ShowClickedPopUp. ShowClickedPopUp shows or hides each action
 * row and wires its handler, which opens a child fragment through AppScope, runs an async sync or
 * hands off to another popup. The day string, schedule row and selected user are fixed at
 * construction, while onClick can clear the create, edit and cancel flags.
 */
package com.renroza.salesdiary.monthlyplan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.addressbook.AddressBookPopup;
import com.renroza.salesdiary.base.BaseListCallBack;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatHistoryPage;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.beatschedule.BeatScheduleService;
import com.renroza.salesdiary.beatschedule.BeatSchedulerPopUp;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.hrleaves.HrLeavePlanPopUp;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.mapping.TrackmapView;
import com.renroza.salesdiary.meets.MeetCreate;
import com.renroza.salesdiary.orders.EODSummary;
import com.renroza.salesdiary.vansale.VanSaleDB;
import com.renroza.salesdiary.vansale.VanSaleEOD;
import com.renroza.salesdiary.visits.VisitPlan;
import com.renroza.salesdiary.visits.VisitsAdapter;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Either beatScheduleData or selected_user may be null; null checks throughout decide which header
 * rows, actions and navigation targets apply for the tapped day.
 */
public class MonthlyClickListener implements View.OnClickListener {

    /**
     * Written by the first callable of the achievement update and read by the second, so this
     * field carries the outcome from the background step to the follow-up step.
     */
    boolean response_status;
    /**
     * Day in OEDate.androidDayFormat; it is parsed for date comparisons, converted for display and
     * server filters, and suffixed with a time of day for visits and weekly off.
     */
    private final String selectedDay;
    /**
     * Beat schedule row for the day, or null; its presence is what enables the edit, cancel,
     * details, map and achievement actions.
     */
    private final OEDataRow beatScheduleData;
    Context mContext;
    /**
     * Salesperson whose day is shown, or null; when set, its name fills the header and it takes
     * priority over the schedule in ViewActivities.
     */
    OEDataRow selected_user;
    /**
     * Permission flags set by the constructor; onClick may clear them under a JC freeze and
     * nothing here sets them back, so later taps on the same listener stay restricted.
     */
    private boolean createSchedule, editSchedule, cancelSchedule;
    /**
     * Set by onClick and reset to false at the start of each tap before the freeze test.
     */
    private boolean jcFreeze;

    /**
     * The viewActivity argument is stored as the edit permission, and the cancel permission starts
     * enabled for every instance; only the JC freeze check in onClick turns it off.
     */
    public MonthlyClickListener(Context mContext, boolean viewActivity, boolean addSchedule, OEDataRow beatData, String selectedDay, OEDataRow selected_user) {
        this.beatScheduleData = beatData;
        this.selectedDay = selectedDay;
        this.mContext = mContext;

        this.selected_user = selected_user;

        this.createSchedule = addSchedule;
        this.editSchedule = viewActivity;
        this.cancelSchedule = true;
    }

    @Override
    public void onClick(View view) {
        try {
            boolean showViewOption, showAddOption = false;
            // Both the tapped day and today are parsed with the same pattern, so the before() test
            // below compares values built the same way.
            SimpleDateFormat calendarDateFormat = (new SimpleDateFormat());
            calendarDateFormat.applyPattern(OEDate.androidDayFormat);

            Date selectedDate = calendarDateFormat.parse(this.selectedDay);

            Date todayDate = calendarDateFormat.parse(OEDate.getLocalDay());

            // Only the first application record is read; it supplies the JC freeze date.
            OEDataRow app_data = new ApplicationDB(mContext).select().get(0);
            jcFreeze = false;

            // The freeze applies only when the feature is installed and the record carries a
            // freeze date.
            if (ModulesConfig.IsInstalled("feature_jc_freeze", mContext) && app_data.hasField("jc_freeze_date")) {
                Date freeze_date = calendarDateFormat.parse(app_data.getString("jc_freeze_date"));
                // Only the day of month of the freeze date is used; its month and year play no
                // part in the comparison.
                int freeze_date_day = Integer.valueOf((String) DateFormat.format("dd", freeze_date));
                int today_date_day = Integer.valueOf((String) DateFormat.format("dd", todayDate));
                int today_date_month = Integer.valueOf((String) DateFormat.format("M", todayDate));

                int selected_date_month = Integer.valueOf((String) DateFormat.format("M", selectedDate));
                int selected_date_year = Integer.valueOf((String) DateFormat.format("yyyy", selectedDate));
                int today_date_year = Integer.valueOf((String) DateFormat.format("yyyy", todayDate));
                // Year and month are checked separately. Example: today 15 June, freeze day 10,
                // tapped 20 June gives 6 <= 6 and 10 < 15, so the day is frozen; tapped 2 July
                // gives 7 > 6 and no freeze. A tapped December of last year also fails the month
                // test, since 12 > 6.
                if (selected_date_year <= today_date_year && selected_date_month <= today_date_month) {
                    // Once the freeze day of the month has passed, create, edit and cancel are
                    // cleared on the instance fields, not only for this tap.
                    if (freeze_date != null && freeze_date_day < today_date_day) {
                        jcFreeze = true;
                        createSchedule = false;
                        editSchedule = false;
                        this.cancelSchedule = false;
                    }
                }
            }

            boolean canUpdateAchievement = false;
            // The manual achievement update needs both the feature and an existing schedule;
            // because of this, the achievement handler in ShowClickedPopUp reads the schedule row
            // without a null check.
            if (ModulesConfig.IsInstalled("feature_update_achievements_manually", mContext) && this.beatScheduleData != null) {
                canUpdateAchievement = true;
            }

            // A view option exists when there is a schedule or a user whose activities can be
            // shown.
            showViewOption = this.beatScheduleData != null || this.selected_user != null;


            // Past days never offer add, edit or cancel; only viewing and the achievement update
            // can appear, and with nothing to view the user gets an alert instead of the popup.
            if (selectedDate.before(todayDate)) {
                if (showViewOption) {
                    this.ShowClickedPopUp(showAddOption, showViewOption, false, false, canUpdateAchievement);
                } else {
                    BaseFragment.ShowAlertDialog(this.mContext, "Oops!", "Cannot add schedules older than today.");
                }
            } else {
                // Without a schedule there is nothing to edit, cancel or update, so only the add
                // and view flags pass through.
                if (this.beatScheduleData == null) {
                    this.ShowClickedPopUp(this.createSchedule, showViewOption, false, false, false);
                } else {
                    this.ShowClickedPopUp(createSchedule, showViewOption, editSchedule, cancelSchedule, canUpdateAchievement);
                }
            }
        } catch (Exception exp) {
            // Any exception from date parsing, the database reads or building the popup ends here.
            // This includes the RuntimeException that wraps a ParseException from the visit date
            // check, and the user sees one generic alert.
            exp.printStackTrace();
            BaseFragment.ShowAlertDialog(this.mContext, "Cannot Edit", "Insufficient Permission or Invalid Date!!");
        }


    }

    /**
     * With a selected user, it syncs that member's activity for the day, converting the day to the
     * server filter format, then opens BeatHistoryPage with the member id and the unconverted day.
     * Otherwise it opens SalesTeamActivityPage with the schedule's id, salesman and date. With
     * neither set it does nothing, but the popup only offers this action when one of them is set.
     */
    private void ViewActivities() {
        if (this.selected_user != null) {
            BaseFragment.PerformAsyncTask(this.mContext, "Fetching Activities . . .", new Callable<String>() {
                @Override
                public String call() throws Exception {
                    BeatOrdersService.performSyncMemberActivity(mContext, selected_user.getInt("id"), OEDate.convertToDisplayDate(MonthlyClickListener.this.selectedDay, OEDate.androidDayFormat, OEDate.serverFilterFormat));
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Bundle bundle = new Bundle();
                    bundle.putInt("member_id", selected_user.getInt("id"));
                    bundle.putString("device_time", selectedDay);
                    new AppScope(mContext).main().startChildFragment(new BeatHistoryPage(), bundle, true);
                    return null;
                }
            });
        } else if (this.beatScheduleData != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("beat_schedule_id", this.beatScheduleData.getInt("id"));
            bundle.putInt("salesman_id", this.beatScheduleData.getM2ORecord("salesman_id").getID());
            bundle.putString("schedule_date", this.beatScheduleData.getString("schedule_date"));
            new AppScope(mContext).main().startChildFragment(new SalesTeamActivityPage(), bundle, true);
        }
    }

    /**
     * Builds and shows the popup when at least one of add, view, edit or cancel is allowed;
     * manualAchieved alone never opens it. The parameters are local copies, so clearing them for a
     * cancelled schedule leaves the instance fields untouched. Each row is either hidden or shown
     * with its handler, and most handlers dismiss the popup when they act.
     */
    @SuppressLint("InflateParams")
    private void ShowClickedPopUp(final boolean addSchedule, boolean viewActivity, boolean editSchedule, boolean cancelSchedule, boolean manualAchieved) {

        /*
        Display a popup containing schedule details
        */

        if (addSchedule || viewActivity || editSchedule || cancelSchedule) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent because the PopupWindow supplies the container, which is
            // why the InflateParams lint check is suppressed.
            View popupView = layoutInflater.inflate(R.layout.monthly_schedule_popup, null);
            // Creating the PopupWindow
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            //Section Layouts

            //Header

            TextView selectedBeat = popupView.findViewById(R.id.monthly_popup_selected_beat);
            TextView salesPersonName = popupView.findViewById(R.id.monthly_salesperson_name);

            TextView beatName = popupView.findViewById(R.id.beatName);
            LinearLayout addSchedule_layout = popupView.findViewById(R.id.monthly_popup_add_new);
            LinearLayout beat_layout = popupView.findViewById(R.id.monthly_pop_beat_layout);
            LinearLayout view_layout = popupView.findViewById(R.id.monthly_popup_view);
            LinearLayout achievement_layout = popupView.findViewById(R.id.achievement_popup_view);
            LinearLayout view_eod = popupView.findViewById(R.id.monthly_popup_eod);
            LinearLayout view_visits_layout = popupView.findViewById(R.id.monthly_popup_view_visists);
            LinearLayout edit_layout = popupView.findViewById(R.id.monthly_popup_edit);
            LinearLayout cancel_layout = popupView.findViewById(R.id.monthly_popup_cancel);
            LinearLayout details_layout = popupView.findViewById(R.id.monthly_popup_view_schedule);
            LinearLayout beat_details_layout = popupView.findViewById(R.id.monthly_popup_schedule_details);
            LinearLayout map_view_layout = popupView.findViewById(R.id.monthly_popup_schedule_map);
            LinearLayout monthly_popup_mark_weekly_off = popupView.findViewById(R.id.monthly_popup_mark_weekly_off);

            LinearLayout topName_layout = popupView.findViewById(R.id.topNameLayout);

            LinearLayout cancelled_layout = popupView.findViewById(R.id.cancelled_layout);

            // The cancellation banner starts hidden and is shown below only for an inactive
            // schedule.
            cancelled_layout.setVisibility(View.GONE);

            // The name header is hidden when there is neither a user nor a schedule to describe.
            if (this.selected_user == null && this.beatScheduleData == null) {
                topName_layout.setVisibility(View.GONE);
            }


            if (this.selected_user != null) {
                salesPersonName.setText(this.selected_user.getString("user_name"));
            }

            // An empty day string leaves the date header unset instead of converting it.
            if (!this.selectedDay.equalsIgnoreCase("")) {
                selectedBeat.setText(OEDate.convertToDisplayDate(this.selectedDay, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
            }

            //Schedule details
            if (this.beatScheduleData != null) {
                beatName.setText(this.beatScheduleData.getString("beat_name"));
                // A schedule whose schedule_active is false is treated as cancelled. Its reason
                // and comments are shown when present, and view, edit and cancel are withdrawn for
                // this popup, while add and the achievement update stay as passed in.
                if (!this.beatScheduleData.getBoolean("schedule_active")) {
                    cancelled_layout.setVisibility(View.VISIBLE);
                    TextView cancelled_reason = popupView.findViewById(R.id.cancelled_reason);
                    if (this.beatScheduleData.hasField("reason"))
                        cancelled_reason.setText("Cancellation Reason : " + this.beatScheduleData.getString("reason"));
                    else
                        cancelled_reason.setVisibility(View.GONE);

                    TextView cancelled_details = popupView.findViewById(R.id.cancelled_details);
                    if (this.beatScheduleData.hasField("comments"))
                        cancelled_details.setText("Details : " + this.beatScheduleData.getString("comments"));
                    else
                        cancelled_details.setVisibility(View.GONE);

                    //Cancelled schedules can't be viewed, edited or cancelled
                    viewActivity = false;
                    editSchedule = false;
                    cancelSchedule = false;
                }
            } else {
                // With no schedule, the beat name section is hidden.
                beat_layout.setVisibility(View.GONE);
            }

            // The EOD row gets a handler in every case, and its visibility is not changed here.
            // With a schedule, van-sales roles open VanSaleEOD for the schedule's van sale, and
            // other roles open EODSummary for the schedule's date and salesman. Without one,
            // van-sales roles open VanSaleEOD with an empty bundle only if the current user has an
            // active van sale dated today, whatever day was tapped; other roles open EODSummary
            // for the tapped day and the current user.
            view_eod.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    VanSaleDB vanSaleDB = new VanSaleDB(mContext);
                    Bundle bundle = new Bundle();

                    if (beatScheduleData != null) {
                        if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                            if (beatScheduleData.hasField("vansale_id")) {
                                // The van sale is looked up locally by the schedule's vansale_id
                                // and passed on by its mid.
                                bundle.putString("vansale_mid", new VanSaleDB(mContext).select(beatScheduleData.getM2ORecord("vansale_id").getID()).getString("mid"));

                                new AppScope(mContext).main().startChildFragment(new VanSaleEOD(), bundle, true);
                            } else {
                                Toast.makeText(mContext, "Error fetching vansale", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            bundle.putString("date", beatScheduleData.getString("schedule_date"));
                            bundle.putInt("user_id", beatScheduleData.getM2ORecord("salesman_id").getID());
                            new AppScope(mContext).main().startChildFragment(new EODSummary(), bundle, true);
                        }
                    } else {
                        if (ModulesConfig.IsInstalled("role_vansales", mContext)) {
                            // Matches active van sales of the current user whose schedule_date,
                            // reduced to year-month-day, equals today's local day.
                            String filter = "user_id =" + OEUser.current(mContext).getUserId() + " and active='true' and strftime('%Y-%m-%d',schedule_date) ='" + OEDate.getLocalDay() + "'";
                            if (vanSaleDB.selectRaw(filter).size() > 0) {
                                new AppScope(mContext).main().startChildFragment(new VanSaleEOD(), bundle, true);
                            } else {
                                Toast.makeText(mContext, "No Data to display", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            bundle.putString("date", selectedDay);
                            bundle.putInt("user_id", OEUser.current(mContext).getUserId());
                            new AppScope(mContext).main().startChildFragment(new EODSummary(), bundle, true);
                        }
                    }

                    // Dismissed after every branch, including the ones that only show a toast.
                    popupWindow.dismiss();
                }
            });

            /*
            Map View
            If available....
             */
            if (this.beatScheduleData != null && this.beatScheduleData.hasField("id")) {
                map_view_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        if (beatScheduleData != null) {
                            try {
                                Bundle bundle = new Bundle();
                                // track_id is optional and the id key is left out without it,
                                // while beat_plan_id and the schedule id are always put.
                                if (beatScheduleData.hasField("track_id"))
                                    bundle.putInt("id", beatScheduleData.getM2ORecord("track_id").getID());
                                bundle.putInt("beat_plan_id", beatScheduleData.getM2ORecord("beat_plan_id").getID());
                                bundle.putInt("schedule_id", beatScheduleData.getInt("id"));
                                AppScope mAppscope = new AppScope(mContext);
                                mAppscope.main().startChildFragment(new TrackmapView(), bundle, true);
                                popupWindow.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "No Schedule selected.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                beat_details_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (beatScheduleData != null) {
                            try {
                                // The beat plan is read before any hasField check, because
                                // territory_id comes from the plan row rather than the schedule;
                                // every other value is copied only when the schedule has that
                                // field.
                                OEDataRow beatPlanRow = new BeatPlanDB(mContext).select(beatScheduleData.getM2ORecord("beat_plan_id").getID());
                                Bundle bundle = new Bundle();
                                if (beatScheduleData.hasField("beat_plan_id"))
                                    bundle.putInt("beat_plan_id", beatScheduleData.getM2ORecord("beat_plan_id").getID());
                                if (beatScheduleData.hasField("id"))
                                    bundle.putInt("beat_schedule_id", beatScheduleData.getInt("id"));
                                if (beatScheduleData.hasField("schedule_date"))
                                    bundle.putString("beat_date", beatScheduleData.getString("schedule_date"));
                                if (beatPlanRow.hasField("territory_id"))
                                    bundle.putInt("territory_id", beatPlanRow.getM2ORecord("territory_id").getID());

                                // Target and achieved are read as ints and stored as longs under
                                // the keys target and performance.
                                if (beatScheduleData.hasField("schedule_target"))
                                    bundle.putLong("target", beatScheduleData.getInt("schedule_target"));

                                if (beatScheduleData.hasField("achieved"))
                                    bundle.putLong("performance", beatScheduleData.getInt("achieved"));

                                if (beatScheduleData.hasField("total_outlets"))
                                    bundle.putInt("retailer_count", beatScheduleData.getInt("total_outlets"));

                                if (beatScheduleData.hasField("visited_count"))
                                    bundle.putInt("visited_count", beatScheduleData.getInt("visited_count"));

                                new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), bundle, true);
                                popupWindow.dismiss();
                            } catch (Exception ex) {
                                // Errors are only logged, and the popup stays open.
                                ex.printStackTrace();
                            }
                        } else {
                            Toast.makeText(mContext, "No Schedule selected.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                details_layout.setVisibility(View.GONE);
            }


            // manualAchieved is true only when a schedule exists, as decided in onClick.
            if (manualAchieved) {
                achievement_layout.setVisibility(View.VISIBLE);
                achievement_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        // The popup is dismissed before the async work starts, so failures are
                        // reported by a separate alert.
                        popupWindow.dismiss();
                        BaseFragment.PerformAsyncTask(mContext, "Syncing Achievement", new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
                                // Collects every active schedule of the same salesman on the same
                                // local date, so the update covers all of that day's schedules,
                                // not only the tapped one.
                                List<OEDataRow> beatSchedules = new BeatScheduleDB(mContext).select(" salesman_id = ? and schedule_active = 'true'  and  strftime('%Y-%m-%d',schedule_date) = ? ", new String[]{beatScheduleData.getM2ORecord("salesman_id").getID() + "", beatScheduleData.getLocalDate("schedule_date")});


                                List<Integer> ids = new ArrayList<>();

                                // With no matching schedules there is nothing to send, and the
                                // update counts as successful without a server call or sync.
                                if (beatSchedules.size() > 0) {

                                    for (OEDataRow row : beatSchedules) {
                                        ids.add(row.getInt("id"));
                                    }

                                    OdooSyncResponse response = new OdooSyncResponse();

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("schedule_ids", ids);
                                    // The ids go as schedule_ids to the server method
                                    // updateDailyGoal. Success needs no error and a result with a
                                    // success key; any other reply sets the status to false.
                                    response = beatScheduleDB.callMethod("updateDailyGoal", jsonObject, response);
                                    if (response.get().error != null)
                                        response_status = false;
                                    else if (response.get().result.has("success")) {
                                        response_status = true;
                                    } else
                                        response_status = false;

                                    // The day's schedules are synced after the call, whether the
                                    // update succeeded or not.
                                    BeatScheduleService.performSync(mContext, beatScheduleData.getLocalDate("schedule_date"));
                                } else {
                                    response_status = true;
                                }

                                return null;
                            }
                        }, new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                // On success, a SYNC_FINISH broadcast with status "Schedule
                                // Changed" is sent; on failure, the user sees an alert.
                                if (response_status) {
                                    Intent intentM = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intentM.putExtra("status", "Schedule Changed");
                                    mContext.sendBroadcast(intentM);
                                } else {
                                    BaseFragment.ShowAlertDialog(mContext, "Error", "Update Achievement Failed, Kindly Check your Internet Connectivity");
                                }
                                return null;
                            }
                        });
                    }
                });
            } else {
                achievement_layout.setVisibility(View.GONE);
            }


            LinearLayout addVisits = popupView.findViewById(R.id.monthly_popup_plan_visits);
            LinearLayout planMeets = popupView.findViewById(R.id.monthly_popup_plan_meets);
            //Add Schedule
            if (addSchedule) {
                // The visit plan row starts hidden and is shown again below only when the visits
                // module and the date check allow it.
                view_visits_layout.setVisibility(View.GONE);

                // Adding a schedule also needs its own feature; the handler dismisses the popup
                // and hands the day to BeatSchedulerPopUp.
                if (ModulesConfig.IsInstalled("feature_beatschedule_create", mContext)) {
                    addSchedule_layout.setVisibility(View.VISIBLE);
                    addSchedule_layout.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            popupWindow.dismiss();
                            BeatSchedulerPopUp.ShowScheduler(mContext, selectedDay);
                        }
                    });
                } else {
                    addSchedule_layout.setVisibility(View.GONE);
                }

                if(ModulesConfig.IsInstalled("module_visits",mContext)){

                    try {
                        // The visit plan row appears only when getIntervalFromDays, given the day
                        // at midnight, returns zero or less.
                        if(OEDate.getIntervalFromDays(selectedDay+" 00:00:00") <= 0){
                            view_visits_layout.setVisibility(View.VISIBLE);
                            view_visits_layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("selected_date",selectedDay+" 00:00:00");
                                    new AppScope(mContext).main().startChildFragment(new VisitPlan(), bundle, true);
                                    popupWindow.dismiss();
                                }
                            });
                        }else {
                            view_visits_layout.setVisibility(View.GONE);
                        }
                    } catch (ParseException e) {
                        // The ParseException is rethrown unchecked and reaches the catch in
                        // onClick, which shows the generic alert.
                        throw new RuntimeException(e);
                    }
                    //planning visits for today needs its own feature
                    if(selectedDay.equalsIgnoreCase(OEDate.getLocalDay())) {

                        //Add a new visit..
                        if (ModulesConfig.IsInstalled("feature_schedule_visit_today", mContext)) {

                            // Planning visits for today needs feature_schedule_visit_today;
                            // without it the add row is hidden.
                            addVisits.setVisibility(View.VISIBLE);
                            addVisits.setOnClickListener(new SingleClickListener() {
                                @Override
                                public void onClicked(View v) throws Exception {
                                    // Opens the address book in selection mode; the callback
                                    // receives the chosen rows and a bundle with the visit
                                    // details.
                                    AddressBookPopup.getInstance(mContext).show("visit_plan", "all", false, false, true, "selection", null, new BaseListCallBack() {
                                        @Override
                                        public void onCreateCallBack(List<OEDataRow> rows, Bundle schedulerBundle) {
                                            // Set the visit record.
                                            try {
                                                int member_id = 0;

                                                // member_id stays 0 unless the bundle holds a
                                                // positive user_id.
                                                if (schedulerBundle.containsKey("user_id") && schedulerBundle.getInt("user_id") > 0) {
                                                    member_id = schedulerBundle.getInt("user_id");
                                                }

                                                // For today, the placeholder purpose "select
                                                // purpose" or an empty planned_time stops with a
                                                // toast and keeps the popup open; an absent key
                                                // skips that check.
                                                if (schedulerBundle.containsKey("purpose") && schedulerBundle.getString("purpose").equalsIgnoreCase("select purpose")) {
                                                    Toast.makeText(mContext, "Select a Purpose for the visit..", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                if (schedulerBundle.containsKey("planned_time") && schedulerBundle.getString("planned_time").equalsIgnoreCase("")) {
                                                    Toast.makeText(mContext, "Select a Time for the visit..", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }

                                                // Visits are planned only when at least one row is
                                                // selected, and the popup is dismissed only after
                                                // scheduleVisits returns.
                                                if (rows.size() > 0) {
                                                    VisitsAdapter.scheduleVisits(mContext, rows, selectedDay, member_id, schedulerBundle);
                                                    popupWindow.dismiss();

                                                } else {
                                                    BaseFragment.ShowAlertDialog(mContext, "No Entity Selected!", "Kindly select atleast one entity before submitting...");
                                                }

                                            } catch (Exception exp) {
                                                BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to plan visits, contact support team!");
                                                exp.printStackTrace();
                                            }

                                        }
                                    });
                                }
                            });
                        } else {
                            addVisits.setVisibility(View.GONE);
                        }

                    }else{

                        //navigate the user to the select address book module
                        addVisits.setVisibility(View.VISIBLE);
                        // For other days, the add row is always shown and the callback skips the
                        // purpose and time checks, planning as soon as at least one row is chosen.
                        addVisits.setOnClickListener(new SingleClickListener() {
                            @Override
                            public void onClicked(View v) throws Exception {
                                AddressBookPopup.getInstance(mContext).show("visit_plan", "all", false, false, true, "selection", null, new BaseListCallBack() {
                                    @Override
                                    public void onCreateCallBack(List<OEDataRow> rows, Bundle schedulerBundle) {
                                        // Set the visit record.
                                        try {
                                            int member_id = 0;

                                            if (schedulerBundle.containsKey("user_id") && schedulerBundle.getInt("user_id") > 0) {
                                                member_id = schedulerBundle.getInt("user_id");
                                            }

                                            if (rows.size() > 0) {
                                                VisitsAdapter.scheduleVisits(mContext, rows, selectedDay, member_id, schedulerBundle);
                                                popupWindow.dismiss();

                                            } else {
                                                BaseFragment.ShowAlertDialog(mContext, "No Entity Selected!", "Kindly select atleast one entity before submitting...");
                                            }

                                        } catch (Exception exp) {
                                            BaseFragment.ShowAlertDialog(mContext, "Opps!", "Failed to plan visits, contact support team!");
                                            exp.printStackTrace();
                                        }

                                    }
                                });
                            }
                        });

                    }

                }else{
                    // Without the visits module, both visit rows are hidden.
                    addVisits.setVisibility(View.GONE);
                    view_visits_layout.setVisibility(View.GONE);
                    view_visits_layout.setVisibility(View.GONE);
                }

                // Meets get the day as planned_day; this is the only navigation here that passes
                // false as the third argument to startChildFragment.
                if (ModulesConfig.IsInstalled("module_meets", mContext)) {
                    planMeets.setVisibility(View.VISIBLE);
                    planMeets.setOnClickListener(new SingleClickListener() {
                        @Override
                        public void onClicked(View v) throws Exception {
                            Bundle bundle = new Bundle();
                            bundle.putString("planned_day", selectedDay);
                            new AppScope(mContext).main().startChildFragment(new MeetCreate(), bundle, false);
                            popupWindow.dismiss();
                        }
                    });
                } else {
                    planMeets.setVisibility(View.GONE);
                }

            } else {
                // Without add permission, the add, visits and meets rows are all hidden.
                addSchedule_layout.setVisibility(View.GONE);
                addVisits.setVisibility(View.GONE);
                planMeets.setVisibility(View.GONE);

                view_visits_layout.setVisibility(View.GONE);
            }

            //View Activities
            if (viewActivity) {
                view_layout.setVisibility(View.VISIBLE);
                // The row dismisses the popup first, then calls ViewActivities for the day.
                view_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) {
                        popupWindow.dismiss();
                        ViewActivities();
                    }
                });
            } else {
                view_layout.setVisibility(View.GONE);
            }

            // Editing also needs a schedule row, because the edit popup receives it.
            if (editSchedule && this.beatScheduleData != null) {
                edit_layout.setVisibility(View.VISIBLE);
                edit_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        popupWindow.dismiss();
                        BeatSchedulerPopUp.ShowEditSchedulePopUp(mContext, beatScheduleData);
                    }
                });
            } else {
                edit_layout.setVisibility(View.GONE);
            }

            // Cancel is offered only when feature_disable_cancel_schedule is absent, cancel is
            // still allowed and a schedule exists.
            if (!ModulesConfig.IsInstalled("feature_disable_cancel_schedule", mContext) && cancelSchedule && this.beatScheduleData != null) {
                cancel_layout.setVisibility(View.VISIBLE);
                cancel_layout.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        popupWindow.dismiss();
                        BeatSchedulerPopUp.ShowCancelSchedulePopUp(mContext, beatScheduleData, false);
                    }
                });
            } else {
                cancel_layout.setVisibility(View.GONE);
            }

            // The weekly-off row depends only on feature_leave_quota and ignores the permission
            // flags. It requests the weekly off for the current user, not selected_user, at the
            // day plus 15:00:00, and passes the popup on instead of dismissing it here.
            if (ModulesConfig.IsInstalled("feature_leave_quota", mContext)) {
                monthly_popup_mark_weekly_off.setVisibility(View.VISIBLE);
                monthly_popup_mark_weekly_off.setOnClickListener(new SingleClickListener() {
                    @Override
                    public void onClicked(View v) throws Exception {
                        HrLeavePlanPopUp.RequestWeeklyOff(popupWindow, mContext, OEUser.current(mContext).getUserId(), selectedDay + " 15:00:00");
                    }
                });
            } else {
                monthly_popup_mark_weekly_off.setVisibility(View.GONE);
            }

            // Popup Cancel
            Button cancelButton = popupView.findViewById(R.id.monthly_popup_cancelButton);
            cancelButton.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {
                    popupWindow.dismiss();
                }
            });

            // Every dismissal, from any handler or the close button, clears the dim by resetting
            // the main frame's foreground alpha to 0.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
                }
            });

            //The popup window must be focusable
            popupWindow.setFocusable(true);
            //The popup window is showed in the center of the screen

            new AppScope(mContext).main().mainframe.getForeground().setAlpha(220); // dim
            // The main frame is dimmed with alpha 220 just before this call, and only the dismiss
            // listener undoes it; the popup is centred over the drawer layout with no offset.
            popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER, 0, 0);
        } else {
            // All four flags are false here. The message depends on whether the JC freeze feature
            // is installed, not on jcFreeze, so with the feature installed a plain lack of
            // permission also shows the JC message.
            if(ModulesConfig.IsInstalled("feature_jc_freeze", mContext)) {
                BaseFragment.ShowAlertDialog(this.mContext, "Warning", "Cannot add or edit schedule after JC Meeting.");
            }else {
                BaseFragment.ShowAlertDialog(this.mContext, "Oops!", "You do not have permission to schedule a beat!");
            }
        }

    }
}
