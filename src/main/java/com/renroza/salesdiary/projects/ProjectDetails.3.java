package com.renroza.salesdiary.projects;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.beatorders.BeatOrdersDB;
import com.renroza.salesdiary.beatorders.BeatOrdersService;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.master.JcPeriodDB;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.renroza.salesdiary.widgets.SearchableSpinnerLibrary.ModifiedSearchableSpinner;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.support.SpinnerObject;
import in.renroza.base.sync.OdooSyncResponse;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one project's visits and its current visit, and handles check-in, ending a visit and
 * status updates for that project.
 */
public class ProjectDetails extends BaseFragment {

    OEDataRow projectRow;
    Bundle bundle;
    VisitsAdapter visitsAdapter;
    RecyclerView visitsRV;
    List<OEDataRow> visitsList;
    Button endMeeting;

    int projectID = 0, active_visit_id = 0,territory_id;
    String selectedStatus = "";
    boolean unscheduled_visit = true;
    TextView activeVisit, activeVisitDate, projectStatus;
    LinearLayout activeVisitLayout, layoutNoActivity;
    boolean isCheckedIn = false;
    private boolean allowActivity = true;
    /**
     * Project coordinates; 0 for both is read as "not set".
     */
    private double partner_latitude;
    private double partner_longitude;

    /**
     * Status choices come from the "project_status" array in the first application row's
     * config_json. With no application row or no such array the spinner has no entries and
     * selectedStatus stays empty.
     */
    private void showProjectStatusUpdatePopup(final OEDataRow influencerRow) throws Exception{
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        // Reset so a choice made in an earlier popup is not submitted from this one.
        selectedStatus = "";
        View customView = layoutInflater.inflate(R.layout.project_status_update, null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button submit = customView.findViewById(R.id.submit);
        ModifiedSearchableSpinner statusSpinner = customView.findViewById(R.id.statusSpinner);

        List<OEDataRow> appRows = new ApplicationDB(mContext).select();
        if (appRows.size() > 0) {
            JSONArray statusArray = new JSONArray();

            OEDataRow appModel = appRows.get(0);
            if (appModel.hasField("config_json")) {
                JSONObject config_json = new JSONObject(appModel.getString("config_json"));
                if (config_json.has("project_status"))
                    statusArray = config_json.getJSONArray("project_status");
            }
            final List<SpinnerObject> status = new ArrayList<>();

            if (statusArray.length() > 0) {
                for (int i = 0; i < statusArray.length(); i++) {
                    status.add(new SpinnerObject(i, statusArray.getString(i)));
                }
            }

            statusSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, status));
            statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // SpinnerObject ids are the array indices, so position maps directly to the
                    // list.
                    selectedStatus = status.get(position).getValue();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PerformAsyncTask(mContext, "Updating Project Status", new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        JSONObject callDetails = new JSONObject();
                        callDetails.put("id", influencerRow.getInt("id"));
                        callDetails.put("status", selectedStatus);

                        OdooSyncResponse syncResponse = new OdooSyncResponse();
                        // Waits for the server's reply before touching local data.
                        String result = new ProjectsDB(mContext).callMethod("update_status", callDetails, syncResponse)
                                .get().result.getString("result");

                        // Only a "success" reply (any case) updates the in-memory row and the
                        // local database; any other reply leaves the stored status as it was.
                        if (result != null && result.equalsIgnoreCase("success")) {
                            projectRow.put("project_status", selectedStatus);
                            OEValues projectValues = new OEValues();
                            projectValues.put("project_status", selectedStatus);
                            new ProjectsDB(mContext).update(projectValues, projectID);
                        }
                        return null;
                    }
                }, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        projectStatus.setText(influencerRow.getString("project_status").toUpperCase());
                        popupWindow.dismiss();

                        return null;
                    }
                });
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the dimming applied when the popup opens.
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame (alpha 220 of 255) while the popup is open.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown once the drawer layout has been attached and laid out.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

    private void fetchVisits() throws Exception {

        visitsList = new ArrayList<>();
        // Two empty rows go before the visits and one after, so the list VisitsAdapter receives is
        // always three longer than the query result and visit rows start at index 2.
        visitsList.add(new OEDataRow());
        visitsList.add(new OEDataRow());
        // Newest planned visits first, ties broken by latest start.
        List<OEDataRow> rowList = new VisitsDB(mContext).selectRaw("partner_id = " + projectID,
                "order by planned_time desc, start_time desc" );

        visitsList.addAll(rowList);
        visitsList.add(new OEDataRow());

        // Drafts whose planned date part equals today's local day, earliest first.
        final List<OEDataRow> activePlannedVisitList = new VisitsDB(mContext).selectRaw("partner_id = " + projectID + " and state = 'draft' " +
                        " and strftime('%Y-%m-%d',planned_time) = '" + OEDate.getLocalDay() + "'"
                , "order by planned_time");

        // Only visits started by the current user count as active.
        final List<OEDataRow> activeVisitList = new VisitsDB(mContext).selectRaw("user_id = " + OEUser.current(mContext).getUserId()
                        + " and partner_id = " + projectID + " and state = 'started'");

        boolean isVisitStarted = (activeVisitList.size() > 0) ? true : false;

        // A started visit by this user takes precedence over a draft planned for today; either one
        // counts as checked in and allows activity.
        if (activeVisitList.size() > 0) {
            isCheckedIn = true;
            allowActivity = true;
            activeVisitLayout.setVisibility(View.VISIBLE);
            layoutNoActivity.setVisibility(View.GONE);
            final OEDataRow activeVisitRow = activeVisitList.get(0);
            activeVisitDate.setText(OEDate.getDisplayDay(activeVisitRow.getString("planned_time") + " 00:00:00" ));
            activeVisit.setText(activeVisitRow.getString("purpose"));
            active_visit_id = activeVisitRow.getInt("id");
            endMeeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEndMeetingPopup(mContext, activeVisitRow);
                }
            });
        } else if (activePlannedVisitList.size() > 0) {
            isCheckedIn = true;
            allowActivity = true;
            activeVisitLayout.setVisibility(View.VISIBLE);
            layoutNoActivity.setVisibility(View.GONE);
            final OEDataRow activeVisitRow = activePlannedVisitList.get(0);
            active_visit_id = activeVisitRow.getInt("id");
            activeVisitDate.setText(OEDate.getDisplayDay(activeVisitRow.getString("planned_time") + " 00:00:00"));
            activeVisit.setText(activeVisitRow.getString("purpose"));
            endMeeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEndMeetingPopup(mContext, activeVisitRow);
                }
            });
        } else {
            // With strict check-in and no current visit, the no-activity layout is shown and
            // activities are blocked; otherwise both layouts are hidden and activity is allowed.
            if(ModulesConfig.IsInstalled("feature_project_checkin_strict",mContext)){
                activeVisitLayout.setVisibility(View.GONE);
                layoutNoActivity.setVisibility(View.VISIBLE);
                allowActivity = false;
            }else {
                activeVisitLayout.setVisibility(View.GONE);
                layoutNoActivity.setVisibility(View.GONE);
                allowActivity = true;
            }
        }

        String errorMsg = "";
        // errorMsg stays empty only when the distance check is switched off or passes; an empty
        // errorMsg is what permits automatic check-in below.
        if(!ModulesConfig.IsInstalled("feature_project_ignore_distance",mContext)){
            // Coordinates of exactly (0, 0) mean the project has no saved location.
            if(partner_latitude == 0 && partner_longitude == 0){
                errorMsg = "Project location not set, Kindly set location!!!";
            }else{
                int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
                // A negative distance from the tracker means no current position fix.
                if(distance < 0){
                    errorMsg = "Your Location not available, kindly check GPS!!!";
                }else if(distance > LocationTracker._CheckinDistance){
                    errorMsg = "Too far from Project, kindly check Project location!!!";
                }
            }
        }

        // Automatic check-in needs all three: no started or planned visit today, the feature
        // installed, and no location error.
        if(!isCheckedIn && ModulesConfig.IsInstalled("feature_project_automatic_check_in", mContext)
                && errorMsg.equalsIgnoreCase("")){
            if(isVisitStarted){
                if(activePlannedVisitList.size() > 0){
                    Bundle data = new Bundle();
                    data.putInt("visit_id",activePlannedVisitList.get(0).getInt("id"));
                    createVisit(data);
                }
            }else{
                createVisit(null);
            }
        }

        visitsAdapter = new VisitsAdapter(getActivity(), projectID, visitsList, isVisitStarted, "project", null, null, false, errorMsg);
        visitsRV.setAdapter(visitsAdapter);
        visitsRV.setHasFixedSize(true);
        visitsRV.setNestedScrollingEnabled(false);
        visitsAdapter.notifyDataSetChanged();
        // Visits scroll horizontally.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        visitsRV.setLayoutManager(linearLayoutManager);
    }

    /**
     * Always records a check-in through BeatOrdersDB first. With a visit_id in the bundle that
     * visit is started; with a null bundle or no visit_id a new started "Auto Check-in" visit is
     * created. Both paths then upload visits and reload.
     */
    private void createVisit(Bundle bundle) throws Exception{
        // Create check-in record
        BeatOrdersDB beatOrdersDB = new BeatOrdersDB(getActivity());
        beatOrdersDB.CreateCheckIn("Project Check In", projectID, 0, 0, "Project Check In", 1, "Check In", "", "", unscheduled_visit, 0);

        OEValues planningValues = new OEValues();
        if(bundle != null && bundle.containsKey("visit_id")) {
            planningValues.put("start_day", OEDate.getLocalDay());
            planningValues.put("start_time", OEDate.getDate());
            planningValues.put("start_day", OEDate.getLocalDay());
            planningValues.put("state", "started");

            // lat and lng are included only when a last known location exists.
            Location location = LocationTracker.getLastKnownLocation();
            if (location != null) {
                planningValues.put("lat", location.getLatitude());
                planningValues.put("lng", location.getLongitude());
            }
            VisitsDB visitsDB = new VisitsDB(mContext);
            visitsDB.update(planningValues, bundle.getInt("visit_id"));
        } else {
            planningValues.put("planned_time", OEDate.getDate());
            planningValues.put("purpose", "Auto Check-in");
            planningValues.put("partner_id", projectID);
            planningValues.put("start_day", OEDate.getLocalDay());
            planningValues.put("start_time", OEDate.getDate());
            planningValues.put("partner_type", "project");
            planningValues.put("territory_id", territory_id);
            planningValues.put("user_id", OEUser.current(mContext).getUserId());
            planningValues.put("state", "started");
            planningValues.put("uv", unscheduled_visit);

            Location location = LocationTracker.getLastKnownLocation();
            if (location != null) {
                planningValues.put("lat", location.getLatitude());
                planningValues.put("lng", location.getLongitude());
            }

            JSONObject configJson = new JSONObject();
            configJson.put("create_date", OEDate.getLocalDay());
            // Both project coordinates must be non-zero here; otherwise distance is stored as 0
            // and no location_name is written.
            if(partner_latitude != 0 && partner_longitude != 0) {
                configJson.put("distance", MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude));
                AddressSD addressSD = LocationTracker.fetchAddressUsingGoogleMap(partner_latitude,partner_longitude);
                // Prefers the short address, then the display address, and falls back to "Not
                // Available" when the display address is empty.
                configJson.put("location_name", addressSD.hasAddress?addressSD.getShortAddress() :
                        addressSD.getDisplayAddress().equalsIgnoreCase("")? "Not Available":addressSD.getDisplayAddress());
            }else{
                configJson.put("distance",0);
            }

            planningValues.put("config_json",configJson);
            // period_id is the period that contains today's local date.
            planningValues.put("period_id", JcPeriodDB.getPeriodIdForDate(mContext, OEDate.getLocalDay()));
            planningValues.put("device_time", OEDate.getLocalDateTime());

            VisitsDB visitsDB = new VisitsDB(mContext);
            visitsDB.create(planningValues);
            // Set only on the creation path; the visit_id path leaves the flag as it was.
            isCheckedIn = true;
        }

        // Upload runs first; LoadData runs from the completion callback so the refreshed data
        // includes the uploaded visit.
        PerformAsyncTask(mContext, "Syncing Visits", new Callable<String>() {
            @Override
            public String call() throws Exception {
                VisitsDB.PerformUpload(mContext);
                return null;
            }
        }, new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Refresh
                LoadData();
                return null;
            }
        });
    }

    /**
     * Lets the user pick a visit type and enter closing notes, then checks out, completes the
     * visit, closes its last session, and uploads.
     */
    private void showEndMeetingPopup(Context mContext, final OEDataRow activeVisitRow){
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View customView = layoutInflater.inflate(R.layout.end_meeting_popup,null);
        final PopupWindow popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final EditText meetingEndDetails;
        Button endMeeting = customView.findViewById(R.id.endMeeting);
        meetingEndDetails = customView.findViewById(R.id.meetingEndDetails);


        // Selecting visit type layout
        LinearLayout linearLayout = customView.findViewById(R.id.meetingTypeLayout);
        ModifiedSearchableSpinner modifiedSearchableSpinner = customView.findViewById(R.id.meetingTypeSpinner);


        LinearLayout errorLayout = customView.findViewById(R.id.errorMsgLayout);
        TextView subMsgTV =  customView.findViewById(R.id.subMessage);
        errorLayout.setVisibility(View.GONE);
        subMsgTV.setText("Closing notes : ");

        final OEValues meetingValues = new OEValues();
        linearLayout.setVisibility(View.VISIBLE);
        final List<SpinnerObject> purposeOfVisit = new ArrayList<>();
        // Any problem reading the configuration, including having no application row, is printed
        // and leaves the list empty, which hides the visit-type layout.
        try {
            List<OEDataRow> appRows = new ApplicationDB(mContext).select();
            OEDataRow appModel = appRows.get(0);
            JSONObject config_json = new JSONObject(appModel.getString("config_json"));
            if (config_json.has("visit_type")) {
                config_json = config_json.getJSONObject("visit_type");
                if (config_json.has("project")) {
                    JSONArray purposes = config_json.getJSONArray("project");
                    if (purposes.length() > 0) {
                        for (int i = 0; i < purposes.length(); i++) {
                            purposeOfVisit.add(new SpinnerObject(i, purposes.getString(i)));
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (purposeOfVisit.size() > 0) {
            modifiedSearchableSpinner.setAdapter(new ArrayAdapter<SpinnerObject>(mContext, R.layout.spinner_item_newui, purposeOfVisit));
            modifiedSearchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // purpose is put only after a selection, so without one the update leaves the
                    // visit's purpose unchanged.
                    meetingValues.put("purpose",purposeOfVisit.get(position).getValue());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            linearLayout.setVisibility(View.GONE);
        }

        endMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseFragment.ShowAlertDialog(mContext, "End Visit?", "Are you sure to End this visit?", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try{
                            // The check-out is recorded before the visit is marked completed.
                            updateCheckOut(mContext,true,OEDate.getDate());

                            // Update Visit
                            JSONObject configJSON = new JSONObject();
                            meetingValues.put("end_time", OEDate.getDate());
                            meetingValues.put("state", "completed");
                            if (activeVisitRow.hasField("config_json")) {
                                configJSON = activeVisitRow.getJSON("config_json");
                                if (configJSON != null && configJSON.has("sessions")) {
                                    JSONArray sessionArray = configJSON.getJSONArray("sessions");
                                    if(sessionArray != null && sessionArray.length() > 0){
                                        // The last session is treated as the open one and is
                                        // closed at the current time.
                                        JSONObject activeSession = sessionArray.getJSONObject(sessionArray.length() - 1);
                                        activeSession.put("session_end", OEDate.getDate());
                                        configJSON.put("sessions",sessionArray);
                                    }

                                    // Sums only sessions with both start and end, e.g. intervals
                                    // of 1200 and 300 give a visit_duration of 1500; a total of 0
                                    // leaves visit_duration unset.
                                    int duration = 0;
                                    for (int i = 0; i < sessionArray.length(); i++) {
                                        JSONObject sessionObject = sessionArray.getJSONObject(i);
                                        if (sessionObject.has("session_start")
                                                && sessionObject.has("session_end")) {
                                            long session_start = OEDate.getDateTimeInMilis(sessionObject.getString("session_start"));
                                            long session_end = OEDate.getDateTimeInMilis(sessionObject.getString("session_end"));
                                            duration += OEDate.getIntervalinSecs(session_start, session_end);
                                        }
                                    }
                                    if(duration > 0){
                                        configJSON.put("visit_duration",duration);
                                    }
                                }
                            }
                            // end_details is written even when the visit row had no config_json,
                            // in which case configJSON is a fresh empty object.
                            configJSON.put("end_details",meetingEndDetails.getText().toString());
                            meetingValues.put("config_json",configJSON);
                            // Marked as unscheduled when the visit was planned for today
                            boolean _isForPlanning = (OEDate.getIntervalFromDays(activeVisitRow.getString("planned_time")) == 0)?true:false;
                            meetingValues.put("uv",_isForPlanning);
                            // Marked UN_SYNCED so the following VisitsDB upload includes this
                            // change.
                            new VisitsDB(mContext).update(meetingValues, activeVisitRow.getInt("id"),OEDatabase.SYNC_STATUS.UN_SYNCED);
                            popupWindow.dismiss();
                            sweetAlertDialog.dismiss();

                            // Sync Meeting
                            PerformAsyncTask(mContext, "Syncing Visit", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    VisitsDB.PerformUpload(mContext);
                                    BeatOrdersService.PerformUpload(mContext);
                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    // With automatic check-in the whole back stack is cleared and
                                    // the projects list opened; without it this screen is
                                    // reloaded.
                                    if(ModulesConfig.IsInstalled("feature_project_automatic_check_in",mContext)){
                                        new AppScope(mContext).main().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        new AppScope(mContext).main().startChildFragment(new ProjectsList(), null, false);
                                    }else {
                                        LoadData();
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        });

        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });
        // Dims the main frame (alpha 220 of 255) until the popup is dismissed.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);
        // Posted so the popup is shown once the drawer layout has been attached and laid out.
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }

}
