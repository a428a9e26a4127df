package com.renroza.salesdiary.retailer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;
import com.renroza.salesdiary.LabelConfig.LabelConfigModel;
import com.renroza.salesdiary.Regions.ResAreaDB;
import com.renroza.salesdiary.base.support.AppScope;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.tracking.AddressSD;
import com.renroza.salesdiary.base.tracking.LocationTracker;
import com.renroza.salesdiary.device.ApplicationDB;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.main.ModulesConfig;
import com.renroza.salesdiary.requests.OutletChangeRequestDB;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import in.renroza.base.orm.OEDataRow;
import in.renroza.base.orm.OEValues;
import in.renroza.base.user.OEUser;
import in.renroza.base.utils.OEDate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action screen for a single retailer. It raises location change requests, reloads itself on sync
 * broadcasts and drives retailer verification.
 */
public class ConfigurableRetailerActionsFragment extends BaseFragment {

    int beatplanid;
    private OEDataRow retailerRow;
    int beatscheduleid;
    private boolean isCheckedIn=false;

    /**
     * A value of 0 means the retailer location is not set. The location checks below test these
     * fields against 0 rather than against null.
     */
    double partner_latitude, partner_longitude;

    int retailer_id;
    /**
     * Kept so the screen can be rebuilt with the same arguments after a sync or a location fix.
     */
    Bundle mainbundle;

    /**
     * Entry point after a check-in location failure. The branch taken depends on phrases inside
     * titleCR, so changing those titles changes the behaviour here. barnaegDistance is used only
     * to fill the "too far" message.
     */
    void raiseCRForLocation(String titleCR,int barnaegDistance){
        // When the user's own position is unknown, there is nothing to compare against, so no
        // request is offered.
        if(titleCR.contains("Your Location not available"))
            return;

        // Nothing happens at all unless this feature module is installed.
        if(ModulesConfig.IsInstalled("feature_raise_location_cr", mContext)){
            String msgcr;
            if(titleCR.contains("Outlet location not set")){
                msgcr = "The " + LabelConfigModel.Retailer + " location is not set, do you want to set it to your current location?";
            }
            else if(titleCR.contains("Too far from outlet")){
                msgcr = "The " + LabelConfigModel.Retailer + " location is "+barnaegDistance+" Meters away, do you want to update it to your current location?";
            }
            else{
                // Any other failure title only shows a toast. No request is offered for it.
                Toast.makeText(mContext, "Checked-In from invalid location : "+titleCR, Toast.LENGTH_SHORT).show();
                return;
            }
            ShowAlertDialog(mContext,"Update Location?",msgcr, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // Re-checks at the moment the user accepts. If the stored location is set and
                    // the user is now inside the check-in radius, the screen is reloaded and no
                    // request is raised. Note that getDistanceTo takes longitude first.
                    if((partner_latitude!=0 && partner_longitude!=0)&&
                            ((MainActivity.getLocationTracker().getDistanceTo(partner_longitude,partner_latitude)
                                    <LocationTracker._CheckinDistance))) {
                        LoadData(mainbundle);
                        sweetAlertDialog.dismiss();
                    }
                    else{
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt("retailer_id", retailer_id);

                        JSONObject config = new JSONObject();
                        JSONArray retConfigArr = new JSONArray();
                        try {
                            // The config comes only from the first application row. It may be
                            // stored either bare or wrapped in a "config" object, and both forms
                            // are accepted.
                            List<OEDataRow> applicationRecord = new ApplicationDB(mContext).select();
                            if (applicationRecord.size() > 0) {
                                OEDataRow configRow = applicationRecord.get(0);
                                if (configRow.hasField("cr_config")) {
                                    config = new JSONObject(configRow.getString("cr_config"));
                                    if(config.has("config"))config = config.getJSONObject("config");
                                }
                            }
                            JSONArray final_config = new JSONArray();
                            // Defaults to the request type that includes an address. The module
                            // below switches it to coordinates only.
                            String reqtype = "location_with_address";
                            if(config.has("retailer")) {
                                JSONArray configarr = config.getJSONArray("retailer");
                                // The switch applies only when a "retailer" array exists. Without
                                // that array, final_config stays empty and the toast further down
                                // is shown.
                                if(ModulesConfig.IsInstalled("feature_raise_cr_without_location",mContext)){
                                    reqtype = "location_without_address";
                                }
                                for (int i1 = 0; i1 < configarr.length(); i1++) {
                                    JSONObject jsonObject2 = configarr.getJSONObject(i1);
                                    // Entries are matched on "type" without regard to case.
                                    // Entries with no type are skipped.
                                    if(jsonObject2.has("type") && jsonObject2.getString("type").equalsIgnoreCase(reqtype))
                                        final_config.put(jsonObject2);
                                }

                            }
                            // Exactly one matching config entry is required. With zero or with
                            // duplicate matches, no request is created and only the support toast
                            // is shown.
                            if (final_config.length() == 1) {
                                Location bestLocation = MainActivity.getLocationTracker().getBestLocation();
                                double latitude = bestLocation.getLatitude();
                                double longitude = bestLocation.getLongitude();
                                // A best location of exactly 0,0 is treated as having no fix. In
                                // that case the user fills in the request manually through the
                                // popup.
                                if (latitude == 0 && longitude == 0) {
                                    OutletChangeRequestDB.showRequestPopupNew(mContext, "retailer",
                                            bundle1, retailerRow,final_config.getJSONObject(0));
                                } else {
                                    // Coordinates-only path: a draft request is built and stored
                                    // straight away, with no address lookup.
                                    if(reqtype.equalsIgnoreCase("location_without_address")){
                                        OEValues oeValues = new OEValues();
                                        oeValues.put("req_date", OEDate.getDate());
                                        oeValues.put("comments", "Auto Raised CR from "+LabelConfigModel.Retailer+" location deviation");
                                        oeValues.put("status", "draft");
                                        oeValues.put("request_type", "location_without_address");
                                        // The label comes from the config entry when it has one,
                                        // otherwise a fixed default is used.
                                        if(final_config.getJSONObject(0).has("label")) oeValues.put("request_label",final_config.getJSONObject(0).getString("label"));
                                        else oeValues.put("request_label","Location Without Address");
                                        oeValues.put("outlet_id", bundle1.getInt("retailer_id"));
                                        oeValues.put("partner_type", "retailer");
                                        oeValues.put("create_uid", OEUser.current(mContext).getUserId());
                                        JSONObject curValue = new JSONObject();
                                        try {
                                            // val1 holds the current stored coordinates. If the
                                            // retailer row lacks them, val1 is saved as an empty
                                            // JSON object, "{}".
                                            if (retailerRow.hasField("partner_latitude") && retailerRow.hasField("partner_longitude")) {
                                                curValue.put("latitude", retailerRow.getString("partner_latitude"));
                                                curValue.put("longitude", retailerRow.getString("partner_longitude"));
                                            }
                                            oeValues.put("val1", curValue.toString());
                                            JSONObject newValue = new JSONObject();
                                            newValue.put("latitude", latitude);
                                            newValue.put("longitude", longitude);
                                            // val2 holds the newly observed coordinates.
                                            oeValues.put("val2", newValue.toString());
                                            Bundle arguments = new Bundle();
                                            arguments.putInt("retailer_id", retailer_id);
                                            OutletChangeRequestDB.createRequestRecord(mContext, oeValues,final_config.getJSONObject(0),bundle1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if(reqtype.equalsIgnoreCase("location_with_address")){
                                        // Single-element arrays let the anonymous callables below
                                        // write results that remain visible to one another,
                                        // because captured locals must be effectively final.
                                        final AddressSD address[] = new AddressSD[1];
                                        String state[] = new String[]{null};
                                        String country[] = new String[]{null};
                                        String areaName[] = new String[]{null}, zoneName[] = new String[]{null}, city[] = new String[]{null};
                                        String pincode[] = new String[]{null}, street1[] = new String[]{""}, street2[] = new String[]{""};

                                        // The first callable looks up the address. On failure it
                                        // leaves address[0] null and returns the error message.
                                        // The second callable relies on address[0] as left by the
                                        // first.
                                        BaseFragment.PerformAsyncTask(mContext, "Fetching address . . .", new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                try {
                                                    address[0] = LocationTracker.fetchAddressUsingGoogleMap(latitude, longitude);
                                                } catch (Exception ex) {
                                                    address[0] = null;
                                                    return ex.getMessage();
                                                }
                                                return null;
                                            }
                                        }, new Callable<String>() {
                                            @Override
                                            public String call() throws Exception {
                                                // With no address, the request falls back to the
                                                // manual popup instead of being saved with empty
                                                // fields.
                                                if (address[0] != null) {
                                                    try {
                                                        state[0] = address[0].state;
                                                        country[0] = address[0].country;
                                                        city[0] = address[0].city;
                                                        zoneName[0] = address[0].zone;
                                                        areaName[0] = address[0].area;
                                                        pincode[0] = address[0].pincode;
                                                        street1[0] = address[0].street1;
                                                        street2[0] = address[0].street2;
                                                        OEValues oeValues = new OEValues();
                                                        oeValues.put("req_date", OEDate.getDate());
                                                        oeValues.put("comments", "Auto Raised CR from "+LabelConfigModel.Retailer+" location deviation");
                                                        oeValues.put("status", "draft");
                                                        oeValues.put("request_type", "location_with_address");
                                                        if(final_config.getJSONObject(0).has("label")) oeValues.put("request_label",final_config.getJSONObject(0).getString("label"));
                                                        else oeValues.put("request_label","Location With Address");
                                                        oeValues.put("outlet_id", bundle1.getInt("retailer_id"));
                                                        oeValues.put("partner_type", "retailer");
                                                        oeValues.put("create_uid", OEUser.current(mContext).getUserId());
                                                        JSONObject curValue = new JSONObject();
                                                        try {

                                                            // Address fields of the old value are only recorded
                                                            // when the retailer has coordinates, so val1 may be
                                                            // "{}" here as well.
                                                            if (retailerRow.hasField("partner_latitude") && retailerRow.hasField("partner_longitude")) {
                                                                curValue.put("latitude", retailerRow.getString("partner_latitude"));
                                                                curValue.put("longitude", retailerRow.getString("partner_longitude"));
                                                                curValue.put("city", retailerRow.getString("city"));
                                                                curValue.put("zip", retailerRow.getString("zip"));
                                                                curValue.put("street1", retailerRow.getString("street"));
                                                                curValue.put("street2", retailerRow.getString("street2"));
                                                                if (retailerRow.hasField("area_id")) {
                                                                    // The area name is resolved through the ResAreaDB
                                                                    // table by id. The zone and state names are resolved
                                                                    // by browsing the related record.
                                                                    OEDataRow countryRecord = new ResAreaDB(mContext).select(retailerRow.getM2ORecord("area_id").getID());
                                                                    if (countryRecord != null)
                                                                        curValue.put("area", countryRecord.getString("name"));
                                                                }
                                                                if (retailerRow.hasField("zone_id")) {
                                                                    OEDataRow zoneRecord = retailerRow.getM2ORecord("zone_id").browse();
                                                                    if (zoneRecord != null)
                                                                        curValue.put("zone", zoneRecord.getString("name"));
                                                                }
                                                                if (retailerRow.hasField("state_id")) {
                                                                    curValue.put("state", retailerRow.getM2ORecord("state_id").browse().getString("name"));
                                                                }
                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            // Non-JSON failures, such as a failed lookup, are
                                                            // rethrown. The outer catch then opens the manual
                                                            // popup, so no half-built request is saved.
                                                            throw new RuntimeException(e);
                                                        }
                                                        oeValues.put("val1", curValue.toString());
                                                        JSONObject loc = new JSONObject();
                                                        try {
                                                            // org.json removes a key when it is given a null
                                                            // value. Address parts the lookup did not return are
                                                            // therefore left out of val2 rather than stored as
                                                            // null.
                                                            loc.put("latitude", latitude);
                                                            loc.put("longitude", longitude);
                                                            loc.put("area", areaName[0]);
                                                            loc.put("zone", zoneName[0]);
                                                            loc.put("state", state[0]);
                                                            loc.put("city", city[0]);
                                                            loc.put("zip", pincode[0]);
                                                            loc.put("street1", street1[0]);
                                                            loc.put("street2", street2[0]);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        oeValues.put("val2", loc.toString());
                                                        Bundle arguments = new Bundle();
                                                        arguments.putInt("retailer_id", retailer_id);
                                                        OutletChangeRequestDB.createRequestRecord(mContext, oeValues,final_config.getJSONObject(0),bundle1);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        // Any failure while building or saving the request
                                                        // leads the user to the manual popup instead.
                                                        OutletChangeRequestDB.showRequestPopupNew(mContext, "retailer",
                                                                bundle1, retailerRow,final_config.getJSONObject(0));
                                                    }
                                                } else
                                                    OutletChangeRequestDB.showRequestPopupNew(mContext, "retailer",
                                                            bundle1, retailerRow,final_config.getJSONObject(0));

                                                return null;
                                            }
                                        });
                                    }
                                }
                            } else {
                                Toast.makeText(mContext, "Change request config not available. Kindly check with support team.", Toast.LENGTH_SHORT).show();
                            }
                            // The confirmation is closed once the request has been started, while
                            // the address lookup may still be running. If an exception is thrown
                            // earlier in the block, the dialog stays open and the error is only
                            // printed.
                            sweetAlertDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
    }

    /**
     * Reloads the screen for the broadcasts listed here. A checkout broadcast counts only while
     * this screen is checked in.
     */
    @Override
    public void raiseSyncFinish(Context context, Intent intent) {
        // Every condition calls requireNonNull on the extras, so a broadcast without extras throws
        // a NullPointerException here instead of being ignored.
        if((Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_cancelled"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("completed") && intent.getExtras().getString("completed").equals("main_sync"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("order_updated"))
                ||(Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("task_updated"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("change_request_updated"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("schedule_created"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("meet_created"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("request_finished"))
                || (Objects.requireNonNull(intent.getExtras()).containsKey("retailer_sync")) ||
                (Objects.requireNonNull(intent.getExtras()).containsKey("checkout_complete") && isCheckedIn)
                || (Objects.requireNonNull(intent.getExtras()).containsKey("status") && intent.getExtras().getString("status").equals("retailer_downloaded"))) {
            // A failed reload is printed and swallowed, so the broadcast receiver never throws
            // from this call.
            try {
                LoadData(mainbundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Verification requires the verify feature module. A retailer with no location set (both
     * coordinates 0) is sent to set one first.
     */
    void checkUserForVerification() {
        if (ModulesConfig.IsInstalled("feature_verify_retailer", getActivity())) {
            if (partner_latitude == 0 && partner_longitude == 0) {
                BaseFragment.ShowCustomAlertDialog(mContext, "Retailer Location Not Set",
                        "Kindly set retailer location before verifying . . .", "Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle fragment16Bundle = new Bundle();
                                fragment16Bundle.putInt("id", retailer_id);
                                // Beat plan and schedule ids are passed on only when they are set.
                                // A value of 0 means none.
                                if (beatplanid != 0) {
                                    fragment16Bundle.putInt("beat_plan_id", beatplanid);
                                }
                                if (beatscheduleid != 0) {
                                    fragment16Bundle.putInt("beat_schedule_id", beatscheduleid);
                                }
                                new AppScope(mContext).main().startChildFragment(new RetailerStage3(), fragment16Bundle, true);
                            }
                        }, "Cancel", null);
            } else {
                showVerificationAlert();
            }
        } else {
            new SweetAlertDialog(getActivity(), 3).setTitleText("Oops...").setContentText("You Are Not Authorized To Verify Retailer...").show();
        }
    }

    public void showVerificationAlert() {
        // Unless verification without a visit is allowed, the user has to be near the retailer.
        if(!ModulesConfig.IsInstalled("feature_verify_without_visit",getActivity())){
            int distance = MainActivity.getLocationTracker().getDistanceTo(partner_longitude, partner_latitude);
            // A negative distance means the current position could not be obtained.
            if (distance < 0) {
                ShowAlertDialog(mContext, "Cannot Verify", "Cannot verify retailer, failed to fetch your current location, Check if GPS location is turned on.");
                return;
            } else if (distance > 500) {
                ShowAlertDialog(mContext, "Cannot Verify", "Cannot verify retailer,you are too far from the retailer location");
                return;
            }
        }

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so the user has to answer Yes or No explicitly.
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Retailer Verification");
        alertDialog.setMessage("Are you sure you want to verify the Retailer?");
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        @SuppressWarnings("unused") int which) {
                        verifyRetailer();
                        dialog.dismiss();
                    }
                });
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        @SuppressWarnings("unused") int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
