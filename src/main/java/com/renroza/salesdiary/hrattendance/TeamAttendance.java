/*
 * Shows attendance for the active members of the team for one period: a single day, a week bucket
 * of the month, or a whole month. It also lets the user step between periods and change the period
 * type. The period type is kept in the default shared preferences under "attendance_frequency".
 * The fields start_date and end_date hold the current range as yyyy-MM-dd strings, and the fields
 * cal, date, month and year track the navigation position. onCreateView sets a range around today
 * and calls synData with loadData true, which builds the adapter. Every later change
 * (frequencyNext, frequencyPrevious, changeFrequency, pull to refresh) calls synData with loadData
 * false, which only hands new rows to that adapter. Weeks are fixed buckets of a month: days 1–7,
 * 8–14, 15–21, and 22 to the month's last day.
 */
package com.renroza.salesdiary.hrattendance;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.yalantis.phoenix.PullToRefreshView;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class TeamAttendance extends BaseFragment {
    /**
     * Created by loadData on the first sync. The later sync paths call setData on it, so it stays
     * null until that first completion step has run.
     */
    TeamAttendanceAdapter teamAttendanceAdapter;
    /**
     * Default shared preferences. The stored "attendance_frequency" here, not the frequency field,
     * is what frequencyNext, frequencyPrevious and the popup read to know the current period type.
     */
    SharedPreferences mPref = null;

    RecyclerView user_lists;
    View mView;
    LinearLayout layoutFrequency, layoutNext, layoutPrevious;
    /**
     * Navigation calendar. It starts at today in onCreateView, is moved by frequencyNext and
     * frequencyPrevious through its lenient rollover, and is reset to today by changeFrequency.
     */
    Calendar cal;
    PullToRefreshView pull_to_refresh_attendance;
    TextView tvDate;
    String attendance_date;
    /**
     * Start of the current range as yyyy-MM-dd. Together with end_date it is compared with string
     * equality against cached rows, so "2024-03-05" and "2024-3-5" would not match the same rows.
     * Every builder below therefore pads the month and day to two digits.
     */
    String start_date = "";
    String end_date = "";
    /**
     * Editor from mPref, created in onCreateView. The popup handlers commit through it, so it must
     * exist before the popup opens; the popup can only be opened from a click listener set in
     * onCreateView.
     */
    SharedPreferences.Editor editor = null;
    Bundle bundle;
    /**
     * Period type used for syncs and passed to the adapter: "Today", "Weekly" or "Monthly". The
     * popup handlers update it; frequencyNext and frequencyPrevious use a local copy read from the
     * preference instead.
     */
    String frequency = "";
    /**
     * date, month and year mirror cal's normalized fields after each move. month is zero-based as
     * in Calendar, so every date string adds 1 to it.
     */
    private int date = 0;
    private int month = 0;
    private int year = 0;
    /**
     * Milliseconds before the pull-to-refresh spinner is stopped; a second fixed 500 ms delay
     * follows before the sync.
     */
    private int REFRESH_DELAY = 500;


    @Override
    public Object databaseHelper(Context context) throws Exception {
        // Each call builds a new HrAttendanceDB for the given context.
        return new HrAttendanceDB(context);
    }

    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    @Override
    protected String setFragmentTitle() {
        // onCreateView also passes this string to the main activity as the screen title.
        return "Members Attendance";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Kept in a field because the back callback below reads it later, when the user presses
        // back.
        this.bundle = this.getArguments();
        //OnBackPressed Call
        scope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A true "called_from_notification" argument sends back to the home fragment. A
                // missing or false value pops the back stack instead.
                if (TeamAttendance.this.bundle != null && TeamAttendance.this.bundle.containsKey("called_from_notification")
                        && TeamAttendance.this.bundle.getBoolean("called_from_notification")) {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().startHomeFragment();
                } else {
                    scope.main().setOnBackPressed(null, null);
                    scope.main().getSupportFragmentManager().popBackStack();
                }
            }
        }, requireActivity());
    }

    /**
     * Static reader used by loadData and by synData's completion step. It returns the cached rows
     * whose stored range equals the given strings exactly, ordered by user_name. On any exception
     * it prints the stack trace, shows a short toast and returns null, and the callers pass that
     * result on unchanged.
     */
    public static List<OEDataRow> selectAttendanceData(Context context, String start_date, String end_date) {
        List<OEDataRow> attendanceReportData = null;
        try {
            // The values are placed straight into the clause text. For example, "2024-03-15" and
            // "2024-03-21" give "start_date = '2024-03-15' and end_date = '2024-03-21'".
            String whereClause = "start_date = '" + start_date + "' and end_date = '" +
                    end_date + "'";
            attendanceReportData = new AttendanceReportDB(context).selectRaw(whereClause, " Order by user_name ");

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Failed to load Team Member Attendance", Toast.LENGTH_SHORT).show();
        }
        return attendanceReportData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.team_attendance, container, false);
        user_lists = mView.findViewById(R.id.user_lists);
        layoutFrequency = (LinearLayout) mView.findViewById(R.id.layoutFrequency);
        layoutNext = (LinearLayout) mView.findViewById(R.id.layoutNext);
        layoutPrevious = mView.findViewById(R.id.layoutPrevious);
        tvDate = mView.findViewById(R.id.tvDate);
        pull_to_refresh_attendance = mView.findViewById(R.id.pull_to_refresh_attendance);
        //Set Today
        cal = Calendar.getInstance();

        date = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);

        // The editor is created here, which is why the popup handlers and the default-type branch
        // below depend on this view having been created.
        editor = mPref.edit();
        scope.main().setTitle(setFragmentTitle());


        String currDate1, datemonthName, yearFormat, monthNumber, monthName,month_name;
        // Short month name in the default locale. frequencyNext and frequencyPrevious build their
        // labels with an English formatter or OEDate instead.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM");
        try {
            // A stored type restores the period type but not where the user had navigated. The
            // range is always rebuilt around today.
            frequency = mPref.getString("attendance_frequency", null);
            // One-based month as text. A value below 10 gets a "0" prefix in the date strings, so
            // March gives "03".
            monthNumber = (cal.get(Calendar.MONTH) + 1) + "";
            if (frequency != null) {
                if (frequency.equals("Today")) {
                    monthName = sDateFormat.format(cal.getTime());
                    yearFormat = cal.get(Calendar.YEAR) + "";
                    datemonthName = date + " " + monthName + " " + yearFormat;
                    currDate1 = cal.get(Calendar.DATE) + "";
                    monthName = sDateFormat.format(cal.getTime());
                    yearFormat = cal.get(Calendar.YEAR) + "";
                    // Both the day and the month are zero-padded. For example, 5 March 2024 gives
                    // start_date "2024-03-05" and the label "05 Mar 2024".
                    if (date < 10) {
                        datemonthName = "0" + datemonthName;
                        currDate1 = "0" + currDate1;
                        if (Integer.parseInt(monthNumber) >= 10) {
                            start_date = year + "-" + monthNumber + "-0" + date;
                        } else {
                            start_date = year + "-0" + monthNumber + "-0" + date;
                        }
                        currDate1 = currDate1 + " " + monthName + " " + yearFormat;
                    } else {
                        if (Integer.parseInt(monthNumber) >= 10) {
                            start_date = year + "-" + monthNumber + "-" + date;
                        } else {
                            start_date = year + "-0" + monthNumber + "-" + date;
                        }
                        currDate1 = currDate1 + " " + monthName + " " + yearFormat;
                    }
                    if (datemonthName.equals(currDate1)) {
                        tvDate.setText(datemonthName + " : Today");
                    } else {
                        tvDate.setText(datemonthName + " : Daily");
                    }
                    // A single day is a range whose start and end are the same string.
                    end_date = start_date;
                } else if (frequency.equals("Weekly")) {
                    String week_start = "", week_end = "";
                    // The month's last day closes the fourth bucket, for example 29 in February
                    // 2024 and 31 in March.
                    int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    int weekDate = cal.get(Calendar.DATE);
                    // Today's day picks the bucket. For example, 18 March 2024 gives "2024-03-15"
                    // to "2024-03-21" and the label "15 Mar 2024 - 21 Mar 2024 : Weekly".
                    if (weekDate >= 1 && weekDate <= 7) {
                        monthName = sDateFormat.format(cal.getTime());
                        week_start = "01 " + monthName + " " + year;
                        week_end = "07 " + monthName + " " + year;
                        if (Integer.parseInt(monthNumber) >= 10) {
                            start_date = year + "-" + monthNumber + "-01";
                            end_date = year + "-" + monthNumber + "-07";
                        } else {
                            start_date = year + "-0" + monthNumber + "-01";
                            end_date = year + "-0" + monthNumber + "-07";
                        }
                    } else if (weekDate >= 8 && weekDate <= 14) {
                        monthName = sDateFormat.format(cal.getTime());
                        week_start = "08 " + monthName + " " + year;
                        week_end = "14 " + monthName + " " + year;
                        if (Integer.parseInt(monthNumber) >= 10) {
                            start_date = year + "-" + monthNumber + "-08";
                            end_date = year + "-" + monthNumber + "-14";
                        } else {
                            start_date = year + "-0" + monthNumber + "-08";
                            end_date = year + "-0" + monthNumber + "-14";
                        }
                    } else if (weekDate >= 15 && weekDate <= 21) {
                        monthName = sDateFormat.format(cal.getTime());
                        week_start = "15 " + monthName + " " + year;
                        week_end = "21 " + monthName + " " + year;
                        if (Integer.parseInt(monthNumber) >= 10) {
                            start_date = year + "-" + monthNumber + "-15";
                            end_date = year + "-" + monthNumber + "-21";
                        } else {
                            start_date = year + "-0" + monthNumber + "-15";
                            end_date = year + "-0" + monthNumber + "-21";
                        }
                    } else if (weekDate >= 22 && weekDate <= dayOfMonth) {
                        monthName = sDateFormat.format(cal.getTime());
                        week_start = "22 " + monthName + " " + year;
                        week_end = dayOfMonth + " " + monthName + " " + year;
                        if (Integer.parseInt(monthNumber) >= 10) {
                            start_date = year + "-" + monthNumber + "-22";
                            end_date = year + "-" + monthNumber + "-" + dayOfMonth;
                        } else {
                            start_date = year + "-0" + monthNumber + "-22";
                            end_date = year + "-0" + monthNumber + "-" + dayOfMonth;
                        }
                    }
                    tvDate.setText(week_start + " - " + week_end + " : " + frequency);
                } else if (frequency.equals("Monthly")) {
                    // The label uses the full month name, for example "March, 2024 : Monthly". The
                    // range runs from day 1 to the month's last day, for example "2024-02-01" to
                    // "2024-02-29" for February 2024.
                    SimpleDateFormat det_format = new SimpleDateFormat("MMMM");
                    month_name = det_format.format(cal.getTime());
                    String maonth_year = month_name + ", " + year + " : " + frequency;
                    int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = year + "-" + monthNumber + "-01";
                        end_date = year + "-" + monthNumber + "-" + dayOfMonth;
                    } else {
                        start_date = year + "-0" + monthNumber + "-01";
                        end_date = year + "-0" + monthNumber + "-" + dayOfMonth;
                    }
                    tvDate.setText(maonth_year);
                }
            } else {
                // With no stored type the screen defaults to today and writes "Today" back with
                // apply(). frequencyNext depends on this, because it calls equals on the stored
                // value without a null check.
                frequency = "Today";
                editor.putString("attendance_frequency", frequency);
                editor.apply();
                monthName = sDateFormat.format(cal.getTime());
                if (date < 10) {
                    datemonthName = "0" + date + " " + monthName + " " + year;
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = year + "-" + monthNumber + "-0" + date;
                        end_date = year + "-" + monthNumber + "-0" + date;
                    } else {
                        start_date = year + "-0" + monthNumber + "-0" + date;
                        end_date = year + "-0" + monthNumber + "-0" + date;
                    }
                } else {
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = year + "-" + monthNumber + "-" + date;
                        end_date = year + "-" + monthNumber + "-" + date;
                    } else {
                        start_date = year + "-0" + monthNumber + "-" + date;
                        end_date = year + "-0" + monthNumber + "-" + date;
                    }
                    datemonthName = date + " " + monthName + " " + year;
                }
                tvDate.setText(datemonthName + " : Today");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // loadData true makes the completion step build the adapter, which every later sync path
        // needs; defaultSync false reuses cached rows when they exist.
        synData(getActivity(), true, false);

        layoutFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Failures while building or showing the popup are printed and leave the
                    // screen as it was.
                    ShowFrequencyPopup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        layoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward one period of the stored type and syncs.
                frequencyNext();
            }
        });
        layoutPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back one period of the stored type and syncs.
                frequencyPrevious();
            }
        });
        // After REFRESH_DELAY the spinner stops, and 500 ms later synData runs with defaultSync
        // true. This forces a new fetch for the range even when cached rows already exist, and
        // then updates the existing adapter.
        pull_to_refresh_attendance.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //pull to refresh code
                pull_to_refresh_attendance.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pull_to_refresh_attendance.setRefreshing(false);
                        // after 500 milisecond sync method call code
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                synData(getActivity(), false, true);
                            }
                        }, 500);
                    }
                }, REFRESH_DELAY);
            }
        });
        return mView;
    }

    /**
     * Runs two steps through PerformAsyncTask with a progress message. The first Callable reads
     * the cache and fetches when needed. The second updates the list: with loadData true it builds
     * a new adapter; with false it passes the rows to the existing one, which must already exist.
     * defaultSync true forces the fetch.
     */
    public void synData(final Context context, final boolean loadData, boolean defaultSync) {
        PerformAsyncTask(context, "Fetching Attendance Data . . . ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                // start_date and end_date are read when the task runs, not when synData was
                // called. So the range in effect at that moment is the one synced.
                String where = "start_date = '" + start_date + "' and end_date = '" + end_date + "'";
                List<OEDataRow> attendanceReportData = new AttendanceReportDB(mContext).selectRaw(where);

                //first read call
                if (attendanceReportData.size() == 0 || defaultSync) {
                    // Team Attendance Members
                    List<Integer> userIds = new ArrayList<>();
                    // Member ids are taken from the "id" column of each active team member row. An
                    // empty team gives an empty id list that is still passed on.
                    SalesTeamDB salesTeamDB = new SalesTeamDB(context);
                    for (OEDataRow row : salesTeamDB.getMyTeamActiveMembers()) {
                        userIds.add(row.getInt("id"));
                    }
                    // get Attendance data
                    getAttendanceData(context, start_date, end_date, userIds, frequency);
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // Only onCreateView passes loadData true. Every other caller relies on
                // teamAttendanceAdapter having been built by that first load.
                if (loadData) {
                    loadData();
                } else {
                    // The adapter gets the period type and range along with the rows, so it has
                    // the same period context as the data.
                    teamAttendanceAdapter.setData(context, selectAttendanceData(getActivity(), start_date, end_date), frequency, start_date,
                            end_date);
                }
                return null;
            }
        });
    }

    /**
     * Reads the cached rows for the current range and builds a fresh adapter with them. It then
     * attaches a vertical LinearLayoutManager and turns off nested scrolling for the list.
     * Exceptions are only printed, which leaves any earlier adapter in place.
     */
    public void loadData() {
        try {
            List<OEDataRow> attendanceReportData = selectAttendanceData(getActivity(), start_date, end_date);

            teamAttendanceAdapter = new TeamAttendanceAdapter(getActivity(), attendanceReportData,
                    frequency, start_date, end_date);
            user_lists.setAdapter(teamAttendanceAdapter);
            user_lists.setNestedScrollingEnabled(false);
            teamAttendanceAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            user_lists.setLayoutManager(layoutManager);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the range and member ids to AttendanceReportDB.FetchAttendanceReportData. Its
     * exceptions propagate to synData's background step.
     */
    public void getAttendanceData(final Context context, final String start_date, final String end_date, List<Integer> userIds, String frequency) throws Exception {

        AttendanceReportDB attendanceReportDB = new AttendanceReportDB(context);
        attendanceReportDB.FetchAttendanceReportData(context, start_date, end_date, userIds);
    }


    /**
     * Moves one period forward from the navigation position: a day, a week bucket or a month. It
     * then syncs with the existing adapter. The type comes from the stored preference, which must
     * be non-null here.
     */
    private void frequencyNext() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        String frequency = mPref.getString("attendance_frequency", null);
        if (frequency.equals("Today")) {
            // Lenient rollover handles month ends. For example, 31 January plus 1 is day 32, which
            // becomes 1 February. The fields are then read back from cal in normalized form.
            date = date + 1;
            cal.set(year, month, date);
            date = cal.get(Calendar.DATE);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            // get Today's Only
            Calendar todayCal = Calendar.getInstance();
            String currDate1 = todayCal.get(Calendar.DATE) + "";
            String monthName = sDateFormat.format(todayCal.getTime());
            String yearFormat = todayCal.get(Calendar.YEAR) + "";
            String datemonthName = "";
            String dateflag = "";
            if (date < 10) {
                currDate1 = "0" + currDate1;
                datemonthName = currDate1 + " " + monthName + " " + yearFormat;
                // For example, moving to 5 March 2024 sets both start_date and end_date to
                // "2024-03-05".
                if ((month + 1) >= 10) {
                    start_date = year + "-" + (month + 1) + "-0" + date;
                    end_date = year + "-" + (month + 1) + "-0" + date;
                } else {
                    start_date = year + "-0" + (month + 1) + "-0" + date;
                    end_date = year + "-0" + (month + 1) + "-0" + date;
                }
                // The label's month is the first three letters of OEDate.getMonthFullName(month).
                dateflag = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            } else {
                datemonthName = currDate1 + " " + monthName + " " + yearFormat;
                if ((month + 1) >= 10) {
                    start_date = year + "-" + (month + 1) + "-" + date;
                    end_date = year + "-" + (month + 1) + "-" + date;
                } else {
                    start_date = year + "-0" + (month + 1) + "-" + date;
                    end_date = year + "-0" + (month + 1) + "-" + date;
                }
                dateflag = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
            }
            if (dateflag.equals(datemonthName)) {
                tvDate.setText(dateflag + " : Today");
            } else {
                tvDate.setText(dateflag + " : Daily");
            }
        } else if (frequency.equals("Weekly")) {
            String week_start = "", week_end = "";
            // From the last bucket the day moves past the month end, and the lenient Calendar rolls
            // it into the next month. For example, 29 January becomes 32, which is 1 February, in
            // the 1–7 bucket.
            date = date >= 22 ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) + 1 : date + 7;
            // This sets only the day, so it uses cal's current month and year. The previous move
            // left these in step with the month and year fields.
            cal.set(Calendar.DATE, date);
            date = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            cal.set(year, month, date);
            // The last day is computed after normalizing, so the fourth bucket ends on the new
            // month's last day.
            int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            String monthNumber = (cal.get(Calendar.MONTH) + 1) + "";
            // Here currDate1 holds the English short name of the navigated month, for example
            // "Feb".
            String currDate1 = sDateFormat.format(cal.getTime());
            // The buckets match onCreateView. For example, landing on 1 February 2024 gives
            // "2024-02-01" to "2024-02-07".
            if (date >= 1 && date <= 7) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-01";
                    end_date = year + "-" + monthNumber + "-07";
                } else {
                    start_date = year + "-0" + monthNumber + "-01";
                    end_date = year + "-0" + monthNumber + "-07";
                }
                week_start = "01 " + currDate1 + " " + year;
                week_end = "07 " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            } else if (date >= 8 && date <= 14) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-08";
                    end_date = year + "-" + monthNumber + "-14";
                } else {
                    start_date = year + "-0" + monthNumber + "-08";
                    end_date = year + "-0" + monthNumber + "-14";
                }
                week_start = "08 " + currDate1 + " " + year;
                week_end = "14 " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            } else if (date >= 15 && date <= 21) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-15";
                    end_date = year + "-" + monthNumber + "-21";
                } else {
                    start_date = year + "-0" + monthNumber + "-15";
                    end_date = year + "-0" + monthNumber + "-21";
                }
                week_start = "15 " + currDate1 + " " + year;
                week_end = "21 " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            } else if (date >= 22 && date <= dayOfMonth) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-22";
                    end_date = year + "-" + monthNumber + "-" + dayOfMonth;
                } else {
                    start_date = year + "-0" + monthNumber + "-22";
                    end_date = year + "-0" + monthNumber + "-" + dayOfMonth;
                }
                week_start = "22 " + currDate1 + " " + year;
                week_end = dayOfMonth + " " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            }

        } else if (frequency.equals("Monthly")) {
            // Month 11 + 1 = 12 normalizes to January of the following year. The day field is
            // set to 1 first, so a shorter month cannot overflow.
            month = month + 1;
            date = 1;
            cal.set(year, month, date);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            String month_name, month_year;
            SimpleDateFormat det_format = new SimpleDateFormat("MMMM");
            // The full month name in the default locale gives labels such as "January, 2025 :
            // Monthly" after December 2024.
            month_name = det_format.format(cal.getTime());
            month_year = month_name + ", " + year + " : " + frequency;
            tvDate.setText(month_year);
            // cal now sits on day 1 of the new month, so this is that month's length.
            int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            if ((month + 1) >= 10) {
                start_date = year + "-" + (month + 1) + "-01";
                end_date = year + "-" + (month + 1) + "-" + dayOfMonth;
            } else {
                start_date = year + "-0" + (month + 1) + "-01";
                end_date = year + "-0" + (month + 1) + "-" + dayOfMonth;
            }
        }
        // Both flags are false, so cached rows for the new range are used if present; otherwise
        // they are fetched. Either way the existing adapter is updated.
        synData(getActivity(), false, false);
    }

    /**
     * Moves back one period, mirroring frequencyNext. Unlike frequencyNext, a null or unknown
     * stored type does nothing at all, and each branch starts its own sync.
     */
    private void frequencyPrevious() {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM", Locale.ENGLISH);
        String frequency = mPref.getString("attendance_frequency", null);
        if (frequency != null && frequency.equals("Today")) {
            // Lenient rollover maps day 0 to the previous month's last day. For example, 1 March
            // 2024 minus 1 becomes 29 February 2024.
            date = date - 1;
            cal.set(year, month, date);
            date = cal.get(Calendar.DATE);
            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            // get Today's Only
            Calendar todayCal = Calendar.getInstance();
            String currDate1 = todayCal.get(Calendar.DATE) + "";
            String monthName = sDateFormat.format(todayCal.getTime());
            String yearFormat = todayCal.get(Calendar.YEAR) + "";
            String datemonthName = "";
            String dateflag = "";
            if (date < 10) {
                // The navigated date's label has a zero-padded day and a three-letter month, for
                // example "05 Mar 2024".
                datemonthName = "0" + date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                String monthNumber = (cal.get(Calendar.MONTH) + 1) + "";
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-0" + date;
                } else {
                    start_date = year + "-0" + monthNumber + "-0" + date;
                }
            } else {
                datemonthName = date + " " + OEDate.getMonthFullName(month).substring(0, 3) + " " + year;
                String monthNumber = (cal.get(Calendar.MONTH) + 1) + "";
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-" + date;
                } else {
                    start_date = year + "-0" + monthNumber + "-" + date;
                }
            }
            // Today's label gets the same padding, for example "09 Mar 2024" on the 9th. When it
            // equals the navigated label the suffix is " : Today", otherwise " : Daily".
            dateflag = (todayCal.get(Calendar.DATE) < 10 ? "0" : "") + currDate1 + " " + monthName + " " + yearFormat;
            if (datemonthName.equals(dateflag)) {
                tvDate.setText(datemonthName + " : Today");
            } else {
                tvDate.setText(datemonthName + " : Daily");
            }
            // A single day: end_date copies start_date.
            end_date = start_date;
            synData(getActivity(), false, false);
        } else if (frequency != null && frequency.equals("Weekly")) {
            String week_start = "", week_end = "";
            // Days after 21 are clamped to 22 first, so any day in the last bucket steps back to
            // 15, the 15–21 bucket. For example, 25 gives 15, and 10 gives 3 in the 1–7 bucket. In
            // March 2024, 3 gives -4, which the lenient calendar turns into 25 February, the last
            // bucket of February.
            date = (date > 21 ? 22 : date) - 7;
            cal.set(Calendar.DATE, date);
            date = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            cal.set(year, month, date);
            // The last day is computed after normalizing, so a move into the previous month ends
            // its last bucket on that month's last day, for example 29 for February 2024.
            int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            String monthNumber = (cal.get(Calendar.MONTH) + 1) + "";
            String currDate1 = sDateFormat.format(cal.getTime());
            if (date >= 1 && date <= 7) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-01";
                    end_date = year + "-" + monthNumber + "-07";
                } else {
                    start_date = year + "-0" + monthNumber + "-01";
                    end_date = year + "-0" + monthNumber + "-07";
                }
                week_start = "01 " + currDate1 + " " + year;
                week_end = "07 " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            } else if (date >= 8 && date <= 14) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-08";
                    end_date = year + "-" + monthNumber + "-14";
                } else {
                    start_date = year + "-0" + monthNumber + "-08";
                    end_date = year + "-0" + monthNumber + "-14";
                }
                week_start = "08 " + currDate1 + " " + year;
                week_end = "14 " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            } else if (date >= 15 && date <= 21) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-15";
                    end_date = year + "-" + monthNumber + "-21";
                } else {
                    start_date = year + "-0" + monthNumber + "-15";
                    end_date = year + "-0" + monthNumber + "-21";
                }
                week_start = "15 " + currDate1 + " " + year;
                week_end = "21 " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            } else if (date >= 22 && date <= dayOfMonth) {
                if (Integer.parseInt(monthNumber) >= 10) {
                    start_date = year + "-" + monthNumber + "-22";
                    end_date = year + "-" + monthNumber + "-" + dayOfMonth;
                } else {
                    start_date = year + "-0" + monthNumber + "-22";
                    end_date = year + "-0" + monthNumber + "-" + dayOfMonth;
                }
                week_start = "22 " + currDate1 + " " + year;
                week_end = dayOfMonth + " " + currDate1 + " " + year;
                tvDate.setText(week_start + " - " + week_end + " : " + frequency);
            }
            synData(getActivity(), false, false);
        } else if (frequency != null && frequency.equals("Monthly")) {
            // Month 0 minus 1 is -1, which normalizes to December of the previous year. The day is
            // set to 1 first so the month change cannot overflow.
            month = month - 1;
            date = 1;
            cal.set(year, month, date);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
            // This label uses the English short month, for example "Dec, 2023 : Monthly", while
            // frequencyNext shows the full month name.
            String month_name = sDateFormat.format(cal.getTime());
            String month_year = month_name + ", " + year + " : " + frequency;
            tvDate.setText(month_year);
            // For December 2023 the range is "2023-12-01" to "2023-12-31".
            int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            if ((month + 1) >= 10) {
                start_date = year + "-" + (month + 1) + "-01";
                end_date = year + "-" + (month + 1) + "-" + dayOfMonth;
            } else {
                start_date = year + "-0" + (month + 1) + "-01";
                end_date = year + "-0" + (month + 1) + "-" + dayOfMonth;
            }
            synData(getActivity(), false, false);
        }
    }

    /**
     * Builds and shows the period picker. Its labels come from today, not from the navigation
     * position: today's date, today's week bucket and the full month name. Each of the three
     * images and three buttons highlights its choice, writes a label and stores the type with
     * commit(). It then dismisses the popup and calls changeFrequency, which resets the range to
     * the period containing today.
     */
    public void ShowFrequencyPopup() {
        LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_frequency, null);

        // The asset font is applied to the title, the default text and the three buttons.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-SemiBold.ttf");
        TextView tvFilter = popupView.findViewById(R.id.tvFilter);
        TextView tvDefault = popupView.findViewById(R.id.tvDefault);
        Button btnDaily = popupView.findViewById(R.id.btnDaily);
        Button btnWeekly = popupView.findViewById(R.id.btnWeekly);
        Button btnMonthly = popupView.findViewById(R.id.btnMonthly);
        ImageView ivDaily = popupView.findViewById(R.id.ivDaily);
        ImageView ivWeekly = popupView.findViewById(R.id.ivWeekly);
        ImageView ivMonthly = popupView.findViewById(R.id.ivMonthly);

        tvFilter.setTypeface(font);
        tvDefault.setTypeface(font);
        btnDaily.setTypeface(font);
        btnWeekly.setTypeface(font);
        btnMonthly.setTypeface(font);
        final PopupWindow popup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Outside touches and focusable are both turned on, so the popup takes focus and receives
        // touches outside its bounds.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM");
        SimpleDateFormat det_format = new SimpleDateFormat("MMMM");

        final String week_start, week_end;
        String frequencyType = "Today";
        // A local calendar for today that hides the navigation field cal inside this method.
        Calendar cal = Calendar.getInstance();
        String currDate = cal.get(Calendar.DATE) + "";
        String currDate1 = sDateFormat.format(cal.getTime());
        String yearFormat = cal.get(Calendar.YEAR) + "";
        String month_name = det_format.format(cal.getTime());
        // The day is not zero-padded here, so 5 March 2024 gives "5 Mar 2024".
        final String today_date = currDate + " " + currDate1 + " " + yearFormat;
        try {
            // A missing preference replaces the "Today" default with null, and then none of the
            // options below is highlighted.
            frequencyType = mPref.getString("attendance_frequency", null);
        } catch (Exception e) {
        }
        int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int currentDate = cal.get(Calendar.DATE);
        // Same buckets as elsewhere. For example, 25 March 2024 gives "22 Mar 2024" and "31 Mar
        // 2024". The final branch leaves both labels empty.
        if (currentDate >= 1 && currentDate <= 7) {
            currDate1 = sDateFormat.format(cal.getTime());
            week_start = "01 " + currDate1 + " " + yearFormat;
            week_end = "07 " + currDate1 + " " + yearFormat;
        } else if (currentDate >= 8 && currentDate <= 14) {
            currDate1 = sDateFormat.format(cal.getTime());
            week_start = "08 " + currDate1 + " " + yearFormat;
            week_end = "14 " + currDate1 + " " + yearFormat;
        } else if (currentDate >= 15 && currentDate <= 21) {
            currDate1 = sDateFormat.format(cal.getTime());
            week_start = "15 " + currDate1 + " " + yearFormat;
            week_end = "21 " + currDate1 + " " + yearFormat;
        } else if (currentDate >= 22 && currentDate <= dayOfMonth) {
            currDate1 = sDateFormat.format(cal.getTime());
            week_start = "22 " + currDate1 + " " + yearFormat;
            week_end = dayOfMonth + " " + currDate1 + " " + yearFormat;
        } else {
            week_start = "";
            week_end = "";
        }

        // An empty stored type is treated as daily and also sets the main label to "Today".
        if (frequencyType != null && frequencyType.isEmpty()) {
            tvDate.setText("Today");
            ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (frequencyType != null && frequencyType.equals("Today")) {
            ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (frequencyType != null && frequencyType.equals("Weekly")) {
            ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnWeekly.setTextColor(getResources().getColor(R.color.colorWhite));
        } else if (frequencyType != null && frequencyType.equals("Monthly")) {
            ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
            btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));
        }
        //Today Image Method
        ivDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));

                frequency = "Today";
                // changeFrequency does not touch the label for "Today", so the shown text stays
                // today_date with " : Today".
                tvDate.setText(today_date + " : " + frequency);
                editor.putString("attendance_frequency", frequency);
                editor.commit();
                popup.dismiss(); //hiding the popup
                // This runs after the commit, so the stored type that frequencyNext and
                // frequencyPrevious read already matches the new choice.
                changeFrequency(frequency);
            }
        });

        //Weekly Image Method
        ivWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Weekly";
                // changeFrequency replaces this label right after with "start - end", without the
                // type suffix.
                tvDate.setText(week_start + " " + week_end + " : " + frequency);
                editor.putString("attendance_frequency", frequency);
                editor.commit();
                popup.dismiss(); //hiding the popup
                changeFrequency(frequency);
            }
        });

        //Monthly Image Method
        ivMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Monthly";
                // changeFrequency replaces this label with the short month, the year and the type,
                // for example "Mar, 2024 : Monthly".
                tvDate.setText(month_name + " : " + frequency);
                editor.putString("attendance_frequency", frequency);
                editor.commit();
                popup.dismiss(); //hiding the popup
                changeFrequency(frequency);
            }
        });

        //Today Button Method
        btnDaily.setOnClickListener(new View.OnClickListener() {
            // Same steps as the daily image handler.
            @Override
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnDaily.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));

                frequency = "Today";
                tvDate.setText(today_date + " : " + frequency);
                editor.putString("attendance_frequency", frequency);
                editor.commit();
                popup.dismiss(); //hiding the popup
                changeFrequency(frequency);
            }
        });

        //Weekly Button Method
        btnWeekly.setOnClickListener(new View.OnClickListener() {
            // Same steps as the weekly image handler.
            @Override
            public void onClick(View v) {
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Weekly";
                tvDate.setText(week_start + " " + week_end + " : " + frequency);
                editor.putString("attendance_frequency", frequency);
                editor.commit();
                popup.dismiss(); //hiding the popup
                changeFrequency(frequency);
            }
        });

        //Monthly Button Method
        btnMonthly.setOnClickListener(new View.OnClickListener() {
            // Same steps as the monthly image handler.
            @Override
            public void onClick(View v) {
                ivMonthly.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
                ivWeekly.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));
                ivDaily.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_select));

                btnMonthly.setBackground(getResources().getDrawable(R.drawable.rounded_btn_primarycolor));
                btnMonthly.setTextColor(getResources().getColor(R.color.colorWhite));

                btnWeekly.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnWeekly.setTextColor(getResources().getColor(R.color.colorPrimary));

                btnDaily.setBackground(getResources().getDrawable(R.drawable.rounded_button_blue));
                btnDaily.setTextColor(getResources().getColor(R.color.colorPrimary));

                frequency = "Monthly";
                tvDate.setText(month_name + " : " + frequency);
                editor.putString("attendance_frequency", frequency);
                editor.commit();
                popup.dismiss(); //hiding the popup
                changeFrequency(frequency);
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On dismiss, the main frame's foreground alpha is set to 0 through a new
                // AppScope.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        MainActivity main = new AppScope(getActivity()).main();
        // The alpha is set to 0 before showing as well, so the main frame ends with alpha 0 on
        // both sides of the popup.
        main.mainframe.getForeground().setAlpha(0);
        // on button click :  display popup;
        main.mDrawerLayout.post(new Runnable() {
            public void run() {
                popup.showAtLocation(main.mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Resets the navigation position to today and builds the range for the chosen type around
     * today. It then syncs with loadData false, so the adapter must already exist. Exceptions,
     * including one from a null type, are only printed.
     */
    private void changeFrequency(String frequencyType) {
        try {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM");
            Calendar todayCal = Calendar.getInstance();
            String currDate = todayCal.get(Calendar.DATE) + "";
            String monthNumber = (todayCal.get(Calendar.MONTH) + 1) + "";
            int currentYear = todayCal.get(Calendar.YEAR);
            date = todayCal.get(Calendar.DATE);
            month = todayCal.get(Calendar.MONTH);
            year = todayCal.get(Calendar.YEAR);
            // reset the navigation calendar to today
            cal.set(year, month, date);

            if (frequencyType.equals("Today")) {
                // Day and month are padded separately. For example, 5 March 2024 gives
                // "2024-03-05" and 12 November gives "2024-11-12".
                if (Integer.parseInt(currDate) >= 10) {
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = currentYear + "-" + monthNumber + "-" + currDate;
                        end_date = currentYear + "-" + monthNumber + "-" + currDate;
                    } else {
                        start_date = currentYear + "-0" + monthNumber + "-" + currDate;
                        end_date = currentYear + "-0" + monthNumber + "-" + currDate;
                    }
                } else {
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = currentYear + "-" + monthNumber + "-0" + currDate;
                        end_date = currentYear + "-" + monthNumber + "-0" + currDate;
                    } else {
                        start_date = currentYear + "-0" + monthNumber + "-0" + currDate;
                        end_date = currentYear + "-0" + monthNumber + "-0" + currDate;
                    }
                }
            } else if (frequencyType.equals("Weekly")) {
                // Today's day of month picks the bucket. Any week number above 3 maps to the last
                // bucket, 22 to month end.
                int week_number = (date - 1) / 7 + 1;
                if (week_number == 1) {
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = currentYear + "-" + monthNumber + "-01";
                        end_date = currentYear + "-" + monthNumber + "-07";
                    } else {
                        start_date = currentYear + "-0" + monthNumber + "-01";
                        end_date = currentYear + "-0" + monthNumber + "-07";
                    }
                    String currDate1 = sDateFormat.format(todayCal.getTime());
                    String week_start = "01 " + currDate1 + " " + currentYear;
                    String week_end = "07 " + currDate1 + " " + currentYear;
                    tvDate.setText(week_start + " - " + week_end);
                } else if (week_number == 2) {
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = currentYear + "-" + monthNumber + "-08";
                        end_date = currentYear + "-" + monthNumber + "-14";
                    } else {
                        start_date = currentYear + "-0" + monthNumber + "-08";
                        end_date = currentYear + "-0" + monthNumber + "-14";
                    }
                    String currDate1 = sDateFormat.format(todayCal.getTime());
                    String week_start = "08 " + currDate1 + " " + currentYear;
                    String week_end = "14 " + currDate1 + " " + currentYear;
                    tvDate.setText(week_start + " - " + week_end);
                } else if (week_number == 3) {
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = currentYear + "-" + monthNumber + "-15";
                        end_date = currentYear + "-" + monthNumber + "-21";
                    } else {
                        start_date = currentYear + "-0" + monthNumber + "-15";
                        end_date = currentYear + "-0" + monthNumber + "-21";
                    }
                    String currDate1 = sDateFormat.format(todayCal.getTime());
                    String week_start = "15 " + currDate1 + " " + currentYear;
                    String week_end = "21 " + currDate1 + " " + currentYear;
                    tvDate.setText(week_start + " - " + week_end);
                } else if (week_number > 3) {
                    // The last bucket ends on the last day of today's month.
                    int dayOfMonth = todayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (Integer.parseInt(monthNumber) >= 10) {
                        start_date = currentYear + "-" + monthNumber + "-22";
                        end_date = currentYear + "-" + monthNumber + "-" + dayOfMonth;
                    } else {
                        start_date = currentYear + "-0" + monthNumber + "-22";
                        end_date = currentYear + "-0" + monthNumber + "-" + dayOfMonth;
                    }
                    String currDate1 = sDateFormat.format(todayCal.getTime());
                    String week_start = "22 " + currDate1 + " " + currentYear;
                    String week_end = dayOfMonth + " " + currDate1 + " " + currentYear;
                    tvDate.setText(week_start + " - " + week_end);
                }
            } else if (frequencyType.equals("Monthly")) {
                // For February 2024 the range is "2024-02-01" to "2024-02-29".
                int dayOfMonth = todayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                if (Integer.parseInt(monthNumber) < 10) {
                    start_date = currentYear + "-0" + monthNumber + "-01";
                    end_date = currentYear + "-0" + monthNumber + "-" + dayOfMonth;
                } else {
                    start_date = currentYear + "-" + monthNumber + "-01";
                    end_date = currentYear + "-" + monthNumber + "-" + dayOfMonth;
                }
                String currDate1 = sDateFormat.format(todayCal.getTime());
                currDate1 = currDate1 + ", " + currentYear + " : " + frequencyType;
                tvDate.setText(currDate1);
            }
            // The sync reuses cached rows for the new range when present, then passes them to the
            // existing adapter.
            synData(getActivity(), false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
