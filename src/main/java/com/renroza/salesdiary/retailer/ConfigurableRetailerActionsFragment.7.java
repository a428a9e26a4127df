package com.renroza.salesdiary.retailer;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.beatplan.BeatPlanRetailerDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Retailer visit screen: checks in at an outlet, tracks the mandatory actions done during the
 * visit and closes the open check-in with duration, remarks and status.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    private OEDataRow retailerRow;
    int beatplanid,retailer_id,territory_id;
    private long call_start_time, call_end_time;
    private boolean isCheckedIn;
    private OEDataRow mandatoryActionStatusRow;
    /**
     * Static, so it is shared by every instance of this fragment. It is emptied after the first
     * check-in row is closed during checkout.
     */
    private static HashMap<String, Boolean> mandatoryActionsStatusMap = new HashMap<>();
    List<Boolean> mandatoryChecks;
    Bundle mainbundle;
    double partner_latitude;
    double partner_longitude;
    int beatscheduleid;
    boolean unscheduled_visit, onBackPressed, proceedToNext, isVirtualCall;
    String checkoutStatus, actionType;
    String virtualCallErrorOverride, callMode, selectedVCAction;

    /**
     * Returns true only when the check-in was closed directly. It returns false whenever an
     * end-meeting popup or a confirmation alert takes over the checkout.
     */
    private boolean retailerCheckOut(boolean isManualCheckout, boolean refresh) {

        boolean needConfirm = true;

        if (ModulesConfig.IsInstalled("feature_configurable_retailer_action",mContext)){

            updateActionsComplete(checkActionsComplete(mContext,retailer_id,isVirtualCall));

            mandatoryChecks = new ArrayList<>();
            // Holds a single flag. confirmRetailerCheckOut reads it whenever the status map is
            // non-empty, so it is set before any checkout path runs.
            mandatoryChecks.add(mandatoryActionStatusRow.getBoolean("totalMandatoryCheck"));

            String checkOutErrorMsg = "";

            if(!mandatoryActionStatusRow.getString("errorMsg").equalsIgnoreCase("")){
                checkOutErrorMsg = "Complete all " + "mandatory actions to check out from retailer successfully.";
            }

            // Checkout counts as incomplete only if the check-in feature is on, a mandatory check
            // failed and an error message exists. Otherwise it falls through to a complete
            // checkout.
            if(ModulesConfig.IsInstalled("feature_retailer_checkin",mContext) && mandatoryChecks.contains(false) && !checkOutErrorMsg.equalsIgnoreCase("")){

                // A checkout that is not manual closes as Incomplete without asking the user.
                if (!isManualCheckout){

                    isCheckedIn = false;
                    checkoutStatus = "Incomplete";

                    if(!ModulesConfig.IsInstalled("module_visits",mContext))
                        confirmRetailerCheckOut(refresh);
                    else {
                        try {
                            showEndMeetingPopup(mContext, refresh, checkOutErrorMsg,false);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        needConfirm = false;

                    }
                }
                else {

                    if(!ModulesConfig.IsInstalled("module_visits",mContext)) {
                        // "Yes" closes the check-in anyway, then carries out whichever back or
                        // next-retailer move started the checkout.
                        ShowAlertDialog(mContext, "Actions Incomplete!", checkOutErrorMsg.concat("\n\nDo you still want to check out from the retailer?"), "Yes", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                                isCheckedIn = false;
                                checkoutStatus = "Incomplete";
                                confirmRetailerCheckOut(refresh);
                                if(onBackPressed) {
                                    navigateOnBackPress();
                                }

                                if(proceedToNext){
                                    goToNextRetailer();
                                }

                                sweetAlertDialog.dismissWithAnimation();
                            }
                        }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                        // Clears the pending move to the next retailer, so
                                        // declining leaves the user on this outlet.
                                        proceedToNext = false;
                                    }
                                });
                    }
                    else{
                        try {
                            checkoutStatus = "Incomplete";
                            showEndMeetingPopup(mContext, refresh, checkOutErrorMsg,false);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    needConfirm = false;

                }

            }
            else{

                isCheckedIn = false;
                checkoutStatus = "Complete";

                if(!ModulesConfig.IsInstalled("module_visits",mContext))
                    confirmRetailerCheckOut(refresh);
                else {
                    try {
                        showEndMeetingPopup(mContext, refresh, checkOutErrorMsg,false);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    needConfirm = false;
                }
            }
        }
        else{

            isCheckedIn = false;
            checkoutStatus = "Complete";

            if(!ModulesConfig.IsInstalled("module_visits",mContext))
                confirmRetailerCheckOut(refresh);
            else {
                try {
                    showEndMeetingPopup(mContext, refresh, "",false);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                needConfirm = false;
            }
        }

        return needConfirm;
    }

    private void confirmRetailerCheckOut(boolean refresh) {

        try {
            // Closes every check-in of the current salesman that has no end time yet
            String query = "select bo.id,bo.device_time from beat_orders as bo"
                    + " left join beat_activity_type as bat on bat.id = bo.type_id"
                    + " where bo.salesman_id = "
                    + OEUser.current(mContext).getUserId()
                    + " and bat.action_type = 'Check In' and (bo.end_time IS NULL or bo.end_time='null')";
            // Matches every open check-in of the current salesman, not only this retailer. An
            // end_time stored as the text 'null' also counts as open.
            Cursor cursor = db(getActivity()).RawQuery(query);

            if (cursor.moveToFirst()) {
                do {

                    // Column 0 is the beat_orders id, and it is used as the row key below.
                    int beat_schedule_id = cursor.getInt(0);
                    String oldDate = cursor.getString(1);

                    OEDataRow row = new BeatOrdersDB(mContext).select(
                            beat_schedule_id);

                    String elapsedHoursString = "0 Mins";

                    try {
                        String checkInTime = OEDate.convertToLocalDateTime(oldDate) ;
                        String checkOutTime = OEDate.convertToLocalDateTime(OEDate.getDate()) ;

                        // Verified virtual calls measure the recorded call start and end, when
                        // positive, instead of the check-in and device times.
                        if(isVirtualCall && callMode.equalsIgnoreCase("verified")) {
                            if(call_start_time > 0)
                                checkInTime = OEDate.convertToLocalDateTime(OEDate.getDateFromMilis(call_start_time));
                            if(call_end_time > 0)
                                checkOutTime = OEDate.convertToLocalDateTime(OEDate.getDateFromMilis(call_end_time));
                        }

                        SimpleDateFormat format1 = new SimpleDateFormat(
                                OEDate.androidFormat);
                        // Duration is shown in the largest fitting unit. 45 s gives "45 Secs",
                        // 3600 s gives "60 Mins", 5400 s gives "1 Hours", 90 days gives "3Months"
                        // (with no space).
                        int seconds = (int) ((format1.parse(checkOutTime).getTime()
                                - format1.parse(checkInTime).getTime()) / 1000L);
                        int finalmins = seconds / 60;

                        if (seconds <= 60){
                            elapsedHoursString = seconds + " Secs";
                        }
                        else if (finalmins > 60) {
                            int hours = finalmins / 60;
                            if (hours > 24) {
                                int days = hours / 24;
                                if (days > 60)
                                    elapsedHoursString = days / 30
                                            + "Months";
                                else
                                    elapsedHoursString = days + " Days";
                            } else
                                elapsedHoursString = hours + " Hours";
                        } else {
                            elapsedHoursString = finalmins + " Mins";
                        }
                        // virtualCallErrorOverride is appended to, not replaced, so text builds up
                        // across rows in this loop.
                        if(VirtualCallListener.call_state.equalsIgnoreCase("not started") && callMode.equalsIgnoreCase("verified")){
                            virtualCallErrorOverride += "\n"+actionType;
                        }
                        else if(!VirtualCallListener.call_state.equalsIgnoreCase("connected") && callMode.equalsIgnoreCase("verified") && finalmins < 2){
                            if(virtualCallErrorOverride.equalsIgnoreCase("")) {
                                virtualCallErrorOverride = "Call not verified";
                                if(!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase(""))
                                    virtualCallErrorOverride += "\n"+VirtualCallListener.virtualCallErrorOverride+"\n";
                            }
                        }
                        else if(!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase(""))
                            virtualCallErrorOverride = VirtualCallListener.virtualCallErrorOverride+"\n";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    OEValues beatvalue = new OEValues();
                    // end_time is always the device's current time, even when call times were used
                    // for the duration.
                    beatvalue.put("end_time", OEDate.getDate());

                    // A comment_type stored on the row takes precedence over the action chosen in
                    // the fragment.
                    if(row.hasField("comment_type") && !row.getString("comment_type").equalsIgnoreCase(""))
                        selectedVCAction = row.getString("comment_type");

                    String spentTime;

                    if(isVirtualCall){
                        spentTime = virtualCallErrorOverride+"\n"+selectedVCAction+"\nCall Duration : "+elapsedHoursString;
                    }
                    else{
                        spentTime = "Spent "+elapsedHoursString;
                    }

                    String remarks = "";

                    // Lists each unfinished mandatory action in upper case, one per line. "order"
                    // is shown as the configured new-order / no-order labels. HashMap order is not
                    // fixed, so the list order may vary.
                    if(mandatoryActionsStatusMap.size() > 0) {

                        if (mandatoryChecks.contains(false)) {
                            Iterator<Map.Entry<String, Boolean>> iterator = mandatoryActionsStatusMap.entrySet().iterator();

                            remarks = "";
                            while (iterator.hasNext()) {
                                Map.Entry<String, Boolean> entry = iterator.next();
                                String action = entry.getKey();

                                if (!entry.getValue()) {
                                    if (action.equalsIgnoreCase("order")) {
                                        action = LabelConfigModel.SecondaryNewOrder + " / " + LabelConfigModel.SecondaryNoOrder;
                                    }
                                    remarks += action.toUpperCase() + "\n";
                                }

                            }
                        }
                    }

                    if(remarks.equalsIgnoreCase(""))
                        beatvalue.put("comments", spentTime);
                    else
                        beatvalue.put("comments", spentTime+"\nIncomplete Actions : "+remarks);


                    // status "0" marks an incomplete visit and "1" a complete one.
                    if(checkoutStatus.equalsIgnoreCase("incomplete"))
                        beatvalue.put("status", "0");
                    else
                        beatvalue.put("status", "1");

                    // Appends one code per checkout to the weekly indicator of every beat-plan row
                    // of this retailer. A complete physical visit adds "6", an incomplete one "1",
                    // a complete virtual call "2", and an incomplete virtual call adds nothing.
                    // For example, "16" becomes "162" after a complete call.
                    if (ModulesConfig.IsInstalled("feature_visit_indicator_v2",mContext)) {

                        List<OEDataRow> rows = new BeatPlanRetailerDB(mContext).selectRaw("retailer_id = "+retailer_id);
                        for (OEDataRow row_res : rows){
                            if (row_res.hasField("weekly_indicator")){
                                String indicator = row_res.getString("weekly_indicator");
                                if (isVirtualCall){
                                    if (!checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator+= "2";
                                    }
                                }else {
                                    if (checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator += "1";
                                    }else {
                                        indicator += "6";
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("weekly_indicator",indicator);
                                new BeatPlanRetailerDB(mContext).update(values,row_res.getInt("id"));
                            }
                            else{
                                // Rows without the field start from an empty indicator, so they
                                // are left holding only this visit's code.
                                String indicator = "";
                                if (isVirtualCall){
                                    if (!checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator+= "2";
                                    }
                                }else {
                                    if (checkoutStatus.equalsIgnoreCase("incomplete")){
                                        indicator+= "1";
                                    }else {
                                        indicator+= "6";
                                    }
                                }
                                OEValues values = new OEValues();
                                values.put("weekly_indicator",indicator);
                                new BeatPlanRetailerDB(mContext).update(values,row_res.getInt("id"));
                            }
                        }
                    }

                    new BeatOrdersDB(mContext).update(beatvalue,
                            beat_schedule_id);

                    // Reset here, so any later open check-ins in this loop get no
                    // incomplete-action remarks.
                    mandatoryActionsStatusMap = new HashMap<>();


                } while (cursor.moveToNext());

            }
            cursor.close();
            // Clears the tracked outlet even when no open check-in was found.
            LocationTracker.setCheckIn(null, false);

            // Upload and reload are skipped when moving on to the next retailer, because that flow
            // handles the screen change itself.
            if (refresh && !proceedToNext) {

                PerformAsyncTask(mContext, "Checking Out . . .", new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        BeatOrdersService
                                .PerformUpload(mContext);
                        return null;
                    }
                }, new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        // Back-press and next-retailer flows already navigate, so this step only
                        // runs for a plain checkout.
                        if(!onBackPressed && !proceedToNext) {
                            if (ModulesConfig.IsInstalled("feature_automatic_check_in", mContext)) {
                                navigateOnBackPress();
                            } else {
                                LoadData(mainbundle);
                            }
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null richData resumes an existing open check-in from CheckIfAlreadyCheckedIN. A null
     * richData creates a new check-in after location checks.
     */
    private void retailerCheckIn(OEDataRow richData, Bundle bundle) {

        try {

            isCheckedIn = false;
            if(richData != null) {
                retailer_id = richData.getInt("retailer_id");
                beatplanid = richData.getInt("beat_plan_id");
                beatscheduleid =  richData.getInt("beat_schedule_id");
                territory_id = richData.getInt("territory_id");

                mainbundle.putInt("id", retailer_id);
                mainbundle.putInt("beat_plan_id", beatplanid);
                mainbundle.putInt("beat_schedule_id", beatscheduleid);
                mainbundle.putInt("territory_id", territory_id);
                // Any activity name other than "Check in" is treated as a virtual call.
                isVirtualCall = !richData.getString("checkin_type").equalsIgnoreCase("Check in");
                isCheckedIn = true;

                // Keeps an outlet already held by the tracker rather than replacing it.
                if(LocationTracker.checkedInOutlet == null) {
                    LocationTracker.setCheckIn(retailerRow, isVirtualCall);
                }

                LoadData(mainbundle);
            }
            else {
                String errorMsg = "";
                boolean errorCheckIn = false;
                int distance = 0;

                // Coordinates of exactly 0,0 are treated as an outlet with no location set.
                if ((partner_latitude == 0.0 && partner_longitude == 0.0)) {
                    errorMsg = "Outlet location not set, Kindly set location!!!";
                    errorCheckIn = true;
                } else {
                    distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                    // A negative distance means the device location is not available.
                    if(distance < 0){
                        errorMsg = "Your Location not available, kindly check GPS!!!";
                        errorCheckIn = true;
                    }
                    else if(distance > LocationTracker._CheckinDistance) {
                        errorMsg = "Too far from outlet, kindly check outlet location!!!";
                        errorCheckIn = true;
                    }
                }

                // With feature_ignore_distance, check-in goes ahead despite the error, and a
                // location change request is raised once it succeeds.
                if(errorCheckIn && !ModulesConfig.IsInstalled("feature_ignore_distance",mContext)){
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                    return;
                }

                int createBeatCount = new BeatOrdersDB(
                        getActivity()).CreateCheckIn("Check In",
                        retailer_id, beatplanid, beatscheduleid, "Check In", 1, "Check In", "", "", unscheduled_visit,0);

                // The visit is created whether or not the check-in row was created.
                if (ModulesConfig.IsInstalled("module_visits",mContext)) {
                    createVisit(bundle);
                }

                if (createBeatCount != 0) {
                    isCheckedIn = true;
                    // A newly created check-in is always physical, never virtual.
                    LocationTracker.setCheckIn(retailerRow, false);

                    LoadData(mainbundle);

                    if (errorCheckIn)
                        raiseCRForLocation(errorMsg,distance);

                } else
                    Toast.makeText(getActivity(),
                            "Failed to Check-In, contact support team!!!",
                            Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(),
                    "Failed to Check in, Kindly check outlet location!!!",
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Returns one row per open check-in of the current salesman, with keys matching those read by
     * retailerCheckIn. checkin_type holds the activity type name. On any error it returns the rows
     * gathered so far, which may be none.
     */
    private List<OEDataRow> CheckIfAlreadyCheckedIN() {

        List<OEDataRow> beats = new ArrayList<OEDataRow>();

        try {

            String query = "select bo.beat_plan_id,bo.beat_schedule_id,bo.retailer_id,bp.territory_id,bo.retailer_name,bo.id,bat.name,bo.device_time from beat_orders as bo"
                    + " left join beat_activity_type as bat on bat.id = bo.type_id"
                    + " left JOIN beat_plan as bp on bp.id = bo.beat_plan_id"
                    + " where bo.salesman_id = "
                    + OEUser.current(mContext).getUserId()
                    + " and bat.action_type = 'Check In' and (bo.end_time IS NULL or bo.end_time='null')";
            Cursor cursor = db(getActivity()).RawQuery(query);

            if (cursor.moveToFirst()) {
                do {

                    OEDataRow checkedinRetailer = new OEDataRow();
                    checkedinRetailer.put("beat_plan_id",cursor.getInt(0));
                    checkedinRetailer.put("beat_schedule_id",cursor.getInt(1));
                    checkedinRetailer.put("retailer_id",cursor.getInt(2));
                    checkedinRetailer.put("territory_id",cursor.getInt(3));
                    checkedinRetailer.put("retailer_name",cursor.getString(4));
                    checkedinRetailer.put("beat_order_id",cursor.getInt(5));
                    checkedinRetailer.put("checkin_type",cursor.getString(6));
                    checkedinRetailer.put("checkin_time",cursor.getString(7));

                    beats.add(checkedinRetailer);

                } while (cursor.moveToNext());

            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return beats;
    }
}
