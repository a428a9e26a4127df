/*
 * Shows the signed-in salesman's beat schedules for the current week as list rows. Each row
 * carries day and month progress bars, location, distributors and retailer, visit and order
 * counts, all read with raw SQL. On view creation the code first refreshes every schedule's
 * achieved amount from sale orders and loads the week's rows into mRecordsList. About half a
 * second later it checks in the background whether a beat sync is due and whether any loaded row
 * falls on today, then shows a sync prompt or a no-schedule warning. Menu buttons and a
 * date-picker dialog open BeatSyncPage, and tapping or long-pressing a row opens its retailers or
 * its error report.
 */
package com.renroza.salesdiary.beatschedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.BaseListFragment;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.util.PreferenceManager;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * List fragment for the beat_schedule model. Several callbacks read shared fields: mRecordsList is
 * filled in onCreateView and raiseSyncFinish, and the background check reads it.
 */
public class BeatScheduleList extends BaseListFragment {
    PreferenceManager mPref;
    /**
     * Day of the month, captured once in onCreate. It is passed as the last argument of the month
     * progress bar in every row.
     */
    int currentday;
    public static final BaseLogger aLog = BaseLogger.getLogger(BeatScheduleList.class);
    public static final String TAG = "BeatScheduleList";
    /**
     * Becomes true once the no-schedule warning has been shown. This keeps the warning from
     * appearing again while this fragment instance lives, even if its view is created again.
     */
    boolean noschedulealertnotshown = false;
    /**
     * Written by the background callable and read afterwards by the second callable that shows
     * dialogs.
     */
    boolean syncrequired = false;
    /**
     * Set to true when any loaded row's date equals today's midnight. The shown code never sets it
     * back to false, so once true it stays true for this instance.
     */
    Boolean isBeatScheduleAssignedToday = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar calendar = Calendar.getInstance();
        currentday = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int UpdatedRecords = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Achievements are recomputed before any rows are read, so the achieved values shown in
        // the list come from the current sale orders.
        scope.main().setTitle(setFragmentTitle());
        updateScheduleAchievement();
        mPref = new PreferenceManager(getActivity());
        addFilter("salesman_id", OEUser.current(getActivity()).getUserId());

        //Default filter: schedules of the current week
        Calendar calendar = Calendar.getInstance();
        // Moves to the locale's first day of the current week while keeping today's time of day.
        // Only the date part is formatted afterwards.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
        // The window's bounds are exclusive. If the week starts on day 10, once_ago is day 9 and
        // next_week is day 9 + 8 = 17, so the strict > and < comparisons keep days 10 through 16.
        calendar.add(Calendar.DATE, -1);
        String once_ago = sdf.format(calendar.getTime());

        calendar.add(Calendar.DATE, 8);
        String next_week = sdf.format(calendar.getTime());
        int userId = OEUser.current(getActivity()).getUserId();


        try {
            // Only rows that belong to a beat plan (beat_plan_id > 0) and to this salesman are
            // loaded. The bounds are compared as text with strftime's year-month-day output, so
            // they must use the same layout to sort correctly.
            mRecordsList = db(getActivity()).selectRaw("beat_plan_id >0 and salesman_id=" + userId + " and strftime('%Y-%m-%d',schedule_date) >'" + once_ago + "'" + " and strftime('%Y-%m-%d',schedule_date) <'" + next_week + "'");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // mRecordsList is assigned before the base class builds its view.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        //setup optional menu frg action
        try {
            // A failure while adding menu buttons is only printed, so the list still appears.
            SetAdditionalMenuButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setHasOptionsMenu(true);

        // The check waits 500 ms after view creation. The first Callable does the date and sync
        // work and sets the two flags; the second Callable reads those flags and decides which
        // dialog to show.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseFragment.PerformBackGroundTask(getActivity(), "checking if beat sync is required", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        syncrequired = CheckBeatSyncRequired();
                        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                        Calendar calendar = Calendar.getInstance();
                        // Both HOUR and HOUR_OF_DAY are zeroed, along with minutes, seconds and
                        // milliseconds, to get today's exact midnight. The equality test below
                        // only matches a schedule date that parses to that same instant.
                        calendar.set(Calendar.HOUR, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        List<OEDataRow> oeDataRows = mRecordsList;
                        for (OEDataRow oeDataRow : oeDataRows) {
                            Date scheduleDate = OEDate.convertToDate(oeDataRow.getString("schedule_date"), OEDate.androidDayFormat);
                            // compareTo == 0 needs the two times to match to the millisecond. A
                            // schedule_date that carries a time of day after midnight would
                            // therefore not count as today.
                            if (oeDataRow.hasField("schedule_date") && scheduleDate.compareTo(calendar.getTime()) == 0) {
                                isBeatScheduleAssignedToday = true;
                                break;
                            }
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() {
                        // The sync prompt takes priority. The no-schedule warning is only
                        // considered when no sync is due.
                        if (syncrequired) {
                            BaseFragment.ShowCustomAlertDialog(getActivity(), "Beat Sync", "Its been more than a day since your last sync.", true, "Sync", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The preference timestamp is stamped before the sync page
                                    // opens. Because of this, CheckBeatSyncRequired returns false
                                    // for the next 18 hours, whatever the database's own update
                                    // time is.
                                    mPref.setLastBeatUpdateTime(OEDate.getDate());
                                    scope.main().startMainFragment(new BeatSyncPage(), false);
                                }
                            }, "Cancel", null);

                        } else if (!isBeatScheduleAssignedToday && !noschedulealertnotshown) {
                            noschedulealertnotshown = true;

                            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("No Beat Schedule Today")
                                    .setContentText("No Beat Schedule Assigned For You Today, Please Sync Again Or Create Beat schedule from Monthly Plan ...!");
                            sweetAlertDialog.show();
                        }
                        return null;
                    }
                });
            }
        }, 500);

        return v;
    }

    /**
     * Overwrites achieved on every beat_schedule row with the total of its non-cancelled sale
     * orders. The schedule_active test sits inside the subquery, so inactive schedules, and
     * schedules with no qualifying orders, get SUM over no rows, which is NULL. Errors are only
     * printed.
     */
    private void updateScheduleAchievement() {
        try {
            db(getActivity()).ExecuteQuery("UPDATE beat_schedule " +
                    "SET achieved =(SELECT SUM(amount_total) FROM sale_order WHERE sale_order.state != 'cancel' and sale_order.schedule_id = beat_schedule.id and beat_schedule.schedule_active = 'true')");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when there is a connection and the beat table's last update is more than
     * 18 hours old (3600000 * 18 = 64,800,000 ms). When the preference holds a time, that time
     * must also be more than 18 hours old; for example, a preference stamped 10 hours ago returns
     * false without querying the database. A ParseException leaves the result false.
     */
    private boolean CheckBeatSyncRequired() throws Exception {
        boolean syncrequired = false;
        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidFormat);
        try {
            Date date = sdf.parse(OEDate.getDate());
            // An empty preference means no sync was ever stamped here, so only the database
            // timestamp is checked.
            if (!"".equals(mPref.getLastBeatUpdateTime())) {
                Date lastupdatedate = sdf.parse(mPref.getLastBeatUpdateTime());
                if (date.getTime() - lastupdatedate.getTime() > (3600000 * 18)) {

                    Date lastbeatupdate = new BeatScheduleDB(getActivity()).getLastUpdatedTime(OEDate.androidFormat);
                    if (date.getTime() - lastbeatupdate.getTime() > (3600000 * 18)) {
                        if (MainActivity.hasConnection) {
                            syncrequired = true;
                        }
                    }
                }
            } else {
                Date lastbeatupdate = new BeatScheduleDB(getActivity()).getLastUpdatedTime(OEDate.androidFormat);
                if (date.getTime() - lastbeatupdate.getTime() > (3600000 * 18)) {
                    if (MainActivity.hasConnection) {
                        syncrequired = true;
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return syncrequired;
    }


    /**
     * Adds two entries to the fragment's menu. Both close the menu after starting their action.
     */
    private void SetAdditionalMenuButton() {
        initMenuFragment();
        //download todays beat
        AddMenuButton("Download Todays Beat", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {

                AppScope scope = new AppScope(getActivity());
                BeatSyncPage page = new BeatSyncPage();
                // No arguments are given, so BeatSyncPage opens without a sync_date.
                scope.main().startMainFragment(page, false);
                closeMenuFragment();

            }
        });
        //download specific schedule
        AddMenuButton("Download Specific Schedule", R.drawable.ic_download_white, new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                SimpleDateFormat mainDateFmt = new SimpleDateFormat(OEDate.androidDisplayDayWithDayOfWeekFormat, Locale.ENGLISH);
                SimpleDateFormat displayDateFmt = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);

                Calendar calendar = Calendar.getInstance();
                // The comparison strings use the weekday-plus-day format. The calendar moves +1 to
                // reach tomorrow and then -2 to reach yesterday.
                String today = mainDateFmt.format(calendar.getTime());
                calendar.add(Calendar.DATE, 1);
                String tomorrow = mainDateFmt.format(calendar.getTime());
                calendar.add(Calendar.DATE, -2);
                String yesterday = mainDateFmt.format(calendar.getTime());

                Calendar weekDay = Calendar.getInstance();
                // A separate calendar starts on the locale's first day of the week, so the spinner
                // always lists the current week's seven days.
                weekDay.set(Calendar.DAY_OF_WEEK, weekDay.getFirstDayOfWeek());
                SimpleDateFormat sdfFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                List<SpinnerObject> dates = new ArrayList<SpinnerObject>();
                int selectedItem = 0;
                for (int i = 0; i < 7; i++) {
                    String date = mainDateFmt.format(weekDay.getTime());
                    // Entries for today, tomorrow and yesterday get a suffix on their display
                    // date. The other days show the weekday-plus-day text.
                    if (date.equalsIgnoreCase(today)) {
                        date = displayDateFmt.format(weekDay.getTime()) + ": Today";

                    } else if (date.equalsIgnoreCase(tomorrow)) {
                        date = displayDateFmt.format(weekDay.getTime()) + ": Tomorrow";
                        // Tomorrow is preselected when it falls inside this week. If today is the
                        // last day of the week, no entry matches tomorrow and the selection stays
                        // at index 0.
                        selectedItem = i;

                    } else if (date.equalsIgnoreCase(yesterday)) {
                        date = displayDateFmt.format(weekDay.getTime()) + ": Yesterday";
                    }
                    // Each entry pairs the plain display-format date with its label. The plain
                    // date is what the dialog later passes on as sync_date.
                    dates.add(new SpinnerObject(sdfFormat.format(weekDay.getTime()), date));
                    weekDay.add(Calendar.DAY_OF_WEEK, 1);
                }

                showScheduleDateSelector(dates, selectedItem);
                closeMenuFragment();

            }
        });
    }


    /**
     * Recomputes the same exclusive week window as onCreateView at call time and reloads the rows.
     * The data goes to the expandable adapter when the database has a non-empty default group key,
     * otherwise to the flat adapter.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
        calendar.add(Calendar.DATE, -1);
        String once_ago = sdf.format(calendar.getTime());

        calendar.add(Calendar.DATE, 8);
        String next_week = sdf.format(calendar.getTime());

        int userId = OEUser.current(getActivity()).getUserId();
        mRecordsList = db(getActivity()).selectRaw("beat_plan_id >0 and salesman_id=" + userId + " and strftime('%Y-%m-%d',schedule_date) >'" + once_ago + "'" + " and strftime('%Y-%m-%d',schedule_date) <'" + next_week + "'");
        if (db(getActivity()).DefaultGroupKey() != null && !db(getActivity()).DefaultGroupKey().equals("")) {
            expandableListAdapter.setData(mRecordsList);
        } else {
            listAdapter.setData(mRecordsList);
        }
    }

    /**
     * Decorates a row built by the base class. It runs four lookups: plan totals for the day,
     * distributors for the plan's territory, ordering retailers, and visited retailers. Each
     * lookup catches and logs its own errors, so one failed query leaves its defaults (empty text
     * or 0) and rendering goes on.
     */
    @Override
    public LinearLayout CreateListItemView(Context context, final OEDataRow row, View convertView) throws Exception {
        LinearLayout layout = super.CreateListItemView(context, row, convertView);

        int beat_plan_id, id;
        beat_plan_id = row.getM2ORecord("beat_plan_id").getID();
        id = row.getInt("id");
        String territoryName = "", zoneName = "";
        int territory_id = 0;
        int total_b_rev = 0, total_b_target = 0;
        // zone, territory and totals of the beat plan for the schedule's day
        String columnQuery = " Select " +
                "bp.name, " +
                "z.name as zone, " +
                "t.name as territory, " +
                "bp.territory_id, " +
                "round(sum(bs.beat_revenue),0) revenue, " +
                "round(sum(schedule_target),0) target " +
                "from beat_plan bp " +
                " LEFT JOIN beat_schedule bs ON bp.id = bs.beat_plan_id " +
                " LEFT JOIN res_zone z ON bp.zone_id = z.id " +
                " LEFT JOIN res_territory t ON bp.territory_id = t.id " +
                " WHERE bp.id = " + beat_plan_id +
                " AND strftime('%Y-%m-%d',schedule_date) = date(?) " +
                "and bs.schedule_active = 'true' " +
                "GROUP BY bp.name, z.name, t.name, bp.territory_id ";


        Cursor c = null;
        try {
            c = db(getActivity()).RawQuery(columnQuery, new String[]{row.getString("schedule_date")});
            if (c.moveToFirst()) {
                // Cursor indexes follow the SELECT order. Index 0, the plan name, is not read.
                // When no row matches, the location stays empty and territory_id stays 0.
                zoneName = c.getString(1);
                territoryName = c.getString(2);
                territory_id = c.getInt(3);
                total_b_rev = c.getInt(4);
                total_b_target = c.getInt(5);
            }
            if (c != null) {
                c.close();

            }
        } catch (Exception ex) {
            aLog.error(ex);
        }


        RenderNameField(layout, row.getM2ORecordValueName("beat_plan_id", "Beat Plan"));
        int target = 0;
        int achieved = 0;
        // A schedule_target of "false", "null" or empty counts as 0. Achieved is handled the same
        // way, and a real value is read as a float and rounded, so 1249.6 shows as 1250.
        if (row.getString("schedule_target").equalsIgnoreCase("false") ||
                row.getString("schedule_target").equalsIgnoreCase("null") ||
                row.getString("schedule_target").equalsIgnoreCase("")) {
            target = 0;
        } else {
            target = row.getInt("schedule_target");
        }
        if (row.getString("achieved").equalsIgnoreCase("false") ||
                row.getString("achieved").equalsIgnoreCase("null") ||
                row.getString("achieved").equalsIgnoreCase("")) {
            achieved = 0;
        } else {
            achieved = Math.round(row.getFloat("achieved"));
        }
        LinearLayout tagLayout = (LinearLayout) layout.findViewById(R.id.listitem_tagslayout);
        tagLayout.setVisibility(View.VISIBLE);
        // The tag area is cleared first because the layout may be a recycled convertView that
        // already holds bars from an earlier row.
        tagLayout.removeAllViews();

        LinearLayout holdrermainLayout = RenderHolderLinearLayout();
        holdrermainLayout.setOrientation(LinearLayout.HORIZONTAL);
        holdrermainLayout.setPadding(0, 0, 0, 10);
        LinearLayout dayLayout = RenderLinearLayout();
        LinearLayout monthLayout = RenderLinearLayout();
        holdrermainLayout.addView(dayLayout);
        holdrermainLayout.addView(monthLayout);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);//create matchparent linearlayoutparams.
        // The day bar uses the schedule's own target and achieved with the arguments 1 and 1. The
        // month bar uses the plan's summed target and revenue with 30 and currentday.
        ShowProgressBar(target, achieved, dayLayout, " ", 1, 1);
        TextView dayLabel = new TextView(getActivity());
        dayLabel.setText("DAY");
        dayLayout.addView(dayLabel);
        ShowProgressBar(total_b_target, total_b_rev, monthLayout, " ", 30, currentday);
        TextView monthLabel = new TextView(getActivity());
        monthLabel.setText("MONTH");
        monthLayout.addView(monthLabel);
        tagLayout.addView(holdrermainLayout);

        RenderDetailsField(layout, "Location : " + zoneName + "/" + territoryName);
        String distributor = "";
        try {
            // Lists each distributor once for the plan's territory. With territory_id 0, from a
            // failed or empty first query, the parameter is simply "0".
            c = db(getActivity()).RawQuery(" select " +
                    "distinct d.name as distributor_name " +
                    "from territory_product tp " +
                    "                INNER JOIN res_distributor d on tp.distributor_id = d.id " +
                    "                WHERE " +
                    "                tp.territory_id = ? ", new String[]{territory_id + ""});


            if (c.moveToFirst()) {
                do {
                    distributor += c.getString(0) + ", ";
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }

        } catch (Exception ex) {
            aLog.error(ex);
        }
        // drop the trailing ", "
        if (distributor != null && distributor.length() > 0
                && distributor.charAt(distributor.length() - 1) == ' ') {
            // Removes the trailing ", " left by the loop, so "A, B, " becomes "A, B". An empty
            // result stays empty.
            distributor = distributor.substring(0, distributor.length() - 2);
        }
        RenderDescriptionField(layout, "Distributor : " + distributor);
        ShowMainImage(false, layout);
        int totalretailers = 0, visitedRetailer = 0, orderplaced = 0;
        try {
            // The condition on so.state sits in the join, so a schedule with no non-cancelled
            // order still returns its row, with an order count of 0.
            c = db(getActivity()).RawQuery("Select bs.id,  bs.total_outlets, count(distinct partner_id) order_count, bs.retailer_count from beat_schedule bs " +
                    "  left join beat_plan_retailer bpr ON bs.beat_plan_id = bpr.beat_plan_id " +
                    "  left join sale_order so ON bs.id = so.schedule_id and so.state != 'cancel' " +
                    " WHERE bs.id = ? " +
                    " GROUP BY bs.id ", new String[]{id + ""});
            if (c.moveToFirst()) {

                do {
                    totalretailers = c.getInt(3);
                    orderplaced += c.getInt(2);

                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }
        try {
            // The inner join to beat_activity_type keeps only activities that have a type, and the
            // listed action types are excluded. A schedule with no qualifying activity returns no
            // row, so VISITED stays 0.
            c = db(getActivity()).RawQuery("Select bs.id,  " +
                    "count(distinct bo.retailer_id) visit_count " +
                    "from beat_schedule bs " +
                    "LEFT JOIN beat_orders bo ON bs.id = bo.beat_schedule_id " +
                    " inner join beat_activity_type t on bo.type_id = t.id " +
                    " left join beat_plan_retailer bpr ON bs.beat_plan_id = bpr.beat_plan_id " +
                    " WHERE bs.id = ? and t.action_type NOT IN ('Share','CRUD','Manager','Mark EOD','Retailer Suspend') " +
                    " GROUP BY bs.id ", new String[]{id + ""});

            if (c.moveToFirst()) {

                do {
                    visitedRetailer += c.getInt(1);

                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch (Exception ex) {
            aLog.error(ex);
        }

        try {

            // A count of zero is shown as "-" rather than 0 on all three count tags.
            String redTagText = totalretailers == 0 ? "-" : "" + totalretailers;

            RenderRedTag(layout, "TOTAL", redTagText);
            String blueTagText = visitedRetailer == 0 ? "-" : "" + visitedRetailer;
            RenderBlueTag(layout, "VISITED", blueTagText);

            String greenTagText = orderplaced == 0 ? "-" : "" + orderplaced;
            RenderGreenTag(layout, "ORDERS", greenTagText);

            // Inactive schedules get a CANCELLED tag with their reason. Active ones have the grey
            // tag removed, which matters when a recycled layout still carries one.
            if (!row.getBoolean("schedule_active")) {
                RenderGreyTag(layout, "CANCELLED", row.getString("reason"));
            } else {
                RemoveGreyTag(layout);
            }
        } catch (Exception ex) {
            // If tagging fails, all four tags are removed so no half-filled set is shown.
            RemoveBlueTag(layout);
            RemoveGreenTag(layout);
            RemoveGreyTag(layout);
            RemoveRedTag(layout);
        }

        return layout;
    }

    /**
     * A tap opens the retailer list only for a row with a positive id, an active schedule, and a
     * date between seven days ago and now. Otherwise it shows a toast, and any exception produces
     * the generic error toast.
     */
    @Override
    public void OnChildItemClickedEvent(final OEDataRow row) {
        try {
            if (row.getInt("id") > 0) {
                if (!row.getBoolean("schedule_active")) {
                    Toast.makeText(getActivity(), "This Beat was cancelled. Reason :" + row.getString("reason") + " - " + row.getString("comments"), Toast.LENGTH_SHORT).show();
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat();
                    sdf.applyPattern(OEDate.androidDayFormat);

                    String dateInString = row.getString("schedule_date");
                    Date date = null;
                    Date today = null;
                    Date beforeseven = null;

                    try {

                        date = sdf.parse(dateInString);
                        // today is the current moment, not midnight. A schedule dated today parses
                        // to midnight, is not after now, and so passes the check.
                        today = Calendar.getInstance().getTime();
                        beforeseven = sdf.parse(OEDate.getDateBefore(7));

                    } catch (ParseException pEx) {
                        pEx.printStackTrace();
                    }
                    // The schedule date is checked against two limits. A date later than now is
                    // refused, and so is one earlier than the date returned for seven days back.
                    if (date.after(today) || date.before(beforeseven)) {
                        Toast.makeText(getActivity(), "You can not do any activity on future schedules", Toast.LENGTH_SHORT).show();
                    } else {
                        // The plan id comes from the many-to-one value parsed as an int. The
                        // territory is found by browsing the plan record.
                        int planid = Integer.parseInt((row.getM2ORecord("beat_plan_id").getValue()));
                        int territory = row.getM2ORecord("beat_plan_id").browse().getM2ORecord("territory_id").getID();
                        Bundle bundle = new Bundle();
                        bundle.putInt("beat_plan_id", planid);
                        bundle.putInt("beat_schedule_id", row.getInt("id"));
                        bundle.putString("beat_date", row.getString("schedule_date"));
                        bundle.putInt("territory_id", territory);
                        AppScope scope = new AppScope(mContext);
                        // These four bundle keys are what the child retailer list receives for
                        // this schedule.
                        scope.main().startChildFragment(new NewBeatScheduleRetailersList(), bundle, true);
                    }
                }
            } else {
                Toast.makeText(getActivity(), "Kindly sync the schedule before performing activity!!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Error Opening beat plan details", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void OnChildItemLongClickedEvent(final OEDataRow row) {
        super.OnChildItemLongClickedEvent(row);
        // Only rows whose error_status contains "error" get the dialog; other long presses only
        // reach the base class handler.
        if (row.getString("error_status").contains("error")) {

            BaseFragment.ShowCustomAlertDialog(getActivity(), "Schedule Error", "Do you want to view error report?", "View Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Shows the full error_status text as the report.
                    BaseFragment.ShowAlertDialog(getActivity(), "Error Report", row.getString("error_status"));
                }
            }, "Resync", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseFragment.PerformAsyncTask(getActivity(), "Resyncing Schedule", new Callable<String>() {
                        @Override
                        public String call() throws Exception {

                            // Resyncs this one schedule by id, then sends the SYNC_FINISH
                            // broadcast with a status message once it is done.
                            BeatScheduleService.SyncIndividualSchedule(getActivity(), row.getInt("id"));
                            Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                            intent.putExtra("status", "Resync Complete");
                            getActivity().sendBroadcast(intent);
                            return null;
                        }
                    });

                }
            });


        }
    }

    /**
     * Shows a non-cancelable dialog with a spinner of dates, with pos preselected. The user has to
     * press Download or Cancel to close it.
     */
    private void showScheduleDateSelector(List<SpinnerObject> dates, int pos) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Select Schedule Date");
        LinearLayout lLayout = RenderLinearLayout();

        ArrayAdapter<SpinnerObject> spinnerArrayAdapter = new ArrayAdapter<SpinnerObject>(getActivity(), R.layout.spinner_item, dates);

        final Spinner dates_spinner = new Spinner(getActivity());
        dates_spinner.setAdapter(spinnerArrayAdapter);
        dates_spinner.setSelection(pos);
        dates_spinner.setGravity(Gravity.LEFT);
        lLayout.addView(dates_spinner);
        alert.setView(lLayout);

        alert.setCancelable(false).setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The selected entry's id, the plain display-format date, is passed to
                // BeatSyncPage as sync_date.
                String schedule_date = ((SpinnerObject) dates_spinner.getSelectedItem()).getId().toString();
                BeatSyncPage page = new BeatSyncPage();
                Bundle bundle = new Bundle();
                bundle.putString("sync_date", schedule_date);
                page.setArguments(bundle);
                scope.main().startMainFragment(page, false);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }


    @Override
    public Boolean isMainModule() {
        // Returns true to report this fragment as a main module.
        return true;
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Returns no drawer entries.
        return null;
    }

    @Override
    public String setFragmentTitle() {
        // The title set on the main screen at the start of onCreateView.
        return "Beat Schedule";
    }

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Supplies a new BeatScheduleDB for the given context as this fragment's database helper.
        return new BeatScheduleDB(context);
    }


}
