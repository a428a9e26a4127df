package com.renroza.salesdiary.hrleaves;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatschedule.BeatScheduleDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.errorlog.BaseLogger;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooResult;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so two popups open at the same time share leave_data, leave_count and
 * weekly_off_response_status; each popup's other state lives in locals captured by its listeners.
 */
public class HrLeavePlanPopUp {

    public static final BaseLogger aLog = BaseLogger.getLogger("HrLeavePlanPopUp");
    static List<SpinnerObject> dayslist = new ArrayList<SpinnerObject>();
    static List<SpinnerObject> monthslist = new ArrayList<SpinnerObject>();
    /**
     * Holds the records from the get_leave_count call, each object read for the string fields
     * holiday_status_id and leave_count. It stays null until a fetch returns records, and within
     * this class nothing resets it, so a later fetch without records leaves the earlier array in
     * place.
     */
    public static JSONArray leave_data = null;
    /**
     * Set to a new empty list whenever either request form opens.
     */
    static List<OEValues> OEleaveList = new ArrayList<OEValues>();
    /**
     * Carries the weekly-off outcome from the background callable in RequestWeeklyOff to its
     * completion callable: the exact text 'success', or a message to show the user.
     */
    private static String weekly_off_response_status;
    /**
     * Shared across popups and reset to 0 before each check. If no leave_data entry matches the
     * selected type, the quota check compares 0.
     */
    public static int leave_count;


    /**
     * Starts a new leave request for one day. date is empty for today, otherwise a day in
     * OEDate.androidDayFormat, since the forms convert it from that format for display. salesmanid
     * 0 stands for the current user; any other value must exist in ResUsersDB, as its row is read
     * without a check.
     */
    public static void LeaveRequest(Context context, int salesmanid, String date) throws Exception {
        //Holiday check
        HrCompanyHolidaysDB hrCompanyHolidaysDB = new HrCompanyHolidaysDB(context);
        // With an empty date the holiday check uses OEDate.getDay(), while the forms fall back to
        // OEDate.getDate() for the same case.
        String holidayDate = date.equalsIgnoreCase("") ? OEDate.getDay() : date;
        // The day is bracketed by two suffixed strings so that a holiday stored with any time on
        // that day falls between the bounds.
        List<OEDataRow> records = hrCompanyHolidaysDB.select("date >= ? AND date <= ?", new String[]{holidayDate + " 00.00.00", holidayDate + " 24.00.00"});
        // Any holiday row for the day ends the call with a warning; no quota fetch runs and no
        // form opens.
        if (records.size() > 0) {
            SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Holiday Alert!")
                    .setContentText("Company Holiday, Please Choose Another Date")
                    .setConfirmText("OK");
            dialog.setCancelable(false);
            dialog.show();
        } else {
            generateDaysAndMonths();
            // Both lists are rebuilt on each call and handed to the form, which binds them to its
            // spinners.
            List<SpinnerObject> salesmanlist = new ArrayList<SpinnerObject>();
            List<SpinnerObject> leavelist = new ArrayList<SpinnerObject>();

            //Active leave types
            HrLeaveTypeDB hrLeaveTypeDB = new HrLeaveTypeDB(context);
            List<OEDataRow> leavetypes = hrLeaveTypeDB.select();
            // Only leave types that carry a max_limit field and are active are offered. A positive
            // limit is added to the label, so a type named Casual with max_limit 12 shows as
            // 'Casual (12)'; a limit of 0 or below leaves the bare name. The forms later search
            // this label for 'weekly off', so the suffix does not get in the way.
            for (OEDataRow rows : leavetypes) {
                if (rows.hasField("max_limit") && rows.getBoolean("active") == Boolean.TRUE) {
                    int max_limit = rows.getInt("max_limit");
                    if (max_limit > 0) {

                        leavelist.add(new SpinnerObject(rows.getInt("id"), rows.getString("name") + " (" + rows.getInt("max_limit") + ")"));
                    } else {
                        leavelist.add(new SpinnerObject(rows.getInt("id"), rows.getString("name")));
                    }
                }
            }
            ResUsersDB resUsersDB = null;
            // A nonzero salesmanid is labelled with its user_name from ResUsersDB; otherwise the
            // current user's id and name are used, so the list holds one entry on both branches.
            if (salesmanid != 0) {
                resUsersDB = new ResUsersDB(context);
                OEDataRow user = resUsersDB.select(salesmanid);
                salesmanlist.add(new SpinnerObject(salesmanid, user.getString("user_name")));
            } else {
                int count = salesmanlist.size();
                salesmanlist.add(new SpinnerObject(OEUser.current(context).getUserId(), OEUser.current(context).getName()));
            }
            if (salesmanlist.size() < 1)
                BaseFragment.ShowAlertDialog(context, "Cannot Create Leave Request", "No relevant salesman found!");
            else {
                // With the quota feature on, the counts are requested through PerformAsyncTask and
                // the form is opened right after that call returns, so leave_data is read only
                // later, when OK is pressed.
                if (ModulesConfig.IsInstalled("feature_leave_quota", context)) {
                    fetch_leaves_count(context);
                }
                // The bulk flag picks the date-range form. Both inner branches pass the same date,
                // empty or not, and true for dateEditable, which in the forms disables the
                // salesman spinner.
                if (ModulesConfig.IsInstalled("feature_bulk_request_leave", context)) {
                    if (date.equalsIgnoreCase("")) {
                        ShowBulkLeaveRequestPopUp(context, salesmanlist, leavelist, "", true);
                    } else {
                        ShowBulkLeaveRequestPopUp(context, salesmanlist, leavelist, date, true);
                    }
                } else {
                    if (date.equalsIgnoreCase("")) {
                        ShowLeaveRequestPopUp(context, salesmanlist, leavelist, "", true);
                    } else {
                        ShowLeaveRequestPopUp(context, salesmanlist, leavelist, date, true);
                    }
                }
            }
        }
    }

    /**
     * One-day request form. Entries of leavelist with an id of 0 or below are dropped before
     * binding. The date view is always disabled, so the day is scheduledate, or OEDate.getDate()
     * when that is empty; dateEditable true only disables the salesman spinner. On OK the checks
     * run in this order: employee row, loaded counts, quota, weekly off, reason, same-day
     * duplicate.
     */
    public static void ShowLeaveRequestPopUp(Context mContext, List<SpinnerObject> salesmanlist, List<SpinnerObject> leavelist,
                                             String scheduledate, boolean dateEditable) throws Exception {
        OEleaveList = new ArrayList<OEValues>();
        Spinner leavetypespinner, salesmanspinner;
        EditText reason;
        TextView leavedate;

        // Used by the OK handler for both the duplicate check and the insert.
        final HrLeaveDB hrLeaveDB = new HrLeaveDB(mContext);

        List<SpinnerObject> newlst = new ArrayList<>();
        for (SpinnerObject object : leavelist) {
            if((int)object.getId() > 0){
                newlst.add(object);
            }
        }
        leavelist = newlst;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.hr_leave_request, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        leavedate = (TextView) popupView.findViewById(R.id.leave_date);

        reason = (EditText) popupView.findViewById(R.id.leave_reason);
        salesmanspinner = (Spinner) popupView.findViewById(R.id.leave_salesman_spinner);
        leavetypespinner = (Spinner) popupView.findViewById(R.id.leave_type_spinner);

        ArrayAdapter<SpinnerObject> salesman = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, salesmanlist);
        ArrayAdapter<SpinnerObject> leavetype = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, leavelist);

        salesmanspinner.setAdapter(salesman);
        leavetypespinner.setAdapter(leavetype);

        // Both selection listeners do nothing; the spinners are read only when OK is pressed.
        leavetypespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        salesmanspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each spinner starts on its first entry, so an untouched form requests the first leave
        // type for the first salesman.
        salesmanspinner.setSelection(0);

        leavetypespinner.setSelection(0);
        if (dateEditable) {
            salesmanspinner.setEnabled(false);
        }

        String date = scheduledate.equalsIgnoreCase("") ? OEDate.getDate() : scheduledate;
        // The view holds the display form, and every later use converts it back with
        // androidDisplayDayFormat, so its text must keep that format.
        leavedate.setText(OEDate.convertToDisplayDate(date, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        leavedate.setEnabled(false);

        Button leavebtn = (Button) popupView.findViewById(R.id.okNumButton);
        leavebtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                // Any exception from lookups, parsing or writes is caught at the end and logged,
                // and the popup stays open.
                try {
                    // With an empty leave type list getSelectedItem is null, and calling getId on
                    // it throws into the catch.
                    final int userid = (int) ((SpinnerObject) salesmanspinner.getSelectedItem()).getId();
                    final int leavetypeid = (int) ((SpinnerObject) leavetypespinner.getSelectedItem()).getId();
                    HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mContext);
                    // Links the chosen user to an hr employee row; with no such row the click does
                    // nothing, not even a message.
                    List<OEDataRow> empRows = hrEmployeeDB.select("user_id = ? ", new String[]{userid + ""});
                    if (empRows.size() > 0) {
                        // With the quota feature on, a null leave_data means the count fetch has
                        // not returned records, and the request is refused before any count is
                        // compared.
                        if (ModulesConfig.IsInstalled("feature_leave_quota", mContext) && leave_data == null) {
                            SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Warning!")
                                    .setContentText("Employee Record Not Exists, Please Contact IT admin")
                                    .setConfirmText("OK");
                            dialog.setCancelable(false);
                            dialog.show();
                            return;
                        }
                        leave_count = 0;
                        // Every entry is visited without a break, so when two entries share the
                        // holiday_status_id the last one wins. With entries for types 4 and 7
                        // counting '3' and '1' and leavetypeid 7, leave_count becomes 1. A
                        // non-numeric field makes parseInt throw into the catch.
                        if (leave_data != null && leave_data.length() != 0) {
                            for (int i = 0; i < leave_data.length(); i++) {
                                if (leavetypeid == Integer.parseInt(leave_data.getJSONObject(i).getString("holiday_status_id"))) {
                                    leave_count = Integer.parseInt(leave_data.getJSONObject(i).getString("leave_count"));
                                }
                            }
                        }
                        HrLeaveTypeDB hrLeaveTypeDB = new HrLeaveTypeDB(mContext);
                        OEDataRow leaveType = hrLeaveTypeDB.select(leavetypeid);

                        // Refuses once the used count reaches the type's max_limit: with max_limit
                        // 3, counts 0 to 2 pass and 3 is refused. A type whose max_limit is 0
                        // gives 0 >= 0 and is refused whenever the quota feature is on.
                        if (ModulesConfig.IsInstalled("feature_leave_quota", mContext) && leave_count >= leaveType.getInt("max_limit")) {
                            SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Warning!")
                                    .setContentText("Leave Quota Over For " + leavetypespinner.getSelectedItem() + ", Please Contact HR")
                                    .setConfirmText("OK");
                            dialog.setCancelable(false);
                            dialog.show();
                            return;
                        }
                        // Weekly off is recognised by the label containing 'weekly off' in any
                        // case. That path needs no reason and writes no local row:
                        // RequestWeeklyOff gets the display-format day with ' 15:00:00' appended
                        // and closes this popup when the server replies.
                        if (((SpinnerObject) leavetypespinner.getSelectedItem()).getValue().toLowerCase().contains("weekly off")) {
                            RequestWeeklyOff(popupWindow, mContext, userid, leavedate.getText().toString() + " 15:00:00");
                        } else {
                            // An empty reason shows a warning and leaves the popup open for the
                            // user to fill it in.
                            if (reason.getText().toString().equalsIgnoreCase("")) {
                                SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Leave Request Failed")
                                        .setContentText("Leave Request Failed, Please Give Reason")
                                        .setConfirmText("OK");
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                // All fields go into one new local row: the employee, the reason
                                // as name, the type, and the chosen day from 03:00:00 to 15:00:00
                                // in state 'confirm'.
                                OEValues oevalues = new OEValues();
                                int empid = empRows.get(0).getInt("id");
                                oevalues.put("employee_id", empid);
                                oevalues.put("name", reason.getText().toString());
                                oevalues.put("holiday_status_id", leavetypeid);
                                // The display text is converted to androidDayFormat before the
                                // fixed times are appended.
                                String leaveDay = OEDate.convertToDisplayDate(leavedate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                                oevalues.put("date_from", leaveDay + " 03:00:00");
                                oevalues.put("date_to", leaveDay + " 15:00:00");
                                oevalues.put("state", "confirm");
                                oevalues.put("number_of_days", -1);
                                oevalues.put("number_of_days_temp", 1);
                                oevalues.put("type", "remove");
                                oevalues.put("holiday_type", "employee");
                                oevalues.put("override", false);

                                // The same day is derived again, parsing the display text with an
                                // English locale and formatting with androidDayFormat; the
                                // duplicate query compares this value with the date part of
                                // date_from.
                                String date = leavedate.getText().toString();
                                SimpleDateFormat inputFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                                Date schdate = inputFormat.parse(date);
                                SimpleDateFormat sf = new SimpleDateFormat(OEDate.androidDayFormat);
                                String scheduledate = sf.format(schdate);
                                List<OEDataRow> leaveCheckrows =
                                        hrLeaveDB.select(" employee_id = ? and  strftime('%Y-%m-%d',date_from) = ?",
                                                new String[]{empid + "", scheduledate});
                                // The row is created only when the employee has no leave whose
                                // date_from falls on that day, and PerformLeaveSync then sends it;
                                // otherwise a warning shows and nothing is written.
                                if (leaveCheckrows.size() < 1) {
                                    hrLeaveDB.create(oevalues);
                                    PerformLeaveSync(mContext);
                                } else {
                                    SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                            .setTitleText("Warning!")
                                            .setContentText("Leave Request Already exists for given  day")
                                            .setConfirmText("OK");
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                                // Reached on both branches, so the popup closes even when the
                                // request was refused as a duplicate.
                                popupWindow.dismiss();
                            }
                        }
                    }

                } catch (Exception e) {
                    aLog.error(e);
                }
            }
        });
        Button cancelbtn = (Button) popupView.findViewById(R.id.cancelNumButton);
        // The layout's cancel button is hidden and the close button is shown in its place.
        cancelbtn.setVisibility(View.GONE);
        Button closeBtn = (Button) popupView.findViewById(R.id.btnClose);
        closeBtn.setVisibility(View.VISIBLE);

        closeBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        // Removes the dim set just before showing; every dismissal, whether from close, OK or
        // RequestWeeklyOff, runs it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(mContext);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Focusable lets the popup take keyboard input for the reason field.
        popupWindow.setFocusable(true);
        AppScope appScope = new AppScope(mContext);
        // Dims the main frame's foreground to 220 of 255 behind the popup; the dismiss listener
        // puts it back to 0.
        appScope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Date-range request form. The from date is scheduledate, or OEDate.getDate() when empty, and
     * only the to date can change, through showDayPicker. leavelist and dateEditable are handled
     * as in the one-day form. On OK the range is validated and checked for overlap before the same
     * employee, quota, weekly-off and reason checks run, and then one row is written per day.
     */
    public static void ShowBulkLeaveRequestPopUp(Context mContext, List<SpinnerObject> salesmanlist, List<SpinnerObject> leavelist,
                                                 String scheduledate, boolean dateEditable) throws Exception {
        OEleaveList = new ArrayList<OEValues>();
        Spinner leavetypespinner, salesmanspinner;
        EditText reason;
        TextView fromLeaveDate, toLeaveDate;

        final HrLeaveDB hrLeaveDB = new HrLeaveDB(mContext);

        List<SpinnerObject> newlst = new ArrayList<>();
        for (SpinnerObject object : leavelist) {
            if((int)object.getId() > 0){
                newlst.add(object);
            }
        }
        leavelist = newlst;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.hr_bulk_leave_request, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        fromLeaveDate = (TextView) popupView.findViewById(R.id.from_leave_date);
        toLeaveDate = (TextView) popupView.findViewById(R.id.to_leave_date);

        reason = (EditText) popupView.findViewById(R.id.leave_reason);
        salesmanspinner = (Spinner) popupView.findViewById(R.id.leave_salesman_spinner);
        leavetypespinner = (Spinner) popupView.findViewById(R.id.leave_type_spinner);

        // Only the to date opens a picker, and the picker refuses days before today.
        toLeaveDate.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                showDayPicker(mContext, toLeaveDate);
            }
        });

        ArrayAdapter<SpinnerObject> salesman = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, salesmanlist);
        ArrayAdapter<SpinnerObject> leavetype = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, leavelist);

        salesmanspinner.setAdapter(salesman);
        leavetypespinner.setAdapter(leavetype);

        // Choosing a weekly-off type copies the from date into the to date and locks it, so weekly
        // off always covers one day. Any other type unlocks the to date but keeps whatever it
        // already shows.
        leavetypespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (((SpinnerObject) leavetypespinner.getSelectedItem()).getValue().toLowerCase().contains("weekly off")) {
                    toLeaveDate.setText(fromLeaveDate.getText().toString());
                    toLeaveDate.setEnabled(false);
                } else {
                    toLeaveDate.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        salesmanspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        salesmanspinner.setSelection(0);

        leavetypespinner.setSelection(0);
        if (dateEditable) {
            salesmanspinner.setEnabled(false);
        }

        // Both date views start on the same day, so an untouched form is a one-day request with
        // diff 0.
        String date = scheduledate.equalsIgnoreCase("") ? OEDate.getDate() : scheduledate;
        fromLeaveDate.setText(OEDate.convertToDisplayDate(date, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));
        toLeaveDate.setText(OEDate.convertToDisplayDate(date, OEDate.androidDayFormat, OEDate.androidDisplayDayFormat));

        Button leavebtn = (Button) popupView.findViewById(R.id.okNumButton);
        leavebtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    final int userid = (int) ((SpinnerObject) salesmanspinner.getSelectedItem()).getId();
                    final int leavetypeid = (int) ((SpinnerObject) leavetypespinner.getSelectedItem()).getId();
                    // Both ends are turned into androidDayFormat; the same strings bound the
                    // overlap query and go into config_json.
                    String date_to = OEDate.convertToDisplayDate(toLeaveDate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                    String date_from = OEDate.convertToDisplayDate(fromLeaveDate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                    // diff counts days from the start to the end as OEDate.getCountOfDays returns
                    // them; a negative value means the end lies before the start, and the popup
                    // stays open after the error.
                    int diff = OEDate.getCountOfDays(date_from, date_to);
                    if(diff < 0){
                        BaseFragment.ShowAlertDialog(mContext, "Error", "To Date Cannot be Older than From Date");
                        return;
                    }
                    HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mContext);
                    List<OEDataRow> empRows = hrEmployeeDB.select("user_id = ? ", new String[]{userid + ""});
                    HrLeaveDB hrLeaveDB = new HrLeaveDB(mContext);
                    // Refuses the whole range when the employee already has any leave whose
                    // date_from falls on a day from the start to the end, inclusive. get(0) needs
                    // an employee row for the user; without one it throws and the catch logs it.
                    List<OEDataRow> leaveCheckrows =
                            hrLeaveDB.select(" employee_id = ? and  strftime('%Y-%m-%d',date_from) >= ? and  strftime('%Y-%m-%d',date_from) <= ?",
                                    new String[]{empRows.get(0).getInt("id") + "", date_from, date_to});
                    if (leaveCheckrows.size() > 0) {
                        BaseFragment.ShowAlertDialog(mContext, "Error", "Leave Already Exist for Selected Dates");
                        return;
                    }
                    if (empRows.size() > 0) {
                        // These quota checks repeat the one-day form's rules. The count is
                        // compared for the selected type only and the days in the range are not
                        // added to it, so with max_limit 3 and a count of 2 a three-day range
                        // still passes.
                        if (ModulesConfig.IsInstalled("feature_leave_quota", mContext) && leave_data == null) {
                            SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Warning!")
                                    .setContentText("Employee Record Not Exists, Please Contact IT admin")
                                    .setConfirmText("OK");
                            dialog.setCancelable(false);
                            dialog.show();
                            return;
                        }
                        leave_count = 0;
                        if (leave_data != null && leave_data.length() != 0) {
                            for (int i = 0; i < leave_data.length(); i++) {
                                if (leavetypeid == Integer.parseInt(leave_data.getJSONObject(i).getString("holiday_status_id"))) {
                                    leave_count = Integer.parseInt(leave_data.getJSONObject(i).getString("leave_count"));
                                }
                            }
                        }
                        HrLeaveTypeDB hrLeaveTypeDB = new HrLeaveTypeDB(mContext);
                        OEDataRow leaveType = hrLeaveTypeDB.select(leavetypeid);

                        if (ModulesConfig.IsInstalled("feature_leave_quota", mContext) && leave_count >= leaveType.getInt("max_limit")) {
                            SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Warning!")
                                    .setContentText("Leave Quota Over For " + leavetypespinner.getSelectedItem() + ", Please Contact HR")
                                    .setConfirmText("OK");
                            dialog.setCancelable(false);
                            dialog.show();
                            return;
                        }
                        // Weekly off reads only the from date; the type listener has already made
                        // the to date equal to it.
                        if (((SpinnerObject) leavetypespinner.getSelectedItem()).getValue().toLowerCase().contains("weekly off")) {
                            RequestWeeklyOff(popupWindow, mContext, userid, fromLeaveDate.getText().toString() + " 15:00:00");
                        } else {
                            if (reason.getText().toString().equalsIgnoreCase("")) {
                                SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText("Leave Request Failed")
                                        .setContentText("Leave Request Failed, Please Give Reason")
                                        .setConfirmText("OK");
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                // These fields are shared by every row written below; each row
                                // then gets its own date_from and date_to.
                                int empid = empRows.get(0).getInt("id");
                                OEValues oevalues = new OEValues();
                                oevalues.put("employee_id", empid);
                                oevalues.put("name", reason.getText().toString());
                                oevalues.put("holiday_status_id", leavetypeid);
                                oevalues.put("state", "confirm");
                                oevalues.put("number_of_days", -1);
                                oevalues.put("number_of_days_temp", 1);
                                oevalues.put("type", "remove");
                                oevalues.put("holiday_type", "employee");
                                oevalues.put("override", false);

                                // A diff of 0 writes one row after a same-day duplicate check, as
                                // the one-day form does; any positive diff writes one row per day
                                // with no further check.
                                if(diff == 0){
                                    String leaveDay = OEDate.convertToDisplayDate(fromLeaveDate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                                    oevalues.put("date_from", leaveDay + " 03:00:00");
                                    oevalues.put("date_to", leaveDay + " 15:00:00");

                                    String date = fromLeaveDate.getText().toString();
                                    SimpleDateFormat inputFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                                    Date schdate = inputFormat.parse(date);
                                    SimpleDateFormat sf = new SimpleDateFormat(OEDate.androidDayFormat);
                                    String scheduledate = sf.format(schdate);
                                    List<OEDataRow> leaveCheckrows1 =
                                            hrLeaveDB.select(" employee_id = ? and  strftime('%Y-%m-%d',date_from) = ?",
                                                    new String[]{empid + "", scheduledate});
                                    if (leaveCheckrows1.size() < 1) {
                                        hrLeaveDB.create(oevalues);
                                        PerformLeaveSync(mContext);
                                    } else {
                                        SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                                .setTitleText("Warning!")
                                                .setContentText("Leave Request Already exists for given  day")
                                                .setConfirmText("OK");
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }else{
                                    // The range is stored as config_json on every row of the
                                    // request, so ShowBulkLeaveUpdatePopUp can rebuild the whole
                                    // range from any one of them.
                                    JSONObject configData = new JSONObject();
                                    configData.put("from_date",date_from);
                                    configData.put("to_date",date_to);
                                    oevalues.put("config_json",configData);
                                    String dayFrom = OEDate.convertToDisplayDate(fromLeaveDate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                                    SimpleDateFormat inputFormat = new SimpleDateFormat(OEDate.androidDayFormat);
                                    // cal starts on the from day and moves one day forward after
                                    // each row is written. With diff 2 the loop runs for i = 0, 1
                                    // and 2 and writes three rows: the from day, the next day and
                                    // the to day, each from 03:00:00 to 15:00:00.
                                    Calendar cal  = Calendar.getInstance();
                                    cal.setTime(Objects.requireNonNull(inputFormat.parse(dayFrom)));
                                    for (int i=0; i<=diff; i++){
                                        OEValues dayValues = new OEValues();
                                        // Each day's values start from the shared ones in
                                        // oevalues, so only the two dates differ between rows.
                                        dayValues.setAll(oevalues);
                                        dayValues.put("date_from", dayFrom + " 03:00:00");
                                        dayValues.put("date_to", dayFrom + " 15:00:00");
                                        hrLeaveDB.create(dayValues);
                                        cal.add(Calendar.DATE, 1);
                                        dayFrom = inputFormat.format(cal.getTime());
                                    }
                                }
                                // Reached after either branch, so the popup closes and a sync
                                // starts even when the one-day duplicate warning was shown.
                                popupWindow.dismiss();
                                PerformLeaveSync(mContext);
                            }
                        }
                    }

                } catch (Exception e) {
                    aLog.error(e);
                    e.printStackTrace();
                }
            }
        });
        Button cancelbtn = (Button) popupView.findViewById(R.id.cancelNumButton);
        cancelbtn.setVisibility(View.GONE);
        Button closeBtn = (Button) popupView.findViewById(R.id.btnClose);
        closeBtn.setVisibility(View.VISIBLE);

        closeBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(mContext);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        AppScope appScope = new AppScope(mContext);
        appScope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Asks the server to mark a weekly off for the employee linked to userid on date, which
     * callers build as the display-format day plus ' 15:00:00'. The first callable makes the call
     * and leaves the outcome in weekly_off_response_status; the second reads it, shows success or
     * the message, dismisses popupWindow and starts a leave sync. The second step relies on
     * running after the first, as it reads the field the first one writes.
     */
    public static void RequestWeeklyOff(PopupWindow popupWindow, Context mContext, int userid, String date) {
        Context context = mContext;
        BaseFragment.PerformAsyncTask(mContext, "Requesting leave . . . ", new Callable<String>() {
            @Override
            public String call() {
                try {
                    // Starts from a failure text so that any path not reaching the success
                    // assignment reports failure.
                    weekly_off_response_status = "Failed to set weekly off !!";
                    HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(context);
                    List<OEDataRow> empRows = hrEmployeeDB.select("user_id = ? ", new String[]{userid + ""});
                    // get(0) throws when the user has no employee row, and the catch below turns
                    // that into a 'Failed to mark Weekly Off' message.
                    int empid = empRows.get(0).getInt("id");
                    HrLeaveDB hrLeaveDB = new HrLeaveDB(context);
                    OdooSyncResponse odooSyncResponse = new OdooSyncResponse();
                    JSONObject arguments = new JSONObject();
                    arguments.put("employee_id", empid);
                    arguments.put("leave_date", date);
                    // 'mark_weekly_off' receives the employee id and the date string exactly as
                    // the caller built it.
                    odooSyncResponse = hrLeaveDB.callMethod("mark_weekly_off", arguments, odooSyncResponse);
                    // A server error takes priority: its message is shown as is, or a fixed text
                    // when that message is empty.
                    if (odooSyncResponse.get().error != null) {
                        weekly_off_response_status = odooSyncResponse.get().error.getErrorMessage();
                        if (weekly_off_response_status.equalsIgnoreCase("")) {
                            weekly_off_response_status = "Error setting weekly off !!";
                        }
                    } else {
                        OdooResult result = odooSyncResponse.get().result;
                        // Without an error the call counts as done only when the result has a
                        // 'success' key; the key's value is not read.
                        if (result != null && result.has("success")) {
                            weekly_off_response_status = "success";
                        } else {
                            weekly_off_response_status = "Failed to set weekly off !!";
                        }
                    }
                } catch (Exception e) {
                    // The exception text is added to the message shown in the completion step.
                    weekly_off_response_status = "Failed to mark Weekly Off : " + e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // Only the word 'success', in any case, counts as success; any other text is shown
                // under 'Oops'.
                if (weekly_off_response_status.equalsIgnoreCase("success")) {
                    new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Success")
                            .setContentText("Weekly Off set successfully !!")
                            .show();
                } else {
                    BaseFragment.ShowAlertDialog(mContext, "Oops", weekly_off_response_status);
                }
                // The popup closes and a leave sync starts on both outcomes.
                popupWindow.dismiss();
                PerformLeaveSync(mContext);
                return null;
            }
        });
    }

    /**
     * Opens an existing leave for review. The bulk update flag picks the range form, otherwise the
     * one-day form; popup_type passes on unchanged and decides the buttons and their writes.
     */
    public static void ShowLeavePopUp(Context context, OEDataRow leaverow, String popup_type) throws Exception {
        if (ModulesConfig.IsInstalled("feature_bulk_update_leave", context)) {
            ShowBulkLeaveUpdatePopUp(context, leaverow, popup_type);
        } else {
            ShowSingleLeavePopUp(context, leaverow, popup_type);
        }
    }

    /**
     * One-day review form. type is matched case-insensitively against Approve, Refuse, Update,
     * Edit, View, Cancel and Reapprove; any other value keeps the layout's button defaults. Both
     * spinners hold one fixed entry taken from leaverow, and each leave write goes through
     * HrLeaveDB.update marked UN_SYNCED, followed by PerformLeaveSync.
     */
    public static void ShowSingleLeavePopUp(Context mContext, OEDataRow leaverow, String type) throws Exception {
        Spinner leavetypespinner, salesmanspinner;
        EditText reason;
        TextView leavedate;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.hr_leave_request, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        leavedate = (TextView) popupView.findViewById(R.id.leave_date);
        reason = (EditText) popupView.findViewById(R.id.leave_reason);
        salesmanspinner = (Spinner) popupView.findViewById(R.id.leave_salesman_spinner);
        leavetypespinner = (Spinner) popupView.findViewById(R.id.leave_type_spinner);
        LinearLayout managerCommentLyt = (LinearLayout) popupView.findViewById(R.id.managerCommentLyt);
        final EditText managercomments = (EditText) popupView.findViewById(R.id.manager_comments);
        leavedate.setEnabled(false);
        // Only Edit makes the reason editable; the date stays disabled for every type.
        if (type.equalsIgnoreCase("Edit")) {
            managerCommentLyt.setVisibility(View.GONE);
            leavedate.setEnabled(false);
            reason.setEnabled(true);
        } else {
            managerCommentLyt.setVisibility(View.VISIBLE);
            leavedate.setEnabled(false);
            reason.setEnabled(false);
        }

        // Stored manager comments are loaded for every type, so they are also what an Edit
        // cancellation sends, as the comment field is hidden there.
        if (leaverow.hasField("manager_comments") && !leaverow.getString("manager_comments").equalsIgnoreCase("")) {
            managercomments.setText(leaverow.getString("manager_comments"));
        }
        // This shows the comment layout for every type; the Edit and View branches below hide it
        // again, so it ends hidden for Edit and for View without stored comments.
        managerCommentLyt.setVisibility(View.VISIBLE);

        List<SpinnerObject> leavelist = new ArrayList<SpinnerObject>();
        //Leave Type
        OEDataRow leaveType = leaverow.getM2ORecord("holiday_status_id").browse();
        leavelist.add(new SpinnerObject(leaveType.getInt("id"), leaveType.getString("name")));
        List<SpinnerObject> salesmanlist = new ArrayList<SpinnerObject>();
        //Managername
        int userid = OEUser.current(mContext).getUserId();
        HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mContext);
        // get(0) needs an employee row for the current user; without one this throws out of the
        // method and no popup opens.
        OEDataRow employeeRecords = hrEmployeeDB.select("user_id = ? ", new String[]{userid + ""}).get(0);
        //Salesman name
        salesmanlist.add(new SpinnerObject(leaverow.getM2ORecord("employee_id").getID(), leaverow.getM2ORecord("employee_id").browse().getString("name_related")));
        if (salesmanlist.size() == 0) {
            salesmanlist.add(new SpinnerObject(employeeRecords.getInt("id"), employeeRecords.getString("name_related")));
        }

        ArrayAdapter<SpinnerObject> salesman = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, salesmanlist);
        ArrayAdapter<SpinnerObject> leavetype = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, leavelist);

        salesmanspinner.setAdapter(salesman);
        leavetypespinner.setAdapter(leavetype);
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(OEDate.androidDayFormat);
        salesmanspinner.setSelection(0);
        if (salesmanlist.size() == 1)
            salesmanspinner.setEnabled(false);
        leavetypespinner.setSelection(0);
        if (leavelist.size() == 1)
            leavetypespinner.setEnabled(false);
        // getDisplayDay turns the stored date_from into the display form that the handlers convert
        // back.
        leavedate.setText(OEDate.getDisplayDay(leaverow.getString("date_from")));
        reason.setText(leaverow.getString("name"));
        Button approveBtn = (Button) popupView.findViewById(R.id.okNumButton);
        Button rejectBtn = (Button) popupView.findViewById(R.id.cancelNumButton);
        Button close = (Button) popupView.findViewById(R.id.btnClose);
        // Buttons per type: Approve shows approve and refuse; Refuse only refuse; Update only
        // update; Edit update and cancel leave; View neither; Cancel only cancel leave; Reapprove
        // only approve. Close is shown for all seven.
        if (type.equalsIgnoreCase("Approve")) {
            approveBtn.setText("APPROVE");
            rejectBtn.setText("REFUSE");
            close.setVisibility(View.VISIBLE);
        } else if (type.equalsIgnoreCase("Refuse")) {
            approveBtn.setVisibility(View.GONE);
            rejectBtn.setText("REFUSE");
            close.setVisibility(View.VISIBLE);
        } else if (type.equalsIgnoreCase("Update")) {
            approveBtn.setText("UPDATE");
            rejectBtn.setText("CANCEL LEAVE");
            rejectBtn.setVisibility(View.GONE);
            close.setText("CLOSE");
            close.setVisibility(View.VISIBLE);
        } else if (type.equalsIgnoreCase("Edit")) {
            managerCommentLyt.setVisibility(View.GONE);
            approveBtn.setText("UPDATE");
            rejectBtn.setText("CANCEL LEAVE");
            close.setText("CLOSE");
            close.setVisibility(View.VISIBLE);
        } else if (type.equalsIgnoreCase("View")) {
            if (leaverow.hasField("manager_comments") && !leaverow.getString("manager_comments").equalsIgnoreCase("")) {
                managerCommentLyt.setVisibility(View.VISIBLE);
                managercomments.setText(leaverow.getString("manager_comments"));
                managercomments.setEnabled(false);
            } else {
                managerCommentLyt.setVisibility(View.GONE);
            }
            approveBtn.setVisibility(View.GONE);
            rejectBtn.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        } else if (type.equalsIgnoreCase("Cancel")) {
            approveBtn.setVisibility(View.GONE);
            rejectBtn.setText("CANCEL LEAVE");
            close.setVisibility(View.VISIBLE);
        } else if (type.equalsIgnoreCase("Reapprove")) {
            approveBtn.setText("APPROVE");
            rejectBtn.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        }
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        // One handler serves Approve, Edit, Update and Reapprove; the other types hide this
        // button. The popup closes at the end of the click, even while the Approve confirmation is
        // still open.
        approveBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                if (type.equalsIgnoreCase("Approve")) {
                    try {
                        // The write happens only when the user confirms. The callback reads the
                        // date, reason and comment views after the popup has closed; they still
                        // hold their text.
                        BaseFragment.ShowCancellableAlertDialog(mContext, "Leave Approval", "Are you sure you want to Approve the Leave?", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    OEValues oevalues = new OEValues();
                                    oevalues.put("state", "validate");
                                    oevalues.put("manager_comments", managercomments.getText().toString());
                                    oevalues.put("manager_id", OEUser.current(mContext).getUserId());
                                    HrLeaveDB hrleavedb = new HrLeaveDB(mContext);
                                    // The approval is stored locally as UN_SYNCED before the leave
                                    // sync starts and before the schedule is looked up.
                                    hrleavedb.update(oevalues, leaverow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                    final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
                                    PerformLeaveSync(mContext);
                                    final String schdate = OEDate.convertToDisplayDate(leavedate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                                    // Beat schedules hold the salesman as a user id, so the
                                    // leave's employee is resolved to its user_id first; only
                                    // active schedules on the leave day match.
                                    List<OEDataRow> beatRows = beatScheduleDB.
                                            select(" schedule_active = ? AND salesman_id = ? AND  strftime('%Y-%m-%d',schedule_date) = ? ",
                                                    new String[]{"true", new HrEmployeeDB(mContext).select(leaverow.getM2ORecord("employee_id")
                                                            .getID()).getM2ORecord("user_id").getID() + "", schdate});
                                    // Only the first matching schedule is turned off; a second
                                    // active schedule on that day stays active.
                                    if (beatRows.size() > 0) {
                                        OEValues scheduleValues = new OEValues();
                                        scheduleValues.put("schedule_active", false);
                                        scheduleValues.put("comments", "Leave");
                                        scheduleValues.put("reason", reason.getText().toString());
                                        String team_id = beatRows.get(0).getM2ORecord("team_id").getValue();
                                        // A team read back as 'false', '0', 'null' or empty is
                                        // replaced by the current user's default team, so the
                                        // updated schedule carries one.
                                        if (team_id.equalsIgnoreCase("false") || team_id.equalsIgnoreCase("0") ||
                                                team_id.equalsIgnoreCase("null") || team_id.equalsIgnoreCase("")) {
                                            scheduleValues.put("team_id", OEUser.current(mContext).getDefaultTeam());
                                        }
                                        beatScheduleDB.update(scheduleValues, beatRows.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                        // The schedule upload runs through PerformAsyncTask; its
                                        // completion step sends the SYNC_FINISH broadcast
                                        // restricted to this app's package with the status
                                        // 'Schedule Changed'.
                                        BaseFragment.PerformAsyncTask(mContext, "Updating . . . ", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                BeatScheduleDB.UploadSchedulePerformSync(mContext);
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() {
                                                Intent syncFinishedIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                                syncFinishedIntent.setPackage(mContext.getPackageName());
                                                syncFinishedIntent.putExtra("status", "Schedule Changed");
                                                mContext.sendBroadcast(syncFinishedIntent);
                                                return null;
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        popupWindow.dismiss();
                    }
                } else if (type.equalsIgnoreCase("Edit")) {
                    OEValues oevalues = new OEValues();
                    oevalues.put("name", reason.getText().toString());
                    String date = leavedate.getText().toString();
                    SimpleDateFormat inputFormat = new SimpleDateFormat(OEDate.androidDisplayDayFormat, Locale.ENGLISH);
                    Date schdate = inputFormat.parse(date);
                    SimpleDateFormat sf = new SimpleDateFormat(OEDate.androidDayFormat);
                    String scheduledate = sf.format(schdate);
                    int empid = (int) ((SpinnerObject) salesmanspinner.getSelectedItem()).getId();
                    HrLeaveDB hrLeaveDB = new HrLeaveDB(mContext);
                    // Looks for another leave of the same employee on the same day, leaving this
                    // row out by id; the id is written into the SQL text while the other values
                    // are bound.
                    List<OEDataRow> leaveCheckrows =
                            hrLeaveDB.select(" id not in (" + leaverow.getInt("id") + ")  and employee_id = ? and  strftime('%Y-%m-%d',date_from) = ?",
                                    new String[]{empid + "", scheduledate});

                    // With no clash the date fields are written back from the disabled date view,
                    // so the day stays the row's own and the change that matters is the reason.
                    if (leaveCheckrows.size() == 0) {
                        String leaveDay = OEDate.convertToDisplayDate(leavedate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                        oevalues.put("date_from", leaveDay + " 03:00:00");
                        oevalues.put("date_to", leaveDay + " 15:00:00");

                        new HrLeaveDB(mContext).update(oevalues, leaverow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        PerformLeaveSync(mContext);
                    } else {
                        SweetAlertDialog dialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Warning!")
                                .setContentText("Leave Request Already exists for given  day")
                                .setConfirmText("OK");
                        dialog.setCancelable(false);
                        dialog.show();
                        // On a clash nothing is written and the popup closes after the warning.
                        popupWindow.dismiss();

                    }

                } else if (type.equalsIgnoreCase("Update")) {
                    // Update sends the leave back to 'confirm' and records the current user as
                    // manager with the comment.
                    OEValues oevalues = new OEValues();
                    oevalues.put("manager_id", OEUser.current(mContext).getUserId());
                    oevalues.put("manager_comments", managercomments.getText().toString());
                    String leaveDay = OEDate.convertToDisplayDate(leavedate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                    oevalues.put("date_from", leaveDay + " 03:00:00");
                    oevalues.put("date_to", leaveDay + " 15:00:00");
                    oevalues.put("state", "confirm");
                    new HrLeaveDB(mContext).update(oevalues, leaverow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    PerformLeaveSync(mContext);

                } else if (type.equalsIgnoreCase("Reapprove")) {
                    // Reapprove sets 'validate' at once, with no confirmation dialog and no beat
                    // schedule change, unlike Approve.
                    OEValues oevalues = new OEValues();
                    String leaveDay = OEDate.convertToDisplayDate(leavedate.getText().toString(), OEDate.androidDisplayDayFormat, OEDate.androidDayFormat);
                    oevalues.put("date_from", leaveDay + " 03:00:00");
                    oevalues.put("date_to", leaveDay + " 15:00:00");
                    oevalues.put("state", "validate");
                    oevalues.put("manager_id", OEUser.current(mContext).getUserId());
                    oevalues.put("manager_comments", managercomments.getText().toString());
                    new HrLeaveDB(mContext).update(oevalues, leaverow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    PerformLeaveSync(mContext);
                }
                popupWindow.dismiss();
            }
        });
        // Refuse and Cancel need a comment; without one a toast shows and the early return skips
        // the dismiss, so the popup stays open. Edit can cancel without a comment, since its
        // comment field is hidden.
        rejectBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                if (type.equalsIgnoreCase("Approve") || type.equalsIgnoreCase("Refuse")) {
                    if (managercomments.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(mContext, "Kindly Enter the comment to Refuse the leave", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BaseFragment.ShowCancellableAlertDialog(mContext, "Leave Refusal", "Are you sure you want to Refuse the Leave?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OEValues oevalues = new OEValues();
                            // The refusal is written only on confirm; a failed update is logged
                            // and the sync still starts.
                            oevalues.put("state", "refuse");
                            oevalues.put("manager_comments", managercomments.getText().toString());
                            oevalues.put("manager_id", OEUser.current(mContext).getUserId());
                            try {
                                new HrLeaveDB(mContext).update(oevalues, leaverow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);

                            } catch (Exception e) {
                                e.printStackTrace();
                                aLog.error(e);
                            }
                            PerformLeaveSync(mContext);
                        }
                    });
                } else if (type.equalsIgnoreCase("Cancel") || type.equalsIgnoreCase("Edit")) {
                    if (type.equalsIgnoreCase("Cancel")) {
                        if (managercomments.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(mContext, "Kindly Enter the comment to Cancel the leave", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    BaseFragment.ShowCancellableAlertDialog(mContext, "Cancel Leave", "Are you sure you want to Cancel the Leave?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            OEValues oevalues = new OEValues();
                            // A leave already in 'validate' is also flagged override when
                            // cancelled; a leave in any other state only changes to 'cancel'.
                            if (leaverow.hasField("state") && leaverow.getString("state").equalsIgnoreCase("validate")) {
                                oevalues.put("override", true);
                            }
                            oevalues.put("state", "cancel"); // Cancel status in leave
                            oevalues.put("manager_id", OEUser.current(mContext).getUserId());
                            oevalues.put("manager_comments", managercomments.getText().toString());
                            try {
                                new HrLeaveDB(mContext).update(oevalues, leaverow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                            } catch (Exception e) {
                                e.printStackTrace();
                                aLog.error(e);
                            }
                            PerformLeaveSync(mContext);
                        }
                    });
                }
                // The popup closes here while a confirmation dialog may still be open; the write
                // happens only if the user confirms.
                popupWindow.dismiss();
            }
        });
        AppScope appScope = new AppScope(mContext);
        // While the popup is open, back dismisses it; the dismiss listener removes this callback
        // with setOnBackPressed(null, null) and clears the dim.
        appScope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                popupWindow.dismiss();
            }
        }, null);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(mContext);
                appScope.main().setOnBackPressed(null, null);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        appScope = new AppScope(mContext);
        appScope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Range review form. The range comes from config_json when the row has one, otherwise from the
     * row's own day. Each button click reloads every leave of the employee whose date_from falls
     * in the range and applies the same change to all of them; if none is found locally it asks
     * for a sync and stays open. Buttons per popup_type match ShowSingleLeavePopUp.
     */
    public static void ShowBulkLeaveUpdatePopUp(Context mContext, OEDataRow leaverow, String popup_type) throws Exception {
        Spinner leavetypespinner, salesmanspinner;
        EditText reason;
        TextView fromLeaveDate, toLeaveDate;
        String leaveDateFrom, leaveDateTo;

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.hr_bulk_leave_update_popup, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow = new PopupWindow(popupView, width, height);
        fromLeaveDate = (TextView) popupView.findViewById(R.id.from_leave_date);
        toLeaveDate = (TextView) popupView.findViewById(R.id.to_leave_date);
        reason = (EditText) popupView.findViewById(R.id.leave_reason);
        salesmanspinner = (Spinner) popupView.findViewById(R.id.leave_salesman_spinner);
        leavetypespinner = (Spinner) popupView.findViewById(R.id.leave_type_spinner);
        LinearLayout managerCommentLyt = (LinearLayout) popupView.findViewById(R.id.managerCommentLyt);
        final EditText managercomments = (EditText) popupView.findViewById(R.id.manager_comments);
        fromLeaveDate.setEnabled(false);
        if (popup_type.equalsIgnoreCase("Edit")) {
            managerCommentLyt.setVisibility(View.GONE);
            fromLeaveDate.setEnabled(false);
            reason.setEnabled(true);
        } else {
            managerCommentLyt.setVisibility(View.VISIBLE);
            fromLeaveDate.setEnabled(false);
            reason.setEnabled(false);
        }

        //Get Leave Dates From & To
        if (leaverow.hasField("config_json") && leaverow.getJSON("config_json").has("from_date") &&
                leaverow.getJSON("config_json").has("from_date")) {
            // config_json keeps from_date and to_date in androidDayFormat, as the range request
            // form writes them; ' 00:00:00' is appended so getDisplayDay gets a full timestamp.
            fromLeaveDate.setText(OEDate.getDisplayDay(leaverow.getJSON("config_json").getString("from_date") + " 00:00:00"));
            leaveDateFrom = leaverow.getJSON("config_json").getString("from_date");
        } else {
            fromLeaveDate.setText(OEDate.getDisplayDay(leaverow.getString("date_from")));
            // Without config_json the range starts on the date part of date_from, its first 10
            // characters.
            leaveDateFrom = leaverow.getString("date_from").substring(0, 10);
        }
        if (leaverow.hasField("config_json") && leaverow.getJSON("config_json").has("from_date") &&
                leaverow.getJSON("config_json").has("to_date")) {
            toLeaveDate.setText(OEDate.getDisplayDay(leaverow.getJSON("config_json").getString("to_date") + " 00:00:00"));
            leaveDateTo = leaverow.getJSON("config_json").getString("to_date");
        } else {
            toLeaveDate.setText(OEDate.getDisplayDay(leaverow.getString("date_from")));
            // Here the end keeps the whole date_from with its time. The queries compare it as text
            // with each row's date part, and a day string that is a prefix of it sorts lower, so
            // rows on that day still match.
            leaveDateTo = leaverow.getString("date_from");
        }

        if (leaverow.hasField("manager_comments") && !leaverow.getString("manager_comments").equalsIgnoreCase("")) {
            managercomments.setText(leaverow.getString("manager_comments"));
        }
        // As in the one-day form, this shows the layout for every type until the Edit or View
        // branch below hides it.
        managerCommentLyt.setVisibility(View.VISIBLE);

        List<SpinnerObject> leavelist = new ArrayList<SpinnerObject>();
        //Leave Type
        OEDataRow leaveType = leaverow.getM2ORecord("holiday_status_id").browse();
        leavelist.add(new SpinnerObject(leaveType.getInt("id"), leaveType.getString("name")));

        List<SpinnerObject> salesmanlist = new ArrayList<SpinnerObject>();
        //Managername
        int userid = OEUser.current(mContext).getUserId();
        HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mContext);
        // get(0) needs an employee row for the current user; without one the method throws and no
        // popup opens.
        OEDataRow employeeRecords = hrEmployeeDB.select("user_id = ? ", new String[]{userid + ""}).get(0);
        //Salesman name
        salesmanlist.add(new SpinnerObject(leaverow.getM2ORecord("employee_id").getID(), leaverow.getM2ORecord("employee_id").browse().getString("name_related")));

        ArrayAdapter<SpinnerObject> salesman = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, salesmanlist);
        ArrayAdapter<SpinnerObject> leavetype = new ArrayAdapter<SpinnerObject>(mContext,
                R.layout.spinner_item_newui, leavelist);

        salesmanspinner.setAdapter(salesman);
        leavetypespinner.setAdapter(leavetype);
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(OEDate.androidDayFormat);
        salesmanspinner.setSelection(0);

        // Both lists hold one entry, so both spinners end disabled.
        if (salesmanlist.size() == 1)
            salesmanspinner.setEnabled(false);
        leavetypespinner.setSelection(0);
        if (leavelist.size() == 1)
            leavetypespinner.setEnabled(false);

        reason.setText(leaverow.getString("name"));
        Button approveBtn = (Button) popupView.findViewById(R.id.okNumButton);
        Button rejectBtn = (Button) popupView.findViewById(R.id.cancelNumButton);
        Button close = (Button) popupView.findViewById(R.id.btnClose);
        if (popup_type.equalsIgnoreCase("Approve")) {
            approveBtn.setText("APPROVE");
            rejectBtn.setText("REFUSE");
            close.setVisibility(View.VISIBLE);
        } else if (popup_type.equalsIgnoreCase("Refuse")) {
            approveBtn.setVisibility(View.GONE);
            rejectBtn.setText("REFUSE");
            close.setVisibility(View.VISIBLE);
        } else if (popup_type.equalsIgnoreCase("Update")) {
            approveBtn.setText("UPDATE");
            rejectBtn.setText("CANCEL LEAVE");
            rejectBtn.setVisibility(View.GONE);
            close.setText("CLOSE");
            close.setVisibility(View.VISIBLE);
        } else if (popup_type.equalsIgnoreCase("Edit")) {
            managerCommentLyt.setVisibility(View.GONE);
            approveBtn.setText("UPDATE");
            rejectBtn.setText("CANCEL LEAVE");
            close.setText("CLOSE");
            close.setVisibility(View.VISIBLE);
        } else if (popup_type.equalsIgnoreCase("View")) {
            if (leaverow.hasField("manager_comments") && !leaverow.getString("manager_comments").equalsIgnoreCase("")) {
                managerCommentLyt.setVisibility(View.VISIBLE);
                managercomments.setText(leaverow.getString("manager_comments"));
                managercomments.setEnabled(false);
            } else {
                managerCommentLyt.setVisibility(View.GONE);
            }
            approveBtn.setVisibility(View.GONE);
            rejectBtn.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        } else if (popup_type.equalsIgnoreCase("Cancel")) {
            approveBtn.setVisibility(View.GONE);
            rejectBtn.setText("CANCEL LEAVE");
            close.setVisibility(View.VISIBLE);
        } else if (popup_type.equalsIgnoreCase("Reapprove")) {
            approveBtn.setText("APPROVE");
            rejectBtn.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        }
        close.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });
        approveBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                // The query matches by employee and date only, so every leave of that employee in
                // the range changes, whatever its type or the request that created it. The lookup
                // runs on each click, so rows synced in after the popup opened are included.
                final List<OEDataRow> leaveRows = new HrLeaveDB(mContext).
                        select(" employee_id = ? and  strftime('%Y-%m-%d',date_from) >= ? and  strftime('%Y-%m-%d',date_from) <= ?",
                                new String[]{leaverow.getM2ORecord("employee_id").getID() + "", leaveDateFrom, leaveDateTo});
                if (leaveRows.size() == 0) {
                    BaseFragment.ShowAlertDialog(mContext, "Error", "Leave Data Not Found Kindly Sync Leave Data Before Updating");
                    return;
                } else if (popup_type.equalsIgnoreCase("Approve")) {
                    try {
                        BaseFragment.ShowCancellableAlertDialog(mContext, "Leave Approval", "Are you sure you want to Approve the Leave?", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Every row in the range is set to 'validate' before any
                                    // schedule is touched.
                                    for (OEDataRow leaveRow : leaveRows) {
                                        OEValues oeValues = new OEValues();
                                        oeValues.put("state", "validate");
                                        oeValues.put("manager_comments", managercomments.getText().toString());
                                        oeValues.put("manager_id", OEUser.current(mContext).getUserId());
                                        new HrLeaveDB(mContext).update(oeValues, leaveRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                    }
                                    final BeatScheduleDB beatScheduleDB = new BeatScheduleDB(mContext);
                                    // Unlike the one-day form, every active schedule in the range
                                    // is turned off, each with its own team check.
                                    List<OEDataRow> beatRows = beatScheduleDB.
                                            select(" schedule_active = ? AND salesman_id = ? AND  strftime('%Y-%m-%d',schedule_date) >= ?  AND  strftime('%Y-%m-%d',schedule_date) <= ? ",
                                                    new String[]{"true", new HrEmployeeDB(mContext).select(leaverow.getM2ORecord("employee_id")
                                                            .getID()).getM2ORecord("user_id").getID() + "", leaveDateFrom, leaveDateTo});

                                    if (beatRows.size() > 0) {
                                        for (OEDataRow scheduleRow : beatRows) {
                                            OEValues scheduleValues = new OEValues();
                                            scheduleValues.put("schedule_active", false);
                                            scheduleValues.put("comments", "Leave");
                                            scheduleValues.put("reason", reason.getText().toString());
                                            String team_id = scheduleRow.getM2ORecord("team_id").getValue();
                                            if (team_id.equalsIgnoreCase("false") || team_id.equalsIgnoreCase("0") ||
                                                    team_id.equalsIgnoreCase("null") || team_id.equalsIgnoreCase("")) {
                                                scheduleValues.put("team_id", OEUser.current(mContext).getDefaultTeam());
                                            }
                                            beatScheduleDB.update(scheduleValues, scheduleRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                        }
                                    }
                                    // Here one background task runs the leave sync and then the
                                    // schedule upload, then broadcasts SYNC_FINISH;
                                    // PerformLeaveSync is not called on this path.
                                    BaseFragment.PerformAsyncTask(mContext, "Updating . . . ", new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            HrLeaveService.performSync(mContext);
                                            BeatScheduleDB.UploadSchedulePerformSync(mContext);
                                            return null;
                                        }
                                    }, new Callable<String>() {
                                        @Override
                                        public String call() {
                                            Intent syncFinishedIntent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                            syncFinishedIntent.setPackage(mContext.getPackageName());
                                            syncFinishedIntent.putExtra("status", "Schedule Changed");
                                            mContext.sendBroadcast(syncFinishedIntent);
                                            return null;
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        popupWindow.dismiss();
                    }
                } else if (popup_type.equalsIgnoreCase("Edit")) {
                    // Edit only rewrites the reason on each row; dates and states stay as they
                    // were.
                    for (OEDataRow leaveRow : leaveRows) {
                        OEValues oeValues = new OEValues();
                        oeValues.put("name", reason.getText().toString());
                        new HrLeaveDB(mContext).update(oeValues, leaveRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    }
                    PerformLeaveSync(mContext);
                } else if (popup_type.equalsIgnoreCase("Update")) {
                    // Update puts every row back to 'confirm' with the current user as manager.
                    for (OEDataRow leaveRow : leaveRows) {
                        OEValues oeValues = new OEValues();
                        oeValues.put("manager_id", OEUser.current(mContext).getUserId());
                        oeValues.put("manager_comments", managercomments.getText().toString());
                        oeValues.put("state", "confirm");
                        new HrLeaveDB(mContext).update(oeValues, leaveRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    }
                    PerformLeaveSync(mContext);

                } else if (popup_type.equalsIgnoreCase("Reapprove")) {
                    // Reapprove validates every row without confirmation and without touching
                    // schedules.
                    for (OEDataRow leaveRow : leaveRows) {
                        OEValues oeValues = new OEValues();
                        oeValues.put("state", "validate");
                        oeValues.put("manager_id", OEUser.current(mContext).getUserId());
                        oeValues.put("manager_comments", managercomments.getText().toString());
                        new HrLeaveDB(mContext).update(oeValues, leaveRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                    }
                    PerformLeaveSync(mContext);
                }
                // The popup closes after every branch except the no-rows error, which returns
                // before this line.
                popupWindow.dismiss();
            }
        });
        rejectBtn.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) throws Exception {
                final List<OEDataRow> leaveRows = new HrLeaveDB(mContext).
                        select(" employee_id = ? and  strftime('%Y-%m-%d',date_from) >= ? and  strftime('%Y-%m-%d',date_from) <= ?",
                                new String[]{leaverow.getM2ORecord("employee_id").getID() + "", leaveDateFrom, leaveDateTo});
                if (leaveRows.size() == 0) {
                    BaseFragment.ShowAlertDialog(mContext, "Error", "Leave Data Not Found Kindly Sync Leave Data Before Updating");
                    return;
                } else if (popup_type.equalsIgnoreCase("Approve") || popup_type.equalsIgnoreCase("Refuse")) {
                    if (managercomments.getText().toString().equalsIgnoreCase("")) {
                        Toast.makeText(mContext, "Kindly Enter the comment to Refuse the leave", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BaseFragment.ShowCancellableAlertDialog(mContext, "Leave Refusal", "Are you sure you want to Refuse the Leave?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            for (OEDataRow leaveRow : leaveRows) {
                                OEValues oeValues = new OEValues();
                                oeValues.put("state", "refuse");
                                oeValues.put("manager_comments", managercomments.getText().toString());
                                oeValues.put("manager_id", OEUser.current(mContext).getUserId());
                                try {
                                    new HrLeaveDB(mContext).update(oeValues, leaveRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                            PerformLeaveSync(mContext);
                        }
                    });
                } else if (popup_type.equalsIgnoreCase("Cancel") || popup_type.equalsIgnoreCase("Edit")) {
                    if (popup_type.equalsIgnoreCase("Cancel")) {
                        if (managercomments.getText().toString().equalsIgnoreCase("")) {
                            Toast.makeText(mContext, "Kindly Enter the comment to Cancel the leave", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Cancellation writes happen only on confirm; a failed row is logged and the
                    // loop goes on with the others.
                    BaseFragment.ShowCancellableAlertDialog(mContext, "Cancel Leave", "Are you sure you want to Cancel the Leave?", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            for (OEDataRow leaveRow : leaveRows) {
                                OEValues oeValues = new OEValues();
                                // The state tested here is that of each leaveRow, so only rows
                                // already approved get override.
                                if (leaveRow.hasField("state") && leaveRow.getString("state").equalsIgnoreCase("validate")) {
                                    oeValues.put("override", true);
                                }
                                oeValues.put("state", "cancel");
                                oeValues.put("manager_id", OEUser.current(mContext).getUserId());
                                oeValues.put("manager_comments", managercomments.getText().toString());
                                try {
                                    new HrLeaveDB(mContext).update(oeValues, leaveRow.getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    aLog.error(e);
                                }
                            }
                            PerformLeaveSync(mContext);
                        }
                    });
                }
                popupWindow.dismiss();
            }
        });

        AppScope appScope = new AppScope(mContext);
        appScope.main().setOnBackPressed(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                popupWindow.dismiss();
            }
        }, null);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope appScope = new AppScope(mContext);
                appScope.main().setOnBackPressed(null, null);
                appScope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        popupWindow.setFocusable(true);
        appScope = new AppScope(mContext);
        appScope.main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(appScope.main().mDrawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Rebuilds both static lists from scratch: dayslist gets ids 1 to 15 labelled like '3 day',
     * monthslist ids 1 and 2 labelled '1 month' and '2 month'.
     */
    private static void generateDaysAndMonths() {
        dayslist = new ArrayList<SpinnerObject>();
        for (int i = 1; i < 16; i++) {
            dayslist.add(new SpinnerObject(i, i + " day"));
        }
        monthslist = new ArrayList<SpinnerObject>();
        for (int i = 1; i < 3; i++) {
            monthslist.add(new SpinnerObject(i, i + " month"));
        }
    }

    /**
     * Opens a date picker that starts on today and writes the chosen day into scheduledate as day
     * number, three-letter English month and year, separated by spaces.
     */
    private static void showDayPicker(Context mContext, final TextView scheduledate) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int eyear, int monthOfYear,
                                  int dayOfMonth) {

                // getMonths gives full English names indexed from 0, so monthOfYear 0 yields
                // 'January' and substring(0, 3) gives 'Jan'; splitting on ',' leaves that word
                // alone in months[0].
                String[] months = new DateFormatSymbols(Locale.ENGLISH).getMonths()[monthOfYear].substring(0, 3).split(",");

                // The text must parse with OEDate.androidDisplayDayFormat, since the OK handler
                // converts it back, so the month names are English.
                scheduledate.setText(dayOfMonth + " " + months[0] + " " + eyear);

            }
        };
        DatePickerDialog dpDialog = new DatePickerDialog(mContext, listener, year, month, day);
        // The minimum is the current moment, so days before today cannot be chosen.
        dpDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        dpDialog.show();
    }

    /**
     * Starts HrLeaveService.performSync through PerformAsyncTask with a progress message and no
     * completion step; callers carry on without waiting and show no result.
     */
    public static void PerformLeaveSync(Context mContext) {
        Context finalMContext = mContext;
        BaseFragment.PerformAsyncTask(mContext, "Syncing Leaves . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                HrLeaveService.performSync(finalMContext);
                return null;
            }
        });
    }

    /**
     * Loads this year's leave counts into leave_data. It always asks for the current user's id,
     * even when LeaveRequest was opened for another salesman. When the reply has no 'records',
     * leave_data keeps what it held; the completion step warns only when it is still null.
     */
    public static void fetch_leaves_count(Context context) {
        BaseFragment.PerformAsyncTask(context, "Checking Leaves . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                OdooResult result;

                Calendar c = Calendar.getInstance();

                SimpleDateFormat df = new SimpleDateFormat(OEDate.androidDayFormat);
                // Both fields are set before getTime, so a current month shorter than 31 days does
                // no harm: Calendar recomputes on getTime and yields the last day of December of
                // the current year. The start is then the first of January of the same year.
                c.set(Calendar.DAY_OF_MONTH, 31);
                c.set(Calendar.MONTH, 11);
                String endDate = df.format(c.getTime());
                c.set(Calendar.DAY_OF_MONTH, 01);
                c.set(Calendar.MONTH, 0);
                String startDate = df.format(c.getTime());

                List<Integer> salesmanList = new ArrayList<>();
                // salesman_ids is a one-element list holding the current user's id.
                salesmanList.add(OEUser.current(context).getUserId());
                JSONObject arguments = new JSONObject();
                arguments.put("salesman_ids", salesmanList);
                arguments.put("start_date", startDate);
                arguments.put("end_date", endDate);

                HrLeaveDB hrLeaveDB = new HrLeaveDB(context);
                OdooSyncResponse odooSyncResponse = new OdooSyncResponse();

                // 'get_leave_count' receives the user list and both bounds in androidDayFormat.
                odooSyncResponse = hrLeaveDB.callMethod("get_leave_count", arguments, odooSyncResponse);
                result = odooSyncResponse.get().result;
                if (result != null) {
                    try {
                        // A failure reading the array is only logged; leave_data then keeps its
                        // earlier value.
                        if (result.has("records")) {
                            leave_data = result.getJSONArray("records");
                        }
                    } catch (Exception e) {
                        aLog.error(e);
                    }
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() {
                // A reply with no result or no records ends in this warning until leave_data has
                // been set at least once.
                if (leave_data == null) {
                    SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Warning!")
                            .setContentText("Failed to fetch leaves .., Check Internet connectivity and try again.")
                            .setConfirmText("OK");
                    dialog.setCancelable(false);
                    dialog.show();
                }
                return null;
            }
        });
    }
}
