package com.renroza.salesdiary.retailer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.asset.PartnerList;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.beatorders.BeatActivityTypeDB;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatschedule.NewBeatScheduleRetailersList;
import com.renroza.salesdiary.beatschedule.RetailerAdapter;
import com.renroza.salesdiary.homedashboard.ReportsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.LogHandledExecption;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class ConfigurableRetailerActionsFragment extends BaseFragment{

    Bundle mainbundle;
    private LinearLayout set_reminder_layout;
    LinearLayout retailerActionSequenceLayout;
    LinearLayout not_availalbe_layout;
    CheckBox chk_set_reminder;
    int beatplanid;
    int beatscheduleid;
    String checkin_mid;
    int retailer_id;
    private boolean isCheckedIn;
    List<OEDataRow> apis;
    HashMap<String, List<OEDataRow>> dataMap;
    boolean unscheduled_visit;

    RadioGroup virtualCallTypeRadioGroup;
    RadioButton virtual_call_answered, virtual_call_not_answered;
    private TextView virtual_call_duration;
    private TextView virtual_call_status;
    private long call_start_time;
    private long call_end_time;
    private long last_updated_time;
    private Button closeButton;
    String selectedVCAction;
    String selectedMode;
    String actionType;
    boolean isVirtualCall;

    int activeVisitID;

    BroadcastReceiver callProgressReceiver;

    /**
     * Returns true as soon as any configured api type has no report rows for this retailer.
     * Otherwise dataMap ends up holding, per api name, that retailer's rows. An empty apis list or
     * any exception gives false; an early return or exception can leave dataMap partly filled.
     */
    private boolean checkSyncRequired() {
        try {
            ReportsDB db = new ReportsDB(mContext);
            dataMap = new HashMap<>();
            for (in.renroza.base.orm.OEDataRow row : apis) {
                // Rows come newest first by create_time, so index 0 of each list is the latest
                // report of that type.
                List<OEDataRow> dataRows = db.selectRaw("type = '" + row.getString("api") + "' and res_id = "+retailer_id, " Order by create_time desc");
                if(dataRows.size() == 0){
                    return true;
                }
                dataMap.put(row.getString("api"), dataRows);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The return_from check runs first and on its own; after it, exactly one of the branches below
     * handles navigation, tested in this order: asset partner list, notification, trax, then the
     * default.
     */
    private void navigateOnBackPress() {
        if(mainbundle.containsKey("return_from")){
            scope.main().setOnBackPressed(null, null);
        }

        if(mainbundle.containsKey("called_from_asset_partner_list")) {
            // 1 = pop back stack inclusive
            scope.main().getSupportFragmentManager().popBackStackImmediate(null, 1);
            scope.main().startChildFragment(new PartnerList(), mainbundle, false);
        }
        else if(mainbundle.containsKey("called_from_notification")) {
            scope.main().startHomeFragment();
        }
        else if(mainbundle.containsKey("called_from_trax")) {
            new AppScope(mContext).main().startChildFragment(new NewBeatScheduleRetailersList(), mainbundle, true);
        }
        else {
            // With nothing on the back stack there is no previous screen to return to, so the home
            // fragment is opened instead.
            if (scope.main().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                scope.main().setOnBackPressed(null, null);
                scope.main().onBackPressed();
            } else {
                scope.main().startHomeFragment();
            }
        }
    }

    /**
     * A null or empty mobile only shows a toast and sends nothing. With no otp field on the row, a
     * new OTP is requested straight away; otherwise the user chooses between reusing the old OTP
     * and generating a new one.
     */
    public static void startOTPVerification(final Context mContext, final OEDataRow retailerRow){
        if(retailerRow.getString("mobile") != null && !retailerRow.getString("mobile").equalsIgnoreCase("")) {
            if(!retailerRow.hasField("otp")){
                otpAsyncCall(mContext, retailerRow);
            }
            else {
                BaseFragment.ShowAlertDialog(mContext, "OTP already sent!", "Do you want to proceed with same OTP or Generate new OTP", "New OTP", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog oeAlertDialog) {
                        otpAsyncCall(mContext, retailerRow);
                        oeAlertDialog.dismissWithAnimation();
                    }
                }, "Old OTP", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog oeAlertDialog) {
                        RetailerAdapter.showVerificationPopup(mContext, retailerRow);
                        oeAlertDialog.dismissWithAnimation();
                    }
                });
            }
        }else
            Toast.makeText(mContext, "Kindly Update the Retailer with Valid Mobile Number", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the server for a new OTP for the row's mobile, then opens the verification popup.
     * Errors in the request are only printed, so the background step returns null either way.
     */
    public static void otpAsyncCall(final Context mContext, final OEDataRow retailerRow) {
        BaseFragment.PerformAsyncTask(mContext, "Generating OTP . . .", new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    RetailerDB retailerDB = new RetailerDB(mContext);
                    OdooSyncResponse resp = new OdooSyncResponse();
                    JSONObject object = new JSONObject();
                    object.put("mobile", retailerRow.getString("mobile"));
                    object.put("type", "Outlet Verify OTP");
                    resp = retailerDB.callMethod("generateCustomOTP", object, resp);
                    OEValues values = new OEValues();
                    values.put("otp", resp.get().result.getString("otp"));
                    // The OTP is also written into the in-memory row because the popup is given
                    // this same row object rather than a reloaded one.
                    retailerRow.put("otp", resp.get().result.getString("otp"));
                    retailerDB.update(values, retailerRow.getInt("id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                RetailerAdapter.showVerificationPopup(mContext, retailerRow);
                return null;
            }
        });
    }

    /**
     * The listener for this number is started before the receiver that reacts to its broadcasts is
     * set.
     */
    private void startPhoneCallListener(String phoneNumber) {

        VirtualCallListener.startCallListening(phoneNumber);

        receiveCallBroadcast();
    }

    private void receiveCallBroadcast() {

        // The receiver is kept in callProgressReceiver as well as being handed to
        // VirtualCallListener.
        VirtualCallListener.setReceiver(callProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equalsIgnoreCase(VirtualCallListener.callStartedIntent)){
                    virtual_call_duration.setVisibility(View.VISIBLE);
                    virtual_call_status.setText("Call Status : "+VirtualCallListener.call_state);
                    virtual_call_duration.setText("Duration : 1 Secs");
                    // Only the first start broadcast sets call_start_time, so a repeated start
                    // does not reset the base that the duration is counted from.
                    if(call_start_time == 0)call_start_time = VirtualCallListener.call_start_time;
                    // A call still "not started" is treated as not answered: the not-available
                    // layout is shown and the action sequence is hidden.
                    if(VirtualCallListener.call_state.equalsIgnoreCase("not started")){
                        not_availalbe_layout.setVisibility(View.VISIBLE);
                        retailerActionSequenceLayout.setVisibility(View.GONE);
                        closeButton.setText("End Call");
                        virtual_call_not_answered.setChecked(true);
                    }
                    else{
                        not_availalbe_layout.setVisibility(View.GONE);
                        retailerActionSequenceLayout.setVisibility(View.VISIBLE);
                        closeButton.setText(selectedVCAction + " In Progress");
                        virtualCallTypeRadioGroup.setVisibility(View.VISIBLE);
                        // An answered call sets actionType to "Completed"; this value goes into
                        // the saved temp_config snapshot.
                        actionType = "Completed";
                        virtual_call_answered.setChecked(true);
                    }
                    isVirtualCall = true;
                    refreshLayout();
                }
                else if(intent.getAction().equalsIgnoreCase(VirtualCallListener.callEndedIntent)){
                    virtual_call_status.setText("Call Status : "+VirtualCallListener.call_state);
                    call_end_time = VirtualCallListener.call_end_time;
                    closeButton.setText("End "+selectedVCAction);
                    set_reminder_layout.setVisibility(View.VISIBLE);
                    if(chk_set_reminder.isChecked()){
                        set_reminder_layout.setVisibility(View.VISIBLE);
                    }else{
                        set_reminder_layout.setVisibility(View.GONE);
                    }
                }
                else if(intent.getAction().equalsIgnoreCase(VirtualCallListener.callProgressIntent)){
                    try{
                        // Progress ticks are ignored until a start time is known and once the call
                        // state is "ended", so the shown duration stops at call end.
                        if(call_start_time!=0 && !VirtualCallListener.call_state.equalsIgnoreCase("ended")){
                            try{
                                virtual_call_duration.setText("Duration : "+OEDate.getInterval(call_start_time));
                                long cur_time = new Date().getTime();
                                // Persist the in-progress call state at most every 10 seconds
                                if(OEDate.getIntervalInSecs(last_updated_time, cur_time) > 10){
                                    // call_end_time here is the current time, so if the call is
                                    // interrupted the stored snapshot covers the call up to its
                                    // last save. last_updated_time starts at 0, so the first
                                    // progress tick after the start always saves.
                                    JSONObject object = new JSONObject();
                                    object.put("actionType", actionType);
                                    object.put("selectedVCAction", selectedVCAction);
                                    object.put("selectedMode", selectedMode);
                                    object.put("call_start_time", call_start_time);
                                    object.put("call_end_time", new Date().getTime());
                                    OEValues values = new OEValues();
                                    values.put("temp_config", object.toString());
                                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
                                    // The beat order row is marked UN_SYNCED so the snapshot is
                                    // picked up by the next upload.
                                    beatOrdersDB.updateWithMID(values, checkin_mid, OEDatabase.SYNC_STATUS.UN_SYNCED);
                                    last_updated_time = new Date().getTime();
                                }
                            }catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a popup to reject the retailer's verification, with reasons taken from beat activity
     * types of kind 'Retailer Rejection'. A comment is required. On OK the retailer is marked
     * unverified, checked out if checked in, synced to the server, and the screen navigates back.
     */
    private void showRejectReasonPopup(final Context context, final OEDataRow retailerRow){
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.suspend_reason_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        TextView cancelButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnReason);

        List<SpinnerObject> reasonList = new ArrayList<SpinnerObject>();
        try {
            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(context);
            for (in.renroza.base.orm.OEDataRow row : beatActivityTypeDB.selectRaw("action_type = 'Retailer Rejection'")) {
                reasonList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, reasonList);
        spnReason.setAdapter(reasonAdapter);

        final TextView assetName = (TextView) popupView.findViewById(R.id.asset_name);
        final TextView tvComment = (TextView) popupView.findViewById(R.id.tvComment);
        assetName.setText("Reject "+retailerRow.getString("name")+" verification");

        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface reg = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        assetName.setTypeface(bold);
        tvComment.setTypeface(reg);
        okButton.setTypeface(bold);
        cancelButton.setTypeface(bold);


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(tvComment.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(context, "Kindly enter reason for Rejection", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    OEValues retailerValues = new OEValues();
                    retailerValues.put("is_verified", false);
                    // Both branches write the same final_verification, reject_type and
                    // reject_reason. This one keeps the other keys already stored in the existing
                    // JSON.
                    if(retailerRow.hasField("verification_json")){
                        try {
                            JSONObject verificationJSON = retailerRow.getJSON("verification_json");
                            JSONObject final_verification = new JSONObject();
                            final_verification.put("by", OEUser.current(mContext).getUserId());
                            final_verification.put("date", OEDate.getLocalDay());
                            final_verification.put("verified", false);

                            verificationJSON.put("final_verification", final_verification);
                            // With no reason selected this call throws. The exception is caught
                            // just below, so the update still writes is_verified false but leaves
                            // out verification_json.
                            verificationJSON.put("reject_type", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                            verificationJSON.put("reject_reason", tvComment.getText().toString());
                            retailerValues.put("verification_json", verificationJSON);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            JSONObject verificationJSON = new JSONObject();
                            JSONObject final_verification = new JSONObject();
                            final_verification.put("by", OEUser.current(mContext).getUserId());
                            final_verification.put("date", OEDate.getLocalDay());
                            final_verification.put("verified", false);

                            verificationJSON.put("final_verification", final_verification);
                            verificationJSON.put("reject_type", ((SpinnerObject) spnReason.getSelectedItem()).getId());
                            verificationJSON.put("reject_reason", tvComment.getText().toString());
                            retailerValues.put("verification_json", verificationJSON);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    RetailerDB retailerDB = new RetailerDB(context);
                    retailerDB.update(retailerValues, retailerRow.getInt("id"));

                    // Checkout runs before the server sync starts, so the sync sees the visit
                    // already closed.
                    if(isCheckedIn){
                        retailerCheckOut(false, false);
                    }
                    BaseFragment.PerformAsyncTask(context, "Rejecting "+retailerRow.getString("name")+" verification..", new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                RetailerService.PerformSingleRetailerSync(context, retailerRow.getInt("id"), false);
                            }catch (Exception e){
                                // Any sync failure is replaced by a fixed message that the async
                                // helper can show to the user.
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AppScope scope = new AppScope(context);
                            // Clears the dim that was applied to the main frame when the popup
                            // opened.
                            scope.main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            navigateOnBackPress();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        // Dismissing the popup any other way, such as back or a touch outside it, also clears the
        // dim.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        AppScope scope = new AppScope(context);
        // Foreground alpha ranges from 0 to 255, so 220 dims the main frame to about 86% opacity
        // behind the popup.
        scope.main().mainframe.getForeground().setAlpha(220);
        // Showing the popup is posted to the drawer layout so it runs once that view is attached
        // and can anchor a popup window.
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    /**
     * Builds a popup to suspend the retailer, with reasons taken from beat activity types of kind
     * 'Retailer Suspend'. A null row only shows an alert. On OK a suspend activity is recorded,
     * the retailer status becomes Suspended, the retailer is checked out if checked in, and data
     * is uploaded before the screen navigates back.
     */
    private void showSuspendReasonPopup(final Context context, final OEDataRow retailerRow){
        if(retailerRow == null){
            BaseFragment.ShowAlertDialog(context, "Asset Unavailable", "This Asset is No Longer Available, Please Do Master Data Sync And Try Again");
            return;
        }
        LayoutInflater layoutInflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.suspend_reason_popup, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView okButton = (TextView) popupView.findViewById(R.id.okNumButton);
        TextView cancelButton = (TextView) popupView.findViewById(R.id.cancelNumButton);
        final ModifiedSearchableSpinner spnReason = (ModifiedSearchableSpinner) popupView.findViewById(R.id.spnReason);

        List<SpinnerObject> reasonList = new ArrayList<SpinnerObject>();
        try {
            BeatActivityTypeDB beatActivityTypeDB = new BeatActivityTypeDB(context);
            for (in.renroza.base.orm.OEDataRow row : beatActivityTypeDB.selectRaw("action_type = 'Retailer Suspend'")) {
                reasonList.add(new SpinnerObject(row.getInt("id"), row.getString("name")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ArrayAdapter<SpinnerObject> reasonAdapter = new ArrayAdapter<SpinnerObject>(context, R.layout.spinner_item_newui, reasonList);
        spnReason.setAdapter(reasonAdapter);

        final TextView assetName = (TextView) popupView.findViewById(R.id.asset_name);
        final TextView tvComment = (TextView) popupView.findViewById(R.id.tvComment);
        assetName.setText("Suspend "+retailerRow.getString("name"));

        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-SemiBold.ttf");
        Typeface reg = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(context.getAssets(),
                "fonts/OpenSans-Bold.ttf");

        assetName.setTypeface(bold);
        tvComment.setTypeface(reg);
        okButton.setTypeface(bold);
        cancelButton.setTypeface(bold);


        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if(tvComment.getText().toString().equalsIgnoreCase("")){
                        Toast.makeText(context, "Kindly enter reason for suspending", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BeatOrdersDB beatOrdersDB = new BeatOrdersDB(context);
                    // Passes the selected reason's value, not its id as the rejection path does,
                    // along with the current visit's plan, schedule and active visit ids.
                    beatOrdersDB.CreateBeatActivity(((SpinnerObject) spnReason.getSelectedItem()).getValue(),
                            retailer_id, beatplanid, beatscheduleid, "Retailer Suspend", 0, null,
                            null, tvComment.getText().toString(), unscheduled_visit, activeVisitID);

                    OEValues retailerValues = new OEValues();
                    retailerValues.put("status", "Suspended");
                    RetailerDB retailerDB = new RetailerDB(context);
                    retailerDB.update(retailerValues, retailerRow.getInt("id"));

                    if(isCheckedIn){
                        retailerCheckOut(false, false);
                    }
                    BaseFragment.PerformAsyncTask(context, "Suspending "+retailerRow.getString("name"), new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            try {
                                // Beat activities are uploaded before the retailer sync, so the
                                // suspend activity reaches the server ahead of the retailer's new
                                // status.
                                BeatOrdersService.PerformUpload(context);
                                RetailerService.PerformSingleRetailerSync(context, retailerRow.getInt("id"), false);
                            }catch (Exception e){
                                throw new LogHandledExecption("Error Occured While Accessing Server, Please Contact Support team.");
                            }
                            return null;
                        }
                    }, new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            AppScope scope = new AppScope(context);
                            scope.main().mainframe.getForeground().setAlpha(0);
                            popupWindow.dismiss();
                            navigateOnBackPress();
                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Any failure while saving, including an empty reason list, ends here and only
                    // shows the toast; the popup stays open.
                    e.printStackTrace();
                    Toast.makeText(context, "Enter valid Target", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppScope scope = new AppScope(context);
                scope.main().mainframe.getForeground().setAlpha(0);
            }
        });
        AppScope scope = new AppScope(context);
        scope.main().mainframe.getForeground().setAlpha(220);
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(context).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
}
