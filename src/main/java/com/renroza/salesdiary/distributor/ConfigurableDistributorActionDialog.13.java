package com.renroza.salesdiary.distributor;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.renroza.salesdiary.R;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.Regions.ResZoneDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationFetchCallBack;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.base.widgets.LocationPicker;
import com.renroza.salesdiary.distributorcontacts.DistributorContactDB;
import com.renroza.salesdiary.distributorcontacts.DistributorContactService;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.visits.VisitsAdapter;
import com.renroza.salesdiary.visits.VisitsDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEDatabase;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment showing actions for one distributor. distributorID limits the visit query, and
 * distributorRow gives the parent id for new contacts.
 */
public class ConfigurableDistributorActionDialog extends BaseFragment implements LocationPicker.LocationPickerListener {
    boolean isCheckedIn = false;
    OEDataRow distributorRow;
    private VisitsAdapter visitsAdapter;
    private int distributorID = 0;
    TextView mobileNumber;
    TextView contactName;
    TextView emailID;
    TextView gstID;
    /**
     * Confirms and ends the current started visit for this distributor. A non-empty msg is shown
     * in the error area, and an empty one hides that area.
     */
    private void showEndMeetingPopup(final Context mContext, String msg) throws Exception {
        //We need to get the instance of the LayoutInflater


        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View layout = inflater.inflate(R.layout.end_meeting_popup,null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button end_meeting = (Button) layout.findViewById(R.id.endMeeting);
        final EditText end_meeting_details = (EditText) layout.findViewById(R.id.meetingEndDetails);
        TextView errorMSG = (TextView) layout.findViewById(R.id.errorMSG);
        LinearLayout errorMSGLayout = (LinearLayout) layout.findViewById(R.id.errorMsgLayout);
        TextView incompleteActionsText = (TextView) layout.findViewById(R.id.incompleteActions);
        errorMSG.setText(msg);
        if (msg.equalsIgnoreCase("")){
            errorMSGLayout.setVisibility(View.GONE);
        }else {
            errorMSGLayout.setVisibility(View.VISIBLE);
        }
        incompleteActionsText.setText("");
        // Started visits of the current user for this distributor, planned on the local day or
        // earlier, oldest first. The 'YYYY-MM-DD' strings compare correctly as text. Only the
        // first row, the earliest planned, is ended.
        final List<OEDataRow> finalActiveVisitRow = new VisitsDB(mContext)
                .selectRaw("user_id = "
                                + OEUser.current(mContext).getUserId()
                                + " and partner_id = " + distributorID
                                + " and state = 'started'"
                                + " and strftime('%Y-%m-%d',planned_time) <= '" + OEDate.getLocalDay() + "'",
                        "order by planned_time");
        // With no matching started visit, the button gets no listener and check-out is confirmed
        // at once. The popup is still posted for display below.
        if (finalActiveVisitRow.size() > 0) {
            end_meeting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment.ShowAlertDialog(mContext, "End Visit?", "Are you sure to End this Visit?",
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    try {

                                        OEValues values = new OEValues();
                                        JSONObject jo = new JSONObject();
                                        values.put("end_time", OEDate.getDate());
                                        values.put("state", "completed");

                                        // Without config_json, jo stays a fresh empty object, so
                                        // the stored config then holds only end_details.
                                        if (finalActiveVisitRow.get(0).hasField("config_json")) {

                                            jo = finalActiveVisitRow.get(0).getJSON("config_json");
                                            if (jo != null && jo.has("sessions")) {
                                                JSONArray sessions = jo.getJSONArray("sessions");
                                                if (sessions != null && sessions.length() > 0) {
                                                    // Only the newest session is closed, stamped with
                                                    // the same moment as the visit's end_time. Earlier
                                                    // sessions keep the ends they already have.
                                                    JSONObject session = sessions.getJSONObject(sessions.length() - 1);
                                                    session.put("session_end", OEDate.getDate());
                                                    jo.put("sessions",sessions);
                                                }
                                                // Sum of whole seconds over every session that has
                                                // both a start and an end. Sessions 10:00 to 10:30
                                                // and 11:00 to 11:15 give 1800 + 900 = 2700.
                                                // Sessions missing either time add nothing.
                                                int total_duration = 0;
                                                for (int i = 0;i < sessions.length();i ++) {
                                                    JSONObject s = sessions.getJSONObject(i);
                                                    if (s.has("session_start") && s.has("session_end")){
                                                        long start = OEDate.getDateTimeInMilis(s.getString("session_start"));
                                                        long end = OEDate.getDateTimeInMilis(s.getString("session_end"));
                                                        total_duration += OEDate.getIntervalinSecs(start,end);
                                                    }
                                                }
                                                // visit_duration is written only when the sum is
                                                // positive. Otherwise any value already in
                                                // config_json is kept.
                                                if (total_duration > 0) {
                                                    jo.put("visit_duration", total_duration);
                                                }
                                            }

                                        }
                                        jo.put("end_details", end_meeting_details.getText().toString());

                                        values.put("config_json",jo);
                                        // Marking the row UN_SYNCED is what lets PerformUpload
                                        // send it. The local update must finish before the upload
                                        // so the completed state goes out.
                                        new VisitsDB(mContext)
                                                .update(values
                                                        , finalActiveVisitRow.get(0).getInt("id")
                                                        , OEDatabase.SYNC_STATUS.UN_SYNCED);
                                        // Local state and the list are refreshed and both dialogs
                                        // closed before the upload starts, so the screen does not
                                        // wait on the network.
                                        isCheckedIn = false;
                                        confirmRetailerCheckOut();
                                        visitsAdapter.notifyDataSetChanged();
                                        pw.dismiss();
                                        dialog.dismiss();
                                        BaseFragment.PerformAsyncTask(mContext, "Syncing Visit", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                VisitsDB.PerformUpload(mContext);
                                                return null;
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                }
            });

        }else {
            isCheckedIn = false;
            confirmRetailerCheckOut();
            pw.dismiss();
        }
        // Click outside popup dismissal
        pw.setFocusable(true);

        // Clears the dim however the popup is closed: the button, the outside touch or the back
        // key.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(mContext).main().mainframe.getForeground().setAlpha(0);
            }
        });

        // Foreground alpha runs from 0 to 255. 220 dims the main frame to about 86% while the
        // popup is open.
        new AppScope(mContext).main().mainframe.getForeground().setAlpha(220);


        // Show the popup vertically centered in parent layout
        new AppScope(mContext).main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                pw.showAtLocation(new AppScope(mContext).main().mDrawerLayout, Gravity.CENTER_VERTICAL, 0, 0);
            }
        });
    }
    /**
     * Popup to add or edit a distributor contact with address, location, tax ids and contact
     * details. Mode "update" loads and saves the row given by contact_id.
     */
    private void showAddAddressPopup(Context mContext, int contact_id, String type, String mode) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.create_address_popup,null);
        final PopupWindow pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final OEValues changeData = new OEValues();
        ImageView location_picker = (ImageView) layout.findViewById(R.id.locationPicker);
        final EditText location_name = (EditText) layout.findViewById(R.id.updateLocationPicker);
        location_name.setClickable(false);
        location_name.setEnabled(false);
        final EditText txt_street = (EditText) layout.findViewById(R.id.street1Address);
        final EditText txt_street2 = (EditText) layout.findViewById(R.id.street2Address);
        final EditText txt_zipcode = (EditText) layout.findViewById(R.id.pincode);
        final EditText txt_city = (EditText) layout.findViewById(R.id.city);
        Button addNums = (Button) layout.findViewById(R.id.okNumButton);
        if (mode.equalsIgnoreCase("update")) {
            addNums.setText("Update");
        }

        Button cancelAddNums = (Button) layout.findViewById(R.id.cancelNumButton);
        final EditText emailID = (EditText) layout.findViewById(R.id.emailID);
        final EditText mobileNumber = (EditText) layout.findViewById(R.id.mobileNumber);
        final EditText contactName = (EditText) layout.findViewById(R.id.contactName);
        final EditText gstID = (EditText) layout.findViewById(R.id.gstID);
        final EditText panNumber = (EditText) layout.findViewById(R.id.panNumber);
        // One-element arrays let the anonymous callbacks below assign values that the save handler
        // reads later. Coordinates start as null so the save can tell that no location was picked.
        final Double[] latitude_data = {null};
        final Double[] longitude_data = {null};
        final String[] auto_create = {""};
        final String[] state = {""};
        final String[] country = {""};
        final String[] area = {""};
        final String[] zone = {""};
        final String[] city = {""};
        final String[] zipcode = {""};
        final String[] zone_locality = {""};
        final String[] area_locality = {""};
        final String[] zone_city = {""};
        final String[] zone_zip = {""};
        location_picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The picker opens at the tracker's best known position. The chosen point
                    // arrives in onFetched.
                    Location location = MainActivity.getLocationTracker().getBestLocation();
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    LocationPicker locationPicker = new LocationPicker(lat, lng, false);
                    locationPicker.setCallback(new LocationFetchCallBack() {
                        @Override
                        public void onFetched(final Location location) {
                            // Coordinates are stored before the address lookup, so they survive
                            // even when geocoding fails.
                            latitude_data[0] = location.getLatitude();
                            longitude_data[0] = location.getLongitude();
                            final AddressSD[] address = new AddressSD[1];
                            PerformAsyncTask(
                                    mContext,
                                    "Fetching address . . .",
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            try {
                                                // Runs as the background part of PerformAsyncTask.
                                                // On failure address stays null and the message is
                                                // returned, and the second callable then shows
                                                // "Location Fetch Failed".
                                                address[0] = LocationTracker.fetchAddressUsingGoogleMap(location.getLatitude(), location.getLongitude());
                                            }
                                            catch (Exception e) {
                                                address[0] = null;
                                                return e.getMessage();
                                            };
                                            return null;
                                        }
                                    },
                                    new Callable<String>() {
                                        @Override
                                        public String call() throws Exception {
                                            if (address[0] != null) {
                                                // city, zipcode, area, zone, state and country are
                                                // filled only here, from a picked location. In
                                                // update mode without a new pick they stay empty
                                                // strings.
                                                try {
                                                    city[0] = address[0].city;
                                                    zipcode[0] = address[0].pincode;
                                                    area[0] = address[0].area;
                                                    zone[0] = address[0].zone;
                                                    ResZoneDB zoneDB = new ResZoneDB(mContext);
                                                    ResAreaDB areaDB = new ResAreaDB(mContext);
                                                    state[0] = address[0].state;
                                                    country[0] = address[0].country;

                                                    txt_city.setText(city[0]);
                                                    txt_zipcode.setText(zipcode[0]);
                                                    txt_street.setText(address[0].street1);
                                                    txt_street2.setText(address[0].street2);
                                                    location_name.setText(address[0].getDisplayAddress());

                                                }
                                                catch (Exception e) {
                                                    e.printStackTrace();
                                                    location_name.setText("Location Unavailable");
                                                }
                                            } else {
                                                txt_street2.setText("");
                                                location_name.setText("Location Fetch Failed");
                                                txt_zipcode.setText("");
                                            }
                                            // A point at exactly 0,0 counts as no real location.
                                            // The alert is shown, but those coordinates stay
                                            // stored and would be saved.
                                            if (latitude_data[0] == 0 && longitude_data[0] == 0){
                                                BaseFragment.ShowAlertDialog(mContext,"Invalid Location","Failed to fetch address. Try moving the marker around!");

                                            }
                                            return null;
                                        }
                                    }
                            );

                        }
                    });
                    locationPicker.show(new AppScope(mContext).main().getSupportFragmentManager(), "LocationPicker");
                }catch (Exception e) {e.printStackTrace();}

            }
        });

        // Update mode pre-fills the form from the stored contact. Only the text fields and
        // coordinates are set, not the area, zone or state values used when saving.
        if (mode.equalsIgnoreCase("update")) {
            try {
                OEDataRow contact_row = new DistributorContactDB(mContext).select(contact_id);
                if (contact_row.hasField("name")){
                    contactName.setText(contact_row.getString("name"));
                }
                if (contact_row.hasField("email")){
                    emailID.setText(contact_row.getString("email"));
                }
                if (contact_row.hasField("mobile")){
                    mobileNumber.setText(contact_row.getString("mobile"));
                }
                if (contact_row.hasField("gst_id")){
                    String gst = contact_row.getString("gst_id");
                    gstID.setText(gst);
                }
                if (contact_row.hasField("pan")){
                    String pan = contact_row.getString("pan");
                    panNumber.setText(pan);
                }
                if (contact_row.hasField("street")) {
                    String street = contact_row.getString("street");
                    txt_street.setText(street);
                }
                if (contact_row.hasField("street2")) {
                    String street2 = contact_row.getString("street2");
                    txt_street2.setText(street2);
                }
                if (contact_row.hasField("city")){
                    String cityName = contact_row.getString("city");
                    txt_city.setText(cityName);
                }
                if (contact_row.hasField("zip")){
                    String zip = contact_row.getString("zip");
                    txt_zipcode.setText(zip);
                }
                String areaName = "";
                String zoneName = "";
                if (contact_row.hasField("area_id")){
                    int area_id = contact_row.getM2ORecord("area_id").getID();
                    ResAreaDB areaDB = new ResAreaDB(mContext);
                    OEDataRow areaRow = areaDB.select(area_id);
                    if (areaRow != null){
                        areaName = areaRow.getString("name");
                    }
                }
                if (contact_row.hasField("zone_id")){
                    int zone_id = contact_row.getM2ORecord("zone_id").getID();
                    ResZoneDB resZoneDB = new ResZoneDB(mContext);
                    OEDataRow zoneRow = resZoneDB.select(zone_id);
                    if (zoneRow != null){
                        zoneName = zoneRow.getString("name") ;
                    }
                }
                // Location label is "Area, Zone", or whichever one is present, or empty when
                // neither resolves.
                String locationPicker = "";
                if (!areaName.equalsIgnoreCase("")){
                    if (!zoneName.equalsIgnoreCase("")){
                        locationPicker = areaName + ", " + zoneName;
                    } else {
                        locationPicker = areaName;
                    }
                } else if (!zoneName.equalsIgnoreCase("")){
                    locationPicker = zoneName;
                }
                location_name.setText(locationPicker);
                if (contact_row.hasField("partner_latitude")){
                    Double latitude = contact_row.getDouble("partner_latitude");
                    latitude_data[0] = latitude;
                }
                if (contact_row.hasField("partner_longitude")){
                    Double longitude = contact_row.getDouble("partner_longitude");
                    longitude_data[0] = longitude;
                }
            }catch (Exception e){
                // A load failure is rethrown unchecked and leaves this method before the popup is
                // shown.
                throw new RuntimeException(e);
            }
        }

        addNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String error = "";
                    boolean toProceed = true;
                    ResAreaDB areaDB = new ResAreaDB(mContext);
                    ResZoneDB zoneDB = new ResZoneDB(mContext);
                    // A picked or stored location is required. Missing coordinates stop the save
                    // with the location error.
                    if (latitude_data[0] != null && longitude_data[0] != null) {
                        changeData.put("partner_latitude", latitude_data[0]);
                        changeData.put("partner_longitude", longitude_data[0]);
                        changeData.put("area", area[0]);
                        changeData.put("zone", zone[0]);
                        changeData.put("state", state[0]);
                        changeData.put("country", country[0]);
                        changeData.put("city", city[0]);
                        changeData.put("zip", zipcode[0]);
                        changeData.put("street", txt_street.getText());
                        changeData.put("street2", txt_street2.getText());
                    } else {
                        toProceed = false;
                        error = "Please select the location.";
                    }
                    int zone_id = 0;
                    int area_id = 0;
                    // Zone is matched by exact name and created locally with a new id when absent.
                    // Area is matched by name within that zone and created only once a zone id
                    // exists.
                    if (!zone[0].equalsIgnoreCase("")) {
                        List<OEDataRow> zones = zoneDB.select("name = ?", new String[]{zone[0]});
                        if (zones.size() > 0){
                            zone_id = zones.get(0).getInt("id");
                        } else {
                            OEValues zoneValues = new OEValues();
                            zoneValues.put("id", zoneDB.getNewId());
                            zoneValues.put("name",zone[0]);
                            zoneValues.put("active","true");
                            zoneValues.put("state",state[0]);
                            zoneValues.put("country",country[0]);
                            zone_id = (int) zoneDB.create(zoneValues);
                        }
                        if (!area[0].equalsIgnoreCase("") && zone_id != 0){
                            List<OEDataRow> area_records = areaDB.select("name = ? and zone_id = ? ",new String[]{area[0],"" + zone_id});
                            if (area_records.size() > 0) {
                                area_id = area_records.get(0).getInt("id");
                            }
                            else {
                                OEValues areaValues = new OEValues();
                                areaValues.put("id",areaDB.getNewId());
                                areaValues.put("name",area[0]);
                                areaValues.put("locality",city[0]);
                                areaValues.put("postalcode",zipcode[0]);
                                areaValues.put("zone_id",zone_id);
                                areaValues.put("active","true");
                                area_id = (int) areaDB.create(areaValues);
                            }
                        }
                    }
                    // Both ids are needed to link the contact. Otherwise the values carry an
                    // offline flag instead of area_id and zone_id.
                    if (area_id != 0 && zone_id != 0) {
                        changeData.put("area_id", area_id);
                        changeData.put("zone_id", zone_id);
                    } else {
                        changeData.put("offline", true);
                    }
                    if (!panNumber.getText().toString().equalsIgnoreCase("")){
                        changeData.put("pan",panNumber.getText().toString());
                        toProceed = true;
                    }
                    if (!gstID.getText().toString().equalsIgnoreCase("")){
                        changeData.put("gst_id",gstID.getText().toString());
                        toProceed = true;
                    }
                    if (!emailID.getText().toString().equalsIgnoreCase("")){
                        changeData.put("email",emailID.getText().toString());
                        toProceed = true;
                    }
                    // Mobile is checked before contact name. Each failing check replaces the error
                    // text, so the last failure is the one shown.
                    if (toProceed) {
                        if (!mobileNumber.getText().toString().equalsIgnoreCase("")) {
                            changeData.put("mobile", mobileNumber.getText().toString());
                            toProceed = true;
                        } else {
                            toProceed = false;
                            error = "Enter Mobile Number.";
                        }
                    }
                    if (toProceed) {
                        if (!contactName.getText().toString().equalsIgnoreCase("")) {
                            changeData.put("name", contactName.getText().toString());
                            toProceed = true;
                        } else {
                            toProceed = false;
                            error = "Enter Contact Name.";
                        }
                    }
                    // Contacts saved here are never supplier or customer. They are always parented
                    // to the distributor row, and type comes from the caller.
                    changeData.put("supplier",false);
                    changeData.put("customer",false);
                    changeData.put("type",type);
                    changeData.put("parent_id",distributorRow.getInt("id"));
                    String contactType = changeData.getString("type");

                    if (toProceed) {
                        try {
                            // "update" overwrites the row with contact_id. Any other mode creates
                            // a new row.
                            if (mode.equalsIgnoreCase("update")) {
                                new DistributorContactDB(mContext).update(changeData, contact_id);
                            } else {
                                new DistributorContactDB(mContext).create(changeData);
                            }
                            // Syncing runs only after the local write succeeds. The finish
                            // callable then notifies listeners, re-renders the page and closes the
                            // popup.
                            BaseFragment.PerformBackGroundTask(getActivity(), "Syncing Contacts . . .", new Callable<String>() {
                                @Override
                                public String call() throws Exception {
                                    List<Integer> partnersToSync = new ArrayList<>();
                                    partnersToSync.add(distributorRow.getInt("id"));
                                    DistributorContactService.performSyncData(getActivity());

                                    return null;
                                }
                            }, new Callable<String>() {
                                @Override
                                public String call() {
                                    Intent intent = new Intent("com.renroza.salesdiary.SYNC_FINISH");
                                    intent.putExtra("status","change_request_updated");
                                    // Restricting the broadcast to this package keeps SYNC_FINISH
                                    // from reaching other apps' receivers.
                                    intent.setPackage(mContext.getPackageName());
                                    getActivity().sendBroadcast(intent);
                                    raiseSyncFinish(getActivity(),intent);
                                    renderPage(new Bundle());
                                    pw.dismiss();
                              return null;
                                }
                            });
                        }catch (Exception e) {
                            // This exception is caught by the outer handler below, so a failed
                            // save ends in the generic toast.
                            throw new RuntimeException(e);
                        }
                    } else {
                        Toast.makeText(mContext,error,Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure while building or saving the values shows one generic message.
                    // The popup stays open so the user can retry.
                    Toast.makeText(mContext,"Error creating the Address.",Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelAddNums.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });
        // Focusable so the form's fields can take keyboard input.
        pw.setFocusable(true);

        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(0);
            }
        });

        new AppScope(getActivity()).main().mainframe.getForeground().setAlpha(220);


        // Show the popup in center of parent layout
        scope.main().mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Centered, then moved 50 pixels down.
                pw.showAtLocation(scope.main().mDrawerLayout, Gravity.CENTER, 0, 50);
            }
        });

    }
}
