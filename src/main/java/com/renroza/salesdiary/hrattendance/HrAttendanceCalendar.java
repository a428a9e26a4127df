/*
 * Shows one employee's attendance for a month as a calendar, marking present days, company
 * holidays, validated leaves and half days, with a detail panel for a single chosen day.
 * onCreateView works out which user and employee to show, then generateMonthAttendanceData builds
 * the month: it syncs attendance and leaves, queries the local tables, fills the four counter
 * buttons and sets up the calendar again. Tapping a date calls updateDayDetails, which queries
 * that one day again and picks a single label for it. The month offset in currentmonth, the user
 * id in member_id and the employee id in employee_id are shared by all these steps. employee_id
 * must be resolved before any loading, since the attendance, leave and half-day queries filter on
 * it.
 */
package com.renroza.salesdiary.hrattendance;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.hrleaves.HrCompanyHolidaysDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.hrleaves.HrLeaveService;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.widgets.calendar.CalendarDefaultDayViewAdapter;
import com.renroza.salesdiary.widgets.calendar.CalendarPickerView;

import in.renroza.base.orm.OEColumn;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.support.BaseFields;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class HrAttendanceCalendar extends BaseFragment {

    Button btn_present, btn_holiday, btn_leave, btn_halfday;
    LinkedHashMap<String, List<OEDataRow>> daysHRActivityMap = new LinkedHashMap<>();
    TextView tv_month_name;
    ImageView nextmonthbutton = null;
    ImageView prevmonthbutton = null;
    private View mView;
    TextView tv_day_name, tv_day_description, tv_day_detail;
    ImageView selfie_image;
    Bundle bundle;
    HrAttendanceDB hrAttendanceDB = null;
    HrLeaveDB hrLeaveDB = null;
    private CalendarPickerView calendar;
    /**
     * User whose calendar is shown: the member_id argument, or the logged-in user when there is
     * none. A value of 0 makes both the month loader and the day loader skip every query.
     */
    private int member_id = 0;
    /**
     * Id of the employee row whose user_id equals member_id; when several rows match, the first
     * one returned is used.
     */
    private int employee_id = 0;
    /**
     * User row for member_id; its user_name builds the screen title.
     */
    private OEDataRow memberdata = null;

    @Override
    protected String setFragmentTitle() {
        return "Attendance";
    }

    /**
     * Month offset from the current month: 0 is this month and negative values go back that many
     * months. nextClick never lets it go above 1. The field is not reset in onCreateView, so a
     * recreated view keeps the month last shown.
     */
    private int currentmonth = 0;

    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Created once and cached in mDb, so later calls hand back the same HrAttendanceDB.
        if (mDb == null) {
            mDb = new HrAttendanceDB(context);
        }

        return mDb;
    }

    /**
     * Drawer Menus
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        // Empty list, so this screen adds no drawer entries.
        return new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {

            // The DB helpers are created again on every onCreateView, while the layout is inflated
            // only the first time and then reused.
            hrAttendanceDB = new HrAttendanceDB(mContext);
            hrLeaveDB = new HrLeaveDB(mContext);
            if (mView == null)
                mView = inflater.inflate(R.layout.attendance_calendar_layout, container, false);

            // With a member_id argument the screen shows that user's calendar; otherwise it shows
            // the logged-in user's own calendar.
            bundle = getArguments();
             if (bundle != null && bundle.containsKey("member_id")) {
                 member_id = bundle.getInt("member_id");
                 HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(getActivity());
                 // Finds the employee linked to the user. member_id is an int, so it goes into the
                 // filter as a plain number.
                 List<OEDataRow> employees_list = hrEmployeeDB.selectRaw(" user_id = " + member_id);
                 if (employees_list.size() > 0) {
                     OEDataRow employee_row = employees_list.get(0);
                     employee_id = employee_row.getInt("id");
                 } else {
                     BaseFragment.ShowAlertDialog(mContext, "Oops!", "Employee record not found for user! kindly perform master Sync or contact admin!");
                     // Posted: a back press while this screen's own transaction runs would throw.
                     scope.main().mainframe.post(new Runnable() {
                         @Override
                         public void run() {
                             scope.main().onBackPressed();
                         }
                     });
                     // Returning null leaves the fragment without a view, and the posted back
                     // press then leaves this screen.
                     return null;
                 }
                 memberdata = new ResUsersDB(mContext).select(member_id);

             } else {
                 member_id = OEUser.current(mContext).getUserId();
                 HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(getActivity());
                 List<OEDataRow> employees_list = hrEmployeeDB.selectRaw(" user_id = " + member_id);
                 // Own-calendar branch: as in the member branch, having no employee row means an
                 // alert, a posted back press and no view.
                 if (employees_list.size() == 0) {
                     BaseFragment.ShowAlertDialog(mContext, "Oops!", "Employee record not found for user! kindly perform master Sync or contact admin!");
                     // Posted: a back press while this screen's own transaction runs would throw.
                     scope.main().mainframe.post(new Runnable() {
                         @Override
                         public void run() {
                             scope.main().onBackPressed();
                         }
                     });
                     return null;
                 }
                 OEDataRow employee_row = employees_list.get(0);
                 employee_id = employee_row.getInt("id");
                 memberdata = new ResUsersDB(mContext).select(member_id);
                 Intent intent = new Intent();
                 intent.setAction("com.renroza.salesdiary.MARK_ATTENDANCE");
                 // Only the own-calendar branch sends this MARK_ATTENDANCE broadcast; viewing
                 // another member's calendar sends nothing.
                 mContext.sendBroadcast(intent);
             }

        }

        catch (Exception e) {
            e.printStackTrace();
        }

        // The title is built from the user row, e.g. a user_name of demo gives demo's Attendance.
        scope.main().setTitle(memberdata.getString("user_name")+"'s Attendance");
        btn_present = mView.findViewById(R.id.btn_present);
        btn_leave = mView.findViewById(R.id.btn_leave);
        btn_holiday = mView.findViewById(R.id.btn_holiday);

        btn_halfday = mView.findViewById(R.id.btn_halfday);
        calendar = mView.findViewById(R.id.calendar_view);
        tv_month_name = mView.findViewById(R.id.tv_month_name);
        nextmonthbutton = mView.findViewById(R.id.leave_plan_nextmonth);
        prevmonthbutton = mView.findViewById(R.id.leave_plan_prevmonth);
        tv_day_name = mView.findViewById(R.id.tv_calendar_day_name);
        tv_day_description = mView.findViewById(R.id.tv_calendar_day_description);
        tv_day_detail = mView.findViewById(R.id.tv_calendar_day_detail);
        selfie_image = mView.findViewById(R.id.selfie_image);

        // Loads the month at the stored offset, which is 0 on a fresh fragment.
        generateMonthAttendanceData(currentmonth);

        nextmonthbutton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                nextClick();
            }
        });

        prevmonthbutton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                previousClick();
            }
        });

        // The callback is registered for this activity. Both branches clear it before leaving. A
        // screen opened with called_from_notification goes to the home fragment; any other screen
        // performs a normal back press.
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if(bundle != null && bundle.containsKey("called_from_notification")){
                            scope.main().setOnBackPressed(null, null);
                            scope.main().startHomeFragment();
                        }else{
                            scope.main().setOnBackPressed(null, null);
                            scope.main().onBackPressed();
                        }

                    }
                }, requireActivity());

        setHasOptionsMenu(true);
        SetAdditionalMenuButton();
        return mView;
    }

    /**
     * initMenuFragment runs before any AddMenuButton call adds items to the menu. Each item closes
     * the menu after its action.
     */
    private void SetAdditionalMenuButton() {

        initMenuFragment();
        // Add Menu item
        AddMenuButton("Sync Leaves", R.drawable.ic_cached_white, new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // Reloading the shown month also syncs attendance and leaves again when the
                    // offset is 0 or less, so this item refreshes more than leaves.
                    generateMonthAttendanceData(currentmonth);
                    closeMenuFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The Mark Attendance item is added only when the feature_mark_attendance module is
        // installed.
        if (ModulesConfig.IsInstalled("feature_mark_attendance", getActivity())) {
            // Add Menu item
            AddMenuButton("Mark Attendance", R.drawable.ic_attendance_white, new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    HrAttendanceDB.showBeatMarkAttendancePopup(getActivity());
                    closeMenuFragment();
                }
            });
        }

    }





    /**
     * There is no lower bound: each tap goes one month further back, e.g. three taps from 0 give
     * an offset of -3.
     */
    private void previousClick() {
        currentmonth--;
        // The calendar is hidden until the new month has loaded; generateMonthAttendanceData makes
        // it visible again at the end.
        calendar.setVisibility(View.GONE);
        generateMonthAttendanceData(currentmonth);

    }

    private void nextClick() {
        // Stops forward paging at offset 1. From 0, one tap gives 1; a second tap returns here
        // unchanged. So at most the month after the current one can be shown.
        if (currentmonth > 0) return;
        currentmonth++;
        calendar.setVisibility(View.GONE);
        generateMonthAttendanceData(currentmonth);

    }


    /**
     * Loads and shows the attendance, holidays, leaves and half days of a month.
     *
     * @param current_month month offset from the current month
     */
    private void generateMonthAttendanceData(int current_month) {
        // The calendar stays hidden during the sync and the queries and is shown again only at the
        // end of the second callable.
        calendar.setVisibility(View.GONE);
        LinkedHashMap<String, List<OEDataRow>> daysMap = new LinkedHashMap<String, List<OEDataRow>>();
        try {

            // start becomes midnight on the 1st of the current month and end is the current time.
            // Both are then shifted by the offset.
            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            start.clear(Calendar.MINUTE);
            start.clear(Calendar.SECOND);
            start.clear(Calendar.MILLISECOND);
            start.set(Calendar.DATE, 1);

            start.set(Calendar.HOUR_OF_DAY, 00);
            start.set(Calendar.MINUTE, 00);
            start.set(Calendar.SECOND, 00);
            start.set(Calendar.MILLISECOND, 000);

            if (current_month < 0) {
                start.add(Calendar.MONTH, current_month);
                end.add(Calendar.MONTH, current_month);
                // Past month: the previous arrow gets the semi-transparent tint and the next arrow
                // green. A future month gets the reverse, and the current month gets green on
                // both.
                prevmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.black_semi_transparent), android.graphics.PorterDuff.Mode.SRC_ATOP);
                nextmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
            } else if (current_month > 0) {
                // Any positive offset moves exactly one month ahead. This matches nextClick never
                // letting the offset pass 1.
                start.add(Calendar.MONTH, 1);
                end.add(Calendar.MONTH, 1);
                nextmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.black_semi_transparent), android.graphics.PorterDuff.Mode.SRC_ATOP);
                prevmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
            } else {
                nextmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
                prevmonthbutton.setColorFilter(ContextCompat.getColor(mContext, R.color.android_green), android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

            // First init uses start and end as computed here, with end still at the current time
            // of day. The full-month range is set again after the sync.
            calendar.init(start.getTime(), end.getTime());

            // PerformAsyncTask gets two callables: the first syncs from the server, the second
            // reads the local tables and fills the views.
            PerformAsyncTask(mContext, "Syncing Attendance Data . . .", new Callable<String>() {
                public String call() throws Exception {
                    // Only the current month or a past month is synced; offset 1 only reads what
                    // is already stored. The sync date keeps the first eight characters of start's
                    // day string and appends 01.
                    if (current_month <= 0) {
                        // Sync from the first day of the shown month
                        HrAttendanceService.performSyncFromDates(mContext, OEDate.getDay(start.getTime()).substring(0, 8) + "01");
                        HrLeaveService.performSyncFromDates(mContext, OEDate.getDay(start.getTime()).substring(0, 8) + "01");
                    }
                    return null;
                }
            }, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The month title comes from start, which already carries the offset.
                    tv_month_name.setText(new SimpleDateFormat(OEDate.androidMonthDisplayFormat).format(start.getTime()));
                    end.setTime(start.getTime()); // make end the same as start
                    end.set(Calendar.DATE, start.getActualMaximum(Calendar.DAY_OF_MONTH));
                    end.set(Calendar.HOUR, 0); // with PM: noon of that day (HOUR runs 0-11)
                    end.set(Calendar.AM_PM, Calendar.PM);

                    calendar.setCustomDayView(new CalendarDefaultDayViewAdapter());
                    ArrayList<Date> dates_present = new ArrayList<>();
                    ArrayList<Date> dates_holiday = new ArrayList<>();
                    ArrayList<Date> dates_leave = new ArrayList<>();
                    ArrayList<Date> dates_halfday = new ArrayList<>();

                    String twoDigitMonth = "";
                    // Two-digit month to compare with strftime('%m'). getMonth() is zero-based, so
                    // March gives 2 + 1 = 3 and twoDigitMonth becomes "03"; without the leading zero no row
                    // would match.
                    int month = start.getTime().getMonth() + 1;
                    if (month < 10) {
                        twoDigitMonth = "0" + month;
                    } else {
                        twoDigitMonth = "" + month;
                    }

                    // The first and last day of the month are formatted and turned by the OEDate
                    // helpers into the start and end bounds that check_in is compared against.
                    String formattedDate = new SimpleDateFormat(OEDate.androidDayFormat).format(start.getTime());
                    String startDate = OEDate.getTodayServerStartDate(formattedDate);
                    formattedDate = new SimpleDateFormat(OEDate.androidDayFormat).format(end.getTime());
                    String endDate = OEDate.getTodayServerEndDate(formattedDate);

                    List<OEDataRow> attendance_list = new ArrayList<>();
                    List<OEDataRow> holidays_list = new ArrayList<>();
                    List<OEDataRow> leaves_list = new ArrayList<>();
                    List<OEDataRow> halfday_attendance_list = new ArrayList<>();
                    // Reset first, so that a member_id of 0, which skips all queries, or a failed
                    // count query still shows 0.
                    btn_present.setText("0");
                    if (member_id != 0) {
                        List<OEColumn> cols;
                        try {
                            // Present rows are attendance rows inside the month bounds for this
                            // employee that are not overwritten by another activity. Rows are also
                            // dropped when their check_in day equals the date_from day of a
                            // validated leave of this employee in the same month. Only date_from
                            // is compared, so a leave starting on the 5th removes check-ins on the
                            // 5th alone.
                            String where_clause = " SELECT * FROM hr_attendance WHERE " +
                                    " strftime('%Y-%m-%d', `check_in`) NOT IN  ( select strftime('%Y-%m-%d', `date_from`) from hr_leave " +
                                    " where date_from IS NOT NULL AND state = 'validate' AND strftime('%Y', `date_from`) ='" + start.get(Calendar.YEAR) + "' " +
                                    " AND strftime('%m', `date_from`) ='" + twoDigitMonth + "' and employee_id = " + employee_id + " ) " +
                                    "  AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + startDate + "' AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + endDate + "' " +
                                    " AND employee_id = " + employee_id + " AND overwrite_activity_id is null";
                            Cursor cr = hrAttendanceDB.RawQuery(where_clause);
                            // Each row gets the model columns, then the default columns, then an
                            // extra check_in column, each read from the cursor by createRowData.
                            cols = db(getActivity()).getModelColumns();
                            cols.addAll(db(getActivity()).getDefaultCols());

                            // add field for join
                            cols.add(new OEColumn("check_in", "Check In", BaseFields.datetime()));

                            if (cr.moveToFirst()) {
                                do {
                                    OEDataRow row = new OEDataRow();
                                    for (OEColumn col : cols) {
                                        row.put(col.getName(), db(getActivity()).createRowData(col, cr));
                                    }
                                    attendance_list.add(row);
                                }
                                while (cr.moveToNext());
                            }
                            if (cr != null) cr.close();
                        } catch (Exception e1) {
                            aLog.error(e1);
                        }

                        try {
                            // Uses the same filters as the list query but counts in SQL. The
                            // number of matching rows, not of distinct days, becomes the present
                            // button's text.
                            String where_clause = "SELECT Count(strftime('%Y-%m-%d',check_in)) FROM hr_attendance WHERE" +
                                    " strftime('%Y-%m-%d', `check_in`) NOT IN  ( select strftime('%Y-%m-%d', `date_from`) from hr_leave " +
                                    " where date_from IS NOT NULL AND state = 'validate' AND strftime('%Y', `date_from`) ='" + start.get(Calendar.YEAR) + "' " +
                                    " AND strftime('%m', `date_from`) ='" + twoDigitMonth + "' and employee_id = " + employee_id + " ) " +
                                    "  AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + startDate + "' AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + endDate + "' " +
                                    " AND employee_id = " + employee_id + " AND overwrite_activity_id is null";
                            Cursor cr = hrAttendanceDB.RawQuery(where_clause);
                            if (cr.moveToFirst()) {
                                String value = cr.getString(0);
                                btn_present.setText(value);

                            } else {
                                btn_present.setText("0");
                            }
                            cr.close();

                        } catch (Exception e1) {
                            aLog.error(e1);
                        }
                        HrCompanyHolidaysDB hrCompanyHolidaysDB = new HrCompanyHolidaysDB(getActivity());
                        // Company holidays are not filtered by employee: every holiday whose date
                        // falls in the shown year and month is loaded.
                        holidays_list = hrCompanyHolidaysDB.selectRaw("strftime('%Y', `date`) ='" + start.get(Calendar.YEAR) + "' AND " +
                                "strftime('%m', `date`) ='" + twoDigitMonth + "'");


                        // Validated leaves of this employee are listed in the month of their
                        // date_from only; days a leave spans in a later month are not matched
                        // here.
                        leaves_list = hrLeaveDB.selectRaw("state = 'validate' AND strftime('%Y', `date_from`) ='" + start.get(Calendar.YEAR) + "' AND " +
                                "strftime('%m', `date_from`) ='" + twoDigitMonth + "' and employee_id = " + employee_id);


                        try {
                            // Half days are attendance rows whose overwrite_activity_id points to
                            // a beat order whose activity type has action_type Half Day. The WHERE
                            // on bat drops rows the left joins could not match. Present rows need
                            // a null overwrite_activity_id, so no row is both present and half
                            // day. This query filters by year and month, not by the startDate and
                            // endDate bounds.
                            String where_clause = "select ha.* from hr_attendance ha " +
                                    " left join beat_orders bo on bo.id = ha.overwrite_activity_id " +
                                    " left join beat_activity_type bat on bat.id = bo.type_id where bat.action_type = 'Half Day' " +
                                    "and strftime('%Y', ha.check_in) ='" + start.get(Calendar.YEAR) + "' AND strftime('%m', ha.check_in) ='" + twoDigitMonth + "' and ha.employee_id = " + employee_id;
                            Cursor cr = hrAttendanceDB.RawQuery(where_clause);
                            cols = db(getActivity()).getModelColumns();
                            cols.addAll(db(getActivity()).getDefaultCols());

                            // add field for join
                            cols.add(new OEColumn("check_in", "Check In", BaseFields.datetime()));

                            if (cr.moveToFirst()) {
                                do {
                                    OEDataRow row = new OEDataRow();
                                    for (OEColumn col : cols) {
                                        row.put(col.getName(), db(getActivity()).createRowData(col, cr));
                                    }
                                    halfday_attendance_list.add(row);
                                }
                                while (cr.moveToNext());
                            }
                            cr.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Each check_in string is turned into a Date by OEDate.convertToUTCDate and
                    // copied through a Calendar into the list the calendar marks as selected.
                    if (attendance_list.size() > 0) {
                        for (OEDataRow row : attendance_list) {
                            Date date = OEDate.convertToUTCDate(row.getString("check_in"));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            dates_present.add(cal.getTime());
                        }
                    }

                    // The holiday, leave and half-day counters are the list sizes, e.g. three
                    // holiday rows set the button to 3; an empty list shows 0.
                    if (holidays_list.size() > 0) {
                        btn_holiday.setText(holidays_list.size()+"");
                        for (OEDataRow row : holidays_list) {
                            Date date = OEDate.convertToUTCDate(row.getString("date"));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            dates_holiday.add(cal.getTime());
                        }
                    } else {
                        btn_holiday.setText("0");
                    }
                    if (leaves_list.size() > 0) {
                        btn_leave.setText(leaves_list.size()+"");
                        for (OEDataRow row : leaves_list) {
                            Date date = OEDate.convertToUTCDate(row.getString("date_from"));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            dates_leave.add(cal.getTime());
                        }
                    } else {
                        btn_leave.setText("0");
                    }
                    if (halfday_attendance_list.size() > 0) {
                        btn_halfday.setText(halfday_attendance_list.size()+"");
                        for (OEDataRow row : halfday_attendance_list) {
                            Date date = OEDate.convertToUTCDate(row.getString("check_in"));
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            dates_halfday.add(cal.getTime());
                        }
                    }else {
                        btn_halfday.setText("0");
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat();
                    formatter.applyPattern(OEDate.androidDayFormat);
                    Date lastdate ;
                    String last_checkin = startDate;
                    // Picks the day the detail panel opens on. When the local form of startDate
                    // equals OEDate.getMonthStartDate(), it opens on OEDate.getDate(); otherwise
                    // it opens on the first day of the shown month.
                    if (OEDate.convertToLocalDateTime(last_checkin).equalsIgnoreCase(OEDate.getMonthStartDate())){
                         lastdate = formatter.parse(OEDate.convertToLocalDate(OEDate.getDate()));
                    }
                    else {
                         lastdate = formatter.parse(OEDate.convertToLocalDate(last_checkin));
                    }


                    updateDayDetails(lastdate);

                    // Decorators are cleared and the listener is set before init, so each tapped
                    // date loads the panel again through updateDayDetails.
                    calendar.setDecorators(Collections.emptyList());
                    calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
                        public void onDateSelected(Date date) throws Exception {
                            updateDayDetails(date);
                        }

                        @Override
                        public void onDateUnselected(Date date) {

                        }
                    });
                    // The second init covers the full month, from midnight on the 1st to noon on
                    // the last day, in multiple-selection attendance mode. Present dates are the
                    // selected ones; holidays, leaves and half days each get their own highlight.
                    calendar.init(start.getTime(), end.getTime())
                            .inMode(CalendarPickerView.SelectionMode.MULTIPLE, CalendarPickerView.CalendarMode.ATTENDANCE)
                            .withSelectedDates(dates_present).withHighlightedDates(dates_holiday)
                            .withHighlightedLeaveDates(dates_leave).withHighlightedHalfDayDates(dates_halfday);
                    // Shown only now, after the panel and the calendar are filled.
                    calendar.setVisibility(View.VISIBLE);
                    return null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the detail panel for one date by querying that day's present, holiday, leave and
     * half-day rows. When several kinds exist, the blocks run in the order half day, holiday,
     * present, leave, and each later block overwrites the label, description and image. So leave
     * wins over present, present over holiday, and holiday over half day; e.g. a day with both a
     * holiday and a check-in shows Present. It throws nothing for a parse failure, which is caught
     * and printed.
     */
    private void updateDayDetails(Date lastdate) throws Exception {
        try {
            Bitmap imgBitMap = null;
            // Placeholder image. It is replaced by the bitmap chosen below, and that bitmap stays
            // null when member_id is 0.
            selfie_image.setImageResource(R.drawable.monthly_schedule_icon);
            List<OEDataRow> attendance_list = new ArrayList<OEDataRow>();
            List<OEDataRow> holidays_list = new ArrayList<OEDataRow>();
            List<OEDataRow> leaves_list = new ArrayList<OEDataRow>();
            List<OEDataRow> halfday_list = new ArrayList<OEDataRow>();

            SimpleDateFormat formatter = new SimpleDateFormat();
            formatter.applyPattern(OEDate.androidDisplayDayFormat);
            SimpleDateFormat serverformatter = new SimpleDateFormat();
            serverformatter.applyPattern(OEDate.androidDayFormat);
            // Today, parsed from OEDate.getDay() with the same day pattern used to build date, so
            // the two can be compared to tell Absent from NO EVENT.
            Date currentdate =  serverformatter.parse(OEDate.getDay());
            String date = serverformatter.format(lastdate.getTime());
            String displaydate = formatter.format(lastdate.getTime());

            // The detail text and colour are reset so a previous date's text does not stay when
            // this date has no detail; the holiday block relies on this colour.
            tv_day_detail.setTextColor(mContext.getResources().getColor(R.color.subdetail));
            tv_day_detail.setText("");

            if (member_id != 0) {
                // Unlike the month query, this one also requires action_desc and does not exclude
                // leave days. A leave on the same day still wins, because the leave block runs
                // last.
                attendance_list = hrAttendanceDB.selectRaw("action_desc IS NOT NULL AND overwrite_activity_id is null  " +
                         "AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= '" + OEDate.getTodayServerStartDate(date) + "'" +
                        " AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= '" + OEDate.getTodayServerEndDate(date) + "'" +
                        " and employee_id = " + employee_id);

                HrCompanyHolidaysDB hrCompanyHolidaysDB = new HrCompanyHolidaysDB(getActivity());
                // Holidays match on the date part alone and apply to every employee.
                holidays_list = hrCompanyHolidaysDB.selectRaw("strftime('%Y-%m-%d',date) = '" + date + "'");

                leaves_list = hrLeaveDB.selectRaw("state = 'validate' AND strftime('%Y-%m-%d',date_from) = '" + date + "'" +
                        " and employee_id = " + employee_id);

                try {
                    // Same half-day rule as the month view, limited to this one date.
                    String where_clause = "select ha.* from hr_attendance ha " +
                            " left join beat_orders bo on bo.id = ha.overwrite_activity_id " +
                            " left join beat_activity_type bat on bat.id = bo.type_id " +
                            "where bat.action_type = 'Half Day' and employee_id = " + employee_id + " and strftime('%Y-%m-%d',check_in) = '" + date + "'";
                    Cursor cr = hrAttendanceDB.RawQuery(where_clause);
                    List<OEColumn> cols = db(getActivity()).getModelColumns();
                    cols.addAll(db(getActivity()).getDefaultCols());

                    // add field for join
                    cols.add(new OEColumn("check_in", "Check In", BaseFields.datetime()));

                    if (cr.moveToFirst()) {
                        do {
                            OEDataRow row = new OEDataRow();
                            for (OEColumn col : cols) {
                                row.put(col.getName(), db(getActivity()).createRowData(col, cr));
                            }
                            halfday_list.add(row);
                        }
                        while (cr.moveToNext());
                    }
                    cr.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                 if (halfday_list.size() > 0){
                    tv_day_name.setText("Half Day");
                    tv_day_name.setTextColor(mContext.getResources().getColor(R.color.attendanceorange));
                    tv_day_description.setText(OEDate.getDisplayDay(halfday_list.get(0).getString("check_in")));

                    imgBitMap = Base64Helper.getAlphabetImage(mContext, "H",
                            mContext.getResources().getColor(R.color.attendanceorange));
                    // A comment read back as the text null is shown as empty.
                    if (halfday_list.get(0).getString("comment").equalsIgnoreCase("null")) {
                        tv_day_detail.setText("");
                    } else {
                        tv_day_detail.setText(halfday_list.get(0).getString("comment"));
                    }
                }
                if (holidays_list.size() > 0) {

                    imgBitMap = Base64Helper.getAlphabetImage(mContext, "H",
                            mContext.getResources().getColor(R.color.greysubheading));
                    tv_day_name.setText("Holiday");
                    tv_day_name.setTextColor(mContext.getResources().getColor(R.color.greysubheading));
                    tv_day_description.setText(OEDate.getDisplayDay(holidays_list.get(0).getString("date")));
                    tv_day_detail.setText(holidays_list.get(0).getString("name"));

                }

                if (attendance_list.size() > 0) {
                    imgBitMap = Base64Helper.getAlphabetImage(mContext, "P",
                            mContext.getResources().getColor(R.color.attendancegreen));

                    tv_day_name.setText("Present");
                    tv_day_name.setTextColor(mContext.getResources().getColor(R.color.attendancegreen));
                    tv_day_description.setText(OEDate.convertToDisplayDate(date, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
                    // A non-empty late_reason in config_json takes the comment's place and is
                    // shown in pink; otherwise the comment is shown in the detail colour.
                    if (attendance_list.get(0).hasField("config_json") && attendance_list.get(0).getJSON("config_json").has("late_reason") &&
                            !attendance_list.get(0).getJSON("config_json").getString("late_reason").equalsIgnoreCase("")){
                    tv_day_detail.setText("Late Attendance Reason: "+attendance_list.get(0).getJSON("config_json").getString("late_reason"));
                    tv_day_detail.setTextColor(mContext.getResources().getColor(R.color.pinkProgress));}
                    else {
                        if (attendance_list.get(0).getString("comment").equalsIgnoreCase("null")) {
                            tv_day_detail.setText("");
                        } else {
                            tv_day_detail.setText(attendance_list.get(0).getString("comment"));
                        }
                        tv_day_detail.setTextColor(mContext.getResources().getColor(R.color.subdetail));
                    }

                }
                if (leaves_list.size() > 0) {
                    imgBitMap = Base64Helper.getAlphabetImage(mContext, "L",
                            mContext.getResources().getColor(R.color.leadpurple));
                    tv_day_name.setText("Leave");
                    tv_day_name.setTextColor(mContext.getResources().getColor(R.color.leadpurple));
                    tv_day_description.setText(OEDate.getDisplayDay(leaves_list.get(0).getString("date_from")));

                    tv_day_detail.setText(leaves_list.get(0).getString("name"));
                    tv_day_detail.setTextColor(mContext.getResources().getColor(R.color.subdetail));
                }
                // With no rows of any kind, a date before today is Absent and today or a later
                // date is NO EVENT. For example, yesterday with no check-in shows a pink A, while
                // today shows N.
                if (attendance_list.size() == 0 && holidays_list.size() == 0 && leaves_list.size() == 0 && halfday_list.size() == 0  ) {

                    if (lastdate.before(currentdate)) {
                        tv_day_name.setText("Absent");
                        tv_day_name.setTextColor(mContext.getResources().getColor(R.color.attendancepink));
                        tv_day_description.setText(displaydate);
                        tv_day_detail.setText(" ");
                        imgBitMap = Base64Helper.getAlphabetImage(mContext, "A",
                                mContext.getResources().getColor(R.color.attendancepink));
                    } else {
                        tv_day_name.setText("NO EVENT");
                        tv_day_description.setText(displaydate);
                        tv_day_detail.setText(" ");
                        tv_day_name.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
                        imgBitMap = Base64Helper.getAlphabetImage(mContext, "N",
                                mContext.getResources().getColor(R.color.colorPrimaryDark));
                    }
                }

            }
            selfie_image.setImageBitmap(imgBitMap);

            // Only a day whose final label is Present, meaning no leave that day, may swap the
            // letter image for the stored selfie. It does so only when the first row has
            // store_fname or local_path.
            if (tv_day_name.getText().toString().equalsIgnoreCase("Present")){
                if (attendance_list.get(0).hasField("store_fname") || attendance_list.get(0).hasField("local_path")){
                    HrAttendanceDB.DisplayImage(mContext, selfie_image, attendance_list.get(0), imgBitMap);
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
