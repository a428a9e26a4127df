package com.renroza.salesdiary.retailer;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.widget.CheckBox;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.tracking.VirtualCallListener;
import com.renroza.salesdiary.beatplan.BeatPlanDB;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retailer screen that starts visits and ends virtual calls, recording visit state, location and
 * multi check-in slots.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    Bundle mainbundle;

    int retailer_id;
    double partner_latitude;
    double partner_longitude;
    List<Boolean> mandatoryChecks;
    CheckBox chk_set_reminder;
    String remindertime;
    String reminderday;
    private OEDataRow mandatoryActionStatusRow;
    private VisitsAdapter visitsAdapter;

    String checkoutStatus;
    String virtualCallErrorOverride;
    boolean proceedToNext;
    boolean onBackPressed;
    int territory_id;
    boolean unscheduled_visit;
    int beatscheduleid;
    int beatplanid;
    boolean multiCheckinPopupShowed;
    boolean isVirtualCall;
    String selectedMode;
    int activeVisitID = 0;

    private boolean isCheckedIn = false;

    private long call_end_time;

    /**
     * Ends a virtual call according to call_state: blocks while connected, saves after checks once
     * ended, and offers to discard otherwise.
     */
    private void endCallVirtualCall() {
        boolean generateVisitDetails = false;
        String alertMsg = "";
        checkoutStatus = "";
        final boolean has_reminder = chk_set_reminder.isChecked();

        // In "verified" mode the listener is left running and call_end_time is not updated.
        // selectedMode must not be null.
        if (!selectedMode.equalsIgnoreCase("verified")) {
            VirtualCallListener.stopCallListening();
            call_end_time = new Date().getTime();
        }

        // A connected call blocks ending. The user must hang up first and call this again.
        if (VirtualCallListener.call_state.equalsIgnoreCase("connected")) {
            ShowAlertDialog(mContext, "Call in Progress", "Kindly end the call to proceed.");
        } else if (VirtualCallListener.call_state.equalsIgnoreCase("ended")) {
            // With a reminder checked, both reminderday and remindertime must be non-empty and
            // non-null, otherwise nothing is saved.
            if (has_reminder && (reminderday.equalsIgnoreCase("") || remindertime.equalsIgnoreCase(""))) {
                ShowAlertDialog(mContext, "Reminder not set", "Kindly set the day and time for reminder.");
            } else {

                mandatoryChecks = new ArrayList<>();
                // totalMandatoryCheck is the only flag checked, so a false there alone marks the
                // call as incomplete.
                mandatoryChecks.add(mandatoryActionStatusRow.getBoolean("totalMandatoryCheck"));

                // alertMsg is set from errorMsg independently of the flag, so a complete call can
                // still carry this message.
                if (!mandatoryActionStatusRow.getString("errorMsg").equalsIgnoreCase("")) {
                    alertMsg = "Complete all mandatory actions to check out from retailer successfully.";
                }

                if (mandatoryChecks.contains(false)) {

                    if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                        try {
                            checkoutStatus = "Incomplete";
                            showEndMeetingPopup(mContext, generateVisitDetails, alertMsg, has_reminder);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        ShowAlertDialog(mContext,
                                "Actions Incomplete!",
                                alertMsg.concat("\nDo you still want to save and end the Call??"),
                                "Yes",
                                new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // The check-in is cleared before saving, so the saved
                                        // activity does not see an open check-in.
                                        ConfigurableRetailerActionsFragment.this.isCheckedIn = false;
                                        checkoutStatus = "Incomplete";

                                        SaveCallActivity(has_reminder);

                                        sweetAlertDialog.dismissWithAnimation();
                                        // After saving, moving to the next retailer takes
                                        // precedence over a pending back navigation. isVirtualCall
                                        // is cleared first.
                                        if (proceedToNext) {
                                            isVirtualCall = false;
                                            goToNextRetailer();
                                        } else {
                                            if (onBackPressed) {
                                                navigateOnBackPress();
                                            }
                                        }
                                    }
                                }, "No", new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });
                    }
                } else {
                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);

                    if (ModulesConfig.IsInstalled("feature_retailer_checkin", mContext)) {
                        if (mandatoryChecks.contains(false)) {
                            pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE);
                            checkoutStatus = "incomplete";
                            alertMsg = "Mandatory Actions not completed!";
                        }
                    }

                    if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                        try {
                            showEndMeetingPopup(mContext, generateVisitDetails, alertMsg, has_reminder);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        pDialog.setTitleText("Call Ended");
                        pDialog.setContentText(alertMsg.concat("\nDo you want to save and end the Call?\n"));
                        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();

                                SaveCallActivity(has_reminder);

                                if (proceedToNext) {
                                    isVirtualCall = false;
                                    goToNextRetailer();
                                } else {
                                    if (onBackPressed) {
                                        navigateOnBackPress();
                                    }
                                }
                            }
                        });
                        pDialog.setConfirmText("Yes");
                        pDialog.setCancelText("No");
                        pDialog.show();
                    }
                }
            }
        } else {

            // The call neither connected nor ended. With the visits module, status and reason are
            // set before the popup is shown. Without it, they are set only once the user confirms
            // the discard.
            if (ModulesConfig.IsInstalled("module_visits", mContext)) {
                try {
                    checkoutStatus = "incomplete";
                    // The listener's own error message replaces the default reason when it is
                    // non-empty.
                    virtualCallErrorOverride = "Call not started";
                    if (!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase("")) {
                        virtualCallErrorOverride = VirtualCallListener.virtualCallErrorOverride;
                    }
                    showEndMeetingPopup(mContext, false, "Do you wish to discard this incomplete call?", has_reminder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                ShowAlertDialog(mContext,
                        "Discard Call",
                        "Do you wish to discard this incomplete call?",
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismissWithAnimation();
                                checkoutStatus = "incomplete";
                                virtualCallErrorOverride = "Call not started";
                                if (!VirtualCallListener.virtualCallErrorOverride.equalsIgnoreCase("")) {
                                    virtualCallErrorOverride = VirtualCallListener.virtualCallErrorOverride;
                                }

                                SaveCallActivity(has_reminder);

                                if (proceedToNext) {
                                    isVirtualCall = false;
                                    goToNextRetailer();
                                } else {
                                    if (onBackPressed) {
                                        navigateOnBackPress();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Starts a visit to this retailer, either by restarting today's existing visit or by creating
     * one. It then syncs visits and reloads the screen.
     */
    private void createVisit(Bundle mNew) throws Exception {

        if (ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
            // Only the single most recent visit before today for this retailer and user is
            // examined. Older visits keep whatever attendance they had.
            List<OEDataRow> previousDayVisitRows = new VisitsDB(mContext).selectRaw("partner_id = "
                    + retailer_id + " and user_id = " + OEUser.current(mContext).getUserId() +
                    " and strftime('%Y-%m-%d',planned_time) < '" + OEDate.getLocalDay() + "'", "order by planned_time desc limit 1");

            if (previousDayVisitRows.size() > 0) {
                OEDataRow r = previousDayVisitRows.get(0);
                if (r.hasField("config_json")) {
                    JSONObject config_json = r.getJSON("config_json");
                    if (config_json.has("multi_check_in")) {
                        JSONArray multi_check_in = config_json.getJSONArray("multi_check_in");
                        if (multi_check_in.length() > 0) {
                            boolean js_updated = false;
                            for (int j =0;j < multi_check_in.length(); j++) {
                                JSONObject one_check = multi_check_in.getJSONObject(j);

                                if (one_check.has("attendance")) {
                                    // Any slot of that earlier visit still "not_marked" becomes
                                    // "lapsed", and the row is written back only if at least one
                                    // slot changed.
                                    if (one_check.getString("attendance").equalsIgnoreCase("not_marked")) {
                                        js_updated = true;
                                        one_check.put("attendance", "lapsed");
                                        multi_check_in.put(j, one_check);
                                    }
                                }
                            }

                            if (js_updated) {
                                config_json.put("multi_check_in", multi_check_in);
                                OEValues values = new OEValues();
                                values.put("config_json", config_json);
                                new VisitsDB(mContext).update(values, r.getInt("id"));
                            }
                        }
                    }
                }
            }
        }

        List<OEDataRow> drVisits = new VisitsDB(mContext).selectRaw("partner_type = 'retailer' and strftime('%Y-%m-%d',planned_time)"
                + " = '" + OEDate.getLocalDay() + "' and partner_id = " + retailer_id + " and user_id = " + OEUser.current(mContext).getUserId());

        // If a visit for this retailer, user and day already exists, its id is put in mNew. The
        // code below then restarts that visit instead of creating a second one.
        if (drVisits.size() > 0) {
            if (mNew != null) {
                mNew.putInt("visit_id", drVisits.get(0).getInt("id"));
            } else {
                mNew = new Bundle();
                mNew.putInt("visit_id", drVisits.get(0).getInt("id"));
            }
        }

        //Filling data

        OEValues values = new OEValues();

        if (mNew != null && mNew.containsKey("visit_id")) {
            values.put("state", "started");
            values.put("start_day", OEDate.getLocalDay());
            values.put("start_time", OEDate.getDate());

            if (beatscheduleid != 0) {
                values.put("beat_schedule_id", beatscheduleid);
            }

            Location lastKnownLocation = LocationTracker.getLastKnownLocation();
            if (lastKnownLocation != null) {
                values.put("lat", lastKnownLocation.getLatitude());
                values.put("lng", lastKnownLocation.getLongitude());
            }

            if (mNew.containsKey("purpose")) {
                values.put("purpose", mNew.getString("purpose"));
            }

            OEDataRow previousDayVisitRow = new VisitsDB(mContext).select(mNew.getInt("visit_id"));

            JSONObject config_json = new JSONObject();
            if (previousDayVisitRow.hasField("config_json")) {
                config_json = previousDayVisitRow.getJSON("config_json");
                if (config_json != null && config_json.has("sessions")) {
                    JSONArray dateTime = config_json.getJSONArray("sessions");
                    // A session is appended only when the stored sessions array already has
                    // entries. A visit without sessions gets none added here.
                    if (dateTime != null && dateTime.length() > 0) {
                        JSONObject js = new JSONObject();
                        js.put("session_start", OEDate.getDate());
                        dateTime.put(js);
                        config_json.put("sessions", dateTime);
                    }
                }
            }

            if (mNew.containsKey("start_details")) {
                config_json.put("start_details", mNew.getString("start_details"));
            }

            // Distance to the retailer and its address
            if (partner_latitude != 0 && partner_longitude != 0) {
                // A zero latitude or longitude counts as "no retailer location". In that case the
                // distance is stored as 0 and location_name is left out. getDistanceTo takes
                // longitude before latitude.
                config_json.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));
                AddressSD address = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                // Falls back from the short address, to the display address, to "Not Available"
                // when the display address is empty.
                config_json.put("location_name", address.hasAddress ? address.getShortAddress() : address.getDisplayAddress().equalsIgnoreCase("") ? "Not Available" : address.getDisplayAddress());
            } else {
                config_json.put("distance", 0);
            }

            // Slots are built only when the visit has none yet, so re-entering a visit keeps the
            // attendance already recorded.
            if (!config_json.has("multi_check_in") && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                OEDataRow homepageConfigRow = (OEDataRow) (new ApplicationDB(mContext).select()).get(0);
                if (homepageConfigRow != null && homepageConfigRow.hasField("config_json")) {
                    JSONObject jsObj = homepageConfigRow.getJSON("config_json");
                    if (jsObj != null && jsObj.has("multi_checkin_config")) {
                        JSONObject js_multi_checkin_config = jsObj.getJSONObject("multi_checkin_config");

                        Calendar cal = Calendar.getInstance();
                        // day_start must be "HH:mm". A value without a colon, or with non-numeric
                        // parts, throws out of createVisit. Seconds and milliseconds keep the
                        // current time's values, but only hours and minutes are formatted.
                        if (js_multi_checkin_config.has("day_start")) {
                            String[] dayStart = js_multi_checkin_config.getString("day_start").split(":");
                            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayStart[0]));
                            cal.set(Calendar.MINUTE, Integer.parseInt(dayStart[1]));
                        }

                        int intervalHrs = js_multi_checkin_config.getInt("interval");
                        int noOfInt = js_multi_checkin_config.getInt("no_of_interval");

                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        JSONArray multiCheckInArr = new JSONArray();
                        // Builds no_of_interval slots spaced interval hours apart, starting at
                        // day_start. For example, day_start "09:00", interval 2 and no_of_interval
                        // 4 give 09:00 AM, 11:00 AM, 01:00 PM and 03:00 PM, each starting as
                        // "not_marked". With a count of zero or less, the array stays empty.
                        for (int i = 0; i < noOfInt; i++) {
                            JSONObject multiCheckInObj = new JSONObject();
                            multiCheckInObj.put("interval", i + 1);
                            multiCheckInObj.put("time", sdf.format(cal.getTime()));
                            multiCheckInObj.put("attendance", "not_marked");
                            multiCheckInArr.put(multiCheckInObj);
                            cal.add(Calendar.HOUR_OF_DAY, intervalHrs);
                        }
                        config_json.put("multi_check_in", multiCheckInArr);
                        config_json.put("int_hrs", intervalHrs);
                    }
                }
                // alarm_scheduled is reset whenever slots were missing, even if no
                // multi_checkin_config was found to build them.
                values.put("alarm_scheduled", false);
            }

            values.put("config_json", config_json);

            new VisitsDB(mContext).update(values, mNew.getInt("visit_id"));

        } else {
            // This branch reads mNew directly, so callers must pass a non-null bundle holding
            // "purpose" when no visit exists for today.
            values.put("purpose", mNew.getString("purpose"));
            values.put("planned_time", OEDate.getDate());
            values.put("partner_id", retailer_id);
            values.put("start_day", OEDate.getLocalDay());
            values.put("start_time", OEDate.getDate());

            values.put("partner_type", "retailer");
            int visitTerrId = territory_id;
            // A beat plan's territory takes precedence over territory_id when the plan row has
            // one.
            if (beatplanid > 0) {
                OEDataRow beatPlanRow = new BeatPlanDB(mContext).select(beatplanid);
                if (beatPlanRow != null && beatPlanRow.hasField("territory_id")) {
                    visitTerrId = beatPlanRow.getM2ORecord("territory_id").getID();
                }
            }
            values.put("territory_id", visitTerrId);
            values.put("user_id", OEUser.current(mContext).getUserId());
            values.put("state", "started");
            values.put("uv", unscheduled_visit);

            if (beatscheduleid != 0) {
                values.put("beat_schedule_id", beatscheduleid);
            }

            Location lastKnownLocation = LocationTracker.getLastKnownLocation();
            if (lastKnownLocation != null) {
                values.put("lat", lastKnownLocation.getLatitude());
                values.put("lng", lastKnownLocation.getLongitude());
            }

            JSONObject config_json = new JSONObject();
            config_json.put("create_date", OEDate.getLocalDay());

            // Distance to the retailer and its address
            if (partner_latitude != 0 && partner_longitude != 0) {
                config_json.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));
                AddressSD address = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude, partner_longitude);
                config_json.put("location_name", address.hasAddress ? address.getShortAddress() : address.getDisplayAddress().equalsIgnoreCase("") ? "Not Available" : address.getDisplayAddress());
            } else {
                config_json.put("distance", 0);
            }

            JSONArray arrSessions = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("session_start", OEDate.getDate());
            arrSessions.put(jsonObj);
            config_json.put("sessions", arrSessions);

            if (mNew.containsKey("start_details")) {
                config_json.put("start_details", mNew.getString("start_details"));
            }

            if (ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {

                OEDataRow homepageConfigRow = (OEDataRow) (new ApplicationDB(mContext).select()).get(0);
                List<Calendar> calList = new ArrayList<>();
                if (homepageConfigRow != null && homepageConfigRow.hasField("config_json")) {
                    JSONObject jsObj = homepageConfigRow.getJSON("config_json");
                    if (jsObj != null && jsObj.has("multi_checkin_config")) {
                        JSONObject js_multi_checkin_config = jsObj.getJSONObject("multi_checkin_config");

                        Calendar cal = Calendar.getInstance();
                        if (js_multi_checkin_config.has("day_start")) {
                            String[] dayStart = js_multi_checkin_config.getString("day_start").split(":");
                            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dayStart[0]));
                            cal.set(Calendar.MINUTE, Integer.parseInt(dayStart[1]));
                        }

                        calList.add(cal);

                        int intervalHrs = js_multi_checkin_config.getInt("interval");
                        int noOfInt = js_multi_checkin_config.getInt("no_of_interval");

                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        JSONArray multiCheckInArr = new JSONArray();
                        // Same slot generation as for an existing visit. For example, day_start
                        // "09:00", interval 2 and no_of_interval 3 give 09:00 AM, 11:00 AM and
                        // 01:00 PM.
                        for (int i = 0; i < noOfInt; i++) {
                            JSONObject multiCheckInObj = new JSONObject();
                            multiCheckInObj.put("interval", i + 1);
                            multiCheckInObj.put("time", sdf.format(cal.getTime()));
                            multiCheckInObj.put("attendance", "not_marked");
                            multiCheckInArr.put(multiCheckInObj);
                            cal.add(Calendar.HOUR_OF_DAY, intervalHrs);
                        }
                        config_json.put("int_hrs", intervalHrs);
                        config_json.put("multi_check_in", multiCheckInArr);
                    }
                }

                values.put("alarm_scheduled", false);
            }

            values.put("config_json", config_json);
            values.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
            values.put("device_time", OEDate.getLocalDateTime());
            new VisitsDB(mContext).create(values);
        }

        // Uploads visits first, then refreshes the list in the second callable so it reflects the
        // upload.
        PerformAsyncTask(mContext, "Syncing Visits",
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        VisitsDB.PerformUpload(mContext);
                        return null;
                    }
                },
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Two blank rows come before the retailer's visits and one comes after.
                        // Changing their count shifts every visit's position in the adapter.
                        List<OEDataRow> visits = new ArrayList<>();
                        visits.add(new OEDataRow());
                        visits.add(new OEDataRow());
                        visits.addAll(new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id, "order by  planned_time desc, start_time desc"));
                        List<OEDataRow> startedVisits = new VisitsDB(mContext).selectRaw("partner_id = " + retailer_id + " and state = 'started' and user_id = " + OEUser.current(mContext).getUserId());
                        // The first started visit of this user for the retailer becomes the active
                        // one, or 0 if none. It is put into mainbundle before LoadData so the
                        // reload sees it.
                        if(startedVisits.size()>0) {
                            activeVisitID = startedVisits.get(0).getInt("id");
                            mainbundle.putInt("visit_id", activeVisitID);
                        } else {
                            activeVisitID =0;
                            mainbundle.putInt("visit_id", activeVisitID);
                        }
                        visits.add(new OEDataRow());
                        visitsAdapter.setData(mContext, retailer_id, visits);

                        LoadData(mainbundle);

                        // The image popup appears only once per fragment, as tracked by
                        // multiCheckinPopupShowed, and only when checkSlotForImage finds an open
                        // slot.
                        if (!multiCheckinPopupShowed && ModulesConfig.IsInstalled("feature_multi_checkin", mContext)) {
                            JSONObject slotData = checkSlotForImage(mContext, activeVisitID);
                            if (slotData != null) {
                                showVisitImagePopup(mContext, activeVisitID, slotData);
                            }
                        }
                        return null;
                    }
                });
    }

    // Returns the check-in slot of the visit that has passed and is still not marked, or null
    private JSONObject checkSlotForImage(Context mContext, int visitID) throws Exception {
        // Stays null when the visit, its config_json or its multi_check_in slots are absent.
        JSONObject unClickedSlot = null;

        OEDataRow visitRow = new VisitsDB(mContext).select(visitID);

        if (visitRow != null) {
            if (visitRow.hasField("config_json")) {
                JSONObject jsObj = visitRow.getJSON("config_json");
                if (jsObj != null && jsObj.has("multi_check_in")) {
                    JSONArray multiCheckIn = jsObj.getJSONArray("multi_check_in");
                    Date now = Calendar.getInstance().getTime();

                    // The pattern must match the 12-hour "hh:mm a" format used when slots are
                    // generated. A mismatch makes parse throw ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a");

                    for (int i = 0; i < multiCheckIn.length(); i++) {

                        JSONObject slot = multiCheckIn.getJSONObject(i);

                        // Slot times hold only "hh:mm a", as written by createVisit, so they are
                        // anchored to today's local day before being compared with the current
                        // time.
                        Date slotDate = sdf.parse(OEDate.getLocalDay() + " " + slot.getString("time"));

                        long diff = now.getTime() - slotDate.getTime();

                        // Slots are stored in time order, so the loop stops at the first slot that
                        // is still ahead of the current time. Only slots that have already started
                        // are considered, and the result is the latest of them.
                        if (diff <= 0) break;
                        
                        // The cast truncates toward zero, so 1 h 59 min counts as 1 hour.
                        int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
                        if (slot.getString("attendance").equalsIgnoreCase("not_marked")) {
                            // The last slot has no following slot to close it, so it counts as
                            // open only for int_hrs hours after it starts. For example, a last
                            // slot at 06:00 PM with int_hrs 2 is returned at 07:30 PM (1 hour by
                            // truncation) but not at 08:10 PM (2 hours).
                            if (i == multiCheckIn.length() - 1) {
                                // The default of 2 hours is put into the in-memory JSON only. The
                                // stored visit row is not changed.
                                if (!jsObj.has("int_hrs")) jsObj.put("int_hrs", 2);
                                if (jsObj.has("int_hrs") && jsObj.getInt("int_hrs") > 0 && hours < jsObj.getInt("int_hrs")) {
                                    unClickedSlot = slot;
                                } else {
                                    unClickedSlot = null;
                                }
                            } else {
                                // A past slot still marked "not_marked" replaces any earlier
                                // candidate, and a marked slot resets the result to null. This
                                // means only the most recent past slot can be returned, never an
                                // older missed one.
                                unClickedSlot = slot;
                            }
                        } else {
                            unClickedSlot = null;
                        }
                    }
                }
            }
        }
        return unClickedSlot;
    }
}
