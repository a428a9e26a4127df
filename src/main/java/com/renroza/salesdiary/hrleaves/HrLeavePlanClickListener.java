/*
 * Decides what a tap on a leave-plan row opens, based on the tapped leave row (or null for an
 * empty day), the day's position relative to today, and the logged-in user's employee record. Own
 * pending leaves open for editing. Another employee's leave opens a small popup that can offer a
 * new request and a state-dependent view. Past days are view-only unless a feature module is
 * installed. New requests are blocked when attendance is already recorded for that day. Queries go
 * to the local employee, leave and attendance tables, and outcomes are shown through
 * HrLeavePlanPopUp or an alert dialog.
 */
package com.renroza.salesdiary.hrleaves;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.HrEmployeeDB;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * All values are fixed at construction, so a listener reflects the row as it was when bound.
 */
public class HrLeavePlanClickListener implements View.OnClickListener {
    private final OEDataRow clickedData;
    Context mContext;
    private final String selectedDay;

    int member_id;
    private boolean editLeave;
    private boolean leaveRequest;
    public HrLeavePlanClickListener(Context context, boolean editLeave, boolean leaveRequest, int member_id,
                                    OEDataRow clickedData, String selectedDay) {
        this.clickedData = clickedData;
        this.selectedDay = selectedDay;
        this.mContext = context;
        this.member_id = member_id;
        this.editLeave = editLeave;
        this.leaveRequest = leaveRequest;
    }

    @Override
    public void onClick(View v) {

        try {
            SimpleDateFormat WorkDateFormat = new SimpleDateFormat();
            WorkDateFormat.applyPattern(OEDate.androidDayFormat);
            // Both dates are parsed with the same day pattern. Equal getTime values therefore mean
            // the same calendar day, and before/after compare whole days.
            Date selectedDate = WorkDateFormat.parse(selectedDay);
            Date today = WorkDateFormat.parse(OEDate.getDay());

            // Get Employee Record
            int userId = OEUser.current(mContext).getUserId();
            // The first employee whose user_id matches the logged-in user is taken as the acting
            // employee. With none found, every tap only shows the "not found" alert.
            List<OEDataRow> list_employee = new HrEmployeeDB(mContext).select("user_id = ? ", new String[]{ userId + ""});
            if(list_employee.size()>0) {
                // Employee Record Found
                int login_employee_id = list_employee.get(0).getInt("id");

                // Today and future days with a validated leave are resolved here and return early.
                // Every other case falls through to the past-date check below.
                if (selectedDate.getTime() == today.getTime()
                        || selectedDate.after(today)) {
                    // Approved leave on today/upcoming date
                    if (clickedData != null && clickedData.getString("state").equalsIgnoreCase("validate")) {
                        // A validated leave of another employee. The request option is offered
                        // only when the user has no confirm or validate leave starting on that
                        // day.
                        if (clickedData.hasField("employee_id") && (login_employee_id != clickedData.getM2ORecord("employee_id").getID())
                                && clickedData.hasField("state") && clickedData.getString("state").equalsIgnoreCase("validate")) {
                            // Other User's clicked
                            if (new HrLeaveDB(mContext).selectRaw("state in ('confirm', 'validate') AND strftime('%Y-%m-%d', `date_from`) = '" + selectedDay + "' and employee_id = " + login_employee_id).size() > 0) {
                                // Own leave already exists for the day: hide the request option
                                ShowClickedPopUp(clickedData, false, true);
                            } else {
                                ShowClickedPopUp(clickedData, true, true);
                            }
                            return;
                        } else if (clickedData.hasField("state") && clickedData.getString("state").equalsIgnoreCase("validate")) {
                            // User clicked his/her own leave
                            HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData,"View");
                            return;
                        }
                        // Reached when the validated row fails both branch conditions above, so
                        // the tap shows an alert instead.
                        BaseFragment.ShowAlertDialog(mContext, "Cannot Edit ", "Can Not Create/Edit Leave Request Past Date!!");
                        return;
                    }
                }
                // Without the past-approval feature, past days allow viewing an existing leave and
                // nothing else.
                if(selectedDate.before(today) && !ModulesConfig.IsInstalled("feature_allow_past_leave_approval",mContext)){
                    if (clickedData != null) {
                        HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData,"View");
                    } else {
                        BaseFragment.ShowAlertDialog(mContext, "Cannot Edit ", "Can Not Create/Edit Leave Request Past Date!!");
                    }
                } else {
                    if (clickedData != null) {
                        // Leave Already applied for the day
                        if ((clickedData.getM2ORecord("employee_id").getID() ==  login_employee_id)) {
                            // Logged user Clicked his own leave
                            if(clickedData.getString("state").equalsIgnoreCase("confirm")){
                                // Own leaves: confirm opens for editing and cancel opens for
                                // viewing. Any other state, such as validate on a past day, only
                                // warns.
                                HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "Edit");
                            }else if(clickedData.getString("state").equalsIgnoreCase("cancel")){
                                HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "View");
                            }else {
                                BaseFragment.ShowAlertDialog(mContext, "Warning", "Cannot Edit Leave");
                            }

                        } else {

                            // When the user has their own confirm or validate leave starting that
                            // day, another employee's leave opens directly in Approve mode.
                            List<OEDataRow> allowed_user_data = new HrLeaveDB(mContext).selectRaw("state in ('confirm', 'validate') AND strftime('%Y-%m-%d', `date_from`) = '" + selectedDay + "' and employee_id = " + login_employee_id);

                            if (allowed_user_data.size() > 0) {
                                HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "Approve");
                            }else {
                                // Looks for the user's check-in between the server start and end
                                // of the selected day. If one exists, the popup hides the request
                                // option and keeps only view.
                                List<OEDataRow> atddata = new HrAttendanceDB(mContext).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{login_employee_id + "", OEDate.getTodayServerStartDate(selectedDay) + "", OEDate.getTodayServerEndDate(selectedDay) + ""});
                                if (atddata.size() > 0) {
                                    ShowClickedPopUp(clickedData, false, true);
                                } else {
                                    ShowClickedPopUp(clickedData, true, true);
                                }
                            }

                        }
                    } else {
                        // Tap on an empty day: the same attendance window decides between a
                        // warning and the new-request form.
                        List<OEDataRow> atddata = new HrAttendanceDB(mContext).select(" employee_id = ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  >= ? AND strftime('%Y-%m-%d %H:%M:%S',check_in)  <= ? ", new String[]{login_employee_id + "", OEDate.getTodayServerStartDate(selectedDay) + "", OEDate.getTodayServerEndDate(selectedDay) + ""});
                        if (atddata.size() > 0) {
                            BaseFragment.ShowAlertDialog(mContext, "Warning", "Cannot Mark Leave Since Attendance already marked");
                        } else {
                            HrLeavePlanPopUp.LeaveRequest(mContext, member_id, selectedDay);
                        }
                    }
                }
            }else {
                BaseFragment.ShowAlertDialog(mContext, "Employee Record Not Found", "Please Contact Administrator!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
             // Any failure, including date parsing or a missing field, ends in this single generic
             // alert.
             BaseFragment.ShowAlertDialog(mContext, "Cannot Edit", "Insufficient Permission or Invalid Data!!");
        }


    }

    /**
     * Builds a full-width popup with up to two options and a cancel button, centred on the main
     * drawer layout. The view option reads clickedData's state, so it must not be enabled with a
     * null row. Every shown caller passes a non-null row.
     */
    private void ShowClickedPopUp(final OEDataRow clickedData, boolean displayRequestOption, boolean displayViewOption) {
        LayoutInflater profilemenuInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = profilemenuInflater.inflate(R.layout.hr_leave_plan_popup, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        TextView selectedbeat = (TextView) popupView.findViewById(R.id.monthly_popup_selected_beat);

        LinearLayout ll_leave = (LinearLayout) popupView.findViewById(R.id.monthly_popup_leave_request);

        LinearLayout ll_view = (LinearLayout) popupView.findViewById(R.id.monthly_popup_view);

        if (clickedData != null) {
            // Title is the leave's name text, left unchanged for a null row.
            selectedbeat.setText(clickedData.getString("name"));
        }

        if (displayRequestOption) {
            ll_leave.setVisibility(View.VISIBLE);
            // The popup is dismissed before the request form opens, which also restores the dimmed
            // foreground.
            ll_leave.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    popupWindow.dismiss();
                    HrLeavePlanPopUp.LeaveRequest(mContext, member_id, selectedDay);
                }
            });
        } else {
            ll_leave.setVisibility(View.GONE);
        }

        if (displayViewOption) {
            ll_view.setVisibility(View.VISIBLE);
            ll_view.setOnClickListener(new SingleClickListener() {
                @Override
                public void onClicked(View v) throws Exception {
                    popupWindow.dismiss();
                    // Maps state to the popup mode: confirm opens Approve, validate opens Cancel,
                    // and refuse or cancel open Reapprove. Comparisons ignore case, so "Refuse"
                    // also matches a stored "refuse".
                    if(clickedData.getString("state").equalsIgnoreCase("confirm")){
                        HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "Approve");
                    }else if(clickedData.getString("state").equalsIgnoreCase("validate")) {
                        HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "Cancel");
                    }else if(clickedData.getString("state").equalsIgnoreCase("Refuse")){
                        HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "Reapprove");
                    }else if(clickedData.getString("state").equalsIgnoreCase("cancel")){
                        HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData, "Reapprove");
                    }else {
                        HrLeavePlanPopUp.ShowLeavePopUp(mContext, clickedData,"View");
                    }
                }
            });
        } else {
            ll_view.setVisibility(View.GONE);
        }

        Button cancelButton = (Button) popupView.findViewById(R.id.monthly_popup_cancelButton);
        cancelButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View v) {
                popupWindow.dismiss();
            }
        });

        // Dismissing by any path clears the dimming that is applied just before showing.
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Focusable so the popup takes touches and the back key, and can be dismissed.
        popupWindow.setFocusable(true);
        // Darkens the main frame's foreground while the popup is open; onDismiss resets it to 0.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout,
                Gravity.CENTER, 0, 0);
    }

}
