/*
 * Shows account-state dialogs over MainActivity in answer to app broadcasts: subscription expiry,
 * license expiry or disabled user, duplicate login, admin logout, and an attendance reminder.
 * InitializeReciever must run first, because every dialog and database call uses the stored
 * activity instead of the receiver's context. Actions match ignoring case. Each logout-type dialog
 * cannot be cancelled, and its button wipes local data through ServerStatusCheck.DeleteAllData and
 * then finishes the activity.
 */
package com.renroza.salesdiary.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.homepage.ServerStatusCheck;
import com.renroza.salesdiary.hrattendance.HrAttendanceDB;
import com.renroza.salesdiary.hrleaves.HrLeaveDB;
import com.renroza.salesdiary.master.HrEmployeeDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;

import java.util.List;

public class IntentReciever extends BroadcastReceiver {
    /**
     * Both static fields hold the same activity and keep it until InitializeReciever is called
     * again.
     */
    private static Context mContext;
    private static MainActivity maintActivity;

    public static void InitializeReciever(MainActivity activity){
        mContext = activity;
        maintActivity = activity;
    }

    public static boolean isRecieverInitialized(){
        return  mContext!=null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Fallback support text appended to the logout message when the application record gives
        // no usable contact.
        String support_contact = "or +10000000000";
        if(intent.getAction().equalsIgnoreCase("com.renroza.salesdiary.BALANCE_LOW")) {
            try {
                // Dialogs need an activity window, so mContext is used here rather than the
                // broadcast's context.
                new SweetAlertDialog(mContext,SweetAlertDialog.ERROR_TYPE )
                        .setTitleText("Subscription Expired !!")
                        .setContentText("Kindly reach out to your IT Admin or the support team.")
                        .setConfirmText("Close")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                maintActivity.finish();
                                }
                        })
                        .show();
            }catch (Exception e){
                e.printStackTrace();
                // If the dialog cannot be shown, a toast on the receiver's context replaces it,
                // and the activity is still finished.
                Toast.makeText(context,"Account balance low! unable to make payment!!", Toast.LENGTH_LONG).show();
                maintActivity.finish();
            }
        }
        else if(intent.getAction().equalsIgnoreCase("com.renroza.salesdiary.LICENSE_EXPIRED") || intent.getAction().equalsIgnoreCase("com.renroza.salesdiary.USER_DISABLED")) {

            try {
                ApplicationDB applicationDB = new ApplicationDB(mContext);
                // Only the first ApplicationDB row is read. An empty or "false" value, or any read
                // failure, keeps the fallback text.
                support_contact = ((applicationDB.select().get(0)).getString("support_contact"));
                if (support_contact.equalsIgnoreCase("") || support_contact.equalsIgnoreCase("false")) {
                    support_contact = "or +10000000000";
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            String message = "";
            try{
                // The reason extra, when present, becomes a "Reason : ..." line placed before the
                // contact sentence.
                if (intent.hasExtra("message")) {
                    message = "Reason : " + intent.getExtras().getString("message")+"\n";
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Logged Out!")
                    .setContentText("This account has been logged out from backend. \n"+message+"Contact your IT team or reach out to support@helpdesk.example "+support_contact)
                    .setConfirmText("Ok")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // Local data is removed first, and only then does the activity close.
                            ServerStatusCheck.DeleteAllData(mContext, true);
                            maintActivity.finish();
                        }
                    })
                    .show();
            // Set after show, it blocks back-button and outside-touch dismissal, leaving the
            // confirm button as the only way out.
            pDialog.setCancelable(false);
        } else if (intent.getAction().equalsIgnoreCase("com.renroza.salesdiary.MARK_ATTENDANCE") && ModulesConfig.IsInstalled("feature_mark_attendance",mContext)) {
            try{
                HrEmployeeDB hrEmployeeDB = new HrEmployeeDB(mContext);
                // Finds the current user's employee row by user_id. If none exists, get(0) throws
                // and the branch ends silently in the catch.
                List<OEDataRow> hr_users = hrEmployeeDB.select("user_id = ? ",new String[]{""+OEUser.current(mContext).getUserId()});
                int employee_id = hr_users.get(0).getInt("id");


                HrAttendanceDB hrAttendanceDB = new HrAttendanceDB(mContext);
                // Compares the SQLite strftime Y-m-d date part of check_in with OEDate.getDay(),
                // so a row matches only when getDay returns that same form.
                List<OEDataRow> AttendanceData = hrAttendanceDB.select(" employee_id = ? AND  strftime('%Y-%m-%d',check_in)   = ? ", new String[]{""+employee_id,""+OEDate.getDay()});

                HrLeaveDB hrLeaveDB = new HrLeaveDB(mContext);
                // Cancelled leaves are excluded, and only a leave whose start date is today
                // counts; one that began earlier does not match.
                List<OEDataRow> LeaveData = hrLeaveDB.select(" employee_id = ? AND state != 'cancel' AND  strftime('%Y-%m-%d',date_from)   = ? ", new String[]{""+employee_id,""+OEDate.getDay()});

                // Ask for attendance only when neither attendance nor leave is recorded for today
                if(AttendanceData.size() == 0){
                    if(LeaveData.size() == 0){
                        HrAttendanceDB.showBeatMarkAttendancePopup(mContext);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (intent.getAction().equalsIgnoreCase("com.renroza.salesdiary.DUPLICATE_LOGIN")) {
            SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Oops!")
                    .setContentText("Another user is Logged in !!!")
                    .setConfirmText("Ok")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            // Same wipe-then-finish path as the license branch.
                            ServerStatusCheck.DeleteAllData(mContext, true);
                            maintActivity.finish();
                        }
                    })
                    .show();
            pDialog.setCancelable(false);
        }
        else if (intent.getAction().equalsIgnoreCase("com.renroza.salesdiary.ADMIN_LOGOUT")) {
            // Same flow as DUPLICATE_LOGIN, with a different message.
            SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
            pDialog.setTitleText("Oops!")
                    .setContentText("Logged out by Admin !!!")
                    .setConfirmText("Ok")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                            ServerStatusCheck.DeleteAllData(mContext, true);
                            maintActivity.finish();
                        }
                    })
                    .show();
            pDialog.setCancelable(false);
        }
    }

}
