/*
 * Binds team attendance rows to a RecyclerView list and lets a manager overwrite a team member's
 * recorded day. When the frequency is "Today", each row shows activity times, a coloured status
 * circle or check-in photo and, when the application config allows it, an overwrite button; for
 * any other frequency it shows present, absent, half day, leave and holiday counts. The overwrite
 * popup offers reasons filtered by the chosen status and may record or update a leave. It then
 * creates a manager beat activity, stamps the attendance row's config_json and marks that row
 * unsynced. Afterwards it uploads beat, leave and attendance data, refetches the team's attendance
 * in the background and passes the refreshed rows back through setData, which rebinds the whole
 * list.
 */
package com.renroza.salesdiary.hrattendance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.CircleImageView.CircularImageView;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.hrleaves.HrLeavePlanPopUp;
import com.renroza.salesdiary.hrleaves.HrLeaveService;
import com.renroza.salesdiary.hrleaves.HrLeaveTypeDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.renroza.salesdiary.master.ResUsersDB;
import com.renroza.salesdiary.salesteam.SalesTeamDB;
import com.renroza.salesdiary.util.Base64Helper;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Uses a single view type; the rows, the frequency and the date range are replaced together by
 * setData and are read both on every bind and inside the popup's click handlers.
 */
public class TeamAttendanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Kept as given without copying; after an overwrite sync it is replaced by the rows from
     * TeamAttendance.selectAttendanceData. Each row carries a user_id many-to-one plus optional
     * fields such as user_name, start_time, present or leave, and a missing field is shown as
     * "---" or "0".
     */
    private List<OEDataRow> productslist;
    private Context mContext;
    /**
     * Reason choices for the open overwrite popup. The list is rebuilt whenever the status radio
     * changes, and the overwrite handler reads it using the reason spinner's selected item id as
     * an index, so this list and the spinner adapter are always rebuilt together.
     */
    private List<SpinnerObject> reasonObjects;
    /**
     * Only the exact value "Today" selects the single-day layout with the status circle and the
     * overwrite option; any other value selects the period summary layout with counts.
     */
    private String frequency;
    /**
     * The day the overwrite acts on. It is parsed with OEDate.androidDayFormat for the overwrite
     * window check and compared as text with strftime('%Y-%m-%d', ...) of check-in and leave
     * dates, so it has to be written in that day format.
     */
    private String start_date;
    private String end_date;


    /**
     * The inflater is bound to this context once, while setData may later swap the context used by
     * binds and handlers.
     */
    TeamAttendanceAdapter(Context mContext, List<OEDataRow> productslist, String frequency, String start_date, String end_date) {
        this.mContext = mContext;
        this.productslist = productslist;
        this.frequency = frequency;
        this.start_date = start_date;
        this.end_date = end_date;
        inflater = LayoutInflater.from(mContext);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View productview = inflater.inflate(R.layout.team_attendance_list_item, parent, false);

        return new teamAttendanceItem(productview);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Fonts are loaded from the app's assets on each bind: SemiBold for the name and target,
        // Bold for the new badge and the period counts, Regular for the time fields.
        Typeface face = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface face1 = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Regular.ttf");

        Typeface face2 = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/OpenSans-Bold.ttf");


        ((teamAttendanceItem) holder).user_name.setTypeface(face);
        ((teamAttendanceItem) holder).target.setTypeface(face);

        ((teamAttendanceItem) holder).txv_new.setTypeface(face2);

        ((teamAttendanceItem) holder).present.setTypeface(face2);
        ((teamAttendanceItem) holder).leave_day.setTypeface(face2);
        ((teamAttendanceItem) holder).holiday.setTypeface(face2);
        ((teamAttendanceItem) holder).absent.setTypeface(face2);
        ((teamAttendanceItem) holder).half_day.setTypeface(face2);

        ((teamAttendanceItem) holder).start_time.setTypeface(face1);
        ((teamAttendanceItem) holder).end_time.setTypeface(face1);
        ((teamAttendanceItem) holder).m_txv.setTypeface(face1);
        ((teamAttendanceItem) holder).total_time_spent.setTypeface(face1);

        // Every listener below captures this row as final, so a click acts on the row that was
        // bound when the listener was set.
        final OEDataRow item_row = productslist.get(position);

        // Only the first item shows the column heading block, so the list header is part of row 0;
        // the other positions hide it explicitly because holders are recycled.
        if (position == 0)
            ((teamAttendanceItem) holder).heading_layout.setVisibility(View.VISIBLE);
        else
            ((teamAttendanceItem) holder).heading_layout.setVisibility(View.GONE);

        // The call action is offered only for other team members. The current user's own row gets
        // its listener cleared, so a recycled holder does not keep another member's call handler.
        if (item_row.getM2ORecord("user_id").getID() != OEUser.current(mContext).getUserId()) {

            ((teamAttendanceItem) holder).call.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) {

                    // Asks for confirmation first. On confirm, the mobile number is read from the
                    // member's ResUsersDB record and passed to ACTION_DIAL, which opens the dialer
                    // with the number filled in rather than placing the call.
                    BaseFragment.ShowCancellableAlertDialog(mContext, "Contact " + item_row.getString("user_name"), "Are you " +
                                    "sure you want to contact " + item_row.getString("user_name") + "?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the user lookup throws, user stays null and the dial step
                                    // below throws into its catch, so the failure toast is shown
                                    // instead of the dialer.
                                    OEDataRow user = null;
                                    try {
                                        user = new ResUsersDB(mContext).select(item_row.getM2ORecord("user_id").getID());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri
                                                .parse("tel:" +
                                                        user.getString("mobilenumber")));
                                        mContext.startActivity(callIntent);
                                    } catch (Exception e) {
                                        Toast.makeText(mContext, "Failed to make the call to : " + item_row.getString("user_name"), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                }
            });
        } else {
            ((teamAttendanceItem) holder).call.setOnClickListener(null);
        }

        // Any exception while binding, such as a start_date that does not parse or a time string
        // shorter than five characters, is printed and skips the remaining binding steps for this
        // row.
        try {
            if (item_row.hasField("user_name"))
                ((teamAttendanceItem) holder).user_name.setText(item_row.getString("user_name"));
            else
                ((teamAttendanceItem) holder).user_name.setText("---");

            // Times are cut to their first five characters before formatting. For example,
            // "09:15:30" becomes "09:15" and is then turned into the device's display time; a
            // missing field shows "---".
            if (item_row.hasField("start_time"))
                ((teamAttendanceItem) holder).start_time.setText("S: " + OEDate.getAndroidDisplayTime(item_row.getString("start_time").substring(0, 5)));
            else
                ((teamAttendanceItem) holder).start_time.setText("---");

            if (item_row.hasField("end_time"))
                ((teamAttendanceItem) holder).end_time.setText("E: " + OEDate.getAndroidDisplayTime(item_row.getString("end_time").substring(0, 5)));
            else
                ((teamAttendanceItem) holder).end_time.setText("---");

            // The m field goes through OEDate.convertToLocalTime rather than getAndroidDisplayTime
            // and is shown with an "M: " prefix.
            if (item_row.hasField("m"))
                ((teamAttendanceItem) holder).m_txv.setText("M: " + OEDate.convertToLocalTime(item_row.getString("m").substring(0, 5)));
            else
                ((teamAttendanceItem) holder).m_txv.setText("---");

            // total_time_spent is shown exactly as stored, only prefixed with "O: ".
            if (item_row.hasField("total_time_spent"))
                ((teamAttendanceItem) holder).total_time_spent.setText("O: " + item_row.getString("total_time_spent"));
            else
                ((teamAttendanceItem) holder).total_time_spent.setText("---");

            // The new badge shows only when the field exists and is true; otherwise it is hidden
            // so that a recycled holder resets.
            if (item_row.hasField("new") && item_row.getBoolean("new"))
                ((teamAttendanceItem) holder).txv_new.setVisibility(View.VISIBLE);
            else
                ((teamAttendanceItem) holder).txv_new.setVisibility(View.GONE);

            // A missing target shows "0" rather than the "---" placeholder used for the time
            // fields.
            if (item_row.hasField("target"))
                ((teamAttendanceItem) holder).target.setText(item_row.getString("target"));
            else
                ((teamAttendanceItem) holder).target.setText("0");

            // The employee code view is hidden entirely when the field is missing, instead of
            // showing a placeholder.
            if (item_row.hasField("emp_code")) {
                ((teamAttendanceItem) holder).emp_code.setVisibility(View.VISIBLE);
                ((teamAttendanceItem) holder).emp_code.setText("Emp Code:" + item_row.getString("emp_code"));
            } else
                ((teamAttendanceItem) holder).emp_code.setVisibility(View.GONE);

            // Day mode: the headings describe a single day, and the status circle takes the place
            // of the period counts.
            if (frequency.equals("Today")) {
                ((teamAttendanceItem) holder).heading_qty.setText("Activity Time");
                ((teamAttendanceItem) holder).heading_price.setText("Time Spent");
                ((teamAttendanceItem) holder).heading_cost.setText("Attendance");

                ((teamAttendanceItem) holder).month_lyt.setVisibility(View.GONE);
                ((teamAttendanceItem) holder).day_lyt.setVisibility(View.VISIBLE);

                // Status precedence is present, absent, half day, holiday, leave, and the first
                // field with a count above zero picks the letter and colour. For example, present
                // 0 with half_day 1 gives an orange "H". Half day and holiday share the letter "H"
                // and differ only in colour. When nothing matches, initials stays null and the
                // circle gets no bitmap.
                String initials = null;
                boolean isImageEnabled = false;
                int backgroundColor = 0;
                // Only a present day can be overwritten, and only a present day may show a
                // check-in photo, which isImageEnabled records for the step below.
                if (item_row.hasField("present") && item_row.getInt("present") > 0) {
                    backgroundColor = mContext.getResources().getColor(R.color.attendancegreen);
                    initials = "P";
                    isImageEnabled = true;

                    // The application config is the first row of ApplicationDB; with no rows, the
                    // overwrite option stays hidden.
                    List<OEDataRow> application = new ApplicationDB(mContext).select();
                    // The overwrite option also needs an overwrite_days field and a row that is
                    // not the current user's own, so a manager cannot overwrite their own day from
                    // this list.
                    if (application.size() > 0 && application.get(0).hasField("overwrite_days") && item_row.getM2ORecord("user_id").getID() != OEUser.current(mContext).getUserId()) {
                        // Overwrite is open only while start_date falls strictly after the day
                        // that OEDate.getDayBefore returns for the configured overwrite_days
                        // count; for an older start_date the button stays hidden.
                        java.text.SimpleDateFormat sdf = new SimpleDateFormat(OEDate.androidDayFormat);
                        java.util.Date date1 = sdf.parse(OEDate.
                                getDayBefore(application.get(0).getInt("overwrite_days")));
                        java.util.Date date2 = sdf.parse(start_date);
                        boolean overwrite_days = date1.before(date2);

                        ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
                        // When the feature_remove_overwrite_attendance module is installed, the
                        // overwrite option is off for every row.
                        if (!ModulesConfig.IsInstalled("feature_remove_overwrite_attendance", mContext)) {
                            if (overwrite_days) {
                                ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.VISIBLE);
                                ((teamAttendanceItem) holder).overwrite.setOnClickListener(new SingleClickListener() {
                                    @Override
                                    public void onClicked(View v) throws Exception {
                                        showAttendanceOverwritePopup(mContext, item_row);
                                    }
                                });
                            }
                        }
                    } else {
                        ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
                    }
                } else if (item_row.hasField("absent") && item_row.getInt("absent") > 0) {
                    ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
                    backgroundColor = mContext.getResources().getColor(R.color.attendancepink);
                    initials = "A";
                } else if (item_row.hasField("half_day") && item_row.getInt("half_day") > 0) {
                    ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
                    backgroundColor = mContext.getResources().getColor(R.color.attendanceorange);
                    initials = "H";
                } else if (item_row.hasField("holiday") && item_row.getInt("holiday") > 0) {
                    ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
                    backgroundColor = mContext.getResources().getColor(R.color.greysubheading);
                    initials = "H";
                } else if (item_row.hasField("leave") && item_row.getInt("leave") > 0) {
                    ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
                    backgroundColor = mContext.getResources().getColor(R.color.leadpurple);
                    initials = "L";
                }
                ((teamAttendanceItem) holder).listitem_circularimage.setVisibility(View.VISIBLE);

                // A letter bitmap is built only when a status matched; the null otherwise passed
                // to setImageBitmap clears any image left from a recycled row.
                Bitmap defaultImage = null;
                if (initials != null)
                    defaultImage = Base64Helper.getAlphabetImage(mContext, initials, backgroundColor);
                ((teamAttendanceItem) holder).listitem_circularimage.setImageBitmap(defaultImage);
                // Finds the member's attendance records by joining through hr_employee on user_id,
                // keeping those whose check_in lies between the server-side start of the row's
                // start_date and the server-side end of its end_date.
                List<OEDataRow> attendance_record = new HrAttendanceDB(mContext).select(" employee_id = (select id from hr_employee where user_id = ?) AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{item_row.getM2ORecord("user_id").getID() + "", OEDate.getTodayServerStartDate(item_row.getString("start_date")) + "", OEDate.getTodayServerEndDate(item_row.getString("end_date")) + ""});
                // The photo replaces the letter circle only for a present day whose first matching
                // record has a stored file name or a local path; DisplayImage receives the letter
                // bitmap as its fallback.
                if (isImageEnabled && attendance_record.size() > 0 && (attendance_record.get(0).hasField("store_fname") || attendance_record.get(0).hasField("local_path"))) {
                    HrAttendanceDB.DisplayImage(mContext, ((teamAttendanceItem) holder).listitem_circularimage, attendance_record.get(0), defaultImage);
                }

            } else {

                ((teamAttendanceItem) holder).month_lyt.setVisibility(View.VISIBLE);
                ((teamAttendanceItem) holder).day_lyt.setVisibility(View.GONE);
                ((teamAttendanceItem) holder).listitem_circularimage.setVisibility(View.GONE);

                ((teamAttendanceItem) holder).heading_qty.setText("Activity Time \n (Avg)");
                ((teamAttendanceItem) holder).heading_price.setText("Time Spent \n (Avg)");
                ((teamAttendanceItem) holder).heading_cost.setText("P/A/HF/L/H");
                // Period mode: the five counts are shown as stored, each defaulting to "0". The
                // circle and the overwrite button are hidden because an overwrite applies only to
                // a single day.
                if (item_row.hasField("present"))
                    ((teamAttendanceItem) holder).present.setText(item_row.getString("present"));
                else
                    ((teamAttendanceItem) holder).present.setText("0");

                if (item_row.hasField("absent"))
                    ((teamAttendanceItem) holder).absent.setText(item_row.getString("absent"));
                else
                    ((teamAttendanceItem) holder).absent.setText("0");

                if (item_row.hasField("half_day"))
                    ((teamAttendanceItem) holder).half_day.setText(item_row.getString("half_day"));
                else
                    ((teamAttendanceItem) holder).half_day.setText("0");

                if (item_row.hasField("holiday"))
                    ((teamAttendanceItem) holder).holiday.setText(item_row.getString("holiday"));
                else
                    ((teamAttendanceItem) holder).holiday.setText("0");

                if (item_row.hasField("leave"))
                    ((teamAttendanceItem) holder).leave_day.setText(item_row.getString("leave"));
                else
                    ((teamAttendanceItem) holder).leave_day.setText("0");

                ((teamAttendanceItem) holder).overwrite_txv_lyt.setVisibility(View.GONE);
            }
            ((teamAttendanceItem) holder).user_lyt.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    // Tapping the member opens HrAttendanceCalendar as a child fragment, passing
                    // the member's user id as member_id.
                    Bundle bundle = new Bundle();
                    bundle.putInt("member_id", item_row.getM2ORecord("user_id").getID());
                    new AppScope(mContext).main().
                            startChildFragment(new HrAttendanceCalendar(), bundle, true);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the overwrite popup for one present day of a team member. The radio group
     * picks the new status, which sets the action_type filter for reasons. The overwrite button
     * writes a leave when Leave is chosen, then the manager activity and the attendance
     * config_json, and starts a sync. The main frame stays dimmed while the popup is open. A null
     * row shows an alert instead of the popup.
     */
    private void showAttendanceOverwritePopup(final Context context, final OEDataRow row) {
        if (row == null) {
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the PopupWindow supplies the container; the
            // popup's width matches the parent and its height wraps the content.
            View layout = inflater.inflate(R.layout.attendance_overwrite_popup, null);
            final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            final RadioGroup overwrite_type = (RadioGroup) layout.findViewById(R.id.overwrite_type);
            final RadioButton rb_present = (RadioButton) layout.findViewById(R.id.rb_present);
            final RadioButton rb_absent = (RadioButton) layout.findViewById(R.id.rb_absent);
            final RadioButton rb_halfday = (RadioButton) layout.findViewById(R.id.rb_halfday);
            final RadioButton rb_leave = (RadioButton) layout.findViewById(R.id.rb_leave);
            final LinearLayout leaveTypeLyt = layout.findViewById(R.id.leaveTypeLyt);
            final ModifiedSearchableSpinner spnLeaveType = layout.findViewById(R.id.spnLeaveType);
            final TextView overwrite = (TextView) layout.findViewById(R.id.overwriteButton);
            final TextView cancel = (TextView) layout.findViewById(R.id.cancelButton);
            final ModifiedSearchableSpinner spnReason = layout.findViewById(R.id.spnReason);
            // A fresh list for this popup; the field is shared with the radio listener and the
            // overwrite handler below.
            reasonObjects = new ArrayList<SpinnerObject>();
            // Present is hidden, so a manager can only overwrite a present day to Absent, Half Day
            // or Leave. Absent is checked before the listener is attached, so the listener does
            // not fire for it. type[0] therefore starts with the Absent fragment. The
            // Absent reasons are loaded directly below instead.
            rb_present.setVisibility(View.GONE);
            rb_absent.setChecked(true);
            leaveTypeLyt.setVisibility(View.GONE);

            // With the leave quota feature on, HrLeavePlanPopUp.fetch_leaves_count is called here,
            // before any Leave submission reads the static HrLeavePlanPopUp.leave_data.
            if (ModulesConfig.IsInstalled("feature_leave_quota", context))
                HrLeavePlanPopUp.fetch_leaves_count(context);

            // Lists only leave types that are active and have a max_limit field. A positive limit
            // is appended to the label, so max_limit 12 shows as the name followed by "(12)",
            // while 0 shows the bare name. The leave spinner's selected index into this list gives
            // the leave type id.
            final List<SpinnerObject> leavetypespnlist = new ArrayList<>();
            try {
                List<OEDataRow> leaves_type_db = new HrLeaveTypeDB(mContext).select();
                for (OEDataRow leave_type : leaves_type_db) {
                    if (leave_type.hasField("max_limit") && leave_type.getBoolean("active") == Boolean.TRUE) {
                        if (leave_type.getInt("max_limit") > 0)
                            leavetypespnlist.add(new SpinnerObject(leave_type.getInt("id"), leave_type.getString("name") + " (" + leave_type.getInt("max_limit") + ")"));
                        else
                            leavetypespnlist.add(new SpinnerObject(leave_type.getInt("id"), leave_type.getString("name")));
                    }
                }
                spnLeaveType.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, leavetypespnlist));
                List<OEDataRow> actity_list = new BeatActivityTypeDB(context).selectRaw("action_type = 'Absent'");
                for (OEDataRow a_id : actity_list) {
                    reasonObjects.add(new SpinnerObject(a_id.getInt("id"), a_id.getString("name")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set outside the try so that the reason spinner always gets an adapter, which is
            // empty when the activity type query fails.
            spnReason.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, reasonObjects));

            final TextView asset_name = (TextView) layout.findViewById(R.id.asset_name);

            final EditText tvComment = (EditText) layout.findViewById(R.id.tvComment);

            Typeface facebold = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-SemiBold.ttf");
            Typeface face1 = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Regular.ttf");
            Typeface face2 = Typeface.createFromAsset(context.getAssets(),
                    "fonts/OpenSans-Bold.ttf");

            asset_name.setTypeface(face2);
            tvComment.setTypeface(face1);
            overwrite.setTypeface(face2);
            cancel.setTypeface(face2);

            // A single-element array so the anonymous listener can change the value. It holds the
            // SQL tail appended to "action_type " for the reason query, for example " = 'Leave'",
            // and is stored unchanged in config_json as overwrite_type.
            final String[] type = {" = 'Absent'"};

            // Each status change sets type[0], shows the leave type picker only for Leave, and
            // then reloads the reasons with the new filter.
            overwrite_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (rb_present.getId() == checkedId) {
                        try {
                            // For Present, team leads with the module_manage_team module also get
                            // 'Manager Attendance' reasons through an IN clause, while others get
                            // only 'Attendance'. If the team lead check throws, type[0] keeps its
                            // previous value.
                            if (ModulesConfig.IsInstalled("module_manage_team", context) && new SalesTeamDB(context).CheckisTeamLead(OEUser.current(context).getUserId()))
                                type[0] = " IN ('Attendance','Manager Attendance')";
                            else
                                type[0] = " ='Attendance'";

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        leaveTypeLyt.setVisibility(View.GONE);
                    } else if (rb_absent.getId() == checkedId) {

                        type[0] = " = 'Absent'";
                        leaveTypeLyt.setVisibility(View.GONE);
                    } else if (rb_halfday.getId() == checkedId) {
                        type[0] = " = 'Half Day'";
                        leaveTypeLyt.setVisibility(View.GONE);
                    } else if (rb_leave.getId() == checkedId) {
                        type[0] = " = 'Leave'";
                        leaveTypeLyt.setVisibility(View.VISIBLE);
                    }

                    // A new list and a new adapter are built together so that the spinner's
                    // selected index always points into the current reasonObjects; a failed query
                    // leaves the list empty.
                    reasonObjects = new ArrayList<SpinnerObject>();
                    try {
                        List<OEDataRow> actity_list = new BeatActivityTypeDB(context).selectRaw("action_type " + type[0]);
                        for (OEDataRow a_id : actity_list) {
                            reasonObjects.add(new SpinnerObject(a_id.getInt("id"), a_id.getString("name")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    spnReason.setAdapter(new ArrayAdapter<>(context, R.layout.spinner_item_newui, reasonObjects));
                }
            });

            overwrite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The employee is found by the row's user id; without an hr_employee
                        // record, the handler stops with a toast before anything is written.
                        List<OEDataRow> employee_data = new HrEmployeeDB(context).selectRaw("user_id = " + row.getM2ORecord("user_id").getID());
                        if (employee_data.size() <= 0) {
                            Toast.makeText(context, "Unable to Fetch Attendance Record Contact Support Team", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Integer employee_id = employee_data.get(0).getInt("id");
                        // Attendance records for that employee whose check_in date equals
                        // start_date as text; the first one is the row updated further down.
                        List<OEDataRow> available_activities = new HrAttendanceDB(context).select(" employee_id = ? AND  strftime('%Y-%m-%d',check_in)   = ? ", new String[]{employee_id + "", TeamAttendanceAdapter.this.start_date + ""});
                        // The reason spinner's selected item id is used as an index into
                        // reasonObjects for both the activity type id and its display name.
                        int reasonId = Integer.parseInt(reasonObjects.get((int) spnReason.getSelectedItemId()).getId().toString());
                        String reason_name = reasonObjects.get((int) spnReason.getSelectedItemId()).getValue();
                        String comment = tvComment.getText().toString();
                        if (rb_leave.isChecked()) {
                            // Leave failures stop the handler before the attendance overwrite below
                            try {
                                // The leave type id is taken the same way, from leavetypespnlist
                                // at the leave spinner's selected item id.
                                int spnleave_id = Integer.parseInt(leavetypespnlist.get((int) spnLeaveType.getSelectedItemId()).getId().toString());
                                if (ModulesConfig.IsInstalled("feature_leave_quota", mContext) && (HrLeavePlanPopUp.leave_data == null)) {
                                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                                    pDialog.setTitleText("Warning!");
                                    pDialog.setContentText("Employee Record Not Exists, Please Contact IT admin");
                                    pDialog.setConfirmText("OK");
                                    pDialog.setCancelable(false);
                                    pDialog.show();
                                } else {
                                    int remain_leave = 0;
                                    // Scans the leave_data array for the entry whose
                                    // holiday_status_id matches the chosen type. A later match
                                    // overwrites an earlier one, and with no match or no data,
                                    // remain_leave stays 0.
                                    if ((HrLeavePlanPopUp.leave_data != null) && (HrLeavePlanPopUp.leave_data.length() != 0))
                                        for (int i = 0; i < HrLeavePlanPopUp.leave_data.length(); i++) {
                                            int holiday_status_id = Integer.parseInt(HrLeavePlanPopUp.leave_data.getJSONObject(i).getString("holiday_status_id"));
                                            if (spnleave_id == holiday_status_id) {
                                                remain_leave = Integer.parseInt(HrLeavePlanPopUp.leave_data.getJSONObject(i).getString("leave_count"));
                                            }
                                        }
                                    OEDataRow leave_data = new HrLeaveTypeDB(mContext).select(spnleave_id);
                                    // The quota blocks once the matched leave_count reaches the
                                    // type's max_limit. For example, max_limit 12 with leave_count
                                    // 12 stops here, while leave_count 11 goes on.
                                    if (ModulesConfig.IsInstalled("feature_leave_quota", mContext) && remain_leave >= leave_data.getInt("max_limit")) {
                                        SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                                        pDialog.setTitleText("Warning!");
                                        pDialog.setContentText("Leave Quota Over For " + spnLeaveType.getSelectedItem() + ", Please Contact HR");
                                        pDialog.setConfirmText("OK");
                                        pDialog.setCancelable(false);
                                        pDialog.show();
                                        return;
                                    } else {
                                        // A leave type whose label contains "weekly off", in any
                                        // letter case, is handed to
                                        // HrLeavePlanPopUp.RequestWeeklyOff with the popup, the
                                        // member and start_date, and the handler returns without
                                        // the attendance overwrite.
                                        if (((SpinnerObject) spnLeaveType.getSelectedItem()).getValue().toLowerCase().contains("weekly off")) {
                                            HrLeavePlanPopUp.RequestWeeklyOff(popupWindow, mContext, row.getM2ORecord("user_id").getID(), start_date);
                                            return;
                                        } else {
                                            // An empty comment blocks both the leave record and the
                                            // attendance overwrite below.
                                            if (tvComment.getText().toString().equalsIgnoreCase("")) {
                                                SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                                                pDialog.setTitleText("Leave Request Failed");
                                                pDialog.setContentText("Leave Request Failed, Please Give Reason");
                                                pDialog.setConfirmText("OK");
                                                pDialog.setCancelable(false);
                                                pDialog.show();
                                                return;
                                            } else {

                                                // The leave covers start_date from 03:00:00 to
                                                // 15:00:00. It is created already in the validate
                                                // state, with holiday_type employee, override true,
                                                // type remove, number_of_days -1 and
                                                // number_of_days_temp 1, and it carries the
                                                // manager's user id and comment.
                                                OEValues values = new OEValues();

                                                values.put("employee_id", employee_id);
                                                values.put("name", " Override By" + OEUser.current(context).getName());
                                                values.put("manager_comments", tvComment.getText().toString());
                                                values.put("holiday_status_id", spnleave_id);
                                                values.put("manager_id", OEUser.current(mContext).getUserId());
                                                values.put("date_from", start_date + " 03:00:00");
                                                values.put("date_to", start_date + " 15:00:00");
                                                values.put("state", "validate");
                                                values.put("number_of_days", -1);
                                                values.put("number_of_days_temp", 1);
                                                values.put("type", "remove");
                                                values.put("holiday_type", "employee");
                                                values.put("override", true);
                                                /*Start for update old leave record if exists*/
                                                List<OEDataRow> leave_data1 = new HrLeaveDB(context).select(" employee_id = ? and  strftime('%Y-%m-%d',date_from) = ?", new String[]{employee_id + "", start_date});
                                                // Only the first existing leave starting on that
                                                // date is updated, queued as UN_SYNCED; when there
                                                // is none, a new leave is created.
                                                if (leave_data1.size() < 1) {
                                                    new HrLeaveDB(context).create(values);
                                                } else {
                                                    new HrLeaveDB(context).update(values, leave_data1.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                                                }
                                                /*End for update old leave record if exists*/
                                                popupWindow.dismiss();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Rethrown so that the outer catch shows the generic failure toast
                                // and the attendance overwrite below is skipped.
                                throw e;
                            }
                        }
                        // The manager activity records the comment and the chosen reason id; its
                        // returned id links the attendance row to the overwrite through
                        // overwrite_activity_id.
                        int activity_id = new BeatOrdersDB(context).CreateManagerBeatActivity(tvComment.getText().toString(), 0, 0, 0, reasonId, false, 0);
                        OEValues overwrite_field = new OEValues();
                        overwrite_field.put("overwrite_activity_id", activity_id);
                        JSONObject config_json = null;
                        // Existing config_json keys are kept and the overwrite_* keys are added or
                        // replaced; a missing or empty config starts a new object.
                        if (available_activities.get(0).hasField("config_json") && available_activities.get(0).getJSON("config_json").length() > 0)
                            config_json = available_activities.get(0).getJSON("config_json");
                        else
                            config_json = new JSONObject();

                        config_json.put("overwrite_type", type[0]);
                        config_json.put("overwrite_reason", reason_name);
                        config_json.put("overwrite_comment", comment);
                        // overwrite_by stores the manager's login username, and overwrite_date
                        // stores the local day of the change.
                        config_json.put("overwrite_by", OEUser.current(context).getUsername());
                        config_json.put("overwrite_date", OEDate.getLocalDay());
                        overwrite_field.put("config_json", config_json);

                        // The update is marked UN_SYNCED so that
                        // HrAttendanceService.UploadAttendance in the sync below includes it; the
                        // dim is cleared and the popup closed before the sync starts.
                        new HrAttendanceDB(context).update(overwrite_field, available_activities.get(0).getInt("id"), OEDatabase.SYNC_STATUS.UN_SYNCED);
                        new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                        popupWindow.dismiss();

                        // The first callable does the server work: it uploads beat activities,
                        // syncs leaves and uploads attendance before refetching, so the fetched
                        // data reflects this overwrite. It then fetches attendance for every
                        // active team member for the same dates and frequency, and turns any
                        // failure into a LogHandledExecption with a support message. The second
                        // callable reloads the stored rows through
                        // TeamAttendance.selectAttendanceData and passes them to setData.
                        BaseFragment.PerformAsyncTask(context, "Syncing Attendance Data",
                                new Callable<String>() {

                                    @Override
                                    public String call() throws Exception {
                                        try {
                                            BeatOrdersService.PerformUpload(context);
                                            HrLeaveService.performSync(context);
                                            HrAttendanceService.UploadAttendance(context);
                                            List<Integer> user_ids = new ArrayList<>();
                                            List<OEDataRow> all_users = new
                                                    SalesTeamDB(context).getMyTeamActiveMembers
                                                    ();
                                            // user_ids collects the id field of each active member
                                            // row for the refetch.
                                            for (OEDataRow user : all_users) {
                                                user_ids.add(user.getInt("id"));
                                            }

                                            new TeamAttendance()
                                                    .getAttendanceData(context, start_date, end_date
                                                            , user_ids, frequency);

                                        } catch (Exception ex) {
                                            throw new LogHandledExecption("Error Occured" +
                                                    " While Accessing Server, " +
                                                    "Please Contact Support team.");
                                        }
                                        return null;

                                    }
                                }, new Callable<String>() {
                                    @Override
                                    public String call() {

                                        setData(mContext, TeamAttendance
                                                        .selectAttendanceData(context, start_date
                                                                , end_date)
                                                , frequency, start_date, end_date);

                                        return null;
                                    }
                                }
                        );


                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any earlier failure, including a rethrown leave error, ends here with a
                        // toast; the popup stays open if the failure came before it was dismissed.
                        Toast.makeText(context, "Invalid Condition Occurred Contact Support Team", Toast.LENGTH_LONG).show();
                    }
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel clears the dim and closes the popup without writing anything.
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                    popupWindow.dismiss();

                }
            });

            // Focusable so that the comment field can receive keyboard input; the dismiss listener
            // clears the dim however the popup closes.
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    new AppScope(context).main().mainframe.getForeground().setAlpha(0);
                }
            });


            // Alpha 220 on the main frame's foreground dims the screen behind the popup; the
            // cancel, overwrite and dismiss paths reset it to 0.
            new AppScope(context).main().mainframe.getForeground().setAlpha(220);

            // Shown through post on the drawer layout, so showAtLocation runs once that view is
            // attached, with the popup centred vertically.
            new AppScope(context).main().mDrawerLayout.post(new Runnable() {
                public void run() {
                    popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
                }
            });
        }
    }


    /**
     * Replaces the context, rows, frequency and date range together, then redraws every row. The
     * sync refresh after an overwrite calls it with the newly selected data, and the popup
     * handlers read start_date, end_date and frequency from these fields.
     */
    public void setData(Context mContext, List<OEDataRow> productslist, String frequency, String start_date, String end_date) {
        this.mContext = mContext;
        this.productslist = productslist;
        this.frequency = frequency;
        this.start_date = start_date;
        this.end_date = end_date;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter works before any rows are set.
        if (productslist != null) {
            return productslist.size();
        } else
            return 0;
    }

    /**
     * Holds every view a row may show. Both the day layout and the period layout live in one item,
     * and onBindViewHolder toggles their visibility according to the frequency.
     */
    private class teamAttendanceItem extends RecyclerView.ViewHolder {


        TextView user_name, start_time, end_time, m_txv, total_time_spent, present, absent, half_day, txv_new, target,
                heading_qty, heading_price, heading_cost, emp_code,
                leave_day, holiday;
        LinearLayout heading_layout, overwrite, user_lyt, overwrite_txv_lyt, month_lyt;
        ImageView call;
        CircularImageView listitem_circularimage;
        RelativeLayout day_lyt;

        /**
         * Looks up each view once by id so that later binds reuse the references.
         */
        public teamAttendanceItem(View itemView) {
            super(itemView);

            user_name = itemView.findViewById(R.id.user_name);
            start_time = itemView.findViewById(R.id.start_time);
            end_time = itemView.findViewById(R.id.end_time);
            m_txv = itemView.findViewById(R.id.m_txv);
            total_time_spent = itemView.findViewById(R.id.total_time_spent);
            present = itemView.findViewById(R.id.present);
            absent = itemView.findViewById(R.id.absent);
            half_day = itemView.findViewById(R.id.half_day);
            txv_new = itemView.findViewById(R.id.txv_new);
            target = itemView.findViewById(R.id.target);
            emp_code = itemView.findViewById(R.id.emp_code);
            call = itemView.findViewById(R.id.call);
            heading_layout = itemView.findViewById(R.id.heading_layout);
            overwrite = itemView.findViewById(R.id.overwrite);
            user_lyt = itemView.findViewById(R.id.user_lyt);
            overwrite_txv_lyt = itemView.findViewById(R.id.overwrite_txv_lyt);
            heading_qty = itemView.findViewById(R.id.heading_qty);
            heading_price = itemView.findViewById(R.id.heading_price);
            heading_cost = itemView.findViewById(R.id.heading_cost);
            listitem_circularimage = itemView.findViewById(R.id.listitem_circularimage);
            day_lyt = itemView.findViewById(R.id.day_lyt);
            month_lyt = itemView.findViewById(R.id.month_lyt);
            leave_day = itemView.findViewById(R.id.leave_day);
            holiday = itemView.findViewById(R.id.holiday);

        }

    }
}
